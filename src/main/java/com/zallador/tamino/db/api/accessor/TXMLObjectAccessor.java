package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.response.TResponse;

/**
 * This interface should be used with XML objects. It defines a bunch of data
 * management methods for XML objects like insert, delete and query.
 * <p>
 * @see com.zallador.tamino.db.api.objectModel.TXMLObject
 * @see com.zallador.tamino.db.api.accessor.TAccessor
 */
public interface TXMLObjectAccessor extends TAccessor {
	
	/**
	 * Inserts the given TXMLObject to Tamino XML Server.
	 * 
	 * @param dataObject
	 *            the dataObject to be stored in Tamino XML Server.
	 * @return <code>TResponse</code> a hierarchical response
	 * @throws TInsertException
	 *             TInsertException if something went wrong.
	 */
	public TResponse insert(TXMLObject dataObject) throws TInsertException;

	/**
	 * Updates the dataObject in Tamino XML Server.
	 * 
	 * @param dataObject
	 *            special TXMLObject.
	 * @return <code>TResponse</code> a hierarchical response
	 * @throws TUpdateException
	 *             TUpdateException if something went wrong.
	 */
	public TResponse update(TXMLObject dataObject) throws TUpdateException;

	/**
	 * Deletes the dataObject from Tamino XML Server.
	 * 
	 * @param dataObject
	 *            the TXMLObject to be removed from Tamino XML Server.
	 * @return <code>TResponse</code> a hierarchical response
	 * @throws TDeleteException If something went wrong.
	 */
	public TResponse delete(TXMLObject dataObject) throws TDeleteException;

	/**
	 * Deletes a set of TXMLObjects defined by the XPath query from Tamino XML
	 * Server.
	 * 
	 * @param query
	 *            valid XPath statement
	 * @return <code>TResponse</code> a hierarchical response
	 * @throws TDeleteException
	 *            if something went wrong.
	 */
	public TResponse delete(TQuery query) throws TDeleteException;

	/**
	 * Queries a set of TXMLObject defined by given XPath statement.
	 * 
	 * @param query
	 *            valid XPath statement
	 * @return <code>TResponse</code> Response contains TXMLObject-Objects
	 * @throws TQueryException
	 *            if something went wrong.
	 */
	public TResponse query(TQuery query) throws TQueryException;

	/**
	 * Queries a set of TXMLObject defined by given XPath statement.
	 * 
	 * @param query
	 *            valid XPath statement
	 * @param quantity
	 *            number of elements that should be retrieved.
	 * @return <code>TResponse</code> Response contains TXMLObject-Objects
	 * @throws TQueryException
	 *            if something went wrong.
	 */
	public TResponse query(TQuery query, int quantity) throws TQueryException;

	/**
	 * Retrieves the dataObject defined by document name or ID given by
	 * dataObject instance. 
	 * 
	 * @param dataObject
	 *            the TXMLObject to be retrieved from Tamino XML Server.
	 * @return <code>TXMLObject</code> the retrieved dataObject.
	 * @throws TRetrieveException
	 *            if something went wrong.
	 */
	public TXMLObject retrieve(TXMLObject dataObject) throws TRetrieveException;
}
