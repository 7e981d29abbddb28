/*
 * Copies the last-modified and content-type header values onto a TDataObject, taking them either
 * from a TInputStream's header or from a TResponse's info content. Each method returns the same
 * object it was given, so calls can be chained. One shared instance is created lazily by the
 * synchronized getInstance. The TResponse overloads cast the response to TResponseHandle, so they
 * need an implementation of that type and throw ClassCastException otherwise.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.io.TStreamHeader;
import com.zallador.tamino.db.api.objectModel.TDataObject;

public class THeaderEnlister
{
	protected THeaderEnlister()
	{
	}

	/**
	 * Synchronization ensures that concurrent first calls create only one instance.
	 */
	public static synchronized THeaderEnlister getInstance()
	{
		if (singleton == null)
		{
			singleton = new THeaderEnlister();
		}
		return singleton;
	}

	/**
	 * Last-modified is set before content type; the argument is modified in place and returned.
	 */
	public TDataObject enlistAll(TInputStream in_stream, TDataObject in_dataObject)
	{
		enlistLastModified(in_stream, in_dataObject);
		enlistContentType(in_stream, in_dataObject);
		return in_dataObject;
	}

	public TDataObject enlistAll(TResponse in_response, TDataObject in_dataObject)
	{
		enlistLastModified(in_response, in_dataObject);
		enlistContentType(in_response, in_dataObject);
		return in_dataObject;
	}

	public TDataObject enlistLastModified(TInputStream in_stream, TDataObject in_dataObject)
	{
		TStreamHeader header = in_stream.getHeader();
		in_dataObject.setLastModified(header.getValue("X-API-LastModified"));
		return in_dataObject;
	}

	public TDataObject enlistLastModified(TResponse in_response, TDataObject in_dataObject)
	{
		TResponseHandle handle = (TResponseHandle) in_response;
		TResponseInfoContent infoContent = handle.getInfoContent();
		in_dataObject.setLastModified(infoContent.getHeaderFieldValue("X-API-LastModified"));
		return in_dataObject;
	}

	public TDataObject enlistContentType(TInputStream in_stream, TDataObject in_dataObject)
	{
		TStreamHeader header = in_stream.getHeader();
		in_dataObject.setContentType(header.getValue("Content-Type"));
		return in_dataObject;
	}

	public TDataObject enlistContentType(TResponse in_response, TDataObject in_dataObject)
	{
		TResponseHandle handle = (TResponseHandle) in_response;
		TResponseInfoContent infoContent = handle.getInfoContent();
		in_dataObject.setContentType(infoContent.getHeaderFieldValue("Content-Type"));
		return in_dataObject;
	}

	private static THeaderEnlister singleton = null;
}
