/*
 * A map built on SoftCache whose get and put also feed the stored values into an LRUQueue, so the
 * queue holds ordinary references to up to its capacity of recently used values while the entries
 * themselves are managed by SoftCache. Every map operation calls super first and then updates the
 * queue; clear and remove keep both in step. The queue is keyed by value, not by key.
 */
package com.zallador.xtools.xdav.util;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LRUSoftCache extends SoftCache {

  /** The following lruQueue contains the references of the values ( not the keys ) */
  private LRUQueue lruQueue;

  /**
   * The LRUSoftCache is a map using an an LRUQueue of the given capacity to regulate the GC behaviour
   * of the soft references.
   * Aside from this the LRUSoftCache behaves like an ordinary map.
   */
  public LRUSoftCache( int queueCapacity ) {
    // The size handed to SoftCache is at least 20: capacity 5 gives 20, capacity 100 gives 100,
    // while the queue still gets the given capacity.
    super( Math.max( queueCapacity, 20 ) );
    lruQueue = new LRUQueue( queueCapacity );
  }

  /**
   * use this constructor if you want to configure the initial size of the map ( see SoftCache )
   */
  public LRUSoftCache( int queueCapacity, int initialSize ) {
    super( initialSize );
    lruQueue = new LRUQueue( queueCapacity );
  }

  public void clear() {
    super.clear();
    lruQueue.clear();
  }

  /**
   * returns the value for the key and marks it as recently used in the lru queue
   */
  public Object get( Object key ) {
    Object result = super.get( key );
    // Only hits are enqueued; on a full queue an existing value moves to the front only on every
    // second hit, as LRUQueue.enqueue decides.
    if( result != null )
      lruQueue.enqueue( result );

    return result;
  }

  /**
   * The put method adds a new SoftReference to the given key in the map and appends it to the LRUQueue.
   * If the LRUQueue reached it limit, the reference least recently accessed will be detached from the
   * LRUQueue - if there is an object displaced from the lru queue ( the object must have been added
   * more than queue size ago ).
   */
  public Object put( Object key, Object value ) {
    // The value replaced under the same key is not taken out of the queue and stays until
    // displaced; whatever enqueue displaces is discarded here.
    Object result = super.put( key, value );
    lruQueue.enqueue( value );
    return result;
  }

  /**
   * removes the soft reference and the reference in the lru queue
   */
  public Object remove( Object key ) {
    Object result = super.remove( key );
    // Equal values stored under other keys share this one queue entry, so it is dropped for them
    // as well.
    if( result != null )
      lruQueue.remove( result );

    return result;
  }

  /**
   * copies all items from t to the map
   */
  public void putAll( Map t ) {
    Set set = t.entrySet();
    Map.Entry entry;

    for( Iterator it = set.iterator(); it.hasNext(); ) {
      entry = (Map.Entry) it.next();
      // Goes through put rather than the superclass, so every copied value is also enqueued.
      put( entry.getKey(), entry.getValue() );
    }
  }

  /**
   * resize of the lru queue - as you would expect
   */
  public void resize( int newLruQueueCapacity ) {
    // Only the queue is resized; shrinking drops its oldest values from the queue, not from the
    // map.
    lruQueue.resize( newLruQueueCapacity );
  }

  /**
   * main method performs an application with test purpose
   */
  public static void main( String[] args ) {
    LRUSoftCache lruSoftCache = new LRUSoftCache( 20 );
    int SIZE = 0;

    // Requires a numeric args[0], which sets how many entries are put and later read back.
    if( ( SIZE = Integer.parseInt( args[ 0 ] ) ) < 10000 )
      System.out.println( "Warning at least 10000 elements required to invoke GC" );

    long startT = new Date().getTime();
    for( int i = 0; i < SIZE; i++ ) {
      lruSoftCache.put( String.valueOf( i ), new SoftCacheTestObject( "Object " + String.valueOf( i ) ) );
    }
    // 1st check

    int count = 0;
    Object check = null;
    for( int i = 0; i < SIZE; i++ ) {
      check = lruSoftCache.get( String.valueOf( i ) );
      if( check != null ) {
        count++;
      }
    }

    System.out.println( "Using the values().iterator() now" );
    for( Iterator it = lruSoftCache.values().iterator(); it.hasNext(); ) {
      it.next();
    }

    System.out.println( "SoftIndex elements = " + count );

    long stopT = new Date().getTime();
    System.out.println( "SoftIndex: " + ( stopT - startT ) + " (ms), size = " + lruSoftCache.size() );

    try {
      Thread.currentThread().sleep( 3000 );
    } catch( Exception e ) { }

    System.out.println( "\nCall the garbage collector..." );

    // The hit counts taken before and after this collection show how many entries the map still
    // returns.
    System.gc();
    System.runFinalization();

    // 2nd check, majority should be deleted

    int count2 = 0;
    for( int i = 0; i < SIZE; i++ ) {
      check = lruSoftCache.get( String.valueOf( i ) );
      if( check != null ) {
        count2++;
      }
    }

    System.out.println( "SoftIndex elements after delete = " + count2 );

    try {
      Thread.currentThread().sleep( 3000 );
    } catch( Exception e ) { }

    String[] slist = new String[ SIZE * 2 ];

    for( int i = 0; i < ( SIZE * 2 ); i++ ) {
      slist[ i ] = "Object " + String.valueOf( i );
    }

    startT = System.currentTimeMillis();
    // Second timing run: a queue of capacity SIZE receives 2 * SIZE distinct strings, so the first
    // SIZE values are displaced from the queue while put runs.
    lruSoftCache = new LRUSoftCache( SIZE );
    for( int i = 0; i < ( SIZE * 2 ); i++ ) {
      lruSoftCache.put( String.valueOf( i ), slist[ i ] );
    }

    // Starts at SIZE * 2, one past the last key put, and reads the keys back in reverse order.
    for( int i = ( SIZE * 2 ); i >= 0; i-- ) {
      lruSoftCache.get( String.valueOf( i ) );
    }

    stopT = System.currentTimeMillis();

    System.out.println( "SoftIndex: " + ( stopT - startT ) + " (ms)" );
  }
}
