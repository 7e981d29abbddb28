package com.zallador.tamino.db.api.response;

import java.util.Collection;

/**
	Info part of a response: header fields and content items grouped by specifier.
*/
public interface TResponseInfoContent extends TResponseContent
	{
	public void setHeader(Collection headerFieldKey, Collection headerFieldValue);

	public Collection getHeaderFieldKeys();

	public Collection getHeaderFieldValues();

	public String getHeaderFieldValue(String key);

	public void putItem(String specifier, TResponseContentItem responseContentItem);

	public TResponseContentItem getItem(int index, String specifier);

	public int getItemSize(String specifier);

	public void clear();

	public boolean hasItem(String specifier);
	}
