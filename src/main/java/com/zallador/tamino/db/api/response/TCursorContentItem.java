/*
 * Holds the cursor attributes of a response (handle, current position, quantity, next and
 * previous) as strings, each converted from null to the empty string at construction. Each has
 * method therefore reports whether its value is non-empty, and the getters never return null.
 */
package com.zallador.tamino.db.api.response;

public class TCursorContentItem implements TResponseContentItem
{
	protected TCursorContentItem(String in_handle, String in_current, String in_quantity, String in_next, String in_prev)
	{
		// Normalising nulls here is what lets the has methods call equals without a null check.
		handle = in_handle != null ? in_handle : "";
		current = in_current != null ? in_current : "";
		quantity = in_quantity != null ? in_quantity : "";
		next = in_next != null ? in_next : "";
		prev = in_prev != null ? in_prev : "";
	}

	public String getHandle()
	{
		return handle;
	}

	public boolean hasHandle()
	{
		return !handle.equals("");
	}

	public String getCurrent()
	{
		return current;
	}

	public boolean hasCurrent()
	{
		return !current.equals("");
	}

	public String getQuantity()
	{
		return quantity;
	}

	public boolean hasQuantity()
	{
		return !quantity.equals("");
	}

	public String getNext()
	{
		return next;
	}

	public boolean hasNext()
	{
		return !next.equals("");
	}

	public boolean hasPrevious()
	{
		return !prev.equals("");
	}

	public String getPrevious()
	{
		return prev;
	}

	public static final String SPECIFIER = TCursorContentItem.class.getName();

	private String handle = "";
	private String current = "";
	private String quantity = "";
	private String next = "";
	private String prev = "";
}
