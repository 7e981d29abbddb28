package com.zallador.tamino.db.api.objectModel;

/**
 * A non-XML object iterator enables the iteration across a consecutive list of 
 * non-XML objects.
 *
 */
public interface TNonXMLObjectIterator {
    
    
    /**
     * Check whether there is a next object.
     * 
     * @return <CODE>True</CODE> if the next object exists
     *
     */
    public boolean hasNext();

    /**
     * Return the next non-XML object.
     * 
     * @return TNonXMLObject
     * @exception TNoSuchNonXMLObjectException
     * @exception TIteratorException
     */
    public TNonXMLObject next() throws TNoSuchNonXMLObjectException, TIteratorException;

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
     * @exception TNoSuchNonXMLObjectException
     * @exception TIteratorException
     */
    public TNonXMLObject previous() throws TNoSuchNonXMLObjectException, TIteratorException;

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
     * 
     * @exception TNoSuchNonXMLObjectException
     * @exception TIteratorException
     */
    public void moveBy(int index) throws TNoSuchNonXMLObjectException, TIteratorException;

    /**
     * Reset the iterator.
     * 
     * @exception TIteratorException
     */
    public void reset() throws TIteratorException;

    /**
     * Close the iterator for further use.
     * 
     * @exception TIteratorException
     */
    public void close() throws TIteratorException;


    
}
