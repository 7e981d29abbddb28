/*
 * Maintains Tamino security documents in the ino:security collection so that each registered
 * collection appears as an ace entry in a read ACL and in a write ACL. The two-argument
 * constructor opens one connection and checks for the default user, the groups and the ACLs by
 * counting matching documents, inserting any that are absent. addCollection and deleteCollection
 * then fetch each ACL, edit its ace children with JDOM, serialize it and write it back through
 * updateSingleDocument. Every query and write replaces the shared xmlObjectAccessor field, and
 * each insert or update runs in a local transaction that is either committed or rolled back before
 * the method returns.
 */
package com.zallador.xtools.xdav.datastore;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TInsertException;
import com.zallador.tamino.db.api.accessor.TQuery;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;
import com.zallador.tamino.db.api.common.TException;
import com.zallador.tamino.db.api.connection.TConnection;
import com.zallador.tamino.db.api.connection.TConnectionFactory;
import com.zallador.tamino.db.api.connection.TLocalTransaction;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;
import com.zallador.xtools.xdav.common.XGlobals;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.NodeList;

/**
 *
 * This class maintains security objects in Tamino for any library added to DAV Server.
 *
 */
public class XSecurity implements XGlobals{
    /**
     * All ACL, group and user documents are read from and written to this one location.
     */
    private static final String INO_SECURITY_COLLECTION     = "ino:security";
    /**
     * The ACL whose aces grant read access; addCollection appends one ace per collection here, and
     * createDefaultACL seeds it with xdav:metadata.
     */
    private static final String READ_ACL                    = "taminowebdavserverreadaccess";
    private static final String WRITE_ACL                   = "taminowebdavserverwriteaccess";
    /**
     * The write group refers to WRITE_ACL and contains inodavuser; the read group is named after
     * the database instead, in both createDefaultGroup and defaultGroupExist.
     */
    private static final String WRITE_GROUP_NAME            = "taminowebdavserverwritegroup";
    private static final String READ_GROUP_NAME             = "taminowebdavserverreadgroup";

    private String taminoBase;
    private String database;
    /**
     * Built as taminoBase + "/" + database; for example, base B and database D give "B/D".
     */
    private String taminoFull;
    /**
     * Reassigned by every query and write method, so it only ever holds the accessor made by the
     * latest call and carries no state between calls.
     */
    private TXMLObjectAccessor xmlObjectAccessor;
    private TConnection taminoConnection;
    /**
     * Set while an insert or update runs in local-transaction mode and reset to null after commit;
     * the finally blocks use it to roll back a write that did not complete.
     */
    private TLocalTransaction taminoTransaction;

    /**
     * XML declaration placed in front of the read group and read ACL text before createNewDocument
     * parses it.
     */
    private static String defaultSchemaVersion = "<?xml version=\"1.0\"?>";

    /**
     * Completes all of the default setup before registering the collection, so the default ACLs
     * exist when addCollection looks for them.
     */
    public XSecurity(String taminoBase, String database, String collection)throws TException{
        this(taminoBase, database);
        addCollection(collection);
    }

    public XSecurity(String taminoBase, String database)throws TException{
        this.taminoBase         = taminoBase;
        this.database           = database;
        this.taminoFull         = taminoBase+"/"+database;
        // Every later query, insert and update goes through this single connection.
        taminoConnection        = TConnectionFactory.getInstance().newConnection(taminoFull, TAMINO_USER_ID, TAMINO_USER_PWD);
        // Each check expects exactly one matching document; a count of zero, or of two or more,
        // triggers another insert, and insertSingleDocument tolerates a document that already
        // exists.
        if(!defaultUserExist()){
            createDefaultUser();
        }
        if(!defaultGroupExist()) {
           createDefaultGroup();
        }
        // The ACLs are inserted after the groups whose aclref elements name them.
        if(!defaultACLExist())   {
           createDefaultACL();
        }

    }

    /**
     * Closes the connection that the constructor opened.
     */
    public void close() throws TException {
        taminoConnection.close();
    }

    /**
     * Writes the read ACL and the write ACL back in two separate updates, so a failure in the
     * second leaves the first change stored.
     */
    public void addCollection(String collection)throws TException {
        // Returns early only when both ACLs already list the collection; if just one does, an ace
        // is appended only to the other.
        if(securityEntryExistsAlready(collection)){
            return;
        }
        boolean readListed     = countACLsContaining(READ_ACL, collection)>0;
        boolean writeListed    = countACLsContaining(WRITE_ACL, collection)>0;

        xmlObjectAccessor      = taminoConnection.newXMLObjectAccessor(TAccessLocation.newInstance(INO_SECURITY_COLLECTION), TDOMObjectModel.getInstance());
        // Only the first document with this ACL name is edited.
        TXMLObject xmlObject = xmlObjectAccessor.query(TQuery.newInstance("ino:acl[@ino:aclname=\""+READ_ACL+"\"]")).getFirstXMLObject();
        // An object without an ino id is reported as a missing default entry instead of being
        // updated.
        if(xmlObject.getId()!=null &&  !xmlObject.getId().equals("")) {
            DOMBuilder builder      = new DOMBuilder();
            // Converts to JDOM so that the ace children can be edited as a List.
            Element xmlElement     = builder.build((org.w3c.dom.Element)xmlObject.getElement());
            Element newElement     = new Element("ace",xmlElement.getNamespace("ino"));
            newElement.addContent(collection);
            newElement.setAttribute(new Attribute("access","read",xmlElement.getNamespace("ino")));
            // JDOM returns the live child list, so adding to it places the new ace inside
            // xmlElement after the existing aces.
            List attrList          = xmlElement.getChildren("ace",xmlElement.getNamespace("ino"));
            if(!readListed) {
                attrList.add(newElement);
                // The serialized text is parsed again in updateSingleDocument, which replaces the
                // stored ACL.
                String newElementStr   = getElementString(xmlElement);
                updateSingleDocument(newElementStr);
            }
        } else
            throw new TException("Unable to add "+collection+". Missing default entry");
        xmlObjectAccessor      = taminoConnection.newXMLObjectAccessor(TAccessLocation.newInstance(INO_SECURITY_COLLECTION), TDOMObjectModel.getInstance());
        xmlObject = xmlObjectAccessor.query(TQuery.newInstance("ino:acl[@ino:aclname=\""+WRITE_ACL+"\"]")).getFirstXMLObject();
        if(xmlObject.getId()!=null &&  !xmlObject.getId().equals("")) {
            DOMBuilder builder      = new DOMBuilder();
            Element xmlElement     = builder.build((org.w3c.dom.Element)xmlObject.getElement());
            Element newElement     = new Element("ace",xmlElement.getNamespace("ino"));
            newElement.addContent(collection);
            // The write ACL grants full access where the read ACL above grants read.
            newElement.setAttribute(new Attribute("access","full",xmlElement.getNamespace("ino")));
            List attrList          = xmlElement.getChildren("ace",xmlElement.getNamespace("ino"));
            if(!writeListed) {
                attrList.add(newElement);
                String newElementStr = getElementString(xmlElement);
                updateSingleDocument(newElementStr);
            }
        } else
            throw new TException("Unable to add "+collection+". Missing default entry");
    }

    /**
     * Removes only the first ace whose text equals the collection, from the read ACL and then from
     * the write ACL, updating each ACL only when a match is found; nothing is removed unless both
     * ACLs already list the collection.
     */
    public void deleteCollection(String collection)throws TException {
        if(!securityEntryExistsAlready(collection)){
            return;
        }
        xmlObjectAccessor      = taminoConnection.newXMLObjectAccessor(TAccessLocation.newInstance(INO_SECURITY_COLLECTION), TDOMObjectModel.getInstance());
        TXMLObject xmlObject = xmlObjectAccessor.query(TQuery.newInstance("ino:acl[@ino:aclname=\""+READ_ACL+"\"]")).getFirstXMLObject();
        if(xmlObject.getId()!=null &&  !xmlObject.getId().equals("")) {
            DOMBuilder builder      = new DOMBuilder();
            Element xmlElement     = builder.build((org.w3c.dom.Element)xmlObject.getElement());
            List toRemove          = xmlElement.getChildren("ace",xmlElement.getNamespace("ino"));
            for(Iterator i=toRemove.iterator(); i.hasNext();){
                Element aRemove = (Element)i.next();
                // The match is exact and case-sensitive, unlike the case-insensitive test in
                // findDocumentEntry.
                if(aRemove.getText().equals(collection)) {
                    xmlElement.getChildren("ace",xmlElement.getNamespace("ino")).remove(aRemove);
                    String newElementStr = getElementString(xmlElement);
                    updateSingleDocument(newElementStr);
                    // the list was modified, so the iterator must not be used any further
                    break;
                }
            }
        } else
            throw new TException("Unable to add "+collection+". Missing default entry");
        xmlObjectAccessor      = taminoConnection.newXMLObjectAccessor(TAccessLocation.newInstance(INO_SECURITY_COLLECTION), TDOMObjectModel.getInstance());
        xmlObject = xmlObjectAccessor.query(TQuery.newInstance("ino:acl[@ino:aclname=\""+WRITE_ACL+"\"]")).getFirstXMLObject();
        if(xmlObject.getId()!=null &&  !xmlObject.getId().equals("")) {
            DOMBuilder builder      = new DOMBuilder();
            Element xmlElement     = builder.build((org.w3c.dom.Element)xmlObject.getElement());
            List toRemove          = xmlElement.getChildren("ace",xmlElement.getNamespace("ino"));
            for(Iterator i=toRemove.iterator(); i.hasNext();){
                Element aRemove = (Element)i.next();
                if(aRemove.getText().equals(collection)) {
                    xmlElement.getChildren("ace",xmlElement.getNamespace("ino")).remove(aRemove);
                    String newElementStr = getElementString(xmlElement);
                    updateSingleDocument(newElementStr);
                    // the list was modified, so the iterator must not be used any further
                    break;
                }
            }
        } else
            throw new TException("Unable to add "+collection+". Missing default entry");

    }

    /**
     * Both inserts run even if the first yields false; because insertSingleDocument returns true
     * or throws, the result is true whenever no exception escapes.
     */
    public boolean createDefaultGroup()throws TException {
        boolean createADocument=true;
        StringBuffer newGroup = new StringBuffer();
        newGroup.append(defaultSchemaVersion);
        // The space after the equals sign is allowed in XML, so the attribute still parses.
        newGroup.append("<ino:group ino:groupname= \"")
                .append(database)
                .append("\">\n")
                .append("<ino:aclref>").
                append(READ_ACL).
                append("</ino:aclref>\n")
                .append("</ino:group>");
        createADocument = insertSingleDocument(newGroup.toString());
        // This document has no XML declaration; the parser accepts it without one.
        boolean createADocumentA = insertSingleDocument("<ino:group ino:groupname=\""+WRITE_GROUP_NAME+"\">\n<ino:userref>inodavuser</ino:userref>\n<ino:aclref>"+WRITE_ACL+"</ino:aclref>\n</ino:group>");
        return createADocument && createADocumentA;
    }
    /**
     * Seeds each ACL with one ace for xdav:metadata, with read access in READ_ACL and full access
     * in WRITE_ACL, before any other collection is added.
     */
    public boolean createDefaultACL()throws TException {
        boolean createADocument=true;
        StringBuffer newACL = new StringBuffer();
        newACL.append(defaultSchemaVersion);
        // The newline follows the declaration, so the declaration stays at the very start of the
        // string, where XML requires it.
        newACL.append("\n<ino:acl ino:aclname=\"").append(READ_ACL).append("\">\n");
        newACL.append("<ino:ace ino:access=\"read\">").append("xdav:metadata").append("</ino:ace>\n");
        newACL.append("</ino:acl>");
        createADocument = insertSingleDocument(newACL.toString());
        boolean createADocumentA = insertSingleDocument("<ino:acl ino:aclname=\""+WRITE_ACL+"\" >\n<ino:ace ino:access=\"full\">xdav:metadata</ino:ace>\n</ino:acl>");
        return createADocument && createADocumentA;
    }
    /**
     * Inserts the inodavuser user whose name is referenced from the write group; this returns true
     * or throws.
     */
    public boolean createDefaultUser()throws TException {
        return insertSingleDocument("<ino:user ino:userid=\"inodavuser\">\ninodavuser, Tamino WebDAV Server User</ino:user>");
    }

    /**
     * True only when each ACL name matches exactly one document that lists the collection; if an
     * ACL is stored twice and both copies list it, that count is 2 and the result is false.
     */
    public boolean securityEntryExistsAlready(String collection)throws TException{
        return countACLsContaining(WRITE_ACL, collection)==1 &&
                countACLsContaining(READ_ACL, collection)==1;
    }

    /**
     * Counts ACL documents with this name that contain at least one ace equal to the collection;
     * the break makes duplicates within one document count once, so two such aces in one ACL give
     * 1, while one such ace in each of two ACL documents gives 2.
     */
    private int countACLsContaining(String aclName, String collection) throws TException {
        int counter = 0;
        xmlObjectAccessor = taminoConnection.newXMLObjectAccessor(TAccessLocation.newInstance(INO_SECURITY_COLLECTION), TDOMObjectModel.getInstance());
        TXMLObjectIterator xmlObjectIterator = xmlObjectAccessor.query(TQuery.newInstance("ino:acl[@ino:aclname=\""+aclName+"\"]")).getXMLObjectIterator();
        while (xmlObjectIterator.hasNext()) {
            TXMLObject xmlObject = xmlObjectIterator.next();
            Element xmlElement = new DOMBuilder().build((org.w3c.dom.Element)xmlObject.getElement());
            List aces = xmlElement.getChildren("ace", xmlElement.getNamespace("ino"));
            for (Iterator i = aces.iterator(); i.hasNext();) {
                if (((Element)i.next()).getText().equals(collection)) {
                    counter++;
                    break;
                }
            }
        }
        return counter;
    }

    public boolean defaultACLExist()throws TException{
        return getCountDocuments("ino:acl[@ino:aclname=\""+WRITE_ACL+"\"]")==1 &&
                getCountDocuments("ino:acl[@ino:aclname=\""+READ_ACL+"\"]")==1;
    }

    public boolean defaultGroupExist()throws TException{
        // The read group is looked up by the database name, which is the name createDefaultGroup
        // gives it.
        return getCountDocuments("ino:group[@ino:groupname=\""+WRITE_GROUP_NAME+"\"]")==1 &&
                getCountDocuments("ino:group[@ino:groupname=\""+database+"\"]")==1;
    }
    public boolean defaultUserExist()throws TException{
        return getCountDocuments("ino:user[@ino:userid=\"inodavuser\"]")==1;
    }


    /**
     * Parses without namespace awareness, so prefixed names such as ino:acl are kept as plain
     * qualified names; any parse error is printed and null is returned.
     */
    public org.w3c.dom.Document createNewDocument(String str)
    {
        DocumentBuilderFactory factory = null;
        org.w3c.dom.Document doc = null;
        try
        {
            factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            try
            {
                // Rejects documents containing a DOCTYPE declaration when the parser supports this
                // feature; when it does not, parsing goes ahead without the restriction.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException pce)
            {
                // parser does not support this feature
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new org.xml.sax.InputSource(new StringReader(str)));
        }
        catch (Exception ex)
        {
            doc = null;
            ex.printStackTrace();
        }
        return doc;
    }

    /**
     * Walks the node tree depth first and reports whether any text node equals mustFind, ignoring
     * case; found carries in the result from earlier subtrees, so once it is true it stays true.
     */
    private boolean findDocumentEntry(NodeList inputNodes, String mustFind,boolean found)
    {
        boolean result = found;
        for (int i = 0; i < inputNodes.getLength(); i++)
        {
            switch (inputNodes.item(i).getNodeType())
            {
            case org.w3c.dom.Node.TEXT_NODE:
                if (inputNodes.item(i).getNodeValue().equalsIgnoreCase(mustFind))
                {
                    result = true;
                }
                break;
            }
            if (inputNodes.item(i).hasChildNodes())
            {
                // The recursive result replaces result, and since it starts from the current value
                // it can only turn false into true.
                result = findDocumentEntry(inputNodes.item(i).getChildNodes(),mustFind,result);
            }
        }
        return result;
    }

    /**
     * Counts the query's results by stepping through the iterator without reading any of the
     * objects.
     */
    private int getCountDocuments(String xQuery) throws TException{
        int counter=0;
        TAccessLocation location       = TAccessLocation.newInstance(INO_SECURITY_COLLECTION);
        xmlObjectAccessor    = taminoConnection.newXMLObjectAccessor(location, TDOMObjectModel.getInstance());
        TQuery query         = TQuery.newInstance(xQuery);
        TXMLObjectIterator xmlObjectIterator = xmlObjectAccessor.query(query).getXMLObjectIterator();
        while(xmlObjectIterator.hasNext()) {
            counter++;
            xmlObjectIterator.next();
        }
        return counter;

    }

    /**
     * Parses the text and inserts it in its own local transaction, returning true or throwing.
     */
    public boolean insertSingleDocument(String str) throws TException {
        TXMLObject xmlObject   = null;
        boolean rolledBack = false;
        boolean returnValue = true;
        try{
            xmlObjectAccessor   = taminoConnection.newXMLObjectAccessor(TAccessLocation.newInstance(INO_SECURITY_COLLECTION), TDOMObjectModel.getInstance());
            xmlObject       = TXMLObject.newInstance(createNewDocument(str).getDocumentElement());
            taminoConnection.useAutoCommitMode();
            taminoTransaction = taminoConnection.useLocalTransactionMode();
            // The flag is set just before the insert and cleared after the commit, so the finally
            // block rolls back exactly when the insert or the commit threw.
            rolledBack = true;
            xmlObjectAccessor.insert(xmlObject);
            taminoTransaction.commit();
            rolledBack= false;
            taminoTransaction = null;
        } catch (TInsertException inse){
            // return value 8610: the document exists already
            if (inse.hasAccessFailureMessage()
                  && inse.getAccessFailureMessage().getReturnValue().equals("8610"))
               { taminoTransaction.commit();
                 // Clearing the flag stops the finally block from rolling back the transaction
                 // that was just committed; any other insert failure is rethrown below and rolled
                 // back.
                 rolledBack= false;
                 return returnValue;
               }
            throw inse;
	 }
        finally {
            if (rolledBack)
               taminoTransaction.rollback();
        }
        return returnValue;
    }

    /**
     * Follows the same transaction pattern as insertSingleDocument but calls update and has no
     * case for an existing document; the stored document it replaces is the one the parsed element
     * identifies.
     */
    public boolean updateSingleDocument(String str) throws TException {
        TXMLObject xmlObject   = null;
        boolean rolledBack = false;
        boolean returnValue = true;
        try{
            xmlObjectAccessor   = taminoConnection.newXMLObjectAccessor(TAccessLocation.newInstance(INO_SECURITY_COLLECTION), TDOMObjectModel.getInstance());
            xmlObject       = TXMLObject.newInstance(createNewDocument(str).getDocumentElement());
            taminoConnection.useAutoCommitMode();
            taminoTransaction = taminoConnection.useLocalTransactionMode();
            rolledBack = true;
            xmlObjectAccessor.update(xmlObject);
            taminoTransaction.commit();
            rolledBack= false;
            taminoTransaction = null;
        } finally {
            if (rolledBack)
               taminoTransaction.rollback();
            // Puts the connection back into auto-commit mode whether the update succeeded or
            // failed.
            taminoConnection.useAutoCommitMode();
        }
        return returnValue;
    }
    private static String getElementString(org.w3c.dom.Element elem){
        // Converts the DOM element to JDOM and delegates to the JDOM overload.
        return getElementString((new DOMBuilder()).build(elem));
    }

    private static String getElementString(Element elem){
        // Indents each level by two spaces and starts new lines; if output fails, null is
        // returned.
        XMLOutputter xmlOut =new XMLOutputter(org.jdom.output.Format.getRawFormat().setIndent("  "));
        String result=null;
        try{
            result = xmlOut.outputString(elem);
         } catch (Exception exc) { ; }
        return result;
    }

}
