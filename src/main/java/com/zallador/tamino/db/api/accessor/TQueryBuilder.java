/*
 * Builds queries that select documents of one doctype by their id or docname attribute. Callers
 * use one shared, lazily created instance.
 */
package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.namespace.TInoNamespace;

/**
 * Instances of this class provide functionality to easily and quickly set up queries.
 */
public class TQueryBuilder {
	
	// ********* static access *********
	
	/**
	 * Singleton getter.
	 * @return instance of TQueryBuilder
	 */
	public static synchronized TQueryBuilder getInstance() {
		// Creation is lazy, and the method is synchronized, so concurrent first calls still get
		// the same instance.
		if(singleton == null) {
			singleton = new TQueryBuilder();
		}
		return singleton;
	}
	
	/**
	 * Constructor. The only possible access to instances of this class happens via getInstance().
	 */
	protected TQueryBuilder() {	}

	// ********* XPaths *********
	
	/**
	 * Creates a query that will select all objects that have given id in a given doctype.
	 */
	public TQuery buildFromId(String doctype, String id) {
		// Example: doctype "Photo" and id "7" give Photo[@Q="7"], where Q is the qualified name of
		// the id attribute; a double quote in the id is written as &quot;.
		return TQuery.newInstance(doctype + "[@"+TInoNamespace.ID.getQualifiedName()+"=\""+mask(id)+"\"]");
	}
	
	/**
	 * Creates a query that will select all objects that have given docname in a given doctype.
	 */
	public TQuery buildFromDocname(String doctype, String docname) {
		// Same pattern with the docname attribute, e.g. Photo[@D="beach"].
		return TQuery.newInstance(doctype + "[@"+TInoNamespace.DOCNAME.getQualifiedName()+"=\""+mask(docname)+"\"]");
	}
	
	/**
	 * Replaces every double quote of the value by &quot;, so it stays inside the quoted literal.
	 */
	private static String mask(String value) {
		return String.valueOf(value).replace("\"", "&quot;");
	}
	
	// ********* fields *********
	
	private static TQueryBuilder singleton = null;	
}
