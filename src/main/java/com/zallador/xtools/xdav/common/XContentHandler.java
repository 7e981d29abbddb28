/*
 * Handles the content of resources between the content store and the DB session. create, read and
 * update go through getDbSession, which creates a session on the DB handler when none exists. The
 * results are then offered to XContentCache. Caching is on only when the configured maximum entry
 * size is positive, and reads then try the cache before the session. commit and rollback end the
 * current session and drop it from the DB handler. rollback and releaseRepairMode (the latter only
 * in repair mode) also empty the cache. initialize links monitoring and initializes the cache's
 * counters, so it must run before any cached read.
 */
package com.zallador.xtools.xdav.common;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.datastore.IDbSession;
import com.zallador.xtools.xdav.datastore.XDbHandler;
import com.zallador.xtools.xdav.store.ISlideAccessor;
import com.zallador.xtools.xdav.store.XContentStore;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.monitoring.AbstractMonitorable;
import com.zallador.xtools.xdav.util.monitoring.IMonitorable;
import com.zallador.xtools.xdav.util.monitoring.Monitor;

import org.apache.slide.content.NodeRevisionContent;
import org.apache.slide.content.NodeRevisionDescriptor;

/**
 * Creates, reads, updates and deletes contents via the DB session,
 * optionally keeping them in a content cache.
 */
public class XContentHandler extends AbstractMonitorable implements IContentHandler,
                                                                 XGlobals {


	private static final String LOGNAME = LoggerUtil.getThisClassName();
	private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
	/** Logger */
	private static Logger logger = LoggerFactory.getLogger(LOGNAME);

	/** reference to the parent store */
	private ISlideAccessor childStore;
	/** the cache for the LOBs */
	private IContentCache contentCache;

	/**
	 * Set only in the constructor. The cache object exists either way, and rollback and
	 * releaseRepairMode clear it even when caching is off.
	 */
	private boolean contentCachingEnabled = false;

	/**
	 * Constructor
	 */
	public XContentHandler(ISlideAccessor dbWrapper)
	{
		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "<init>", new Object[] {dbWrapper});
		}

		// store value
		this.childStore = dbWrapper;
		long cacheMaxEntrySize = 0;
		try {
			// Long.valueOf throws NumberFormatException for null or non-numeric text. For example,
			// "8192" gives 8192; a missing parameter or "abc" falls back to 4096; "0" or "-1"
			// turns caching off.
			cacheMaxEntrySize = (Long.valueOf(this.childStore.getParameter("contentCacheMaxEntrySize"))).longValue();
		} catch (NumberFormatException nfe) {
			// set a default value.
			cacheMaxEntrySize = 4096;
		}
		// The cache gets the same limit, which it also uses to refuse over-sized entries in add.
		this.contentCache = new XContentCache(cacheMaxEntrySize);
		if (cacheMaxEntrySize > 0) {
			// caching is enabled only for a positive maximum entry size
			contentCachingEnabled = true;
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "initialize");
		}

	}

	/**
	 * Initialize of component
	 */
	public void initialize()
	{

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "initialize");
		}

		// inform AbstractMontorable
		monName = "ContentHandler";
		// childStore must also implement IMonitorable, or this cast fails.
		monParent = (IMonitorable) this.childStore;
		// order of sequence: ancestors first, then own components
		monChildren.add( this.contentCache);
		((AbstractMonitorable) this.contentCache).setParent( this);
		// Obtained only after the parent and child links are set.
		monitor = Monitor.getMonitor( this);
		// initialize child
		this.contentCache.initialize();

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "initialize");
		}

	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentHandler#create(org.apache.slide.content.NodeRevisionContent, org.apache.slide.content.NodeRevisionDescriptor)
	 */
	public IContent create(NodeRevisionContent nrc, NodeRevisionDescriptor nrd) throws XException {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "create", new Object[] {nrc});
		}

		// create XContent out of NodeRevisionContent
		XContent xContent = new XContent(nrc, nrd);
		// creation is delegated to the dbSession
		IContent cc = this.getDbSession().createContent(xContent);
		// try chaching
		if (contentCachingEnabled) {
			// add may refuse the content by size; the created content is returned either way.
			this.contentCache.add(cc);
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "nrc", cc);
		}

		return cc;
	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentHandler#read(java.lang.String)
	 */
	public IContent read(String cid) throws XException {
		// Reads without a known path, passing the fixed text "<unknown>" on to the session.
		return this.read(cid, "<unknown>");
	}
	
	/**
	 * @see com.zallador.xtools.xdav.common.IContentHandler#read(java.lang.String, java.lang.String)
	 */
	public IContent read(String cid, String path) throws XException {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "read", new Object[] {cid});
		}

		// get the dbsession
		IDbSession dbSession = this.getDbSession();
		// to set ...
		IContent result = null;
		
		
		// With caching on, a hit never reaches the session and returns the cached byte copy.
		if (this.contentCachingEnabled) {
			// try to read the content from the memory cache
			result = contentCache.get(cid);
			if (result == null) {
				// On a miss, the content comes from the session and is then offered to the cache,
				// which keeps it only if its length passes the size test.
				result = dbSession.readContent(cid, path);
				// put into cache
				this.contentCache.add(result);
			}
		} else {
			// With caching off, every read goes to the session.
			result = dbSession.readContent(cid, path);
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "read", result);
		}

		// return object
		return result;
	}
	
	/**
	 * @see com.zallador.xtools.xdav.common.IContentHandler#update(java.lang.String, org.apache.slide.content.NodeRevisionContent, org.apache.slide.content.NodeRevisionDescriptor)
	 */
	public IContent update(String cid, NodeRevisionContent nrc, NodeRevisionDescriptor nrd) throws XException {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "update", new Object[] { cid });
		}

		// get the dbsession
		IDbSession dbSession = this.getDbSession();

		// Delegate the update to the dbSession.
		IContent cc = dbSession.updateContent(new XContent(nrc, nrd), cid);
		// try chaching
		if (contentCachingEnabled) {
			// Replaces the cached copy under this id, or removes it when the new length falls
			// outside the range, so stale bytes are not served after an update.
			this.contentCache.add(cc);
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "update", cc);
		}

		// return object
		return cc;
	}
	

	/**
	 * @see com.zallador.xtools.xdav.common.IContentHandler#delete(java.lang.String)
	 */
	public void delete(String cid) throws XException
	{

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "delete", new Object[] {cid});
		}

		// Have the content deleted
		this.getDbSession().deleteContent(cid);

		// try deleting from caches
		if (contentCachingEnabled) {
			// Runs only after the session delete returned; if deleteContent throws, the cached
			// entry remains.
			this.contentCache.remove(cid);
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "delete");
		}

	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentHandler#prepare()
	 */
	public void prepare() throws XException
	{

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "prepare");
		}

		// Uses the DB handler's current session directly, which, unlike getDbSession, does not
		// create one when none exists.
		getDbHandler().getDbSession().prepare();

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "prepare");
		}

	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentHandler#commit(boolean)
	 */
	public void commit(boolean updateAccessTimestamp) throws XException
	{

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "commit", new Object[] {new Boolean(updateAccessTimestamp)});
		}

		// to use...
		IDbSession dbSession = this.getDbHandler().getDbSession();

		// is session present?
		if (dbSession != null)
		{
			// commit transaction
			dbSession.commit(updateAccessTimestamp);
			// remove db session
			this.getDbHandler().removeDbSession();
		}

	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentHandler#rollback()
	 */
	public void rollback() throws XException
	{

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "rollback");
		}

		// to use...
		IDbSession dbSession = this.getDbHandler().getDbSession();

		// is session present?
		if (dbSession != null)
		{
			// rollback transaction
			dbSession.rollback();
			// remove db session
			this.getDbHandler().removeDbSession();
		}
		
		// now, clear all caches
		this.contentCache.removeAll();

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "rollback");
		}

	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentHandler#isInRepairMode()
	 */
	public synchronized boolean isInRepairMode()
	{

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "isInRepairMode");
		}

		// to set...
		boolean response = ((XContentStore) this.childStore).isInRepairMode();

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "isInRepairMode", new Boolean(response));
		}

		// return response
		return response;
	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentHandler#setRepairMode(int, long)
	 */
	public void setRepairMode(int actionId, long actionTimestamp) throws XException
	{

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "setRepairMode", new Object[] {new Integer(actionId), new Long(actionTimestamp)});
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "setRepairMode");
		}

	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentHandler#releaseRepairMode()
	 */
	public void releaseRepairMode() throws XException
	{

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "releaseRepairMode");
		}

		// is component in repair mode?
		if (this.isInRepairMode())
		{
			// clear possibly retained content cache entries
			this.contentCache.removeAll();
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "releaseRepairMode");
		}

	}

	/**
	 * Returns the XDbHandler this component is working on.
	 * NOT PUBLIC.
	 *
	 * @return XDbHandler DB Handler this component is working on
	 */
	private XDbHandler getDbHandler()
	{

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "getDbHandler");
		}

		// to use ...
		XDbHandler dbHandler =
			((XContentStore) this.childStore).getDbHandler();

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "getDbHandler", dbHandler);
		}

		// Nothing is kept here, so each call sees whichever handler the store holds at that
		// moment. childStore must be an XContentStore, or the cast fails.
		return dbHandler;
	}

	/**
	 * Returns the active DB session, creating one if none is present.
	 *
	 * @return IDbSession DB session
	 * @throws XException Error trying to deliver the correct DB session
	 */
	private IDbSession getDbSession() throws XException
	{

		// to use/set ...
		IDbSession dbSession = this.getDbHandler().getDbSession();

		// is session is absent?
		if (dbSession == null)
		{
			// create db session
			dbSession = this.getDbHandler().createDbSession();
			// check if logging enabled
			if (logger.isLoggable(Level.FINE)) {
				// trace interim result
				logger.fine(CLASSNAME, "dbSession", "Created DB session for " + this.childStore);
			}
		}

		// return db session
		return dbSession;
	}

	
}
