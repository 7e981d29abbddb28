/*
 * Keeps a bounded, newest-first ordering of distinct values in a circular doubly linked list
 * anchored by the sentinel top, with a HashMap index from each value to its Entry for direct
 * lookup. top.next is the newest entry and top.previous the oldest, which enqueue recycles when
 * the queue is full. enqueue, remove, clear and resize are synchronized and keep index, size and
 * links in step; each change bumps modificationCount, which QueueIterator compares on every
 * next().
 */
package com.zallador.xtools.xdav.util;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An LRU queue implementation.
 * There is an internal counter that is increased every time an
 * entry is added or removed. This counter is used by the iterator
 * to throw a ConcurrentModificationException.
 */
public class LRUQueue {


  /**
   * Sentinel entry; it never holds a queued value, and an empty queue is top linked to itself.
   */
  private Entry top = new Entry();
  /**
   * Keyed by the queued values themselves, so lookups rely on their equals and hashCode and equal
   * values share one entry.
   */
  private HashMap index;
  private int capacity;
  private int size;
  private int modificationCount = 0;

  private static final boolean CHAIN_CHECK = false;

  // the move attribute is used in conjunction with the enqueue method
  // to allow movement only every second time
  private boolean move = true;

  /**
   * Constructs the LRUQueue for 'capacity' entries.
   */
  public LRUQueue ( int capacity ) {
    top.next = top.previous = top;
    this.capacity = capacity;
    size = 0;

    index = new HashMap( capacity );
  }

  /**
   * Add a new object to the LRUQueue
   * @return The removed element or null
   */
  public synchronized Object enqueue ( Object e ) {
    Entry o = (Entry) index.get( e );

    if( o != null ) {
      // if already enqueued then move to top
      // but only if we reached the maximum allowed entries
      // and only every second time
      if( ( size >= capacity ) && ( move = !move ) ) {
        // An entry directly after top is already the newest, so no relinking or count change is
        // needed.
        if( o.previous != top ) {
          // remove from list
          moveToTop( o );
          modificationCount++;
        }
      }

      return null;
    }

    else {
      // Full queue: the oldest node is reused for e instead of allocating, so size stays at
      // capacity and the displaced value is returned. Example: capacity 2 holding B,A newest
      // first, enqueue C gives C,B and returns A.
      if( size == capacity ) {
        // remove bottom entry and put new value at top
        Entry removed_e = top.previous;
        Object result = removed_e.value;
        removed_e.value = null;

        // Every queued value must be in the index; a miss means index and list have diverged.
        if( index.remove( result ) == null )
          throw new RuntimeException( "index.remove ( result ) == null " + result + "\n" + index );

        // add new value and move it to the top
        // top is already the previous of removed_e;

        removed_e.value = e;
        index.put( e, removed_e );

        moveToTop( removed_e );
        modificationCount++;

        return result;
      }

      // creates a new entry that will be top.next
      Entry entry = new Entry( e, top.next, top );

      // adds the entry to the hash index
      index.put( e, entry );

      // Links the new entry between top and the former newest entry; in an empty queue entry.next
      // is top, so top.previous becomes the entry as well.
      top.next = entry;
      entry.next.previous = entry;


      // size grows by 1
      size++;
      // the modification count is increased by 1
      modificationCount++;

      return null;
    }
  }

  /**
   * remove an element from the Queue
   */
  public synchronized void remove ( Object e ) {
    Entry entry = (Entry) index.get( e );
    if( entry != null ) {
      index.remove( entry.value );

      entry.previous.next = entry.next;
      entry.next.previous = entry.previous;

      // The detached entry keeps no references into the list or to its value.
      entry.next = null;
      entry.previous = null;
      entry.value = null;

      size--;
      modificationCount++;
    }
  }

  /**
   * remove all entries from the queue
   */
  public synchronized void clear() {
    index.clear();

    // Each step advances before clearing the predecessor, so the link to follow is read before it
    // is nulled.
    Entry entry = top.next;
    while( entry != top ) {
      entry = entry.next;
      entry.previous.value = null;
      entry.previous.next = null;
      entry.previous = null;
    }
    top.next = top.previous = top;
    size = 0;

    modificationCount++;
  }

  // moves an element inside the double ordered list
  private void moveToTop ( Entry entry ) {
    // Precondition: entry is linked into the list; its neighbours are joined first, then it is
    // inserted between top and the current newest entry.
    entry.previous.next = entry.next;
    entry.next.previous = entry.previous;
    entry.next = top.next;
    entry.previous = top;

    top.next.previous = entry;
    top.next = entry;
  }



  /**
   * modify the capacity of the LRUQueue
   */
  public synchronized void resize ( int newCapacity ) {
    if( size <= newCapacity )
      capacity = newCapacity;

    // When newCapacity equals size both branches run and the cut removes nothing. Example: size
    // 10, resize(6) walks six steps to the sixth newest entry, makes it the last, and drops the
    // four oldest from list and index.
    if( newCapacity <= size ) {
      // must cut queue

      Entry new_last = top;
      for( int i = 0; i < newCapacity; i++ ) {
        new_last = new_last.next;
      }
      Entry first_removed = new_last.next;

      // close the queue
      top.previous = new_last;
      new_last.next = top;

      Entry n = null;
      // now iterate over the list and remove the entries from the index
      while( first_removed != top ) {
        // Each dropped entry leaves the index and loses its links; n holds it so its next can be
        // nulled after the walk has moved on.
        index.remove( first_removed.value );
        first_removed.value = null;
        first_removed.previous = null;
        n = first_removed;
        first_removed = first_removed.next;
        n.next = null;
      }

      capacity = newCapacity;
      size = newCapacity;
    }

    // Counted even when only the capacity changes, so any open iterator fails on its next call to
    // next().
    modificationCount++;
  }

  /**
   * Use the iterator to run through the LRUQueue
   */
  public Iterator iterator() {
    return new QueueIterator( this );
  }

  /** size of the LRUQueue */
  public int size() {
    return size;
  }

  /** capacity of the LRUQueue */
  public int capacity() {
    return capacity;
  }

  /**
   * Iterator
   */
  final class QueueIterator implements Iterator {

    private Entry current;

    private int expectedModificationCount;

    // The item the last next() call has returned
    private Object lastReturned = null;

    // the parent object of the class
    private LRUQueue owner;

    QueueIterator( LRUQueue owner ) {
      this.owner = owner;

      // Iteration runs from newest to oldest and stops when it reaches the sentinel again.
      current = top.next;
      expectedModificationCount = modificationCount;
    }

    public boolean hasNext() {
      return current != top;
    }

    public Object next() throws NoSuchElementException {
      checkForConcurrentModification();

      if( current == top )
        throw new NoSuchElementException();

      Object result = current.value;
      current = current.next;
      lastReturned = result;

      return result;
    }

    public void remove() throws IllegalStateException {
      if( lastReturned != null ) {
        // current has already moved past lastReturned, so unlinking it leaves the walk intact;
        // owner.remove bumps modificationCount once, which the next line mirrors so this iterator
        // stays valid.
        owner.remove( lastReturned );
        expectedModificationCount++;
        lastReturned = null;
      } else {
        throw new IllegalStateException( "lastReturned = null" );
      }
    }


    private void checkForConcurrentModification() {
    if( expectedModificationCount != modificationCount ) {
        throw new ConcurrentModificationException();
      }
    }
  }

  /** The Entry class manages three objects,
   * the current Object (value), the entry representing the
   * next object in the queue and the entry representing
   * the previous entry of the entry.
   */
  private static class Entry {
    private Object value;
    private Entry next;
    private Entry previous;

    Entry() {
      value = "TOP";
      next = this;
      previous = this;
    }

    Entry( Object value, Entry next, Entry previous ) {
      this.value = value;
      this.next = next;
      this.previous = previous;
    }

    public String toString() {
      return value.toString();
    }
  }

  /**
   * Lists the entries numbered from 1, newest first, one per line; an empty queue prints "[ ]".
   */
  public String printString() {
    Entry o = top;

    StringBuffer result = new StringBuffer ( 200 );

    if( this.size == 0 ) {
      return "[ ]";

    } else {
      for( int i = 0; i < this.size; i++ ) {
        result.append( i + 1 ).append( " : " ).append( "[" ).append( o.next.value ).append( "]" ).append( "\n" );

        o = o.next;
      }

      return result.toString();
    }
  }

  public String toString() {
    Entry o = top;
    StringBuffer result = new StringBuffer( 200 );
    String reverse = "";

    // Walks size + 1 links forward from top, printing the sentinel first, so o ends back at top;
    // the second loop then follows previous links from the oldest entry, so A,B yields "TOP -> A
    // -> B" over "TOP <- A <- B", and differing lines show broken links.
    for( int i = 0; i <= this.size; i++ ) {
      result.append( o.value );
      
      if( i != this.size ) {
        result.append( " -> " );
      }
      o = o.next;
    }
    o = o.previous;

    for( int i = 0; i <= this.size; i++ ) {
      if( i == 0 )
        reverse = String.valueOf( o.value );
      else
        reverse = o.value + " <- " + reverse;
      o = o.previous;
    }

    return result.toString() + "\n" + reverse;
  }

  /**
   * check correctness of the internal linked lists
   */
  private void check() {
    if( size != index.size() )
      throw new IllegalStateException( "size != index.size() " + size + "," + index.size() );

    Entry o = top;
    for( int i = 0; i <= size; i++ ) {
      if( ( o.next.previous != o ) || ( o.previous.next != o ) )
        throw new RuntimeException( "LRUQueue Chain broken, size = " + size );
      o = o.next;
    }
    if( o != top )
      throw new RuntimeException( "LRUQueue Chain broken +, size = " + size );
  }


  public static void main( String[] args ) {
    LRUQueue q = new LRUQueue( 10 );

    String o = null;
    for( int i = 0; i <= 10; i++ ) {
      o = (String) q.enqueue( "1.30.0." + i );
      if( o != null )
        System.out.println( "Displaced object " + o );
    }
    System.out.println( "Initial Queue: \n" + q.toString() );

    o = (String) q.enqueue( "1.30.0.11" );
      if( o != null )
        System.out.println( "Displaced object " + o );

    System.out.println( "After q.enqueue ( '1.30.0.11' ): \n" + q.toString() );

    o = (String) q.enqueue( "1.30.0.3" );
      if( o != null )
        System.out.println( "Displaced object " + o );

    System.out.println( "After NEW q.enqueue ( '1.30.0.3' ): \n" + q.toString() );

    q.resize( 6 );
    System.out.println( "After q.resize ( 6 ): \n" + q.printString() );

    System.out.println( "use iterator()" );
    int i = 1;
    Iterator it = q.iterator();
    while( it.hasNext() ) {
      System.out.println( "[" + i + "] : " + it.next() );
      i++;
    }

    System.out.println( "remove all elements" );
    it = q.iterator();
    while( it.hasNext() ) {
      it.next();
      it.remove();
      i++;
    }
    System.out.println( "after remove: \n" + q.toString() );

    System.out.println( "add new elements to empty list (length = 6)" );

    for( int j = 0; j <= 10; j++ ) {
      o = (String) q.enqueue( "1.40.0." + j );
      if( o != null )
        System.out.println( "Displaced object " + o );
    }
    System.out.println( "after add new elements: \n" + q.toString() );

    q.remove( "1.40.0.8" );
    System.out.println( "after remove 1.40.0.8: \n" + q.toString() );

    o = (String) q.enqueue( "1.40.0.7" );
    System.out.println( "after enqueue 1.40.0.7: \n" + q.toString() );

    // raise concurrent modification exception

    System.out.println( "raise a concurrent modification exception " );
    it = q.iterator();
    i = 0;

    while( it.hasNext() ) {
      if( i == 3 ) {
        // Adding a new value bumps modificationCount, so the next call to next() throws.
        q.enqueue( "1.30.0.33" );
      }

      System.out.println( "[" + i + "] : " + it.next() );
      i++;
    }
  }
}
