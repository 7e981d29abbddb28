/*
 * Turns a Tamino response stream into a query result of TXMLObject documents, one per top-level
 * element. Setup builds a SAX interpreter wired to a declaration handler, a lexical handler and a
 * TStreamElementDefaultHandler, and registers an object model that points at TStreamElement. Each
 * doInterpret call clears the handler and parses the stream. It then wraps every buffered element
 * as a document tagged with the collection and doctype from the stream header, and copies any
 * result text. Response info is taken from the inner SAX interpreter.
 */
package com.zallador.tamino.db.api.response.stream;

import com.zallador.tamino.db.api.common.TPreconditionViolation;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.io.TStreamHeader;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectModel;
import com.zallador.tamino.db.api.objectModel.sax.TSAXElementDefaultHandler;
import com.zallador.tamino.db.api.objectModel.sax.TSAXObjectModel;
import com.zallador.tamino.db.api.objectModel.stream.TStreamWritingDeclHandler;
import com.zallador.tamino.db.api.objectModel.stream.TStreamWritingLexicalHandler;
import com.zallador.tamino.db.api.response.TInputStreamInterpreter;
import com.zallador.tamino.db.api.response.TResponseInfoContent;
import com.zallador.tamino.db.api.response.TResponseQueryContent;
import com.zallador.tamino.db.api.response.TStreamInterpretException;
import com.zallador.tamino.db.api.response.sax.TSAXInputStreamInterpreter;

import java.io.IOException;
import java.util.Iterator;

/**
 * Implementation of the InputStreamInterpreter class intended to handle large amounts of data. 
 * Only one instance is needed for any number of requests. 
 * The result data is available via TResponseQueryContent.
 */
public class TStreamInputStreamInterpreter extends TInputStreamInterpreter {

  public TStreamInputStreamInterpreter() {
  	isInitialized = false;
  }

  /**
   * Properties passed in are ignored; the inner interpreter's properties are fixed during setup.
   */
  public void setProperty(String propertyName, Object value) {}

  /**
   * Before the inner interpreter exists, null is returned.
   */
  public TResponseInfoContent getResponseInfoContent() {
  	if(inputStreamInterpreter==null) {
  		return null;
  	} else {
  		return inputStreamInterpreter.getResponseInfoContent();
  	}
  }
  
  protected void doInterpret(TInputStream inputStream) throws TStreamInterpretException { 
  	if(!isInitialized) initialize();	
  	// Drops elements left from the previous response, so the iterator covers only this stream.
  	resetInterpretState();
  	// The header is read before parsing. The collection and doctype it carries are stamped on
  	// every document built below.
  	TStreamHeader streamHeader = inputStream.getHeader();
  	  	
  	inputStreamInterpreter.interpret(inputStream);
	// Documents are added only when at least one top-level element was buffered.
	if(elementDefaultHandler!=null && elementDefaultHandler.getFirstElement()!=null) {
		setResponseQueryContent(elementDefaultHandler.getElementIterator(), 
			streamHeader.getValue("X-API-Collection"), 
			streamHeader.getValue("X-API-Doctype"));
	}
	TResponseQueryContent queryContent = inputStreamInterpreter.getResponseQueryContent();
	// Non-empty text from the inner SAX result is copied into this interpreter's result.
	if ( (queryContent!=null) && queryContent.getText().length() > 0) {
		getResponseQueryContent().setText(queryContent.getText());
	}	
  }
  
  /**
   * Object model whose element class is TStreamElement and whose default handler is the stream
   * handler. It is registered during setup.
   */
  protected static class StreamBasedSAXObjectModel extends TSAXObjectModel {

    public StreamBasedSAXObjectModel(TSAXElementDefaultHandler elemDefaultHandler) {
      // The element class is resolved by name on first use and cached in the static field, and
      // later instances reuse it.
      super(
        "StreamBasedSAXObjectModel",
        null,
        (streamElementClass == null ? streamElementClass = classForName(STREAM_ELEMENT_CLASS) : streamElementClass),
        null,
        elemDefaultHandler);
    }

    /**
     * Converts the checked ClassNotFoundException into a NoClassDefFoundError, so a missing class
     * surfaces as an Error.
     */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    static Class streamElementClass = null;
    static final String STREAM_ELEMENT_CLASS = "com.zallador.tamino.db.api.response.stream.TStreamElement";

  }
  
    
  private void initialize() {
  	try {
  		inputStreamInterpreter = new TSAXInputStreamInterpreter();
  		
  		// Writers start as null. TStreamElementDefaultHandler points both handlers at each new
  		// element buffer as that element begins.
  		elementDeclHandler = new TStreamWritingDeclHandler(null);
  		inputStreamInterpreter.setProperty("http://xml.org/sax/properties/declaration-handler", elementDeclHandler);
  		elementLexicalHandler = new TStreamWritingLexicalHandler(null, elementDeclHandler);
  		inputStreamInterpreter.setProperty("http://xml.org/sax/properties/lexical-handler", elementLexicalHandler);
  		
  		elementDefaultHandler = new TStreamElementDefaultHandler(elementDeclHandler, elementLexicalHandler);
  		inputStreamInterpreter.setProperty(TSAXElementDefaultHandler.SPECIFIER, elementDefaultHandler);
 	
		TXMLObjectModel.register(new StreamBasedSAXObjectModel(elementDefaultHandler));

  	} catch(Exception e) {
  		// Any setup failure is reported as a TPreconditionViolation.
  		throw new TPreconditionViolation("Problems finding the TXMLReaderDecorator!");
  	}  
 
  }
  
  private void resetInterpretState() {
    elementDefaultHandler.clear();
  }
    
 /**
  * Builds one TXMLObject per buffered element from its character reader. An IOException is
  * rethrown as TStreamInterpretException, and documents added before the failure stay in the
  * result.
  */
 private void setResponseQueryContent(Iterator elementIterator, String collection, String doctype)
    throws TStreamInterpretException {
    if(elementIterator!=null && elementIterator.hasNext()) {
    	TResponseQueryContent responseContent = getResponseQueryContent();
		TXMLObject  document = null;
		try {
			while(elementIterator.hasNext()) {
				document = TXMLObject.newInstance(((TStreamElement) elementIterator.next()).getCharacterInputStream());
				document.setCollection(collection);
				document.setDoctype(doctype);
				responseContent.add(document);
			}
		} catch (IOException e) {
			throw new TStreamInterpretException("Problem when building TXMLObject from Tamino input stream!", e);
		}		    
    }
  }
 
 private boolean isInitialized = false;
 
 private TStreamElementDefaultHandler elementDefaultHandler = null;
 private TStreamWritingDeclHandler elementDeclHandler = null;
 private TStreamWritingLexicalHandler elementLexicalHandler = null;
 
 private TSAXInputStreamInterpreter inputStreamInterpreter = null;
  
}
