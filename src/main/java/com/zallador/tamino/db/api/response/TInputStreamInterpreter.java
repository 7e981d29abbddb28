/*
 * Base for interpreters that turn a TInputStream into response info and query content. interpret
 * clears the contents left from the previous run, then stores the stream's header keys and values
 * in the info content. It then lets the subclass's doInterpret fill the contents. When exactly one
 * query result exists, it copies the stream's last-modified header onto that result. The stream is
 * closed in every case, and a close failure is only traced. The same two content objects are
 * reused across calls, so each interpretation replaces the previous one's results.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.io.TStreamHeader;

import java.io.IOException;

public abstract class TInputStreamInterpreter
{
	protected TInputStreamInterpreter()
	{
		// The contents come from the shared factory once per interpreter and are then reused by
		// every call to interpret.
		TResponseContentFactory responseContentFactory = TResponseContentFactory.getInstance();
		responseInfoContent = responseContentFactory.newResponseInfoContent();
		responseQueryContent = responseContentFactory.newResponseQueryContent();
		headerEnlister = THeaderEnlister.getInstance();
	}

	public void interpret(TInputStream in_inputStream) throws TStreamInterpretException
	{
		try
		{
			resetInterpretState();
			TStreamHeader header = in_inputStream.getHeader();
			responseInfoContent.setHeader(header.getKeys(), header.getValues());
			doInterpret(in_inputStream);
			TResponseQueryContent responseQueryContent = getResponseQueryContent();
			// Enlisting runs only for a single result; with zero or several results the header is
			// applied to none of them.
			if ((responseQueryContent != null) && responseQueryContent.size() == 1)
			{
				// Passes the first and only result object to receive the header value.
				headerEnlister.enlistLastModified(in_inputStream, responseQueryContent.get(0));
			}
		}
		finally
		{
			try
			{
				in_inputStream.close();
			}
			catch (IOException e)
			{
				TTrace.trace(this, "Error closing input stream.");
			}
		}
	}

	public TResponseInfoContent getResponseInfoContent()
	{
		return responseInfoContent;
	}

	public TResponseQueryContent getResponseQueryContent()
	{
		return responseQueryContent;
	}

	public abstract void setProperty(String in_name, Object in_value);

	protected abstract void doInterpret(TInputStream in_inputStream) throws TStreamInterpretException;

// Implementation
	private void resetInterpretState()
	{
		responseInfoContent.clear();
		responseQueryContent.clear();
	}

	private TResponseInfoContent responseInfoContent = null;
	private TResponseQueryContent responseQueryContent = null;
	private THeaderEnlister headerEnlister = null;
}
