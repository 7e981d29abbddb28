/*
 * Adapts Slide's ContentStore contract to an IContentHandler by turning each revision-content call
 * into a handler read, create, update or delete keyed by a content id. That id is kept in the
 * revision descriptor's CONTENT_ID property, so create and store write it back and read and remove
 * look it up. Writing operations first call the inherited tlockDescriptors, then the handler, then
 * copy the id and length into the descriptor. Handler exceptions are translated into Slide
 * exceptions, and counters and timers on the parent store are recorded around each operation.
 * Transaction callbacks run the superclass step first, then the handler's. initialize must run
 * first, since it creates the handler.
 */
package com.zallador.xtools.xdav.store;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.IContent;
import com.zallador.xtools.xdav.common.IContentHandler;
import com.zallador.xtools.xdav.common.XConflictException;
import com.zallador.xtools.xdav.common.XContentHandler;
import com.zallador.xtools.xdav.common.XContentNotFoundException;
import com.zallador.xtools.xdav.common.XDatastoreException;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XForbiddenException;
import com.zallador.xtools.xdav.datastore.XContentId;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.monitoring.Monitor;

import java.util.Date;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.ServiceConnectionFailedException;
import org.apache.slide.common.ServiceDisconnectionFailedException;
import org.apache.slide.common.ServiceInitializationFailedException;
import org.apache.slide.common.ServiceResetFailedException;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeProperty;
import org.apache.slide.content.NodeRevisionContent;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.RevisionAlreadyExistException;
import org.apache.slide.content.RevisionNotFoundException;
import org.apache.slide.macro.ConflictException;
import org.apache.slide.macro.ForbiddenException;
import org.apache.slide.store.ContentStore;

/**
 * This class is a facade, which was implemented to adapt the main xdav content/property handling facility of <b>xdav</b> to Slide.
 *
 */
public class XContentStore extends XChildStore implements ContentStore {

  /** The logger name of this class */
  private static final String LOGNAME = LoggerUtil.getThisClassName();

  /** The plain class name of this class */
  private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();

  /** The logger for this class */
  private static Logger logger = LoggerFactory.getLogger(LOGNAME);

  /** The size of the buffer for simple data copying */
  private static final int BUFFER_SIZE = 2048;

  /** The caracter encoding used for streams */
  private static final String CHARACTER_ENCODING = "8859_1";

  /** the xdav content id property element name */
  public static final String CONTENT_ID = "xdavContentId";

  /**
   * Assigned only in initialize and null until then, so content, repair-mode and transaction
   * methods called before initialize end in a NullPointerException.
   */
  private IContentHandler contentHandler;

  /**
   * Does no setup beyond tracing; the handler and monitor fields are set up later, in initialize.
   */
  public XContentStore() {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "<init>");


    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "<init>");
  }

  /**
   * Holds no connection state: connect and disconnect only trace, and isConnected reports true
   * whether or not they were called.
   */
  public synchronized void connect() throws ServiceConnectionFailedException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "connect");


    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "connect");
  }

  public synchronized void disconnect() throws ServiceDisconnectionFailedException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "dicconnect");


    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "disconnect");
  }

  /**
   * Order matters here: the handler is built first, the monitor fields are filled before the
   * monitor is fetched, and the handler is initialized before the superclass.
   */
  public synchronized void initialize(NamespaceAccessToken namespaceAccessToken) throws ServiceInitializationFailedException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "initialize", new Object[] {namespaceAccessToken == null ? null : namespaceAccessToken.getName()});

    // The handler receives this store, so it is bound to this instance; a second initialize call
    // replaces it with a fresh handler.
    contentHandler = new XContentHandler(this);

    monName = "ContentStore";
    monParent = getParentStore();
    // Registers the handler as a monitoring child, so it must exist before Monitor.getMonitor
    // reads these fields.
    monChildren.add(contentHandler);
    // monName, monParent and monChildren must already be set, because the monitor is obtained from
    // this fully described store.
    monitor = Monitor.getMonitor(this);

    // The handler is ready before super.initialize runs, so any superclass work that reaches this
    // store finds a working handler.
    contentHandler.initialize();
    super.initialize(namespaceAccessToken);

    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "initialize");
  }

  /**
   * Clears nothing; the handler and monitor fields keep their state across a reset.
   */
  public void reset() throws ServiceResetFailedException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "reset");


    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "reset");
  }

  /**
   * Constant true, independent of connect and disconnect.
   */
  public boolean isConnected() throws ServiceAccessException {
    return true;
  }

  /**
   * Returns the superclass vote unchanged unless the handler's prepare, which runs second, fails.
   */
  public int prepare(Xid xid) throws XAException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "prepare", new Object[] {xid});

    int result = super.prepare(xid);
    // A handler failure becomes XA_RBCOMMFAIL, replacing whatever vote the superclass gave.
    try { contentHandler.prepare(); } catch (XException e) { e.printStackTrace(); throw new XAException(XAException.XA_RBCOMMFAIL); }

    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "prepare", new Integer(result));
    return result;
  }

  /**
   * The commit counter is incremented before the timer starts, so failed commits are counted too.
   */
  public void commit(Xid xid, boolean onePhase) throws XAException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "commit", new Object[] {xid, new Boolean(onePhase)});

    //
    // compute monitor values
    getParentStore().commitCounter.increment();
    Object objTimer = getParentStore().commitTimer.start();

    // The superclass commits before the handler, so a handler failure below arrives after the
    // superclass commit has finished.
    super.commit(xid, onePhase);
    // The onePhase flag is passed on, so the handler sees the same commit mode as the transaction
    // manager.
    try { contentHandler.commit(onePhase); }
    catch (XException e) {
      // The timer is stopped before the rethrow, so a failed commit still records its elapsed
      // time.
      getParentStore().commitTimer.stop(objTimer);
      e.printStackTrace();
      throw new XAException(XAException.XA_RBCOMMFAIL);
    }

    //
    // finish the compution of monitor values
    getParentStore().commitTimer.stop(objTimer);

    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "commit");
  }

  /**
   * The handler rollback sits in finally, so it runs even when the superclass rollback throws.
   */
  public void rollback(Xid xid) throws XAException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "rollback", new Object[] {xid});

    // Any superclass failure becomes XA_RBCOMMFAIL; if the handler rollback then fails too, the
    // exception thrown from finally replaces the first one.
    try { super.rollback(xid); /* rollback included classes */ }
    catch (Exception e) { e.printStackTrace(); throw new XAException(XAException.XA_RBCOMMFAIL); }
    finally { try { contentHandler.rollback(); } catch (XException e) { e.printStackTrace(); throw new XAException(XAException.XA_RBCOMMFAIL); } }

    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "rollback");
  }

  /**
   * Extracts the serialized form of the subject.
   *
   * @param uri               the identifying uri under which the content is stored
   * @param descriptor        the NodeRevisionDescriptor which belongs to NodeRevisionContent
   * @return                  the content to read
   * @throws ServiceAccessException
   * @throws RevisionNotFoundException
   */
  public NodeRevisionContent retrieveRevisionContent(Uri uri, NodeRevisionDescriptor descriptor)
    throws ServiceAccessException, RevisionNotFoundException {
    // The descriptor is traced as revisionNumber@branchName, for example revision 1.0 on branch
    // main gives "1.0@main".
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "retrieveRevisionContent", new Object[] {uri, descriptor == null ? null : new StringBuffer().append(descriptor.getRevisionNumber()).append("@").append(descriptor.getBranchName()).toString()});

    //
    // collection content:
    // The root collection ('/') has no content which could be streamed to the client.
    // But other collections have a serialized string value as content
    if (uri.getRelative().equals("")) {
      // An empty relative uri is the namespace root: an empty character array is returned without
      // using the descriptor or handler, and no counter or timer is touched.
      NodeRevisionContent nodeRevisionContent = new NodeRevisionContent();
      nodeRevisionContent.setContent("".toCharArray());
      return nodeRevisionContent;
    }


    //
    // compute monitor values
    getParentStore().retrieveContentCounter.increment();
    Object objTimer = getParentStore().retrieveContentTimer.start();

    NodeRevisionContent result = null;

    // The id must already be in the descriptor, as written by createRevisionContent or
    // storeRevisionContent.
    NodeProperty contentIdProperty = descriptor.getProperty(CONTENT_ID);
    if (contentIdProperty == null) {
      throw new RevisionNotFoundException(uri.toString(), descriptor.getRevisionNumber());
    }
    String contentId = (String)contentIdProperty.getValue();

    // The handler reads by content id, with the uri string passed as well. The specific catches
    // precede XException: forbidden and conflict are wrapped in Slide macro exceptions carrying
    // the uri, and a missing content becomes RevisionNotFoundException with the descriptor's
    // revision number.
    try { result = contentHandler.read(contentId, uri.toString()).getContent(); }
    catch (XForbiddenException e) { throw new ServiceAccessException(this, new ForbiddenException(uri.toString(), e));
    } catch (XConflictException e) { throw new ServiceAccessException(this, new ConflictException(uri.toString(), e));
    } catch (XDatastoreException e) { throw new ServiceAccessException(this, e);
    } catch (XContentNotFoundException e) { throw new RevisionNotFoundException(uri.toString(), descriptor.getRevisionNumber());
    } catch (XException e) { throw new ServiceAccessException(this, e); }

    //
    // finish the compution of monitor values
    getParentStore().retrieveContentTimer.stop(objTimer);

    // The trace logs the content object itself, not its size.
    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "retrieveRevisionContent", result);
    return result;
  }

  /**
   * Creates the content of a revision.
   *
   * @param uri               the identifying uri under which the content is stored
   * @param descriptor        the node revision descriptor which belongs to NodeRevisionContent
   * @param content           the content to write
   * @throws ServiceAccessException
   * @throws RevisionAlreadyExistException
   */
  public void createRevisionContent(Uri uri, NodeRevisionDescriptor descriptor, NodeRevisionContent content) throws ServiceAccessException, RevisionAlreadyExistException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "createRevisionContent", new Object[] {uri, descriptor == null ? null : new StringBuffer().append(descriptor.getRevisionNumber()).append("@").append(descriptor.getBranchName()).toString(), content});

    //
    // compute monitor values
    getParentStore().createContentCounter.increment();
    // The timer is stopped only after the try block completes, so a failed create records no
    // elapsed time.
    Object objTimer = getParentStore().createContentTimer.start();

    // TODO: What is with repair mode? Must writing be switched off...?
    try {
      // The descriptors are handled before the handler is touched, so if this call throws, no
      // content is created.
      tlockDescriptors(uri.toString(), descriptor);

      // The handler chooses the id and length; they are copied into the descriptor so later read,
      // store and remove calls can locate the content.
      IContent xDavContent = contentHandler.create(content, descriptor);

      // TODO: Warum follen die beiden folgenden Attribute gesetzt werden?
      descriptor.setProperty(CONTENT_ID, xDavContent.getContentId());
      descriptor.setContentLength(xDavContent.getLength());
      // The modification date is set only on create; storeRevisionContent updates the id and
      // length but leaves it as it is.
      descriptor.setLastModified(new Date());
    }
    catch (XForbiddenException e) { throw new ServiceAccessException(this, new ForbiddenException(uri.toString(), e));
    } catch (XConflictException e) { throw new ServiceAccessException(this, new ConflictException(uri.toString(), e));
    } catch (XDatastoreException e) { throw new ServiceAccessException(this, e);
    } catch (XException e) { throw new ServiceAccessException(this, e); }

    //
    // finish the compution of monitor values
    getParentStore().createContentTimer.stop(objTimer);

    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "createRevisionContent");
  }

  /**
   * Stores the serialized form of the subject.
   *
   * @param uri               the identifying uri under which the content is stored
   * @param descriptor        the node revision descriptor which belongs to NodeRevisionContent
   * @param content           the content to write
   * @throws ServiceAccessException
   * @throws RevisionNotFoundException
   */
  public void storeRevisionContent(Uri uri, NodeRevisionDescriptor descriptor, NodeRevisionContent content) throws ServiceAccessException, RevisionNotFoundException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "storeRevisionContent", new Object[] {uri, descriptor == null ? null : new StringBuffer().append(descriptor.getRevisionNumber()).append("@").append(descriptor.getBranchName()).toString(), content});

    //
    // compute monitor values
    getParentStore().storeContentCounter.increment();
    Object objTimer = getParentStore().storeContentTimer.start();

    NodeRevisionContent result = null;
    NodeProperty contentIdProperty = descriptor.getProperty(CONTENT_ID);
    // A descriptor without CONTENT_ID gets a freshly generated XContentId, so an update can also
    // serve as a first write for content created elsewhere.
    String contentId = contentIdProperty == null ? new XContentId().toString() : (String)contentIdProperty.getValue();

    try {
      // The same ordering as create applies: the descriptors come first, so a failure here leaves
      // stored content untouched.
      tlockDescriptors(uri.toString(), descriptor);
      // The handler may return a different id than the one passed in; the returned id is what gets
      // stored, so the descriptor always follows the handler.
      IContent xDavContent = contentHandler.update(contentId, content, descriptor);

      // TODO: Warum follen die beiden folgenden Attribute gesetzt werden?
      descriptor.setProperty(CONTENT_ID, xDavContent.getContentId());
      // The length is refreshed from the handler's result, not from the incoming content object.
      descriptor.setContentLength(xDavContent.getLength());
    } catch (XForbiddenException e) { throw new ServiceAccessException(this, new ForbiddenException(uri.toString(), e));
    } catch (XConflictException e) { throw new ServiceAccessException(this, new ConflictException(uri.toString(), e));
    } catch (XDatastoreException e) { throw new ServiceAccessException(this, e);
    } catch (XException e) { throw new ServiceAccessException(this, e); }

    //
    // finish the compution of monitor values
    getParentStore().storeContentTimer.stop(objTimer);

    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "storeRevisionContent");
  }

  /**
   * Removes all representations of a single revision of content including properties.
   *
   * @param uri               the identifying uri under which the content is stored
   * @param descriptor        the node revision descriptor which belongs to NodeRevisionContent
   * @throws ServiceAccessException
   */
  public void removeRevisionContent(Uri uri, NodeRevisionDescriptor descriptor) throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "removeRevisionContent", new Object[] {uri, descriptor == null ? null : new StringBuffer().append(descriptor.getRevisionNumber()).append("@").append(descriptor.getBranchName()).toString()});

    //
    // compute monitor values
    getParentStore().removeContentCounter.increment();
    Object objTimer = getParentStore().removeContentTimer.start();

    // A descriptor without CONTENT_ID causes no delete, yet the descriptors are still locked and
    // the counter and timer still recorded.
    NodeProperty contentIdProperty = descriptor.getProperty(CONTENT_ID);
    try {
      tlockDescriptors(uri.toString(), descriptor);
      // The property value is cast to String, so an id stored in another type fails here with a
      // ClassCastException.
      if (contentIdProperty != null)
        contentHandler.delete((String)contentIdProperty.getValue());
    } catch (XForbiddenException e) { throw new ServiceAccessException(this, new ForbiddenException(uri.toString(), e));
    } catch (XConflictException e) { throw new ServiceAccessException(this, new ConflictException(uri.toString(), e));
    } catch (XDatastoreException e) { throw new ServiceAccessException(this, e);
    } catch (XException e) { throw new ServiceAccessException(this, e); }

    //
    // finish the compution of monitor values
    getParentStore().removeContentTimer.stop(objTimer);

    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "removeRevisionContent");
  }

  /**
   * Determine if the reposity is in repair mode.
   *
   * @return  true, if the reposity is in repair mode, else false.
   */
  public boolean isInRepairMode() {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "isInRepairMode");


    // The repair-mode state is read from the parent store, while setRepairMode and
    // releaseRepairMode go to the content handler.
    boolean result = getParentStore().isInRepairMode();

    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "isInRepairMode", new Boolean(result));
    return result;
  }

  /**
   * Set the current repair mode.
   *
   * @param repairMode        the repair mode
   * @param duration          the duration for an automatic release repair mode
   * @throws XException       in the case of an error
   */
  public void setRepairMode(int repairMode, long duration) throws XException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "setRepairMode", new Object[] {new Integer(repairMode), new Long(duration)});


    // The duration is passed straight through; this store does not itself time an automatic
    // release.
    contentHandler.setRepairMode(repairMode, duration);

    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "setRepairMode");
  }

  /**
   * Release the repairmode
   *
   * @throws XException       in the case of an error
   */
  public void releaseRepairMode() throws XException {
    if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "releaseRepairMode");


    // Delegates to the same handler that setRepairMode configured, so it needs initialize to have
    // run first.
    contentHandler.releaseRepairMode();

    if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "releaseRepairMode");
  }
}
