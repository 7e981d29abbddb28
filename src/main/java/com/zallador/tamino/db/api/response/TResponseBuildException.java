/*
 * Checked TException subtype that builders throw when a response cannot be built, carrying a
 * message, a cause or both.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.common.TException;

public class TResponseBuildException extends TException
	{
	/**
		TResponseBuildException-Constructor.
	*/
	public TResponseBuildException(java.lang.String s, java.lang.Exception e)
		{ super(s, e); }

	/**
		TResponseBuildException-Constructor.
	*/
	public TResponseBuildException(java.lang.Exception e)
		{ super(e); }

	/**
		TResponseBuildException-Constructor.
	*/
	public TResponseBuildException(java.lang.String s)
		{ super(s); }
	}
