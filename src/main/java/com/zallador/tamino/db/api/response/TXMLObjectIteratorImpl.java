/*
 * Bidirectional iterator over an in-memory list of XML objects, kept as a private list filled from
 * any iterator of objects. A single index, nextIndex, between 0 and size, marks the object next
 * returns; previous returns the one just before it, and moveBy and canMoveBy shift it within that
 * range. setResponseQueryContent replaces the list and re-initialises size and index, which is how
 * subclasses swap in new blocks. getCurrentIndex and setCurrentIndex let them reposition inside a
 * block afterwards.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.objectModel.TIteratorException;
import com.zallador.tamino.db.api.objectModel.TNoSuchXMLObjectException;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;

import java.util.Iterator;

/**
 * Extends <CODE>TXMLObjectIterator</CODE>-base class of
 * <CODE>TResponse</CODE> and implements it.
 *
 * @see com.zallador.tamino.db.api.response.TResponse
 * @see com.zallador.tamino.db.api.objectModel.TXMLObjectIterator
 */
public class TXMLObjectIteratorImpl implements TXMLObjectIterator {


    // Class constructors
    // -----------------------------------------------

    /**
     * The no-argument constructor of this class. Creates an empty iterator.
     */
    public TXMLObjectIteratorImpl() {
        // Passes null, which the next constructor turns into an empty content, so the iterator
        // starts with size 0.
        this(null);
    }

    /**
     * The one-argument constructor of this class.
     *
     * @param responseQueryContent response content
     */
    public TXMLObjectIteratorImpl(TResponseQueryContent responseQueryContent) {
        if (responseQueryContent == null)
            responseQueryContent = TResponseContentFactory.getInstance().newResponseQueryContent();
        // The objects are put into this iterator's own list and the index starts at 0.
        setResponseQueryContent(responseQueryContent.iterator(), START_AT_BEGIN);
    }


    // Public methods
    // ----------------------------------------------

    /**
     * Answers if the user can fetch more instances of <CODE>TXMLObject</CODE>'s.
     *
     * @return <CODE>true</CODE> if a subsequent <CODE>next()</CODE> would
     *         succeed, <CODE>false</CODE> if not.
     * @see #previous()
     * @see #next()
     */
    public boolean hasNext() {
        // size is cached by initIndex, so it changes only when the list is replaced or the index
        // re-initialised.
        return nextIndex < size;
    }

    /**
     * Returns the next instance of <CODE>TXMLObject</CODE> and advances the
     * cursor position.
     *
     * @return the next instance of <CODE>TXMLObject</CODE> of the XQuery XML
     *         member iterator or of the query cursor.
     * @throws TNoSuchXMLObjectException
     *             Iteration has no more objects.
     * @see #next()
     */
    public TXMLObject next() throws TNoSuchXMLObjectException, TIteratorException {
        if (hasNext()) {
            lastMoveDirection = NEXT;
            // Returns the object at nextIndex and then advances; e.g. with nextIndex 2 the object
            // at 2 is returned and nextIndex becomes 3.
            return responseQueryContent.get(nextIndex++);
        } else
            throw new TNoSuchXMLObjectException("No next TXMLObject available!");
    }


    /**
     * Answers if the user can fetch more instances of <CODE>TXMLObject</CODE>'s.
     *
     * @return <CODE>true</CODE> if a subsequent <CODE>previous()</CODE>
     *         would succeed, <CODE>false</CODE> if not.
     * @see #previous()
     * @see #next()
     */
    public boolean hasPrevious() {
        return nextIndex > SIZE_0;
    }

    /**
     * Returns the past instance of <CODE>TXMLObject</CODE> and puts back the
     * cursor position.
     *
     * @return the past instance of <CODE>TXMLObject</CODE> of the XQuery XML
     *         member iterator.
     * @throws TNoSuchXMLObjectException
     *             Iteration has no more objects.
     * @see TXMLObjectIterator#previous
     */
    public TXMLObject previous() throws TNoSuchXMLObjectException, TIteratorException {
        if (hasPrevious()) {
            lastMoveDirection = PREVIOUS;
            // Decrements first, so previous right after next returns the same object again.
            return responseQueryContent.get(--nextIndex);
        } else
            throw new TNoSuchXMLObjectException("No previous TXMLObject available!");
    }


    /**
     * Answers if the current position of the iterator can be moved by
     * <em>i</em> number of elements.
     *
     * @param i the number of positions to move. Positive numbers move forward
     *             and negative numbers move backward
     * @throws TIteratorException
     *             Server invocation failed.
     */
    public boolean canMoveBy(int i) throws TIteratorException {
        // The target may equal size, the position after the last object, but not exceed it; e.g.
        // size 5 and nextIndex 3 allow i from -3 up to 2.
        int target = nextIndex + i;
        return target >= 0 && target <= size;
    }

    /**
     * Moves the current position of the iterator by <em>i</em> number of
     * elements.
     *
     * @param i the number of positions to move. Positive numbers move forward
     *             and negative numbers move backward
     * @throws TNoSuchXMLObjectException
     *             XQuery XML member iterator has no more objects.
     * @throws TIteratorException
     *             Server invocation failed.
     */
    public void moveBy(int i) throws TNoSuchXMLObjectException, TIteratorException {
        if (canMoveBy(i)) {
            nextIndex += i;
            // A move by 0 leaves lastMoveDirection unchanged.
            if (i < 0) {
                lastMoveDirection = PREVIOUS;
            } else if (i > 0) {
                lastMoveDirection = NEXT;
            }
        } else
             throw new TNoSuchXMLObjectException("No such TXMLObject for move by " + i + " instances!");
    }

    /**
     * Puts back this iterator to the first member TXMLObject.
     *
     * @see TXMLObjectIterator#reset
     */
    public void reset() throws TIteratorException {
        // Keeps the current list and only rewinds the index to 0.
        initIndex(START_AT_BEGIN);
    }


    /**
     * Holds no server resources, so there is nothing to release here.
     */
    public void close() throws TIteratorException {
    }



    // Protected methods
    // ----------------------------------------------
    /**
     * Returns the current index.
     *
     * @return the current index.
     */
    protected final int getCurrentIndex() {
        return nextIndex;
    }

    /**
     * Sets the current index.
     *
     * @param p_iIndex
     *             The new index.
     */
    protected final void setCurrentIndex(int p_iIndex) {
        // No range check is made; callers must keep the value between 0 and size so next and
        // previous stay inside the list.
        nextIndex = p_iIndex;
    }

    protected void setResponseQueryContent(Iterator xmlObjects, int startAt) {
        // The list is created on first use, during construction; later calls clear and refill the
        // same list, so the argument must not iterate over this list.
        if (responseQueryContent == null)
            responseQueryContent = TResponseContentFactory.getInstance().newResponseQueryContent();
        responseQueryContent.clear();
        while (xmlObjects.hasNext()) {
            responseQueryContent.add((TXMLObject)xmlObjects.next());
        }
        // Re-reads size and places the index at the start or end of the new list.
        initIndex(startAt);
    }

    protected TResponseQueryContent getResponseQueryContent() {
        return responseQueryContent;
    }

    protected void initIndex(int startAt) {
        // Without a list, the iterator behaves as empty.
        if (responseQueryContent == null) {
            size = SIZE_0;
            nextIndex = INDEX_AT_BEGIN;
        } else {
            size = responseQueryContent.size();
            switch (startAt) {
                case START_AT_BEGIN:
                    nextIndex = INDEX_AT_BEGIN;
                    lastMoveDirection = NEXT;
                    break;
                case START_AT_END:
                    // From the end, previous walks the list backwards from its last object.
                    nextIndex = responseQueryContent.size();
                    lastMoveDirection = PREVIOUS;
                    break;
                default:
                    // Only START_AT_BEGIN and START_AT_END are accepted; any other value throws
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("TXMLObjectIteratorImpl.initIndex has been called with an inappopiate startAt indicator!");
            }
        }
    }

    // Protected constants
    // -----------------------------------------------

    protected static final int START_AT_BEGIN = 1;
    /**
     * Selectors for initIndex: start before the first object or after the last.
     */
    protected static final int START_AT_END = 2;

    /**
     * Represents a direction the cursor was last moved to.
     */
    protected static final int NEXT = 0;
    /**
     * Direction values; the fetching subclass also uses them as the numeric offsets 0 and 1 when
     * placing the index.
     */
    protected static final int PREVIOUS = 1;

    protected int lastMoveDirection = PREVIOUS;

    // Private constants
    // -----------------------------------------------

    private static final int SIZE_0 = 0;
    private static final int INDEX_AT_BEGIN = 0;


    // Private attributes
    // -----------------------------------------------

    private TResponseQueryContent responseQueryContent = null;

    /**
     * Cached list size, updated only in initIndex.
     */
    private int size = 0;
    /**
     * The index of the next object of this iterator. Is in range [0..size].
     */
    private int nextIndex = INDEX_AT_BEGIN;
}
