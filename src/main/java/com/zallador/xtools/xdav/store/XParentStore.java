/*
 * Adapts a Slide StandardStore so that its content and descriptor child stores share one database
 * handler, one monitoring entry and one repair-mode switch. The constructor creates the
 * XDbHandler. initialize then sets up monitoring, starts the handler and lets the superclass start
 * the child stores. If that start fails, every store role is given to a single XUnavailableStore.
 * The last step clears any repair-mode token left for this store in the repairer store.
 * setParameters keeps the configuration table, which getParameter and getMonProperty read later,
 * so it is expected to run before initialize.
 */
package com.zallador.xtools.xdav.store;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.datastore.XDbHandler;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.XAdministrationStore;
import com.zallador.xtools.xdav.util.XUnavailableStore;
import com.zallador.xtools.xdav.util.monitoring.IMonitor;
import com.zallador.xtools.xdav.util.monitoring.IMonitorable;
import com.zallador.xtools.xdav.util.monitoring.Monitor;
import com.zallador.xtools.xdav.util.monitoring.MonitoredCounter;
import com.zallador.xtools.xdav.util.monitoring.MonitoredTimer;
import com.zallador.xtools.xdav.util.repairer.XRepairerStore;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.slide.common.Namespace;
import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.Scope;
import org.apache.slide.common.Service;
import org.apache.slide.common.ServiceInitializationFailedException;
import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;
import org.apache.slide.store.StandardStore;

/**
 * Central store class that aggregates content store, node store,  and data base interface.<br>
 * Prerequisite for {@link XContentStore} and {@link XDescriptorsStore}.<br>
 * Performance measurement is done in ms.
 * 
 */
public class XParentStore extends StandardStore
        implements ISlideAccessor, IMonitorable, XGlobals {

    private static final String LOGNAME = LoggerUtil.getThisClassName();
    private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
    /**
     * Entry and exit tracing in every method is guarded by a FINE level check, so the argument
     * arrays and boxed values are built only when tracing is on.
     */
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);
    /**
     * These two names are registered as monitor properties in initialize, and getMonProperty
     * matches on them to compute their values.
     */
    private static final String TAMINO_URL = "Tamino URL";
    private static final String REPAIR_MODE = "Repair mode";
    /**
     * Each counter or timer name is looked up on the monitor in initialize, and the result is kept
     * in the matching protected field below.
     */
    private static final String CREATE_CONTENT_COUNTER = "Create content [#]";
    private static final String CREATE_CONTENT_TIMER = "Create content [ms]";
    private static final String RETRIEVE_CONTENT_COUNTER = "Retrieve content [#]";
    private static final String RETRIEVE_CONTENT_TIMER = "Retrieve content [ms]";
    private static final String STORE_CONTENT_COUNTER = "Store content [#]";
    private static final String STORE_CONTENT_TIMER = "Store content [ms]";
    private static final String REMOVE_CONTENT_COUNTER = "Remove content [#]";
    private static final String REMOVE_CONTENT_TIMER = "Remove content [ms]";
    private static final String CREATE_OBJ_COUNTER = "Create object [#]";
    private static final String CREATE_OBJ_TIMER = "Create object [ms]";
    private static final String RETRIEVE_OBJ_COUNTER = "Retrieve object [#]";
    private static final String RETRIEVE_OBJ_TIMER = "Retrieve object [ms]";
    private static final String STORE_OBJ_COUNTER = "Store object [#]";
    private static final String STORE_OBJ_TIMER = "Store object [ms]";
    private static final String REMOVE_OBJ_COUNTER = "Remove object [#]";
    private static final String REMOVE_OBJ_TIMER = "Remove object [ms]";
    private static final String PREPARE_COUNTER = "Prepare [#]";
    private static final String PREPARE_TIMER = "Prepare [ms]";
    private static final String COMMIT_COUNTER = "Commit [#]";
    private static final String COMMIT_TIMER = "Commit [ms]";
    private static final String ROLLBACK_COUNTER = "Rollback [#]";
    private static final String ROLLBACK_TIMER = "Rollback [ms]";
    /**
     * Set to true before the superclass initialization runs, so it stays true even when the child
     * stores are replaced after a failure, and any second initialize call is rejected.
     */
    protected boolean initialized = false;
    /**
     * Null until setParameters runs; getParameter and the fallback path in initialize both read
     * this table.
     */
    private Hashtable parameters = null;
    protected NamespaceAccessToken nsaToken = null;
    /**
     * Package-private and created once per store in the constructor; it is started only later,
     * inside initialize.
     */
    XDbHandler dbHandler = null;
    protected String monName = null;
    protected IMonitorable monParent = null;
    /**
     * Filled in initialize with the content store, node store and db handler as they are at that
     * moment; replacing a store later does not change this list.
     */
    protected List monChildren = new ArrayList();
    /**
     * Null until initialize runs, as are the counter and timer fields below.
     */
    protected Monitor monitor = null;
    /**
     * Changed only by setRepairMode and releaseRepairMode; getMonProperty reports it.
     */
    private boolean repairMode;
    /**
     * The counters and timers are protected, so subclasses can reach them; they hold whatever the
     * monitor returned for each name constant.
     */
    protected MonitoredCounter retrieveContentCounter = null;
    protected MonitoredTimer retrieveContentTimer = null;
    protected MonitoredCounter storeContentCounter = null;
    protected MonitoredTimer storeContentTimer = null;
    protected MonitoredCounter createContentCounter = null;
    protected MonitoredTimer createContentTimer = null;
    protected MonitoredCounter removeContentCounter = null;
    protected MonitoredTimer removeContentTimer = null;
    protected MonitoredCounter createObjectCounter = null;
    protected MonitoredTimer createObjectTimer = null;
    protected MonitoredCounter retrieveObjectCounter = null;
    protected MonitoredTimer retrieveObjectTimer = null;
    protected MonitoredCounter storeObjectCounter = null;
    protected MonitoredTimer storeObjectTimer = null;
    protected MonitoredCounter removeObjectCounter = null;
    protected MonitoredTimer removeObjectTimer = null;
    protected MonitoredCounter prepareCounter = null;
    protected MonitoredTimer prepareTimer = null;
    protected MonitoredCounter commitCounter = null;
    protected MonitoredTimer commitTimer = null;
    protected MonitoredCounter rollbackCounter = null;
    protected MonitoredTimer rollbackTimer = null;
    
    
    
    /**
     * Instantiates the <b>XParentStore</b> and creates the Tamino interface {@link XDbHandler}.
     */
    public XParentStore() {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "<init>");
        }

        // The handler gets this store at construction, but it is not initialized until initialize
        // calls dbHandler.initialize().
        dbHandler = new XDbHandler(this);
        
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "<init>");
        }
    }

    
    
    /**
     * Tells whether parent store initialization was successful.
     * 
     * @return
     *     true if initialized successfully,
     *     false otherwise
     */
    public boolean isInitialized() {
        return initialized;
    }

    
    
    
    /**
     * Returns the namespace field inherited from the Slide service base class, which is not set
     * until the superclass assigns it.
     */
    public Namespace getNamespace() {
        return namespace;
    }

    
    
    public Scope getScope() {
        return scope;
    }

    
    
    /**
     * Returns the child store {@link XContentStore}.
     * 
     * @return the child store that handles content
     * 
     * @see com.zallador.xtools.xdav.store.XContentStore
     */
    public XContentStore getContentStore() {
        // The cast holds only when the configured content store is an XContentStore; any other
        // store type causes a ClassCastException here.
        return (XContentStore) contentStore;
    }

    
    
    /**
     * Returns the child store {@link XDescriptorsStore}.
     * 
     * @return the child store that handles descriptors
     * 
     * @see com.zallador.xtools.xdav.store.XDescriptorsStore
     */
    public XDescriptorsStore getDescriptorsStore() {
        // Same rule as getContentStore: the inherited node store must be an XDescriptorsStore, or
        // the cast throws.
        return (XDescriptorsStore) nodeStore;
    }

    
    
    /**
     * @return
     *     	<b>true</b> if the store is in repair mode,<br>
     *     	<b>false</b> otherwise
     * 
     */
    public boolean isInRepairMode() {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "isInRepairMode");
        }

        // The local copy only feeds the exit trace; it holds the same value as the field.
        boolean repairMode = this.repairMode;
        
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "isInRepairMode", new Boolean(repairMode));
        }
        return repairMode;
    }

    
    
    /**
     * Puts the descriptors store and the content store into repair mode.
     *    
     * @throws XException
     */
    public void setRepairMode(int files, long time) throws XException {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "setRepairMode",
                            new Object[] {new Integer(files), new Long(time)});
        }
        
        // The descriptors store switches first, then the content store. The flag is set only after
        // both calls return, so an XException from the content store leaves the flag false even
        // though the descriptors store has already switched.
        getDescriptorsStore().setRepairMode(files, time);
        getContentStore().setRepairMode(files, time);
        repairMode = true;

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "setRepairMode");
		}
    }

    
    
    /**
     * Releases the repair mode of the descriptors store and the content store.
     * 
     * @throws XException
     */
    public void releaseRepairMode() throws XException {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "releaseRepairMode");
        }               
        
        // Release runs in the same order as setRepairMode, and the flag is cleared only after both
        // child calls succeed.
        getDescriptorsStore().releaseRepairMode();
        getContentStore().releaseRepairMode();
        repairMode = false;
            
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "releaseRepairMode");
		}
    }

    
    /**
     * Returns the database handler instance of this parent store.<br> 
     *    
     * @return the {@link XDbHandler}
     */
    public XDbHandler getDbHandler() {
        return dbHandler;
    }
    
    
    
    /**
     * Initializes the parent and child stores ({@link XContentStore} and
     * {@link XDescriptorsStore}).<br>
     * If the initialization of the stores is not successful, they are superseded 
     * with the {@link XUnavailableStore}.<br>  
     * Registers and initializes the counters and timers of performance measurement
     * with the {@link com.zallador.xtools.xdav.util.monitoring.Monitor} service
     * for content, object and transaction operations.<br>
     * Removes a repair mode token of this store, if one exists.
     * 
     * @param nsaToken
     *     the namespace access token required to access the Namespace object
     * 
     * @throws ServiceInitializationFailedException
     *      if the XParentStore has been initialized already
     */
    
    public void initialize(NamespaceAccessToken nsaToken)
            throws ServiceInitializationFailedException {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "initialize",
                            new Object[] {nsaToken});
        }

        // A second call fails at once, before any monitor or handler state is touched again.
        if (initialized)
            throw new ServiceInitializationFailedException(this,
                    "Already initialized");

        this.nsaToken = nsaToken;

        // The service name doubles as the monitoring name and is also the key for the repair-mode
        // token removed at the end.
        monName = super.getName();
        monChildren.add(contentStore);
        monChildren.add(nodeStore);
        monChildren.add(dbHandler); 
        
        // monName and the child list are already filled when this object is handed to the monitor,
        // so getMonName and getMonChildren return them from that point on.
        monitor = Monitor.getMonitor(this);

        // Configuration characteristics 
        monitor.registerProperty(TAMINO_URL);
        // Values for these properties are not stored anywhere; getMonProperty computes them each
        // time it is asked.
        monitor.registerProperty(REPAIR_MODE);
        
        // Content counters and timers
		this.createContentCounter = monitor.getCounter(CREATE_CONTENT_COUNTER);
		this.createContentTimer = monitor.getTimer(CREATE_CONTENT_TIMER);
		this.retrieveContentCounter = monitor.getCounter(RETRIEVE_CONTENT_COUNTER);
		this.retrieveContentTimer = monitor.getTimer(RETRIEVE_CONTENT_TIMER);
		this.storeContentCounter = monitor.getCounter(STORE_CONTENT_COUNTER);
		this.storeContentTimer = monitor.getTimer(STORE_CONTENT_TIMER);
		this.removeContentCounter = monitor.getCounter(REMOVE_CONTENT_COUNTER);
		this.removeContentTimer = monitor.getTimer(REMOVE_CONTENT_TIMER);
		// Object counters and timers
		this.createObjectCounter = monitor.getCounter(CREATE_OBJ_COUNTER);
		this.createObjectTimer = monitor.getTimer(CREATE_OBJ_TIMER);
		this.retrieveObjectCounter = monitor.getCounter(RETRIEVE_OBJ_COUNTER);
		this.retrieveObjectTimer = monitor.getTimer(RETRIEVE_OBJ_TIMER);
		this.storeObjectCounter = monitor.getCounter(STORE_OBJ_COUNTER);
		this.storeObjectTimer = monitor.getTimer(STORE_OBJ_TIMER);
		this.removeObjectCounter = monitor.getCounter(REMOVE_OBJ_COUNTER);
		this.removeObjectTimer = monitor.getTimer(REMOVE_OBJ_TIMER);
		// Transaction counters and timers
		this.prepareCounter = monitor.getCounter(PREPARE_COUNTER);
		this.prepareTimer = monitor.getTimer(PREPARE_TIMER);
		this.commitCounter = monitor.getCounter(COMMIT_COUNTER);
		this.commitTimer = monitor.getTimer(COMMIT_TIMER);
		this.rollbackCounter = monitor.getCounter(ROLLBACK_COUNTER); 
		this.rollbackTimer = monitor.getTimer(ROLLBACK_TIMER);
        
        // The database handler starts before the child stores, so it is already initialized when
        // the superclass initializes them.
        dbHandler.initialize();

        // Set ahead of the superclass call on purpose: the fallback path below still counts as an
        // initialized store.
        initialized = true;
        
        try {
        	super.initialize(nsaToken);
        }
        catch (ServiceInitializationFailedException e) {
        	if (logger.isLoggable(Level.WARNING))
		    	logger.warning("Store "+getName()+" could not be initialized. Reason: "+e.getMessage());        	
        	// Emptying the resource managers keeps the failed child stores out of the store's
        	// resource manager list.
        	resourceManagers = new Service[0];
        	// One instance takes all six store roles and carries the failure message from the
        	// original exception.
        	XUnavailableStore unavailableStore = new XUnavailableStore(e.getMessage());
            setNodeStore(unavailableStore);
            setSecurityStore(unavailableStore);
            setLockStore(unavailableStore);
            setRevisionDescriptorsStore(unavailableStore);
            setRevisionDescriptorStore(unavailableStore);
            setContentStore(unavailableStore);
        	// The replacement store is set up by hand with the same token, scope, namespace and
        	// parameters, because the superclass initialization has already failed and will not do
        	// it.
        	unavailableStore.initialize(nsaToken);
        	unavailableStore.setScope(scope);
        	unavailableStore.setNamespace(namespace);
            try {
				// Parameter errors are ignored here so that the fallback store is always put in
				// place; parameters is null if setParameters never ran.
				unavailableStore.setParameters(parameters);
			} catch (ServiceParameterErrorException e2) {
			} catch (ServiceParameterMissingException e2) {
			}
        };
        
        // The store at scope /administration/repairer must be an XAdministrationStore, or the cast
        // throws. When it is missing or not initialized, the token cleanup is skipped.
        XAdministrationStore adminStore = (XAdministrationStore) namespace.getStore(new Scope("/administration/repairer"));
        if (adminStore!=null && adminStore.isInitialized()) {
        	XRepairerStore repairerStore = (XRepairerStore) adminStore.getChildStore();
        	// A token named after this store is removed only if one exists, so a fresh start never
        	// leaves this store marked as being in repair mode.
        	if (repairerStore.existsRepairModeToken(getName()))
            	repairerStore.removeRepairModeToken(getName());
        }
                        
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "initialize");
		}
    }

    
    
    public void setParameters(Hashtable parameters)
            throws ServiceParameterErrorException,
                   ServiceParameterMissingException {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "setParameters",
                            new Object[] {parameters});
        }
        
        // The superclass checks the table first; if it throws, the local copy keeps its previous
        // value.
        super.setParameters(parameters);
        this.parameters = parameters;
        
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "setParameters");
		}
    }

    
    
    /**
     * Returns the value assigned to the specified parameter, if any.
     * 
     * @param key
     *      the parameter identifier
     * 
     * @return value of the parameter specified
     * 
     * @see org.apache.slide.common.Service#getParameter(java.lang.String)
     */
    public String getParameter(String key) {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "getParameter",
                            new Object[] {key});
        }

        // Needs setParameters to have run first, because the table is null before that. A missing
        // key returns null, and a value that is not a String throws ClassCastException.
        String value = (String) this.parameters.get(key);

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "getParameter", value);
        }
        return value;
    }

    
    
    public NamespaceAccessToken getNamespaceAccessToken() {
        return nsaToken;
    }

    
    
    /**
     * Returns the name of this monitorable entity used by {@link Monitor}.
     * 
     * @return the name of the parent store instance
     */
    public String getMonName() {
        // Null before initialize; after that it is the service name taken at initialization.
        return monName;
    }

    
    
    /**
     * Returns the monitoring parent of this entity.
     * 
     * @return the monitoring parent, null unless set
     */
    public IMonitorable getMonParent() {
        // Nothing in this class assigns monParent.
        return monParent;
    }

    
    
    /**
     * Returns the child monitoring objects, {@link XContentStore}, {@link XDescriptorsStore}
     * and {@link XDbHandler}.
     * 
     * @return the list of monitorable child objects
     */
    public List getMonChildren() {
        // Returns the live list itself, so changes made by a caller alter what the monitor sees as
        // children.
        return monChildren;
    }

    
    
    public IMonitor getMonitor() {
        return monitor;
    }

    
    
    /**
     * Returns the values of the parent store specific monitoring properties.
     * 
     * @param propertyName
     * 		the name of the monitored property
     * 
     * @return	the requested value of the property
     */
    public Object getMonProperty(String propertyName) {

        String result = null;
        Object value = null;
        
        // Builds the value from three parameters joined with slashes: with taminoBase "B",
        // database "D" and collection "C" the result is "B/D/C". A missing parameter appears as
        // the text "null".
        if (TAMINO_URL.equals(propertyName)) {
            result = getParameter("taminoBase") + "/" +
                     getParameter("database") + "/" +
                     getParameter("collection");                
        }
        else if (REPAIR_MODE.equals(propertyName)) {
            // Reports the current flag as "true" or "false". Any property name other than these
            // two yields null.
            result = String.valueOf(repairMode);                
        }

        return result;
    }
    
}
