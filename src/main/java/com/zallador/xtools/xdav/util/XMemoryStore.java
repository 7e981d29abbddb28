/*
 * Keeps all the data a content store handles in six in-memory hash maps: object nodes, revision
 * descriptor sets, single revision descriptors, revision content, permissions and locks. Every map
 * is keyed by the string form of the resource Uri. initialize creates the maps once and marks the
 * store initialized, and reset swaps in empty maps, discarding everything. Every store method
 * dereferences the maps, so initialize must run before any of them. Most writes keep a cloneObject
 * result rather than the caller's instance, and reads of nodes and descriptors return a fresh
 * clone. Permissions and locks are held as one Vector per Uri; connection and transaction calls
 * only log or defer to the superclass.
 */
package com.zallador.xtools.xdav.util;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.apache.slide.common.AbstractService;
import org.apache.slide.common.Namespace;
import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.Scope;
import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.ServiceConnectionFailedException;
import org.apache.slide.common.ServiceDisconnectionFailedException;
import org.apache.slide.common.ServiceInitializationFailedException;
import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;
import org.apache.slide.common.ServiceResetFailedException;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeRevisionContent;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.NodeRevisionNumber;
import org.apache.slide.content.RevisionAlreadyExistException;
import org.apache.slide.content.RevisionDescriptorNotFoundException;
import org.apache.slide.content.RevisionNotFoundException;
import org.apache.slide.lock.LockTokenNotFoundException;
import org.apache.slide.lock.NodeLock;
import org.apache.slide.security.NodePermission;
import org.apache.slide.store.ContentStore;
import org.apache.slide.store.LockStore;
import org.apache.slide.store.NodeStore;
import org.apache.slide.store.RevisionDescriptorStore;
import org.apache.slide.store.RevisionDescriptorsStore;
import org.apache.slide.store.SecurityStore;
import org.apache.slide.structure.ObjectAlreadyExistsException;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;

/**
 * One instance implements all six store interfaces, so the same object can be plugged in as node,
 * content, descriptor, lock and security store. Only connect and initialize are synchronized, and
 * the maps are plain HashMaps.
 */
public class XMemoryStore
extends AbstractService
implements ContentStore, LockStore, NodeStore,
RevisionDescriptorsStore, RevisionDescriptorStore, SecurityStore {

  /**
   * Logger name for this class; it is also the input from which CLASSNAME is derived.
   */
  private static final String
  LOGNAME   = LoggerUtil.getThisClassName();
  /**
   * Plain class name passed as the source class to every entering and exiting log call below.
   */
  private static final String
  CLASSNAME = new ClassName(LOGNAME).getPlainName();

  private static Logger logger =
  LoggerFactory.getLogger(LOGNAME);

  /**
   * Holds the table handed to setParameters, as given.
   */
  protected Hashtable          parameters  = null;
  /**
   * Set to true by the first initialize call and never cleared, not even by reset, so a second
   * initialize always fails.
   */
  protected boolean            initialized = false;
  /**
   * Token received in initialize and kept as is.
   */
  protected NamespaceAccessToken
                               nsaToken    = null;
  /**
   * Uri string to ObjectNode; createObject and storeObject put clones here, and retrieveObject
   * clones on the way out.
   */
  protected Map                objects     = null;
  /**
   * Uri string to NodeRevisionDescriptors, holding one entry per Uri.
   */
  protected Map                descriptors = null;
  /**
   * Uri string to a single NodeRevisionDescriptor, so each Uri holds at most one descriptor
   * whatever its revision number.
   */
  protected Map                descriptor  = null;
  /**
   * Uri string to NodeRevisionContent, holding one content entry per Uri.
   */
  protected Map                content     = null;
  /**
   * Uri string to a Vector of NodePermission entries, added by grantPermission.
   */
  protected Map                permissions = null;
  /**
   * Uri string to a Vector of NodeLock entries; lock methods declare a local Vector of the same
   * name.
   */
  protected Map                locks       = null;

  /**
   * Builds nothing; all maps stay null until initialize calls init.
   */
  public XMemoryStore() {
    // Each FINE check keeps the argument arrays and boxed values from being built when tracing is
    // off.
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "<init>");
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "<init>");
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Returns the namespace field declared in the superclass.
   */
  public Namespace getNamespace() {
    return namespace;
  }

  /**
   * Returns the scope field declared in the superclass.
   */
  public Scope getScope() {
    return scope;
  }


  /**
   * Replaces all six maps with new empty ones; old contents become unreachable, so any Vector or
   * clone a caller still holds is detached from the store.
   */
  private void init() {

    objects     = new HashMap();
    descriptors = new HashMap();
    descriptor  = new HashMap();
    content     = new HashMap();
    permissions = new HashMap();
    locks       = new HashMap();
  }

  /**
   * Only records the table; no parameter is checked, so neither declared exception is thrown here.
   */
  public void setParameters(Hashtable parameters)
  throws ServiceParameterErrorException, ServiceParameterMissingException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "setParameters", new Object[] {
        parameters
      });
    }

    this.parameters = parameters;

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "setParameters");
    }
  }

  /**
   * Has no connection to open; the body is tracing only.
   */
  public synchronized void connect()
  throws ServiceConnectionFailedException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "connect");
    }


    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "connect");
    }
  }

  /**
   * Has nothing to release; tracing only.
   */
  public void disconnect()
  throws ServiceDisconnectionFailedException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "disconnect");
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "disconnect");
    }
  }

  /**
   * Must be called exactly once before any store method, since it is the only step besides reset
   * that creates the maps.
   */
  public synchronized void initialize(NamespaceAccessToken nsaToken)
  throws ServiceInitializationFailedException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "initialize", new Object[] {
        nsaToken != null ? nsaToken.getName() : null
      });
    }

    // A repeated call fails here, before nsaToken or the maps are touched, so existing data
    // survives.
    if (initialized) {
      throw new ServiceInitializationFailedException(this, "Already initialized");
    }

    // The flag is set before init runs.
    initialized = true;

    this.nsaToken = nsaToken;

    // initialize structures
    init();

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "initialize");
    }
  }

  /**
   * Unlike initialize, this does not check the initialized flag, so it also creates the maps on a
   * store that was never initialized.
   */
  public void reset()
  throws ServiceResetFailedException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "reset");
    }

    // all stored/inserted data is lost
    init();

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "reset");
    }
  }

  /**
   * Reports true unconditionally, because there is no connection to lose.
   */
  public boolean isConnected()
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "isConnected");
    }

    boolean connected = true;

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "isConnected", new Boolean(connected));
    }

    return connected;
  }

  /**
   * Reports false every time.
   */
  public boolean cacheResults() {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "cacheResults");
    }

    boolean cache = false;

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "cacheResults", new Boolean(cache));
    }

    return cache;
  }


  /**
   * Only delegates to the superclass; the maps are not touched here, since store methods already
   * wrote their changes into them directly.
   */
  public void commit(Xid xid, boolean onePhase)
  throws XAException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "commit", new Object[] {
        xid,
        new Boolean(onePhase)
      });
    }

    super.commit(xid, onePhase);

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "commit");
    }
  }


  /**
   * Only delegates to the superclass and does not itself restore any map entries changed during
   * the transaction.
   */
  public void rollback(Xid xid)
  throws XAException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "rollback", new Object[] {
        xid
      });
    }

    super.rollback(xid);

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "rollback");
    }
  }

  /**
   * Looks up content by Uri string alone; the descriptor's revision number is used for tracing and
   * in the exception text, not for the lookup.
   */
  public NodeRevisionContent retrieveRevisionContent(Uri uri, NodeRevisionDescriptor descriptor)
  throws ServiceAccessException, RevisionNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "retrieveRevisionContent", new Object[] {
        uri,
        descriptor != null ? ("" + descriptor.getRevisionNumber() + "@" + descriptor.getBranchName()) : null
      });
    }

    NodeRevisionContent content = null;
    // For example, a Uri whose string is /files/a.txt reads the entry stored under /files/a.txt,
    // regardless of branch.
    String key = uri.toString();

    content = (NodeRevisionContent)this.content.get(key);

    // A missing entry is reported as a missing revision, with the descriptor's revision number in
    // the exception.
    if (content == null) {
      throw new RevisionNotFoundException(String.valueOf(uri), descriptor.getRevisionNumber());
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "retrieveRevisionContent", content);
    }

    return content;
  }

  /**
   * Adds content for a Uri that has none yet, so each Uri can hold only one content entry.
   */
  public void createRevisionContent(Uri uri, NodeRevisionDescriptor descriptor, NodeRevisionContent content)
  throws ServiceAccessException, RevisionAlreadyExistException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "createRevisionContent", new Object[] {
        uri,
        descriptor != null ? ("" + descriptor.getRevisionNumber() + "@" + descriptor.getBranchName()) : null,
        content
      });
    }

    String key = uri.toString();

    // A second create for the same Uri fails here, even when the descriptor names a different
    // revision.
    if (this.content.containsKey(key)) {
      throw new RevisionAlreadyExistException(String.valueOf(uri), descriptor.getRevisionNumber());
    }

    // Stores a new NodeRevisionContent filled from the caller's bytes rather than the caller's
    // object itself.
    NodeRevisionContent obj = new NodeRevisionContent();

    obj.setContent(content.getContentBytes());
    this.content.put(key, obj);

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "createRevisionContent");
    }
  }

  /**
   * Replaces existing content for the Uri; the Uri must already have content from
   * createRevisionContent.
   */
  public void storeRevisionContent(Uri uri, NodeRevisionDescriptor descriptor, NodeRevisionContent content)
  throws ServiceAccessException, RevisionNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "storeRevisionContent", new Object[] {
        uri,
        descriptor != null ? ("" + descriptor.getRevisionNumber() + "@" + descriptor.getBranchName()) : null,
        content
      });
    }

    String key = uri.toString();
    NodeRevisionContent obj;

    // obj is first only used for the existence test; the old entry is then replaced.
    if ((obj = (NodeRevisionContent)this.content.get(key)) == null) {
      throw new RevisionNotFoundException(String.valueOf(uri), descriptor.getRevisionNumber());
    }

    // Like createRevisionContent, this stores a new object filled from the caller's bytes.
    obj = new NodeRevisionContent();
    obj.setContent(content.getContentBytes());
    this.content.put(key, obj);

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "storeRevisionContent");
    }
  }

  /**
   * Removes by Uri string; an absent key is a silent no-op, and the descriptor only appears in the
   * trace.
   */
  public void removeRevisionContent(Uri uri, NodeRevisionDescriptor descriptor)
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "removeRevisionContent", new Object[] {
        uri,
        descriptor != null ? ("" + descriptor.getRevisionNumber() + "@" + descriptor.getBranchName()) : null
      });
    }

    content.remove(uri.toString());

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "removeRevisionContent");
    }
  }

  /**
   * Fails with ObjectNotFoundException when no node was created for the Uri string.
   */
  public ObjectNode retrieveObject(Uri uri)
  throws ServiceAccessException, ObjectNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "retrieveObject", new Object[] {
        uri
      });
    }

    String key = uri.toString();

    Object obj = objects.get(uri.toString());

    if (obj == null) {
      throw new ObjectNotFoundException(uri);
    }

    // Returns the result of cloneObject rather than the stored instance.
    ObjectNode node = ((ObjectNode)obj).cloneObject();

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "retrieveObject", (node != null ? node.getUri() : null));
    }

    return node;
  }

  /**
   * Overwrites an existing node only; a Uri that was never created fails rather than being added.
   */
  public void storeObject(Uri uri, ObjectNode object)
  throws ServiceAccessException, ObjectNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "storeObject", new Object[] {
        uri,
        object != null ? object.getUri() : null
      });
    }

    String key = uri.toString();

    if (!objects.containsKey(key)) {
      throw new ObjectNotFoundException(uri);
    }

    // Stores the clone, not the caller's node.
    objects.put(key, object.cloneObject());

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "storeObject");
    }
  }

  /**
   * Creating the same Uri twice fails on the second call, with the key string in the exception.
   */
  public void createObject(Uri uri, ObjectNode object)
  throws ServiceAccessException, ObjectAlreadyExistsException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "createObject", new Object[] {
        uri,
        object != null ? object.getUri() : null
      });
    }

    String key = uri.toString();

    if (objects.containsKey(key)) {
      throw new ObjectAlreadyExistsException(key);
    }

    objects.put(key, object.cloneObject());

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "createObject");
    }
  }

  /**
   * Only the objects map is changed; content, descriptors, permissions and locks for the same Uri
   * stay in their maps.
   */
  public void removeObject(Uri uri, ObjectNode object)
  throws ServiceAccessException, ObjectNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "removeObject", new Object[] {
        uri,
        object != null ? object.getUri() : null
      });
    }

    String key = uri.toString();

    if (!objects.containsKey(key)) {
      throw new ObjectNotFoundException(uri);
    }

    objects.remove(key);

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "removeObject");
    }
  }

  /**
   * Appends a permission to the Uri's Vector, creating and registering the Vector on the first
   * grant for that Uri.
   */
  public void grantPermission(Uri uri, NodePermission permission)
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "grantPermission", new Object[] {
        uri,
        permission
      });
    }

    String key = uri.toString();
    Object obj = permissions.get(key);
    Vector perms = null;

    if (obj == null) {
      perms = new Vector();
      permissions.put(key, perms);
    } else {
      perms = (Vector)obj;
    }

    // No duplicate check: granting an equal permission twice leaves two entries, and
    // enumeratePermissions yields both.
    perms.addElement(permission.cloneObject());

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "grantPermission");
    }
  }

  /**
   * Removes one matching permission; an unknown Uri or an absent permission is silently ignored.
   */
  public void revokePermission(Uri uri, NodePermission permission)
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "revokePermission", new Object[] {
        uri,
        permission
      });
    }

    Object obj = permissions.get(uri.toString());
    Vector perms = null;

    if (obj != null) {
      perms = (Vector)obj;
      // Vector.removeElement matches with equals and drops only the first match, so one of two
      // duplicate grants remains. The stored entries are cloneObject results, so a match depends
      // on how NodePermission implements equals.
      perms.removeElement(permission);
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "revokePermission");
    }
  }

  /**
   * Empties the Uri's Vector but leaves the key in the map, so later grants reuse that Vector.
   */
  public void revokePermissions(Uri uri)
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "revokePermissions", new Object[] {
        uri
      });
    }

    Object obj = permissions.get(uri.toString());
    Vector perms = null;

    if (obj != null) {
      perms = (Vector)obj;
      perms.removeAllElements();
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "revokePermissions");
    }
  }

  /**
   * Lists the permissions granted on one Uri.
   */
  public Enumeration enumeratePermissions(Uri uri)
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "enumeratePermissions", new Object[] {
        uri
      });
    }

    Object obj = permissions.get(uri.toString());
    Vector perms = null;

    // The enumeration walks the stored Vector itself, not a snapshot, so later grants or revokes
    // on that Uri show up in it.
    if (obj != null) {
      perms = (Vector)obj;
    } else {
      // An unknown Uri yields an empty enumeration instead of null or an exception.
      perms = new Vector();
    }

    Enumeration enumeration = perms.elements();

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "enumeratePermissions", enumeration);
    }

    return enumeration;
  }

  /**
   * Adds a lock to the Uri's Vector, creating and registering the Vector on the first lock for
   * that Uri; duplicate locks are not rejected.
   */
  public void putLock(Uri uri, NodeLock lock)
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "putLock", new Object[] {
        uri,
        lock != null ? lock.getLockId() : null
      });
    }

    Object obj = locks.get(uri.toString());
    // This local Vector hides the locks field, so the field has to be reached through this.locks
    // just below.
    Vector locks = null;

    if (obj == null) {
      locks = new Vector();
      // Registers the new Vector under the Uri so later lock calls find it.
      this.locks.put(uri.toString(), locks);
    } else {
      locks = (Vector)obj;
    }

    locks.addElement(lock.cloneObject());

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "putLock");
    }
  }

  /**
   * Replaces a stored lock with a clone of the given one, which must match an existing entry by
   * equals.
   */
  public void renewLock(Uri uri, NodeLock lock)
  throws ServiceAccessException, LockTokenNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "renewLock", new Object[] {
        uri,
        lock != null ? lock.getLockId() : null
      });
    }

    Object obj = locks.get(uri.toString());
    Vector locks = null;

    // A Uri that never had a lock fails the same way as a missing lock.
    if (obj == null) {
      throw new LockTokenNotFoundException(lock);
    }

    locks = (Vector)obj;

    // The matched entry is removed and the clone is appended, so the renewed lock moves to the end
    // of enumeration order.
    if (!locks.removeElement(lock)) {
      throw new LockTokenNotFoundException(lock);
    }

    locks.addElement(lock.cloneObject());

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "renewLock");
    }
  }

  /**
   * Fails with LockTokenNotFoundException when the Uri has no lock Vector or no entry equal to the
   * given lock.
   */
  public void removeLock(Uri uri, NodeLock lock)
  throws ServiceAccessException, LockTokenNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "removeLock", new Object[] {
        uri,
        lock != null ? lock.getLockId() : null
      });
    }

    Object obj = locks.get(uri.toString());
    Vector locks = null;

    if (obj == null) {
      throw new LockTokenNotFoundException(lock);
    }

    locks = (Vector)obj;

    // Only the first equal entry is removed; an emptied Vector stays registered under the Uri.
    if (!locks.removeElement(lock)) {
      throw new LockTokenNotFoundException(lock);
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "removeLock");
    }
  }

  /**
   * Behaves exactly like removeLock, with its own trace entry, and fails the same way.
   */
  public void killLock(Uri uri, NodeLock lock)
  throws ServiceAccessException, LockTokenNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "killLock", new Object[] {
        uri,
        lock != null ? lock.getLockId() : null
      });
    }

    removeLock(uri, lock);

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "killLock");
    }
  }

  /**
   * Lists the locks held for one Uri.
   */
  public Enumeration enumerateLocks(Uri uri)
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "enumerateLocks", new Object[] {
        uri
      });
    }

    Object obj = locks.get(uri.toString());
    Vector locks = null;

    // An unknown Uri yields an empty enumeration.
    if (obj == null) {
      locks = new Vector();
    } else {
      locks = (Vector)obj;
    }

    // As with permissions, this walks the stored Vector directly, so lock changes made while
    // enumerating are visible.
    Enumeration enumeration = locks.elements();

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "enumerateLocks", enumeration);
    }

    return enumeration;
  }

  /**
   * Fails with the key string when no descriptor set was created for the Uri, and otherwise
   * returns a clone.
   */
  public NodeRevisionDescriptors retrieveRevisionDescriptors(Uri uri)
  throws ServiceAccessException, RevisionDescriptorNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "retrieveRevisionDescriptors", new Object[] {
        uri
      });
    }

    String key = uri.toString();
    NodeRevisionDescriptors revisions = (NodeRevisionDescriptors)this.descriptors.get(key);

    if (revisions == null) {
      throw new RevisionDescriptorNotFoundException(key);
    }

    revisions = revisions.cloneObject();

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "retrieveRevisionDescriptors", (revisions != null ? revisions.getUri() : null));
    }

    return revisions;
  }

  /**
   * Has no existence check: creating again for the same Uri replaces the earlier set with a clone
   * of the new one.
   */
  public void createRevisionDescriptors(Uri uri, NodeRevisionDescriptors revisions)
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "createRevisionDescriptors", new Object[] {
        uri,
        revisions != null ? revisions.getUri() : null
      });
    }

    descriptors.put(uri.toString(), revisions.cloneObject());

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "createRevisionDescriptors");
    }
  }

  /**
   * Requires an existing set for the Uri; the new one is stored as a clone.
   */
  public void storeRevisionDescriptors(Uri uri, NodeRevisionDescriptors revisions)
  throws ServiceAccessException, RevisionDescriptorNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "storeRevisionDescriptors", new Object[] {
        uri,
        revisions != null ? revisions.getUri() : null
      });
    }

    String key = uri.toString();

    if (!descriptors.containsKey(key)) {
      throw new RevisionDescriptorNotFoundException(key);
    }

    descriptors.put(key, revisions.cloneObject());

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "storeRevisionDescriptors");
    }
  }

  /**
   * Removing an absent Uri is a silent no-op.
   */
  public void removeRevisionDescriptors(Uri uri)
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "removeRevisionDescriptors", new Object[] {
        uri
      });
    }

    descriptors.remove(uri.toString());

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "removeRevisionDescriptors");
    }
  }

  /**
   * The number argument only appears in the trace; the single descriptor stored for the Uri is
   * cloned and returned whatever number is asked for.
   */
  public NodeRevisionDescriptor retrieveRevisionDescriptor(Uri uri, NodeRevisionNumber number)
  throws ServiceAccessException, RevisionDescriptorNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "retrieveRevisionDescriptor", new Object[] {
        uri,
        number
      });
    }

    String key = uri.toString();
    NodeRevisionDescriptor revision = null;

    revision = (NodeRevisionDescriptor)this.descriptor.get(key);

    if (revision == null) {
      throw new RevisionDescriptorNotFoundException(key);
    }

    revision = revision.cloneObject();

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "retrieveRevisionDescriptor", revision != null ? String.valueOf(revision.getRevisionNumber() + "@" + revision.getBranchName() ) : null);
    }

    return revision;
  }

  /**
   * Keyed by Uri only, so creating revision 1.1 after 1.0 on the same Uri overwrites the 1.0
   * descriptor. Like create for descriptor sets, there is no existence check.
   */
  public void createRevisionDescriptor(Uri uri, NodeRevisionDescriptor revision)
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "createRevisionDescriptor", new Object[] {
        uri,
        revision != null ? String.valueOf(revision.getRevisionNumber() + "@" + revision.getBranchName() ) : null
      });
    }

    // The clone is made before storing, so the map holds the clone rather than the caller's
    // object.
    revision = revision.cloneObject();

    this.descriptor.put(uri.toString(), revision);

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "createRevisionDescriptor");
    }
  }

  /**
   * Requires an existing descriptor for the Uri, then stores a clone of the given one.
   */
  public void storeRevisionDescriptor(Uri uri, NodeRevisionDescriptor revision)
  throws ServiceAccessException, RevisionDescriptorNotFoundException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "storeRevisionDescriptor", new Object[] {
        uri,
        revision != null ? String.valueOf(revision.getRevisionNumber() + "@" + revision.getBranchName() ) : null
      });
    }

    String key = uri.toString();

    if (!this.descriptor.containsKey(key)) {
      throw new RevisionDescriptorNotFoundException(key);
    }

    this.descriptor.put(key, revision.cloneObject());

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "storeRevisionDescriptor");
    }
  }

  /**
   * Drops whatever descriptor the Uri holds; the number is used only for tracing, and an absent
   * key is a no-op.
   */
  public void removeRevisionDescriptor(Uri uri, NodeRevisionNumber number)
  throws ServiceAccessException {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "removeRevisionDescriptor", new Object[] {
        uri,
        number
      });
    }

    descriptor.remove(uri.toString());

    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "removeRevisionDescriptor");
    }
  }

  /**
   * Treats a revision as a collection when its resourcetype property value contains the string
   * collection, and returns false in every other case.
   */
  protected boolean isCollection(NodeRevisionDescriptor revision) {
    boolean collection = false;

    if (revision.propertyValueContains("resourcetype", "collection")) {
      collection = true;
    }

    return collection;
  }
}
