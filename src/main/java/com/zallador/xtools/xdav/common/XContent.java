/*
 * Wraps one revision's content, held as a Slide content object, together with its revision
 * descriptor, a content id and a lazily computed length, for use by the content cache and the
 * content handler. The two-argument constructor goes through setContent, which also builds the
 * datastore wrapper that isEmptyContent asks. The byte and stream constructors set only the Slide
 * content and leave the descriptor, wrapper and id unset. getSchema parses the content stream as
 * XML to find the root element name. getRevisionName and getDocumentType read the descriptor,
 * while bufferContent and getLength pull the full byte array.
 */
package com.zallador.xtools.xdav.common;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.datastore.XContentWrapper;
import com.zallador.xtools.xdav.util.ClassName;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.slide.content.NodeRevisionContent;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Wrapper class for content of the file.
 */
public class XContent implements IContent {

	/**
	 * Used both as the logger name and as the source of CLASSNAME.
	 */
	private static final String LOGNAME = LoggerUtil.getThisClassName();
	/**
	 * Plain class name passed to every entering and exiting trace call in this class.
	 */
	private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(LOGNAME);

	/**
	 * The Slide content wrapper
	 */
	private NodeRevisionContent nodeRevisionContent;

	/**
	 * Set only by the two-argument constructor; getRevisionName and getDocumentType dereference
	 * it, so they need an instance built that way.
	 */
	private NodeRevisionDescriptor nodeRevisionDescriptor;
	
	/**
	 * Held exactly as given, with no check; XContentCache uses this value as its map key.
	 */
	private String contentId; //cid
	
	/**
	 * The length of the document content.
	 */
	private long contentLength;
	
	/**
	 * Built in setContent from the same content object that it stores, or by isEmptyContent on first
	 * use when unset; isEmptyContent delegates to it.
	 */
	private XContentWrapper contentWrapper;

	

	/**
	 * Constructs an <code>XContent</code> object from the given
	 * <code>NodeRevisionContent</code>
	 * 
	 * @param nodeRevisionContent the initial file content
	 * @param nodeRevisionDescriptor the revision descriptor of the content
	 * @throws XException Error trying to wrap the content
	 */
	public XContent(NodeRevisionContent nodeRevisionContent, NodeRevisionDescriptor nodeRevisionDescriptor)
           throws XException {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "<init>", new Object[]
				{nodeRevisionContent});
		}

		// Goes through setContent rather than assigning the field, so the wrapper is built too.
		setContent(nodeRevisionContent);
        this.nodeRevisionDescriptor = nodeRevisionDescriptor;
        

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "<init>");
		}
	}

	
	/**
	 * Builds a bare instance with no descriptor, wrapper or id; XContentCache.add uses it to hold
	 * its byte copy and then sets the length and id itself.
	 */
	public XContent(byte [] content) {
		
		this.nodeRevisionContent = new NodeRevisionContent();
		this.nodeRevisionContent.setContent(content);
	}

	
	/**
	 * Stream variant of the bare constructor, with the same fields left unset.
	 */
	public XContent(InputStream content) {
		
		this.nodeRevisionContent = new NodeRevisionContent();
		this.nodeRevisionContent.setContent(content);
	}
	
	/**
	 * @see com.zallador.xtools.xdav.common.IContent#getContent()
	 */
	public NodeRevisionContent getContent() {
		return nodeRevisionContent;
	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContent#setContent(NodeRevisionContent)
	 */
	public void setContent(NodeRevisionContent nodeRevisionContent) throws XException {
		// The wrapper is built before the field is assigned, so if its constructor throws
		// XException, nodeRevisionContent keeps its previous value and the two stay in step.
		contentWrapper = new XContentWrapper(nodeRevisionContent);
	    this.nodeRevisionContent = nodeRevisionContent;
	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContent#getSchema()
	 */
	public String getSchema() throws XException {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "getSchema");
		}

		// to set...
		String result = null;
		// to use...
		InputStream contentAsStream = null;
		SAXBuilder saxBuilder = null;
		Document document = null;
		Element rootElement = null;

		// Only an I/O failure ends the call with an exception; content that is not well-formed XML
		// just yields null.
		try {
			// get the SAX builder
			contentAsStream = nodeRevisionContent.streamContent();
			// Non-validating parser, so a document with a DTD is not checked against it.
			saxBuilder = new SAXBuilder(false);
			// external entities and DTDs are not loaded
			saxBuilder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity or DTD reference resolves to empty input, so nothing
					// is fetched from outside while parsing.
					return new InputSource(new StringReader(""));
				}
			});
			// Reads the whole stream before returning, so the time taken grows with the content
			// size.
			document = saxBuilder.build(contentAsStream); // blocking
			rootElement = document.getRootElement();
			// JDOM's getName gives the local name without a prefix; for example, a root element
			// po:order yields "order".
			result = rootElement.getName();
		} catch (IOException e) {
			// log message
			if (logger.isLoggable(Level.FINE) == true) {
			    // The IOException is logged only at FINE level, then rethrown wrapped in
			    // XException.
			    logger.fine(e.getMessage());
			}
			// no JDOMException fatal error -> cancel repository action
			throw new XException(e);
		} catch (JDOMException e) {
			// log message
			if (logger.isLoggable(Level.FINE) == true) {
			    // Parse errors are logged at FINE only and swallowed, leaving result null.
			    logger.fine(e.getMessage());
			}
			// not parseable as XML -> no schema name
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "getSchema", result);
		}
		// Null means the content did not parse as XML.
		return result;

	}
	
	

	
	
	/**
	 * Calculates the length out of the content bytes, unless it was already set.
	 */
	public long getLength() {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "getLength");
		}

		// test whether the length was already set
		if (contentLength == 0) {
			// update value
			setLength(nodeRevisionContent.getContentBytes().length);
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "getLength", new Long(contentLength));
		}
		// A stored length of zero counts as unset, so for empty content the bytes are fetched
		// again on every call. For example, if setLength was never called and the content holds 5
		// bytes, the first call stores 5 and later calls return 5 without buffering.
		return contentLength;
	}
	
	
	/** 
	 * Sets the length of the content.
	 * @param length the length of the content
	 */
	public void setLength(long length) {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "setLength", new Object[]{new Long(length)});
		}

		// store field
		contentLength = length;

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "setLength");
		}
	}
	
	
	/**
	 * @see com.zallador.xtools.xdav.common.IContent#getContentId()
	 */
	public String getContentId() {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "getContentId");
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "getContentId", contentId);
		}
		// return result
		return contentId;

	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContent#setContentId(java.lang.String)
	 */
	public void setContentId(String contentId) {

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "setContentId", new Object[]{contentId});
		}

		// store field
		this.contentId = contentId;

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "setContentId");
		}

	}


	/**
	 * @see org.apache.slide.content.NodeRevisionContent#streamContent()
	 */
	public InputStream streamContent() throws XException
	{

		// check if logging enabled
	    if (logger.isLoggable(Level.FINE)) {
			// trace entry
			logger.entering(CLASSNAME, "streamContent");
		}

		// to set ...
		InputStream result = null;

		try {
			// Any exception, runtime ones included, comes back wrapped in XException.
			result = this.nodeRevisionContent.streamContent();
		} catch (Exception e) {
			// propagate
			throw new XException(e);
		}

		// check if logging enabled
		if (logger.isLoggable(Level.FINE)) {
			// trace exit
			logger.exiting(CLASSNAME, "streamContent", result);
		}
		return result;
		
	}


	/**
	 * @see com.zallador.xtools.xdav.common.IContent#getRevisionName()
	 *
	 */
	public String getRevisionName() 
	{
		// Joins the descriptor name and the revision number's string form with an underscore; for
		// example, name "report.xml" with a revision number printing as "1.2" gives
		// "report.xml_1.2".
		return (new StringBuffer(nodeRevisionDescriptor.getName()))
		        .append('_').append(nodeRevisionDescriptor.getRevisionNumber().toString())
				.toString();
	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContent#getDocumentType()
	 *
	 */
	public String getDocumentType() 
	{
		// Content type as the descriptor holds it, with no default when absent.
		return nodeRevisionDescriptor.getContentType();
	}

	/**
	 * @return the contentWrapper
	 */
	public XContentWrapper getContentWrapper() {
		return this.contentWrapper;
	}

	/**
	 * @see com.zallador.xtools.xdav.common.IContent#isEmptyContent()
	 */
	public boolean isEmptyContent() {
		// The answer comes entirely from the wrapper built in setContent, or built here when unset.
		if (this.contentWrapper == null) {
			try {
				this.contentWrapper = new XContentWrapper(this.nodeRevisionContent);
			} catch (XException e) {
				throw new RuntimeException(e);
			}
		}
		if (this.contentWrapper.isEmptyContent()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Buffers the content in a full byte array.
	 *
	 * @return the content bytes
	 */
	public byte[] bufferContent() {
		// Each call asks the Slide content for its full byte array; XContentCache.add uses this to
		// make its copy.
		return this.nodeRevisionContent.getContentBytes();
	}


	/**
	 * This is meant only for trace purposes to have a readable result.
	 *
	 */
	public String toString()
	{
		// Fixed text, so trace output never prints the content itself.
		return "XContent";
	}

}
