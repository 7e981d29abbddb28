/*
 * Reads collection and doctype metadata by querying collection elements through the inherited
 * stream accessor. The name listings parse the reply with a private DOM-based builder and collect
 * the name attribute of each matching element. getCollection and getSchema return the reply as
 * built by the caller-supplied builder. Each query is assembled as a path string, optionally
 * narrowed by name filters. Every non-empty response passes through the failure verifier before
 * being returned.
 */
package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.common.TPreconditionViolation;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.namespace.TInoNamespace;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;
import com.zallador.tamino.db.api.response.TResponse;
import com.zallador.tamino.db.api.response.TResponseBuildException;
import com.zallador.tamino.db.api.response.TResponseBuilder;
import com.zallador.tamino.db.api.response.TResponseBuilderFactory;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation of the schema definition accessor that reads collection and
 * schema information from Tamino's collection and doctype elements.
 */

public class TSchemaDefinition2AccessorImpl extends TAbstractSchemaDefinitionAccessor implements TSchemaDefinition2Accessor {

	// ********* constructors *********

	/**
 	 * The helping response builder used for reading names always uses the DOM object model.
 	 */
	public TSchemaDefinition2AccessorImpl(TStreamAccessor streamAccessor, TResponseBuilder responseBuilder) {
		super(streamAccessor, responseBuilder);
		// Fixed to the DOM model because the name listings below cast the result document to a DOM
		// Document.
		helpingResponseBuilder = TResponseBuilderFactory.getInstance().newResponseBuilder(TDOMObjectModel.getInstance(), null);
	}

	// ********* implementation of extra interface methods *********

	public synchronized Iterator getCollectionNames() 
		throws TQueryException {

	  Iterator diResult = null;
	  TQuery query = null;
	  TResponse response = null;
	  try {
		StringBuffer xpath = new StringBuffer();
		// The path selects the name attribute of every collection element.
		xpath.append(TInoNamespace.COLLECTION).append("/@").append(TInoNamespace.NAME);
		query = TQuery.newInstance(xpath.toString());
		TInputStream responseStream = getStreamAccessor().query(query);
		response = helpingResponseBuilder.buildForXML(responseStream);
		ArrayList result = new ArrayList();

		// No query content means no collections, so the response is verified and an empty iterator
		// is returned.
		if (!response.hasQueryContent()) {
			getAccessFailureVerifier().verifyQueryResponse(response);
			return result.iterator();
		}
		// This is DOM dependant!
		Document doc = (Document) response.getFirstXMLObject().getDocument();
		// Elements are found by qualified tag name anywhere in the returned document.
		NodeList colElementList = doc.getElementsByTagName(TInoNamespace.COLLECTION.getQualifiedName());
		for (int c = 0; c < colElementList.getLength(); c++) {
			Element collection = (Element) colElementList.item(c);
			String name = collection.getAttribute(TInoNamespace.NAME.getQualifiedName());
			if (name != null) {
				result.add(name);
			}
		}
		diResult = result.iterator();
		
	  } catch(TPreconditionViolation pv) {
		throw pv;
				
	  } catch (Exception e) {
	  	throw new TQueryException(e);

	  }
	  // Reached only after a non-empty reply has been fully read into the name list.
	  getAccessFailureVerifier().verifyQueryResponse(response);
	  return diResult;
	}

	public synchronized Iterator getSchemaNames(String collectionName) 
		throws TQueryException {

	   Iterator diResult = null;
	   TQuery query = null;
	   TResponse response = null;
	   try {
		StringBuffer xpath = new StringBuffer();
		xpath.append(TInoNamespace.COLLECTION.getQualifiedName());
		// A null or empty name drops the filter, so doctype names from every collection are
		// listed; a given name adds a comparison against the collection's name attribute.
		if ((collectionName != null) && (!collectionName.equals(""))) {
			xpath.append("[@").append(TInoNamespace.NAME).append("=");
			xpath.append(TSchemaDefinition3AccessorImpl.toStringLiteral(collectionName));
			xpath.append("]");
		}
		xpath.append("/").append(TInoNamespace.DOCTYPE).append("/@").append(TInoNamespace.NAME);
		query = TQuery.newInstance(xpath.toString());
		TInputStream responseStream = getStreamAccessor().query(query);
		response = helpingResponseBuilder.buildForXML(responseStream);
		ArrayList result = new ArrayList();

		if (!response.hasQueryContent()) {
			getAccessFailureVerifier().verifyQueryResponse(response);
			return result.iterator();
		}
		// This is DOM dependant!
		Document doc = (Document) response.getFirstXMLObject().getDocument();
		// Doctype elements from all matched collections go into one flat list, so a name used in
		// two collections appears twice.
		NodeList docElementList = doc.getElementsByTagName(TInoNamespace.DOCTYPE.getQualifiedName());
		for (int d = 0; d < docElementList.getLength(); d++) {
			Element doctype = (Element) docElementList.item(d);
			String name = doctype.getAttribute(TInoNamespace.NAME.getQualifiedName());
			if (name != null) {
				result.add(name);
			}
		}
		diResult = result.iterator();
		
	  } catch(TPreconditionViolation pv) {
		throw pv;
				
	  } catch (Exception e) {
	  	throw new TQueryException(e);

	  }  
	  getAccessFailureVerifier().verifyQueryResponse(response);
	  return diResult;
	}

	public synchronized TResponse getCollection(String collectionName) 
	  throws TQueryException {
	  	  
	  StringBuffer xpath = new StringBuffer();
	  xpath.append(TInoNamespace.COLLECTION.getQualifiedName());
	  if ((collectionName != null) && (!collectionName.equals(""))) {
		xpath.append("[@").append(TInoNamespace.NAME).append("=");
		xpath.append(TSchemaDefinition3AccessorImpl.toStringLiteral(collectionName));
		xpath.append("]");
	  }
	  TQuery query = TQuery.newInstance(xpath.toString());

	  TResponse response = null;
	  try {
		// Uses the caller's builder, so the response follows that builder's object model; only
		// build errors are caught here.
		response = getResponseBuilder().buildForXML(getStreamAccessor().query(query));
	  } catch (TResponseBuildException rbe) {
	  	throw new TQueryException("Response could not be built", rbe);
	  }
	  getAccessFailureVerifier().verifyQueryResponse(response);
	  return response;
	}

	public synchronized TResponse getSchema(String collectionName, String schemaName) 
	  throws TQueryException {
	   	  
	  StringBuffer xpath = new StringBuffer();
	  xpath.append(TInoNamespace.COLLECTION.getQualifiedName());
	  if ((collectionName != null) && (!collectionName.equals(""))) {
		xpath.append("[@").append(TInoNamespace.NAME).append("=");
		xpath.append(TSchemaDefinition3AccessorImpl.toStringLiteral(collectionName));
		xpath.append("]");
	  }
	  xpath.append("/").append(TInoNamespace.DOCTYPE.getQualifiedName());
	  // The two filters are independent: empty collection and schema names select every doctype of
	  // every collection, and a schema name alone matches that doctype in any collection.
	  if ((schemaName != null) && (!schemaName.equals(""))) {
		xpath.append("[@").append(TInoNamespace.NAME).append("=");
		xpath.append(TSchemaDefinition3AccessorImpl.toStringLiteral(schemaName));
		xpath.append("]");
	  }
	  TQuery query = TQuery.newInstance(xpath.toString());

	  TResponse response = null;
	  try {
		response = getResponseBuilder().buildForXML(getStreamAccessor().query(query));
	  } catch (TResponseBuildException rbe) {
	  	throw new TQueryException("Response could not be built", rbe);
	  }
	  // The response is verified before being returned.
	  getAccessFailureVerifier().verifyQueryResponse(response);
	  return response;
	}

	// ********* fields *********

	private TResponseBuilder helpingResponseBuilder = null;
}
