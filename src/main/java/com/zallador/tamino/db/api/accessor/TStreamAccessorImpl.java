/*
 * Runs each data operation (insert, update, delete, query, retrieve, define, undefine and cursor
 * open, fetch and close) by taking a command statement from the inherited getCommandStatement,
 * adding a command and its parameters, and passing it to the inherited invocation. The raw
 * response stream is returned unparsed. Any TInvocationException is rethrown as the exception type
 * for that operation. Insert, update and define clear the data object's docname while the request
 * is built, and insert and define also clear its id; finally blocks put both back, so the caller's
 * object keeps its identity on success and on failure. Insert and update share the private process
 * helper, which adds the encoding taken from the shared preference instance.
 */
package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandParameter;
import com.zallador.tamino.db.api.command.TCommandParameterValue;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.command.TCommandValue;
import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.invocation.TInvocation;
import com.zallador.tamino.db.api.invocation.TInvocationException;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.namespace.TInoNamespace;
import com.zallador.tamino.db.api.objectModel.TDataObject;

/**
 * This class is the default implementation for the stream accessor API.
 * 
 * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
 * @see com.zallador.tamino.db.api.invocation.TInvocation
 */
public class TStreamAccessorImpl 
	extends
		TAbstractAccessor 
	implements
		TStreamAccessor {

	/**
	 * Holds a preference instance.
	 */
	private TPreference preference = null;

	/**
	 * Creates a stream accessor for the given access location and invocation.
	 */
	public TStreamAccessorImpl(TAccessLocation location, TInvocation invocation) {
		super(location, invocation);
		// The preference instance is fetched once here, but its encoding is read again each time
		// process or define builds a statement, so later encoding changes in that instance take
		// effect.
		preference = TPreference.getInstance();
	}

	/**
	 * Method description in TStreamAccessor interface.
	 * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
	 */
	public synchronized TInputStream insert(TDataObject dataObject) throws TInsertException {

		// A null object is rejected here, before any getter is called on it; the precondition
		// carries an empty message.
		TContractVerifier.precondition(dataObject != null, "");

        // An empty collection on the object counts as unassigned and is accepted; any other value
        // must match, e.g. "books" on an accessor for "books" passes, while "music" fails with the
        // message built below.
        TContractVerifier.precondition(
            dataObject.getCollection().equals("") || dataObject.getCollection().equals(getAccessCollection()), 
            "The accessor's collection "
                + getAccessCollection()
                + " does not match the dataObject's collection "
                + dataObject.getCollection()
                + "!");

		// @trc
		TTrace.trace(this, "insert");

		// cache ino:id for error cases

		String backup = dataObject.getId();

		// The id is cached in backup and cleared, so the object handed to process carries no id;
		// the finally block restores it whether the call succeeds or throws.
		dataObject.setId(null);

		// cache ino:docname for error cases

		String backup2 = dataObject.getDocname();

		// The docname is cleared as well, and its cached value backup2 decides below how process
		// addresses the target document.
		dataObject.setDocname(null);

		// cache doc type
		String docType = dataObject.getDoctype();
		
		TInputStream response = null;

		try {
			// A non-empty docname makes process pass the doctype and docname explicitly to the
			// invocation, e.g. docname "a.xml" with doctype "book"; an empty docname passes nulls
			// for both.
			if (backup2.length() > 0)
				response = process(dataObject, docType, backup2);
			else
				response = process(dataObject, null, null);
			// The collection is only set after a successful call, so a later call with the same
			// object passes the collection precondition; on an exception the object's collection
			// is left as it was.
			dataObject.setCollection(getAccessCollection());
		} catch (TInvocationException e) {
			// The finally block below still runs, so the caller receives the object with its id
			// and docname restored even on failure.
			throw new TInsertException(e);

		} finally {
			// restore the obj.
			dataObject.setId(backup);
			// restore the obj.
			dataObject.setDocname(backup2);
		}

		return response;
	}

	/**
	 * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
	 */
	public synchronized TInputStream update(TDataObject dataObject) throws TUpdateException {

		TContractVerifier.precondition(dataObject != null, "");

        TContractVerifier.precondition(
            dataObject.getCollection().equals("") || dataObject.getCollection().equals(getAccessCollection()), 
            "The accessor's collection "
                + getAccessCollection()
                + " does not match the dataObject's collection "
                + dataObject.getCollection()
                + "!");

		// Either an id or a docname is required, although the message names only the ino:id.
		TContractVerifier.precondition(dataObject.hasId() || dataObject.hasDocname(), "Update not possible. TXMLObject instance does not contain an ino:id!");

		// @trc
		TTrace.trace(this, "update");

		// cache ino id
		String backup = dataObject.getId();
		
		// cache ino docname
		String backup2 = dataObject.getDocname();
		
		// Only the docname is cleared, so the id stays on the object while process builds the
		// PROCESS command from it.
		dataObject.setDocname(null);

		// cache doc type
		String docType = dataObject.getDoctype();

		TInputStream response = null;

		try {
			// The docname is used only when there is no id, e.g. id "" and docname "a.xml" goes to
			// process(dataObject, docType, "a.xml"), while id "5" with docname "a.xml" goes to
			// process(dataObject, null, null) and the id decides.
			if (backup.length() == 0 && backup2.length() > 0)
				response = process(dataObject, docType, backup2);
			else
				response = process(dataObject, null, null);
			// As in insert, the accessor's collection is assigned only after a successful call.
			dataObject.setCollection(getAccessCollection());
		} catch (TInvocationException e) {
			throw new TUpdateException(e);

		} finally {
			// restore the obj.
			dataObject.setId(backup);
			// The id was never cleared in update, so setting backup only writes back the same
			// value; the docname is the field that actually gets restored.
			dataObject.setDocname(backup2);
		}

		return response;
	}

	/**
	 * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
	 */
	public synchronized TInputStream delete(TDataObject dataObject) throws TDeleteException {

		// The doctype is required because it forms the root of the delete expression built below.
		TContractVerifier.precondition(!dataObject.getDoctype().equals(""), "Delete not possible. TXMLObject instance does not contain doctype information.");
        TContractVerifier.precondition(
            dataObject.getCollection().equals("") || dataObject.getCollection().equals(getAccessCollection()), 
            "The accessor's collection "
                + getAccessCollection()
                + " does not match the dataObject's collection "
                + dataObject.getCollection()
                + "!");
        // Either an id or a docname must be present, because one of them selects the document in
        // the expression.
        TContractVerifier.precondition(dataObject.hasId() || dataObject.hasDocname(), "Delete not possible. TXMLObject instance does not an ino:id.");

		// @trc
		TTrace.trace(this, "delete");

		TCommandStatement statement = getCommandStatement();

		// build query expression
		String expr = null;
		// The id wins when both are present, e.g. doctype "book" with id "3" gives book[@ID="3"],
		// where ID is the attribute name in TInoNamespace.ID; without an id the DOCNAME attribute
		// is matched instead.
		if (dataObject.hasId())
			expr = dataObject.getDoctype() + "[@" + TInoNamespace.ID + "=\"" + dataObject.getId() + "\"]";
		else
			expr = dataObject.getDoctype() + "[@" + TInoNamespace.DOCNAME + "=\"" + dataObject.getDocname() + "\"]";

		statement.addCommand(TCommand.DELETE, new TCommandValue(expr));

		try {
			// Doctype and docname are passed as null because the delete expression already selects
			// the target inside the accessor's collection.
			return getInvocation().invoke(statement, getAccessCollection(), null, null);
		} catch (TInvocationException e) {
			throw new TDeleteException(e);
		}
	}

	/**
	 * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
	 */
	public synchronized TInputStream delete(TQuery query) throws TDeleteException {

		// A null query or an empty expression is rejected; the expression is then used unchanged
		// as the DELETE value.
		TContractVerifier.precondition(query != null && !query.getExpression().equals(""), "");

		// @trc
		TTrace.trace(this, "delete");

		TCommandStatement statement = getCommandStatement();

		statement.addCommand(TCommand.DELETE, new TCommandValue(query.getExpression()));

		try {
			return getInvocation().invoke(statement, getAccessCollection(), null, null);
		} catch (TInvocationException e) {
			throw new TDeleteException(e);
		}
	}

    /**
     * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
     */
    public synchronized TInputStream query(TQuery query) throws TQueryException {

        TContractVerifier.precondition(query != null && !query.getExpression().equals(""), "");

        // @trc
        TTrace.trace(this, "query");

        TCommandStatement statement = getCommandStatement();

        // The query expression is sent unchanged as an XQL command against the accessor's
        // collection.
        statement.addCommand(TCommand.XQL, new TCommandValue(query.getExpression()));

        try {
            return getInvocation().invoke(statement, getAccessCollection(), null, null);
        } catch (TInvocationException e) {
            throw new TQueryException(e);
        }
    }

    /**
     * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
     */
    public synchronized TInputStream retrieve(TDataObject dataObject) throws TRetrieveException {

        // The doctype must be non-empty; a null data object fails on this first getter call.
        TContractVerifier.precondition(!dataObject.getDoctype().equals(""), "No doctype information given!");
        // At least one of id and docname must be non-empty; when both are present the docname is
        // used.
        TContractVerifier.precondition(!dataObject.getId().equals("") || !dataObject.getDocname().equals(""), "Either no id or docname is given!");

        // @trc
        TTrace.trace(this, "query");

        TCommandStatement statement = getCommandStatement();

        statement.addCommand(TCommand.XQL, new TCommandValue("?"));

        String docname = dataObject.getDocname();
        // Without a docname the id is addressed as "@" plus the id, e.g. id "7" becomes "@7".
        if (docname.equals("")) {
            docname = "@" + dataObject.getId();
        }
        
        statement.addCommandParameter(TCommandParameter.DOCUMENT, new TCommandParameterValue(docname));
        statement.addCommandParameter(TCommandParameter.DOCTYPE, new TCommandParameterValue(dataObject.getDoctype()));

        try {
            // The invoke call receives null for the statement and is given the doctype and the
            // computed docname directly.
            return getInvocation().invoke(null, getAccessCollection(), dataObject.getDoctype(), docname);
        } catch (TInvocationException e) {
            throw new TRetrieveException(e);
        }
    }
    
	/**
	 * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
	 */
	public synchronized TInputStream define(TDataObject dataObject) throws TDefineException {
        // Delegates with test false, so no MODE parameter is added.
        return define(dataObject, false);
	}
    
	/**
	 * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
	 */
	public TInputStream define(TDataObject dataObject, boolean test) throws TDefineException {

        TContractVerifier.precondition(dataObject != null, "");

        TContractVerifier.precondition(
            dataObject.getCollection().equals("") || dataObject.getCollection().equals(getAccessCollection()), 
            "The accessor's collection "
                + getAccessCollection()
                + " does not match the dataObject's collection "
                + dataObject.getCollection()
                + "!");

		// @trc
		TTrace.trace(this, "define");

		// cache ino:id for error cases

		String backup = dataObject.getId();

		// The id is cleared while the DEFINE command is built from the object and restored in the
		// finally block.
		dataObject.setId(null);

		// cache ino:docname for error cases

		String docNameBackup = dataObject.getDocname();

		dataObject.setDocname(null);
        
        TCommandStatement statement = getCommandStatement();

        // The data object itself is the DEFINE value, so its cleared id and docname apply while
        // the command is built.
        statement.addCommand(TCommand.DEFINE, new TCommandValue(dataObject));
        // Test mode adds MODE=TEST; otherwise no MODE parameter is sent.
        if (test)
            statement.addCommandParameter(TCommandParameter.MODE, TCommandParameterValue.TEST);

        statement.addCommandParameter(TCommandParameter.ENCODING,
            new TCommandParameterValue(preference.getEncoding()));


		try {             
			// Unlike the other commands, this uses the single-argument invoke, with no accessor
			// collection, doctype or docname passed.
			return getInvocation().invoke(statement);
		} catch (TInvocationException e) {
			throw new TDefineException(e);

		} finally {
			// restore the obj.
			dataObject.setId(backup);
			// restore the obj.
			dataObject.setDocname(docNameBackup);
		}
	}

	/**
	 * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
	 */
	public synchronized TInputStream undefine(String collection, String ri) throws TUndefineException {

		TContractVerifier.precondition(collection != null && !collection.equals(""), "No collection information given!");

		TCommandStatement statement = getCommandStatement();

		// The command value is the collection, optionally followed by "/" and the ri, e.g. "books"
		// and "book" give "books/book"; a null or empty ri sends "books" alone.
		String commandValue = collection;
		if (ri != null && !ri.equals(""))
			commandValue += "/" + ri;

		statement.addCommand(TCommand.UNDEFINE, new TCommandValue(commandValue));

		try {
			// As with define, the single-argument invoke is used, so the collection travels only
			// inside the command value.
			return getInvocation().invoke(statement);
		} catch (TInvocationException e) {
			throw new TUndefineException(e);
		}
	}

    /**
     * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
     */
    public synchronized TInputStream openCursor(TQuery query) throws TCursorException {

        // Cursor support is checked before the query, so an invocation without cursor support
        // fails even when the query is valid.
        TContractVerifier.precondition(getInvocation().supports(TCommand.CURSOR), "Open cursor is not supported here. Change to local transaction mode!");

        TContractVerifier.precondition(query != null && !query.getExpression().equals(""), "");

        // @trc
        TTrace.trace(this, "openCursor");

        TCommandStatement statement = getCommandStatement();

        // Two commands go into one statement: CURSOR with OPEN, then XQL with the query
        // expression.
        statement.addCommand(TCommand.CURSOR, TCommandValue.OPEN);
        statement.addCommand(TCommand.XQL, new TCommandValue(query.getExpression()));

        try {
            return getInvocation().invoke(statement, getAccessCollection(), null, null);
        } catch (TInvocationException e) {
            throw new TCursorException(e);
        }
    }

    /**
     * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
     */
    public synchronized TInputStream openCursor(TQuery query, int position, int quantity) throws TCursorException {

        TContractVerifier.precondition(getInvocation().supports(TCommand.CURSOR), "Open cursor is not supported here. Change to local transaction mode!");

        // check scrollable cursor specific parameter
        TContractVerifier.precondition(query != null && !query.getExpression().equals(""), "XPath statement needs to be given!");
        // Positions start at 1, and at least one item must be fetched; e.g. position 0 or quantity
        // 0 fails its precondition.
        TContractVerifier.precondition(position >= 1, "Cursor position need to be equal or greater than 1!");
        TContractVerifier.precondition(quantity > 0, "Fetch quantity needs to be greater than 0!");

        // @trc
        TTrace.trace(this, "openCursor");

        TCommandStatement statement = getCommandStatement();

        statement.addCommand(TCommand.CURSOR, TCommandValue.OPEN);
        statement.addCommand(TCommand.XQL, new TCommandValue(query.getExpression()));
        // Setting SCROLL to "yes" together with POSITION and QUANTITY opens a scrollable cursor
        // that returns the requested window at once.
        statement.addCommandParameter(TCommandParameter.SCROLL, new TCommandParameterValue("yes"));
        statement.addCommandParameter(TCommandParameter.POSITION, new TCommandParameterValue(position));
        statement.addCommandParameter(TCommandParameter.QUANTITY, new TCommandParameterValue(quantity));
        
        try {
            return getInvocation().invoke(statement, getAccessCollection(), null, null);
        } catch (TInvocationException e) {
            throw new TCursorException(e);
        }
    }

    /**
     * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
     */
    public synchronized TInputStream fetchCursor(String handle, int position, int quantity) throws TCursorException {

        TContractVerifier.precondition(getInvocation().supports(TCommand.CURSOR),
            "Fetch cursor is not supported here. Change to local transaction mode and open cursor first!");
        // check scrollable cursor specific parameter
        TContractVerifier.precondition(handle != null, "");
        TContractVerifier.precondition(position >= 1, "Cursor position need to be equal or greater than 1!");
        TContractVerifier.precondition(quantity > 0, "Fetch quantity needs to be greater than 0!");

        // @trc
        TTrace.trace(this, "fetchCursor");

        TCommandStatement statement = getCommandStatement();

        // A fetch sends CURSOR FETCH with the handle and the position and quantity window; no
        // query is sent.
        statement.addCommand(TCommand.CURSOR, TCommandValue.FETCH);
        statement.addCommandParameter(TCommandParameter.HANDLE, new TCommandParameterValue(handle));
        statement.addCommandParameter(TCommandParameter.POSITION, new TCommandParameterValue(position));
        statement.addCommandParameter(TCommandParameter.QUANTITY, new TCommandParameterValue(quantity));
        
        try {
            return getInvocation().invoke(statement, getAccessCollection(), null, null);
        } catch (TInvocationException e) {
            throw new TCursorException(e);
        }
    }

    /**
     * Method description in TStreamAccessor interface.
     * @see com.zallador.tamino.db.api.accessor.TStreamAccessor
     */
    public synchronized TInputStream closeCursor(String handle) throws TCursorException {

        TContractVerifier.precondition(getInvocation().supports(TCommand.CURSOR),
            "Close cursor is not supported here. Change to local transaction mode and open cursor first!");
        // check scrollable cursor specific parameter
        TContractVerifier.precondition(handle != null, "");

        // @trc
        TTrace.trace(this, "closeCursor");

        TCommandStatement statement = getCommandStatement();

        // A close sends CURSOR CLOSE with only the handle.
        statement.addCommand(TCommand.CURSOR, TCommandValue.CLOSE);
        statement.addCommandParameter(TCommandParameter.HANDLE, new TCommandParameterValue(handle));

        try {
            return getInvocation().invoke(statement, getAccessCollection(), null, null);
        } catch (TInvocationException e) {
            throw new TCursorException(e);
        }
    }
        
	// --------------------------------------------------------------
	// private methods
	// --------------------------------------------------------------

	/**
	 * Processes the given dataobject in a process command. If doctype or docname was null local doctype or local document is used.
	 * 
	 * @param dO
	 *            a valid dataobject
     */
	private synchronized TInputStream process(TDataObject dO, String doctype, String docName) throws TInvocationException {

		TCommandStatement statement = getCommandStatement();

		// The whole data object becomes the PROCESS value, so the caller's clearing of its id or
		// docname shapes what is sent.
		statement.addCommand(TCommand.PROCESS, new TCommandValue(dO));

        // The encoding is read from the preference at each call.
        statement.addCommandParameter(TCommandParameter.ENCODING,
            new TCommandParameterValue(preference.getEncoding()));
            
		// The explicit doctype and docname are passed only when both are non-null; if either one
		// is null, both are sent as null.
		if (doctype != null && docName != null)
            return getInvocation().invoke(statement, getAccessCollection(), doctype, docName);
        else
            return getInvocation().invoke(statement, getAccessCollection(), null, null);
	}
}
