/*
 * Represents a message element of a response: a return value, an optional array of message lines
 * and an optional message text. A null return value becomes the empty string, while null lines or
 * text stay null and are handled by the accessors. toString rebuilds the element as markup using
 * qualified names from TInoNamespace and nests each line's and the text's own toString output.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.namespace.TInoNamespace;

public class TMessageContentItem implements TResponseContentItem
{
	protected TMessageContentItem(String in_returnValue, TMessageLineContentItem[] in_messageLines, TMessageTextContentItem in_messageText)
	{
		returnValue = in_returnValue != null ? in_returnValue : "";
		messageLines = in_messageLines;
		messageText = in_messageText;
	}

	public String getReturnValue()
	{
		return returnValue;
	}

	public TMessageLineContentItem getMessageLine(int in_index)
	{
		// A missing array or an out-of-range index yields null rather than an exception; for
		// example, with two lines, index 2 or -1 returns null.
		if ((messageLines != null) && (in_index >= 0) && (in_index < messageLines.length))
		{
			return messageLines[in_index];
		}
		return null;
	}

	public int getMessageLineSize()
	{
		return messageLines != null ? messageLines.length : 0;
	}

	public TMessageTextContentItem getMessageText()
	{
		return messageText;
	}

	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<" + TInoNamespace.MESSAGE.getQualifiedName() + " ");
		stringBuffer.append(TInoNamespace.RETURN_VALUE.getQualifiedName() + "=\"" + getReturnValue() + "\">\n");
		for (int i = 0; i < getMessageLineSize(); ++i)
		{
			stringBuffer.append("  " + getMessageLine(i));
		}
		// The text part is written only when present, after all lines.
		if (getMessageText() != null)
		{
			stringBuffer.append("  " + getMessageText());
		}
		stringBuffer.append("</" + TInoNamespace.MESSAGE.getQualifiedName() + ">\n");
		return stringBuffer.toString();
	}

	public static final String SPECIFIER = TMessageContentItem.class.getName();

// Implementation
	private String returnValue = "";
	private TMessageLineContentItem[] messageLines = null;
	private TMessageTextContentItem messageText = null;
}
