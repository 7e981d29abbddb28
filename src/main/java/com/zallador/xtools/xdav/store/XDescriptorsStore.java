/*
 * Adapts Slide's node, security, lock and revision-descriptor store interfaces onto a per-URI
 * descriptors object held by a descriptors handler. Every data method has the same shape: trace
 * entry, fetch the IDescriptors for the URI through the inherited getDescriptors overloads, read
 * or change one part of it, and turn handler exceptions into Slide's ServiceAccessException.
 * Transaction calls run the superclass step first and then the same step on the handler, so both
 * take part in one XA branch. Counters and timers on the parent store record prepare, commit,
 * rollback and the four object operations. Everything depends on initialize having created the
 * handler before any transaction or repair-mode call.
 */
package com.zallador.xtools.xdav.store;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.IDescriptors;
import com.zallador.xtools.xdav.common.IDescriptorsHandler;
import com.zallador.xtools.xdav.common.XConflictException;
import com.zallador.xtools.xdav.common.XDatastoreException;
import com.zallador.xtools.xdav.common.XDescriptorsHandler;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XForbiddenException;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.monitoring.Monitor;

import java.util.Enumeration;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.ServiceConnectionFailedException;
import org.apache.slide.common.ServiceDisconnectionFailedException;
import org.apache.slide.common.ServiceInitializationFailedException;
import org.apache.slide.common.ServiceResetFailedException;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.NodeRevisionNumber;
import org.apache.slide.content.RevisionDescriptorNotFoundException;
import org.apache.slide.lock.LockTokenNotFoundException;
import org.apache.slide.lock.NodeLock;
import org.apache.slide.macro.ConflictException;
import org.apache.slide.macro.ForbiddenException;
import org.apache.slide.security.NodePermission;
import org.apache.slide.store.LockStore;
import org.apache.slide.store.NodeStore;
import org.apache.slide.store.RevisionDescriptorStore;
import org.apache.slide.store.RevisionDescriptorsStore;
import org.apache.slide.store.SecurityStore;
import org.apache.slide.structure.ObjectAlreadyExistsException;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;

/**
 * This class is a delegate to the descriptors handler that can handle
 * all methods that are related to handling descriptors.
 */
public class XDescriptorsStore
    extends XChildStore
    implements LockStore, NodeStore,
               RevisionDescriptorsStore, RevisionDescriptorStore,
               SecurityStore
{
    /**
     * Computed once at class load from the declaring class, so the logger name follows this class
     * even if it is moved or renamed.
     */
    private static final String LOGNAME = LoggerUtil.getThisClassName();
    /**
     * Short class name without the package, passed as the source class to every entering and
     * exiting trace call in this class.
     */
    private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
    /**
     * Shared by all instances; each trace below first checks isLoggable(FINE), so the argument
     * arrays and boxed values are only built when FINE tracing is on.
     */
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);

    /**
     * Package-private and null until initialize runs; prepare, commit, rollback and the
     * repair-mode methods dereference it directly, so they must not be called on a store that has
     * not been initialized.
     */
    IDescriptorsHandler descriptorsHandler = null;

    /**
     * constructor
     */
    public XDescriptorsStore()
    {
        super();

        // The constructor does nothing but trace; the handler is not built here but in initialize.
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"<init>");

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"<init>");
    }

    /**
     * connect to the store(s)
     *
     * @exception ServiceConnectionFailedException
     */
    public synchronized void connect()
        throws ServiceConnectionFailedException
    {
        // Connecting is done entirely by XChildStore; the override only wraps it with FINE tracing
        // and, being synchronized, keeps concurrent connect calls on one instance from
        // overlapping.
        if(logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"connect");

        super.connect();

        if(logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "connect");
    }

    /**
     * disconnect from the store(s)
     *
     * @exception ServiceDisconnectionFailedException
     */
    public void disconnect()
        throws ServiceDisconnectionFailedException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"disconnect");

        // Disconnecting is delegated unchanged to XChildStore; only tracing is added here.
        super.disconnect();

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"disconnect");
    }

    /**
     * initialize this store
     *
     * @param nat     NamespaceAccessToken
     * @exception ServiceInitializationFailedException
     */
    public synchronized void initialize(NamespaceAccessToken nat)
        throws ServiceInitializationFailedException
    {
        // The namespace name is logged instead of the token itself, and a null token is logged as
        // null so tracing cannot throw.
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"initialize",new Object[] { nat!=null?nat.getName():null });

        // The handler gets a back reference to this store, so it is owned by exactly one store
        // instance and replaced each time initialize runs.
        descriptorsHandler = new XDescriptorsHandler(this);

        // setup monitoring infrastructure
        monName = "DescriptorsStore";
        // The monitoring fields are inherited; the parent store is linked as monitoring parent and
        // the new handler as a child, so the handler must exist before this step.
        monParent = this.getParentStore();
        monChildren.add(descriptorsHandler);
        // The monitor is obtained only after monName, monParent and monChildren are filled in,
        // since it is looked up for this fully described store.
        monitor =
            Monitor.getMonitor(this);

        // The handler is initialized before super.initialize runs, so it is ready by the time the
        // inherited initialization completes.
        descriptorsHandler.initialize();

        super.initialize(nat);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"initialize");
    }

    /**
     * reset this store to an uninitialized state
     *
     * @exception ServiceResetFailedException
     */
    public synchronized void reset()
        throws ServiceResetFailedException
    {
        // Reset only traces entry and exit; nothing set up by initialize, including
        // descriptorsHandler and the monitoring fields, is cleared here.
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"reset");

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"reset");
    }

    /**
     * prepare a transaction for committing
     *
     * @param xid the transaction id
     * @return the result of the prepare
     */
    public int prepare(Xid xid)
        throws XAException
    {
        Object start;
        int i;
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"prepare",new Object[] { xid });

        // The prepare counter is bumped on every call, even one that later fails, while the timer
        // measures the full prepare including the handler step.
        getParentStore().prepareCounter.increment();
        start = getParentStore().prepareTimer.start();

        // The vote returned to the transaction manager is the one from XChildStore; the handler's
        // prepare has no return value and can only turn the result into a failure.
        i = super.prepare(xid);

        try
        {
            // Runs after the superclass prepare, so the handler is only prepared once the
            // inherited part of the branch has voted.
            descriptorsHandler.prepare();
        }
        catch(XException e)
        {
            // The stack trace is printed and the timer stopped before throwing, so a failed
            // prepare still shows up in the parent's prepare timing.
            e.printStackTrace();
            getParentStore().prepareTimer.stop(start);
            // Any handler failure is reported as XA_RBCOMMFAIL, an XA rollback code, and the
            // original XException is not attached to the XAException.
            throw(new XAException(XAException.XA_RBCOMMFAIL));
        }

        getParentStore().prepareTimer.stop(start);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"prepare",new Integer(i));

        // Returns whatever super.prepare produced, such as XA_OK or XA_RDONLY from the inherited
        // store.
        return(i);
    }

    /**
     * commit a transaction
     *
     * @param xid the transaction id
     * @param onePhase one phase xa
     */
    public void commit(Xid xid, boolean onePhase)
        throws XAException
    {
        Object start;
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"commit",new Object[] { xid, new Boolean(onePhase) });

        // Same bookkeeping as prepare: count first, then time the superclass and handler commits
        // together.
        getParentStore().commitCounter.increment();
        start = getParentStore().commitTimer.start();

        // The superclass commit runs first; if it throws an XAException the handler is never asked
        // to commit and the commit timer is not stopped.
        super.commit(xid, onePhase);

        try
        {
            // The onePhase flag is passed through unchanged, so the handler sees the same
            // one-phase or two-phase decision as the superclass.
            descriptorsHandler.commit(onePhase);
        }
        catch(XException e)
        {
            e.printStackTrace();
            getParentStore().commitTimer.stop(start);
            // As in prepare, a handler failure becomes XA_RBCOMMFAIL after the timer is stopped
            // and the stack trace printed.
            throw(new XAException(XAException.XA_RBCOMMFAIL));
        }

        getParentStore().commitTimer.stop(start);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"commit");
    }

    /**
     * rollback a transaction
     *
     * @param xid the transaction id
     */
    public void rollback(Xid xid)
        throws XAException
    {

        Object start;
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"rollback",new Object[] { xid });

        // Rollback is counted and timed like prepare and commit, but its timer is stopped in a
        // finally block, so it is recorded on every path.
        getParentStore().rollbackCounter.increment();
        start = getParentStore().rollbackTimer.start();

        try
        {
            // The superclass rollback is attempted first; its XAException is printed and rethrown,
            // but the finally block below still rolls back the handler.
            super.rollback(xid);
        }
        catch(XAException e)
        {
            e.printStackTrace();
            throw(e);
        }
        finally
        {
            try
            {
                // Running inside finally means the handler is rolled back whether or not
                // super.rollback succeeded, so its pending changes are always discarded.
                descriptorsHandler.rollback();
            }
            catch(XException e)
            {
                e.printStackTrace();
                // Because this throw happens inside the finally block, a handler failure replaces
                // any XAException already thrown by super.rollback; the caller then sees
                // XA_RBCOMMFAIL.
                throw(new XAException(XAException.XA_RBCOMMFAIL));
            }
            finally
            {
                // The innermost finally guarantees the timer stops even when both rollbacks throw.
                getParentStore().rollbackTimer.stop(start);
            }
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"rollback");
    }

    /*
     * NodeStore
     */

    /**
     * retrieve the object
     *
     * @param uri Uri
     * @exception ServiceAccessException
     * @exception ObjectNotFoundException
     */
    public ObjectNode retrieveObject(Uri uri)
        throws ServiceAccessException, ObjectNotFoundException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"retrieveObject",new Object[] { uri });

        // Object operations are counted and timed on the parent store, unlike the security, lock
        // and revision methods further down, which only trace.
        getParentStore().retrieveObjectCounter.increment();
        Object retrieveObjectStart = getParentStore().retrieveObjectTimer.start();

        ObjectNode on = null;

        try
        {
            // Reads go through the getDescriptors(Uri) overload, whereas the writing methods use
            // the String overload with a false flag; the node is taken from the descriptors as is.
            on = this.getDescriptors(uri).getObjectNode();
        }
        catch(XForbiddenException e)
        {
            // Catch clauses are tried in order, so forbidden and conflict failures are wrapped in
            // Slide's macro exceptions carrying the URI, and any other XException is wrapped
            // directly.
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }


        // A descriptors object without an ObjectNode counts as a missing object; this check is
        // outside the try, so the ObjectNotFoundException reaches the caller unwrapped.
        if (on==null)
            throw new ObjectNotFoundException(uri);

        // The timer is stopped only after the not-found check, so only lookups that return a node
        // reach this line.
        getParentStore().retrieveObjectTimer.stop(retrieveObjectStart);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"retrieveObject", (on!=null?on.getUri():null));

        return on;
    }

    /**
     * store the object
     *
     * @param uri Uri
     * @param on ObjectNode
     * @exception ServiceAccessException
     * @exception ObjectNotFoundException
     */
    public void storeObject(Uri uri, ObjectNode on)
        throws ServiceAccessException, ObjectNotFoundException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"storeObject",new Object[] { uri, (on!=null?on.getUri():null) });

        // Counting comes before the lookup, so failed stores are counted too.
        getParentStore().storeObjectCounter.increment();
        Object storeObjectStart = getParentStore().storeObjectTimer.start();
        try
        {
            // The URI is turned into a string with String.valueOf, which yields "null" rather than
            // throwing for a null Uri.
            IDescriptors oldDesc = this.getDescriptors(String.valueOf(uri), false);
            // Storing requires an existing node; the ObjectNotFoundException is a Slide exception,
            // not an XException, so none of the catch clauses below wraps it.
            if (oldDesc.getObjectNode() == null)
                throw new ObjectNotFoundException(uri);
            // The old node is removed before the new one is set, so the descriptors never hold two
            // nodes; if setObjectNode fails the old node is already gone from this descriptors
            // object.
            oldDesc.removeObjectNode();
            oldDesc.setObjectNode(on);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        getParentStore().storeObjectTimer.stop(storeObjectStart);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"storeObject");
    }

    /**
     * create the object
     *
     * @param uri Uri
     * @param on ObjectNode
     * @exception ServiceAccessException
     * @exception ObjectAlreadyExistsException
     */
    public void createObject(Uri uri, ObjectNode on)
        throws ServiceAccessException, ObjectAlreadyExistsException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"createObject",new Object[] { uri, (on!=null?on.getUri():null) });

        // Creation is counted and timed like the other object operations.
        getParentStore().createObjectCounter.increment();
        Object createObjectStart = getParentStore().createObjectTimer.start();
        try
        {
            // Uses the same String-and-false lookup as storeObject, so creating and updating reach
            // the same descriptors for a URI.
            IDescriptors descrs = this.getDescriptors(String.valueOf(uri), false);

            // Creation is refused when any node is already present, so a second create for the
            // same URI fails with ObjectAlreadyExistsException, which propagates unwrapped.
            if (descrs.getObjectNode() != null )
                throw new ObjectAlreadyExistsException(String.valueOf(uri));

            // On success the node is attached to the fetched descriptors; there is no remove step,
            // unlike storeObject.
            descrs.setObjectNode(on);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        getParentStore().createObjectTimer.stop(createObjectStart);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"createObject");
    }

    /**
     * remove the object
     *
     * @param uri Uri
     * @exception ServiceAccessException
     */
    public void removeObject(Uri uri, ObjectNode on)
        throws ServiceAccessException, ObjectNotFoundException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"removeObject",new Object[] { uri, (on!=null?on.getUri():null)  });

        // Removal is counted and timed like the other object operations.
        getParentStore().removeObjectCounter.increment();
        Object removeObjectStart = getParentStore().removeObjectTimer.start();

        try
        {
            IDescriptors oldDesc = this.getDescriptors(String.valueOf(uri), false);
            // Removing a URI without a node fails with ObjectNotFoundException rather than doing
            // nothing, unlike removeRevisionDescriptors and removeRevisionDescriptor, which ignore
            // absent entries.
            if (oldDesc.getObjectNode() == null)
                throw new ObjectNotFoundException(uri);
            // Only the node is removed; permissions, locks and revision descriptors kept on the
            // same descriptors object are left alone by this call.
            oldDesc.removeObjectNode();
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        getParentStore().removeObjectTimer.stop(removeObjectStart);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"removeObject");
    }

    /*
     * SecurityStore
     */

    /**
     * Grant a permission to a subject with credentials
     *
     * @param uri      Object URI
     * @param nperm    Node permission
     * @exception ServiceAccessException
     */
    public void grantPermission(Uri uri, NodePermission nperm)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"grantPermission",new Object[] { uri, nperm });

        try
        {
            // No existence check is made before granting; the permission is handed straight to the
            // descriptors found for the URI, and duplicate handling is up to grantPermission
            // there.
            this.getDescriptors(String.valueOf(uri), false).grantPermission(nperm);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"grantPermission");
    }

    /**
     * Revoke a permission from a subject with credentials
     *
     * @param uri      Object URI
     * @param nperm    Node permission
     * @exception ServiceAccessException
     */
    public void revokePermission(Uri uri, NodePermission nperm)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"revokePermission",new Object[] { uri, nperm });

        try
        {
            // Revoking is likewise delegated directly; whether an absent permission is an error is
            // decided by the descriptors, not here.
            this.getDescriptors(String.valueOf(uri), false).revokePermission(nperm);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"revokePermission");
    }

    /**
     * Revoke all permissions
     *
     * @param uri      Object URI
     * @exception ServiceAccessException
     */
    public void revokePermissions(Uri uri)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"revokePermissions",new Object[] { uri });

        try
        {
            // Clears every permission on the URI's descriptors in one call rather than revoking
            // them one by one.
            this.getDescriptors(String.valueOf(uri), false).revokePermissions();
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"revokePermissions");
    }

    /**
     * Returns an enumeration of the permissions on this object.
     *
     * @param uri Object URI
     * @return Enumeration of granted object permissions
     */
    public Enumeration enumeratePermissions(Uri uri)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"enumeratePermissions",new Object[] { uri });

        Enumeration e = null;

        try
        {
            // Like retrieveObject this uses the Uri overload for reading, and the enumeration from
            // the descriptors is returned without being copied or filtered.
            e = getDescriptors(uri).getPermissions();
        }
        catch(XForbiddenException ex)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),ex));
        }
        catch(XConflictException ex)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),ex));
        }
        catch(XDatastoreException ex)
        {
            throw new ServiceAccessException(this, ex);
        }
        catch(XException ex)
        {
            throw new ServiceAccessException(this, ex);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"enumeratePermissions",e);

        return e;
    }


    /*
     * LockStore
     */

    /**
     * Puts the lock identified by the given tocken on the given object.
     *
     * @param uri Object URI
     * @param nl Node Lock
     * @exception ServiceAccessException
     */
    public void putLock(Uri uri, NodeLock nl)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"putLock",new Object[] { uri, (nl!=null?nl.getLockId():null) });

        try
        {
            // Putting a lock simply adds it to the descriptors; there is no check for an existing
            // lock with the same token.
            this.getDescriptors(String.valueOf(uri), false).setNodeLock(nl);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"putLock");
    }

     /**
     * Renew the lock identified by the given tocken. Detach NodeLock from the
     * LockStore internal collection and reattach it: this allows to update the
     * LockStore internal datastructure
     *
     * @param uri Object URI
     * @param nl Node Lock
     * @exception ServiceAccessException
     * @exception LockTokenNotFoundException
     */
   public void renewLock(Uri uri, NodeLock nl)
        throws ServiceAccessException, LockTokenNotFoundException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"renewLock",new Object[] { uri, (nl!=null?nl.getLockId():null) });

        try
        {
            // Renewing is done as remove-then-add on the same descriptors object, which refreshes
            // the stored lock entry with the new NodeLock data such as its expiration.
            IDescriptors desc = this.getDescriptors(String.valueOf(uri), false);
            // removeLock reports through its boolean whether the lock was present; false means
            // there was nothing to renew, and the resulting LockTokenNotFoundException propagates
            // unwrapped.
            if (!desc.removeLock(nl))
                throw new LockTokenNotFoundException(nl);
            // Runs only after a successful removal, so a renewal never adds a lock that was not
            // already there.
            desc.setNodeLock(nl);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"renewLock");
    }

    /**
     * Removes the lock identified by the given tocken
     *
     * @param uri Object URI
     * @param nl NodeLock
     * @exception ServiceAccessException
     * @exception LockTokenNotFoundException
     */
    public void removeLock(Uri uri, NodeLock nl)
        throws ServiceAccessException, LockTokenNotFoundException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"removeLock",new Object[] { uri, (nl!=null?nl.getLockId():null) });

        try
        {
            // The boolean from removeLock is the only not-found signal, so an unknown lock ends in
            // LockTokenNotFoundException rather than being ignored.
            if (!this.getDescriptors(String.valueOf(uri), false).removeLock(nl))
                throw new LockTokenNotFoundException(nl);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"removeLock");
    }

    /**
     * Removes the given Lock,
     *
     * @param uri Object URI
     * @param nl Node Lock
     * @exception ServiceAccessException
     * @exception LockTokenNotFoundException
     */
    public void killLock(Uri uri, NodeLock nl)
        throws ServiceAccessException, LockTokenNotFoundException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"killLock",new Object[] { uri, (nl!=null?nl.getLockId():null) });

        // Killing a lock is handled exactly like removing it, including the
        // LockTokenNotFoundException for an unknown lock; the removal is traced a second time
        // under removeLock.
        removeLock(uri,nl);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"killLock");
    }

    /**
     * Returns an enumeration of the node locks on this object.
     *
     * @param uri Object URI
     * @return Enumeration of all NodeLock related to a specific object
     */
    public Enumeration enumerateLocks(Uri uri)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"enumerateLocks",new Object[] { uri });

        Enumeration e = null;

        try
        {
            // Reads through the Uri overload and returns the descriptors' lock enumeration
            // unchanged.
            e = this.getDescriptors(uri).getLocks();
        }
        catch(XForbiddenException ex)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),ex));
        }
        catch(XConflictException ex)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),ex));
        }
        catch(XDatastoreException ex)
        {
            throw new ServiceAccessException(this, ex);
        }
        catch(XException ex)
        {
            throw new ServiceAccessException(this, ex);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"enumerateLocks",e);

        return e;
    }

    /*
     * RevisionDescriptorsStore
     */

    /**
     * Return the NodeRevisionDescriptors of the given object
     *
     * @param uri Object URI
     * @exception ServiceAccessException
     * @exception RevisionDescriptorNotFoundException
     */
    public NodeRevisionDescriptors retrieveRevisionDescriptors(Uri uri)
        throws ServiceAccessException, RevisionDescriptorNotFoundException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"retrieveRevisionDescriptors",new Object[] { uri });

        NodeRevisionDescriptors nrds = null;

        try
        {
            // The descriptors object holds at most one NodeRevisionDescriptors, which is returned
            // directly.
            nrds=this.getDescriptors(uri).getRevisionDescriptors();
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        // A null result is reported as RevisionDescriptorNotFoundException outside the try, so it
        // is not wrapped in ServiceAccessException.
        if (nrds==null)
            throw new RevisionDescriptorNotFoundException(String.valueOf(uri));

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"retrieveRevisionDescriptors",(nrds!=null?nrds.getUri():null));

        return nrds;
    }

    /**
     * Creates the NodeRevisionDescriptors of an object
     *
     * @param uri Object URI
     * @param nrds Node Revision Descriptor
     * @exception ServiceAccessException
     */
    public void createRevisionDescriptors(Uri uri, NodeRevisionDescriptors nrds)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"createRevisionDescriptors",new Object[] { uri, (nrds!=null?nrds.getUri():null)  });

        try
        {
            // Writing methods from here on use the String-and-false lookup, as the object methods
            // do.
            IDescriptors desc = this.getDescriptors(String.valueOf(uri), false);
            NodeRevisionDescriptors d = desc.getRevisionDescriptors();
            // A second create is rejected with IllegalStateException; being a runtime exception
            // rather than an XException, it passes the catch clauses unwrapped.
            if (d!=null)
                throw new java.lang.IllegalStateException("Revision descriptors already exist: uri=" + uri + " rds=" + d);
            // Only reached when no revision descriptors existed, so the new set is attached
            // without a removal step.
            desc.setRevisionDescriptors(nrds);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"createRevisionDescriptors");
    }

    /**
     * Stores the Node Revision Descriptors
     *
     * @param uri Object URI
     * @param nrds Node Revision Descriptor
     * @exception ServiceAccessException
     * @exception RevisionDescriptorNotFoundException
     */
    public void storeRevisionDescriptors(Uri uri, NodeRevisionDescriptors nrds)
        throws ServiceAccessException, RevisionDescriptorNotFoundException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"storeRevisionDescriptors",new Object[] { uri, (nrds!=null?nrds.getUri():null)  });

        try
        {
            IDescriptors desc = this.getDescriptors(String.valueOf(uri), false);
            NodeRevisionDescriptors d = desc.getRevisionDescriptors();
            // Storing requires an existing set; without one the call fails with
            // RevisionDescriptorNotFoundException instead of creating it.
            if (d==null)
                throw new RevisionDescriptorNotFoundException(String.valueOf(uri));
            // The current set is removed before the new one is attached, the same replace pattern
            // as storeObject; a failure in setRevisionDescriptors leaves the URI with no revision
            // descriptors on this object.
            desc.removeRevisionDescriptors(d);
            desc.setRevisionDescriptors(nrds);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"storeRevisionDescriptors");
    }

    /**
     * Removes the Node Revision Descriptors
     *
     * @param uri Object URI
     * @exception ServiceAccessException
     */
    public void removeRevisionDescriptors(Uri uri)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"removeRevisionDescriptors",new Object[] { uri });

        try
        {
            IDescriptors desc = this.getDescriptors(String.valueOf(uri), false);
            NodeRevisionDescriptors d = desc.getRevisionDescriptors();
            // Removal of an absent set is a silent no-op, so calling this twice for one URI is
            // harmless.
            if (d!=null)
                desc.removeRevisionDescriptors(d);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"removeRevisionDescriptors");
    }

    /*
     * RevisionDescriptorStore
     */

    /**
     * Returns the NodeRevisionDescriptor for a specific revision of an object
     *
     * @param uri Object URI
     * @param rev NodeRevisionNumber
     * @exception ServiceAccessException
     * @exception RevisionDescriptorNotFoundException
     */
    public NodeRevisionDescriptor retrieveRevisionDescriptor(Uri uri, NodeRevisionNumber rev)
        throws ServiceAccessException, RevisionDescriptorNotFoundException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"retrieveRevisionDescriptor",new Object[] { uri, rev  });

        NodeRevisionDescriptor nrd = null;

        try
        {
            // The descriptors look up one revision by its number; the branch is not part of the
            // lookup key passed here.
            nrd = this.getDescriptors(uri).getRevisionDescriptor(rev);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        // A missing revision is reported with only the URI in the message, not the requested
        // revision number.
        if (nrd==null)
            throw new RevisionDescriptorNotFoundException(String.valueOf(uri));

        // The exit trace shows the revision as number@branch, for example revision 1.2 on branch
        // main is logged as "1.2@main".
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"retrieveRevisionDescriptor",(nrd!=null?nrd.getRevisionNumber()+"@"+nrd.getBranchName():null));

        return nrd;
    }

    /**
     * Creates the NodeRevisionDescriptor for a specific revision of an object
     *
     * @param uri Object URI
     * @param nrd NodeRevisionDescriptor
     * @exception ServiceAccessException
     */
    public void createRevisionDescriptor(Uri uri, NodeRevisionDescriptor nrd)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"createRevisionDescriptor",new Object[] { uri, (nrd!=null?nrd.getRevisionNumber()+"@"+nrd.getBranchName():null)  });

        try
        {
            IDescriptors desc = this.getDescriptors(String.valueOf(uri), false);
            // nrd must not be null: its revision number is read here to test for an existing
            // revision, while the entry trace above tolerates null.
            NodeRevisionDescriptor d = desc.getRevisionDescriptor(nrd.getRevisionNumber());
            // An existing descriptor with the same revision number makes the create fail with an
            // unwrapped IllegalStateException; descriptors of other revisions do not block it.
            if (d!=null)
                throw new java.lang.IllegalStateException("Revision descriptor already exist: uri=" + uri + " rd=" + d);
            desc.setRevisionDescriptor(nrd);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"createRevisionDescriptor");
    }

    /**
     * Stores the NodeRevisionDescriptor for a specific revision of an object
     *
     * @param uri Object URI
     * @param nrd NodeRevisionDescriptor
     * @exception ServiceAccessException
     * @exception RevisionDescriptorNotFoundException
     */
    public void storeRevisionDescriptor(Uri uri, NodeRevisionDescriptor nrd)
        throws ServiceAccessException, RevisionDescriptorNotFoundException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"storeRevisionDescriptor",new Object[] { uri, (nrd!=null?nrd.getRevisionNumber()+"@"+nrd.getBranchName():null) });

        try
        {
            // This is the only lookup that also passes the descriptor being stored, using a
            // three-argument getDescriptors overload instead of the two-argument one.
            IDescriptors desc = this.getDescriptors(String.valueOf(uri), nrd, false);
            // The revision must already exist; matching is by revision number alone, so storing
            // 1.2 replaces whatever descriptor is kept for 1.2.
            NodeRevisionDescriptor d = desc.getRevisionDescriptor(nrd.getRevisionNumber());
            if (d==null)
                throw new RevisionDescriptorNotFoundException(String.valueOf(uri));
            // The old descriptor is removed before the new one is set, so only one descriptor per
            // revision number is kept.
            desc.removeRevisionDescriptor(d);
            desc.setRevisionDescriptor(nrd);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"storeRevisionDescriptor");
    }

    /**
     * Removes the NodeRevisionDescriptor for a specific revision of an object
     *
     * @param uri Object URI
     * @param rev NodeRevisionNumber
     * @exception ServiceAccessException
     */
    public void removeRevisionDescriptor(Uri uri, NodeRevisionNumber rev)
        throws ServiceAccessException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"removeRevisionDescriptor",new Object[] { uri, rev });

        try
        {
            IDescriptors desc = this.getDescriptors(String.valueOf(uri), false);
            NodeRevisionDescriptor nrd = desc.getRevisionDescriptor(rev);
            // Removing a revision that has no descriptor does nothing and raises no error.
            if (nrd!=null)
                desc.removeRevisionDescriptor(nrd);
        }
        catch(XForbiddenException e)
        {
            throw new ServiceAccessException(this, new ForbiddenException(uri.toString(),e));
        }
        catch(XConflictException e)
        {
            throw new ServiceAccessException(this, new ConflictException(uri.toString(),e));
        }
        catch(XDatastoreException e)
        {
            throw new ServiceAccessException(this, e);
        }
        catch(XException e)
        {
            throw new ServiceAccessException(this, e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"removeRevisionDescriptor");
    }

    /**
     * Is this store in repair mode ?
     *
     * @return true if the store is in repair mode, false if not
     */
    public boolean isInRepairMode()
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"isInRepairMode");

        // The repair-mode state is read from the parent store, while setRepairMode and
        // releaseRepairMode below act on this store's descriptors handler.
        boolean b = getParentStore().isInRepairMode();

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"isInRepairMode",new Boolean(b));

        return b;
    }

    /**
     * Enter repair mode and suspend (or warn) locks
     *
     * @param locks how to treat existing locks
     * @param timeout The timeout for suspended locks
     */
    public void setRepairMode(int locks, long timeout)
        throws XException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"setRepairMode",new Object[] { new Integer(locks), new Long(timeout) });

        // The lock treatment code and timeout are passed to the handler unchanged, and any
        // XException it raises reaches the caller unwrapped.
        descriptorsHandler.setRepairMode(locks, timeout);

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"setRepairMode");
    }

    /**
     * Release repair mode and reinstate locks
     *
     */
    public void releaseRepairMode()
        throws XException
    {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME,"releaseRepairMode");

        // Leaving repair mode is handled wholly by the descriptors handler; XException failures
        // propagate to the caller as thrown.
        descriptorsHandler.releaseRepairMode();

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME,"releaseRepairMode");
    }
}
