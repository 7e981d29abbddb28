/*
 * Loads the domain XML file into a JDOM document when constructed, edits that in-memory tree
 * through public methods that add or remove stores and their parameters, and writes it back only
 * on commit or throws edits away on rollback. Public operations build on private lookups: the root
 * element leads to a namespace element by name, and from there to its definition element (stores
 * and scopes) or its data element (object nodes). Every mutator sets the shared modified flag,
 * which commit and rollback consult. Store settings also travel as a small configuration document,
 * which is either generated from a store's parameters or parsed, optionally with DTD validation,
 * and applied by recreating the store.
 */
package com.zallador.xtools.xdav.util.configuration;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.common.XGlobals;
import com.zallador.xtools.xdav.util.ClassName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.ProcessingInstruction;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p/>
 * Handles reading and changing domain.xml and delivers lists containing information about
 * stores (e.g. for validation).
 * Also used to read and write store configuration XML and to print the domain document.
 */

public class XDomainFileHandler implements XGlobals {

	private static final String LOGNAME   = LoggerUtil.getThisClassName();
	private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
	private static Logger logger = LoggerFactory.getLogger(LOGNAME);

	/**
	 * Base directory for the no-argument constructors: the domain file and the DTD directory are
	 * both resolved under it.
	 */
	private static final String TAMINOWEBDAVSERVER_HOME = System.getProperty("taminowebdavserver.home");

	private static final String DOMAIN_XML = "Domain.xml";
	private static final String XSL_PI_TARGET = "xml-stylesheet";

	// Constant for attributes
	private static final String  CLAZZNAME         = "classname";
	/**
	 * Added as plain text inside the resourcetype property of a new object node, not parsed into a
	 * child element.
	 */
	private static final String  COLLECTION        = "<collection/>";
	private static final String  CONFIGURATION     = "configuration";
	private static final String  CONFIG_DTD        = "../etc/configuration.dtd";
	private static final String  CONTENTSTORE      = "contentstore";
	private static final String  DATA              = "data";
	private static final String  DEFINITION        = "definition";
	private static final String  DOMAIN            = "domain";
	private static final String  ETC               = "etc";
	private static final String  LOCKSTORE         = "lockstore";
	private static final String  LOGGER_LEVEL      = "logger-level";
	private static final String  MATCH             = "match";
	private static final String  NAME              = "name";
	private static final String  NAMESPACE         = "namespace";
	private static final String  NODESTORE         = "nodestore";
	private static final String  OBJECTNODE        = "objectnode";
	private static final String  PARAMETER         = "parameter";
	private static final String  PROPERTY          = "property";
	private static final String  RD_STORE          = "revisiondescriptorstore";
	private static final String  RDS_STORE         = "revisiondescriptorsstore";
	private static final String  REFERENCE         = "reference";
	private static final String  RESOURCETYPE      = "resourcetype";
	private static final String  REVISION          = "revision";
	private static final String  SCOPE             = "scope";
	private static final String  SECURITYSTORE     = "securitystore";
	private static final String  STORE             = "store";
	/**
	 * Class names written into generated elements. XPARENTSTORE also acts as a filter: only store
	 * elements carrying it are seen by the lookups.
	 */
	private static final String  SUBJECTNODE       = "org.apache.slide.structure.SubjectNode";
	private static final String  URI               = "uri";
	private static final String  XCONTENTSTORE     = "com.zallador.xtools.xdav.store.XContentStore";
	private static final String  XDESCS_STORE      = "com.zallador.xtools.xdav.store.XDescriptorsStore";
	private static final String  XPARENTSTORE      = "com.zallador.xtools.xdav.store.XParentStore";


	/**
	 * Separate builders so that only configuration documents get the restricting entity resolver;
	 * the domain file is parsed with default settings.
	 */
	private SAXBuilder domainBuilder = new SAXBuilder();
	private SAXBuilder configBuilder = new SAXBuilder();

	/**
	 * Controls both sides of configuration exchange: DTD validation when parsing in setConfigXML,
	 * and the DOCTYPE written by getParametersXML.
	 */
	private boolean validating = true;
	/**
	 * Both outputters indent by two spaces and write new lines. The domain outputter also trims
	 * text in the constructor, so commit and print normalize whitespace in text content.
	 */
	private XMLOutputter configXmlOut = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
	private XMLOutputter domainXmlOut = new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));

	private Document      domainDoc  = null;
	private String        domainXml  = null;
	private File          domainXmlFile = null;
	/**
	 * Kept as a File as well, because the entity resolver and setConfigXML both need its canonical
	 * path or URL.
	 */
	private String        dtdDir     = null;
	private File          dtdDirFile = null;

	/**
	 * Dirty flag. It is set at the start of each mutator, so a mutation that later throws still
	 * leaves the document marked for commit or rollback.
	 */
	private boolean modified = false;

	public XDomainFileHandler() throws XException {
		// Uses the default file name and the etc directory under the home property.
		this(TAMINOWEBDAVSERVER_HOME + File.separator + DOMAIN_XML, TAMINOWEBDAVSERVER_HOME + File.separator + ETC);
	} // XDomainFileHandler()

	public XDomainFileHandler(String domainXml) throws XException {
		this(domainXml, TAMINOWEBDAVSERVER_HOME + File.separator + ETC);
	} // XDomainFileHandler(String)

	/**
	 * Sets up output and entity resolution before parsing, so the handler is fully configured once
	 * construction returns. A missing file and a parse error both become an XException, and no
	 * handler is produced.
	 */
	public XDomainFileHandler(String domainXml, String dtdDir) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "<init>", new Object[] {domainXml});
		}

		// init output
		domainXmlOut.setFormat(domainXmlOut.getFormat().setTextMode(org.jdom.output.Format.TextMode.TRIM));
		// init files
		this.domainXml     = domainXml;
		this.domainXmlFile = new File(domainXml);
		this.dtdDir        = dtdDir;
		this.dtdDirFile    = new File(dtdDir);
		// config documents may only refer to DTDs located in the DTD directory
		configBuilder.setEntityResolver(new EntityResolver() {
			// Returning null lets the parser load the DTD normally. Any other external entity,
			// including one with no system id, resolves to empty content, so config documents can
			// only pull DTDs from dtdDir.
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				if (systemId != null && isInDtdDir(systemId)) {
					return null;
				}
				return new InputSource(new StringReader(""));
			}
		});
		// read the file
		if (! domainXmlFile.exists() ) {
			throw new XException("File "+domainXml+" not found");
		}
		try {
			this.domainDoc = domainBuilder.build(domainXmlFile);
		} catch (JDOMException | IOException je) {
			throw new XException("Parsing of "+domainXml+" failed", je);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "<init>");
		}
	} // XDomainFileHandler(String,String)


	/**
	 * Writes the whole document over the domain file as UTF-8 and clears the flag; an unmodified
	 * handler never touches the file. An IOException becomes an XException. Other exceptions are
	 * printed and not rethrown, so modified stays true in that case.
	 */
	public synchronized void commit() throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "commit");
		}

		try {
			if (modified) {
				try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(domainXmlFile), "UTF-8")) {
					domainXmlOut.setFormat(domainXmlOut.getFormat().setEncoding("UTF-8"));
					domainXmlOut.output(domainDoc,ow);
					ow.flush();
				}
				modified = false;
				if (logger.isLoggable(Level.INFO)) {
					logger.info(CLASSNAME, "commit", "Saved file '" + domainXml + "' successfully");
				}
			}
		} catch (IOException ioe) {
			throw new XException("Saving file '" + domainXml + "' failed", ioe);
		} catch (Exception e) {
			System.out.println("Outputting doc '" +domainDoc+ "' failed");
			e.printStackTrace();
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "commit");
		}
	} // commit()

	/**
	 * Drops all in-memory edits by re-parsing the file from disk, which assumes nothing else
	 * rewrote it since the last commit. It does nothing when no edit happened.
	 */
	public synchronized void rollback() throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "rollback");
		}

		try {
			if (modified) {
				domainDoc = domainBuilder.build(domainXmlFile);
				modified = false;
				if (logger.isLoggable(Level.INFO)) {
					logger.info(CLASSNAME, "rollback", "Changes to file '" + domainXml + "' rolled-back successfully");
				}
			}
		} catch (JDOMException | IOException je) {
			throw new XException("Rollback: parsing of "+domainXml+" failed", je);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "rollback");
		}
	} // rollback()

	/**
	 * Return a list of all namespaces names from the domain.xml.
	 *
	 * @return the List of namespace names
	 * @throws XException
	 * 	 if parsing failed
	 */
	public List getNamespaceNames() throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getNamespaceNames");
		}

		// Reads the name attribute of every child of the root, not only namespace elements, so a
		// child without that attribute adds a null entry.
		List names = new ArrayList();
		List ev = getNamespaceElements();
		Iterator ni = ev.iterator();
		while (ni.hasNext()) {
			Element ne = (Element) ni.next();
			names.add(ne.getAttributeValue(NAME));
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getNamespaceNames", names);
		}
		return names;
	} // getNamespaceNames()

	/**
	 * Return a list of all store names in the given Namespace from the domain.xml.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @return the List of store names
	 * @throws XException
	 * if parsing failed
	 */
	public synchronized List getStoreNames(String namespace) throws XException {
		// Only store elements whose classname is XPARENTSTORE are listed. Other stores in the
		// definition are skipped, and an unknown namespace gives an empty list.
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getStoreNames", new Object[] {namespace});
		}

		List names = new ArrayList();
		Element se = null;
		List ev = getStoreElements(namespace);
		Iterator si = ev.iterator();
		while (si.hasNext()) {
			Element se1 = (Element) si.next();
			names.add(se1.getAttributeValue(NAME));
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getStoreNames", names);
		}
		return names;
	} // getStoreNames()

	/**
	 * Create a store with the given name in the given namespace in the domain.xml
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @throws XException
	 * if parsing failed
	 */
	public synchronized void createStore(String namespace, String storeName) throws XException {
		// Adds three linked pieces in order: the store definition, a scope element matching
		// "/storeName", and an object node with uri "/storeName". Each step throws if its piece
		// already exists. A failure midway leaves the earlier pieces in the tree until rollback.
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "createStore", new Object[] { namespace, storeName });
		}

		modified = true;
		createStoreElement(namespace, storeName);
		createScopeElement(namespace, storeName);
		createObjectnodeElement(namespace, storeName);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "createStore");
		}
	} // createStore()

	/**
	 * Remove a store with the given name in the given namespace in the domain.xml.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @throws XException
	 */
	public synchronized void removeStore(String namespace, String storeName) throws XException {
		// Mirrors createStore. Each remove call looks up its element and removes what it finds, so
		// a missing piece is passed over rather than reported, as long as the namespace's
		// definition and data elements exist.
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "removeStore", new Object[] { namespace, storeName });
		}

		modified = true;
		removeStoreElement(namespace, storeName);
		removeScopeElement(namespace, storeName);
		removeObjectnodeElement(namespace, storeName);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "removeStore");
		}
	} // removeStore()


	/**
	 * Return the value of the match attribute of the scope element for the store with a given name
	 * in the given namespace in the domain.xml.
	 * Convenience method for getScopeElement()
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return	String
	 *   the match attribute of the scope element
	 * @throws XException
	 * if parsing failed
	 */
	public String getScope(String namespace, String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getScopeElement", new Object[] { namespace, storeName });
		}

		Element scope = getScopeElement(namespace, storeName);
		String match = (scope == null) ? null : scope.getAttributeValue(MATCH);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getScopeElement", match);
		}
		return match;
	} // getScope()

	/**
	 * Return a list of all names of the constructor parameters for the given store
	 * in the given namespace from the domain.xml.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return the List of parameter names
	 * @throws XException
	 *    if parsing failed
	 */
	public synchronized List getParameterNames(String namespace, String storeName) throws XException {
		// Names are returned in document order, with duplicates kept. An unknown store or
		// namespace gives an empty list, not an exception.
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getParameter", new Object[] { namespace, storeName });
		}

		List prms = new ArrayList();
		Element se = getStoreElement(namespace, storeName);

		if (se != null) {
			List cs = se.getChildren(PARAMETER);
			Iterator ci = cs.iterator();
			while (ci.hasNext()) {
				Element ne = (Element) ci.next();
				String pname = ne.getAttributeValue(NAME);
				prms.add(pname);
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getParameter", prms);
		}
		return prms;
	} // getParameterNames()


	/**
	 * Return the value of the parameter with a given name for the store with a given name
	 * in the given namespace in the domain.xml.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @param paramName
	 * The name of the parameter to get
	 * @return <code>String</code>
	 *  The value of the parameter
	 * @throws XException
	 * if parsing failed
	 */
	public synchronized String getParameter(String namespace, String storeName, String paramName) throws XException {
		// Returns null when the store is missing, paramName is null or empty, or no parameter has
		// that name. With duplicate names the first one in document order wins.
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getParameter", new Object[] { namespace, storeName, paramName });
		}

		String paramValue = null;
		Element se = getStoreElement(namespace, storeName);

		if (se != null) {
			if (paramName != null && paramName.length() != 0) {
				List cs = se.getChildren(PARAMETER);
				Iterator ci = cs.iterator();
				while (ci.hasNext()) {
					Element ne = (Element) ci.next();
					if (paramName.equals(ne.getAttributeValue(NAME))) {
						paramValue = ne.getText();
						break;
					}
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getParameter", paramValue);
		}
		return paramValue;
	} // getParameter(String)

	/**
	 * Set the store parameter with name <code>paramName</code> to the
	 * value <code>paramValue</code>.
	 * <p/>
	 * Note: no validation is performed
	 * <br/>
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @param paramName
	 *    The name of the parameter to operate on
	 * @param paramValue
	 *  the value for the parameter
	 * @throws XException
	 *   if parsing failed
	 */
	public synchronized void setParameter(String namespace, String storeName, String paramName, String paramValue) throws XException {
		// Updates the first parameter with this name, or appends a new one at the end of the store
		// element. Unlike getParameter, an unknown store is an error here, and paramName must be
		// non-null.
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "setParameter", new Object[] { namespace, storeName, paramName, paramValue });
		}

		modified = true;
		Element se = getStoreElement(namespace, storeName);
		if (se == null) {
			throw new XException("File " + domainXml + ": missing store element for name '" + storeName + "' in namespace '" + namespace + "' ");
		}

		Element ne1 = null;
		List cs = se.getChildren(PARAMETER);
		Iterator ci = cs.iterator();
		while (ci.hasNext()) {
			Element ne = (Element) ci.next();
			if (paramName.equals(ne.getAttributeValue(NAME))) {
				ne1 = ne;
				break;
			}
		}
		if (ne1 == null) {
			ne1 = new Element(PARAMETER);
			ne1.setAttribute(NAME, paramName);
			se.addContent(ne1);
		}
		ne1.setText(paramValue);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "setParameter");
		}
	} // setParameter(String, String)


	/**
	 * Try to remove the store parameter with name <code>paramName</code> in the namespace
	 * <code>namespace</code> in the domain.xml.
	 * <p/>
	 * Note: no validation is performed
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @param paramName
	 *    The name of the parameter to remove
	 * @return <code>String</code> of the value of the deleted parameter, <code>null</code>
	 *  if not found
	 * @throws XException
	 *   if parsing failed
	 */
	public synchronized String removeParameter(String namespace, String storeName, String paramName) throws XException {
		// Removes only the first parameter with this name and returns its text, so a duplicate
		// further down stays in place. It returns null when no parameter matches, and throws when
		// the store itself is missing.
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "removeParameter", new Object[] { namespace, storeName, paramName });
		}

		modified = true;
		String paramValue = null;
		Element se = getStoreElement(namespace, storeName);
		if (se == null) {
			throw new XException("File " + domainXml + ": missing store element for name '" + storeName + "' in namespace '" + namespace + "' ");
		}

		Element ne1 = null;
		List cs = se.getChildren(PARAMETER);
		Iterator ci = cs.iterator();
		while (ci.hasNext()) {
			Element ne = (Element) ci.next();
			if (paramName.equals(ne.getAttributeValue(NAME))) {
				ne1 = ne;
				paramValue = ne.getText();
				break;
			}
		}
		if (ne1 != null) {
			se.getContent().remove(ne1);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "removeParameter", paramValue);
		}
		return paramValue;
	} // removeParameter()

	/**
	 * Try to remove all store parameter in the namespace
	 * <code>namespace</code> in the domain.xml.
	 * <p/>
	 * Note: no validation is performed
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @throws XException
	 *   if parsing failed
	 */
	public synchronized void removeAllParameters(String namespace, String storeName) throws XException {
		// Targets every parameter child of the store, leaving the nested sub-store elements alone.
		// It throws when the store is missing.
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "removeAllParameters", new Object[] { namespace, storeName });
		}

		modified = true;
		Element se = getStoreElement(namespace, storeName);
		if (se == null) {
			throw new XException("File " + domainXml + ": missing store element for name '" + storeName + "' in namespace '" + namespace + "' ");
		}

		List cs = new ArrayList(se.getChildren(PARAMETER));
		Iterator ci = cs.iterator();
		while (ci.hasNext()) {
			Element ne = (Element) ci.next();
			se.getContent().remove(ne);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "removeAllParameters");
		}
	} // removeAllParameters()

	/**
	 * Generate an XML string to configure the store with the name
	 * <code>storeName</code> in the namespace <code>namespace</code>
	 * and return it.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @param stylesheetType
	 *  The type of the XSL stylesheet
	 * @param stylesheetHref
	 *  A URI that points to the XSL stylesheet
	 * @return <code>String</code>of the generated XML
	 * @throws XException
	 *    if parsing failed
	 */
	public synchronized String getConfigXML(String namespace, String storeName, String stylesheetType, String stylesheetHref) throws XException {
		// Builds the document in getParametersXML; this overload only returns the result as a
		// string.
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getConfigXML", new Object[] { namespace, storeName, stylesheetType, stylesheetHref });
		}

		String  xml = getParametersXML(namespace, storeName, stylesheetType, stylesheetHref);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getConfigXML", xml);
		}
		return xml;
	} // getConfigXML(namespace, storeName)


	/**
	 * Generate an XML string to configure the store with the name
	 * <code>storeName</code> in the namespace <code>namespace</code>
	 * and write it to the given Writer.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @param stylesheetType
	 *  The type of the XSL stylesheet
	 * @param stylesheetHref
	 *  A URI that points to the XSL stylesheet
	 * @param writer
	 *  target Writer
	 * @throws XException
	 *    if parsing failed
	 */
	public synchronized void getConfigXML(String namespace, String storeName, String stylesheetType, String stylesheetHref, Writer writer) throws XException {
		// Writes the same string as the other overload into the caller's writer. The writer is
		// neither flushed nor closed, so the caller keeps ownership of it.
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getConfigXML", new Object[] { namespace, storeName, stylesheetType, stylesheetHref, writer });
		}

		String  xmlStr = getParametersXML(namespace, storeName, stylesheetType, stylesheetHref);
		try {
			writer.write(xmlStr);
		} catch (IOException e) {
			e.printStackTrace();
			throw new XException("Could not output XML string to given writer:\n"+xmlStr, e);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getConfigXML");
		}
	} // getConfigXML(namespace, storeName, writer)


	/**
	 * Replaces all current parameters settings to the store with name <code>storeName</code>
	 * by those contained in the given XML string.
	 *
	 * @param storeName
	 *    The name of the store to operate on
	 * @param xml
	 *  the XMl as a String
	 * @see {@link #setConfigXML(String, InputStream) setConfigXML}
	 */
	public synchronized void setConfigXML(String storeName, String xml) throws XException {
		// Wraps the string as a stream and passes it to the stream overload. That overload also
		// sets modified and takes storeName as given.
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "setConfigXML", new Object[] { xml });
		}

		modified = true;
		setConfigXML(storeName, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "setConfigXML");
		}
	} // setConfigXML(String)

	/**
	 * Sets all current parameters settings to the store with name <code>storeName</code>
	 * in the namespace named by the root element by those contained in the XML
	 * document on the <code>is</code> InputStream.
	 * <p/>
	 * Example of the configuration XML:
	 * <pre>
	 *    &lt;configuration namespace="default"&gt;
	 *      &lt;parameter name="my.store.param.1"&gt;foo&lt;/parameter&gt;
	 *      &lt;parameter name="my.store.param.1"&gt;bar&lt;/parameter&gt;
	 *      &lt;parameter name="my.other.store.param.1"&gt;xxx&lt;/parameter&gt;
	 *    &lt;/configuration&gt;
	 * </pre>
	 *
	 * @param storeName
	 *    The name of the store to operate on
	 * @param is
	 *  the InputStream
	 * @throws XException
	 *   if parsing failed
	 */
	public synchronized void setConfigXML(String storeName, InputStream is) throws XException {
		// Replaces the whole store rather than merging: an existing store is removed with its
		// scope and object node, then recreated empty, and each parameter in the document is
		// applied through setParameter. Parameters with the same name are applied in order, so in
		// the example my.store.param.1 ends up "bar".
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "setConfigXML", new Object[] { storeName, is });
		}

		modified = true;
		Document doc = null;

		// parse XML doc from InputStream
		try {
			// Validation follows the current flag on every call, since setValidating may change it
			// between calls.
			configBuilder.setValidation(validating);
			if (validating) {
				// The DTD directory URL serves as the document's system id, so a relative DOCTYPE
				// such as "../etc/configuration.dtd" resolves against it. With a DTD directory
				// named etc, the file URL ends in "etc/" and the reference resolves back into that
				// same directory, which the entity resolver then accepts.
				URL dtdDirURL = dtdDirFile.toURL();
				doc = configBuilder.build(is, dtdDirURL.toExternalForm());
			} else {
				doc = configBuilder.build(is);
			}
		} catch (JDOMException je) {
			throw new XException("Parsing of config XML string failed", je);
		} catch (IOException me) {
			throw new XException("Parsing of config XML string failed", me);
		}

		Element root = doc.getRootElement();
		// The target namespace comes from the document, not from a parameter. The root must carry
		// a namespace attribute, because later lookups compare against it with equals.
		String namespace = root.getAttributeValue(NAMESPACE);

		// check if store allready exists
		if (getStoreElement(namespace, storeName) != null) {
			removeStore(namespace, storeName);
		}
		createStore(namespace, storeName);

		// set given parameters
		List cs = root.getChildren(PARAMETER);
		Iterator ci = cs.iterator();
		while (ci.hasNext()) {
			Element ne = (Element) ci.next();
			String pname = ne.getAttributeValue(NAME);
			String pvalue = ne.getText();
			setParameter(namespace, storeName, pname, pvalue);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "setConfigXML");
		}
	} // setConfigXML(String, InputStream)

	public boolean isValidating() {
		return (validating);
	}

	/**
	 * Prefix test on canonical paths, with a trailing separator so that a sibling directory is not
	 * matched. Example: for a DTD directory /srv/etc the base is "/srv/etc/", so
	 * file:/srv/etc/configuration.dtd passes and file:/srv/etc2/a.dtd fails. A relative or
	 * non-file system id makes the File or URI constructor throw, which yields false.
	 */
	private boolean isInDtdDir(String systemId) {
		try {
			String base = dtdDirFile.getCanonicalPath() + File.separator;
			String path = new File(new java.net.URI(systemId)).getCanonicalPath();
			return path.startsWith(base);
		} catch (Exception e) {
			return false;
		}
	}

	public void setValidating(boolean b) {
		this.validating = b;
	}

	/**
	 * Assembles a standalone configuration document: an optional DOCTYPE pointing at CONFIG_DTD,
	 * an optional stylesheet processing instruction, then the configuration root. The instruction
	 * is added before the root is set, so it comes before the root element in the output.
	 */
	private String getParametersXML(String namespace, String storeName, String stylesheetType, String stylesheetHref) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getParametersXML", new Object[] { namespace, storeName, stylesheetType, stylesheetHref });
		}

		String xml = null;
		Document doc = new Document((Element) null);
		if (validating) {
			DocType dtd = new DocType(CONFIGURATION, CONFIG_DTD);
			doc.setDocType(dtd);
		}
		if (stylesheetHref != null && stylesheetHref.length() != 0) {
			// An href without a type defaults to "text/xsl". A missing or empty href means no
			// processing instruction is written at all, whatever the type.
			if (stylesheetType == null || stylesheetType.length() == 0) {
				stylesheetType = "text/xsl";
			}
			Map map = new HashMap();
			map.put("type", stylesheetType);
			map.put("href", stylesheetHref);
			ProcessingInstruction pi = new ProcessingInstruction(XSL_PI_TARGET, map);
			doc.addContent(pi);
		}
		Element root = createConfigurationElement(namespace, storeName);
		doc.setRootElement(root);
		try {
			xml = configXmlOut.outputString(doc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new XException("XML output of parameters document failed", e);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getParameters", xml);
		}
		return (xml);
	} // getParametersXML()


	/**
	 * Return the root (slide) element from the parsed Domain.xml doc.
	 *
	 * @return the Element
	 * @throws XException
	 *    if parsing failed
	 */
	private Element getRootElement() throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getRootElement");
		}

		// Every lookup starts here, so a document without a root fails each public operation with
		// the same message.
		Element root = domainDoc.getRootElement();
		if (root == null) {
			throw new XException("File " + domainXml + ": missing root element (slide)");
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getRootElement", root);
		}
		return (root);
	} // getRootElement()

	/**
	 * Return a <code>List</code> of all child elements of the root element
	 * from the parsed domain.xml doc.
	 *
	 * @return the List
	 * @throws XException
	 *    if parsing failed
	 */
	private List getNamespaceElements() throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getNamespaceElements");
		}

		Element root = getRootElement();

		// Returns all children of the root, unlike getNamespaceElement, which only looks at
		// elements named namespace.
		List nsEvs = root.getChildren();

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getNamespaceElements", nsEvs);
		}
		return (nsEvs);
	} // getNamespaceElements()


	/**
	 * Return the namespace element with the name <code>namespace</code>
	 * from the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @return the namespace element, <code>null</code> if not found
	 * @throws XException
	 *    if parsing failed
	 */
	private Element getNamespaceElement(String namespace) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getNamespaceElement", new Object[] { namespace });
		}

		Element ne = null;
		Element root = getRootElement();
		// The namespace argument must be non-null, since equals is called on it. If several
		// namespace elements share a name, the first one is returned.
		List cs = root.getChildren(NAMESPACE);
		Iterator ci = cs.iterator();
		while (ci.hasNext()) {
			Element ne1 = (Element) ci.next();
			if (namespace.equals(ne1.getAttributeValue(NAME))) {
				ne = ne1;
				break;
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getNamespaceElement", ne);
		}
		return (ne);
	} // getNamespaceElement()

	/**
	 * Return the definition element for namespace <code>namespace</code>
	 * from the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @return the definition element, null if the namespace is not found
	 * @throws XException
	 *    if parsing failed
	 */
	private Element getDefinitionElement(String namespace) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getDefinitionElement", new Object[] { namespace });
		}

		Element de = null;
		// Two failure modes: an unknown namespace gives null, which callers treat as "nothing
		// found", while a known namespace lacking a definition child is a structural error and
		// throws.
		Element ne = getNamespaceElement(namespace);
		if (ne != null) {
			de = ne.getChild(DEFINITION);
			if (de == null) {
				throw new XException("File " + domainXml + ": missing definition element for namespace '" + namespace + "'");
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getDefinitionElement", de);
		}
		return (de);
	} // getDefinitionElement()

	/**
	 * Return the data element for namespace <code>namespace</code>
	 * from the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @return the data element, null if the namespace is not found
	 * @throws XException
	 *    if parsing failed
	 */
	private Element getDataElement(String namespace) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getDataElement", new Object[] { namespace });
		}

		Element de = null;
		// Same contract as getDefinitionElement, but for the data child that holds the object node
		// tree.
		Element ne = getNamespaceElement(namespace);
		if (ne != null) {
			de = ne.getChild(DATA);
			if (de == null) {
				throw new XException("File " + domainXml + ": missing data element for namespace '" + namespace + "'");
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getDataElement", de);
		}
		return (de);
	} // getDataElement()

	/**
	 * Return a list of store elements for the namespace <code>namespace</code>
	 * from the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @return the List
	 * @throws XException
	 *    if parsing failed
	 */
	private List getStoreElements(String namespace) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getStoreElements", new Object[] { namespace });
		}

		List ses = new ArrayList();
		Element se = null;
		// Uses the same XPARENTSTORE filter as getStoreElement, so the names listed by
		// getStoreNames are exactly those that the single-store lookups can find.
		Element de = getDefinitionElement(namespace);
		if (de != null) {
			List cs = de.getChildren(STORE);
			Iterator ci = cs.iterator();
			while (ci.hasNext()) {
				Element ce = (Element) ci.next();
				String clazzname = ce.getAttributeValue(CLAZZNAME);
				if (XPARENTSTORE.equals(clazzname)) {
					ses.add(ce);
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getStoreElements", ses);
		}
		return (ses);
	} // getStoreElements()


	/**
	 * Return the store element for store with name <code>storeName</code> in the
	 * namespace <code>namespace</code> from the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return the store element, <code>null</code> if not found
	 * @throws XException
	 *    if parsing failed
	 */
	private Element getStoreElement(String namespace, String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getStoreElement", new Object[] { namespace, storeName });
		}

		Element se = null;
		Element de = null;
		de = getDefinitionElement(namespace);
		if (de != null) {
			List cs = de.getChildren(STORE);
			Iterator ci = cs.iterator();
			// The loop does not break, so if two matching stores share a name the last one in
			// document order is returned.
			while (ci.hasNext()) {
				Element ce = (Element) ci.next();
				String clazzname = ce.getAttributeValue(CLAZZNAME);
				String name = ce.getAttributeValue(NAME);
				if (XPARENTSTORE.equals(clazzname) && name != null && name.equals(storeName)) {
					se = ce;
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getStoreElement", se);
		}
		return (se);
	} // getStoreElement()


	/**
	 * Creates and return a "store" element with name <code>storeName</code> in the
	 * namespace <code>namespace</code> for the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return the generated store element
	 * @throws XException
	 *    if parsing failed
	 */
	private Element createStoreElement(String namespace, String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "createStoreElement", new Object[] { namespace, storeName });
		}

		Element se = null;
		// Both lookups run before the checks. When the namespace is unknown, de and se1 are both
		// null, so the missing-definition error is the one reported.
		Element de = getDefinitionElement(namespace);
		Element se1 = getStoreElement(namespace, storeName);
		if (de == null) {
			throw new XException("File " + domainXml + ": missing definition element for namespace '" + namespace + "' ");
		}
		if (se1 != null) {
			throw new XException("File " + domainXml + ": store element already exists for name '" + storeName + "' in namespace '" + namespace + "' ");
		}
		// Builds a parent store with fixed sub-stores: explicit classes for the content and node
		// stores, while the security, lock and revision descriptor stores each hold a reference to
		// the sub-store named "nodestore".
		se = new Element(STORE);
		se.setAttribute(NAME, storeName);
		se.setAttribute(CLAZZNAME, XPARENTSTORE);
		de.addContent(se);

		Element ce1 = new Element(CONTENTSTORE);
		ce1.setAttribute(CLAZZNAME, XCONTENTSTORE);
		Element ce2 = new Element(NODESTORE);
		ce2.setAttribute(CLAZZNAME, XDESCS_STORE);
		Element ce3 = new Element(SECURITYSTORE);
		Element ce4 = new Element(LOCKSTORE);
		Element ce5 = new Element(RD_STORE);
		Element ce6 = new Element(RDS_STORE);
		se.addContent(ce1);
		se.addContent(ce2);
		se.addContent(ce3);
		se.addContent(ce4);
		se.addContent(ce5);
		se.addContent(ce6);
		ce3.addContent(createReferenceElement("nodestore"));
		ce4.addContent(createReferenceElement("nodestore"));
		ce5.addContent(createReferenceElement("nodestore"));
		ce6.addContent(createReferenceElement("nodestore"));

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "createStoreElement", se);
		}
		return (se);
	} // createStoreElement()


	/**
	 * Creates and return a <code>reference</code> element for store with name <code>storeName</code>.
	 *
	 * @param storeName
	 *  the name of the referenced Store
	 * @return the generated reference element
	 * @throws XException
	 *   if parsing failed
	 */
	private Element createReferenceElement(String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "createReferenceElement", new Object[] {});
		}

		// The argument becomes the store attribute of the reference; createStoreElement always
		// passes "nodestore".
		Element ne = new Element(REFERENCE);
		ne.setAttribute(STORE, storeName);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "createReferenceElement", ne);
		}
		return (ne);
	} // createReferenceElement()


	/**
	 * Removes and return the "store" element with name <code>storeName</code> in the
	 * namespace <code>namespace</code> from the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return the removed store element, <code>null</code> if not found
	 * @throws XException
	 *   if parsing failed
	 */
	private Element removeStoreElement(String namespace, String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "removeStoreElement", new Object[] { namespace, storeName });
		}

		Element se = null;
		Element de = getDefinitionElement(namespace);
		// If no store matches, se is null and the call removes nothing. The returned value is then
		// null too.
		se = getStoreElement(namespace, storeName);
		if (de == null) {
			throw new XException("File " + domainXml + ": missing definition element for namespace '" + namespace + "' ");
		}
		de.getContent().remove(se);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "removeStoreElement", se);
		}
		return (se);
	} // removeStoreElement()


	/**
	 * Return the scope element for store with name <code>storeName</code> in
	 * namespace <code>namespace</code> from the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return the scope element, <code>null</code> if not found
	 * @throws XException
	 *    if parsing failed
	 */
	private Element getScopeElement(String namespace, String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getScopeElement", new Object[] { namespace, storeName });
		}

		Element ee = null;
		Element de = null;
		de = getDefinitionElement(namespace);
		if (de != null) {
			// Scopes are matched on their store attribute, not on match. The last matching scope
			// in document order is returned.
			List cs = de.getChildren(SCOPE);
			Iterator ci = cs.iterator();
			while (ci.hasNext()) {
				Element ce = (Element) ci.next();
				String match = ce.getAttributeValue(STORE);
				if (match != null && match.equals(storeName)) {
					ee = ce;
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getScopeElement", ee);
		}
		return (ee);
	} // getScopeElement()


	/**
	 * Creates and return a "scope" element in the namespace
	 * <code>namespace</code> for the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return the generated scope element
	 * @throws XException
	 *    if parsing failed
	 */
	private Element createScopeElement(String namespace, String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "createScopeElement", new Object[] { namespace, storeName });
		}

		Element ee = null;
		Element de = getDefinitionElement(namespace);
		Element ee1 = getScopeElement(namespace, storeName);
		// The scope's match attribute is "/" plus the store name, e.g. "/docs" for store "docs",
		// which is the same path used for the store's object node uri.
		if (de == null) {
			throw new XException("File " + domainXml + ": missing definition element for namespace '" + namespace + "' ");
		}
		if (ee1 != null) {
			throw new XException("File " + domainXml + ": scope element already exists for store '" + storeName + "' in namespace '" + namespace + "' ");
		}
		ee = new Element(SCOPE);
		ee.setAttribute(STORE, storeName);
		ee.setAttribute(MATCH, "/" + storeName);
		de.addContent(ee);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "createScopeElement", ee);
		}
		return (ee);
	} // createScopeElement()


	/**
	 * Removes and returns the scope element with name <code>storeName</code> in the
	 * namespace <code>namespace</code> from the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return the removed scope element, <code>null</code> if not found
	 * @throws XException
	 *    if parsing failed
	 */
	private Element removeScopeElement(String namespace, String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "removeScopeElement", new Object[] { namespace, storeName });
		}

		Element ee = null;
		Element de = getDefinitionElement(namespace);
		// If no scope matches, ee is null and nothing is removed.
		ee = getScopeElement(namespace, storeName);
		if (de == null) {
			throw new XException("File " + domainXml + ": missing definition element for namespace '" + namespace + "' ");
		}
		de.getContent().remove(ee);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "removeScopeElement", ee);
		}
		return (ee);
	} // removeScopeElement()


	/**
	 * Return the root objectnode element of the namespace <code>namespace</code>
	 * from the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @return the root objectnode element, <code>null</code> if the namespace is not found
	 * @throws XException
	 *    if parsing failed
	 */
	private Element getRootObjectnodeElement(String namespace) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getRootObjectnodeElement", new Object[] { namespace });
		}

		Element ee = null;
		Element de = null;
		// The data element must hold exactly one objectnode child, which acts as the tree root.
		// Zero or more than one is reported as an invalid file.
		de = getDataElement(namespace);
		if (de != null) {
			List cs = de.getChildren(OBJECTNODE);
			if (cs == null || cs.isEmpty()) {
				throw new XException("File " + domainXml + ": invalid data element for namespace '" + namespace + "' " + "(no objectnode elements)");
			}
			if (cs.size() > 1) {
				throw new XException("File " + domainXml + ": invalid data element for namespace '" + namespace + "' " + "(more than one root)");
			}
			ee = (Element) cs.get(0);
			if (ee == null) {
				throw new XException("File " + domainXml + ": invalid data element for namespace '" + namespace + "' " + "(missing objectnode element for root)");
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getRootObjectnodeElement", ee);
		}
		return (ee);
	} // getRootObjectnodeElement()


	/**
	 * Return the objectnode element in the namespace <code>namespace</code> and for the store
	 * <code>storeName</code> from the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return the objectnode element, <code>null</code> if not found
	 * @throws XException
	 *    if parsing failed
	 */
	private Element getObjectnodeElement(String namespace, String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "getObjectnodeElement", new Object[] { namespace, storeName });
		}

		Element ee = null;
		Element ro = null;
		ro = getRootObjectnodeElement(namespace);
		if (ro != null) {
			// Only direct children of the root object node are searched, comparing uri with "/"
			// plus the store name; for store "docs" that is "/docs". The last match wins.
			List cs = ro.getChildren(OBJECTNODE);
			Iterator ci = cs.iterator();
			while (ci.hasNext()) {
				Element ce = (Element) ci.next();
				String uri = ce.getAttributeValue(URI);
				if (uri != null && uri.equals("/" + storeName)) {
					ee = ce;
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "getObjectnodeElement", ee);
		}
		return (ee);
	} // getObjectnodeElement()


	/**
	 * Creates and return the objectnode elements in the namespace
	 * <code>namespace</code> for the parsed domain.xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return the generated objectnode element
	 * @throws XException
	 *    if parsing failed
	 */
	private Element createObjectnodeElement(String namespace, String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "createObjectnodeElement", new Object[] { namespace, storeName });
		}

		Element ee = null;
		// Both lookups also validate the data element, so a malformed data section throws before
		// any node is added.
		Element ro = getRootObjectnodeElement(namespace);
		Element ee1 = getObjectnodeElement(namespace, storeName);
		if (ro == null) {
			throw new XException("File " + domainXml + ": missing root objectnode element for namespace '" + namespace + "' ");
		}
		if (ee1 != null) {
			throw new XException("File " + domainXml + ": objectnode element already exists for store '" + storeName + "' in namespace '" + namespace + "' ");
		}
		// The new node is a collection at "/storeName": a single revision holding a resourcetype
		// property, appended as the last child of the root object node.
		ee = new Element(OBJECTNODE);
		ee.setAttribute(CLAZZNAME, SUBJECTNODE);
		ee.setAttribute(URI, "/" + storeName);

		Element ee1_1 = new Element(REVISION);
		Element ee1_2 = new Element(PROPERTY);
		ee1_2.setAttribute(NAME, RESOURCETYPE);
		ee1_2.addContent(COLLECTION);
		ee1_1.addContent(ee1_2);
		ee.addContent(ee1_1);
		ro.addContent(ee);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "createObjectnodeElement", ee);
		}
		return (ee);
	} // createObjectnodeElement()


	/**
	 * Removes and returns the objectnode element in the namespace
	 * <code>namespace</code> for the parsed domain xml doc.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return the removed objectnode element
	 * @throws XException
	 *    if parsing failed
	 */
	private Element removeObjectnodeElement(String namespace, String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "removeObjectnodeElement", new Object[] { namespace, storeName });
		}

		Element ee = null;
		Element ro = getRootObjectnodeElement(namespace);
		// If no object node matches, ee is null and nothing is removed.
		ee = getObjectnodeElement(namespace, storeName);
		if (ro == null) {
			throw new XException("File " + domainXml + ": missing root objectnode element for namespace '" + namespace + "' ");
		}
		ro.getContent().remove(ee);

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "removeObjectnodeElement", ee);
		}
		return (ee);
	} // removeObjectnodeElement()


	/**
	 * Generate a configuration element for the parameters in the available config document
	 * of the given store in the given namespace.
	 *
	 * @param namespace
	 *    The name of the namespace to operate on
	 * @param storeName
	 *    The name of the store to operate on
	 * @return the generated configuration element
	 * @throws XException
	 *   if parsing failed
	 */
	private Element createConfigurationElement(String namespace, String storeName) throws XException {
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASSNAME, "createConfigurationElement", new Object[] { namespace, storeName });
		}

		// Copies each parameter's name and text into fresh elements, so the returned tree never
		// shares nodes with the domain document and can be attached to a new Document. Parameter
		// order and duplicates are preserved.
		Element ee = new Element(CONFIGURATION);
		ee.setAttribute(NAMESPACE, namespace);
		Element se = getStoreElement(namespace, storeName);
		if (se == null) {
			throw new XException("File " + domainXml + ": missing element for store '" + storeName + "' in namespace '" + namespace + "'");
		}
		List cs = se.getChildren(PARAMETER);
		Iterator ci = cs.iterator();
		while (ci.hasNext()) {
			Element ne = (Element) ci.next();
			Element pe = new Element(PARAMETER);
			pe.setAttribute(NAME, ne.getAttributeValue(NAME));
			pe.addContent(ne.getText());
			ee.addContent(pe);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASSNAME, "createConfigurationElement", ee);
		}
		return (ee);
	} // createConfigurationElement()


	/**
	 * Serializes the current in-memory document, including uncommitted edits, with the same
	 * outputter that commit uses. It returns null if output fails.
	 */
	public synchronized String print() {
		String xml = null;
		try {
			xml = domainXmlOut.outputString(domainDoc);
		} catch (Exception e) {
			System.out.println("XDomainFileHandler.print failed");
		}

		return (xml);
	} // print()
}
