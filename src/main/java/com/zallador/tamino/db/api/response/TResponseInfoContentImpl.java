/*
 * Keeps a response's header fields in one map and its content items in a second map. That map goes
 * from specifier to an ordered list, so several items can share a specifier and be read by index.
 * putItem creates each list on first use and clear removes them all.
 */
package com.zallador.tamino.db.api.response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
	Keeps info part of response.
*/
public class TResponseInfoContentImpl implements TResponseInfoContent
	{
	public TResponseInfoContentImpl()
		{ this(null, null); }

	public TResponseInfoContentImpl(Collection headerFieldKeys, Collection headerFieldValues)
		{
		headerFieldMap = new HashMap();
		itemMap = new HashMap();

		// The header is filled only when both collections are given; otherwise the map starts
		// empty.
		if (headerFieldKeys != null && headerFieldValues != null) setHeader(headerFieldKeys, headerFieldValues);
		}

	public void setHeader(Collection headerFieldKeys, Collection headerFieldValues)
		{
		// Replaces every earlier header field. Keys and values are paired by position and pairing
		// stops at the shorter collection, so keys a, b, c with values 1, 2 give a=1 and b=2; a
		// repeated key keeps its last value.
		headerFieldMap.clear();
		Iterator headerFieldKeyIterator = headerFieldKeys.iterator();
		Iterator headerFieldValueIterator = headerFieldValues.iterator();
		while (headerFieldKeyIterator.hasNext() && headerFieldValueIterator.hasNext())
			headerFieldMap.put(headerFieldKeyIterator.next(), headerFieldValueIterator.next());
		}	

	/**
	 * Returns the map's key view, which is backed by the map and changes with later setHeader or
	 * clear calls.
	 */
	public Collection getHeaderFieldKeys()
		{ return headerFieldMap.keySet(); }

	public Collection getHeaderFieldValues()
		{ return headerFieldMap.values(); }

	public String getHeaderFieldValue(String key)
		{ return (String)headerFieldMap.get(key); }

	public void putItem(String specifier, TResponseContentItem responseContentItem)
		{
		// Null items are dropped, so lists filled through putItem never hold null.
		if (responseContentItem == null) return;
		if (hasItem(specifier))
			getItemList(specifier).add(responseContentItem);
		else
			{
			List itemList = new ArrayList();
			itemList.add(responseContentItem);
			itemMap.put(specifier, itemList);
			}
		}

	public TResponseContentItem getItem(int index, String specifier)
		{ 
		TResponseContentItem responseContentItem = null;
		try
			{ 
			// An unknown specifier or an index outside the list gives null rather than an
			// exception; with one item stored, index 1 returns null.
			if (!hasItem(specifier)) return null;
			responseContentItem = (TResponseContentItem)getItemList(specifier).get(index);
			} 
		catch (Exception e) {} // do not care, null is returned 
		return responseContentItem; 
		}

	public int getItemSize(String specifier)
		{
		if (!hasItem(specifier)) return 0;
		return getItemList(specifier).size();
		}

	public void clear()
		{ 
		headerFieldMap.clear();
		Collection keys = itemMap.keySet();
		if (keys == null || keys.size() <= 0) return;
		// Each item list is emptied before the map itself is cleared.
		for (Iterator iter = keys.iterator(); iter.hasNext();)
			getItemList((String)iter.next()).clear();
		itemMap.clear();
		}

	public boolean hasItem(String specifier)
		{ return itemMap.containsKey(specifier); }

	private List getItemList(String specifier)
		{
		if (!hasItem(specifier)) return null;
		return (List)itemMap.get(specifier);
		}

	private HashMap headerFieldMap = null;
	private HashMap itemMap = null;
	}
