/*
 * Loads schema templates stored as class-path resources beside this class and parses them with
 * JDOM. It rewrites their placeholder name attributes to the caller's collection and doctype
 * names, then converts the result to a W3C DOM element wrapped in a TXMLObject. The metadata
 * schema is rewritten inline. XML and non-XML content schemas go through one of two template
 * adapters, chosen by the TSD argument: "TSD2" selects the namespace-qualified doctype/node
 * layout, and any other value selects the annotation/appinfo/schemaInfo layout. Overloads without
 * a TSD argument use "TSD2". Each call parses a fresh template, so the only shared state is the
 * lazily set class field.
 */
package com.zallador.xtools.xdav.datastore;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.util.ClassName;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.XMLOutputter;

/**
 * Purpose: Create Schema-Objects for Metadata, XML-Content and Binary-Content
 * from a schema-template.
 */
public class XSchemaFactory implements XGlobals {

	// Logging
	private static final String LOGNAME = LoggerUtil.getThisClassName();
	/**
	 * Plain class name taken from LOGNAME and passed as the source-class argument of every
	 * entering/exiting trace call.
	 */
	private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
	private static Logger logger = LoggerFactory.getLogger(LOGNAME);
	
	/** 
	 * Constants
	 */	
	private static final String METADATA_SCHEMA = "metadata_schema.xml";
	/**
	 * Resource names are resolved relative to this class's package by getResourceAsStream; the
	 * names ending in 3 are used for any TSD value other than "TSD2".
	 */
	private static final String XMLCONTENT_SCHEMA = "xmlcontent_schema.xml";
	private static final String NONXMLCONTENT_SCHEMA = "nonxmlcontent_schema.xml";	
	private static final String XMLCONTENT_SCHEMA_TSD3 = "xmlcontent_schema3.xml";
	private static final String NONXMLCONTENT_SCHEMA_TSD3 = "nonxmlcontent_schema3.xml";		
	
	
	/** 
	 * For Metadata & Content Schemas
	 */
	private static final String DOCTYPE_TAG = "doctype";
	private static final String NODE = "node"; 
	private static final String NAME = "name";
	private static final String ANNOTATION_TAG = "annotation";
	private static final String APPINFO_TAG    = "appinfo";
	private static final String SCHEMAINFO_TAG = "schemaInfo";
	private static final String COLLECTION_TAG = "collection";
	private static final String ELEMENT_TAG = "element";
		
	/**
	 * Templates mark the nodes to rename with these literal name attribute values; they are
	 * matched whole with equals and are never substituted inside text.
	 */
	private static final String COLLECTION_TOKEN = "${collection}";
	private static final String DOCTYPE_TOKEN = "${doctype}";
	private static final String INO_COLLECTION = "ino:collection";


	/**
	 * Holds this class's Class object for resource lookup; every getter checks for null and
	 * assigns it on first use, so whichever getter runs first fills it.
	 */
	static Class xSchemaFactoryClass;

	/**
	 * Renames the metadata template's doctype element and its "${collection}" node to
	 * collectionName; unlike adoptTemplate, it leaves the root's name attribute unchanged.
	 */
	public static TXMLObject getMetadataSchema( String collectionName ) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getMetadataSchema", new Object[]{collectionName});
		}
		TXMLObject retVal = null;
		try {
			// The assignment inside the conditional caches the Class, so later calls skip
			// classForName.
			InputStream schema =
				(xSchemaFactoryClass == null
					? (xSchemaFactoryClass =
						classForName("com.zallador.xtools.xdav.datastore.XSchemaFactory"))
					: xSchemaFactoryClass)
					.getResourceAsStream(METADATA_SCHEMA);
		    SAXBuilder builder = new SAXBuilder();
			Document document;
			try {
				document = builder.build( schema );
			} finally {
				if (schema != null) schema.close();
			}
			Element rootElement = document.getRootElement();
			// Pretty-prints the untouched template only when FINE is enabled; any output error is
			// ignored because this is logging only.
			if (logger.isLoggable(Level.FINE)) {
				try {
					XMLOutputter xmlo = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
					xmlo.setFormat(xmlo.getFormat().setTextMode(org.jdom.output.Format.TextMode.TRIM));
					logger.fine(xmlo.outputString(rootElement));
				} catch (Exception jdome) {
					;
				}
			}
			Namespace ns = rootElement.getNamespace();
			// Uses the root's own namespace, so namespace-qualified children match; getChild
			// returns the first doctype element.
			Element dtElement = rootElement.getChild( DOCTYPE_TAG, ns );
			// Search for node with collection name
			List nodes = dtElement.getChildren( NODE, ns );			
			Iterator nodesIt = nodes.iterator();
			Element colElement = null;
			while ( nodesIt.hasNext() ) {
				Element el = (Element) nodesIt.next();
				// The attribute is looked up in the same namespace; the first node whose name is
				// exactly "${collection}" is chosen and the loop stops.
				if ( COLLECTION_TOKEN.equals(el.getAttributeValue(NAME,ns)) ) {
					colElement = el;
					break;
				}				
			}	
			// The doctype and its collection node are both named after the collection.
			dtElement.removeAttribute(NAME, ns);
			dtElement.setAttribute(new Attribute( NAME, collectionName, ns));
			// Requires the template to contain a matching node, since colElement is dereferenced
			// here.
			colElement.removeAttribute(NAME, ns);
			colElement.setAttribute(new Attribute( NAME, collectionName, ns));						
			if (logger.isLoggable(Level.FINE)) {
				try {
					XMLOutputter xmlo = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
					xmlo.setFormat(xmlo.getFormat().setTextMode(org.jdom.output.Format.TextMode.TRIM));
					logger.fine(xmlo.outputString(rootElement));
				} catch (Exception jdome) {
					;
				}
			}
			// The JDOM tree is converted to a W3C DOM element because TXMLObject.newInstance is
			// given a DOM element.
			DOMOutputter domo = new DOMOutputter();
			org.w3c.dom.Element newRootElement = domo.output( rootElement.getDocument() ).getDocumentElement();			
			retVal = TXMLObject.newInstance(newRootElement);
		}
		catch (JDOMException | IOException jde) {
			jde.printStackTrace();
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getMetadataSchema", retVal);
		}
		return retVal;
	}
	

	  /**
	   * Defaults to the "TSD2" template and adapter.
	   */
	  public static TXMLObject getXMLContentSchema( String collectionName, String doctypeName ) throws XException {
		  return getXMLContentSchema( collectionName, doctypeName, "TSD2");
	  }

	   
	  /**
	   * TSD must be non-null because equals is called on it; for example, "TSD3" loads
	   * xmlcontent_schema3.xml and rewrites it with adoptTSD3template.
	   */
	  public static TXMLObject getXMLContentSchema( String collectionName, String doctypeName, String TSD ) throws XException {
		    if (logger.isLoggable(Level.FINE)) {
				logger.entering(CLASSNAME, "getXMLContentSchema", new Object[]{collectionName, doctypeName, TSD});
			}
		
		    TXMLObject xmlSch = null;
			try
			{
				InputStream schema;
				if (TSD.equals("TSD2")) {
					schema =
						(xSchemaFactoryClass == null
							? (xSchemaFactoryClass =
								classForName("com.zallador.xtools.xdav.datastore.XSchemaFactory"))
							: xSchemaFactoryClass)
							.getResourceAsStream( XMLCONTENT_SCHEMA );
				} else {
					schema =
						(xSchemaFactoryClass == null
							? (xSchemaFactoryClass =
								classForName("com.zallador.xtools.xdav.datastore.XSchemaFactory"))
							: xSchemaFactoryClass)
							.getResourceAsStream( XMLCONTENT_SCHEMA_TSD3 );
				}
			    SAXBuilder builder = new SAXBuilder();
				Document document;
				try {
					document = builder.build( schema );
				} finally {
					if (schema != null) schema.close();
				}
				// Repeats the same TSD test used to pick the resource, so the template and its
				// adapter always match.
				if (TSD.equals ("TSD2"))
				{
					xmlSch = adoptTemplate( document, collectionName, doctypeName ); // doctype is dynamic			
				} else {
					xmlSch = adoptTSD3template( document, collectionName, doctypeName ); // doctype is dynamic
				}
				
			}
		    catch (JDOMException | IOException jde) {
				jde.printStackTrace();
			}
		    if (logger.isLoggable(Level.FINE)) {
				logger.exiting(CLASSNAME, "getXMLContentSchema", xmlSch);
			}
			return xmlSch;
		}	    

		
	  /**
	   * Mirrors getXMLContentSchema but uses the non-XML templates; a JDOMException again leads to
	   * a null result.
	   */
	  public static TXMLObject getNonXMLContentSchema( String collectionName, String doctypeName, String TSD) throws XException {
		    if (logger.isLoggable(Level.FINE)) {
				logger.entering(CLASSNAME, "getNonXMLContentSchema", new Object[]{collectionName, doctypeName, TSD});
			}
		    TXMLObject nonXMLSch = null;
			try
			{
				InputStream schema;
				if (TSD.equals ("TSD2"))
				{
					schema =
						(xSchemaFactoryClass == null
							? (xSchemaFactoryClass =
								classForName("com.zallador.xtools.xdav.datastore.XSchemaFactory"))
							: xSchemaFactoryClass)
							.getResourceAsStream( NONXMLCONTENT_SCHEMA );
				} else {
					schema =
						(xSchemaFactoryClass == null
							? (xSchemaFactoryClass =
								classForName("com.zallador.xtools.xdav.datastore.XSchemaFactory"))
							: xSchemaFactoryClass)
							.getResourceAsStream( NONXMLCONTENT_SCHEMA_TSD3 );
				}
			    SAXBuilder builder = new SAXBuilder();
				Document document;
				try {
					document = builder.build( schema );
				} finally {
					if (schema != null) schema.close();
				}
				if (TSD.equals ("TSD2") ) {
					nonXMLSch = adoptTemplate( document, collectionName, doctypeName ); // doctype is dynamic
				} else {
					nonXMLSch = adoptTSD3template ( document, collectionName, doctypeName ); // doctype is dynamic
				}
			}
		    catch (JDOMException | IOException jde) {
				jde.printStackTrace();
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.exiting(CLASSNAME, "getNonXMLContentSchema", nonXMLSch);
			}
			return nonXMLSch;
		} 	    
	  
	  
	  public static TXMLObject getNonXMLContentSchema( String collectionName ) throws XException {

			// Uses the fixed doctype name "xdav_nonXML" together with the "TSD2" layout.
			return getNonXMLContentSchema( collectionName, "xdav_nonXML", "TSD2" );

		}
	  
	  public static TXMLObject getNonXMLContentSchema( String collectionName, String doctypeName ) throws XException {

			return getNonXMLContentSchema( collectionName, doctypeName, "TSD2" );

		}
	  
	  /**
	   * Renames the root to collectionName, and the doctype element plus its "${doctype}" node to
	   * doctypeName. For example, collection "docs" and doctype "report" give root name="docs",
	   * doctype name="report" and node name="report".
	   */
	  private static TXMLObject adoptTemplate( Document schemaTemplateDoc, String collectionName, String doctypeName )
	  throws JDOMException {
		    if (logger.isLoggable(Level.FINE)) {
				logger.entering(CLASSNAME, "adoptTemplate", new Object[]{schemaTemplateDoc, collectionName, doctypeName});
			}
		  
			TXMLObject xmlSch = null;
		   
			Element rootElement = schemaTemplateDoc.getRootElement();
			if (logger.isLoggable(Level.FINE)) {
				try {
					XMLOutputter xmlo = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
					xmlo.setFormat(xmlo.getFormat().setTextMode(org.jdom.output.Format.TextMode.TRIM));
					logger.fine(xmlo.outputString(rootElement));
				} catch (Exception jdome) {
					;
				}
			}
		
			Namespace ns = rootElement.getNamespace();
			// All lookups and attribute edits use the root's namespace, so the template's name
			// attributes must be qualified in that namespace to be found and replaced.
			Element dtElement = rootElement.getChild( DOCTYPE_TAG, ns );
			// Search for node with doctype token
			List nodes = dtElement.getChildren( NODE, ns );			
			Iterator nodesIt = nodes.iterator();
			Element colElement = null;
			while ( nodesIt.hasNext() ) {
				Element el = (Element) nodesIt.next();
				if ( DOCTYPE_TOKEN.equals(el.getAttributeValue(NAME,ns)) ) {
					colElement = el;
					break;
				}				
			}	  
			// The root element's name attribute receives the collection name, while the doctype
			// and node below it both receive the doctype name.
			rootElement.removeAttribute(NAME,ns);
			rootElement.setAttribute(new Attribute( NAME, collectionName, ns));
			dtElement.removeAttribute(NAME,ns);
			dtElement.setAttribute(new Attribute( NAME, doctypeName, ns));
			colElement.removeAttribute(NAME, ns);
			colElement.setAttribute(new Attribute( NAME, doctypeName, ns));						
			if (logger.isLoggable(Level.FINE)) {
				try {
					XMLOutputter xmlo = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
					xmlo.setFormat(xmlo.getFormat().setTextMode(org.jdom.output.Format.TextMode.TRIM));
					logger.fine(xmlo.outputString(rootElement));
				} catch (Exception jdome) {
					;
				}
			}
			DOMOutputter domo = new DOMOutputter();
			org.w3c.dom.Element newRootElement = domo.output( rootElement.getDocument() ).getDocumentElement();			
			xmlSch = TXMLObject.newInstance(newRootElement);
			if (logger.isLoggable(Level.FINE)) {
				logger.exiting(CLASSNAME, "adoptTemplate", xmlSch);
			}
			return xmlSch;
	  }

	  /**
	   * Scans only the root's direct children, using unqualified attributes. It gives schemaInfo
	   * and its doctype child doctypeName, gives its collection child collectionName, and renames
	   * every top-level element declaration to doctypeName. Parts missing from the template are
	   * skipped without error.
	   */
	  private static TXMLObject adoptTSD3template( Document schemaTemplateDoc, String collectionName, String doctypeName )
	  throws JDOMException {
	   if (logger.isLoggable(Level.FINE)) {
		logger.entering(CLASSNAME, "adoptTSD3template", new Object[]{schemaTemplateDoc, collectionName, doctypeName});
	   }
		  
	org.w3c.dom.Element retVal = null;

	Element rootElement = schemaTemplateDoc.getRootElement();
	if (logger.isLoggable(Level.FINE)) {
		try {
			XMLOutputter xmlo = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
			xmlo.setFormat(xmlo.getFormat().setTextMode(org.jdom.output.Format.TextMode.TRIM));
			logger.fine(xmlo.outputString(rootElement));
		} catch (Exception jdome) {
			;
		}
	}

	Iterator childIt = rootElement.getChildren().iterator();
	while ( childIt.hasNext() ) {
		Element el = (Element) childIt.next();
		// getName returns the local name, so a prefixed annotation element matches regardless of
		// namespace.
		if (el.getName().equals(ANNOTATION_TAG)){
			Iterator childIt_annotation = el.getChildren().iterator();
			while ( childIt_annotation.hasNext() ) {
		
				Element el_annotation = (Element) childIt_annotation.next();
				if (el_annotation.getName().equals(APPINFO_TAG))
				{
					Iterator childIt_appinfo = el_annotation.getChildren().iterator();
					while ( childIt_appinfo.hasNext() ) {
						
						Element el_appinfo = (Element) childIt_appinfo.next();
						if (el_appinfo.getName().equals(SCHEMAINFO_TAG))
						{
							// The schemaInfo element itself takes the doctype name, as does its
							// doctype child further down.
							el_appinfo.removeAttribute(NAME);
							el_appinfo.setAttribute(new Attribute (NAME, doctypeName));
							
							Iterator childIt_schemainfo = el_appinfo.getChildren().iterator();
							while ( childIt_schemainfo.hasNext() ) {
							
								Element el_schemainfo = (Element) childIt_schemainfo.next();						
								String tag = el_schemainfo.getName();
								// The collection and doctype tests are independent, so every
								// matching child under schemaInfo is renamed, not just the first.
								if (tag.equals(COLLECTION_TAG))
								{
									el_schemainfo.removeAttribute(NAME);
									el_schemainfo.setAttribute(new Attribute (NAME, collectionName));
								}
								if (tag.equals(DOCTYPE_TAG))
								{
									el_schemainfo.removeAttribute(NAME);
									el_schemainfo.setAttribute(new Attribute (NAME, doctypeName));
								}
							}
						}
					}
						
				}
			}
		}
		// Every top-level element declaration is renamed; a template with two would give both the
		// same doctypeName.
		if (el.getName().equals(ELEMENT_TAG)){
			el.removeAttribute(NAME);
			el.setAttribute(new Attribute (NAME, doctypeName));
		}
	}


	if (logger.isLoggable(Level.FINE)) {
	try {
		XMLOutputter xmlo = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
		xmlo.setFormat(xmlo.getFormat().setTextMode(org.jdom.output.Format.TextMode.TRIM));
		logger.fine(xmlo.outputString(rootElement));
		} catch (Exception jdome) {
		;
		}
	}

	// As in adoptTemplate, the result is built from the modified JDOM root converted to DOM.
	DOMOutputter domo = new DOMOutputter();
	retVal = domo.output( rootElement.getDocument() ).getDocumentElement();
	TXMLObject xmlSch = TXMLObject.newInstance(retVal);
	if (logger.isLoggable(Level.FINE)) {
		logger.exiting(CLASSNAME, "adoptTSD3template", xmlSch);
	}
	return xmlSch;
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the getters can call
	 * it inside a conditional expression without a try block.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
