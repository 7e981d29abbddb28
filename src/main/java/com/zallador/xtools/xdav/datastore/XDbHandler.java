/*
 * Keeps at most one database session per calling thread for the store accessor given at
 * construction, and records usage counters and timers under a monitor. The constructor only stores
 * the accessor, so initialize must run before the counter and timer getters or getMonProperty
 * return anything useful; newXDbHandler does both steps. The first call to the public
 * createDbSession builds a shared admin session, makes sure the metadata and non-XML schemas
 * exist, and caches the collection's schema names that schemaExists later reads and extends. Each
 * session class is loaded by name, stored under the current thread, and given a back-reference to
 * this handler. removeDbSession drops the calling thread's entry, and cleanUp deregisters the
 * monitor.
 */
package com.zallador.xtools.xdav.datastore;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.store.ISlideAccessor;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.monitoring.IMonitor;
import com.zallador.xtools.xdav.util.monitoring.IMonitorable;
import com.zallador.xtools.xdav.util.monitoring.Monitor;
import com.zallador.xtools.xdav.util.monitoring.MonitoredCounter;
import com.zallador.xtools.xdav.util.monitoring.MonitoredTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class
XDbHandler
implements IMonitorable,
	   XGlobals
{

    /**
     * LOGNAME names the logger, and CLASSNAME is passed as the source class to every
     * entering/exiting trace.
     */
    private static final String LOGNAME = LoggerUtil.getThisClassName();
    private static final String CLASSNAME = (new ClassName(LOGNAME)).getPlainName();
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);

    /**
     * Loaded reflectively by name, so each class needs an accessible no-argument constructor and
     * must be castable to IDbSession (UTILDBSESSION also to XUtilDbSession).
     */
    private static final String DBSESSION = "com.zallador.xtools.xdav.datastore.XDbSession";
    private static final String UTILDBSESSION = "com.zallador.xtools.xdav.datastore.XUtilDbSession";

    /**
     * Keys looked up in the parentStore parameters; the collection value is the argument for every
     * schema check and creation here.
     */
    private static final String DATABASE = "database"; //database URL parameter key
    private static final String COLLECTION = "collection"; //collection URL parameter key

    /**
     * Keyed by Thread and holding that thread's IDbSession. Each thread only reads and writes its
     * own key, and an entry stays until that same thread calls removeDbSession.
     */
    private Map sessions = Collections.synchronizedMap(new HashMap());
    /**
     * Created lazily by the first public createDbSession and shared by all threads; it is never
     * put into sessions, so it does not count as any thread's session.
     */
    XUtilDbSession adminDbSession = null;

    /**
     * Supplies every configuration value read here (collection, dbSessionClass,
     * autoCreateXmlSchema and the URL parts).
     */
    ISlideAccessor parentStore = null;
    /**
     * Null until the first public createDbSession fills it, so schemaExists called before that
     * throws NullPointerException; schemaExists adds any schema it creates.
     */
    private Set contentDoctypes = null;
    /**
     * Set only by initialize; it stays false until initialize runs.
     */
    private boolean autoCreateXmlSchema;

    /**
     * Monitoring attributes for recording actively used features.
     */


    //needed for IMonitorable implementation
    protected String monName = null;
    /**
     * Back the IMonitorable getters; monChildren is never filled in this class.
     */
    protected IMonitorable monParent = null;
    protected List monChildren = new ArrayList();

    //refs to monitor and its counters and timers
    protected Monitor monitor = null;
    /**
     * All counters and timers stay null until initialize, so the package getters below return null
     * when called before it.
     */
    protected MonitoredCounter createContentCounter = null;
    protected MonitoredCounter readContentCounter = null;
    protected MonitoredCounter updateContentCounter = null;
    protected MonitoredCounter deleteContentCounter = null;

    protected MonitoredTimer createContentTimer = null;
    protected MonitoredTimer readContentTimer = null;
    protected MonitoredTimer updateContentTimer = null;
    protected MonitoredTimer deleteContentTimer = null;

    protected MonitoredCounter createDescriptorsCounter = null;
    protected MonitoredCounter readDescriptorsCounter = null;
    protected MonitoredCounter updateDescriptorsCounter = null;
    protected MonitoredCounter deleteDescriptorsCounter = null;

    protected MonitoredTimer createDescriptorsTimer = null;
    protected MonitoredTimer readDescriptorsTimer = null;
    protected MonitoredTimer updateDescriptorsTimer = null;
    protected MonitoredTimer deleteDescriptorsTimer = null;

    protected MonitoredCounter commitCounter = null;
    protected MonitoredCounter rollbackCounter = null;

    protected MonitoredTimer commitTimer = null;
    protected MonitoredTimer rollbackTimer = null;

    //package getters
    MonitoredCounter createContentCounter() {return createContentCounter;}
    MonitoredCounter readContentCounter() {return readContentCounter;}
    MonitoredCounter updateContentCounter() {return updateContentCounter;}
    MonitoredCounter deleteContentCounter() {return deleteContentCounter;}

    MonitoredTimer createContentTimer() {return createContentTimer;}
    MonitoredTimer readContentTimer() {return readContentTimer;}
    MonitoredTimer updateContentTimer() {return updateContentTimer;}
    MonitoredTimer deleteContentTimer() {return deleteContentTimer;}

    MonitoredCounter createDescriptorsCounter() {return createDescriptorsCounter;}
    MonitoredCounter readDescriptorsCounter() {return readDescriptorsCounter;}
    MonitoredCounter updateDescriptorsCounter() {return updateDescriptorsCounter;}
    MonitoredCounter deleteDescriptorsCounter() {return deleteDescriptorsCounter;}

    MonitoredTimer createDescriptorsTimer() {return createDescriptorsTimer;}
    MonitoredTimer readDescriptorsTimer() {return readDescriptorsTimer;}
    MonitoredTimer updateDescriptorsTimer() {return updateDescriptorsTimer;}
    MonitoredTimer deleteDescriptorsTimer() {return deleteDescriptorsTimer;}

    MonitoredCounter commitCounter() {return commitCounter;}
    MonitoredCounter rollbackCounter() {return rollbackCounter;}

    MonitoredTimer commitTimer() {return commitTimer;}
    MonitoredTimer rollbackTimer() {return rollbackTimer;}



    //names of monitored properties, counters and timers
    private static final String SESSIONS = "Concurrent sessions [#]";
    /**
     * Each string is both the display name and the lookup key given to the monitor; getMonProperty
     * compares against SESSIONS and TAMINO_URL, so renaming either changes what it answers to.
     */
    private static final String TAMINO_URL = "Tamino URL";
    private static final String CREATE_CONTENT_COUNTER = "Create content [#]";
    private static final String READ_CONTENT_COUNTER = "Read content [#]";
    private static final String UPDATE_CONTENT_COUNTER = "Update content [#]";
    private static final String DELETE_CONTENT_COUNTER = "Delete content [#]";
    private static final String CREATE_CONTENT_TIMER = "Create content [ms]";
    private static final String READ_CONTENT_TIMER = "Read content [ms]";
    private static final String UPDATE_CONTENT_TIMER = "Update content [ms]";
    private static final String DELETE_CONTENT_TIMER = "Delete content [ms]";
    private static final String CREATE_DESCRIPTORS_COUNTER = "Create descriptors [#]";
    private static final String READ_DESCRIPTORS_COUNTER = "Read descriptors [#]";
    private static final String UPDATE_DESCRIPTORS_COUNTER = "Update descriptors [#]";
    private static final String DELETE_DESCRIPTORS_COUNTER = "Delete descriptors [#]";
    private static final String CREATE_DESCRIPTORS_TIMER = "Create descriptors [ms]";
    private static final String READ_DESCRIPTORS_TIMER = "Read descriptors [ms]";
    private static final String UPDATE_DESCRIPTORS_TIMER = "Update descriptors [ms]";
    private static final String DELETE_DESCRIPTORS_TIMER = "Delete descriptors [ms]";
    private static final String COMMIT_COUNTER = "Commit [#]";
    private static final String ROLLBACK_COUNTER = "Rollback [#]";
    private static final String COMMIT_TIMER = "Commit [ms]";
    private static final String ROLLBACK_TIMER = "Rollback [ms]";


    /*
     * Creates a Tamino DbSession using the specified classname.
     * The implementation to be instantiated must implement IDbSession.
     * @param className The name of the class to instantiate
     * @return database session
     * @throws IllegalStateException if there is already a database session
     * associated with the calling thread
     */
    private IDbSession
    createDbSession(String className)
    throws XException
    {

	if (logger.isLoggable(Level.FINE)) {
	    logger.entering(CLASSNAME, "createDbSession", new Object[] {parentStore});
	}

        IDbSession dbSession = null;
	// Thrown before the try block, so it reaches the caller as IllegalStateException rather than
	// wrapped in XException.
	if (sessions.containsKey(Thread.currentThread())) {
	    throw new IllegalStateException("DB Session already exists");
	}

	try {
	    // Any failure here (unknown class, no usable constructor, wrong type, or an error from
	    // setParameter) is wrapped in XException.
	    dbSession = (IDbSession)Class.forName(className).newInstance();

	    dbSession.setParameter(parentStore);

	    // Registered only after setParameter succeeded, so a failed creation leaves no entry
	    // behind and the thread may try again.
	    sessions.put(Thread.currentThread(), dbSession);
	}
	catch (Exception e) {
	    throw new XException(e);
	}

	if (logger.isLoggable(Level.FINE)) {
	    logger.exiting(CLASSNAME, "createDbSession");
	}
	return dbSession;
    }


    /**
     * Creates a database admin session
     */
    private XUtilDbSession
    createAdminDbSession()
    throws XException
    {

	XUtilDbSession utilDbSession = null;

	try {
	    // Unlike createDbSession(String), nothing is stored in sessions, so building the admin
	    // session neither uses nor blocks the calling thread's slot.
	    utilDbSession = (XUtilDbSession)Class.forName(UTILDBSESSION).newInstance();

	    utilDbSession.setParameter(parentStore);
	}
	catch (Exception e) {
	    throw new XException(e);
	}

	return utilDbSession;
    }



    /**
     * Constructs XDbHandler using explicit Tamino base, db and collection.
     */
    public
    XDbHandler(String baseUrl,
	       String dbName,
	       String collName)
    {
	// Wraps the three values in a parameter object and delegates; initialize is not called, so the
	// caller must call it.
	this(new TaminoParameters(baseUrl, dbName, collName));
    }


    /**
     * Creates a new XDbHandler instance and initializes it.
     */
    static public XDbHandler
    newXDbHandler(String     taminoBase,
		  String     database,
		  String     collection,
		  String     dbSessionClass,
		  boolean    allowNonXML,
		  boolean    autoCreateXmlSchema)
    {

	TaminoParameters param =
	    new TaminoParameters(taminoBase, database, collection);

	// Values are stored as strings; the booleans become "true" or "false", which initialize reads
	// back for autoCreateXmlSchema. allowNonXML is not read anywhere in this class.
	param.setParameter("dbSessionClass", dbSessionClass);
	param.setParameter("allowNonXML", new Boolean(allowNonXML).toString());
	param.setParameter("autoCreateXmlSchema",
			   new Boolean(autoCreateXmlSchema).toString());

	XDbHandler result = new XDbHandler(param);
	// Called here so the returned handler has its monitor, counters and autoCreateXmlSchema flag
	// already set up.
	result.initialize();

	return result;
    }



    /**
     * Constructs XDbHandler using parent accessor.
     */
    public
    XDbHandler(ISlideAccessor param)
    {
	if (logger.isLoggable(Level.FINE)) {
	    logger.entering(CLASSNAME, "<init>", new Object[] {param});
	}

	this.parentStore = param;

	if (logger.isLoggable(Level.FINE)) {
	    logger.exiting(CLASSNAME, "<init>");
	}

    }


    /**
     * Post constructor method. Sets up monitoring and reads the
     * autoCreateXmlSchema option.
     */
    public void
    initialize()
    {
	if (logger.isLoggable(Level.FINE)) {
	    logger.entering(CLASSNAME, "initialize");
	}

	//init monitor
	this.monName = "DatabaseHandler";

	// Only an IMonitorable accessor can serve as monitor parent; otherwise this handler has no
	// parent.
	if (this.parentStore instanceof IMonitorable) {
	    this.monParent = (IMonitorable)this.parentStore;
	}
	else   {
	    this.monParent = null;
	}
	// monName and monParent are assigned first so they are already in place when this object is
	// handed to Monitor.getMonitor.
	this.monitor = Monitor.getMonitor(this);

	this.monitor.registerProperty(TAMINO_URL);
	this.monitor.registerProperty(SESSIONS);

	/**
	 * Determines the option on whether to update the Schema automatically
	 */
	String autoCreate = parentStore.getParameter("autoCreateXmlSchema");
	// A missing parameter means true; otherwise only a case-insensitive "true" counts, so "TRUE"
	// gives true while "yes" or "1" give false.
	autoCreateXmlSchema = (autoCreate == null) ? true :
	    autoCreate.equalsIgnoreCase("true");


	this.createContentCounter = this.monitor.getCounter(CREATE_CONTENT_COUNTER);
	this.createContentTimer = this.monitor.getTimer(CREATE_CONTENT_TIMER);

	this.readContentCounter = this.monitor.getCounter(READ_CONTENT_COUNTER);
	this.readContentTimer = this.monitor.getTimer(READ_CONTENT_TIMER);

	this.updateContentCounter = this.monitor.getCounter(UPDATE_CONTENT_COUNTER);
	this.updateContentTimer = this.monitor.getTimer(UPDATE_CONTENT_TIMER);

	this.deleteContentCounter = this.monitor.getCounter(DELETE_CONTENT_COUNTER);
	this.deleteContentTimer = this.monitor.getTimer(DELETE_CONTENT_TIMER);

	this.createDescriptorsCounter = this.monitor.getCounter(CREATE_DESCRIPTORS_COUNTER);
	this.createDescriptorsTimer = this.monitor.getTimer(CREATE_DESCRIPTORS_TIMER);

	this.readDescriptorsCounter = this.monitor.getCounter(READ_DESCRIPTORS_COUNTER);
	this.readDescriptorsTimer = this.monitor.getTimer(READ_DESCRIPTORS_TIMER);

	this.updateDescriptorsCounter = this.monitor.getCounter(UPDATE_DESCRIPTORS_COUNTER);
	this.updateDescriptorsTimer = this.monitor.getTimer(UPDATE_DESCRIPTORS_TIMER);

	this.deleteDescriptorsCounter = this.monitor.getCounter(DELETE_DESCRIPTORS_COUNTER);
	this.deleteDescriptorsTimer = this.monitor.getTimer(DELETE_DESCRIPTORS_TIMER);

	this.commitCounter = this.monitor.getCounter(COMMIT_COUNTER);
	this.commitTimer = this.monitor.getTimer(COMMIT_TIMER);

	this.rollbackCounter = this.monitor.getCounter(ROLLBACK_COUNTER);
	this.rollbackTimer = this.monitor.getTimer(ROLLBACK_TIMER);

	if (logger.isLoggable(Level.FINE)) {
	    logger.exiting(CLASSNAME, "initialize");
	}

    }


    public void
    cleanUp()
    {
	// Only undoes the registration made in initialize; sessions in the map are left untouched.
	Monitor.deregister(this);
    }



    /**
     * Returns the database session associated with the calling thread or null
     * if none.
     */
    public IDbSession
    getDbSession()
    {
	// Returns null both for a thread that never created a session and after removeDbSession.
	return (IDbSession)sessions.get(Thread.currentThread());
    }

    /**
     * Create a database session.
     * Only one session per thread is allowed.
     * @return database session
     * @throws IllegalStateException if there is already a database session
     * associated with the calling thread
     */
    public IDbSession
    createDbSession()
    throws XException
    {
	if (logger.isLoggable(Level.FINE) ) {
	    logger.entering(CLASSNAME, "createDbSession");
	}

	//lazy init of the admin session and the known content doctypes
	synchronized (this) {
	if (adminDbSession == null) {
	    // The admin session must exist before checkEnabled, which uses it. checkEnabled also runs
	    // before the names are read, so a newly created xdav_nonXML schema is already in the
	    // cached set.
	    String collection = parentStore.getParameter(COLLECTION);
	    adminDbSession = createAdminDbSession();
	    checkEnabled(collection);
	    contentDoctypes = adminDbSession.getSchemaNames(collection);
	}
	}

	//session class from the parameters, default XDbSession
	String dbSessionClass = parentStore.getParameter("dbSessionClass");
	// With no dbSessionClass parameter, the default DBSESSION class is used; a configured name
	// must meet the same constructor and type rules.
	if (dbSessionClass == null) {
	    dbSessionClass = DBSESSION;
	}

	//and here's where the session is created for real...
	IDbSession dbSession = createDbSession(dbSessionClass);
	// Done after the session is registered; if this call throws, the thread's entry stays in
	// sessions.
	dbSession.setDbHandler(this);

	if (logger.isLoggable(Level.FINE) ) {
	    logger.exiting(CLASSNAME, "createDbSession", dbSession);
	}

	return dbSession;
    }

    /**
     * Creates a new utility DbSession for administrative functionality.
     * @return XUtilDbSession object.
     * @throws XException
     */
     public XUtilDbSession
    createUtilDbSession()
    throws XException
    {
	if (logger.isLoggable(Level.FINE) ) {
	    logger.entering(CLASSNAME, "createUtilDbSession");
	}

	// Uses the calling thread's single slot, so a thread cannot hold this and a regular session at
	// once. It also skips the lazy admin setup, so contentDoctypes stays null if no regular
	// session was ever created.
	XUtilDbSession session = (XUtilDbSession)createDbSession(UTILDBSESSION);
	session.setDbHandler(this);
	if (logger.isLoggable(Level.FINE) ) {
	    logger.exiting(CLASSNAME, "createUtilDbSession", session);
	}
	return session;
    }


    /**
     * Check that there are schemas enabled in case this is the first
     * time XDAV connected to Tamino in the current configuration.
     * If enabling fails any schema which has already been enabled
     * will remain enabled.
     */
    synchronized void
    checkEnabled(String collection)
    throws XException
    {
	if (logger.isLoggable(Level.FINE) ) {
	    logger.entering(CLASSNAME, "checkEnabled", new Object[] {collection});
	}

	// First, check that metadata types are enabled
	Set docTypes = adminDbSession.getSchemaNames("xdav:metadata");
	if (!docTypes.contains(collection)) {
	    adminDbSession.createMetaDataSchema(collection);
	}

	// Second, enable xdav_nonXML if necessary
	docTypes = adminDbSession.getSchemaNames(collection);
	// The non-XML schema is then checked within the collection itself. Each step is independent,
	// so if the second fails, the first step's result stays in place.
	if (!docTypes.contains("xdav_nonXML")) {
	    adminDbSession.createNonXMLSchema(collection);
	}
	if (logger.isLoggable(Level.FINE) ) {
	    logger.exiting(CLASSNAME, "checkEnabled");
	}
    }


    /**
     * Check that the desired XML schema is enabled. If the configuration
     * directive autoCreateXmlSchema is true, then this function attempts
     * to automatically enable a missing XML Schema. Since this method is
     * synchronized, only one thread can invoke it at a time.
     */
    synchronized boolean
    schemaExists(String entryName)
    throws XException
    {
	boolean schemaFound = false;
	// Returns false only when the schema is missing and auto-creation is off. For example, an
	// uncached "invoice" with auto-creation on creates the schema in the configured collection,
	// caches it and returns true, and later calls hit the cache; if creation throws, nothing is
	// cached.
	if (contentDoctypes.contains(entryName)) {
	    schemaFound = true;
	} else if (autoCreateXmlSchema) {
	    adminDbSession.createContentSchema(parentStore.getParameter(COLLECTION), entryName);
	    contentDoctypes.add(entryName);
	    schemaFound = true;
	}
	return schemaFound;
    }

    /**
     * Remove a database session.
     * @return database session if there was one, else null
     */
    public IDbSession
    removeDbSession()
    throws XException
    {
	if (logger.isLoggable(Level.FINE) ) {
	    logger.entering(CLASSNAME, "removeDbSession");
	}

	// Only removes the map entry; the session itself is not closed or otherwise changed, and null
	// comes back when the thread had none.
	IDbSession dbSession = (IDbSession)sessions.remove(Thread.currentThread());

	if (logger.isLoggable(Level.FINE) ) {
	    logger.exiting(CLASSNAME, "removeDbSession", dbSession);
	}

	return dbSession;
    }




/*
** IMONITORABLE METHODS
*/

    public String
    getMonName()
    {
	// Fixed to "DatabaseHandler" by initialize and null before it.
	return this.monName;
    }


    public IMonitorable
    getMonParent()
    {
	// Null when the accessor is not IMonitorable or before initialize.
	return this.monParent;
    }

    public List
    getMonChildren()
    {
	// The live list, not a copy; it stays empty here.
	return this.monChildren;
    }

    public IMonitor
    getMonitor()
    {
	// Null until initialize.
	return this.monitor;
    }

    /**
     * Reports monitorable properties and content on demand.
     *
     * @param propertyName One of the supported properties
     */
    public Object
    getMonProperty(String propertyName)
    {
	// Any property name other than the two registered in initialize yields null.
	String result = null;
	StringBuffer sbuf = null;

	if (SESSIONS.equals(propertyName)) {
	    // Counts every thread-registered session, util sessions included; the shared admin session
	    // is never counted.
	    result = String.valueOf(sessions.size());
	}
	else if (TAMINO_URL.equals(propertyName)) {
	    sbuf = new StringBuffer();
	    // Joins base, database and collection with slashes, e.g. base B, database D and collection
	    // C give "B/D/C". A missing parameter appears as the text "null", since StringBuffer
	    // appends null that way.
	    sbuf.append(parentStore.getParameter("taminoBase"));
	    sbuf.append("/");
	    sbuf.append(parentStore.getParameter(DATABASE));
	    sbuf.append("/");
	    sbuf.append(parentStore.getParameter(COLLECTION));
	    result = sbuf.toString();
	}

	return result;

    }


}
