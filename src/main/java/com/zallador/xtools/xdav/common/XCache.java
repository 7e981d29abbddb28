/*
 * Implements ICache by passing every operation to a Map supplied through the package-private
 * constructor, keyed by descriptor uri. Each method logs entry and exit at FINE level and
 * otherwise returns what the map returns. The map field is protected, so subclasses choose the map
 * type and any synchronization, and can reach it directly.
 */
package com.zallador.xtools.xdav.common;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.util.ClassName;
import com.zallador.xtools.xdav.util.monitoring.AbstractMonitorable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public abstract class XCache extends AbstractMonitorable implements ICache {


  private static final String LOGNAME = LoggerUtil.getThisClassName();
  private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
  private static Logger logger = LoggerFactory.getLogger(LOGNAME);

  protected Map container;

  /**
   * Package-private, so only classes in this package can extend it. The map is stored as given,
   * not copied, and must be non-null for the other methods.
   */
  XCache(Map container) {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "<init>", new Object[] { container });
    }
    this.container = container;
    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "<init>");
    }
  }

  public IDescriptors get(String uri) {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "get", new Object[] { uri });
    }
    // Returns null when no entry exists for the uri.
    IDescriptors descriptors = (IDescriptors) container.get(uri);
    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "get", descriptors);
    }
    return descriptors;
  }

  public Collection getAll() {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "getAll");
    }   
    // values() is a view backed by the map, so later adds and removes show through it.
    Collection collection = container.values();
    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "getAll", collection);
    }
    return collection;
  }

  public boolean contains(String uri) {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "contains", new Object[] { uri });
    }      
    boolean bool = container.containsKey(uri);
    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "contains", new Boolean(bool));
    }
    return bool;
  }

  public void add(IDescriptors descriptors) {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "add", new Object[] { descriptors });
    }  
    // The key is the descriptors' own uri, so adding another object with the same uri replaces the
    // earlier one.
    container.put(descriptors.getUri(), descriptors);
    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "add");
    }   
  }

  public void addAll(Collection descriptors) {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "addAll", new Object[] { descriptors });
    } 
    Iterator dIt = descriptors.iterator();
    while (dIt.hasNext()) {
      // Each element goes through add, so the same uri rule and logging apply. A non-IDescriptors
      // element throws ClassCastException after the earlier elements were already added.
      this.add((IDescriptors) dIt.next());
    }
    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "addAll");
    }    
  }

  public IDescriptors remove(String uri) {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "remove", new Object[] { uri });
    }    
    // Returns the removed entry, or null if the uri was absent.
    IDescriptors descriptors = (IDescriptors) container.remove(uri);
    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "remove", descriptors);
    }     
    return descriptors;
  }

  public void removeAll() {
    if (logger.isLoggable(Level.FINE)) {
      logger.entering(CLASSNAME, "removeAll");
    }  
    container.clear();
    if (logger.isLoggable(Level.FINE)) {
      logger.exiting(CLASSNAME, "removeAll");
    }   
  }

}
