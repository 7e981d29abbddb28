/*
 * Answers server-status questions by sending a DIAGNOSE command with a chosen value (PING, ECHO,
 * VERSION, API_VERSION, TIME) through diagnose. The response stream is parsed as XML by the
 * response builder given to the constructor, and each caller reads the first message item of the
 * info content. isServerAlive compares both the subject and the text of the first line, the
 * version getters check the subject and return the text, and echo and time wrap the whole item. A
 * missing item or line yields false, "" or null, while invocation and parse failures surface as
 * TAccessorException. getAPIVersion does not contact the server and reads the specification
 * version of the package instead.
 */
package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.command.TCommandValue;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.invocation.TInvocation;
import com.zallador.tamino.db.api.invocation.TInvocationException;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.response.TMessageContentItem;
import com.zallador.tamino.db.api.response.TMessageLineContentItem;
import com.zallador.tamino.db.api.response.TResponse;
import com.zallador.tamino.db.api.response.TResponseBuildException;
import com.zallador.tamino.db.api.response.TResponseBuilder;
import com.zallador.tamino.db.api.response.TResponseHandle;
import com.zallador.tamino.db.api.response.TServerEcho;
import com.zallador.tamino.db.api.response.TServerEchoImpl;
import com.zallador.tamino.db.api.response.TServerTime;
import com.zallador.tamino.db.api.response.TServerTimeImpl;

/**
 * <p> This class is the real implementation for the TSystemAccessor.
 * @see com.zallador.tamino.db.api.accessor.TAbstractAccessor
 * @see com.zallador.tamino.db.api.accessor.TSystemAccessor
 * @see com.zallador.tamino.db.api.accessor.TAccessor
 * @see com.zallador.tamino.db.api.accessor.TAccessLocation
 */
public class TSystemAccessorImpl 
	extends 
		TAbstractAccessor 
	implements 
		TSystemAccessor {

    private TResponseBuilder responseBuilder = null;

	/**
	 * <p> Creates a system accessor for the given invocation and response builder.
	 */
	public TSystemAccessorImpl(TInvocation invocation, TResponseBuilder responseBuilder) {
		// create anonymous access location
		super(TAccessLocation.newInstance(""), invocation);
        // The builder is kept for every later diagnose call, which dereferences it after each
        // successful invocation.
        this.responseBuilder = responseBuilder;
	}

    /**
     * Method description in TSystemAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TSystemAccessor
     */
	public boolean isServerAlive() throws TAccessorException {

		// @trc                 
		TTrace.trace(this, "isServerAlive");

		// The cast assumes the builder returns a TResponseHandle; any other TResponse type would
		// fail here with a ClassCastException.
		TResponseHandle resp = (TResponseHandle)diagnose(TCommandValue.PING);

        // Only the first item matching the message specifier is inspected; any later items are
        // ignored.
        TMessageContentItem item = (TMessageContentItem)resp.getInfoContent().getItem(0, TMessageContentItem.SPECIFIER);
        
        if (item != null) {
            TMessageLineContentItem line = item.getMessageLine(0);
            if (line != null) {
                // Both strings must match exactly, e.g. subject "Server" with text "is alive"
                // gives true, while text "is down" gives false.
                return (line.getSubject().equals("Server") && line.getText().equals("is alive"));    
            }
        }
        
		// A missing item or line counts as not alive rather than as an error; failed invocations
		// still throw from diagnose.
		return false;
	}

    /**
     * Method description in TSystemAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TSystemAccessor
     */
	public TServerEcho getServerEcho() throws TAccessorException {

		// @trc                 
		TTrace.trace(this, "getServerEcho");

        TResponseHandle resp = (TResponseHandle)diagnose(TCommandValue.ECHO);

        TMessageContentItem item = (TMessageContentItem)resp.getInfoContent().getItem(0, TMessageContentItem.SPECIFIER);
        
        if (item != null) {
            // The whole message item is handed to TServerEchoImpl, so no line-level check is made
            // here.
            return new TServerEchoImpl(item);
        }
        
        // Null, not an exception, signals that the response had no message item.
        return null;
	}
    
    /**
     * Method description in TSystemAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TSystemAccessor
     */
    public String getServerVersion() throws TAccessorException {

        // @trc                 
        TTrace.trace(this, "getServerVersion");

        TResponseHandle resp = (TResponseHandle)diagnose(TCommandValue.VERSION);

        TMessageContentItem item = (TMessageContentItem)resp.getInfoContent().getItem(0, TMessageContentItem.SPECIFIER);
        
        if (item != null) {
            TMessageLineContentItem line = item.getMessageLine(0);
            // The first line's subject must be "Version" for its text to be returned; any other
            // subject falls through to "".
            if (line != null && line.getSubject().equals("Version")) {
                return line.getText();
            }
        }
        
        return "";
    }

	/**
     * Method description in TSystemAccessor interface.
	 * @see com.zallador.tamino.db.api.accessor.TSystemAccessor
	 */
    public String getServerAPIVersion() throws TAccessorException {
        
        // @trc                 
        TTrace.trace(this, "getServerAPIVersion");

        TResponseHandle resp = (TResponseHandle)diagnose(TCommandValue.API_VERSION);

        TMessageContentItem item = (TMessageContentItem)resp.getInfoContent().getItem(0, TMessageContentItem.SPECIFIER);
        
        if (item != null) {
            TMessageLineContentItem line = item.getMessageLine(0);
            // The same rule applies here with the subject "apiVersion".
            if (line != null && line.getSubject().equals("apiVersion")) {
                return line.getText();
            }
        }
        
        return "";
    }

    /**
     * Method description in TSystemAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TSystemAccessor
     */
    public TServerTime getServerTime() throws TAccessorException {

        // @trc                 
        TTrace.trace(this, "getServerTime");

        TResponseHandle resp = (TResponseHandle)diagnose(TCommandValue.TIME);

        TMessageContentItem item = (TMessageContentItem)resp.getInfoContent().getItem(0, TMessageContentItem.SPECIFIER);
        
        if (item != null) {
            // The whole item is wrapped, as in getServerEcho, and null is returned below when it
            // is missing.
            return new TServerTimeImpl(item);
        }
        
        return null;
    }

    /**
     *  Method description in TSystemAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TSystemAccessor  
     */    
    public String getAPIVersion() {
        // getPackage can return null, and getSpecificationVersion returns null when the manifest
        // gives no specification version, so callers may get null either way.
        Package pack = TSystemAccessorImpl.class.getPackage();
        return (pack != null) ? pack.getSpecificationVersion() : null;
    }	

    /**
     *  Method to execute the diagnose command.
     * @param value TCommandValue for the diagnose parameter
     * @return TResponse
     * @throws TAccessorException in case of any problems.
     */
    protected TResponse diagnose(TCommandValue value) throws TAccessorException {
        TResponse resp = null;

        TCommandStatement statement = getCommandStatement();

        statement.addCommand(TCommand.DIAGNOSE, value);

        TInputStream dataStream = null;
        
        try {
            // The invocation is addressed to the anonymous location's collection with no doctype
            // or docname.
            dataStream = getInvocation().invoke(statement, getAccessCollection(), null, null, false);
            // The stream is parsed as XML here, so a malformed response surfaces as the
            // TResponseBuildException caught below.
            resp = this.responseBuilder.buildForXML(dataStream);
        }
        catch(TResponseBuildException rbe){
            // Build failures are traced before being wrapped, while invocation failures below are
            // wrapped without tracing.
            TTrace.trace(rbe, "Response could not be built!");
            throw new TAccessorException("Response could not be built", rbe);
		} catch (TInvocationException e) {
			throw new TAccessorException("Could not invoke", e);
		}
        
        return resp;
    }
}
