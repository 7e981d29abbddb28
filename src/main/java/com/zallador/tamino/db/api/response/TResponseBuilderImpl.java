/*
 * Builds TResponse objects from server input streams for XML or non-XML access. The constructor
 * creates one input stream interpreter from the object model's class and properties, and every
 * build reuses it. doBuild has the interpreter read the stream, then checks the info content for
 * query and cursor items to pick the iterator the response receives. Plain query results are
 * iterated from the query content already read, while cursor results get a fetching iterator tied
 * to the invocation.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.invocation.TInvocation;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.objectModel.TNonXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.TXMLObjectModel;

import java.util.Iterator;

public class TResponseBuilderImpl implements TResponseBuilder
	{
	/**
		TResponseBuilderImpl-Constructor. Refer to TResponseBuilderFactory for instantiation.
	*/
	public TResponseBuilderImpl(TXMLObjectModel xmlObjectModel, TInvocation invocation)
		{
		this.invocation = invocation;
		contentFactory = TResponseContentFactory.getInstance();
		// Created once per builder, so each later build re-interprets into this same instance,
		// which responses from earlier builds still reference.
		inputStreamInterpreter = newInputStreamInterpreter(xmlObjectModel);
		}

	/**
		Interface TResponseBuilder Operation.
	*/
	public TResponse buildForXML(TInputStream inputStream) throws TResponseBuildException
		{ 
		return doBuild(XML_ACCESS, inputStream); 
		}

	/**
		Interface TResponseBuilder Operation.
	*/
	public TResponse buildForNonXML(TInputStream inputStream) throws TResponseBuildException
		{ 
		return doBuild(NON_XML_ACCESS, inputStream); 
		}

	/**
		Internal routine for building either XML or non-XML response.
	*/
	private TResponse doBuild(int type, TInputStream inputStream) throws TResponseBuildException
		{
		TResponse response = null;
		// Any exception from interpretation or response construction is wrapped in a
		// TResponseBuildException that keeps the original as its cause.
		try
			{
			// read response and prepare it in response object 
			inputStreamInterpreter.interpret(inputStream);
			// The query item and cursor item together pick one of four cases: query only iterates
			// the content just read, query and cursor fetch through the invocation, cursor only is
			// rejected, and neither builds a response that falls back to the default iterators.
			boolean hasQueryItem = inputStreamInterpreter.getResponseInfoContent().hasItem(TQueryContentItem.SPECIFIER);
			boolean hasCursorItem = inputStreamInterpreter.getResponseInfoContent().hasItem(TCursorContentItem.SPECIFIER);
			if (hasQueryItem && !hasCursorItem)
				{
				if (type == XML_ACCESS)				
					response = contentFactory.newResponse(inputStreamInterpreter, newXMLObjectIterator(inputStreamInterpreter.getResponseQueryContent()));
				else
					response = contentFactory.newResponse(inputStreamInterpreter, newNonXMLObjectIterator(inputStreamInterpreter.getResponseQueryContent()));
				}
			else if (hasQueryItem && hasCursorItem)
				{
				if (type == XML_ACCESS)
					response = contentFactory.newResponse(inputStreamInterpreter, newXMLObjectFetchingIterator());
				else
					response = contentFactory.newResponse(inputStreamInterpreter, new TNonXMLObjectIteratorImpl(newXMLObjectFetchingIterator(), invocation));
				}
			else if (!hasQueryItem && hasCursorItem)
				{
				// A cursor item without a query item is sent to the contract verifier with a false
				// condition instead of building a response.
				TContractVerifier.precondition(false, "Cursor command other than open not yet implemented.");
				}
			else
				response = contentFactory.newResponse(inputStreamInterpreter);
			}
		catch (Exception e) 
			{ throw new TResponseBuildException("Response could not be built for XML access.", e); }
		return response;
		}

	private TInputStreamInterpreter newInputStreamInterpreter(TXMLObjectModel xmlObjectModel)
		{
		TInputStreamInterpreter inputStreamInterpreter = null;
		Class inputStreamInterpreterClass = xmlObjectModel.getInputStreamInterpreterClass();
		try
			{
			// The class named by the object model must be a TInputStreamInterpreter with an
			// accessible no-argument constructor.
			inputStreamInterpreter = (TInputStreamInterpreter)inputStreamInterpreterClass.newInstance();
			// Keys and values are read in step, so both iterators must list their entries in the
			// same order; a value iterator shorter than the key iterator throws, and that ends in
			// the precondition below.
			Iterator propertyKeyIterator = xmlObjectModel.getPropertyKeyIterator();
			Iterator propertyIterator = xmlObjectModel.getPropertyIterator();
			while (propertyKeyIterator.hasNext())
				{
				String key = propertyKeyIterator.next().toString();
				Object value = propertyIterator.next();
				TTrace.trace(this, "Key:"+key+" Value:"+value);
				inputStreamInterpreter.setProperty(key, value);
				}			
			}
		catch (Exception e)
			{
			TContractVerifier.precondition(false, "Problem instantiating concrete TInputStreamInterpreter. Check XML object model "+xmlObjectModel.toString());
			}
		return inputStreamInterpreter;
		}

	private TXMLObjectIterator newXMLObjectIterator(TResponseQueryContent responseQueryContent)
		{ 
		return new TXMLObjectIteratorImpl(responseQueryContent); 
		}

	private TXMLObjectIterator newXMLObjectFetchingIterator()
		{ 
		return new TXMLObjectFetchingIterator(inputStreamInterpreter, invocation); 
		}

	private TNonXMLObjectIterator newNonXMLObjectIterator(TResponseQueryContent responseQueryContent)
		{ 
		return new TNonXMLObjectIteratorImpl(newXMLObjectIterator(responseQueryContent), invocation); 
		}

	/**
	*	Attributes
	*/
	private static final int XML_ACCESS = 1;
	/**
	 * Only XML_ACCESS is tested in doBuild, so any other value takes the non-XML branches.
	 */
	private static final int NON_XML_ACCESS = 2;

	private TInvocation invocation = null;
	private TResponseContentFactory contentFactory = null;
	private TInputStreamInterpreter inputStreamInterpreter = null;
	}
