package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.objectModel.TNonXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;

import java.util.Collection;
import java.util.Iterator;

public class TResponseContentFactory 
	{
	/**
		Returns an instance of the TResponseContentFactory.
	*/	
	public static TResponseContentFactory getInstance()
		{ return singleton; }

	/**
		Returns a new instance of a class implementing the TResponse interface.
	*/	
	public TResponse newResponse(TInputStreamInterpreter inputStreamInterpreter)
		{ return new TResponseBody(inputStreamInterpreter); }

	/**
		Returns a new instance of a class implementing the TResponse interface.
	*/	
	public TResponse newResponse(TInputStreamInterpreter inputStreamInterpreter, TXMLObjectIterator xmlObjectIterator)
		{ return new TResponseBody(inputStreamInterpreter, xmlObjectIterator); }

	/**
		Returns a new instance of a class implementing the TResponse interface.
	*/	
	public TResponse newResponse(TInputStreamInterpreter inputStreamInterpreter, TNonXMLObjectIterator nonXMLObjectIterator)
		{ return new TResponseBody(inputStreamInterpreter, nonXMLObjectIterator); }

	/**
		Returns a new instance of a class implementing the TResponseInfoContent interface.
	*/	
	public TResponseInfoContent newResponseInfoContent()
		{ return new TResponseInfoContentImpl(); }

	/**
		Returns a new instance of a class implementing the TResponseInfoContent interface.
	*/	
	public TResponseInfoContent newResponseInfoContent(Collection headerFieldKeys, Collection headerFieldValues)
		{ return new TResponseInfoContentImpl(headerFieldKeys, headerFieldValues); }

	/**
		Returns a new instance of a class implementing the TResponseQueryContent interface.
	*/	
	public TResponseQueryContent newResponseQueryContent(Iterator iterator)
		{ return new TResponseQueryContentImpl(iterator); }

	/**
		Returns a new instance of a class implementing the TResponseQueryContent interface.
	*/	
	public TResponseQueryContent newResponseQueryContent()
		{ return new TResponseQueryContentImpl(); }

	/**
		Do not allow using a default constructor. 
	*/
	protected TResponseContentFactory()
		{}

	/**
	*	Attribute
	*/	
	private static TResponseContentFactory singleton = new TResponseContentFactory();
	}
