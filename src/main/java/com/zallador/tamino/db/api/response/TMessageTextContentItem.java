/*
 * Holds a message text with its code, both converted from null to the empty string. toString
 * renders it as one element with the code as attribute and the text as content. The output ends in
 * a newline so it nests inside a message's output.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.namespace.TInoNamespace;

public class TMessageTextContentItem implements TResponseContentItem
{
	protected TMessageTextContentItem(String in_code, String in_text)
	{
		code = in_code != null ? in_code : "";
		text = in_text != null ? in_text : "";
	}

	public String getCode()
	{
		return code;
	}

	public String getText()
	{
		return text;
	}

	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<" + TInoNamespace.MESSAGE_TEXT.getQualifiedName());
		stringBuffer.append(" " + TInoNamespace.CODE.getQualifiedName() + "=\"" + code + "\">");
		stringBuffer.append(text);
		stringBuffer.append("</" + TInoNamespace.MESSAGE_TEXT.getQualifiedName() + ">\n");
		return stringBuffer.toString();
	}

	public static final String SPECIFIER = TMessageTextContentItem.class.getName();

// Implementation
	private String code = "";
	private String text = "";
}
