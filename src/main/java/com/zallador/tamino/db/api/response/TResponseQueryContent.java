/*
 * Holds a response's query results: an ordered, indexed list of XML objects plus a free text part.
 * writeTo renders both to a Writer, and TResponseBody reads the size, first object and text.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.objectModel.TXMLObject;

import java.io.Writer;
import java.util.Iterator;

public interface TResponseQueryContent extends TResponseContent
	{
	public void add(TXMLObject xmlObject);

	public void addAll(Iterator xmlObjectIterator);

	public void set(int index, TXMLObject xmlObject) throws IndexOutOfBoundsException;

	public void setText(String s);

	public TXMLObject get(int index) throws IndexOutOfBoundsException;

	public String getText();

	public boolean hasText();

	public void reverse();
	
	public Iterator iterator();

	public void clear();

	public int size();
	
	public void writeTo(Writer queryContentWriter);
	}
