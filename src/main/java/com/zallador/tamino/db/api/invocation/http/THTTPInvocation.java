package com.zallador.tamino.db.api.invocation.http;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.command.TCommandValue;
import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.invocation.TAbstractInvocation;
import com.zallador.tamino.db.api.invocation.TAuthorizationException;
import com.zallador.tamino.db.api.invocation.TCommunicationException;
import com.zallador.tamino.db.api.invocation.TInvocationException;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.io.TStreamHeader;
import com.zallador.tamino.db.api.namespace.TInoNamespace;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class is part of the HTTP implementation of the
 * Tamino Connect API stack. Client code uses this class
 * to invoke commands for an open Tamino Connection to
 * travel via HTTP.
 * 
 */
public class THTTPInvocation extends TAbstractInvocation {
		
	/** 
	 * Constructor for invocation objects on HTTP level.
	 * The THTTPInvocation object represents the Invocation to be 
     * used with a single database located at databaseURI 
     * in Tamino.
	 * @param databaseURI database URI is like http://<host>[:<port>]/tamino/<db>
	 * @param userId to be used for authorization if needed (may be empty).
     * @param password to be used for authorization (may be empty).
     * @throws TInvocationException if Invocation fails for some reason.
	 */	
	public THTTPInvocation (String databaseURI, String userId, String password) throws TInvocationException {
		super (databaseURI, userId, password);
        
		invocationRequestWriter = new THTTPInvocationRequestWriter ();
        authorization = new THTTPAuthorization ();
        urlPathEncoder = TURLPathEncoder.getInstance ();
		TCommunicationException exception = checkAvailableServer ();
        
		if (exception != null) {
            throw exception;
		}
	}

    /** 
	 * Constructor for invocation objects on HTTP level.
	 * The THTTPInvocation object represents the Invocation to be 
     * used with a single database located at databaseURI 
     * in Tamino.
	 * @param databaseURI database URI is like http://<host>[:<port>]/tamino/<db>
     * @throws TInvocationException if invocation fails for some reason.
	 */	
    public THTTPInvocation (String databaseURI) throws TInvocationException {
        this (databaseURI,"","");
    }

	/**
	 * @see TAbstractInvocation#doInvoke (TCommandStatement)
	 */		
	protected TInputStream doInvoke (TCommandStatement commandStatement, String collection, String doctype, String docname, boolean transactional) throws TInvocationException {
		
		if (commandStatement == null && 
           collection != null && !collection.equals ("") &&
           doctype != null && !doctype.equals ("") &&
           docname != null && !docname.equals ("")) {
			// A plain document request without command is sent with HTTP GET.
			return doGetInvoke (null, collection, doctype, docname, transactional);
		}
			
		if (workaroundIsRequiredFor (commandStatement.getCommand())) {
           return doGetInvoke (commandStatement, collection, doctype, docname, transactional);
		}
		
		TContractVerifier.precondition (commandStatement != null && !commandStatement.toString().equals(""), "No TCommandStatement instance given!");
		TContractVerifier.precondition (!isClosed(), "Connection with Tamino is closed. Commands cannot be invoked on Tamino anymore!");
		try {
			String urlString = getURL (getDatabaseURI(), collection, doctype, docname);
					
			TTrace.trace (this, "Invoke for url: " + urlString);
			TTrace.trace (this, "On collection: " + collection + " doctype: " + doctype + " docname: " + docname);

			TTrace.trace (this, "Command Statement: " + commandStatement.toString());
            						
			TInputStream inputStream = null;
			String nextScheme = THTTPAuthorization.BASIC_SCHEME;
			
            // The first request uses BASIC; the server names the scheme to be used
            // in the WWW-Authenticate header field of its response.
            THTTPAuthorizationResult authorizationResult = null;
            
            // While no Authorization was successfull repeat using WWW-Authenticate param
			while (nextScheme.length() > 0) {
				HttpURLConnection httpConnection = getHttpURLConnection (urlString);
					
				authorizationResult = authorize (nextScheme, httpConnection, getUserId(), getPassword());
                invocationRequestWriter.setConnection (httpConnection);
                invocationRequestWriter.write (commandStatement);
					
				inputStream = getInputStream (httpConnection);
					
				// Check for successful authentication and set scheme and userId again
				nextScheme = verifyAuthorizationResult (authorizationResult);
			}
			TStreamHeader header = inputStream.getHeader ();
			header.put ("X-API-Collection", collection);	
			header.put ("X-API-Doctype", doctype);
				
			TTrace.trace (this, "Stream Header: " + header);
				
			return inputStream;
		} catch (TInvocationException invocationException) {
				throw invocationException; 		
		} catch (Exception toLowLevelException) {
            throw new TCommunicationException (toLowLevelException);
		}
	}
		
	/**
	 * @see TAbstractInvocation#doClose ()
	 */	
    protected void doClose () {
    	// Nothing to do here.
    }

	/**
	 * Invocation with a HTTP GET request instead of a multipart POST request,
     * used for document requests and for commands that need it (e.g. DIAGNOSE).
	 * @param commandStatement is the TCommandStatement appended as query, may be null.
     * @param collection to identify the collection within Tamino.
     * @param doctype to identify the doctype within Tamino.
     * @param docname to identify the document within Tamino.
     * @param transactional specifies transactionable context.
	 */		
	private TInputStream doGetInvoke (TCommandStatement commandStatement, String collection, String doctype, String docname, boolean transactional) throws TInvocationException {
        TContractVerifier.precondition (!isClosed(), "Connection with Tamino is closed. Commands cannot be invoked on Tamino anymore!");

		TTrace.trace (this, "Perform a workaround invocation with HTTP GET.");
			
		try {
			String urlString = getURL (getDatabaseURI(), collection, doctype, docname);

            if (commandStatement != null) {
    			urlString += "?" + commandStatement.toString();
            }
    			
			TTrace.trace (this, "Invoke for url: " + urlString);
            
            TInputStream inputStream = null;
            String nextScheme = THTTPAuthorization.BASIC_SCHEME;
            THTTPAuthorizationResult authorizationResult = null;
			
            // While no Authorization was successfull repeat using WWW-Authenticate param
			while (nextScheme.length() > 0) {
	            HttpURLConnection httpConnection = getHttpURLConnection (urlString);
					
				authorizationResult = authorize (nextScheme, httpConnection, getUserId(), getPassword()); 
	            
                httpConnection.setRequestMethod ("GET");		
                httpConnection.setRequestProperty ("Accept-Charset", TPreference.getInstance().getEncoding());
					
				if (getTransactionModeCoordinator() != null) {
					if (transactional) {
						getTransactionModeCoordinator().writeModeTo (httpConnection);	
					}
				} 
				
                inputStream = getInputStream (httpConnection);
				// Check for successful authentication and set scheme and userId again
				nextScheme = verifyAuthorizationResult (authorizationResult);
			}			
            TStreamHeader header = inputStream.getHeader ();	
			header.put ("X-API-Collection", collection);	
			header.put ("X-API-Doctype", doctype);
			
			TTrace.trace (this, "Stream Header: " + header);
				
			return inputStream;
		} catch (TInvocationException invocationException) {
			throw invocationException; 		
		} catch (IOException ioException) {
            throw new TCommunicationException (ioException);
		}
	}

	/**
	 * Simple test to check if there is
	 * a reachable Server for THTTPInvocation object.
	 * @return returns TCommunicationException describing the encounted problem as cause or null.
	 */		
	private TCommunicationException checkAvailableServer () {
		try {
			TCommand ping = TCommand.DIAGNOSE;
			TCommandValue pingSrv = TCommandValue.PING;
			TCommandStatement pingSrvCmd = new TCommandStatement (ping, pingSrv);

			TInputStream inputStream = doInvoke (pingSrvCmd, null, null, null, false);
			Document xmlResult = getDocument (inputStream);
				
			NodeList messageLines = xmlResult.getElementsByTagName (TInoNamespace.MESSAGE_LINE.getQualifiedName());
			
			for (int i = 0; i < messageLines.getLength(); i++) {
				Element messageLine = (Element) messageLines.item(i);

				if (messageLine.getAttribute (TInoNamespace.SUBJECT.getQualifiedName()) != null) {
					Node text = messageLine.getFirstChild();

					if (text != null && text.getNodeValue ().equals ("is alive")) {
						return null;
					}
				}
			}
			String errorMessage = "Server not available for " + getDatabaseURI() + " because of wrong response";
            return new TCommunicationException (errorMessage);
		} catch (Exception toLowLevelException) {
			String errorMessage = "Server not available for " + getDatabaseURI() + " because of a deeper exception"; 
			return new TCommunicationException (errorMessage, toLowLevelException);
		}
	}
	
	/**
	 * Returns the stream result triggered from HTTP URL request.<br>
	 * @param httpConnection instance.
	 * @return TInputStream is the resulting Input stream.
     * @throws TCommunicationException
	 */	
	private TInputStream getInputStream (HttpURLConnection httpConnection) throws TCommunicationException {
        int httpStatus = -1;
        try {
			httpStatus = getResponseCode (httpConnection);

			// Accepted response codes:
			// 200 OK
			// 401 Authentication required
			// 404 Not Found
            if (httpStatus == 404) {
                TTrace.trace ("File not found while retrieving!");
                return new TInputStream (null, getStreamHeader (httpConnection));
            }
            
            if (httpStatus == 200 || httpStatus == 401) {
                if (!TTrace.hasActiveTrace()) {
                    return new TInputStream (httpConnection.getInputStream(), getStreamHeader (httpConnection));
                }
                
				// For tracing we have to record the response
				BufferedInputStream is = new BufferedInputStream (httpConnection.getInputStream(),TPreference.getInstance().getDefaultBufferSize());
				is.mark (TPreference.getInstance().getDefaultBufferSize());
				byte[] buf = new byte[TPreference.getInstance().getDefaultBufferSize()];				
				int nofBytes = is.read(buf);				
				TTrace.trace (this, "Stream Contents: " + TTrace.TConverter.toString(buf, Math.max(nofBytes, 0)));
				is.reset();
				
				return new TInputStream (is, getStreamHeader (httpConnection));
            }
            
            throw new TCommunicationException ("HTTP error " + httpStatus + " " + httpConnection.getResponseMessage());
		} catch (IOException e) {
			TTrace.trace ("IOException while retrieving HttpConnection.getResponseCode()");
			if (httpStatus == 401) {
				return new TInputStream (null, getStreamHeader (httpConnection));
			}
			throw new TCommunicationException (e);
		}		
	}
    
    /**
     * Retrieves the response code of the connection.
     * In case of an IOException a second try is made.
     * @param httpConnection open for reading a response.
     * @return int response code retrieved from HTTP information fields.
     * @throws IOException IO-Exception from second try while retrieving HTTP response code.
     */    
    private int getResponseCode (HttpURLConnection httpConnection) throws IOException {
        int httpStatus = -1;        
        
        try {
            httpStatus = httpConnection.getResponseCode ();
        } catch (IOException ioException) {
            TTrace.trace ("Retrying to get response code.");
            httpStatus = httpConnection.getResponseCode ();
        }
        
        return httpStatus;
    }

	/**
	 * Retrieve all Header fields of given HttpConnection and
     * copy them to TStreamHeader-Object. 
	 * @param connection HttpURLConnection instance to copy header information from.
	 * @return TStreamHeader with all Header info.
	 */			
	public TStreamHeader getStreamHeader (URLConnection connection) {
		TStreamHeader header = new TStreamHeader();
			
		for (int i = 1; connection.getHeaderFieldKey (i) != null; i++) {
			header.put (connection.getHeaderFieldKey (i), connection.getHeaderField(i));
		}

        String lastModified = connection.getHeaderField ("Last-Modified");
        
        if (lastModified != null && lastModified.length() > 0) {
            header.put ("X-API-LastModified", lastModified);
        }
		return header;
	}
		
	/**
	 * Identify the appropriate url for given database, collection,
     * doctype and docname.
     * Collection, doctype and docname are appended in this order,
     * each only if all parts before it are given.
	 * @param databaseURI is address of the database.
     * @param collection is name of collection in database (may be null or empty).
     * @param doctype is name of document type in database (may be null or empty).
     * @param docname is name of document in database (may be null or empty).
	 * @return String encoded address representing the database, collection, doctype or document.
	 */		
	private String getURL (String databaseURI, String collection, String doctype, String docname) {
		String urlString = databaseURI;
			
		if (collection != null && !collection.equals ("")) {		
			if (doctype == null || doctype.equals ("")) {
				urlString += "/" + collection; 
			} else {
				if (docname == null || docname.equals ("")) { 
					urlString += "/" + collection + "/" + doctype;
				} else {			
					urlString += "/" + collection + "/" + doctype + "/" + docname;
				}
			}	
		}
		
		return urlPathEncoder.encode (urlString);
	}		
	
	/**
	 * Creates a HTTP URL connection to Tamino.<br>
	 * The connection is not open yet and a stream has not been requested!
	 * @param urlString defining the location of the resource.  
	 * @return HttpURLConnection connection opened to given urlString.
	 * @throws TCommunicationException with problems for creating the Http connection.<br>
     * - Problems: 1.) wrong url; 2.) problems while opening the connection.
	 */			
	private HttpURLConnection getHttpURLConnection (String urlString) throws TCommunicationException {
		HttpURLConnection httpConnection = null;
			
		try {
			URL aURL = new URL (urlString);

			httpConnection = (HttpURLConnection) aURL.openConnection();	
		} catch (MalformedURLException invalidURLException) {
			throw new TCommunicationException ("URL did not exist " + urlString, invalidURLException);
		} catch (IOException ioException) {
			throw new TCommunicationException ("Error open HttpUrlConnection (" + ioException.getMessage() + ")", ioException);
		}
			
		return httpConnection;		
	}

	/**
	 * Parses a Document from an InputStream containing a XML Document.
	 * @param inputStream is the InputStream signal source.
	 * @return Document is the parsed result.
	 */			
	private Document getDocument (InputStream inputStream) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
		// external entities and DTDs of the response are not loaded
		factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder ();
		InputSource source = new InputSource (inputStream);

		return builder.parse (source);
	}	
		
	/**
	 * Identifies commands that are invoked with HTTP GET instead of a
	 * multipart POST request (e.g. DIAGNOSE).
	 * @param command is enum of TCommand describing the command to be executed.
	 * @return boolean true if general workaround is required for problem case otherwise false.
	 */		
	private boolean workaroundIsRequiredFor (TCommand command) {
		if (command == TCommand.DIAGNOSE) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Identifies if authorization is required or not for this HTTP connection.<br>
	 * This depends on the parameter passed to constructor!
	 * Rule: userId or password has length > 0.
	 * @return boolean true if authorization is required otherwise false.
	 */		
	private boolean requiresAuthorization() {
		if (getUserId().length() >0 || getPassword().length()>0) {     
			return true;
        }
			return false;
	}
		
	/**
	 * Authorize the userId and password of this invocation
     * against a protected access to the given connection.<br>
	 * Authorization is needed if not both, UserId and Password are Strings with length zero,
     * if no userId and password are set we do not need authorization at all.
	 * @param scheme describing the authorization scheme used for authorize a HTTP Requests.
	 * @return THTTPAuthorizationResult resulting instance after authorization, or null if none is required.
	 */			
	private THTTPAuthorizationResult authorize (String scheme, URLConnection connection, String userId, String password) {		
		THTTPAuthorizationResult authorizationResult = null;
			
		if (requiresAuthorization()) {
			authorizationResult = authorization.authorize (scheme, connection, getUserId(), getPassword());
		}
		return authorizationResult;
	}
		
	/**
     * Identifies if further authorization is required.
	 * Further authorization is required if the response carries a WWW-Authenticate
     * header field with a supported scheme that differs from the scheme just used.
	 * @param result is the last authorization result, null if no authorization was required.
	 * @return String with next scheme to be used for authentication, empty if none is needed. 
     * @throws TAuthorizationException if the requested scheme is not supported or the
     * userId and password were rejected.
	 */		
	private String verifyAuthorizationResult (THTTPAuthorizationResult result) throws TAuthorizationException {
		String nextScheme = "";
		
		if (result != null) {         
			if (!result.isSuccessfull()) {
				if (!authorization.supportsScheme (result.getAuthenticationScheme())) {
					throw new TAuthorizationException ("Authorization failed. Requested Scheme is not supported by API!");			
				}
				// authorization failed for scheme, no further scheme will be set!
				if (result.getScheme().equals (result.getAuthenticationScheme())) {
					throw new TAuthorizationException ("Authorization failed. Invalid userId and password!");			
				} 					
				nextScheme = result.getAuthenticationScheme();
			}
		}
		
		return nextScheme;
	}
	
	// Member variables
	private THTTPInvocationRequestWriter invocationRequestWriter = null;
	private THTTPAuthorization authorization = null;
    private TURLPathEncoder urlPathEncoder = null;
}
