/*
 * Keeps byte copies of contents keyed by content id, in a map wrapped by
 * Collections.synchronizedMap so that each single call is serialized. add stores a new XContent
 * copy only when the content's length is positive and no larger than the limit passed in by
 * XContentHandler. Otherwise it removes any entry under that id. get counts calls and misses for
 * monitoring. initialize registers the monitored properties and obtains those counters, so it must
 * run before get. getMonProperty answers the monitor with the entry count, a JDOM list of keys, a
 * hit ratio or the fixed queue length.
 */
package com.zallador.xtools.xdav.common;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.LRUSoftCache;
import com.zallador.xtools.xdav.util.monitoring.AbstractMonitorable;
import com.zallador.xtools.xdav.util.monitoring.Monitor;
import com.zallador.xtools.xdav.util.monitoring.MonitoredCounter;
import com.zallador.xtools.xdav.util.monitoring.MonitoredRatio;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * This is a container class for contents.
 * It is accessed by content-id.
 */
public class XContentCache extends AbstractMonitorable implements
		IContentCache {

	private static final String LOGNAME = LoggerUtil.getThisClassName();
	private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(LOGNAME);

	/**
	 * Passed to the map constructor and also reported unchanged as the queue length property, so
	 * the reported value always matches the one the map was built with.
	 */
	private static final int QUEUE_LENGTH = 100;

	/** property key for monitoring */
	private static final String CACHE_SIZE = "Cache size [#]";
	/**
	 * These strings are the keys getMonProperty compares against with equals, so a registered name
	 * and its branch there must stay identical.
	 */
	private static final String QUEUE_LENGTH_PROP = "LRU queue length [#]";
	private static final String CACHE_ENTRIES_SHORT = "Cache keys";
	private static final String ENTRY_LIST = "entrylist";
	/**
	 * Element names for the key list, which takes the form keylist holding one contentid element
	 * per cached id.
	 */
	private static final String KEY_LIST = "keylist";
	private static final String CONTENT_ID = "contentid";
	private static final String GET_COUNTER = "Get [#]";
	private static final String GET_FAIL_COUNTER = "Get failed [#]";
	private static final String GET_HIT_RATE = "Hit rate for Get";

	/** monitoring */
	private MonitoredCounter getCalled = null;
	/**
	 * Counts get calls that found nothing; like getCalled, it stays null until initialize runs.
	 */
	private MonitoredCounter getReturnedNull = null;

	/**
	 * All access goes through this synchronized wrapper, never through the underlying map
	 * directly.
	 */
	private Map container;

	/**
	 * Upper bound for add; with 0, the test l > 0 && l <= 0 never holds, so nothing is ever
	 * stored.
	 */
	private long contentCacheMaxEntrySize = 0; // maximum size of content to be put into this cache

	/**
	 * Constructor
	 */
	XContentCache(long cacheMaxEntrySize)
	{
		Map lruHashMap = new LRUSoftCache(QUEUE_LENGTH, 11);

		// provide sync-method
		this.container = Collections.synchronizedMap(lruHashMap);
		// No range check is made; a negative limit, like 0, makes add store nothing.
		this.contentCacheMaxEntrySize = cacheMaxEntrySize;

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "<init>");
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "<init>");
		}
	}

	/**
	 * Initializes monitoring
	 */
	public void initialize()
	{

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "initialize");
		}

		// inform AbstractMontorable
		monName = "ContentCache";
		// monName is set before the monitor is obtained, so the monitor is obtained with it in
		// place.
		monitor = Monitor.getMonitor(this);
		// register all monitoring parameters
		monitor.registerProperty(CACHE_SIZE);
		monitor.registerProperty(GET_HIT_RATE);
		monitor.registerProperty(QUEUE_LENGTH_PROP);
		monitor.registerProperty(CACHE_ENTRIES_SHORT);
		// instrumentation
		this.getCalled = monitor.getCounter(GET_COUNTER);
		// get increments these counters, so calling get before initialize dereferences null.
		this.getReturnedNull = monitor.getCounter(GET_FAIL_COUNTER);
		
		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "initialize");
		}

	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentCache#get(java.lang.String)
	 */
	public IContent get(String key) {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "get", new Object[] {key});
		}

		// instrumentation
		this.getCalled.increment();

		// to find...
		IContent content = (IContent)this.container.get(key);

		// instrumentation - check for (cache) hit
		if ( content == null)
			this.getReturnedNull.increment();

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "get", content);
		}

		// A miss returns null. A hit returns the copy made in add, not the object originally
		// added, so it carries only bytes, length and id.
		return content;
	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentCache#getAll()
	 */
	public Collection getAll() {

		  // check if logging enabled
		  if (logger.isLoggable(Level.FINE)) {
		   // trace entry
		   logger.entering(CLASSNAME, "getAll");
		  }

		  // retrieve all values
		  Collection response = this.container.values();

		  // check if logging enabled
		  if (logger.isLoggable(Level.FINE)) {
		   // trace exit
		   logger.exiting(CLASSNAME, "getAll", response);
		  }
		  // return response
		  return response;

	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentCache#contains(java.lang.String)
	 */
	public boolean contains(String cid) {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "contains", new Object[] {cid});
		}

		// to find...
		boolean result = this.container.containsKey(cid);

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "contains", new Boolean(result));
		}

		// Checks the key only, without touching the hit counters.
		return result;
	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentCache#add(com.zallador.xtools.xdav.common.IContent)
	 */
	public void add(IContent content) {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "add", new Object[] {content});
		}

		// getLength may buffer the whole content when its length is still unset.
		long l = content.getLength();
		String i = content.getContentId();
		// Example with a limit of 4096: a length of 100 is copied in, while a length of 0 or 5000
		// removes any entry under this id. A resource that grows past the limit therefore drops
		// out on its next add.
		if (l > 0 && l <= contentCacheMaxEntrySize) {

			// The full byte array is fetched only after the size test has passed.
			byte [] cb = content.bufferContent();
			// On a mismatch, a stack trace is printed, but the copy is still stored and keeps
			// length l rather than cb.length.
			if (l != cb.length) {
				// Error!
				(new XException("Length incompatibility: l=" + l + "; cb.length=" + cb.length)).printStackTrace();
			}
			// The cache holds this new XContent around the byte array, never the IContent passed
			// in.
			XContent content2 = new XContent(cb);
			content2.setLength(l);
			// The id is also the map key, so put replaces any older entry for the same content.
			content2.setContentId(i);

			// put copy into cache
			this.container.put(i, content2);
		} else { 
			// When the content is larger than the maximum byte size it shall no longer be kept in the cache.
			// If it was in the cache (this can happen if the length of the same resource has increased), remove it.
			// This code is also be executed if content caching is disabled - harmless in this case.
			this.container.remove(i);
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "add");
		}

	}

	/**
	 * @see
	 * com.zallador.xtools.xdav.common.IContentCache#addAll(Collection)
	 */
	public void addAll(Collection contentEntries) {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "addAll", new Object[] {contentEntries});
		}

		// loop over all entries contained in collection
		for (Iterator iterator = contentEntries.iterator(); iterator.hasNext();)
		{
			// Each element must be an IContent, or the cast fails. Each element goes through the
			// same size test as a single add.
			add((IContent)iterator.next());
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "addAll");
		}

	}
	
	/**
	 * @see com.zallador.xtools.xdav.common.IContentCache#remove(java.lang.String)
	 */
	public IContent remove(String cid) {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "remove", new Object[] {cid});
		}

		// to set...
		IContent content = (IContent)this.container.remove(cid);

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "remove", content);
		}

		// return entry
		return content;
	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContentCache#removeAll()
	 */
	public void removeAll() {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "removeAll");
		}

		// clear cache
		this.container.clear();

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "removeAll");
		}

	}

	/**
	 * Returns the value of the monitored property with the given key.
	 */
	public Object getMonProperty( String key)
	{
		// to set ...
		Object result = null;
		// to use ...
		Iterator cIdIterator = null;
		Element keyList = null;
		Element cid = null;

        // A key matching none of the branches returns null.
        if( XContentCache.CACHE_SIZE.equals( key) == true)
		{
			// get cache size
			result = String.valueOf( this.container.size());
		}
		// check for cache keys
		else if( XContentCache.CACHE_ENTRIES_SHORT.equals( key) == true)
		{
			// get content-ID's
			synchronized (this.container) {
			cIdIterator = this.container.keySet().iterator();
			// The keys are read from the live key set as the loop walks it.
			keyList = new Element( KEY_LIST);

			// check for next content-ID
			while (cIdIterator.hasNext() == true)
			{
				// create content-ID element
				cid = new Element( CONTENT_ID);
				// add content-ID event -> JDOM API
				cid.addContent( (String) cIdIterator.next());
				// add content-ID element
				keyList.addContent( cid );
			}
			}
			// return result
			return keyList;
		}
		// check for hit rate
		else if( GET_HIT_RATE.equals( key) == true)
		{
			// examine rate between gets and null returns
			result = new MonitoredRatio( this.getCalled, this.getReturnedNull, true, true);

		}
		else if (QUEUE_LENGTH_PROP.equals(key) == true) {
			// set to length of the LRU queue
			result = String.valueOf(QUEUE_LENGTH);
		}
		// return result
		return result;
	}

}
