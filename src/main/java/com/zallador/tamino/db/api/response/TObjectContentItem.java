/*
 * Identifies a stored object by collection, doctype and id, as read from a response. Collection
 * and id default to the empty string when null, but a null doctype stays null. So getDoctype may
 * return null, and toString then prints the text "null" for it. toString renders a self-closing
 * element with the three values as attributes.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.namespace.TInoNamespace;

public class TObjectContentItem implements TResponseContentItem
{
	protected TObjectContentItem(String in_collection, String in_doctype, String in_id)
	{
		collection = in_collection != null ? in_collection : "";
		doctype = in_doctype != null ? in_doctype : null;
		id = in_id != null ? in_id : "";
	}

	public String getCollection()
	{
		return collection;
	}

	public String getDoctype()
	{
		return doctype;
	}

	public String getId()
	{
		return id;
	}

	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<" + TInoNamespace.OBJECT.getQualifiedName() + " ");
		stringBuffer.append(TInoNamespace.COLLECTION.getQualifiedName() + "=\"" + collection + "\" ");
		stringBuffer.append(TInoNamespace.DOCTYPE.getQualifiedName() + "=\"" + doctype + "\" ");
		stringBuffer.append(TInoNamespace.ID.getQualifiedName() + "=\"" + id + "\"");
		stringBuffer.append("/>");
		return stringBuffer.toString();
	}

	public static final String SPECIFIER = TObjectContentItem.class.getName();

// Implementation
	private String collection = "";
	private String doctype = "";
	private String id = "";
}
