/*
 * A map whose values are held through soft references, so that the garbage collector may drop
 * them when memory runs short. A dropped value is gone from the map: get then answers null, and
 * its entry is removed the next time the map is used.
 */
package com.zallador.xtools.xdav.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SoftCache extends AbstractMap {

  /** the soft reference of a value, knowing its key so that a cleared entry can be removed */
  private static class ValueReference extends SoftReference {
    private final Object key;

    ValueReference( Object key, Object value, ReferenceQueue queue ) {
      super( value, queue );
      this.key = key;
    }
  }

  private final HashMap map;
  private final ReferenceQueue queue = new ReferenceQueue();

  public SoftCache( int initialSize ) {
    map = new HashMap( initialSize );
  }

  public Object get( Object key ) {
    removeClearedEntries();
    return valueOf( (ValueReference) map.get( key ) );
  }

  public Object put( Object key, Object value ) {
    removeClearedEntries();
    return valueOf( (ValueReference) map.put( key, new ValueReference( key, value, queue ) ) );
  }

  public Object remove( Object key ) {
    removeClearedEntries();
    return valueOf( (ValueReference) map.remove( key ) );
  }

  public void clear() {
    map.clear();
    removeClearedEntries();
  }

  public int size() {
    removeClearedEntries();
    return map.size();
  }

  /**
   * a snapshot of the entries whose values are still there
   */
  public Set entrySet() {
    removeClearedEntries();
    Set entries = new HashSet();
    for( Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      Object value = valueOf( (ValueReference) entry.getValue() );
      if( value != null )
        entries.add( new AbstractMap.SimpleEntry( entry.getKey(), value ) );
    }
    return entries;
  }

  private static Object valueOf( ValueReference reference ) {
    return reference == null ? null : reference.get();
  }

  private void removeClearedEntries() {
    for( ValueReference cleared; ( cleared = (ValueReference) queue.poll() ) != null; ) {
      if( map.get( cleared.key ) == cleared )
        map.remove( cleared.key );
    }
  }
}
