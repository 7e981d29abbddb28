/*
 * Wraps one interpreted server response and gives callers its message fields, info content and
 * query results. All three constructors go through initialize. It reads the interpreter's query
 * content once, keeps the first XML or non-XML object, and puts shared static default iterators in
 * place of any iterator not given. The message getters all go through getMessageContentItem, and
 * query content is written on demand into one reusable StringWriter. The interpreter is held by
 * reference, so each getter sees whatever state it holds at the time of the call.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.objectModel.TNonXMLObject;
import com.zallador.tamino.db.api.objectModel.TNonXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;

import java.io.StringWriter;

public class TResponseBody implements TResponseHandle
	{
	public TResponseBody(TInputStreamInterpreter inputStreamInterpreter)
		{ initialize(inputStreamInterpreter, null, null); }

	public TResponseBody(TInputStreamInterpreter inputStreamInterpreter, TXMLObjectIterator xmlObjectIterator)
		{ initialize(inputStreamInterpreter, xmlObjectIterator,	null); }

	public TResponseBody(TInputStreamInterpreter inputStreamInterpreter, TNonXMLObjectIterator nonXMLObjectIterator)
		{ initialize(inputStreamInterpreter, null, nonXMLObjectIterator); }

	public String getReturnValue()
		{
		TMessageContentItem messageContentItem = getMessageContentItem();
		// When the info content has no message item, getMessageContentItem returns the default
		// item built in initialize, whose return value is "0".
		return messageContentItem != null ? messageContentItem.getReturnValue() : "";
		}

	public String getMessageLine()
		{
		// An empty return value returns "" at once, before the item's message line is read.
		if (getReturnValue().equals("")) return "";
		// Only the first message line is reported, even when the item has several.
		TMessageLineContentItem messageLineContentItem = getMessageContentItem().getMessageLine(0);
		return messageLineContentItem != null ? messageLineContentItem.getText() : "";
		}

	public String getMessageText()
		{
		if (getReturnValue().equals("")) return "";
		TMessageTextContentItem messageTextContentItem = getMessageContentItem().getMessageText();
		return messageTextContentItem != null ? messageTextContentItem.getText() : "";
		}

	public String getMessageCode()
		{
		if (getReturnValue().equals("")) return "";
		// The code comes from the message text item, so a message with no text item gives "" here
		// too.
		TMessageTextContentItem messageTextContentItem = getMessageContentItem().getMessageText();
		return messageTextContentItem != null ? messageTextContentItem.getCode() : "";
		}

	public TResponseInfoContent getInfoContent()
		{ return inputStreamInterpreter.getResponseInfoContent(); }

	public TXMLObjectIterator getXMLObjectIterator()
		{ return xmlObjectIterator; }

	public TXMLObject getFirstXMLObject()
		{ return firstXMLObject; }

	public boolean hasFirstXMLObject()
		{ return firstXMLObject != null; }

	public TNonXMLObjectIterator getNonXMLObjectIterator()
		{ return nonXMLObjectIterator; }

	public TNonXMLObject getFirstNonXMLObject()
		{ return firstNonXMLObject; }

	public boolean hasFirstNonXMLObject()
		{ return firstNonXMLObject != null; }

	public boolean hasQueryContent()
		{ 
		// Objects captured at construction decide the answer first; only without them does the
		// free text of the current query content count.
		boolean hasQueryContent = firstXMLObject != null || firstNonXMLObject != null;
		if (hasQueryContent) return hasQueryContent;
		hasQueryContent = inputStreamInterpreter.getResponseQueryContent().hasText();
		return hasQueryContent; 
		}

	public String toString()
		{		
		TMessageContentItem messageContentItem = getMessageContentItem();
		return messageContentItem !=null ? messageContentItem.toString() : "";
		}

	public String getQueryContentAsString()
		{
		String queryContentAsString = "";
		TResponseQueryContent responseQueryContent = inputStreamInterpreter.getResponseQueryContent();
		if (responseQueryContent != null)
			{
			// The buffer is emptied before each write, so two calls on the same content return the
			// same string and not the string twice.
			StringBuffer sb = queryContentWriter.getBuffer();
			sb.delete(0, sb.toString().length());
			responseQueryContent.writeTo(queryContentWriter);
			queryContentAsString = queryContentWriter.toString();
			}		
		return queryContentAsString;
		}

	private void initialize(TInputStreamInterpreter inputStreamInterpreter, TXMLObjectIterator xmlObjectIterator, TNonXMLObjectIterator nonXMLObjectIterator)
		{
		this.inputStreamInterpreter = inputStreamInterpreter;
		// Fallback message item with return value "0" and no lines or text, returned when the info
		// content holds no message item.
		defaultMessageContentItem = TResponseContentItemFactory.getInstance().newMessageContentItem("0", null, null);
		TResponseQueryContent responseQueryContent = inputStreamInterpreter.getResponseQueryContent();
		// A first object is only captured when the query content holds at least one object;
		// otherwise both first objects stay null.
		if (responseQueryContent != null && responseQueryContent.size() > 0)
			{
			// With an XML iterator, the first object is read straight from index 0 of the query
			// content rather than from the iterator.
			if (xmlObjectIterator != null) 
				firstXMLObject = responseQueryContent.get(0);
			else if (nonXMLObjectIterator != null)
				{
				responseQueryContent.get(0); 
				try
					{
					// The iterator is stepped once to peek at the first object and then reset, so
					// callers still iterate from the start; any exception leaves firstNonXMLObject
					// null.
					firstNonXMLObject = nonXMLObjectIterator.next();
					nonXMLObjectIterator.reset();
					} 
				catch (Exception e) {}
				}
			}
		// The defaults are static, so every body built without an iterator shares the same two
		// iterator instances.
		this.xmlObjectIterator = xmlObjectIterator != null ? xmlObjectIterator : defaultXMLObjectIterator;
		this.nonXMLObjectIterator = nonXMLObjectIterator != null ? nonXMLObjectIterator : defaultNonXMLObjectIterator;

		queryContentWriter = new StringWriter(1024);
		}

	private TMessageContentItem getMessageContentItem()
		{
		TResponseInfoContent responseInfoContent = getInfoContent();
		// The first message item is returned when its return value is not "0". When it is "0", a
		// second message item, if present, is used instead: with items "0" and "1", the one with
		// "1" is returned.
		TMessageContentItem messageContentItem = (TMessageContentItem)(responseInfoContent.getItem(0, TMessageContentItem.SPECIFIER));
		if (messageContentItem == null) return defaultMessageContentItem;
		if (!messageContentItem.getReturnValue().equals("0")) return messageContentItem;
		TMessageContentItem messageContentItem2 = (TMessageContentItem)(responseInfoContent.getItem(1, TMessageContentItem.SPECIFIER));		
		if (messageContentItem2 != null) messageContentItem = messageContentItem2;
		return messageContentItem;
		}

	private TInputStreamInterpreter inputStreamInterpreter = null;
	private TMessageContentItem defaultMessageContentItem = null;
	private TXMLObject firstXMLObject = null;
	private TXMLObjectIterator xmlObjectIterator = null;
	private TNonXMLObject firstNonXMLObject = null;
	private TNonXMLObjectIterator nonXMLObjectIterator = null;

	private StringWriter queryContentWriter = null;

	private static TXMLObjectIterator defaultXMLObjectIterator = new TXMLObjectIteratorImpl();
	private static TNonXMLObjectIterator defaultNonXMLObjectIterator = new TNonXMLObjectIteratorImpl();
	}
