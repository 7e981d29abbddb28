/*
 * Turns a server input stream into a TResponse, with one entry point for XML access and one for
 * non-XML access.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.io.TInputStream;

public interface TResponseBuilder
	{
	public TResponse buildForXML(TInputStream inputStream) throws TResponseBuildException;
	
	public TResponse buildForNonXML(TInputStream inputStream) throws TResponseBuildException;
	}
