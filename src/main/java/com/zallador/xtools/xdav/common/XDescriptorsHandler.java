/*
 * Serves per-URI descriptors to transactions through two cache levels: a shared global cache holds
 * read-only master descriptors, and each thread gets its own delta cache of writable clones. get
 * looks in the thread's delta cache, then the global cache, then the thread's database session,
 * and finally creates empty descriptors. A write access tlocks the master and returns a clone.
 * prepare and commit write the delta cache to the database; commit then publishes the clones as
 * new masters, while rollback releases the thread's tlocks. The thread-keyed deltas map also shows
 * whether write transactions are open, which setRepairMode checks and waits on through
 * onOpenTaSynchPoint.
 */
package com.zallador.xtools.xdav.common;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.datastore.IDbSession;
import com.zallador.xtools.xdav.datastore.XDbHandler;
import com.zallador.xtools.xdav.jdomobjects.XDescriptors;
import com.zallador.xtools.xdav.store.ISlideAccessor;
import com.zallador.xtools.xdav.store.XChildStore;
import com.zallador.xtools.xdav.store.XDescriptorsStore;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.monitoring.AbstractMonitorable;
import com.zallador.xtools.xdav.util.monitoring.IMonitorable;
import com.zallador.xtools.xdav.util.monitoring.Monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.slide.content.NodeRevisionDescriptor;

public class XDescriptorsHandler extends AbstractMonitorable implements IDescriptorsHandler, XGlobals {
    private static final String LOGNAME = LoggerUtil.getThisClassName();
    private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);
    /**
     * Separate logger for get, so tracing of the frequent lookups can be switched on apart from
     * the rest of the class.
     */
    private static Logger getLogger = LoggerFactory.getLogger(LOGNAME + ".get");

    /**
     * These event codes index EVENT_STR, so their values must stay equal to the array positions.
     */
    private final int FOUND_IN_DELTA_CACHE = 0;
    private final int FOUND_IN_GLOBAL_CACHE = 1;
    private final int RETRIEVED_FROM_DB = 2;
    private final int CREATED = 3;
    private final String[] EVENT_STR = {
            "FOUND_IN_DELTA_CACHE",  // 0
            "FOUND_IN_GLOBAL_CACHE", // 1
            "RETRIEVED_FROM_DB",     // 2
            "CREATED"                // 3
    };

    private IGlobalCache globalCache;
    /**
     * Maps each Thread to its delta cache. A non-empty map means at least one thread has an open
     * write transaction.
     */
    private Map deltas;
    /**
     * The unwrapped map behind deltas, read by setRepairMode while it holds onOpenTaSynchPoint.
     */
    private DeltasHandler deltasHandler;
    /**
     * Master descriptors currently tlocked by some thread. rollback scans it to release the ones
     * held by the current thread.
     */
    private List tlockedDescriptors;
    private ISlideAccessor childStore;
    /**
     * Shared with DeltasHandler: setRepairMode waits on this object, and DeltasHandler.remove
     * notifies it when the last delta cache is removed.
     */
    protected Object onOpenTaSynchPoint = new Object();

    public XDescriptorsHandler(ISlideAccessor childStore) {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "<init>", new Object[] {childStore});
        }
        // The synchronized wrapper forwards remove to DeltasHandler.remove, so removals through
        // deltas still reach the notification on onOpenTaSynchPoint.
        this.deltasHandler = new DeltasHandler(11, this.onOpenTaSynchPoint);
        this.deltas = Collections.synchronizedMap(this.deltasHandler);
        globalCache = new XGlobalCache();
        tlockedDescriptors = Collections.synchronizedList(new ArrayList(11));
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(CLASSNAME, "<init>", "Created global cache");
        }
        this.childStore = childStore;
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "<init>");
        }
    }//end constructor

    /** {@inheritDoc} */
    public void initialize() {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "initialize");
        }
        monName = "DescriptorsHandler";
        // childStore must implement IMonitorable and globalCache must extend AbstractMonitorable,
        // otherwise these casts throw ClassCastException.
        monParent = (IMonitorable)childStore;
        monChildren.add(globalCache);
        ((AbstractMonitorable)globalCache).setParent(this);
        // The monitor is fetched only after the name, parent and children are set, so it sees the
        // finished tree.
        monitor = Monitor.getMonitor(this);
        globalCache.initialize();
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "initialize");
        }
    }

    /** {@inheritDoc} */
    public synchronized IDescriptors get(String uri,
                             NodeRevisionDescriptor nrd,
                             boolean isDeltaView)
    throws XException {
        if (getLogger.isLoggable(Level.FINE)) {
            getLogger.entering(CLASSNAME, "get", new Object[] {uri, new Boolean(isDeltaView)});
        }
        IDescriptors result;
        ICache deltaCache;
        int event;

        // A delta cache is created only for write access (isDeltaView false). A read with no open
        // transaction leaves deltaCache null. Creating one can throw XConflictException while the
        // store is in repair mode.
        deltaCache = deltaCache(!isDeltaView);
        result = null;
        event = -1;

        // Can we find the descriptors in the delta cache?
        result = (deltaCache == null) ? null : deltaCache.get(uri);
        // A hit here is this thread's own writable clone from an earlier get in the same
        // transaction.
        if (result != null) {
            event = FOUND_IN_DELTA_CACHE;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(CLASSNAME, "get", "uri=" + uri + ": " + EVENT_STR[event]);
            }
        } else {
            // Can we find the descriptors in the global cache?
            result = globalCache.get(uri);
            if (result != null) {
                event = FOUND_IN_GLOBAL_CACHE;
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(CLASSNAME, "get", "uri=" + uri + ": " + EVENT_STR[event]);
                }
            } else {
                // Cannot find the descriptors in the global cache.
                // Retrieve from database.
                result = getDbSession().readDescriptors(uri);
                // getDbSession opens a session if none exists, so even a read can start a database
                // session for this thread.
                if (result != null) {
                    event = RETRIEVED_FROM_DB;
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(CLASSNAME, "get", "uri=" + uri + ": " + EVENT_STR[event]);
                    }
                } else {
                    // If they exist nowhere, create new descriptors.
                    result = new XDescriptors(childStore.getParameter("collection"), uri);
                    event = CREATED;
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(CLASSNAME, "get", "uri=" + uri + ": " + EVENT_STR[event]);
                    }
                }
            }
        }

        // Where the descriptors were found decides the cloning and locking. Example: a write
        // access that hits the global cache tlocks the master, puts a writable clone in the delta
        // cache and returns that clone.
        switch (event) {
        case FOUND_IN_DELTA_CACHE:
            // found in delta cache; don't have to care with anything
            break;

        case FOUND_IN_GLOBAL_CACHE:
            // A read returns the shared read-only master itself, without taking a tlock.
            if (isDeltaView) {
                // no clone, read only
            } else {
                // Check the tlock status.
                if (result.isTlocked()) {
                    // A master tlocked by this same thread should already have its clone in this
                    // thread's delta cache, so reaching this point is treated as an internal
                    // error.
                    if (Thread.currentThread().equals(result.getTlockedBy())) {
                        XException ex =
                            new XException("[" + Thread.currentThread().getName() + "]" + "Should never happen: result is null; details: " + "uri=" + uri + ", event=" + EVENT_STR[event] + ")");
                        ex.printStackTrace();
                        throw ex;
                    } else {
                        // Another thread holds the tlock. The exception carries the master, the
                        // thread holding the lock and the time it was taken.
                        throw new XTLockedException("Get for write failed - " +
                                                    "object uri:" + uri +
                                                    " is tlocked by:" + result.getTlockedBy() +
                                                    " at:" + new Date(result.getTlockedAt()),
                                                    result);
                    }
                }
                // Because another thread might have updated the DB after the current thread
                // read the descriptor, we have to check for possible ConcurrentModifications.
                // If there were no updates, the modcount coming with nrd should be consistent
                // with the one in the revision descriptors in the global cache.
                if (nrd != null) {
                    // The caller's nrd was read earlier; compare its modcount with the master's
                    // revision of the same number. Example: the caller read modcount 4, another
                    // thread committed and the master now shows 5, so the write is refused.
                    NodeRevisionDescriptor currentNrd = result.getRevisionDescriptor(nrd.getRevisionNumber());
                    long modcountInit   = XDescriptors.getModCount(nrd),
                         modcountActual = XDescriptors.getModCount(currentNrd);
                    if (modcountInit != modcountActual) {
                        throw new XConcurrentModificationException("Get for write failed - " +
                                                                   "object uri:" + uri +
                                                                   " was changed by another thread " +
                                                                   "since initial retrieve" + 
                                                                   " [modcountInit=" + modcountInit +
                                                                   ", modcountActual=" + modcountActual + "]",
                                                                   result);
                    }
                }
                // The master is tlocked and recorded before cloning, so other writers are rejected
                // while this thread edits the clone. Storing the clone in the delta cache makes
                // this thread's later gets stop at the first lookup.
                result.tlock();
                tlockedDescriptors.add(result);
                result = result.getClone();
                result.setReadOnly(false);
                // deltaCache is not null here, because the write path created it above.
                deltaCache.add(result);
            }
            break;

        case RETRIEVED_FROM_DB:
        case CREATED:
            // A read caches the loaded or new master as read-only for all threads and creates no
            // delta cache.
            if (isDeltaView) {
                result.setReadOnly(true);
                globalCache.add(result);
            } else {
                // Clone the descriptors. If the cloned
                // descriptors are updated and never committed,
                // the content of the master descriptors will be wrong.
                IDescriptors clone = result.getClone();
                // Only the clone is writable. It goes into the delta cache so that this thread's
                // changes stay private until commit.
                clone.setReadOnly(false);
                deltaCache.add(clone);
                // the master descriptors must be read only!
                result.setReadOnly(true);
                // The master enters the global cache read-only and tlocked, so other writers get
                // XTLockedException until commit or rollback.
                globalCache.add(result);
                // Add the descriptors to the tlocked descriptors
                result.tlock();
                tlockedDescriptors.add(result);
                // set the value to be returned from this method to
                // the clone
                result = clone;
            }
            break;

        // Every branch above sets event, so this case is not reached.
        default: // This should never happen
            break;
        }

        if (getLogger.isLoggable(Level.FINE)) {
            getLogger.exiting(CLASSNAME, "get");
        }
        // For a read this is the shared master; for a write it is the thread's own clone.
        return result;
    }//end get(String, NodeRevisionDescriptor, boolean)


    /** {@inheritDoc} */
    public void prepare()
    throws XException {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "prepare");
        }
        // flush descriptors to the database
        ICache deltaCache = deltaCache(false);
        // deltaCache(false) never creates a cache, so a thread that made no write access flushes
        // nothing.
        if (deltaCache != null) {
            // Writes every entry of the delta cache, deleted ones included, through this thread's
            // session, opening one if needed.
            getDbSession().processDescriptors(deltaCache.getAll());
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(CLASSNAME, "prepare", "Flushed descriptors to the database");
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "prepare");
        }
    }// end prepare()

    /** {@inheritDoc} */
    public void commit(boolean flush)
    throws XException {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "commit", new Object[] {new Boolean(flush)});
        }
        // The session is read without being created; null means this thread did no database work.
        IDbSession dbSession = getDbHandler().getDbSession();
        ICache deltaCache = deltaCache(false);
        if (dbSession == null && flush && deltaCache != null) {
            dbSession = getDbSession();
        }
        // if at this point the db session is null, we don't have to do anything!
        if (dbSession != null) {
            // If requested, make sure that the
            // descriptors get flushed.
            if (flush && deltaCache != null) {
                // With flush set, the deltas are written here, for callers that did not call
                // prepare first.
                getDbSession().processDescriptors(deltaCache.getAll());
            }
            // The session is committed and then detached, so the thread's next transaction gets a
            // new session.
            dbSession.commit();
            getDbHandler().removeDbSession();
        }
        // Clones are published even when there was no session. Afterwards the thread's delta cache
        // is removed, which may wake a repair waiting for deltas to empty.
        if (deltaCache != null) {
            // Go through the updated descriptors and make
            // them available to other threads. Actually
            // they're replacing the currently available
            // ones in the global cache.
            Iterator iter = deltaCache.getAll().iterator();
            while (iter.hasNext()) {
                IDescriptors updated = (IDescriptors)iter.next();
                // A deleted entry's master is replaced by fresh empty descriptors, so later reads
                // see an empty entry instead of the old content.
                if (updated.isDeleted()) {
                    // the descriptors has been deleted => create a new descriptor
                    // for the global cache.
                    IDescriptors oldMaster = globalCache.get(updated.getUri());
                    globalCache.remove(updated.getUri());
                    IDescriptors empty = new XDescriptors(this.childStore.getParameter("collection"), updated.getUri());
                    globalCache.add(empty);
                    if (oldMaster != null) {
                        synchronized(oldMaster) {
                            oldMaster.notify();
                            oldMaster.unTlock();
                        }
                        tlockedDescriptors.remove(oldMaster);
                    }
                } else {
                    // commitEvent runs on the clone before the clone becomes the new master.
                    updated.commitEvent();
                    IDescriptors globalDescriptors = globalCache.get(updated.getUri());
                    // Under the old master's monitor, one waiter is woken, and the untlocked clone
                    // replaces the master in the global cache.
                    synchronized(globalDescriptors) {
                        globalDescriptors.notify();
                        updated.unTlock();
                        globalCache.add(updated);
                    }
                    // The old master, not the clone, is the object held in tlockedDescriptors, so
                    // that is the one removed.
                    tlockedDescriptors.remove(globalDescriptors);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(CLASSNAME, "commit", "Committed: " + updated);
                    }
                }
            }//end while more updated descriptors
        }
        // remove the delta cache for the current thread
        deltas.remove(Thread.currentThread());
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(CLASSNAME, "commit", "Removed delta cache");
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "commit");
        }
    }//end commit(boolean)

    /** {@inheritDoc} */
    public void rollback()
    throws XException {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "rollback");
        }
        // try/finally makes the tlocks and the delta cache release even when the database rollback
        // throws.
        try {
            IDbSession dbSession = getDbHandler().getDbSession();
            // If at this point the db session is null,
            // we don't have to do anything. In this case,
            // no updates were made in the current thread.
            if (dbSession != null) {
                dbSession.rollback();
                getDbHandler().removeDbSession();
            }
        } finally {
            // Iterating a synchronizedList requires holding its lock by hand, or concurrent adds
            // break the iteration.
            synchronized (tlockedDescriptors) {
                Iterator iter = this.tlockedDescriptors.iterator();
                while (iter.hasNext()) {
                    IDescriptors descriptors = (IDescriptors)iter.next();
                    // Only tlocks taken by the current thread are released; those of other threads
                    // stay in place.
                    if (Thread.currentThread().equals(descriptors.getTlockedBy())) {
                        synchronized(descriptors) {
                            // Wakes one thread waiting on this master, then clears the tlock. The
                            // clone's edits are thrown away with the delta cache, so the master
                            // stays as it was.
                            descriptors.notify();
                            descriptors.unTlock();
                        }
                        iter.remove();
                    }
                }
            }
            // Remove the delta cache for the current thread
            deltas.remove(Thread.currentThread());
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(CLASSNAME, "rollback", "Removed delta cache");
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "rollback");
        }
    }//end rollback()

    /** {@inheritDoc} */
    public synchronized boolean isInRepairMode() {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "isInRepairMode");
        }
        // childStore must be an XDescriptorsStore, which holds the actual repair state.
        boolean result = ((XDescriptorsStore)childStore).isInRepairMode();
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "isInRepairMode", new Boolean(result));
        }
        return result;
    }

    /** {@inheritDoc} */
    public void setRepairMode(int clientTaStrategy, long waitingTimeout) 
    throws XException { 
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "setRepairMode", new Object[] {new Integer(clientTaStrategy), 
                                                                     new Long(waitingTimeout)});
        }
        // Strategy 2 falls through to the waiting strategy 0; 1 fails at once; any other value
        // checks nothing.
        switch (clientTaStrategy) {
            case 2: // ON_OPEN_TA_ROLLBACK
                // TODO: implement - for the time being, using default ON_OPEN_TA_WAIT
                logger.warning("Not yet implemented ON_OPEN_TA_ROLLBACK, using default ON_OPEN_TA_WAIT");
            case 0: // ON_OPEN_TA_WAIT
                // Open write transactions exist whenever some thread still has a delta cache.
                if (!this.deltas.isEmpty()) {
                    try {
                        logger.warning("Setting repair mode for store " + 
                                       ((XDescriptorsStore)this.childStore).getParentStore().getName() +
                                       " has to wait for open transactions [timeout: " + waitingTimeout / 1000 +
                                       " sec]");
                        // wait is bounded by waitingTimeout in milliseconds, and
                        // DeltasHandler.remove wakes it early when the map becomes empty. A
                        // timeout of 0 makes Object.wait block with no limit.
                        long timeoutStart = System.currentTimeMillis();
                        synchronized(this.onOpenTaSynchPoint) {
                            // Read without the map lock: DeltasHandler.remove holds that lock
                            // while it takes this monitor.
                            if (!this.deltasHandler.isEmpty()) {
                                this.onOpenTaSynchPoint.wait(waitingTimeout);
                            }
                        }
                        // An elapsed time at or beyond the timeout counts as a timeout. Example:
                        // timeout 30000, woken after 30001 ms with deltas still present, gives
                        // XConflictException listing each thread's URIs.
                        if (System.currentTimeMillis() - timeoutStart >= waitingTimeout) {
                            // timeout occured - check if opened transactions list is empty
                            if (!this.deltas.isEmpty()) {
                                // we had a timeout
                                String lockedResources = reportLockedResources();
                                if (logger.isLoggable(Level.WARNING)) {
                                    logger.warning("Setting repair mode for store " + 
                                                   ((XDescriptorsStore)this.childStore).getParentStore().getName() +
                                                   " timed-out. There are still open transactions:\n" +
                                                   lockedResources); 
                                }
                                throw new XConflictException("Setting repair mode for store " + 
                                                             ((XDescriptorsStore)this.childStore).getParentStore().getName() +
                                                             " timed-out. There are still open transactions:\n" +
                                                             lockedResources);
                            }
                        }
                    } catch (InterruptedException e) {
                        // After an interrupt the repair fails only if transactions are still open;
                        // otherwise it goes on.
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.warning(e.getMessage());
                        }
                        // interrupted - check if opened transactions list is empty
                        if (!this.deltas.isEmpty()) {
                            String lockedResources = reportLockedResources();
                            if (logger.isLoggable(Level.WARNING)) {
                                logger.warning("Setting repair mode for store " + 
                                               ((XDescriptorsStore)this.childStore).getParentStore().getName() +
                                               " interrupted. There are open transactions:\n" +
                                               lockedResources); 
                            }
                            throw new XConflictException("Setting repair mode for store " + 
                                                         ((XDescriptorsStore)this.childStore).getParentStore().getName() +
                                                         " interrupted. There are open transactions:\n" +
                                                         lockedResources);
                        }
                    }
                }
                break;
            case 1: // ON_OPEN_TA_NOWAIT
                // No waiting: any open transaction refuses the repair at once.
                if (!this.deltas.isEmpty()) {
                    String lockedResources = reportLockedResources();
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Setting repair mode for store " + 
                                       ((XDescriptorsStore)this.childStore).getParentStore().getName() +
                                       " failed. There are open transactions:\n" +
                                       lockedResources);
                    }
                    throw new XConflictException("Setting repair mode for store " + 
                                                 ((XDescriptorsStore)this.childStore).getParentStore().getName() +
                                                 " failed. There are open transactions:\n" +
                                                 lockedResources);
                }   
                break;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "setRepairMode");
        }
    }//end setRepairMode(int, long)

    /** {@inheritDoc} */
    public void releaseRepairMode() 
    throws XException { 
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "releaseRepairMode");
        }
        // The cache is cleared only while the store still reports repair mode. Masters are then
        // reloaded from the database on the next get.
        if (isInRepairMode()) {
            /*
             * We are going to assume that the releaseRepairMode() method
             * is called at the right time, i.e. when the store structure
             * is completely up-to-date and in a consistent state.
             * In this case, we can safely erase all cached entries so that
             * they can be re-created with the up-to-date values.
             */
            this.globalCache.removeAll();       
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "releaseRepairMode");
        }
    }
    
    /**
     * Builds one line per open transaction: the thread and the URIs its delta cache holds. Each
     * value must be an XCache, because its container field is read directly.
     */
    private String reportLockedResources() {
        StringBuffer resources = new StringBuffer();
        Map.Entry entry = null;
        synchronized (this.deltas) {
            for (Iterator i = this.deltas.entrySet().iterator(); i.hasNext();) {
                entry = (Map.Entry)i.next();
                resources.append( "   Thread: " + entry.getKey() + " - " + 
                                  "Locked resources: " + ((XCache)entry.getValue()).container.keySet() + "\n");
            }
        }
        return resources.toString();
    }

    /*
     * Retrieve (and, if necessary, create) the delta cache of the current thread (if any).
     */
    private IDeltaCache deltaCache(boolean create)
    throws XException {
        // Delta caches are keyed by the Thread object itself, so each thread has at most one open
        // transaction here.
        Thread currentThread = Thread.currentThread();
        IDeltaCache result = (IDeltaCache)deltas.get(currentThread);
        if (create && result == null) {
            // Only new write transactions are refused in repair mode; threads that already have a
            // delta cache keep it.
            if (isInRepairMode()) {
                throw new XConflictException("New transaction refused - " +
                                             "store for scope " + ((XChildStore)childStore).getScope() +
                                             " is in repair mode");
            }
            result = new XDeltaCache();
            deltas.put(currentThread, result);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(CLASSNAME, "deltaCache", "Created delta cache");
            }
        }
        return result;
    }

    private XDbHandler getDbHandler() {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "getDbHandler");
        }
        // childStore must be an XDescriptorsStore; the handler it returns holds the current
        // thread's session.
        XDbHandler result = ((XDescriptorsStore)childStore).getDbHandler();
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "getDbHandler", result);
        }
        return result;
    }

    private IDbSession getDbSession() throws XException {
        // Sessions are made lazily on first use. commit and rollback remove them through
        // removeDbSession.
        IDbSession result = getDbHandler().getDbSession();
        if (result == null) {
            result = getDbHandler().createDbSession();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(CLASSNAME, "dbSession", "Created DB session for " + childStore);
            }
        }
        return result;
    }

    /**
     * A HashMap whose remove tells waiting repair threads that the last open transaction has
     * ended.
     */
    static class DeltasHandler extends HashMap {
        /**
         * synchronization point used by the thread wanting to repair the store
         */
        Object onOpenTaSynchPoint = null;

        public DeltasHandler(int initialCapacity, Object onOpenTaSynchPoint) {
            super(initialCapacity);
            this.onOpenTaSynchPoint = onOpenTaSynchPoint;
        }

        /**
         * We override remove() so that when the removal of an element leaves the hash map 
         * empty, all threads waiting on the synchronization point are notified.
         */
        public Object remove(Object key) {
            // Only remove notifies. Every caller that leaves the map empty, even when removing an
            // absent key, wakes all waiters, and each of them checks the map again.
            Object deltasElement = super.remove(key);
            if (this.isEmpty()) {
                synchronized(onOpenTaSynchPoint) {
                    onOpenTaSynchPoint.notifyAll();
                }
            }
            return deltasElement;
        }
    }

}//end class XDescriptorsHandler
