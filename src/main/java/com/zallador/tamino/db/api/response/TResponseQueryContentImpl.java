/*
 * Holds query results as an ArrayList of XML objects in the order they were added, plus a text
 * string that the field initializer, setText and clear keep non-null. writeTo writes the text and
 * then one empty element per object, so the list and the text together make up the rendered
 * content.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.stream.TStreamAdapter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;

/**
	Keeps query content of response.
*/
public class TResponseQueryContentImpl implements TResponseQueryContent
	{
	public TResponseQueryContentImpl()
		{}

	public TResponseQueryContentImpl(Enumeration xmlObjectEnumeration)
		{
		// A null enumeration gives empty content; each element is cast to TXMLObject, so any other
		// type throws ClassCastException.
		if (xmlObjectEnumeration == null) return;
		while (xmlObjectEnumeration.hasMoreElements())
			add((TXMLObject)xmlObjectEnumeration.nextElement());
		}

	public TResponseQueryContentImpl(Iterator xmlObjectIterator)
		{
		// A null iterator gives empty content, the same as the no-argument constructor.
		if (xmlObjectIterator == null) return;
		while (xmlObjectIterator.hasNext())
			add((TXMLObject)xmlObjectIterator.next());
		}

	public void add(TXMLObject xmlObject)
		{ xmlObjectList.add(xmlObject); }

	/**
	 * Appends after any objects already held and does not replace them.
	 */
	public void addAll(Iterator xmlObjectIterator)
		{ 
		while (xmlObjectIterator.hasNext())
			xmlObjectList.add((TXMLObject)xmlObjectIterator.next());
		}

	/**
	 * Out-of-range indices throw IndexOutOfBoundsException from the underlying ArrayList.
	 */
	public void set(int index, TXMLObject xmlObject) throws IndexOutOfBoundsException
		{ xmlObjectList.set(index, xmlObject); }

	public void setText(String s)
		{ text = (s != null) ? s : ""; }

	public boolean hasText()
		{ return text != null && text.length() > 0; }

	public void reverse()
		{ 
		ArrayList reverseList = new ArrayList();
		// Walks to the end and then back, copying each object, so objects a, b, c become c, b, a
		// in a fresh list that replaces the old one.
		ListIterator listIterator = xmlObjectList.listIterator();
		while (listIterator.hasNext()) listIterator.next();
		while (listIterator.hasPrevious()) reverseList.add(listIterator.previous());
		xmlObjectList.clear();
		xmlObjectList = reverseList;
		}
	
	public Iterator iterator()
		{ return xmlObjectList.iterator(); }

	public TXMLObject get(int index) throws IndexOutOfBoundsException
		{ return (TXMLObject)xmlObjectList.get(index); }

	public String getText()
		{ return text; }

	public void clear()
		{
		xmlObjectList.clear();
		text = "";
		}

	public int size()
		{ return xmlObjectList.size(); }

	/**
		Writes the text followed by one empty element per XML object, carrying its ino:id and ino:docname.
	*/
	public void writeTo(Writer queryContentWriter)
		{
		try
			{ 
			// Any text comes before the object elements in the output.
			if (text != null && text.length() > 0) queryContentWriter.write(text);
			Iterator iterator = iterator();
			while (iterator.hasNext())
				{
				TXMLObject xmlObject = (TXMLObject)iterator.next();
				// An object with doctype Book, id 3 and docname x is written as <Book ino:id="3"
				// ino:docname="x"/> followed by a newline; only the docname passes through
				// TStreamAdapter.escape, and either attribute is left out when absent.
				queryContentWriter.write("<"+xmlObject.getDoctype());
				if (xmlObject.hasId()) queryContentWriter.write(" ino:id=\""+xmlObject.getId()+"\"");
				if (xmlObject.hasDocname()) queryContentWriter.write(" ino:docname=\""+TStreamAdapter.escape(xmlObject.getDocname())+"\"");
				queryContentWriter.write("/>\n");
				// The writer is flushed after every element, not once at the end.
				queryContentWriter.flush();
				} 
			}
		catch (IOException e) { throw new RuntimeException(e); }
		}

	private ArrayList xmlObjectList = new ArrayList();
	private String text = "";
	}
