package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.invocation.TInvocation;
import com.zallador.tamino.db.api.objectModel.TXMLObjectModel;

public class TResponseBuilderFactory
	{
	/**
		Returns an instance of the TResponseBuilderFactory.
	*/	
	public synchronized static TResponseBuilderFactory getInstance()
		{ return singleton; }

	/**
		Returns a new instance of a class implementing the TResponseBuilder interface.
	*/	
	public TResponseBuilder newResponseBuilder(Object xmlObjectModel, TInvocation invocation)
		{
		TContractVerifier.precondition(xmlObjectModel instanceof TXMLObjectModel, 
			"Invalid XML object model specified. Provide object model that implements TXMLObjectModel!");		
		return new TResponseBuilderImpl((TXMLObjectModel)xmlObjectModel, invocation); 
		}

	/**
		Do not allow using a default constructor. 
	*/
	protected TResponseBuilderFactory()
		{}

	/**
	*	Attribute
	*/	
	private static TResponseBuilderFactory singleton = new TResponseBuilderFactory();
	}
