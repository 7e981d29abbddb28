/*
 * Stores and reads content and descriptor documents in a Tamino database over one connection per
 * session. setParameter must run first: it connects with retries and builds the accessors for the
 * content collection, the xdav:metadata descriptors collection and ino:collection. Content goes in
 * as XML when its schema exists in the database, and otherwise as non-XML. Its location travels as
 * an XContentId string that holds both the id and the schema, so later reads, updates and deletes
 * can pick the matching accessor. Writes open a local transaction on first use, and deleteContent
 * only queues ids; commit runs prepare to delete them and then commits, while rollback discards
 * the open transaction.
 */
package com.zallador.xtools.xdav.datastore;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TAccessor;
import com.zallador.tamino.db.api.accessor.TAccessorException;
import com.zallador.tamino.db.api.accessor.TInsertException;
import com.zallador.tamino.db.api.accessor.TNonXMLObjectAccessor;
import com.zallador.tamino.db.api.accessor.TQuery;
import com.zallador.tamino.db.api.accessor.TQueryBuilder;
import com.zallador.tamino.db.api.accessor.TRetrieveException;
import com.zallador.tamino.db.api.accessor.TStreamAccessor;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;
import com.zallador.tamino.db.api.common.TException;
import com.zallador.tamino.db.api.connection.TConnection;
import com.zallador.tamino.db.api.connection.TConnectionFactory;
import com.zallador.tamino.db.api.connection.TIsolationLevel;
import com.zallador.tamino.db.api.connection.TLocalTransaction;
import com.zallador.tamino.db.api.connection.TLockwaitMode;
import com.zallador.tamino.db.api.connection.TServerNotAvailableException;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.objectModel.TNonXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;
import com.zallador.tamino.db.api.objectModel.jdom.TJDOMObjectModel;
import com.zallador.tamino.db.api.response.TResponse;
import com.zallador.xtools.xdav.common.IContent;
import com.zallador.xtools.xdav.common.IDescriptors;
import com.zallador.xtools.xdav.common.IDescriptorsDocument;
import com.zallador.xtools.xdav.common.XContent;
import com.zallador.xtools.xdav.common.XContentNotFoundException;
import com.zallador.xtools.xdav.common.XDatastoreException;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XForbiddenException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.datastore.queries.XPathExpression;
import com.zallador.xtools.xdav.datastore.queries.XPathGetDescByUri;
import com.zallador.xtools.xdav.jdomobjects.XDescriptors;
import com.zallador.xtools.xdav.store.ISlideAccessor;
import com.zallador.xtools.xdav.util.ClassName;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Holds mutable per-session state with no synchronization. This covers the connection, the current
 * local transaction, the queue of pending deletes and the retry counter of readContent.
 */
public class XDbSession implements IDbSession, XGlobals {
  // logging
  private static final String           LOGNAME           = LoggerUtil.getThisClassName();
  private static final String           CLASSNAME       = new ClassName(LOGNAME).getPlainName();
  private static       Logger           logger         = LoggerFactory.getLogger( LOGNAME );

  protected static final int            ACTION_CREATE    = 1;
  protected static final int            ACTION_UPDATE    = 2;
  protected static final int            ACTION_DELETE    = 3;

  protected            List             subMonitorables  = new ArrayList();
  protected            String           taminoBase;
  protected            String           database;
  protected            String           contentCollection;
  protected            Set              schemaNames;
  protected            TConnection      taminoConnection;
  protected            boolean          allowNonXML;
  /**
   * Full server version string as reported by the system accessor. setVersion sets it right after
   * the connection is opened.
   */
  protected            String           taminoVersion;
  /**
   * First two dot-separated parts of taminoVersion parsed as a float. updateContent only updates
   * non-XML content in place when this is at least 3.1.
   */
  protected            float            taminoMajorVersion;

  // The objects that will be eventually deleted during prepare
  List       toBeDeleted = new ArrayList();

  /**
   * Maximum number of connection attempts before connect rethrows. The "tryConnect" parameter
   * overrides it.
   */
  private int tryConnect = 5;

  /**
   * Base delay in milliseconds between connection attempts. It is multiplied by the attempt
   * number, and the "tryConnectDelay" parameter overrides it.
   */
  private int tryConnectDelay = 2000;


  /**
   * Non-null only between startTransaction and a successful commit or rollback. Both of those
   * methods test it before acting, then reset it to null so the next write opens a fresh
   * transaction.
   */
  protected TLocalTransaction taminoTransaction;

  static final String  INO_COLLECTION            = "ino:collection"; 
  protected TNonXMLObjectAccessor nonXMLContentAccessor;
  protected TStreamAccessor       streamContentAccessor;
  /**
   * Uses the DOM object model and handles insert, update and id-query delete of XML content. Reads
   * of XML content go through streamContentAccessor instead.
   */
  protected TXMLObjectAccessor    domContentAccessor;
  /**
   * Uses the JDOM object model, which is why readDescriptors can cast the retrieved element to an
   * org.jdom Element.
   */
  protected TXMLObjectAccessor    descriptorsAccessor;
  protected TXMLObjectAccessor    inoCollectionAccessor; 
  protected TAccessLocation       contentLocation;
  protected TAccessLocation       descriptorsLocation;
  protected TAccessLocation       inoCollectionLocation; 

  /**
   * Supplies the counters, timers and the schemaExists check. It must be set through setDbHandler
   * before any create, update, commit, rollback or descriptor call, because those dereference it
   * without a null test.
   */
  protected XDbHandler            dbHandler = null;

  // builds the queries used for deleting content
  protected TQueryBuilder         queryBuilder    = TQueryBuilder.getInstance();

  // when true, readContent does not retry failed retrievals
  protected boolean repairMode = false;

  protected String  schemaLanguage = "";

  //Counts readContent recursion
  private int recursionCounter = 0;

  //maximum of readContent recursion
  private static final int MAX_RECURSION = 5;

  public void setDbHandler(XDbHandler dbHandler) {
    this.dbHandler = dbHandler;
  }

  /**
   * Reads the connection settings from the accessor and joins base and database with exactly one
   * slash. For example, base "b" and database "d" give the URL "b/d", and base "b/" gives the
   * same. After connecting it builds every accessor this session uses.
   */
  public void setParameter(ISlideAccessor accessor)
                    throws XException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "setParameter", new Object[] {accessor} );
    }
    taminoBase = accessor.getParameter( "taminoBase" );
    database = accessor.getParameter( "database" );
    StringBuffer buffer = new StringBuffer( taminoBase );
    if ( ! taminoBase.endsWith( "/" ) ) {
      buffer.append( '/' );
    }
    buffer.append( database );
    String url = buffer.toString();
    contentCollection = accessor.getParameter( "collection" );
    // Case-insensitive match, so "TRUE" enables non-XML content. A missing parameter leaves
    // non-XML content disabled.
    allowNonXML = "true".equalsIgnoreCase(accessor.getParameter( "allowNonXML" ));
    contentLocation = TAccessLocation.newInstance(contentCollection);
    descriptorsLocation = TAccessLocation.newInstance("xdav:metadata");
    inoCollectionLocation = TAccessLocation.newInstance(INO_COLLECTION); 
    try {
      connect( accessor, url );
      nonXMLContentAccessor = taminoConnection.newNonXMLObjectAccessor(contentLocation);
      // Runs after connect because it queries the server through taminoConnection. It needs the
      // connection to be open.
      setVersion();
      streamContentAccessor = taminoConnection.newStreamAccessor(contentLocation);
      domContentAccessor = taminoConnection.newXMLObjectAccessor(contentLocation,
                                    TDOMObjectModel.getInstance());
      descriptorsAccessor = taminoConnection.newXMLObjectAccessor(descriptorsLocation,
                                    TJDOMObjectModel.getInstance());
      inoCollectionAccessor = taminoConnection.newXMLObjectAccessor(inoCollectionLocation,
                                    TJDOMObjectModel.getInstance());
      if ( logger.isLoggable(Level.FINE) ) 
        logger.fine( new StringBuffer("taminoBase:\t").append( taminoBase ).toString() );
      if ( logger.isLoggable(Level.FINE) ) 
        logger.fine( new StringBuffer("database:\t").append( database ).toString() );
      if ( logger.isLoggable(Level.FINE) ) 
        logger.fine( new StringBuffer("contentCollection:\t")
                              .append( contentCollection ).toString() );
      if ( logger.isLoggable(Level.FINE) ) 
        logger.fine( new StringBuffer("Tamino Version:\t")
                              .append( taminoVersion ).toString() );
    }
    catch( TException e  ) {
      // Any failure while connecting or building accessors surfaces as XDatastoreException. Fields
      // assigned before the failure keep their values.
      throw new XDatastoreException(e);
    }
    if ( logger.isLoggable(Level.FINE) ) 
      logger.exiting( CLASSNAME, "setParameter" );
  }

  /**
   * Retries only when the server reports itself unavailable; every other TException propagates at
   * once. The wait grows linearly with the attempt number. With the defaults of 5 attempts and
   * 2000 ms, it sleeps 2000, 4000, 6000 and 8000 ms after attempts one to four, and the fifth
   * failure is rethrown.
   */
  private void connect(ISlideAccessor accessor, String url)
                                    throws TException {
    if ( logger.isLoggable(Level.FINE) ) 
      logger.entering(CLASSNAME, "connect", new Object[] {accessor, url} );
    TConnectionFactory factory = TConnectionFactory.getInstance();

    String tryConnectString = accessor.getParameter("tryConnect");
    // A non-numeric value throws NumberFormatException from parseInt, which is unchecked and
    // escapes setParameter unwrapped.
    if ( tryConnectString != null )
      tryConnect = Integer.parseInt( tryConnectString );

    String tryConnectDelayString = accessor.getParameter("tryConnectDelay");
    if ( tryConnectDelayString != null )
      tryConnectDelay = Integer.parseInt( tryConnectDelayString );

    int attempt = 0;

    while ( true ) {
      try {
        taminoConnection = factory.newConnection(url, TAMINO_USER_ID, TAMINO_USER_PWD);
        if ( logger.isLoggable(Level.FINE) ) 
          logger.exiting(CLASSNAME, "connect");
        return;
      }
      catch ( TServerNotAvailableException e ) {
        attempt++;
        // The counter is compared after the increment. A tryConnect of 1 therefore rethrows on the
        // first failure without sleeping.
        if ( attempt == tryConnect ) {
          // Resets the stack trace of the rethrown exception to this point in connect.
          e.fillInStackTrace();
          throw e;
        }
        try {
          int ms = tryConnectDelay * attempt;
          logger.info( new StringBuffer("Try ")
              .append(attempt )
              .append(" of ")
              .append(tryConnect)
              .append(" attempts to connect to ")
              .append(url)
              .append(" failed")
              .toString());
          logger.info( new StringBuffer("Now sleep for ")
              .append(ms)
              .append(" millseconds and try again")
              .toString());
          // An interrupted sleep is swallowed, and the loop goes straight to the next attempt.
          Thread.sleep(ms);
        }
        catch ( InterruptedException ie ) {
        }
      }
    }
  }

  /**
   * Performs no work beyond trace logging. All connection setup happens in setParameter.
   */
  public void initialize()
                  throws XException {
    if ( logger.isLoggable(Level.FINE) ) 
      logger.entering(CLASSNAME, "initialize" );
    if ( logger.isLoggable(Level.FINE) ) 
      logger.exiting(CLASSNAME, "initialize" );
  }

  /**
   * Inserts the wrapped content as a non-XML object and returns only the raw id that the insert
   * assigned. Callers combine that id with the "xdav_nonXML" schema. A transaction is opened first
   * if none is active, so the insert joins the session's transaction.
   */
  protected String createNonXmlContent( IContent content)
      throws XException {
    if ( logger.isLoggable(Level.FINE) )
      logger.entering( CLASSNAME, "createNonXmlContent" );
    if ( ! allowNonXML ) 
      throw new XForbiddenException( "nonXML not allowed" );
    TNonXMLObject nonXmlObject = null;
    String contentId;
    String contentType = content.getDocumentType();

    try {
      nonXmlObject = content.getContentWrapper().getNonXMLObject(contentType);
      if ( ! taminoConnection.usesLocalTransactionMode() )
        startTransaction();
      nonXMLContentAccessor.insert( nonXmlObject );
      contentId = nonXmlObject.getId();
    }
    catch ( TException e ) {
      throw new XDatastoreException( e );
    }
    if ( logger.isLoggable(Level.FINE) )
      logger.exiting( CLASSNAME, "createNonXmlContent", contentId );
    return contentId;
  }

  /**
   * The "<unknown>" uri appears only in log and exception text.
   */
  public IContent readContent( String contentId ) throws XException {
    return readContent(contentId, "<unknown>") ;
  }

  /**
   * Empty content yields an empty stream, without touching the database or setting an id. Other
   * content is retrieved as a stream through a template object that carries only the id and
   * schema. The length comes from the response's content-length header. A missing or non-numeric
   * header raises NumberFormatException inside Long, which is caught, so the length stays unset.
   */
  public IContent readContent(String contentId, String uri) throws XException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME,"readContent", new Object[]{contentId, uri} );
    IContent             content    = null;
    XContentId           xContentId = new XContentId(contentId);
    InputStream          inputStream;
    // Presetting the counter to the maximum makes the first TRetrieveException go straight to
    // XContentNotFoundException, with no retries and no sleep.
    if (repairMode) recursionCounter = MAX_RECURSION; //override maximum in repair mode
    if ( xContentId.isEmptyContent() ) {
      inputStream = new ByteArrayInputStream( new byte[] {} );
      content = new XContent(inputStream);
    }
    else {
      try {
        TInputStream tInputStream = null;
        if ( xContentId.isXml() ) {
          TXMLObject  xmlObject = TXMLObject.newInstance(TJDOMObjectModel.getInstance());
          xmlObject.setId( xContentId.getId() );
          xmlObject.setDoctype( xContentId.getSchema() );
          tInputStream = streamContentAccessor.retrieve(xmlObject);
          if (xmlObject == null )
            throw new XDatastoreException(xContentId.getSchema() + "/@" + xContentId.getId() + " not found");
        }
        else {
          // an empty stream serves as template for the retrieval
          ByteArrayInputStream inStream = new ByteArrayInputStream(new byte[] {});
          // The empty stream and the collection and schema only serve to address the object. The
          // retrieve call returns a new object whose stream holds the stored bytes.
          TNonXMLObject  nonXmlObject   = TNonXMLObject.newInstance(inStream, contentCollection, xContentId.getSchema(), null, null);
          nonXmlObject.setId( xContentId.getId() );
          nonXmlObject  = nonXMLContentAccessor.retrieve(nonXmlObject);
          if (nonXmlObject == null ) {
            // XDatastoreException is not a TException, so the catch below does not retry it and it
            // propagates unchanged.
            throw new XDatastoreException(xContentId.getSchema() + "/@" + xContentId.getId() + " not found");
          }
          tInputStream = (TInputStream) nonXmlObject.getInputStream();
        }
        content = new XContent( tInputStream );
        content.setContentId( contentId );
        try {
          content.setLength( new Long(tInputStream.getHeader().getValue( "content-length" ) ) );
        }
        catch( NumberFormatException noLen ) {
        }        
      }
      catch (TException e) {
        // The retry count is the instance field shared across the recursive calls. At most five
        // retries follow the first attempt, each after a 100 ms pause. For example, failures with
        // the counter at 0 to 4 each retry; the sixth failure, seen with the counter at 5, throws.
        if(e instanceof TRetrieveException && recursionCounter < MAX_RECURSION) {
          recursionCounter++;
          StringBuffer sb = new StringBuffer();
          sb.append("ReadContent delayed due to conflict for resource - ");
          sb.append(" uri: ").append( uri );
          sb.append(" content ID: ").append(contentId);
          sb.append(" [timeout: 100 ms, try ").append( recursionCounter );
          sb.append(" of ").append(MAX_RECURSION).append("]");
          if (logger.isLoggable(Level.WARNING)) logger.warning(sb.toString());
          try {Thread.sleep( 100L );}catch(InterruptedException ingoreWakeUp){}
          // A successful inner call resets recursionCounter to 0 and returns the content. The
          // outer frames then return that same content and reset the counter again.
          content = readContent(contentId, uri);
        } else {
          if ((e instanceof TRetrieveException) && (recursionCounter == MAX_RECURSION)) {
            // The counter is reset before throwing so that the next readContent call starts with a
            // full set of retries.
            recursionCounter = 0;
            StringBuffer sb = new StringBuffer();
            sb.append("ReadContent was not successful for resource - ");
            sb.append(" uri: ").append( uri );
            sb.append(" content ID: ").append(contentId);
            throw new XContentNotFoundException(sb.toString(), e);
          } else {
            // Other TExceptions, and retrieve failures seen while the counter is between retries
            // and the maximum, are wrapped without any retry.
            recursionCounter = 0;
            throw new XDatastoreException( e );
          }
        }
      }
    }
    // Reached only on success, so the next call always begins counting from zero.
    recursionCounter = 0;
    if ( logger.isLoggable(Level.FINE) ) logger.exiting( CLASSNAME, "readContent", content );
    return content; 
  }

  /**
   * Picks one of three paths. When the new content's schema matches the stored XML schema, it
   * updates in place. When both are non-XML on a 3.1+ server and the new content has positive
   * length, it updates the non-XML object in place. Otherwise it queues the old id for deletion
   * and creates new content. A null schema counts as "xdav_nonXML". The returned content carries
   * the id that must be stored, which changes on the delete-and-create paths.
   */
  public IContent updateContent( IContent content, String contentId )
                                 throws XException {
    if ( logger.isLoggable(Level.FINE) )
      logger.entering( CLASSNAME, "updateContent", new Object[] {content, contentId } );
    dbHandler.updateContentCounter().increment();
    Object objTimer = dbHandler.updateContentTimer().start();
    IContent newContent = content;
    String schemaFromContent = content.getSchema();
    if (schemaFromContent == null) {
      schemaFromContent = "xdav_nonXML";
    }
    XContentId xContentId = new XContentId(contentId);
    String schemaFromContentId = xContentId.getSchema();
    if ( xContentId.isXml() && schemaFromContent.equals(schemaFromContentId) ) {
      // The new Content is plain XML which can be updated.
      if ( ! updateContent(content, xContentId) ) {
        // The update was not successful. We therefore delete the old
        // XML object and create a new content
        deleteContent(contentId);
        newContent = createContent(content);
      }
      else {
        content.setContentId(xContentId.toString());
        // For XML, setLength re-reads the stored document and returns that reloaded content, not
        // the caller's object.
        newContent = setLength(content);
      }
    }
    else if ( taminoMajorVersion >= 3.1F &&
              "xdav_nonXML".equals(schemaFromContent) && 
              "xdav_nonXML".equals(schemaFromContentId) &&
              content.getLength() > 0 ) {
      // We are using Tamino V3.1 or later and the current and the new
      // content are nonXML objects, so update it.
      updateNonXmlContent(content, xContentId); 
      content.setContentId(xContentId.toString());
      newContent = setLength(content);
    }
    else {
      deleteContent(contentId);
      newContent = createContent(content);
    }
    dbHandler.updateContentTimer().stop(objTimer);
    if ( logger.isLoggable(Level.FINE) ) 
      logger.exiting( CLASSNAME, "updateContent" ); 
    return newContent;
  }

  /**
   * Empty content gets an id from the no-argument XContentId with length 0 and is never written.
   * XML whose schema exists is inserted as XML. Every other case, and an XML insert that fails or
   * yields an empty id, falls back to non-XML storage, which throws XForbiddenException unless
   * allowNonXML is set. The final id combines the database id with the chosen schema.
   */
  public IContent createContent( IContent content )
      throws XException {
    if ( logger.isLoggable(Level.FINE) ) 
      logger.entering( CLASSNAME, "createContent", new Object[] {content} ); 
    dbHandler.createContentCounter().increment();
    Object objTimer = dbHandler.createContentTimer().start();
    String contentId = null;
    String schema = null;
    IContent newContent = content;
    TXMLObject xmlObject = null;
    XContentWrapper contentWrapper = content.getContentWrapper();
    if ( contentWrapper.isEmptyContent() ) {
      content.setContentId( new XContentId().toString() );
      content.setLength( 0 );
    }
    else {
      try {
        if ( ! taminoConnection.usesLocalTransactionMode() )
          startTransaction();
        if ( contentWrapper.isXml() ) {
          schema = contentWrapper.getSchema( );
          if ( dbHandler.schemaExists(schema) ) {
            xmlObject = contentWrapper.getXMLObject();
            try {
              // The return value is discarded. The id that the insert wrote into xmlObject is what
              // decides whether the document was stored.
              domContentAccessor.insert( xmlObject ).getReturnValue();
              contentId = xmlObject.getId();
              // An empty id after the insert means the document was not stored as XML, so the
              // content is stored again as non-XML.
              if (contentId.length() == 0) {
                if ( ! allowNonXML )
                  throw new XForbiddenException();
                schema = "xdav_nonXML";
                contentId = createNonXmlContent(content);
              }
            }
            catch (TInsertException properNonXmlContent) {
              if ( ! allowNonXML )
                throw new XForbiddenException( properNonXmlContent );
              schema = "xdav_nonXML";
              contentId = createNonXmlContent(content);
            }
          }
          else {
            if ( ! allowNonXML )
              throw new XForbiddenException();
            schema = "xdav_nonXML";
            contentId = createNonXmlContent(content);
          }
        }
        else {
          if ( ! allowNonXML )
            throw new XForbiddenException();
          schema = "xdav_nonXML";
          contentId = createNonXmlContent(content);
        }
      }
      catch ( Exception e ) {
        if ( e instanceof XDatastoreException ) {
          e.fillInStackTrace();
          throw (XDatastoreException)e;
        }
        if ( e instanceof XForbiddenException ) {
          throw (XForbiddenException)e;
        }
        throw new XDatastoreException( e );
      }
      // Recording the schema in the id lets readContent, updateContent and prepare choose the XML
      // or non-XML accessor later.
      content.setContentId( new XContentId(contentId, schema).toString() );
      newContent = setLength(content);
    }
    dbHandler.createContentTimer().stop(objTimer);
    if ( logger.isLoggable(Level.FINE) ) logger.exiting(CLASSNAME, "createContent" ); 
    return newContent;
  }

  /**
   * Returns true only if the update ran without a TException and the object kept its original id.
   * A false result tells the public updateContent to queue a delete and create the content anew. A
   * TException is printed, when WARNING logging is on, and never rethrown.
   */
  protected boolean updateContent(IContent content, XContentId xContentId)
                                  throws XException {
    if ( logger.isLoggable(Level.FINE) ) logger.entering(CLASSNAME,"updateXmlContent");
    boolean updated = true;
    TXMLObject xmlObject;
    TNonXMLObject nonXmlObject;

    try { 
      String contentId;
      if (xContentId.isXml()) {
        // Builds the XML object by parsing the new content's stream. The existing id is then set
        // on it so that the update replaces the stored document.
        xmlObject = TXMLObject.newInstance( content.streamContent() );
        if (logger.isLoggable(Level.FINE))
            logger.fine(((Element)xmlObject.getElement()).toString());
        xmlObject.setId( xContentId.getId() );
        if ( ! taminoConnection.usesLocalTransactionMode() )
          startTransaction();
        domContentAccessor.update( xmlObject );
        contentId = xmlObject.getId();
      }
      else {
        String documentType = content.getDocumentType();
        InputStream         inputStream   = content.streamContent();
        // Builds a non-XML object under the "xdav_nonXML" schema, with the content's document type
        // as its content type.
        nonXmlObject = TNonXMLObject.newInstance( inputStream, contentCollection, "xdav_nonXML", null, documentType );
        nonXmlObject.setId( xContentId.getId() );
        if ( ! taminoConnection.usesLocalTransactionMode() )
          startTransaction();
        nonXMLContentAccessor.update( nonXmlObject );
        contentId = nonXmlObject.getId();
      }
      // A changed id means the server did not update the original object, so the caller must
      // replace it.
      if (!contentId.equals(xContentId.getId())) {
        updated = false;
      }
    }
    catch (TException e) {
      if (logger.isLoggable(Level.WARNING)) {
        e.printStackTrace();
      }
      updated = false;
    }
    if ( logger.isLoggable(Level.FINE) ) logger.exiting(CLASSNAME,"updateXmlContent", new Boolean( updated ));
    return updated;
  }

  /**
   * Replaces the stored non-XML object in place by giving the new object the existing id before
   * the update. The session keeps the same content id, and any TException becomes
   * XDatastoreException.
   */
  protected void updateNonXmlContent(IContent content, XContentId xContentId)
                                    throws XException {
    if ( logger.isLoggable(Level.FINE) ) { logger.entering(CLASSNAME,"updateNonXmlContent", new Object [] {content, xContentId }); }
    if ( ! allowNonXML ) throw new XForbiddenException( "nonXML not allowed" );
    TNonXMLObject nonXmlObject = null;
    String contentType = content.getDocumentType();
    try {
      nonXmlObject = content.getContentWrapper().getNonXMLObject(contentType);
      if ( ! taminoConnection.usesLocalTransactionMode() )
        startTransaction();
      nonXmlObject.setId( xContentId.getId() );
      nonXmlObject.getDocname();
      nonXMLContentAccessor.update( nonXmlObject );
      nonXmlObject.getId();
    }
    catch ( TException e ) {
      throw new XDatastoreException( e );
    }
    if ( logger.isLoggable(Level.FINE) ) logger.exiting(CLASSNAME,"updateNonXmlContent" );
  }

  /**
   * Only records the id; no database call happens until prepare. An id queued twice is processed
   * twice by prepare.
   */
  public void deleteContent( String contentId )
      throws XException {
    if ( logger.isLoggable(Level.FINE) ) 
      logger.entering( CLASSNAME, "deleteContent", new Object[] {contentId} ); 
    // Store the contentIds to be deleted later in List toBeDeleted
    toBeDeleted.add(contentId);
    if ( logger.isLoggable(Level.FINE) )
      logger.exiting( CLASSNAME, "deleteContent" );
  }

  // Performs the deletions queued by deleteContent
  public void prepare() throws XException {
    // Ids of empty content are skipped because createContent never stored them. The first failure
    // ends the loop, and the finally block still clears the queue, so ids after the failing one
    // are dropped. Even a datastore exception from deleteXML is wrapped again here.
    if ( logger.isLoggable(Level.FINE) ) logger.entering( CLASSNAME, "prepare" ); 
    XContentId contentId;
    Iterator iterator = toBeDeleted.iterator();
    try {
      while ( iterator.hasNext() ) {
        contentId = new XContentId(  (String) iterator.next() );
        if ( ! contentId.isEmptyContent() ) {
          dbHandler.deleteContentCounter().increment();
          Object objTimer = dbHandler.deleteContentTimer().start(); 
          if ( contentId.isXml() )
            deleteXMLContent(contentId);
          else
            deleteNonXMLContent(contentId);
          dbHandler.deleteContentTimer().stop(objTimer);
        }
      }
    }
    catch( Exception e ) {
      e.printStackTrace();
      throw new XDatastoreException( e );
    }
    finally {
      // The queue is cleared irrespective of any exceptions.
      toBeDeleted.clear();
    }
    if ( logger.isLoggable(Level.FINE) )
      logger.exiting( CLASSNAME, "prepare" );
  }

  protected void deleteXMLContent(XContentId xContentId)
                            throws XException {
    if ( logger.isLoggable(Level.FINE) ) { logger.entering(CLASSNAME,"deleteXMLContent",new Object[] {xContentId}); }
    // XML content is deleted through the DOM content accessor by a query on schema and id.
    deleteXML(domContentAccessor, xContentId.getSchema(),xContentId.getId());
    if ( logger.isLoggable(Level.FINE) ) logger.exiting(CLASSNAME,"deleteXMLContent");
  }

  /**
   * Builds an id query from schema and id and opens a transaction if needed. It then deletes
   * through whichever accessor type was passed in, because the two accessor types have separate
   * delete methods. The query text goes into the failure message.
   */
  protected void deleteXML(TAccessor accessor, String schema, String id) 
                                   throws XException {
    if ( logger.isLoggable(Level.FINE) ) { logger.entering(  CLASSNAME, "deleteXML", new Object[] {schema, id} ); }
    TQuery query = queryBuilder.buildFromId(schema, id);
    try {
      if ( ! taminoConnection.usesLocalTransactionMode() )
        startTransaction();
      if ( accessor instanceof TNonXMLObjectAccessor ) 
        ((TNonXMLObjectAccessor)accessor).delete(query);
      else 
        ((TXMLObjectAccessor)accessor).delete(query);
    }
    catch ( TException e) {
      throw new XDatastoreException( "xpath: " + query, e );
    }
    if ( logger.isLoggable(Level.FINE) ) { logger.exiting( CLASSNAME, "deleteXML" ); }
  }

  protected void deleteNonXMLContent(XContentId xContentId)
                            throws XException {
    if ( logger.isLoggable(Level.FINE) ) { logger.entering(CLASSNAME,"deleteNonXMLContent", new Object[] {xContentId}); }
    // Uses the same id-query delete as XML content, routed through the non-XML accessor.
    deleteXML(nonXMLContentAccessor, xContentId.getSchema(),xContentId.getId());
    if ( logger.isLoggable(Level.FINE) ) logger.exiting(CLASSNAME,"deleteNonXMLContent");
  }

  /**
   * Running prepare first puts the queued deletions into the same transaction as the session's
   * writes. Those deletions open a transaction themselves, so the null check below sees it. If
   * prepare throws, nothing is committed and the transaction stays open for rollback. After the
   * commit the connection returns to auto-commit mode.
   */
  public void commit(boolean prepareFirst)
              throws XException {
    if ( logger.isLoggable(Level.FINE) ) logger.entering( CLASSNAME, "commit" ); 
    dbHandler.commitCounter().increment();
    Object objTimer = dbHandler.commitTimer().start(); 
    if ( prepareFirst ) prepare();
    try {
      if ( taminoTransaction != null ) {
        taminoTransaction.commit();
        taminoConnection.useAutoCommitMode();
        taminoTransaction = null;
      }
    }
    catch( TException e ) {
      throw new XDatastoreException( e );
    }
    dbHandler.commitTimer().stop(objTimer);
    if ( logger.isLoggable(Level.FINE) ) logger.exiting( CLASSNAME, "commit" ); 
  }

  public void commit()
              throws XException {
    // The no-argument form always applies the queued deletions before committing.
    commit( true );
  }

  /**
   * Discards the open transaction and returns the connection to auto-commit mode. When no
   * transaction is open it only counts and times the call and clears the queue. Ids queued in
   * toBeDeleted are discarded here, so the next prepare does not delete them.
   */
  public void rollback()
                throws XException {
    if ( logger.isLoggable(Level.FINE) ) logger.entering(CLASSNAME,"rollback"); 
    dbHandler.rollbackCounter().increment();
    Object objTimer = dbHandler.rollbackTimer().start(); 
    toBeDeleted.clear();
    try {
      if ( taminoTransaction != null ) {
        taminoTransaction.rollback();
        taminoConnection.useAutoCommitMode();
        taminoTransaction = null;
      }
    }
    catch( TException e ){
      e.printStackTrace();
      throw new XDatastoreException( e );
    } 
    dbHandler.rollbackTimer().stop(objTimer);
    if ( logger.isLoggable(Level.FINE) ) logger.exiting(CLASSNAME,"rollback"); 
  }

  /**
   * Queries the descriptors collection for the document matching this content collection and uri,
   * and requires server return value "0". The first match is wrapped as XDescriptors and returned.
   * No match gives null, and further matches are only logged as a warning. Every exception,
   * including the one thrown for a bad return value, is wrapped again in XDatastoreException.
   */
  public IDescriptors readDescriptors(String uri)
                    throws XException {
    if ( logger.isLoggable(Level.FINE) ) 
      logger.entering(CLASSNAME, "readDescriptors", new Object[] {uri}); 
    dbHandler.readDescriptorsCounter().increment();
    Object objTimer = dbHandler.readDescriptorsTimer().start(); 
    XDescriptors descriptors = null;
    Document doc = null;
    XPathExpression expression = new XPathGetDescByUri(contentCollection, uri);
    try {
      TResponse response = descriptorsAccessor.query( expression.getTQuery() );
      String ret = response.getReturnValue();
      if ( ! ret.equals("0") ) 
        throw new XDatastoreException("query failed, return value is " + ret);
      TXMLObjectIterator xmlObjectIterator = response.getXMLObjectIterator();
      if (xmlObjectIterator.hasNext() ) {
        Element rootElement  = (Element)xmlObjectIterator.next().getElement();
        doc = new Document((Element) rootElement.detach());
        descriptors = new XDescriptors(doc);
        if (logger.isLoggable(Level.WARNING)) {
          if( xmlObjectIterator.hasNext() ) {
            logger.warning(LOGNAME, "readDescriptors", qDescByUri(uri) + " occurs more than once in datastore");
          }
        }
      }
    }
    catch(Exception e) {
      throw new XDatastoreException(e);
    }
    dbHandler.readDescriptorsTimer().stop(objTimer);
    if ( logger.isLoggable(Level.FINE) ) logger.exiting(CLASSNAME, "readDescriptors", descriptors); 
    return descriptors;
  }

  /**
   * Writes each descriptors document according to its state within one transaction: 1 inserts, 5
   * updates, 3 deletes, and 2 and 4 are skipped. State 0 or any unknown state throws
   * IllegalStateException, which is unchecked and leaves the transaction open. response is not
   * reset per document, so after a skipped state the previous response, which already passed, is
   * checked again.
   */
  public void processDescriptors(Collection collectionOfDescriptors)
                                  throws XException {
    if ( logger.isLoggable(Level.FINE) ) logger.entering(CLASSNAME, "processDescriptors"); 
    TResponse response = null;
    Iterator iterator = collectionOfDescriptors.iterator();
    try {
      if ( ! taminoConnection.usesLocalTransactionMode() )
        startTransaction();
      while(iterator.hasNext()) {
        IDescriptorsDocument descriptorsDocument = (IDescriptorsDocument)iterator.next();
        if ( logger.isLoggable(Level.FINE ) ) logger.fine( new StringBuffer("process document\n")
                                            .append(descriptorsDocument.toString()).toString() );
        TXMLObject xmlobject = TXMLObject.newInstance(descriptorsDocument.getDocument().getRootElement());
        switch ( descriptorsDocument.getState() ) {
          // State 1 inserts a new descriptors document.
          case 1 : if ( logger.isLoggable(Level.FINE ) ) {
                                 logger.fine( new StringBuffer("CREATE ").append( descriptorsDocument.getUri() ).toString() );
                               }
                               dbHandler.createDescriptorsCounter().increment();
                               Object objTimer = dbHandler.createDescriptorsTimer().start(); 
                               response = descriptorsAccessor.insert(xmlobject);
                               dbHandler.createDescriptorsTimer().stop(objTimer);
                               break;
          // State 5 replaces the stored descriptors document.
          case 5 : if (logger.isLoggable(Level.FINE) ) {
                                 logger.fine( new StringBuffer("CHANGE ").append( descriptorsDocument.getUri() ).toString() );
                               }
                               dbHandler.updateDescriptorsCounter().increment();
                               objTimer = dbHandler.updateDescriptorsTimer().start(); 
                               response = descriptorsAccessor.update(xmlobject);
                               dbHandler.updateDescriptorsTimer().stop(objTimer);
                               break;
          // State 3 deletes the stored descriptors document.
          case 3 : if (logger.isLoggable(Level.FINE) ) {
                                 logger.fine( new StringBuffer("DELETE ").append( descriptorsDocument.getUri() ).toString() );
                               }
                               dbHandler.deleteDescriptorsCounter().increment();
                               objTimer = dbHandler.deleteDescriptorsTimer().start(); 
                               response = descriptorsAccessor.delete(xmlobject);
                               dbHandler.deleteDescriptorsTimer().stop(objTimer);
                               break;
          // States 2 and 4 need no database write.
          case 2 : if (logger.isLoggable(Level.FINE) ) {
                                   logger.fine( new StringBuffer("IGNORE ").append( descriptorsDocument.getUri() ).toString() );
                                 }
                                 break;
          case 4 : if (logger.isLoggable(Level.FINE) ) {
                                         logger.fine( new StringBuffer("IGNORE ").append( descriptorsDocument.getUri() ).toString() );
                                       }
                                       break;
          case 0 : throw new IllegalStateException();
          default : throw new IllegalStateException();
        }
        if (response != null) {
          String retValue = response.getReturnValue();
          // Any server return value other than "0" aborts the loop. The documents processed so far
          // remain in the open transaction.
          if ( ! retValue.equals("0") )
            throw new XDatastoreException("process failed, return value is " + retValue);
        }
      }
    }
    catch( TException e ) {
      e.printStackTrace();
      throw new XDatastoreException( e );
    }
    if ( logger.isLoggable(Level.FINE) ) logger.exiting(CLASSNAME, "processDescriptors"); 
  }

  /**
   * Takes effect on the next readContent call. While set, each call disables retries (see
   * readContent).
   */
  public void setRepairMode(boolean repairMode) {
    this.repairMode = repairMode;
  }

  /**
   * Always inserts one slash, e.g. base "b", database "d" and collection "c" give "b/d[c]".
   */
  public String toString() {
    StringBuffer result = new StringBuffer(taminoBase);
    result.append('/');
    result.append(database);
    result.append('[').append(contentCollection).append(']');
    return result.toString();
  }

  /**
   * Sets the SHARED isolation level and lockwait mode before switching to local transaction mode,
   * so they apply to the new transaction. Callers first check usesLocalTransactionMode, so only
   * one transaction is opened per commit or rollback cycle.
   */
  private void startTransaction()
                      throws TException {
    taminoConnection.setIsolationLevel(TIsolationLevel.SHARED);
    taminoConnection.setLockwaitMode(TLockwaitMode.YES);
    taminoTransaction = taminoConnection.useLocalTransactionMode();
    if ( logger.isLoggable(Level.FINE) )
      logger.fine("started transaction");
  }

  /**
   * Renders the element with two-space indentation and newlines. It returns null if output fails.
   */
  protected String jdomToString(Element element) {
    XMLOutputter outputter = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
    String result = null;
    try {
      result = outputter.outputString(element);
    }
    catch(Exception anyException) {
      // nothing to do
    }
    return result;
  }

  private String qDescByUri(String uri) {
    StringBuffer buf = new StringBuffer(contentCollection);
    buf.append("[@uri=\"").append(uri).append("\"]");
    return buf.toString();
  }

  /**
   * For XML the stored form is read back to get its real length, which is copied onto the
   * original; the reloaded content is returned. For non-XML the wrapper's own length is used and
   * the original object is returned.
   */
  private IContent setLength(IContent content)
          throws XException {
    XContentId contentId = new XContentId(content.getContentId());
    if ( contentId.isXml() ) {
      IContent reloadedContent = readContent(contentId.toString());
      content.setLength(reloadedContent.getLength());
      return reloadedContent;
    }
    else {
      content.setLength(content.getContentWrapper().getContentLength());
      return content;
    }
  }

  /**
   * Keeps the first two components: "4.4.1" gives the string "4.4", which becomes 4.4F. A version
   * with fewer than two dot-separated parts makes nextToken throw NoSuchElementException.
   */
  private void setVersion()
                   throws TAccessorException {
    taminoVersion = taminoConnection.newSystemAccessor().getServerVersion();
    StringTokenizer st = new StringTokenizer(taminoVersion, ".");
    StringBuffer buffer = new StringBuffer();
    buffer.append(st.nextToken()).append('.').append(st.nextToken());
    taminoMajorVersion = Float.parseFloat(buffer.toString());
  }

  public float getTaminoMajorVersion() {
    return taminoMajorVersion;
  }
}
