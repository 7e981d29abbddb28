/*
 * Implements a store that satisfies Apache Slide's content, node, revision descriptors, revision
 * descriptor, security and lock store interfaces but refuses every data operation. Each such
 * method traces its arguments at FINE level and then throws a ServiceAccessException whose cause
 * is a ForbiddenException for the request URI, which in turn wraps an XForbiddenException.
 * Lifecycle calls are accepted: connect, disconnect and reset only trace, isConnected always
 * answers true, and cacheResults always answers false. initialize may succeed only once per
 * instance; it sets the initialized flag and records the access token. Transaction commit and
 * rollback are handed to the superclass after tracing, and the refusing methods share no state, so
 * their call order does not matter.
 */
package com.zallador.xtools.xdav.util.security;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XForbiddenException;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.XMemoryStore;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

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
import org.apache.slide.macro.ForbiddenException;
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
 * Store that rejects every content, node, descriptor, permission and lock
 * operation as forbidden.
 */
public class XSecurityStore extends XMemoryStore implements ContentStore, LockStore,
        NodeStore, RevisionDescriptorsStore, RevisionDescriptorStore, SecurityStore {
    /**
     * Logger name for this class, obtained from LoggerUtil. It is used to fetch the logger below
     * and to derive CLASSNAME.
     */
    private static final String LOGNAME = LoggerUtil.getThisClassName();
    /**
     * Source-class label passed to every entering and exiting trace, so all trace lines from this
     * store carry the same label.
     */
    private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();

    // -------------------------------------------------- Class variables
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);

    // -------------------------------------------------- Instance variables
    protected boolean initialized = false;

    /**
     * Namespace access token handed to initialize. It stays null until that call succeeds, and a
     * null token passed there is stored as null.
     */
    protected NamespaceAccessToken nsaToken = null;

    // -------------------------------------------------- Constructor
    public XSecurityStore() {
        // The constructor only traces, so the fields keep their declared defaults. The store
        // therefore reports itself as not initialized until initialize runs.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "<init>");
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "<init>");
    } // XSecurityStore()

    // -------------------------------------------------- Interface methods
    public boolean isInitialized() {
        // Reflects only whether initialize has completed once. Neither connect nor reset changes
        // it.
        return initialized;
    }

    /**
     * namespace and scope are not declared in this class, so they are inherited from XMemoryStore.
     * Both getters return the inherited references without any check.
     */
    public Namespace getNamespace() {
        return namespace;
    }

    public Scope getScope() {
        return scope;
    }

    /**
     * The isLoggable guard keeps the argument array from being built when FINE tracing is off.
     * Every method below follows the same pattern.
     */
    public void setParameters(Hashtable parameters)
            throws ServiceParameterErrorException, ServiceParameterMissingException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "setParameters", new Object[] { parameters });
        // The inherited parameters field is replaced with the given table without any validation,
        // so neither declared parameter exception is ever thrown here. A null table is stored as
        // null.
        this.parameters = parameters;
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "setParameters");
    }

    /********************************************
     * Connectable
     *********************************************/
    public synchronized void connect() throws ServiceConnectionFailedException {
        // Connecting needs no resource, so the method only traces. It is synchronized like
        // initialize, although it reads and writes no state.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "connect");
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "connect");
    }

    /**
     * Disconnecting only traces and cannot fail despite the declared exception. isConnected still
     * answers true afterwards.
     */
    public void disconnect() throws ServiceDisconnectionFailedException {
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "disconnect");
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "disconnect");
    }

    /********************************************
     * Initializable
     *********************************************/
    public synchronized void initialize(NamespaceAccessToken nsaToken)
            throws ServiceInitializationFailedException {
        // The trace records the token's name rather than the token itself. A null token is traced
        // as null instead of being dereferenced.
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "initialize",
                    new Object[] { nsaToken != null ? nsaToken.getName() : null });
        // The first call sets the flag, so any later call on the same instance fails here before
        // the stored token can be replaced. Because the method is synchronized, two concurrent
        // first calls cannot both pass this check.
        if (initialized) throw new ServiceInitializationFailedException(this,
                "Already initialized");
        // Nothing between this line and the token assignment can throw. A successful return
        // therefore always leaves both the flag and the token updated.
        initialized = true;
        this.nsaToken = nsaToken;
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "initialize");
    }

    /**
     * Reset keeps both the initialized flag and the stored token, so a later initialize on the
     * same instance still fails.
     */
    public void reset() throws ServiceResetFailedException {
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "reset");
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "reset");
    }

    public boolean isConnected() throws ServiceAccessException {
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "isConnected");
        // Answers connected whether or not connect or disconnect was called, because the store
        // keeps no connection state.
        boolean connected = true;
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "isConnected", new Boolean(connected));
        return connected;
    } // isConnected()

    public boolean cacheResults() {
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "cacheResults");
        // Always false: results from this store are reported as not cacheable, whatever the
        // parameters say.
        boolean cache = false;
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "cacheResults", new Boolean(cache));
        return cache;
    }

    /**
     * Transaction completion is delegated entirely to XMemoryStore. An XAException from it
     * propagates and skips the exiting trace.
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "commit", new Object[] { xid, new Boolean(onePhase) });
        super.commit(xid, onePhase);
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "commit");
    }

    /**
     * As in commit, the superclass performs the rollback, and a failure there leaves the trace
     * without its exiting entry.
     */
    public void rollback(Xid xid) throws XAException {
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "rollback",
                new Object[] { xid });
        super.rollback(xid);
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "rollback");
    }

    // -------------------------------------------------- Content Store methods
    /********************************************
     * ContentStore
     *********************************************/
    /** Retrieves a node revision's content. */
    public NodeRevisionContent retrieveRevisionContent(Uri uri,
            NodeRevisionDescriptor descriptor) throws ServiceAccessException,
            RevisionNotFoundException {
        // The descriptor is traced as its revision number and branch name joined by @. For
        // example, revision 1.3 on branch main is traced as 1.3@main. A null descriptor is traced
        // as null.
        if (logger.isLoggable(Level.FINE)) logger.entering(
                CLASSNAME,
                "retrieveRevisionContent",
                new Object[] {
                        uri,
                        descriptor != null ? "" + descriptor.getRevisionNumber() + "@"
                                + descriptor.getBranchName() : null });
        // The exiting trace is written before the throw, so the log shows an exit even though the
        // caller always receives an exception.
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "retrieveRevisionContent");
        // Every refusal has the same nesting: a ServiceAccessException carrying a
        // ForbiddenException for the URI, which carries an XForbiddenException. A null uri
        // produces a NullPointerException from toString instead, since nothing checks it.
        // RevisionNotFoundException is declared but never thrown, and no content is ever returned.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Creates a revision content. */
    public void createRevisionContent(Uri uri, NodeRevisionDescriptor descriptor,
            NodeRevisionContent content) throws ServiceAccessException,
            RevisionAlreadyExistException {
        // The content object is traced as is, so its string form appears in the FINE log. The
        // descriptor is summarised as revision@branch, as in retrieveRevisionContent.
        if (logger.isLoggable(Level.FINE)) logger.entering(
                CLASSNAME,
                "createRevisionContent",
                new Object[] {
                        uri,
                        descriptor != null ? "" + descriptor.getRevisionNumber() + "@"
                                + descriptor.getBranchName() : null, content });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "createRevisionContent");
        // Creation is refused before the content or descriptor is examined.
        // RevisionAlreadyExistException is therefore never raised, and nothing is written.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Stores the revision content. */
    public void storeRevisionContent(Uri uri, NodeRevisionDescriptor descriptor,
            NodeRevisionContent content) throws ServiceAccessException,
            RevisionNotFoundException {
        // The trace shows the same summary and content form as createRevisionContent, so the two
        // calls differ in the log only by method name.
        if (logger.isLoggable(Level.FINE)) logger.entering(
                CLASSNAME,
                "storeRevisionContent",
                new Object[] {
                        uri,
                        descriptor != null ? "" + descriptor.getRevisionNumber() + "@"
                                + descriptor.getBranchName() : null, content });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "storeRevisionContent");
        // Storing is refused unconditionally, and the content is not read here.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Removes the revision content. */
    public void removeRevisionContent(Uri uri, NodeRevisionDescriptor descriptor)
            throws ServiceAccessException {
        // No content argument exists here, so only the URI and the descriptor summary are traced.
        if (logger.isLoggable(Level.FINE)) logger.entering(
                CLASSNAME,
                "removeRevisionContent",
                new Object[] {
                        uri,
                        descriptor != null ? "" + descriptor.getRevisionNumber() + "@"
                                + descriptor.getBranchName() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "removeRevisionContent");
        // Removal fails too, so content can no more be deleted through this store than read or
        // written.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    // -------------------------------------------------- Node Store methods
    /********************************************
     * NodeStore
     *********************************************/
    /** Retrieves an object. */
    public ObjectNode retrieveObject(Uri uri) throws ServiceAccessException,
            ObjectNotFoundException {
        // Only the URI is traced, and no lookup of the node is attempted.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "retrieveObject",
                new Object[] { uri });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "retrieveObject");
        // ObjectNotFoundException is declared but never thrown. An existing object and a missing
        // one both produce the same forbidden failure, so callers cannot tell them apart.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Stores an object. */
    public void storeObject(Uri uri, ObjectNode node) throws ServiceAccessException,
            ObjectNotFoundException {
        // The node is traced by its own URI only. A null node is traced as null and does not
        // prevent the refusal.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "storeObject",
                new Object[] { uri, node != null ? node.getUri() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "storeObject");
        // The node's URI and the uri argument are never compared, and only the argument goes into
        // the ForbiddenException.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Creates an object. */
    public void createObject(Uri uri, ObjectNode node) throws ServiceAccessException,
            ObjectAlreadyExistsException {
        // Tracing here matches storeObject; only the method name differs.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "createObject",
                new Object[] { uri, node != null ? node.getUri() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "createObject");
        // ObjectAlreadyExistsException never arises, because no existence check happens before the
        // refusal.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Removes an object. */
    public void removeObject(Uri uri, ObjectNode node) throws ServiceAccessException,
            ObjectNotFoundException {
        // The node argument is used only for the trace.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "removeObject",
                new Object[] { uri, node != null ? node.getUri() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "removeObject");
        // Removing an object is refused like every other node operation; nothing is deleted.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    // -------------------------------------------------- Revision Descriptors Store methods
    /********************************************
     * RevisionDescriptorsStore
     *********************************************/
    /** Retrieves a node revision descriptors. */
    public NodeRevisionDescriptors retrieveRevisionDescriptors(Uri uri)
            throws ServiceAccessException, RevisionDescriptorNotFoundException {
        // The exiting trace is written even though this method never returns a value.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME,
                "retrieveRevisionDescriptors", new Object[] { uri });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME,
                "retrieveRevisionDescriptors");
        // Lookups fail with the forbidden error rather than RevisionDescriptorNotFoundException,
        // so a missing revision history and an existing one look the same to the caller.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Creates a revision descriptors. */
    public void createRevisionDescriptors(Uri uri,
            NodeRevisionDescriptors descriptors) throws ServiceAccessException {
        // The descriptors are traced by their own URI, which may differ from the uri argument.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME,
                "createRevisionDescriptors",
                new Object[] { uri, descriptors != null ? descriptors.getUri() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "createRevisionDescriptors");
        // Only the uri argument's string form is placed in the ForbiddenException, not the
        // descriptors' URI.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Stores a revision descriptors. */
    public void storeRevisionDescriptors(Uri uri,
            NodeRevisionDescriptors descriptors) throws ServiceAccessException,
            RevisionDescriptorNotFoundException {
        // Tracing matches createRevisionDescriptors, with a null descriptors object traced as
        // null.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME,
                "storeRevisionDescriptors",
                new Object[] { uri, descriptors != null ? descriptors.getUri() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "storeRevisionDescriptors");
        // Refused without reading the descriptors object. The declared not-found exception is
        // never thrown.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Removes a revision descriptors. */
    public void removeRevisionDescriptors(Uri uri) throws ServiceAccessException {
        // Only the URI is traced, because the method takes no descriptors object.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME,
                "removeRevisionDescriptors", new Object[] { uri });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "removeRevisionDescriptors");
        // Removing a revision history is refused as well, and nothing is deleted.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    // -------------------------------------------------- Revision Descriptor Store methods
    /********************************************
     * RevisionDescriptorStore
     *********************************************/
    /** Retrieves a node revision descriptor. */
    public NodeRevisionDescriptor retrieveRevisionDescriptor(Uri uri,
            NodeRevisionNumber revisionNumber) throws ServiceAccessException,
            RevisionDescriptorNotFoundException {
        // The revision number is handed to the logger unchanged, so a null number is traced as
        // null.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME,
                "retrieveRevisionDescriptor", new Object[] { uri, revisionNumber });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "retrieveRevisionDescriptor");
        // No descriptor is ever returned, and the forbidden failure takes the place of
        // RevisionDescriptorNotFoundException.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Creates a revision descriptor. */
    public void createRevisionDescriptor(Uri uri, NodeRevisionDescriptor descriptor)
            throws ServiceAccessException {
        // The descriptor is summarised as revision@branch, for example 2.0@main.
        if (logger.isLoggable(Level.FINE)) logger.entering(
                CLASSNAME,
                "createRevisionDescriptor",
                new Object[] {
                        uri,
                        descriptor != null ? "" + descriptor.getRevisionNumber() + "@"
                                + descriptor.getBranchName() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "createRevisionDescriptor");
        // Creating a single descriptor fails in the same way as creating the descriptors set
        // above.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Stores a revision descriptor. */
    public void storeRevisionDescriptor(Uri uri, NodeRevisionDescriptor descriptor)
            throws ServiceAccessException, RevisionDescriptorNotFoundException {
        // Tracing matches createRevisionDescriptor.
        if (logger.isLoggable(Level.FINE)) logger.entering(
                CLASSNAME,
                "storeRevisionDescriptor",
                new Object[] {
                        uri,
                        descriptor != null ? "" + descriptor.getRevisionNumber() + "@"
                                + descriptor.getBranchName() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "storeRevisionDescriptor");
        // Storing a descriptor is refused, and the declared not-found exception is never thrown.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Removes a revision descriptor. */
    public void removeRevisionDescriptor(Uri uri,
            NodeRevisionNumber revisionNumber) throws ServiceAccessException {
        // Both the URI and the revision number are traced as given.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "removeRevisionDescriptor",
                new Object[] { uri, revisionNumber });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "removeRevisionDescriptor");
        // No descriptor is removed; the call always ends in the forbidden failure.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    // -------------------------------------------------- Security Store methods
    /********************************************
     * SecurityStore
     *********************************************/
    /** Grants permission to the user principal. */
    public void grantPermission(Uri uri, NodePermission permission)
            throws ServiceAccessException {
        // The permission object is traced whole, so its string form appears in the FINE log.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "grantPermission",
                new Object[] { uri, permission });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "grantPermission");
        // Granting is refused without examining or recording the permission.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Revokes an existing permission. */
    public void revokePermission(Uri uri, NodePermission permission)
            throws ServiceAccessException {
        // Tracing matches grantPermission.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "revokePermission",
                new Object[] { uri, permission });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "revokePermission");
        // Revoking fails even for a permission that was never granted, so the outcome never
        // depends on any stored permissions.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Revokes all existing permissions. */
    public void revokePermissions(Uri uri) throws ServiceAccessException {
        // Only the URI is traced, because all permissions on it are targeted.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "revokePermissions",
                new Object[] { uri });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "revokePermissions");
        // Revoking all permissions is refused as a whole; nothing is revoked before the throw.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Enumerate all permissions. */
    public Enumeration enumeratePermissions(Uri uri) throws ServiceAccessException {
        // The entry trace is written even though no enumeration is ever built.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "enumeratePermissions",
                new Object[] { uri });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "enumeratePermissions");
        // No enumeration is returned, not even an empty one, so callers that list permissions must
        // handle the exception.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    // -------------------------------------------------- Locking Store methods
    /********************************************
     * LockStore
     *********************************************/
    /** Puts a lock on a node. */
    public void putLock(Uri uri, NodeLock lock) throws ServiceAccessException {
        // Locks are traced by their id only, and a null lock is traced as null.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "putLock", new Object[] {
                uri, lock != null ? lock.getLockId() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "putLock");
        // Placing a lock always fails, so this store never holds a lock on any URI.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Renews a lock. */
    public void renewLock(Uri uri, NodeLock lock) throws ServiceAccessException,
            LockTokenNotFoundException {
        // The lock is traced by its id, as in putLock.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "renewLock", new Object[] {
                uri, lock != null ? lock.getLockId() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "renewLock");
        // LockTokenNotFoundException is declared, but the forbidden failure is thrown first for
        // known and unknown locks alike.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Removes a lock. */
    public void removeLock(Uri uri, NodeLock lock) throws ServiceAccessException,
            LockTokenNotFoundException {
        // Tracing matches renewLock.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "removeLock", new Object[] {
                uri, lock != null ? lock.getLockId() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "removeLock");
        // Removing a lock is refused whether or not the lock exists.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Kills (forcefully removes) a lock. */
    public void killLock(Uri uri, NodeLock lock) throws ServiceAccessException,
            LockTokenNotFoundException {
        // The forced variant is traced in the same way as removeLock.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "killLock", new Object[] {
                uri, lock != null ? lock.getLockId() : null });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "killLock");
        // Even forced removal is refused, so killLock and removeLock behave identically here.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /** Enumerates the locks for a given object. */
    public Enumeration enumerateLocks(Uri uri) throws ServiceAccessException {
        // Only the URI is traced.
        if (logger.isLoggable(Level.FINE)) logger.entering(CLASSNAME, "enumerateLocks",
                new Object[] { uri });
        if (logger.isLoggable(Level.FINE)) logger.exiting(CLASSNAME, "enumerateLocks");
        // No lock enumeration is returned, not even an empty one; the caller always receives the
        // forbidden failure.
        throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),
                new XForbiddenException("access is forbidden")));
    }

    /**
     * The collection test is delegated to the descriptor's propertyValueContains, with
     * resourcetype as the property and collection as the value. A null descriptor raises a
     * NullPointerException, since nothing checks it.
     */
    protected boolean isCollection(NodeRevisionDescriptor descriptor) {
        // Defaults to false, so the result becomes true only when the descriptor reports that its
        // resourcetype contains collection.
        boolean collection = false;
        if (descriptor.propertyValueContains("resourcetype", "collection")) collection = true;
        return collection;
    }

} // class XSecurityStore
