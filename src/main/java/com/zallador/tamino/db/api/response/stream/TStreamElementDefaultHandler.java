/*
 * Receives SAX events and writes them back out as markup text, giving each top-level element its
 * own TStreamElement. When an element starts at depth zero, a fresh buffer is created and becomes
 * the write target for this handler and for the shared declaration and lexical handlers, so all
 * three write into the same element. Callers read the buffers through getFirstElement or
 * getElementIterator, and call clear before the next response.
 */
package com.zallador.tamino.db.api.response.stream;

import com.zallador.tamino.db.api.objectModel.sax.TSAXElement;
import com.zallador.tamino.db.api.objectModel.sax.TSAXElementDefaultHandler;
import com.zallador.tamino.db.api.objectModel.stream.TStreamWritingDeclHandler;
import com.zallador.tamino.db.api.objectModel.stream.TStreamWritingLexicalHandler;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Default Handler used by {@link TStreamInputStreamInterpreter} to process the response from
 * Tamino DB.
 * 
 * @see org.xml.sax.ContentHandler
 */
public class TStreamElementDefaultHandler extends TSAXElementDefaultHandler {

	public TStreamElementDefaultHandler(TStreamWritingDeclHandler elementDeclHandler,
		TStreamWritingLexicalHandler elementLexicalHandler) {
		this.elementDeclHandler = elementDeclHandler;
		this.elementLexicalHandler = elementLexicalHandler;
		startElementBuffer = new StringBuffer();
		streamElementList = new ArrayList();
	}
	
	public TSAXElement getFirstElement() {
		if(streamElementList.size()>0) 
			return (TStreamElement) streamElementList.get(0);
		else
			return null;
	}
	
	public Iterator getElementIterator() {
		return streamElementList.iterator();
	}
	
	public void startDocument() throws SAXException {
	}

	public void processingInstruction(String target, String data) throws SAXException {
		write("<?" + target + " " + data + "?>");
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException {	
		
		// Depth 0 means a new top-level element starts. For the events <a><b/></a><c/>, a and c
		// each get a buffer, and b is written into a's.
		if(currentLevel==0) 
			appendStreamElement();
	
		// Attributes are written as name="value" pairs in the order the parser reports them, with
		// markup characters in values escaped.
		if (attributes.getLength() > 0) {
			startElementBuffer.delete(0, startElementBuffer.length());
			startElementBuffer.append("<" + qName);
			for (int i = 0; i < attributes.getLength(); i++) {
				startElementBuffer.append(" " + attributes.getQName(i) + "=" + "\"" + escape(attributes.getValue(i)) + "\"");
			}
			startElementBuffer.append(">");
			write(startElementBuffer.toString());
		} else {
			write("<" + qName + ">");
		}

		currentLevel++;
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {	
		write("</" + qName + ">");
		currentLevel--;
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text inside a CDATA section is written as is, between the markers the lexical handler
		// writes.
		if (elementLexicalHandler.isInCDATA())
			write(ch, start, length);
		else
			write(escape(new String(ch, start, length)));
	}
	
	private static String escape(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Empties the element list and the attribute buffer. The depth counter is not reset, so this
	 * relies on the previous parse having closed every element it opened.
	 */
	public void clear() {
		startElementBuffer = new StringBuffer();
		streamElementList.clear();
	}
	
	protected final Writer getElementWriter() {
		return currentElement.getWriter(); 
	}
	
	/**
	 * Any failure from the element buffer is wrapped in a SAXException, so it passes through the
	 * ContentHandler signature.
	 */
	private void write(String text) throws SAXException {
		try {
			currentElement.writeContent(text);
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}
	
	private void write(char ch[], int start, int length) throws SAXException {
		try {
			currentElement.writeContent(ch, start, length);		
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}
	
	/**
	 * The declaration and lexical handlers are rebound to the new buffer, so their output that
	 * follows lands in the same element as its content.
	 */
	private void appendStreamElement() {	
		currentElement = new TStreamElement();		
		elementDeclHandler.setWriter(currentElement.getWriter());
		elementLexicalHandler.setWriter(currentElement.getWriter());
		streamElementList.add(currentElement);
	}
	
	private StringBuffer startElementBuffer = null;
	private int currentLevel = 0;
	private TStreamElement currentElement = null;
	private ArrayList streamElementList = null;
	private TStreamWritingDeclHandler elementDeclHandler = null;
	private TStreamWritingLexicalHandler elementLexicalHandler = null;
	
}
