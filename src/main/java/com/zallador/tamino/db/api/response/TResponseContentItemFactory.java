package com.zallador.tamino.db.api.response;

public class TResponseContentItemFactory
	{
	/**
		Returns an instance of the TResponseContentItemFactory.
	*/	
	public static TResponseContentItemFactory getInstance()
		{ 
		if (singleton == null) singleton = new TResponseContentItemFactory();
		return singleton; 
		}

	/**
		Returns a new instance of a class implementing the TMessageContentItem interface.
	*/	
	public TMessageContentItem newMessageContentItem(String returnValue, TMessageLineContentItem[] messageLine, TMessageTextContentItem messageText)
		{ return new TMessageContentItem(returnValue, messageLine, messageText); }

	/**
		Returns a new instance of a class implementing the TMessageLineContentItem interface.
	*/	
	public TMessageLineContentItem newMessageLineContentItem(String subject, String text)
		{ return new TMessageLineContentItem(subject, text); }

	/**
		Returns a new instance of a class implementing the TMessageTextContentItem interface.
	*/	
	public TMessageTextContentItem newMessageTextContentItem(String text, String code)
		{ return new TMessageTextContentItem(text, code); }

	/**
		Returns a new instance of a class implementing the TQueryContentItem interface.
	*/	
	public TQueryContentItem newQueryContentItem(String resultCount)
		{ return new TQueryContentItem(resultCount); }

	/**
		Returns a new instance of a class implementing the TSessionContentItem interface.
	*/	
	public TSessionContentItem newSessionContentItem(String idSpace, String sessionId)
		{ return new TSessionContentItem(idSpace, sessionId); }

	/**
		Returns a new instance of a class implementing the TObjectContentItem interface.
	*/	
	public TObjectContentItem newObjectContentItem(String specifier, String id, String token)
		{ return new TObjectContentItem(specifier, id, token); }

	/**
		Returns a new instance of a class implementing the TCursorContentItem interface.
	*/	
	public TCursorContentItem newCursorContentItem(String type, String hits, String id, String size, String returnValue)
		{ return new TCursorContentItem(type, hits, id, size, returnValue); }

	/**
		Do not allow using a default constructor. 
	*/
	protected TResponseContentItemFactory()
		{}

	/**
	*	Attribute
	*/	
	private static TResponseContentItemFactory singleton = null;
	}
