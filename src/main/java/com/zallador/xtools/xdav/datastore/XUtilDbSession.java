/*
 * Lists, fetches and deletes content documents in an XML database behind a WebDAV layer, looks up
 * descriptor (meta data) documents by URI or content id, and defines the schemas the collections
 * need. setParameter must run first, because it builds the accessors the other methods query
 * through. The content collection's schema language, TSD2 or TSD3, is detected once and cached.
 * Whether schema3Accessor is null then decides how schemas are defined and how isXML reads a map
 * type. Descriptor lookups share one path: build an XPathExpression, optionally log its explain
 * plan, run it on descriptorsAccessor, and read attributes or text from each JDOM result element.
 */
package com.zallador.xtools.xdav.datastore;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TQuery;
import com.zallador.tamino.db.api.accessor.TQueryException;
import com.zallador.tamino.db.api.accessor.TSchemaDefinition2Accessor;
import com.zallador.tamino.db.api.accessor.TSchemaDefinition3Accessor;
import com.zallador.tamino.db.api.accessor.TStreamAccessor;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;
import com.zallador.tamino.db.api.common.TException;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.objectModel.TDataObject;
import com.zallador.tamino.db.api.objectModel.TNonXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;
import com.zallador.tamino.db.api.objectModel.jdom.TJDOMAdapter;
import com.zallador.tamino.db.api.objectModel.jdom.TJDOMObjectModel;
import com.zallador.tamino.db.api.response.TResponse;
import com.zallador.xtools.xdav.common.XDatastoreException;
import com.zallador.xtools.xdav.common.XException;
import com.zallador.xtools.xdav.datastore.queries.XPathContentIdString;
import com.zallador.xtools.xdav.datastore.queries.XPathContentIds;
import com.zallador.xtools.xdav.datastore.queries.XPathExpression;
import com.zallador.xtools.xdav.datastore.queries.XPathGetChildrenOfDir;
import com.zallador.xtools.xdav.datastore.queries.XPathGetContentIdToInoId;
import com.zallador.xtools.xdav.datastore.queries.XPathGetDescByUri;
import com.zallador.xtools.xdav.datastore.queries.XPathGetInoId;
import com.zallador.xtools.xdav.datastore.queries.XPathGetLastModified;
import com.zallador.xtools.xdav.datastore.queries.XPathGetMapType;
import com.zallador.xtools.xdav.datastore.queries.XPathGetMapTypeTSD3;
import com.zallador.xtools.xdav.datastore.queries.XPathGetSchemaLanguage;
import com.zallador.xtools.xdav.datastore.queries.XPathGetUri;
import com.zallador.xtools.xdav.datastore.queries.XPathGetUris;
import com.zallador.xtools.xdav.datastore.queries.XPathGetUrisOfDirs;
import com.zallador.xtools.xdav.datastore.queries.XPathGetUrisOfDocs;
import com.zallador.xtools.xdav.datastore.queries.XPathUriIsDir;
import com.zallador.xtools.xdav.store.ISlideAccessor;
import com.zallador.xtools.xdav.util.ClassName;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.State;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Depends on state inherited from XDbSession: the connection, the collection and location names,
 * several accessors and the schemaLanguage field. Instances can run queries only after
 * setParameter has been called.
 */
public class XUtilDbSession extends XDbSession {

    /**
     * The logger is looked up by this name, while CLASSNAME, the value ClassName.getPlainName
     * gives for it, is what the entering and exiting trace records carry.
     */
    private static final String LOGNAME =
        com.zallador.common.instrumentation.logging.LoggerUtil
            .getThisClassName();

    private static final String CLASSNAME =
        new ClassName(LOGNAME).getPlainName();

    /**
     * At FINE this logger traces method entry and exit and writes each JDOM result element as
     * text; at INFO it reports schema searches and HTTP status lines.
     */
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);

    // loggers that enable an explanation of the select queries on the
    // descriptors
    private static Logger inoExplainLogger =
        LoggerFactory.getLogger("ino_explain");

    /**
     * When this logger is at FINE, logInoExplainInfo requests the tree form of the plan, and that
     * choice takes priority over the path and plain explain loggers.
     */
    private static Logger inoExplainTreeLogger =
        LoggerFactory.getLogger("ino_explain_tree");

    /**
     * The path form is used only when the tree logger is not at FINE.
     */
    private static Logger inoExplainPathLogger =
        LoggerFactory.getLogger("ino_explain_path");

    /**
     * Built in setParameter with the DOM object model. It is always used for the meta data
     * collection, and for content schemas whenever the collection uses TSD2.
     */
    private TSchemaDefinition2Accessor schema2Accessor;

    /**
     * Stays null unless initSchemaLanguage finds TSD3. Its being non-null is the flag the
     * schema-creation methods and isXML read to choose the TSD3 path.
     */
    private TSchemaDefinition3Accessor schema3Accessor = null;

    /**
     * A content accessor using the JDOM object model, so getTaminoDocument returns XML content as
     * JDOM-backed objects, unlike the inherited domContentAccessor used to list ids.
     */
    private TXMLObjectAccessor jdomContentAccessor;

    /**
     * Does no work; the session cannot query until setParameter has supplied the accessor and
     * connection settings.
     */
    public XUtilDbSession() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zallador.xtools.xdav.datastore.XDbSession#setParameter(com.zallador
     * .xtools.xdav.store.ISlideAccessor)
     */
    public void setParameter(ISlideAccessor accessor)
        throws XException {
        // The inherited setup runs first, because the lines below use the inherited
        // taminoConnection, contentCollection and contentLocation.
        super.setParameter(accessor);
        try {
            schema2Accessor =
                taminoConnection
                    .newSchemaDefinition2Accessor(TDOMObjectModel.getInstance());
            // Detects and caches the content collection's schema language and, for TSD3, creates
            // schema3Accessor. Once the language is known, later calls to initSchemaLanguage do
            // nothing.
            initSchemaLanguage(contentCollection);

            jdomContentAccessor =
                taminoConnection.newXMLObjectAccessor(contentLocation,
                    TJDOMObjectModel.getInstance());
        }
        catch (Exception e) {
            // Any failure, including one from the schema language query, surfaces as a single
            // XDatastoreException wrapping the cause.
            throw new XDatastoreException(e);
        }
    }

    /**
     * Gets all Tamino Documents of the content collection. The list contains
     * the content ids.
     * 
     * @return Content IDs
     */
    public List getAllTaminoDocuments()
        throws XException {
        // Passing true returns every content document, whether or not it has a descriptor.
        return getTaminoDocuments(true);
    }

    /**
     * Same listing, but keeps only documents for which getMetaDataDocument finds no descriptor,
     * which costs one extra descriptor query per document.
     */
    public List getNotWebDAVenabledDocuments()
        throws XException {
        return getTaminoDocuments(false);
    }

    /**
     * @param webdavEnabled true for all documents, false only for the
     *            documents without a meta data document
     * @return
     * @throws XException
     */
    private List getTaminoDocuments(boolean webdavEnabled)
        throws XException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(
                CLASSNAME,
                "getTaminoDocuments",
                new Object[] { new Boolean(webdavEnabled) });
        // Content ids are collected as strings in the order the query results arrive. Schemas come
        // from a HashSet, so the order across schemas is not fixed.
        List all = new ArrayList();
        TXMLObject result = null;
        try {
            // get the ino:id of every document of each schema using the
            // select statement <schema>/@ino:id and wrap it in an XContentId
            Set schemas = getSchemaNames(contentCollection);
            for (Iterator iterator = schemas.iterator(); iterator.hasNext();) {
                String name = (String) iterator.next();
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Searching in schema " + name);

                // Example: for schema Book the query is Book/@ino:id, which yields one result
                // element per stored document, each carrying that document's id attribute.
                TQuery q = TQuery.newInstance(name + "/@ino:id");
                TResponse queryResponse = domContentAccessor.query(q);
                TXMLObjectIterator xomIterator =
                    queryResponse.getXMLObjectIterator();

                while (xomIterator.hasNext()) {
                    result = xomIterator.next();

                    // The response elements arrive in the DOM model because domContentAccessor is
                    // queried. They are converted to JDOM so the id attribute can be read with a
                    // JDOM namespace.
                    org.w3c.dom.Element w3cElement =
                        (org.w3c.dom.Element) result.getElement();
                    DOMBuilder domBuil = new DOMBuilder();
                    Element jdomElement = domBuil.build(w3cElement);

                    XContentId id = null;

                    // The short-circuit skips the isXML query for the dedicated xdav_nonXML
                    // schema. For every other schema, isXML runs once per result document, not
                    // once per schema. Schemas that isXML reports as non-XML get an XContentId
                    // built with the explicit false flag; all others use the constructor without
                    // it.
                    if (!name.equals("xdav_nonXML")
                        && !isXML(name)) {
                        Namespace namespace = jdomElement.getNamespace();
                        id =
                            new XContentId(
                                jdomElement.getAttributeValue(
                                    "id",
                                    Namespace
                                        .getNamespace("http://namespaces.zallador.com/tamino/response2")),
                                name, false);
                    } else {
                        Namespace namespace = jdomElement.getNamespace();
                        id =
                            new XContentId(
                                jdomElement.getAttributeValue(
                                    "id",
                                    Namespace
                                        .getNamespace("http://namespaces.zallador.com/tamino/response2")),
                                name);
                    }

                    // The string form of the id is both what callers receive and what
                    // getMetaDataDocument is queried with.
                    if (webdavEnabled) {
                        all.add(id.toString());
                    }
                    else {
                        String contentId = id.toString();
                        Element metaDataDoc =
                            this.getMetaDataDocument(contentCollection,
                                contentId);
                        if (metaDataDoc == null) {
                            all.add(contentId);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, including one thrown by isXML or getMetaDataDocument, ends the whole
            // listing; no partial list is returned.
            throw new XDatastoreException(e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getTaminoDocuments", all);
        return all;
    }

    /**
     * @param contentId
     * @throws XException
     */
    public TDataObject getTaminoDocument(String contentId)
        throws XException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getTaminoDocument", new Object[] { contentId });
        TDataObject tDataObject = null;

        // XContentId splits the string into an ino:id and a schema name, and its isXml flag later
        // decides which accessor is queried.
        XContentId xContentId = new XContentId(contentId);
        String id = xContentId.getId();
        String schemaName = xContentId.getSchema();

        if (logger.isLoggable(Level.INFO))
            logger.info("Searching in schema " + schemaName + " for ino:id "
                + id);

        // The schema must be one listed for the content collection, and the id may not contain a
        // double quote, because both values are spliced into the query text below.
        if (!getSchemaNames(contentCollection).contains(schemaName)) {
            throw new XDatastoreException("unknown schema " + schemaName);
        }
        if (id != null && id.indexOf('"') >= 0) {
            throw new XDatastoreException("invalid ino:id " + id);
        }

        TQuery q = null;
        // Example: schema Book and id 7 give the query Book[@ino:id="7"].
        q =
            TQuery.newInstance(schemaName
                + "[@ino:id="
                + "\""
                + id
                + "\""
                + "]");
        try {
            // XML content is read through the JDOM accessor, and non-XML content through the
            // inherited non-XML accessor.
            if (xContentId.isXml()) {
                TResponse queryResponse = jdomContentAccessor.query(q);
                TXMLObjectIterator queryIterator =
                    queryResponse.getXMLObjectIterator();

                // If several objects match, the last one iterated is kept; with no match the
                // method returns null.
                while (queryIterator.hasNext()) {
                    tDataObject = (TDataObject) queryIterator.next();
                }
            }
            else {
                TResponse queryResponse = nonXMLContentAccessor.query(q);
                TNonXMLObjectIterator queryIterator =
                    queryResponse.getNonXMLObjectIterator();
                while (queryIterator.hasNext()) {
                    tDataObject = (TDataObject) queryIterator.next();
                }
            }
        }
        catch (Exception e) {
            throw new XDatastoreException(e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getTaminoDocument", tDataObject);
        return tDataObject;
    }

    /**
     * Gets the XTools Document with the specified contentId from the datastore.
     * If it doesn't exists it returns null
     * 
     * @param collection
     * @param contentId
     * @return Return the Document object.
     */
    public Element getMetaDataDocument(String collection, String contentId)
        throws XException {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "getMetaDataDocument", new Object[] {
                collection, contentId });
        }
        Element element = null;

        // Only the first matching descriptor is used, and null is returned when none matches.
        // getTaminoDocuments relies on that null to spot documents without meta data.
        XPathExpression query2 = new XPathContentIdString(collection, contentId);
        // Explain output comes from running the query a second time, so enabling any of the three
        // explain loggers doubles the database work per lookup.
        if (inoExplainLogger.isLoggable(Level.FINE)
            || inoExplainTreeLogger.isLoggable(Level.FINE)
            || inoExplainPathLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }
        try {
            TResponse queryResponse =
                descriptorsAccessor.query(query2.getTQuery());
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            if (queryIterator.hasNext()) {
                TXMLObject tDataObject = queryIterator.next();
                // This cast to a JDOM Element holds only while descriptorsAccessor uses the JDOM
                // object model.
                element = (Element) tDataObject.getElement();
            }
        }
        catch (Exception e) {
            throw new XDatastoreException(e);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASSNAME, "getMetaDataDocument", element);
        }

        return element;
    }

    /**
     * @param collection
     * @return
     * @throws XException
     */
    Set getSchemaNames(String collection)
        throws XException {
        // Names are gathered in a set, so a name reported by more than one schema appears once.
        Set allNames = new HashSet();

        try {
            // The meta data collection is always read with the TSD2 accessor. For any other
            // collection, a fresh schema language query runs on every call. TSD2 yields the schema
            // names themselves. TSD3 yields the doctype names of every schema instead, and relies
            // on schema3Accessor having been created by initSchemaLanguage.
            if (collection.equals("xdav:metadata")
                || getSchemaLanguage(collection).equals(
                    "TSD2")) {
                Iterator it = schema2Accessor.getSchemaNames(collection);
                while (it.hasNext()) {
                    String name = ((String) it.next());
                    allNames.add(name);
                }
            }
            else {
                Iterator schemaIt = schema3Accessor.getSchemaNames(collection);
                while (schemaIt.hasNext()) {
                    String name = (String) schemaIt.next();
                    Iterator nsPrefixIt =
                        schema3Accessor.getDoctypeNames(collection, name);
                    while (nsPrefixIt.hasNext()) {
                        String nsPrefix = (String) nsPrefixIt.next();
                        allNames.add(nsPrefix);
                    }
                }
            }
        }
        catch (Exception e) {
            throw new XDatastoreException(e);
        }

        return allNames;
    }

    /**
     * @param collection
     * @return
     * @throws XException
     */
    public Map getAllContentIds(String collection)
        throws XException {
        // Maps each descriptor's ino:id to the element's text, and a repeated ino:id keeps the
        // last text. Only TException is wrapped; a result that is not a TJDOMAdapter raises
        // ClassCastException unchanged.
        Map allIds = new HashMap();
        TQuery q = null;
        TResponse queryResponse = null;

        XPathExpression query2 = new XPathContentIds(collection);
        if (inoExplainLogger.isLoggable(Level.FINE)
            || inoExplainTreeLogger.isLoggable(Level.FINE)
            || inoExplainPathLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }

        try {
            q = query2.getTQuery();
            queryResponse = descriptorsAccessor.query(q);
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            while (queryIterator.hasNext()) {
                TJDOMAdapter tDataObject =
                    (TJDOMAdapter) queryIterator.next();
                Element jdomElement = (Element) tDataObject.getElement();

                if (logger.isLoggable(Level.FINE))
                    logger.fine(jdomToString(jdomElement));

                Namespace inoNamespace = jdomElement.getNamespace("ino");
                allIds.put(jdomElement.getAttributeValue("id", inoNamespace),
                    jdomElement.getText());
            }
        }
        catch (TException e) {
            throw new XDatastoreException(e);
        }

        return allIds;
    }

    /**
     * @param collection
     * @return
     * @throws XException
     */
    public String getContentIdToInoId(String collection, String uri)
        throws XException {
        // Returns null when the query matches nothing; with several matches, the text of the last
        // element wins.
        String contentId = null;
        TQuery q = null;
        TResponse queryResponse = null;

        XPathExpression query2 =
            new XPathGetContentIdToInoId(collection, uri);
        if (inoExplainLogger.isLoggable(Level.FINE)
            || inoExplainTreeLogger.isLoggable(Level.FINE)
            || inoExplainPathLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }

        try {
            q = query2.getTQuery();
            queryResponse = descriptorsAccessor.query(q);
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            while (queryIterator.hasNext()) {
                TJDOMAdapter tDataObject =
                    (TJDOMAdapter) queryIterator.next();
                Element jdomElement = (Element) tDataObject.getElement();

                if (logger.isLoggable(Level.FINE))
                    logger.fine(jdomToString(jdomElement));

                contentId = jdomElement.getText();
            }
        }
        catch (TException e) {
            throw new XDatastoreException(e);
        }

        return contentId;
    }

    /**
     * @param collection
     * @param uri
     * @return
     * @throws XException
     */
    public String getLastModified(String collection, String uri)
        throws XException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getLastModified", new Object[] {
                collection, uri });

        // Returns null when no descriptor matches; with several matches, the last text wins. The
        // value is returned as stored text, not parsed into a date.
        String lastModified = null;
        TQuery q = null;
        TResponse queryResponse = null;

        XPathExpression query2 = new XPathGetLastModified(collection, uri);
        if (inoExplainLogger.isLoggable(Level.FINE)
            || inoExplainTreeLogger.isLoggable(Level.FINE)
            || inoExplainPathLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }

        try {
            q = query2.getTQuery();
            queryResponse = descriptorsAccessor.query(q);
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            while (queryIterator.hasNext()) {
                TJDOMAdapter tDataObject =
                    (TJDOMAdapter) queryIterator.next();
                Element jdomElement = (Element) tDataObject.getElement();

                if (logger.isLoggable(Level.FINE))
                    logger.fine(jdomToString(jdomElement));

                lastModified = jdomElement.getText();
            }
        }
        catch (TException e) {
            throw new XDatastoreException(e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getLastModified", lastModified);
        return lastModified;
    }

    /**
     * @param collection
     * @return
     * @throws XException
     */
    public Map getAllUris(String collection)
        throws XException {
        // Maps each descriptor's ino:id to its uri attribute, and a repeated ino:id keeps the last
        // URI.
        Map allUris = new HashMap();
        TQuery q = null;
        TResponse queryResponse = null;

        XPathExpression query2 = new XPathGetUris(collection);
        if (inoExplainLogger.isLoggable(Level.FINE)
            || inoExplainTreeLogger.isLoggable(Level.FINE)
            || inoExplainPathLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }

        try {
            q = query2.getTQuery();
            queryResponse = descriptorsAccessor.query(q);
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            while (queryIterator.hasNext()) {
                TJDOMAdapter tDataObject =
                    (TJDOMAdapter) queryIterator.next();
                Element jdomElement = (Element) tDataObject.getElement();

                if (logger.isLoggable(Level.FINE))
                    logger.fine(jdomToString(jdomElement));

                Namespace inoNamespace = jdomElement.getNamespace("ino");
                allUris.put(jdomElement.getAttributeValue("id", inoNamespace),
                    jdomElement.getAttributeValue("uri"));
            }
        }
        catch (TException e) {
            throw new XDatastoreException(e);
        }

        return allUris;
    }

    /**
     * @param collection
     * @return
     * @throws XException
     */
    public String getUriOfMetaDataDocument(String collection, String uri)
        throws XException {
        TResponse queryResponse = null;
        TQuery q = null;
        // Starts as the empty string so that "no descriptor" returns that value rather than null.
        // It also marks whether a match was already seen, for the uniqueness check below.
        String uriOfDescriptor = "";

        XPathExpression query2 = new XPathGetInoId(collection, uri);
        // Unlike most lookups here, only the plain explain logger triggers explain output; the
        // tree or path logger alone does not.
        if (inoExplainLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }

        try {
            q = query2.getTQuery();
            queryResponse = descriptorsAccessor.query(q);
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            while (queryIterator.hasNext()) {
                TJDOMAdapter tDataObject =
                    (TJDOMAdapter) queryIterator.next();
                Element jdomElement = (Element) tDataObject.getElement();
                if (logger.isLoggable(Level.FINE))
                    logger.fine(jdomToString(jdomElement));
                // only one meta data document per resource is expected
                if (!uriOfDescriptor.equals("")) {
                    // A second match raises a bare XException, which is not a TException, so it
                    // passes the catch below without being wrapped.
                    throw new XException();
                }
                uriOfDescriptor = jdomElement.getAttributeValue("uri");
            }

        }
        catch (TException e) {
            throw new XDatastoreException(e);
        }

        return uriOfDescriptor;
    }

    /**
     * @param collection
     * @param uri
     * @return yes if a descriptor with the URI exists, otherwise false
     * @throws XException
     */
    public boolean testIfUriExists(String collection, String uri)
        throws XException {
        TQuery q = null;
        TResponse queryResponse = null;
        boolean uriAlreadyExist = false;

        XPathExpression query2 = new XPathGetUri(collection, uri);

        if (inoExplainLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }

        try {
            q = query2.getTQuery();
            queryResponse = descriptorsAccessor.query(q);
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            // Only the existence of at least one result counts; the result's content is never
            // read.
            if (queryIterator.hasNext()) {
                uriAlreadyExist = true;
            }
        }
        catch (TException e) {
            throw new XDatastoreException(e);
        }
        return uriAlreadyExist;
    }

    /**
     * @param collection
     * @return list of all directories
     * @throws XException
     */
    public List getUrisOfAllDirectories(String collection)
        throws XException {
        // Holds the uri attributes in result order, with duplicates kept and a null entry wherever
        // a result element has no uri attribute.
        List allUris = new ArrayList();
        TQuery q = null;
        TResponse queryResponse = null;

        XPathExpression query2 = new XPathGetUrisOfDirs(collection);
        if (inoExplainLogger.isLoggable(Level.FINE)
            || inoExplainTreeLogger.isLoggable(Level.FINE)
            || inoExplainPathLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }

        try {
            q = query2.getTQuery();
            queryResponse = descriptorsAccessor.query(q);
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            while (queryIterator.hasNext()) {
                TJDOMAdapter tDataObject =
                    (TJDOMAdapter) queryIterator.next();
                Element jdomElement = (Element) tDataObject.getElement();

                if (logger.isLoggable(Level.FINE))
                    logger.fine(jdomToString(jdomElement));

                allUris.add(jdomElement.getAttributeValue("uri"));
            }
        }
        catch (TException e) {
            throw new XDatastoreException(e);
        }

        return allUris;
    }

    /**
     * @param collection
     * @return list of all documents
     * @throws XException
     */
    public List getUrisOfAllDocuments(String collection)
        throws XException {
        // Same shape as the directory listing, but built from the documents query.
        List allUris = new ArrayList();
        TQuery q = null;
        TResponse queryResponse = null;

        XPathExpression query2 = new XPathGetUrisOfDocs(collection);
        if (inoExplainLogger.isLoggable(Level.FINE)
            || inoExplainTreeLogger.isLoggable(Level.FINE)
            || inoExplainPathLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }

        try {
            q = query2.getTQuery();
            queryResponse = descriptorsAccessor.query(q);
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            while (queryIterator.hasNext()) {
                TJDOMAdapter tDataObject =
                    (TJDOMAdapter) queryIterator.next();
                Element jdomElement = (Element) tDataObject.getElement();

                if (logger.isLoggable(Level.FINE))
                    logger.fine(jdomToString(jdomElement));

                allUris.add(jdomElement.getAttributeValue("uri"));
            }
        }
        catch (TException e) {
            throw new XDatastoreException(e);
        }

        return allUris;
    }

    /**
     * @param collection
     * @param uri
     * @return
     * @throws XException
     */
    public List getChildrenOfDirectory(String collection, String uri)
        throws XException {

        // Children are taken from the uriRef attribute of each result element, not from uri.
        List children = new ArrayList();
        TQuery q = null;
        TResponse queryResponse = null;

        XPathExpression query2 =
            new XPathGetChildrenOfDir(collection, uri);
        if (inoExplainLogger.isLoggable(Level.FINE)
            || inoExplainTreeLogger.isLoggable(Level.FINE)
            || inoExplainPathLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }

        try {
            q = query2.getTQuery();
            queryResponse = descriptorsAccessor.query(q);
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            while (queryIterator.hasNext()) {
                TJDOMAdapter tDataObject =
                    (TJDOMAdapter) queryIterator.next();
                Element jdomElement = (Element) tDataObject.getElement();

                if (logger.isLoggable(Level.FINE))
                    logger.fine(jdomToString(jdomElement));

                children.add(jdomElement.getAttributeValue("uriRef"));
            }
        }
        catch (TException e) {
            throw new XDatastoreException(e);
        }

        return children;
    }

    /**
     * @param collection
     * @param uri
     * @return
     * @throws XException
     */
    public String getInoIdOfDescriptor(String collection, String uri)
        throws XException {

        // Returns the empty string when no descriptor matches; with several matches, the last
        // ino:id wins.
        String inoId = "";
        TQuery q = null;
        TResponse queryResponse = null;

        XPathExpression query2 = new XPathGetDescByUri(collection, uri);
        if (inoExplainLogger.isLoggable(Level.FINE)
            || inoExplainTreeLogger.isLoggable(Level.FINE)
            || inoExplainPathLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }

        try {
            q = query2.getTQuery();
            queryResponse = descriptorsAccessor.query(q);
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            while (queryIterator.hasNext()) {
                TJDOMAdapter tDataObject =
                    (TJDOMAdapter) queryIterator.next();
                Element jdomElement = (Element) tDataObject.getElement();
                if (logger.isLoggable(Level.FINE))
                    logger.fine(jdomToString(jdomElement));

                Namespace inoNamespace = jdomElement.getNamespace("ino");
                inoId =
                    jdomElement.getAttributeValue("id", inoNamespace);
            }
        }
        catch (TException e) {
            throw new XDatastoreException(e);
        }

        return inoId;
    }

    /**
     * @param collection
     * @param uri
     * @return
     * @throws XException
     */
    public boolean uriIsDirectory(String collection, String uri)
        throws XException {
        TQuery q = null;
        TResponse queryResponse = null;
        boolean isDirectory = false;

        XPathExpression query2 = new XPathUriIsDir(collection, uri);
        if (inoExplainLogger.isLoggable(Level.FINE)
            || inoExplainTreeLogger.isLoggable(Level.FINE)
            || inoExplainPathLogger.isLoggable(Level.FINE)) {
            logInoExplainInfo(query2);
        }

        try {
            q = query2.getTQuery();
            queryResponse = descriptorsAccessor.query(q);
            TXMLObjectIterator queryIterator =
                queryResponse.getXMLObjectIterator();
            while (queryIterator.hasNext()) {
                TJDOMAdapter tDataObject =
                    (TJDOMAdapter) queryIterator.next();
                Element jdomElement = (Element) tDataObject.getElement();
                if (logger.isLoggable(Level.FINE))
                    logger.fine(jdomToString(jdomElement));

                // The query result alone does not decide the answer: true only when a returned
                // element's uri equals the argument exactly, so case and trailing slashes matter.
                if (jdomElement.getAttributeValue("uri").equals(uri)) {
                    isDirectory = true;
                }
            }
        }
        catch (TException e) {
            throw new XDatastoreException(e);
        }
        return isDirectory;
    }

    /**
     * @param collection
     * @throws XException
     */

    void createMetaDataSchema(String collection)
        throws XException {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASSNAME, "createMetaDataSchema",
                new Object[] { collection });
        }

        // The schema object comes from XSchemaFactory for the given collection name, and is
        // defined without any schema-language check.
        TXMLObject metadataSchema =
            XSchemaFactory.getMetadataSchema(collection);

        try {
            // for the xdav:metadata collection TSD2 is used
            schema2Accessor.define(metadataSchema);
        }
        catch (Exception e) {
            throw new XDatastoreException(e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "createMetaDataSchema");
    }

    /**
     * @param collection
     * @throws XException
     */
    void createNonXMLSchema(String collection)
        throws XException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "createNonXMLSchema", new Object[] { collection });
        // A fixed schema name, which getTaminoDocuments treats specially so that isXML is never
        // asked about it.
        String schemaName = "xdav_nonXML";

        // Acts only the first time in a session, so the collection argument matters only while no
        // language is cached; a later call with another collection reuses the cached language.
        initSchemaLanguage(collection);

        // The schema is generated in the cached language and defined through the accessor that
        // matches it.
        TXMLObject schema =
            XSchemaFactory.getNonXMLContentSchema(collection, schemaName,
                schemaLanguage);

        try {
            if (schema3Accessor == null) {
                schema2Accessor.define(schema);
            }
            else {
                schema3Accessor.define(schema);
            }
        }
        catch (Exception e) {
            throw new XDatastoreException(e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "createNonXMLSchema");
    }

    /**
     * @param collection
     * @param schemaName
     * @throws XException
     */
    void createContentSchema(String collection, String schemaName)
        throws XException {

        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "createContentSchema", new Object[] {
                collection, schemaName });

        // As for the non-XML schema, the language cached by the first detection is used, whichever
        // collection is passed here.
        initSchemaLanguage(collection);

        TXMLObject schema =
            XSchemaFactory.getXMLContentSchema(collection, schemaName,
                schemaLanguage);

        try {
            TResponse response = null;
            if (schema3Accessor == null) {
                response = schema2Accessor.define(schema);
            }
            else {
                response = schema3Accessor.define(schema);
            }

            // A define response whose return value is anything other than "0" counts as failure.
            // The exception thrown here is caught below and wrapped in a further
            // XDatastoreException.
            if ((response != null)
                && (!response.getReturnValue().equals("0"))) {
                throw new XDatastoreException(
                    "process failed, return value is "
                        + response.getReturnValue());
            }
        }
        catch (Exception e) {
            throw new XDatastoreException(e);
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "createContentSchema");
    }

    /**
     * Deletes an Document with the specified Uri Id from the datastore.
     * 
     * @param collection
     * @param uri
     * @throws XException
     */
    public void deleteDescriptors(String collection, String uri)
        throws XException {
        // Descriptors are removed by URI through the inherited deleteXML helper, using the
        // descriptors accessor.
        deleteXML(descriptorsAccessor, collection, uri);
    }

    /**
     * Deletes an Document with the specified contentId from the datastore.
     * 
     * @param contentId
     * @throws XException
     */
    public void deleteContent(XContentId contentId)
        throws XException {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "deleteContent",
                new Object[] { contentId.toString() });
        // XML and non-XML content are stored through different accessors, so deletion is
        // dispatched on the id's own isXml flag.
        if (contentId.isXml()) {
            deleteXMLContent(contentId);
        }
        else {
            deleteNonXMLContent(contentId);
        }
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "deleteContent");
    }

    /**
     * @param contentId
     * @return
     */
    public String getMimeType(XContentId contentId) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getMimeType",
                new Object[] { contentId.toString() });

        String mimeType = "";

        // Example: a base ending in /tamino/db is cut at its last slash, so hostUrl keeps
        // everything up to /tamino. The request path below is then built separately.
        int sep = taminoBase.lastIndexOf("/");
        String hostUrl = taminoBase.substring(0, sep);

        // The path has the form /tamino/<database>/<collection>/<schema>/@<id>, which addresses
        // one stored document by its ino:id.
        String requestString =
            "/tamino/" + database + "/"
                + contentCollection + "/" + contentId.getSchema()
                + "/@" + contentId.getId();

        // A HEAD request returns headers only, so the type is learned without transferring the
        // document.
        HttpMethodBase method = new HeadMethod(requestString);
        HttpClient client = new HttpClient();
        State stateIn = new State();
        try {
            client.startSession(new URL(hostUrl));
            client.setState(stateIn);
            client.executeMethod(method);
            // Content-Type is read before the status is checked, and a 404 then discards it so
            // that the empty string is returned.
            mimeType = method.getHeader("Content-Type").getValue();
            int statusCode = method.getStatusCode();
            if (logger.isLoggable(Level.INFO)) {
                logger.info(LOGNAME, "executeSlideClient", "Status code: "
                    + statusCode);
                logger.info(LOGNAME, "executeSlideClient", " Status text: "
                    + method.getStatusText());
            }

            if (statusCode == 404) {
                mimeType = "";
            }
        }
        catch (IOException e) {
            // Failures are printed, not thrown, so the caller gets the empty string or whatever
            // type was read before the failure.
            e.printStackTrace();
        }
        catch (HttpException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                client.endSession();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getMimeType", mimeType);
        return mimeType;
    }

    /**
     * @param url
     * @param database
     * @return
     */
    public static boolean getNonAuthenticatedUserIsEnabled(String url,
        String database) {
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASSNAME, "getNonAuthenticatedUserIsEnabled",
                new Object[] { url, database });

        boolean enabled = false;

        // Same host derivation as getMimeType, but from the url argument, because this static
        // method has no session fields.
        int sep = url.lastIndexOf("/");
        String hostUrl = url.substring(0, sep);

        String tamInoServletURL =
            "/tamino/" + database;
        GetMethod method = new GetMethod(tamInoServletURL);
        // Asks the servlet's _ADMIN interface for the one server parameter that governs access by
        // non-authenticated users.
        method.setParameter("_ADMIN",
            "ino:ShowServerParameter(\"allow non-authenticated users\")");
        HttpClient client = new HttpClient();
        State stateIn = new State();
        try {
            client.startSession(new URL(hostUrl));
            client.setState(stateIn);
            client.executeMethod(method);
            client.endSession();
            if (logger.isLoggable(Level.FINE)) {
                logger
                    .fine(LOGNAME, "executeSlideClient", "URL: " + tamInoServletURL);
                logger.fine(LOGNAME, "executeSlideClient", "hostUrl: "
                    + hostUrl);
                logger.fine(LOGNAME, "executeSlideClient", "RESULT: "
                    + method.getDataAsString());
                logger.fine(LOGNAME, "executeSlideClient", "Status code: "
                    + method.getStatusCode());
                logger.fine(LOGNAME, "executeSlideClient", "Status text: "
                    + method.getStatusText());
            }

            // Only a 200 answer is parsed; any other status leaves the result false.
            if (method.getStatusCode() == 200) {

                String result = method.getDataAsString();
                Document serverParamXML =
                    new SAXBuilder().build(new StringReader(result));

                Element serverParam = serverParamXML.getRootElement();
                // The expected answer is a root element with a parameters child whose parameter
                // child holds the value. Any value other than exactly "OFF" counts as enabled.
                Element paramElement = serverParam.getChild("parameters");
                String parameter =
                    paramElement.getChildText("parameter");
                if (!(parameter.equals("OFF"))) {
                    enabled = true;
                }
            }
        }
        catch (NullPointerException nex) {
            // a missing parameter in the answer leaves the user disabled
        }
        catch (Throwable tex) {
            // Any other failure is printed, and the method still returns false.
            tex.printStackTrace();
        }
        if (logger.isLoggable(Level.FINE))
            logger.exiting(CLASSNAME, "getNonAuthenticatedUserIsEnabled",
                new Boolean(enabled).toString());
        return enabled;
    }

    /**
     * @param collection
     * @return
     * @throws XException
     */
    public String getSchemaLanguage(String collection)
        throws XException {
        // Defaults to TSD2. TSD3 is chosen only when the query against ino:collection returns at
        // least one object.
        String schemaLang = "TSD2";

        XPathExpression query2 = new XPathGetSchemaLanguage(collection);
        try {
            TResponse response =
                inoCollectionAccessor.query(query2.getTQuery());
            if (response.getXMLObjectIterator().hasNext()) {
                schemaLang = "TSD3";
            }
        }
        catch (Exception e) {
            throw new XDatastoreException(e);
        }

        return schemaLang;
    }

    /**
     * @param collection
     * @throws XException
     */
    private void initSchemaLanguage(String collection)
        throws XException {
        // Runs only while schemaLanguage is still empty, so the first collection passed decides
        // the language and schema3Accessor for the rest of the session. If detection throws,
        // schemaLanguage stays empty and the next call tries again; schema3Accessor has been reset
        // to null by then.
        if (schemaLanguage.equals("")) {
            schema3Accessor = null;
            schemaLanguage = getSchemaLanguage(collection);
            if (schemaLanguage.equals("TSD3")) {
                schema3Accessor =
                    taminoConnection
                        .newSchemaDefinition3Accessor(TDOMObjectModel.getInstance());
            }
        }
    }

    /**
     * @param collection
     * @throws XException
     */
    public void enableWebDAVcoll(String collection)
        throws XException {
        // Delegates the check of the collection to the inherited dbHandler.
        dbHandler.checkEnabled(collection);
    }

    /**
     * Returns false only when the schema's map type marks it non-XML. Every call opens a new
     * accessor on ino:collection, so callers looping over documents pay one query per call.
     */
    public boolean isXML(String schemaName)
        throws XException {
        String nonXmlMapType = "nonxml";
        // Makes sure schema3Accessor reflects the content collection's language before choosing
        // between the TSD2 and TSD3 query forms.
        initSchemaLanguage(contentCollection);
        TQuery q = null;
        if (schema3Accessor == null) {
            XPathExpression query2 =
                new XPathGetMapType(contentCollection, schemaName);
            q = query2.getTQuery();
        }
        else {
            XPathExpression query3 =
                new XPathGetMapTypeTSD3(contentCollection, schemaName);
            q = query3.getTQuery();
        }

        try {
            TXMLObjectAccessor myXomNodeAccessor =
                taminoConnection.newXMLObjectAccessor(
                    TAccessLocation.newInstance("ino:collection"),
                    TJDOMObjectModel.getInstance());
            TResponse myResponse = myXomNodeAccessor.query(q);
            String stringResult = myResponse.getQueryContentAsString();
            TXMLObject myXmlObject = myResponse.getFirstXMLObject();
            Document myDocument =
                (Document) myXmlObject.getDocument();
            Element rootElement = myDocument.getRootElement();
            Namespace response2NS = rootElement.getNamespace();
            Namespace xqlNS = Namespace.getNamespace("xql", "http://metalab.unc.edu/xql/");
            // In the TSD3 answer, each doctype element under xql:result is scanned. A nonXML child
            // in any doctype makes the result false; otherwise the result is true, including when
            // no doctype is present.
            if (schema3Accessor != null) {
                /* TSD3-Schema */
                Element result = rootElement.getChild("result", xqlNS);
                List resultList = result.getChildren();
                boolean nonXML = false;
                for (Iterator iterator = resultList.iterator(); iterator
                    .hasNext();) {
                    Element current = (Element) iterator.next();
                    String currentElementName = current.getName();
                    if (currentElementName.equals("doctype")) {
                        List children = current
                            .getChildren();
                        for (Iterator iterator2 = children
                            .iterator(); iterator2
                            .hasNext();) {
                            Element current2 = (Element) iterator2.next();
                            String name = current2.getName();
                            if (name.equals("nonXML")) {
                                nonXML = true;
                                break;
                            }
                        }
                        if (nonXML) return false;
                    }
                }
                return true;
            }
            else {
                /* TSD2-Schema */
                Element resultElement =
                    rootElement.getChild("result", xqlNS);

                // In the TSD2 answer, the first node element under xql:result, in the response's
                // own namespace, carries map-type, and only the exact value nonxml means non-XML.
                // A missing element or attribute raises an exception that ends up as an
                // XException.
                Element nodeElement =
                    resultElement.getChild("node", response2NS);

                String mapType =
                    nodeElement.getAttributeValue("map-type", response2NS);
                if (mapType.equals(nonXmlMapType)) {
                    return false;
                }
                else {
                    return true;
                }
            }
        }
        catch (Exception e) {
            // Every failure is wrapped in XException here, not XDatastoreException as in the other
            // query methods.
            throw new XException(e);
        }

    }

    /**
     * Runs the query again with an explain option and logs the answer. The tree form wins over the
     * path form, and the path form over the plain one, matching the logger checks made at each
     * call site.
     */
    public void logInoExplainInfo(XPathExpression query) {
        TInputStream result = null;
        // A stream accessor on the descriptors location returns the raw explain response, which is
        // parsed with SAX below.
        TStreamAccessor ap =
            taminoConnection.newStreamAccessor(descriptorsLocation);
        try {
            if (inoExplainTreeLogger.isLoggable(Level.FINE)) {
                result = ap.query(query.getTQueryWithInoExplainTree());
            }
            else if (inoExplainPathLogger.isLoggable(Level.FINE)) {
                result = ap.query(query.getTQueryWithInoExplainPath());
            }
            else {
                result = ap.query(query.getTQueryWithInoExplain());
            }

            // A non-validating parse. The output is indented by two spaces with line breaks so the
            // plan reads well in logs.
            SAXBuilder builder = new SAXBuilder(false);
            Document document1 = builder.build(result);

            XMLOutputter xml =
                new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
            if (inoExplainTreeLogger.isLoggable(Level.FINE)) {
                inoExplainTreeLogger.fine(xml.outputString(document1));
            }
            else if (inoExplainPathLogger.isLoggable(Level.FINE)) {
                inoExplainPathLogger.fine(xml.outputString(document1));
            }
            else {
                inoExplainLogger.fine(xml.outputString(document1));
            }
        }
        catch (TQueryException e) {
            // Explain failures of these three kinds are only printed, so a broken explain does not
            // stop the lookup that asked for it.
            e.printStackTrace();
        }
        catch (JDOMException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
