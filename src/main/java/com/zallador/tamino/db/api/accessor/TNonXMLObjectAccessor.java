/*
 * Declares the operations for storing, changing, removing, querying and reading back non-XML
 * objects. Each failure surfaces as its own accessor exception.
 */
package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.objectModel.TNonXMLObject;
import com.zallador.tamino.db.api.response.TResponse;

/**
 * This interface defines an accessor for inserting, updating, deleting, querying and retrieving non-XML objects.
 */
public interface TNonXMLObjectAccessor extends TAccessor {
	
	public TResponse insert(TNonXMLObject object)
		throws TInsertException;

	public TResponse update(TNonXMLObject object)
		throws TUpdateException;

	public TResponse delete(TNonXMLObject object)
		throws TDeleteException;

	public TResponse delete(TQuery query)
		throws TDeleteException;

	public TResponse query(TQuery query)
		throws TQueryException;

	/**
	 * Reading back returns the object itself rather than a response.
	 */
	public TNonXMLObject retrieve(TNonXMLObject nonXMLObject)
		throws TRetrieveException;
						
}
