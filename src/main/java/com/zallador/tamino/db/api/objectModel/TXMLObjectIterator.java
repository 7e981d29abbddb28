package com.zallador.tamino.db.api.objectModel;

/**
 * An XML object iterator enables the iteration across a consecutive list of XML 
 * objects.
 *
 */
public interface TXMLObjectIterator {
    
    /**
     * Check whether there is a next object.
     * 
     * @return <CODE>True</CODE> if the next object exists
     *
     */
    public boolean hasNext();

    /**
     * Return the next object.
     * 
     * @return TXMLObject
     * @exception TNoSuchXMLObjectException 
     * @exception TIteratorException
     */
    public TXMLObject next() throws TNoSuchXMLObjectException, TIteratorException;

    /**
     * Check whether there is a previous object.
     * 
     * @return <CODE>True</CODE> if the previous object exists
     *
     */
    public boolean hasPrevious();

    /**
     * Return the previous object.
     * 
     * @exception TNoSuchXMLObjectException
     * @exception TIteratorException
     */
    public TXMLObject previous() throws TNoSuchXMLObjectException, TIteratorException;

    /**
     * Check whether the iterator can be moved by the specified index.
     * 
     * @param index Number of positions to move
     * @return <CODE>True</CODE> if the cursor can be moved, else returns <CODE>false</CODE>
     * @exception TIteratorException
     *
     */
    public boolean canMoveBy(int index) throws TIteratorException;

    /**
     * Move the cursor by the specified index.
     * @param index Number of positions to move
     * @exception TNoSuchXMLObjectException
     * @exception TIteratorException
     */
    public void moveBy(int index) throws TNoSuchXMLObjectException, TIteratorException;

    /**
     * Reset the iterator.
     * @exception TIteratorException
     */
    public void reset() throws TIteratorException;

    /**
     * Close the iterator for further use.
     * @exception TIteratorException
     */
    public void close() throws TIteratorException;

}
