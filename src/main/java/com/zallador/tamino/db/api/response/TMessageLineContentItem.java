/*
 * Holds one message line with a subject and text, both converted from null to empty strings, plus
 * an optional map of extra attributes. toString renders the subject as an attribute and the text
 * as element content; the extra attributes are not included.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.namespace.TInoNamespace;

import java.util.HashMap;
import java.util.Map;

public class TMessageLineContentItem implements TResponseContentItem
{
	protected TMessageLineContentItem(String in_subject, String in_text)
	{
		subject = in_subject != null ? in_subject : "";
		text = in_text != null ? in_text : "";
	}

	public String getSubject()
	{
		return subject;
	}

	public String getText()
	{
		return text;
	}

	public void addAttribute(String in_key, String in_value)
	{
		// The map is created on first use, so lines without attributes allocate none; a repeated
		// key replaces the earlier value.
		if (attributs == null)
		{
			attributs = new HashMap();
		}
		attributs.put(in_key, in_value);
	}

	public String getAttribute(String in_key)
	{
		// Returns null both when no attribute was ever added and when the key is absent.
		if (attributs != null)
		{
			return (String) attributs.get(in_key);
		}
		return null;
	}

	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<" + TInoNamespace.MESSAGE_LINE.getQualifiedName());
		stringBuffer.append(" " + TInoNamespace.SUBJECT.getQualifiedName() + "=\"" + subject + "\">");
		stringBuffer.append(text);
		stringBuffer.append("</" + TInoNamespace.MESSAGE_LINE.getQualifiedName() + ">\n");
		return stringBuffer.toString();
	}

	public static final String SPECIFIER = TMessageLineContentItem.class.getName();

	private String subject = "";
	private String text = "";
	private Map attributs = null;
}
