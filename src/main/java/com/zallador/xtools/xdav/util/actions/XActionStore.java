/*
 * Serves a fixed, in-memory set of action collection paths as a read-only Slide store. The
 * constructor fills a set with six URI strings, and each retrieve method checks the requested
 * URI's string form against that set before it builds a result. retrieveObject returns an
 * ActionNode with empty vectors. retrieveRevisionDescriptors returns descriptors from
 * XDescriptors.createNRDs, and retrieveRevisionDescriptor returns a collection descriptor from
 * XDescriptors.createCollectionNRD. A URI outside the set ends every lookup with a not-found
 * exception, and no shown method changes the set after init.
 */
package com.zallador.xtools.xdav.util.actions;

import com.zallador.xtools.xdav.jdomobjects.XDescriptors;
import com.zallador.xtools.xdav.util.security.XSecurityStore;

import java.util.HashSet;
import java.util.Vector;

import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.NodeRevisionNumber;
import org.apache.slide.content.RevisionDescriptorNotFoundException;
import org.apache.slide.store.ContentStore;
import org.apache.slide.store.LockStore;
import org.apache.slide.store.NodeStore;
import org.apache.slide.store.RevisionDescriptorStore;
import org.apache.slide.store.RevisionDescriptorsStore;
import org.apache.slide.store.SecurityStore;
import org.apache.slide.structure.ActionNode;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;

/**
 * This class provides a dav-store for collections that represent actions, which
 * are mapped onto security constraints.
 * TODO this is just a demo implementation. The actual planned functionality is
 * not yet provided!
 */
public class XActionStore extends XSecurityStore
  implements ContentStore, LockStore, NodeStore,
    RevisionDescriptorsStore, RevisionDescriptorStore, SecurityStore {

  /**
   * The class name from LoggerUtil names the logger, and CLASSNAME, derived from it, is passed as
   * the source class to every entering/exiting trace call.
   */
  private static final String LOGNAME =
    com.zallador.common.instrumentation.logging.LoggerUtil.getThisClassName();
  private static final String CLASSNAME =
    new com.zallador.xtools.xdav.util.ClassName(LOGNAME).getPlainName();
  private static com.zallador.common.instrumentation.logging.Logger logger =
		com.zallador.common.instrumentation.logging.LoggerFactory.
      getLogger(LOGNAME);
  
	/**
	 * all collections that represent an action:
	 */
  public String ACTIONS = new String("/administration/security/actions");
  /**
   * These are instance fields read by init, so changing one after construction does not change
   * which paths the set holds.
   */
  public String READ = new String("/administration/security/actions/read");
  public String WRITE = new String("/administration/security/actions/write");
  public String READ_ACL = new String("/administration/security/actions/read-acl");
  public String WRITE_ACL = new String("/administration/security/actions/write-acl");
  public String MANAGE = new String("/administration/security/actions/manage");

	/**
   * dummy storage for the objects (just a list of their uris)
   */
  private HashSet actions = new HashSet();

	/**
	 * Default constructor.
   */
  public XActionStore() {
    if ( logger.isLoggable(com.zallador.common.instrumentation.logging.Level.FINE) ) {
      logger.entering(CLASSNAME,"<init>");
    }
    if ( logger.isLoggable(com.zallador.common.instrumentation.logging.Level.FINE) ) {
      logger.exiting(CLASSNAME,"<init>");
    }
    // Fills the lookup set that every retrieve method depends on; with an empty set, every lookup
    // would end in a not-found exception.
    init();
  } // <init>

	/**
   * Initializes the internal storage
   */
  private void init() {
    // The set holds exact strings and lookups use uri.toString() with equals, so a trailing slash
    // or different case misses. The parent path ACTIONS is added as well, so it resolves like its
    // children.
    actions.add(READ);
    actions.add(READ_ACL);
    actions.add(WRITE);
    actions.add(WRITE_ACL);
    actions.add(MANAGE);
    actions.add(ACTIONS);
  } // init

	/// OBJECTNODE PART ////////////////////////////////////////////////////////

	/**
   * Retrieves the ObjectNode representing the given uri,
   * throws ObjectNotFoundException if there is no object at the given uri.
   * @param uri - the uri representing the object
   * @return ObjectNode - the object node representing the object
   * @throws org.apache.slide.common.ServiceAccessException
   * @throws org.apache.slide.structure.ObjectNotFoundException
   */
  public ObjectNode retrieveObject(Uri uri)
    throws ServiceAccessException, ObjectNotFoundException {

    if ( logger.isLoggable(com.zallador.common.instrumentation.logging.Level.FINE) ) {
      logger.entering(CLASSNAME,"retrieveObject",new Object[] { uri });
    }
    String path = uri.toString();
    // Both vectors handed to ActionNode are new and empty, so each call builds a fresh node with
    // no entries in either.
    Vector permissions = new Vector();
    if (!actions.contains(path)) {
      throw new ObjectNotFoundException(uri);
    }
    ObjectNode r = new ActionNode(path, permissions, new Vector());
    if ( logger.isLoggable(com.zallador.common.instrumentation.logging.Level.FINE) ) {
      // r is always a newly built node here, so the trace always records its URI.
      logger.exiting(CLASSNAME,"retrieveObject",r!=null? r.getUri() : null);
    }
    return r;
  } // retrieveObject

	/// REVISIONDESCRIPTORS PART ///////////////////////////////////////////////

	/**
   * Retrieves the NodeRevisionDescriptors for the node at the given uri.
   * @param uri - the uri of the object
   * @return NodeRevisionDescriptors - the nrds for the object
   * @throw org.apache.slide.common.ServiceAccessException - on internal errors
   * @throw org.apache.slide.content.RevisionDescriptorNotFoundException - if no nrds at the given uri exist
   */
  public NodeRevisionDescriptors
    retrieveRevisionDescriptors(Uri uri)
    throws ServiceAccessException, RevisionDescriptorNotFoundException {

    if ( logger.isLoggable(com.zallador.common.instrumentation.logging.Level.FINE) ) {
      logger.entering(CLASSNAME,"retrieveRevisionDescriptors",new Object[] { uri });
    }
    String path = uri.toString();
    // Same membership test as retrieveObject, but the exception is built from the path string
    // rather than the Uri.
    if (!actions.contains(path)) {
      throw new RevisionDescriptorNotFoundException(path);
    }
    // Descriptors are built afresh from the path on every call; nothing is cached between lookups.
    NodeRevisionDescriptors nrd = XDescriptors.createNRDs(uri.toString());
    if ( logger.isLoggable(com.zallador.common.instrumentation.logging.Level.FINE) ) {
      logger.exiting(CLASSNAME,"retrieveRevisionDescriptors");
    }
    return nrd;
  } // retrieveRevisionDescriptors

	/**
	 * Retrieves a revision descriptor for a specific version of a resource
   * @param uri - the uri of the resource
   * @param revisionNumber - the revisionNumber of the given revision
   * @return NodeRevisionDescriptor - the given version of this resource
   * @throw org.apache.slide.common.ServiceAccessException - on internal errors
   * @throw org.apache.slide.content.RevisionDescriptorNotFoundException - if there is no such branch
   */
  public NodeRevisionDescriptor
  retrieveRevisionDescriptor(Uri uri, NodeRevisionNumber revisionNumber)
    throws ServiceAccessException, RevisionDescriptorNotFoundException {

    if ( logger.isLoggable(com.zallador.common.instrumentation.logging.Level.FINE) ) {
      logger.entering(CLASSNAME,"retrieveRevisionDescriptor",new Object[] { uri,revisionNumber });
    }
    String path = uri.toString();
    // revisionNumber only appears in the trace, so for a known path every revision number yields
    // the same collection descriptor.
    if (!actions.contains(path)) {
      throw new RevisionDescriptorNotFoundException(path);
    }
    NodeRevisionDescriptor r = XDescriptors.createCollectionNRD(path);
    if ( logger.isLoggable(com.zallador.common.instrumentation.logging.Level.FINE) ) {
      logger.exiting(CLASSNAME,"retrieveRevisionDescriptor",
        r!=null? (""+r.getRevisionNumber()+"@"+r.getBranchName()) : null);
    }
    return r;
  } // retrieveRevisionDescriptor

} // XActionStore
