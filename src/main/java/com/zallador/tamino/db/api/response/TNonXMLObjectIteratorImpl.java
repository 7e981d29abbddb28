/*
 * Iterates non-XML documents by walking a TXMLObjectIterator of their XML descriptors and fetching
 * each document's content on demand. For each descriptor, next and previous advance the wrapped
 * iterator and run a query through the TInvocation. Each query builds a TNonXMLObject from the
 * returned stream. Descriptors whose retrieval fails are skipped until one succeeds or the wrapped
 * iterator runs out. hasNext, hasPrevious, canMoveBy, moveBy, reset and close are delegated
 * unchanged, so both iterators share one position.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandParameter;
import com.zallador.tamino.db.api.command.TCommandParameterValue;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.command.TCommandValue;
import com.zallador.tamino.db.api.invocation.TInvocation;
import com.zallador.tamino.db.api.invocation.TInvocationException;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.io.TStreamHeader;
import com.zallador.tamino.db.api.objectModel.TIteratorException;
import com.zallador.tamino.db.api.objectModel.TNoSuchNonXMLObjectException;
import com.zallador.tamino.db.api.objectModel.TNoSuchXMLObjectException;
import com.zallador.tamino.db.api.objectModel.TNonXMLObject;
import com.zallador.tamino.db.api.objectModel.TNonXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;

/**
 *	Implementation of TNonXMLObjectIterator
 *
 */
public class TNonXMLObjectIteratorImpl implements TNonXMLObjectIterator
{
	/**
	 * Wraps a newly created TXMLObjectIteratorImpl with no TInvocation; fetching a document needs
	 * the invocation, which only the two-argument constructor supplies.
	 */
	public TNonXMLObjectIteratorImpl()
	{
		this(new TXMLObjectIteratorImpl(), null);
	}

	public TNonXMLObjectIteratorImpl(TXMLObjectIterator in_xmlObjectIterator, TInvocation in_invocation)
	{
		xmlObjectIterator = in_xmlObjectIterator;
		invocation = in_invocation;
	}

	/**
		Is the current iteration set containing a next object?
		@return Returns true if and only if a call to next() is valid.
	*/
	public boolean hasNext() { return xmlObjectIterator.hasNext(); }

	/**
		Next object in the iteration set.
		@return the next object
		@throws TNoSuchNonXMLObjectException  Thrown when no further object is available.
		@throws TIteratorException  Thrown by the underlying iterator.
	*/
	public TNonXMLObject next() throws TNoSuchNonXMLObjectException, TIteratorException
	{
		TNonXMLObject nonXMLObject = null;
		boolean throwNoSuchNonXMLObjectException = false;

		// This up-front check separates an exhausted iterator from one whose remaining entries
		// could not be fetched; the latter produces the "content has changed" message below.
		if (!hasNext())
		{
			throw new TNoSuchNonXMLObjectException("No next TNonXMLObject available!");
		}
		// Loops so that a descriptor that cannot be fetched is skipped. Example: if the next
		// descriptor throws TInvocationException and the one after succeeds, the flag is set and
		// then cleared, and the second object is returned.
		while ((nonXMLObject == null) && hasNext())
		{
			try
			{
				TXMLObject xmlObject = xmlObjectIterator.next();
				nonXMLObject = obtainNonXMLObject(xmlObject);
				throwNoSuchNonXMLObjectException = false;
			}
			catch (TNoSuchXMLObjectException e)
			{
				throwNoSuchNonXMLObjectException = true;
			}
			catch (TInvocationException e)
			{
				throwNoSuchNonXMLObjectException = true;
			}

		}
		// The flag is still set only when the last descriptor tried failed and no further one
		// remained, so the caller gets an exception instead of null.
		if (throwNoSuchNonXMLObjectException)
		{
			throw new TNoSuchNonXMLObjectException("No next TNonXMLObject available! Query content has changed!");
		}
		return nonXMLObject;
	}

	/**
		Is the current iteration set containing a previous object?
		@return Returns true if and only if a call to previous() is valid.
	*/
	public boolean hasPrevious() { return xmlObjectIterator.hasPrevious(); }

	/**
		Previous object in the iteration set.
		@return the previous object
		@throws TNoSuchNonXMLObjectException  Thrown when no further object is available.
		@throws TIteratorException  Thrown by the underlying iterator.
	*/
	public TNonXMLObject previous() throws TNoSuchNonXMLObjectException, TIteratorException
	{
		TNonXMLObject nonXMLObject = null;
		boolean throwNoSuchNonXMLObjectException = false;

		// Mirrors next, walking the wrapped iterator backwards with the same skip-on-failure rule.
		if (!hasPrevious())
		{
			throw new TNoSuchNonXMLObjectException("No previous TNonXMLObject available!");
		}
		while ((nonXMLObject == null) && hasPrevious())
		{
			try
			{
				TXMLObject xmlObject = xmlObjectIterator.previous();
				nonXMLObject = obtainNonXMLObject(xmlObject);
				throwNoSuchNonXMLObjectException = false;
			}
			catch (TNoSuchXMLObjectException e)
			{
				throwNoSuchNonXMLObjectException = true;
			}
			catch (TInvocationException e)
			{
				throwNoSuchNonXMLObjectException = true;
			}
		}
		if (throwNoSuchNonXMLObjectException)
		{
			throw new TNoSuchNonXMLObjectException("No previous TNonXMLObject available! Query content has changed!");
		}
		return nonXMLObject;
	}

	/**
		Can you skip the iterator by a given number?
		@param in_numberOfXMLObjects Number of objects.
		@return Returns true if and only if a call to moveBy(numberOfXMLObjects) is valid.
		@throws TIteratorException  Thrown by the underlying iterator.
	*/
	public boolean canMoveBy(int in_numberOfXMLObjects) throws TIteratorException
	{
		return xmlObjectIterator.canMoveBy(in_numberOfXMLObjects);
	}

	/**
		Skip the iterator by a given number.
		@param in_numberOfXMLObjects Number of objects.
		@throws com.zallador.tamino.db.api.objectModel.TNoSuchNonXMLObjectException  Thrown when the underlying iterator cannot move by the given number.
		@throws TIteratorException  Thrown by the underlying iterator.
	*/
	public void moveBy(int in_numberOfXMLObjects) throws TNoSuchNonXMLObjectException, TIteratorException
	{
		try
		{
			// Only the no-such-object case is translated to the non-XML exception type;
			// TIteratorException passes through unchanged.
			xmlObjectIterator.moveBy(in_numberOfXMLObjects);
		}
		catch (com.zallador.tamino.db.api.objectModel.TNoSuchXMLObjectException e)
		{
			throw new TNoSuchNonXMLObjectException(e);
		}
	}

	/**
		Resets the underlying iterator.
		@throws TIteratorException  Thrown by the underlying iterator.
	*/
	public void reset() throws TIteratorException
	{
		xmlObjectIterator.reset();
	}

	/**
		Closes the underlying iterator.
		@throws TIteratorException  Thrown by the underlying iterator.
	*/
	public void close() throws TIteratorException
	{
		xmlObjectIterator.close();
	}

// Utils
	private TNonXMLObject obtainNonXMLObject(TXMLObject xmlObject) throws TInvocationException
	{
		TCommandStatement commandStatement = new TCommandStatement();
		commandStatement.addCommand(TCommand.XQL, new TCommandValue("?"));
		commandStatement.addCommandParameter(TCommandParameter.DOCUMENT, new TCommandParameterValue(xmlObject.getDocname()));
		commandStatement.addCommandParameter(TCommandParameter.DOCTYPE, new TCommandParameterValue(xmlObject.getDoctype()));
		// The document is addressed by its id within the descriptor's collection and doctype; for
		// example, id 12 gives the constraint "@12".
		String whereConstraint = "@" + xmlObject.getId();
		TInputStream inputStream = invocation.invoke(null, xmlObject.getCollection(), xmlObject.getDoctype(), whereConstraint);
		TStreamHeader streamHeader = inputStream.getHeader();
		// Calls toString on the Content-Type value, so the returned stream must carry that header.
		String contentType = streamHeader.getValue("Content-Type").toString();
		// Collection, doctype and docname come from the descriptor; the id is copied separately
		// just below.
		TNonXMLObject nonXMLObject = TNonXMLObject.newInstance(inputStream, xmlObject.getCollection(), xmlObject.getDoctype(), xmlObject.getDocname(), contentType);
		nonXMLObject.setId(xmlObject.getId());
		// Copies last-modified and content type from the same stream header onto the new object.
		headerEnlister.enlistAll(inputStream, nonXMLObject);

		return nonXMLObject;
	}

//	Implementation
	private TXMLObjectIterator xmlObjectIterator = null;
	/**
	 * Used to fetch each document's content; null when built with the no-argument constructor.
	 */
	private TInvocation invocation = null;
	private THeaderEnlister headerEnlister = THeaderEnlister.getInstance();
}
