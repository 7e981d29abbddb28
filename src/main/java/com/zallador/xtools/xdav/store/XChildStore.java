/*
 * Base for Slide stores that use one parent store's database handler and descriptors handler. The
 * parent is resolved lazily from the namespace by this store's scope. connect, disconnect,
 * isConnected and initialize all work on the session held by that handler, creating, rolling back
 * or removing it. initialize also stores the namespace token, may set up security for
 * unauthenticated access, and reads the tlock wait timeout from the parameters given earlier to
 * setParameters. getDescriptors fetches descriptors through the parent's handler; when they are
 * tlocked, it waits once for up to that timeout and retries before giving up.
 */
package com.zallador.xtools.xdav.store;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.IDescriptors;
import com.zallador.xtools.xdav.common.IDescriptorsHandler;
import com.zallador.xtools.xdav.common.XConcurrentModificationException;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.common.XTLockedException;
import com.zallador.xtools.xdav.datastore.IDbSession;
import com.zallador.xtools.xdav.datastore.XDbHandler;
import com.zallador.xtools.xdav.datastore.XDbSession;
import com.zallador.xtools.xdav.datastore.XSecurity;
import com.zallador.xtools.xdav.datastore.XUtilDbSession;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.monitoring.IMonitor;
import com.zallador.xtools.xdav.util.monitoring.IMonitorable;
import com.zallador.xtools.xdav.util.monitoring.Monitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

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
import org.apache.slide.common.SlideToken;
import org.apache.slide.common.Uri;
import org.apache.slide.content.NodeRevisionDescriptor;

public abstract class XChildStore
		extends
			AbstractService
		implements
			ISlideAccessor,
			IMonitorable,
			XGlobals
 {

	private static final String LOGNAME = LoggerUtil.getThisClassName();
	private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
	private static Logger logger = LoggerFactory.getLogger(LOGNAME);

	/*******************************************************************************************
	 * INSTANCE VARIABLES
	 *******************************************************************************************/

	/*--------------------------------------------------------------------------------------
	 * tlock
	 *--------------------------------------------------------------------------------------*/
	private static final String WAIT_FOR_TLOCK_TIMEOUT = "waitForTlockTimeout";
	/**
	 * Upper bound in milliseconds for the single wait on a tlocked descriptor before the one
	 * retry. initialize replaces the 3000 ms default with the waitForTlockTimeout parameter when
	 * that parses as a long.
	 */
	private long waitForTlockTimeout = 3000L; //in milliseconds

	/**
	 * Becomes true only when initialize itself creates and initializes a DB session; if a session
	 * already exists, for example from connect, it stays false.
	 */
	protected boolean initialized = false;


	/**
	 * Set by setParameters and read by getParameter, which dereferences it. Parameters must
	 * therefore be set before initialize or any getParameter call, or a NullPointerException
	 * results.
	 */
	private Hashtable parameters = null;
	/**
	 * Cached parent store. getDescriptorsHandler reads this field directly, so it relies on
	 * getParentStore having run, which every getDbHandler call does.
	 */
	private XParentStore parentStore = null;
	protected NamespaceAccessToken nsaToken = null;

	/*******************************************************************************************
	 * I M O N I T O R A B L E
	 *******************************************************************************************/

	protected String monName = null;
	protected IMonitorable monParent = null;
	protected List monChildren = new ArrayList();
	protected Monitor monitor = null;

	/*******************************************************************************************
	 * M E T H O D S
	 *******************************************************************************************/
	public boolean isInitialized() {
		return initialized;
	}


	/*--------------------------------------------------------------------------------------
	 * getParentStore
	 *--------------------------------------------------------------------------------------*/
	public XParentStore getParentStore() {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getParentStore");
		}
		if (parentStore == null) {
			// The namespace maps this store's scope to the store registered for it, which must be
			// an XParentStore or the cast throws ClassCastException. The result is cached only
			// when non-null, so a null lookup is repeated on the next call.
			parentStore = (XParentStore)namespace.getStore(scope);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getParentStore",parentStore);
		}
		return parentStore;
	}
	/*--------------------------------------------------------------------------------------
	 * getNamespace
	 *--------------------------------------------------------------------------------------
	 * retrieving method
	 *--------------------------------------------------------------------------------------*/
	public Namespace getNamespace() {
		return namespace;
	}

	/*--------------------------------------------------------------------------------------
	 * getScope
	 *--------------------------------------------------------------------------------------
	 * retrieving method
	 *--------------------------------------------------------------------------------------*/
	public Scope getScope() {
		return scope;
	}

	/*--------------------------------------------------------------------------------------
	 * getDbHandler
	 *--------------------------------------------------------------------------------------*/
	public XDbHandler getDbHandler() {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getDbHandler");
		}
		// Every DB access goes through the parent's handler, so connect, disconnect and
		// isConnected act on whatever session that handler holds.
		XDbHandler ret = getParentStore().getDbHandler();
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getDbHandler", ret);
		}
		return ret;
	}

	/*--------------------------------------------------------------------------------------
	 * setParameters
	 *--------------------------------------------------------------------------------------*/
	public void setParameters(Hashtable parameters)
		throws
			ServiceParameterErrorException,
			ServiceParameterMissingException {

		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "setParameters",new Object[] { parameters});
		}
		// The table is kept by reference and not copied, so later changes to it are seen by
		// getParameter.
		this.parameters = parameters;

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "setParameters");
		}
	}

	/*--------------------------------------------------------------------------------------
	 * connect
	 *--------------------------------------------------------------------------------------*/
	public synchronized void connect()
			throws
				ServiceConnectionFailedException {


		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "connect");
		}
		IDbSession dbs = null;

		// connect does nothing when a session already exists; a failure creating one is wrapped as
		// ServiceConnectionFailedException.
		if (getDbHandler().getDbSession() == null) {
			try {
				getDbHandler().createDbSession();
			}
			catch (XException xe) {
				throw new ServiceConnectionFailedException(this, xe);
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "connect");
		}
	}

	/*--------------------------------------------------------------------------------------
	 * disconnect
	 *--------------------------------------------------------------------------------------*/
	public void disconnect()
			throws
				ServiceDisconnectionFailedException {

		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "disconnect");
		}
		IDbSession dbs = null;

		dbs = getDbHandler().getDbSession();
		if (dbs != null) {
			try {
				// The rollback comes before the removal, so uncommitted work on the session is
				// discarded on disconnect. If the rollback throws, the session is not removed and
				// the failure is wrapped.
				dbs.rollback();
				getDbHandler().removeDbSession();
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(CLASSNAME, "disconnect", "Removed DB session");
				}
			}
			catch (XException xe) {
				throw new ServiceDisconnectionFailedException(this, xe);
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "disconnect");
		}
	}

	/*--------------------------------------------------------------------------------------
	 * initialize
	 *--------------------------------------------------------------------------------------*/
	public synchronized void initialize(NamespaceAccessToken nsaToken)
			throws
				ServiceInitializationFailedException {

		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "initialize", new Object[] { nsaToken != null ? nsaToken.getName() : null});
		}
		// The token is stored before the already-initialized check, so a second call replaces it
		// even though that call then fails.
		this.nsaToken = nsaToken;

		if (initialized) {
			throw new ServiceInitializationFailedException(this,"Already initialized");
		}

		// Only a newly created session is initialized here; an existing session is reused
		// untouched.
		IDbSession dbs = getDbHandler().getDbSession();
		if (dbs == null) {
			try {
				dbs = getDbHandler().createDbSession();
				dbs.initialize();
				initialized = true;
			}
			catch (XException xe) {
				throw new ServiceInitializationFailedException(this, xe);
			}
		}

		if (dbs instanceof XDbSession) {
			// Security setup applies only to XDbSession connections with a reported major version
			// of at least 3.1F whose taminoBase and database parameters have non-authenticated
			// access enabled. The XSecurity constructor does the work, and any exception from it
			// or from closing its connection aborts initialization.
			if ((((XDbSession)dbs).getTaminoMajorVersion() >= 3.1F) &&
					(XUtilDbSession.getNonAuthenticatedUserIsEnabled(getParameter("taminoBase"),
					getParameter("database")))) {
				try {
					XSecurity s = new XSecurity(getParameter("taminoBase"),
							getParameter("database"),
							getParameter("collection"));
					s.close();
				}
				catch (Exception e) {
					e.printStackTrace();
					throw new ServiceInitializationFailedException(this,e);
				}
			}
		}

		try {
			// A missing parameter gives null, which Long rejects with NumberFormatException just
			// as it rejects non-numeric text, so both cases keep the current timeout. A value of 0
			// makes the later wait unbounded until notified, and a negative value makes
			// Object.wait throw IllegalArgumentException.
			waitForTlockTimeout = new Long(getParameter(WAIT_FOR_TLOCK_TIMEOUT)).longValue();
		}
		catch (NumberFormatException nfe) {
			// keep the default timeout
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "initialize");
		}
	}

	/*--------------------------------------------------------------------------------------
	 * isConnected
	 *--------------------------------------------------------------------------------------*/
	public boolean isConnected()
			throws
				ServiceAccessException {

		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "isConnected");
		}

		boolean ret = false;

		IDbSession dbs = null;

		dbs = getDbHandler().getDbSession();
		// Connected means only that the handler currently holds a session; the session itself is
		// not probed.
		ret = (dbs != null);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "isConnected", new Boolean(ret));
		}
		return ret;
	}

	/*--------------------------------------------------------------------------------------
	 * cacheResults
	 *--------------------------------------------------------------------------------------*/
	public boolean cacheResults() {

		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "cacheResults");
		}
		// Always false, so results from this store are reported as not cacheable.
		boolean ret = false;


		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "cacheResults", new Boolean(ret));
		}
		return ret;
	}

	/*--------------------------------------------------------------------------------------
	 * getDescriptorsHandler
	 *--------------------------------------------------------------------------------------*/
	private IDescriptorsHandler getDescriptorsHandler() {
		// Uses the parentStore field without resolving it, so it throws NullPointerException
		// unless getParentStore has already run.
		return parentStore.getDescriptorsStore().descriptorsHandler;
	}


	/*--------------------------------------------------------------------------------------
	 * tlockDescriptors
	 *--------------------------------------------------------------------------------------*/
	public void tlockDescriptors(String objectUri)
		throws
			XException {
		// Fetches the descriptors with enlistment not forced and discards them, keeping only the
		// side effects of the handler's get and of the tlock wait and retry. Errors propagate as
		// XException.
		this.getDescriptors(objectUri, false);
	}


	/*--------------------------------------------------------------------------------------
	 * tlockDescriptors
	 *--------------------------------------------------------------------------------------*/
	public void tlockDescriptors(String objectUri, NodeRevisionDescriptor revisionDescriptor)
		throws
			XException {
		this.getDescriptors(objectUri, revisionDescriptor, false);
	}

	/*--------------------------------------------------------------------------------------
	 * getDescriptors
	 *--------------------------------------------------------------------------------------*/
	public IDescriptors getDescriptors(String objectUri, boolean forceStoreEnlistment)
			throws
				XException {

		return getDescriptors(objectUri, (NodeRevisionDescriptor)null, forceStoreEnlistment);
	}

	/*--------------------------------------------------------------------------------------
	 * getDescriptors
	 *--------------------------------------------------------------------------------------*/
	public IDescriptors getDescriptors(Uri uri)
		throws
			XException {
		// The enlistment flag passed on is the negation of the token's: a Uri without a SlideToken
		// yields true, and a token with forced enlistment yields false.
		return getDescriptors(String.valueOf(uri),
				!isForceStoreEnlistment(uri));
	}

	/*--------------------------------------------------------------------------------------
	 * getDescriptors
	 *--------------------------------------------------------------------------------------*/
	public IDescriptors getDescriptors(String objectUri, NodeRevisionDescriptor revisionDescriptor, boolean forceStoreEnlistment)
			throws
				XException {

		IDescriptors descriptors = null;


		try {
			// Exceptions from the handler other than the two caught below propagate unchanged.
			descriptors = getDescriptorsHandler().get(objectUri, revisionDescriptor, forceStoreEnlistment);
		}
		catch (XConcurrentModificationException xcme) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning(new StringBuffer().append("Get for write failed - object uri:").
						append(objectUri).
						append(" was changed by another thread since initial retrieve").
						toString());
			}
			throw xcme;
		}

		catch (XTLockedException e) {
			// The tlocked descriptors object is also the monitor the thread waits on. A notify or
			// notifyAll on that object ends the wait early; otherwise the thread waits the full
			// timeout.
			IDescriptors d = e.getDescriptors();

			/* wait a limited interval of time for the tlock to be removed
				bevor reading again (= enter sync block again) */

			if (logger.isLoggable(Level.WARNING)) {
				// The timeout is shown in whole seconds by integer division: the default 3000 ms
				// prints 3, and 2500 ms would print 2.
				logger.warning(new StringBuffer().append("Get for write has to wait for tlock - object uri:").
						append(objectUri).
						append(" is tlocked by:").
						append(d.getTlockedBy()).
						append(" at:").
						append(new Date(d.getTlockedAt())).
						append(" [timeout: ").
						append(waitForTlockTimeout/1000L).
						append(" sec]").
						toString());
			}

			long waitStart = System.currentTimeMillis();
			// An interrupt ends the wait early. Its stack trace is printed only when WARNING is
			// loggable, and the retry still follows.
			try { synchronized(d) { d.wait(waitForTlockTimeout); } } catch (InterruptedException ie) {
				if (logger.isLoggable(Level.WARNING)) {
					ie.printStackTrace();
				}
			}
			long waitStop = System.currentTimeMillis();

			try {
				// There is exactly one retry. If the object is still tlocked, the second
				// XTLockedException is logged and rethrown, so the total wait is bounded by one
				// timeout.
				descriptors = getDescriptorsHandler().get(objectUri, revisionDescriptor, forceStoreEnlistment);
			}
			catch (XTLockedException xtle) {
				IDescriptors d2 = xtle.getDescriptors();
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning(new StringBuffer().append("Get for write timed out - object uri:").
							append(objectUri).
							append(" is tlocked by:").
							append(d2.getTlockedBy()).
							append(" at:").
							append(new Date(d2.getTlockedAt())).
							toString());
				}
				throw xtle;
			}
		}

		// A null result is reported by printing a stack trace, but it is still returned to the
		// caller.
		if (descriptors == null) {
			(new Exception("Should never happen: result is null")).printStackTrace();
		}

		return descriptors;
	}

	public String toString() {
		return super.toString();
	}

	/*--------------------------------------------------------------------------------------
	 * getParameter
	 *--------------------------------------------------------------------------------------*/
	public String getParameter(String key) {
		String ret = null;
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getParameter", new Object[]{key});
		}

		// Returns null for an unknown key; a non-String value fails the cast with
		// ClassCastException.
		ret = (String)parameters.get(key);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getParameter", ret);
		}
		return ret;
	}

	public NamespaceAccessToken getNamespaceAccessToken() {
		return nsaToken;
	}


	/*******************************************************************************************
	 * I M O N I T O R A B L E
	 *******************************************************************************************/
	public String getMonName() { return monName; }
	public IMonitorable getMonParent() { return monParent; }
	public List getMonChildren() { return monChildren; }
	public IMonitor getMonitor() { return monitor; }

	/**
	 * No monitor properties are provided; every name yields null.
	 */
	public Object getMonProperty(String pName) { return null; }


	/**
	 * True only when the Uri carries a SlideToken that asks for forced store enlistment.
	 */
	protected boolean isForceStoreEnlistment(Uri uri) {

		SlideToken t = uri.getToken();

		if (t == null) {
			return false;
		}

		return t.isForceStoreEnlistment();
	}
}
