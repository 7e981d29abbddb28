/*
 * Extends TResponse with read access to a response's message fields, its info content, and its
 * first XML or non-XML object with iterators over them; TResponseBody returns "" for any message
 * field that is missing.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.objectModel.TNonXMLObject;
import com.zallador.tamino.db.api.objectModel.TNonXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;

public interface TResponseHandle extends TResponse
	{
	public String getReturnValue();

	public String getMessageLine();

	public String getMessageText();

	public String getMessageCode();
	
	public TResponseInfoContent getInfoContent();
	
	public TXMLObjectIterator getXMLObjectIterator();

	public TXMLObject getFirstXMLObject();

	public TNonXMLObjectIterator getNonXMLObjectIterator();

	public TNonXMLObject getFirstNonXMLObject();

	public String toString();
	}
