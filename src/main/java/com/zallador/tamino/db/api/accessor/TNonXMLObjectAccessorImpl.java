/*
 * Sends non-XML documents to the database through the inherited invocation and turns the replies
 * into responses with the builder given at construction. Every operation checks its argument with
 * contract preconditions, adds one command to the accessor's command statement and invokes it
 * against the accessor's collection. Invocation or response-building failures are wrapped in the
 * matching accessor exception. Insert and update copy the returned id, collection and doctype back
 * into the caller's object. Deleting an object is routed through the query-based delete. All
 * public methods are synchronized on the accessor instance, so calls on one accessor run one at a
 * time.
 */
package com.zallador.tamino.db.api.accessor;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandParameter;
import com.zallador.tamino.db.api.command.TCommandParameterValue;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.command.TCommandValue;
import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.invocation.TInvocation;
import com.zallador.tamino.db.api.invocation.TInvocationException;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.io.TStreamReadException;
import com.zallador.tamino.db.api.objectModel.TNonXMLObject;
import com.zallador.tamino.db.api.response.THeaderEnlister;
import com.zallador.tamino.db.api.response.TObjectContentItem;
import com.zallador.tamino.db.api.response.TResponse;
import com.zallador.tamino.db.api.response.TResponseBuildException;
import com.zallador.tamino.db.api.response.TResponseBuilder;
import com.zallador.tamino.db.api.response.TResponseHandle;

/**
 * Implementation of the accessor for non-XML objects.
 */
public class TNonXMLObjectAccessorImpl extends TAbstractAccessor implements TNonXMLObjectAccessor {

	// ********* constructors *********

	public TNonXMLObjectAccessorImpl(TAccessLocation aTaminoLocation, TInvocation aTaminoInvocation, TResponseBuilder aTaminoResponseBuilder) {
		// The location and invocation are kept by the superclass; the response builder is held
		// here because every operation except retrieve uses it to parse the server reply.
		super(aTaminoLocation, aTaminoInvocation);
		responseBuilder = aTaminoResponseBuilder;
	}
	
	// ********* implementation of interface methods *********
	
	public synchronized TResponse insert(TNonXMLObject nonXMLObject) 
	  throws TInsertException {
	  	  	  	
	  // The empty message only matters for a null argument; every later precondition dereferences
	  // the object, so this check must stay first.
	  TContractVerifier.precondition(nonXMLObject != null, "");
	  // An object with no collection yet is accepted, so a new object need not name a collection
	  // before insert; one naming another collection is refused, e.g. an accessor on "a" rejects
	  // an object whose collection is "b".
	  TContractVerifier.precondition(nonXMLObject.getCollection().equals("") || nonXMLObject.getCollection().equals(getAccessCollection()), "The accessor's collection "+getAccessCollection()+" does not match the xmlObject's collection "+nonXMLObject.getCollection()+"!");
	  // The doctype is required because the invocation below addresses the target by it.
	  TContractVerifier.precondition(!nonXMLObject.getDoctype().equals(""), "TNonXMLObject does not contain doctype information!");
	  TContractVerifier.precondition(!nonXMLObject.getContentType().equals(""), "TNonXMLObject does not contain content type information!");

	  TTrace.trace(this, "Insert");

	  TCommandStatement commandStatement = getCommandStatement();
	  // The object itself becomes the value of the process command, so its content is what gets
	  // sent.
	  commandStatement.addCommand(TCommand.PROCESS, new TCommandValue(nonXMLObject));

	  TInputStream responseStream = null;
	  TResponse response          = null;
	  try {
	  	// No id is passed here; the identity comes back in the response and is written into the
	  	// object below.
	  	responseStream = getInvocation().invoke(commandStatement, getAccessCollection(), nonXMLObject.getDoctype(), nonXMLObject.getDocname());
	  	response = responseBuilder.buildForNonXML(responseStream);
					
			// write back the new information
			TObjectContentItem resultContentItem = (TObjectContentItem)((TResponseHandle)response).getInfoContent().getItem(0, TObjectContentItem.SPECIFIER);
			// Item 0 of the info content carries the stored object's identity; when it is absent
			// the object is left as it was, but the response is still verified and returned.
			if (resultContentItem != null) {
				nonXMLObject.setId(resultContentItem.getId());
				nonXMLObject.setCollection(resultContentItem.getCollection());
				nonXMLObject.setDoctype(resultContentItem.getDoctype());
				// Last-modified data from the response is attached only after the identity fields
				// have been updated.
				headerEnlister.enlistLastModified(response, nonXMLObject);
			}

	  } catch (TInvocationException e) {
	 	// Both invocation and build failures are wrapped, so callers deal only with
	 	// TInsertException.
	 	throw new TInsertException (e);
	  } catch (TResponseBuildException e) {
	  	throw new TInsertException (e);
	  } 
	  // Verification comes after the write-back, so any returned identity is already in the object
	  // when the response is checked.
	  accessFailureVerifier.verifyInsertResponse(response);
	  return response;
	}
	
	public synchronized TResponse update(TNonXMLObject nonXMLObject) 
	  throws TUpdateException {
	  	  	  	
	  TContractVerifier.precondition(nonXMLObject != null, "");
	  TContractVerifier.precondition(nonXMLObject.getCollection().equals("") || nonXMLObject.getCollection().equals(getAccessCollection()), "The accessor's collection "+getAccessCollection()+" does not match the xmlObject's collection "+nonXMLObject.getCollection()+"!");
	  TContractVerifier.precondition(!nonXMLObject.getDoctype().equals(""), "TNonXMLObject does not contain doctype information!");
	  // Update must address an existing document, so at least one of id or docname is needed.
	  TContractVerifier.precondition(nonXMLObject.hasId() || nonXMLObject.hasDocname(), "Either id or docname has to be given on TNonXMLObject instance!");
	  TContractVerifier.precondition(!nonXMLObject.getContentType().equals(""), "TNonXMLObject does not contain content type information!");


	  TTrace.trace(this, "Update");

	  TCommandStatement commandStatement = getCommandStatement();
	  commandStatement.addCommand(TCommand.PROCESS, new TCommandValue(nonXMLObject));

	  TInputStream responseStream = null;
	  TResponse response          = null;
	  try {
	  	String docname = nonXMLObject.getDocname();
		// The docname wins when both are set; otherwise the id is sent with an "@" prefix, e.g. id
		// 5 becomes "@5" and docname "logo" stays "logo".
		String identification = ((docname.equals(""))? "@"+nonXMLObject.getId() : docname);
	  	responseStream = getInvocation().invoke(commandStatement, getAccessCollection(), nonXMLObject.getDoctype(), identification);
	  	response = responseBuilder.buildForNonXML(responseStream);
					
			// write back the new information
			TObjectContentItem resultContentItem = (TObjectContentItem)((TResponseHandle)response).getInfoContent().getItem(0, TObjectContentItem.SPECIFIER);
			if (resultContentItem != null) {
				nonXMLObject.setId(resultContentItem.getId());
				nonXMLObject.setCollection(resultContentItem.getCollection());
				nonXMLObject.setDoctype(resultContentItem.getDoctype());
				headerEnlister.enlistLastModified(response, nonXMLObject);
			}

	  } catch (TInvocationException e) {
	 	throw new TUpdateException (e);
	  } catch (TResponseBuildException e) {
	  	throw new TUpdateException (e);
	  } 
	  // As in insert, the response is checked only after the object has been updated from it.
	  accessFailureVerifier.verifyUpdateResponse(response);
	  return response;
	}
	
	public synchronized TResponse delete(TNonXMLObject nonXMLObject) 
	  throws TDeleteException {
	  	  	  	
	  TContractVerifier.precondition(nonXMLObject != null, "");
	  TContractVerifier.precondition(nonXMLObject.getCollection().equals("") || nonXMLObject.getCollection().equals(getAccessCollection()), "The accessor's collection "+getAccessCollection()+" does not match the xmlObject's collection "+nonXMLObject.getCollection()+"!");
	  TContractVerifier.precondition(!nonXMLObject.getDoctype().equals(""), "TNonXMLObject does not contain doctype information!");
	  TContractVerifier.precondition(nonXMLObject.hasDocname() || nonXMLObject.hasId(), "TNonXMLObject does neither contain docname nor id information!");


	  TQuery query = null;
	  // The id is preferred over the docname here, the reverse of the order used by update and
	  // retrieve.
	  if (nonXMLObject.hasId()) {
	  	query = TQueryBuilder.getInstance().buildFromId(nonXMLObject.getDoctype(), nonXMLObject.getId());
		
	  } else {
	  	query = TQueryBuilder.getInstance().buildFromDocname(nonXMLObject.getDoctype(), nonXMLObject.getDocname());
	  }
	  // The query overload builds, invokes and verifies the delete command; last-modified data is
	  // then attached to the caller's object.
	  TResponse response = delete(query);
	  headerEnlister.enlistLastModified(response, nonXMLObject);
	  return response;
	}

	public synchronized TResponse delete(TQuery query) 
	  throws TDeleteException {
	  	  	  	
	  TContractVerifier.precondition(query != null, "XPath statement is not given!");
	  // An empty expression is rejected as well as null, so a delete command is never sent without
	  // a selection.
	  TContractVerifier.precondition(!query.getExpression().equals(""), "XPath statement is not given!");

	  TTrace.trace(this, "Delete By Query");

	  TCommandStatement commandStatement = getCommandStatement();
	  // Unlike insert and update, only the expression is carried and the invocation names just the
	  // collection; the doctype travels inside the expression.
	  commandStatement.addCommand(TCommand.DELETE, new TCommandValue(query.getExpression()));

	  TInputStream responseStream = null;
	  TResponse response = null;
	  try {
	  	responseStream = getInvocation().invoke(commandStatement, getAccessCollection());
	  	response = responseBuilder.buildForNonXML(responseStream);
	  } catch (TInvocationException e) {
	 	throw new TDeleteException (e);
	  } catch (TResponseBuildException e) {
	  	throw new TDeleteException (e);
	  } 
	  accessFailureVerifier.verifyDeleteResponse(response);
	  return response;
	}	
	
	public synchronized TResponse query(TQuery query) 
	  throws TQueryException {
	  	  	  
	  TContractVerifier.precondition(query != null, "XPath statement is not given!");
	  TContractVerifier.precondition(!query.getExpression().equals(""), "XPath statement is not given!");


	  TTrace.trace(this, "Query");

	  TCommandStatement commandStatement = getCommandStatement();
	  // The expression is sent as an XQL command against the accessor's whole collection.
	  commandStatement.addCommand(TCommand.XQL, new TCommandValue(query.getExpression()));

	  TInputStream responseStream = null;
	  TResponse response          = null;
	  try {
	  	responseStream = getInvocation().invoke(commandStatement, getAccessCollection());
	  	response = responseBuilder.buildForNonXML(responseStream);
	  } catch (TInvocationException e) {
	 	throw new TQueryException (e);
	  } catch (TResponseBuildException e) {
	  	throw new TQueryException (e);
	  } 
	  accessFailureVerifier.verifyQueryResponse(response);
	  return response;
	}
	
	public synchronized TNonXMLObject retrieve(TNonXMLObject xmlObject) 
	  throws TRetrieveException {
	  	  
	  // Doctype and one of id or docname are needed to form the document address.
	  TContractVerifier.precondition(!xmlObject.getDoctype().equals(""), "No doctype information given!");
	  TContractVerifier.precondition(xmlObject.hasId() || xmlObject.hasDocname(), "Either no id or docname is given!");
	  
	  TTrace.trace(this, "retrieve");

	  TCommandStatement commandStatement = getCommandStatement();
	  commandStatement.addCommand(TCommand.XQL, new TCommandValue("?"));

	  String docname = xmlObject.getDocname();
	  // Same rule as update: docname "logo" is used as is, while an object with only id 12 is
	  // addressed as "@12".
	  String identification = ((docname.equals(""))? "@"+xmlObject.getId() : docname);
	  commandStatement.addCommandParameter(TCommandParameter.DOCUMENT, new TCommandParameterValue(identification));
	  commandStatement.addCommandParameter(TCommandParameter.DOCTYPE, new TCommandParameterValue(xmlObject.getDoctype()));

	  TInputStream responseStream = null;
	  try {
	  	responseStream = getInvocation().invoke(null, getAccessCollection(), xmlObject.getDoctype(), identification);
		// The raw reply is read straight into the caller's object, then header data from the same
		// stream is attached; no response is built or verified for retrieval.
		xmlObject.readFrom(responseStream);
		headerEnlister.enlistAll(responseStream, xmlObject);

	  	return xmlObject;
	  } catch (TInvocationException e) {
	 	throw new TRetrieveException (e);
	  } catch (TStreamReadException see) {
		// Read errors on the content are wrapped like invocation failures.
		throw new TRetrieveException(see);
		}
	}

	// ********* fields *********

	private TResponseBuilder responseBuilder                 = null;
	/**
	 * Shared instances used to check server replies and to copy header data onto objects.
	 */
	private TAccessFailureVerifier accessFailureVerifier     = TAccessFailureVerifier.getInstance();
	private THeaderEnlister headerEnlister = THeaderEnlister.getInstance();

}
