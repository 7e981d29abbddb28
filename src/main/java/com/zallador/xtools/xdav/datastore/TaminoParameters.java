/*
 * Supplies configuration parameters from an in-memory Properties table instead of a slide
 * namespace. The constructor seeds the base, database and collection under their XGlobals keys,
 * plus a dbSessionClass entry naming XDbSession, and setParameter can add or replace entries
 * afterwards. getNamespaceAccessToken always returns null. Each instance also registers itself
 * with Monitor under a numbered name but answers every monitor property query with null.
 */
package com.zallador.xtools.xdav.datastore;

import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.store.ISlideAccessor;
import com.zallador.xtools.xdav.util.monitoring.IMonitor;
import com.zallador.xtools.xdav.util.monitoring.IMonitorable;
import com.zallador.xtools.xdav.util.monitoring.Monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.slide.common.NamespaceAccessToken;

/**
 * <p>
 * This class is an ISlideAccessor implementation that fakes for some
 * configuration parameters of Tamino.
 * </p>
 */
public class TaminoParameters implements ISlideAccessor, IMonitorable, XGlobals {
    
    /**************
     * ATTRIBUTES *
     **************/
    private Properties prop = new Properties();
    
    /* number of instances - for automatic monitoring */
    private static int numberOfInstances = 0;
    
    /* monitoring */
    private IMonitor monitor;
    /**
     * Built from the static instance counter, giving fakeStore_0 for the first instance,
     * fakeStore_1 for the second, and so on.
     */
    private String monName;
    private String monParent = null;
    private List monChildren = new ArrayList();
    
    
    /*****************
     * CONSTRUCTORS *
     *****************/
    
    public TaminoParameters(String tbase, String db, String coll)  {
        
        // Properties rejects null values with a NullPointerException, so all three constructor
        // arguments must be non-null.
        prop.setProperty(TAMINO_BASE,tbase);
        prop.setProperty(TAMINO_DATABASE,db);
        prop.setProperty(TAMINO_COLLECTION,coll);
        prop.setProperty("dbSessionClass","com.zallador.xtools.xdav.datastore.XDbSession");
        
        /* Monitoring */
        monName = new StringBuffer("fakeStore_").append(numberOfInstances++).toString();
        
        /* install monitoring */
        monitor = Monitor.getMonitor(this);
    }
    
    
    
    /*************
     * ISlideAccessor method implementation *
     *************/
    
    /**
     * @see com.zallador.xtools.xdav.store.ISlideAccessor#getNamespaceAccessToken()
     */
    public NamespaceAccessToken getNamespaceAccessToken() {
        return null;
    }
    
    /**
     * @see com.zallador.xtools.xdav.store.ISlideAccessor#getParameter(String)
     */
    public String getParameter(String key) {
        String result = null;
        // An absent key yields null, and setParameter may overwrite the constructor's values,
        // including dbSessionClass.
        Object o = prop.getProperty(key);
        if (o != null)
            result = (String)o;
        return result;
    }
    
    public void setParameter(String key, String value) {
        prop.setProperty(key, value);
    }
    
    
    /**************************
     * IMonitorable interface *
     **************************/
    
    /** key for this object when monitoring */
    public String getMonName() { return monName; }
    
    /** parent monitorable */
    public IMonitorable getMonParent() { return null; }
    
    /** children monitorables */
    public List getMonChildren() { return monChildren; }
    
    /** local monitor reference */
    public IMonitor getMonitor() { return monitor; }
    
    /** not implemented */
    public Object getMonProperty(String key) { return null; }
}
