/*
 * Declares the read side of a response: its return value, iterators over returned XML and non-XML
 * objects, direct access to the first object of each kind with presence checks, and the query
 * content as a string.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.objectModel.TNonXMLObject;
import com.zallador.tamino.db.api.objectModel.TNonXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;

public interface TResponse extends TResponseContent
{
	String getReturnValue();
	TXMLObjectIterator getXMLObjectIterator();
	TXMLObject getFirstXMLObject();
	boolean hasFirstXMLObject();
	TNonXMLObjectIterator getNonXMLObjectIterator();
	TNonXMLObject getFirstNonXMLObject();
	boolean hasFirstNonXMLObject();
	boolean hasQueryContent();
	String getQueryContentAsString();	
}
