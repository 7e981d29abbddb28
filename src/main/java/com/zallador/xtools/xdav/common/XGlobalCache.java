/*
 * Keeps IDescriptors objects shared across threads, keyed by URI strings, in a least-recently-used
 * soft cache that the XCache superclass holds as container. Each get call is counted, and a call
 * that finds nothing is also counted as a failure. initialize registers the monitor properties and
 * fetches those two counters, so it must run before the first get, which increments them.
 * getMonProperty answers monitor queries by name with plain strings, JDOM element trees built from
 * the current cache contents, or a ratio over the two counters, and returns null for any name it
 * does not know.
 */
package com.zallador.xtools.xdav.common;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.LRUSoftCache;
import com.zallador.xtools.xdav.util.monitoring.Monitor;
import com.zallador.xtools.xdav.util.monitoring.MonitoredCounter;
import com.zallador.xtools.xdav.util.monitoring.MonitoredRatio;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.jdom.Element;

/**
 * XGlobalCache can be used to cache objects in several threads.
 */
public class XGlobalCache extends XCache implements IGlobalCache {

    private final static String LOGNAME = LoggerUtil.getThisClassName();
    private final static String CLASSNAME = new ClassName(LOGNAME).getPlainName();
    static private Logger logger = LoggerFactory.getLogger(LOGNAME);
    /**
     * Passed as the first argument to LRUSoftCache and reported unchanged by getMonProperty under
     * QUEUE_LENGTH_PROP.
     */
    private final static int QUEUE_LENGTH = 100;
    
    
    /* Monitor section */

    //properties
    private final static String CACHE_SIZE = "Cache size [#]";
    /**
     * Monitor property names: initialize registers each one, and getMonProperty compares the
     * requested key against them to choose its answer.
     */
    private final static String QUEUE_LENGTH_PROP = "LRU queue length [#]";
    private final static String CACHE_ENTRIES_SHORT = "Cache keys";
    private final static String CACHE_ENTRIES = "Cache entries";
    private final static String TLOCKED_ENTRIES = "T-Locked entries";
    //XML elements
    private final static String ENTRY_LIST = "entrylist";
    private final static String KEY_LIST = "keylist";
    private final static String TLOCKED_LIST = "tlockedlist";
    private final static String URI = "uri";
    private final static String TLOCKED = "tlocked";
    private final static String TLOCKED_BY = "tlockedby";
    private final static String TLOCKED_AT = "tlockedat";
    //counters
    private final static String GET_COUNTER = "Get [#]";
    private final static String GET_FAIL_COUNTER = "Get failed [#]";
    //ratios
    private final static String GET_HIT_RATE = "Hit rate for Get";

    /**
     * Both stay null until initialize fetches them from the monitor, and get uses them without a
     * check.
     */
    private MonitoredCounter getCalled = null;
    private MonitoredCounter getReturnedNull = null;
    

    /**
     * Creates a new cache instance.
     */   
    XGlobalCache() {
        // The synchronized wrapper makes each single map operation exclusive, so several threads
        // can call the shared cache at once.
        super(Collections.synchronizedMap(new LRUSoftCache(QUEUE_LENGTH,
            11)));
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "<init>");
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "<init>");
        }
    }

    /* Monitoring */

    /* (non-Javadoc)
     * @see com.zallador.xtools.xdav.util.monitoring.IMonitorable#initialize()
     */
    public void initialize() {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "initialize");
        }
        monName = "GlobalCache";
        monitor = Monitor.getMonitor(this);
        monitor.registerProperty(CACHE_SIZE);
        monitor.registerProperty(GET_HIT_RATE);
        monitor.registerProperty(QUEUE_LENGTH_PROP);
        monitor.registerProperty(CACHE_ENTRIES_SHORT);
        monitor.registerProperty(TLOCKED_ENTRIES);
        monitor.registerProperty(CACHE_ENTRIES);
        // Counters are fetched by name from this object's monitor, and the hit rate property later
        // combines exactly these two.
        getCalled = monitor.getCounter(GET_COUNTER);
        getReturnedNull = monitor.getCounter(GET_FAIL_COUNTER);
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "initialize");
        }
    }

    /* (non-Javadoc)
     * @see com.zallador.xtools.xdav.common.XCache#get(java.lang.String)
     */
    public IDescriptors get(String key) {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "get", new Object[] { key });
        }

        // Counted before the lookup, so every call adds one to getCalled and a miss also adds one
        // to getReturnedNull; for example, 10 calls with 3 misses leave the counters at 10 and 3.
        getCalled.increment();
        // The superclass lookup returns null on a miss, and that is the only case counted as a
        // failure.
        IDescriptors result = super.get(key);
        if (result == null) {
            getReturnedNull.increment();
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "get", result);
        }
        return result;
    }
    
    /**
     * @see com.zallador.xtools.xdav.util.monitoring.IMonitorable#getMonProperty(String)
     */
    public Object getMonProperty(String key) {
        Object result = null, node = null;
        IDescriptors des;
        Iterator it;
        Element e, ee;

        synchronized (container) {
        if (CACHE_SIZE.equals(key)) {
            result = String.valueOf(container.size());
        } else if (CACHE_ENTRIES_SHORT.equals(key)) {
            // Each key is cast to String and becomes one uri child of a keylist element, in the
            // map's iteration order.
            it = container.keySet().iterator();
            e = new Element(KEY_LIST);
            while (it.hasNext()) {
                node = new Element(URI);
                ee = (Element)node;
                ee.addContent((String)it.next());
                e.addContent(ee);
            }
            result = e;
        } else if (TLOCKED_ENTRIES.equals(key)) {
            it = container.values().iterator();
            e = new Element(TLOCKED_LIST);
            while (it.hasNext()) {
                des = (IDescriptors)it.next();
                // Only entries whose isTlocked is true appear; each yields a tlocked element with
                // the entry URI as an attribute and tlockedby and tlockedat children.
                if (des.isTlocked()) {
                    node = new Element(TLOCKED);
                    ee = (Element)node;
                    ee.setAttribute(URI, des.getUri());
                    node = new Element(TLOCKED_BY);
                    ((Element)node).addContent(String.valueOf(des.getTlockedBy()));
                    ee.addContent((Element)node);
                    node = new Element(TLOCKED_AT);
                    // getTlockedAt is read as milliseconds since the epoch and printed through
                    // Date.toString in the default time zone.
                    Date date = new Date(des.getTlockedAt());
                    ((Element)node).addContent(String.valueOf(date));
                    ee.addContent((Element)node);
                    e.addContent(ee);
                }
            }
            result = e;
        } else if (CACHE_ENTRIES.equals(key)) {
            it = container.values().iterator();
            e = new Element(ENTRY_LIST);
            while (it.hasNext()) {
                // Every cached value is cast to IDescriptorsDocument, and its root element is
                // cloned because a JDOM element may belong to only one parent, which also leaves
                // the cached document untouched.
                node = ((IDescriptorsDocument)it.next()).getDocument().getRootElement().clone();
                e.addContent((Element)node);
            }
            result = e;
        } else if (GET_HIT_RATE.equals(key)) {
            // A new ratio object over the live counters is built on each request.
            result = new MonitoredRatio(getCalled, getReturnedNull, true, true);
        } else if (QUEUE_LENGTH_PROP.equals(key)) {
            result = String.valueOf(QUEUE_LENGTH);
        }
        }
            
        return result;
    }

}
