/*
 * Puts one document through WebDAV, inserts others straight into collection ino through the
 * database client, and runs the repair tools on them. Results are read back with a Depth infinity
 * PROPFIND. A foreign document appears as Document_ followed by its ino:id, placed either in a
 * collection named after its doctype or in numbered Collection_n folders.
 */
package com.zallador.xtools.xdav.util.repairer;

import static com.zallador.xtools.xdav.servlet.WebDavServer.send;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.connection.TConnectionFactory;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;
import com.zallador.xtools.xdav.servlet.WebDavServer;

import org.junit.Test;

/** The repairer's jobs as the tools run them, on documents that another client put into the database. */
public class CheckAndRepairHandlerTest {

    private static final String ALLPROP = "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";

    /**
     * Inserts a report document into collection ino of database mydb, bypassing the servlet, and
     * returns the ino:id that the insert set on the object.
     */
    private static String insertDirectly(String title) throws Exception {
        TXMLObject report = TXMLObject.newInstance("<report><title>" + title + "</title></report>");
        TConnectionFactory.getInstance().newConnection("http://localhost:" + WebDavServer.database.getPort() + "/tamino/mydb")
            .newXMLObjectAccessor(TAccessLocation.newInstance("ino"), TDOMObjectModel.getInstance()).insert(report);
        return report.getId();
    }

    private static String listing(String path) throws Exception {
        return send("PROPFIND", path, ALLPROP, "Depth", "infinity").getContentAsString();
    }

    @Test
    public void checkOnlyReportsAndRepairEnablesForeignDocuments() throws Exception {
        String base = WebDavServer.start();
        send("PUT", "/ino/report.xml", "<report><title>via WebDAV</title></report>");
        String id = insertDirectly("foreign");
        CheckAndRepairHandler handler = new CheckAndRepairHandler(base);
        // With true as its last argument, check returns false and changes nothing, so the foreign
        // id is absent from the listing. The same call with false places the document in
        // /ino/report.
        assertFalse(handler.check("ino", 2, true));
        assertFalse(listing("/ino").contains("Document_" + id));
        handler.check("ino", 2, false);
        assertTrue(listing("/ino/report").contains("/ino/report/Document_" + id + ".xml"));
    }

    @Test
    public void theNestedEnablerBuildsATree() throws Exception {
        String base = WebDavServer.start();
        send("PUT", "/ino/first.xml", "<report><title>first</title></report>");
        String one = insertDirectly("one");
        String two = insertDirectly("two");
        // With the arguments 2 and 1 the method returns true. The two foreign documents end up in
        // Collection_1 and Collection_2, in the order they were inserted.
        assertTrue(new CheckAndRepairHandler(base).nestedDirWebDavEnabler("ino", 2, 1));
        String tree = listing("/ino");
        assertTrue(tree, tree.contains("/Collection_1/Document_" + one) && tree.contains("/Collection_2/Document_" + two));
    }

    @Test
    public void theBasicEnablerGivesForeignDocumentsTheirMetadata() throws Exception {
        String base = WebDavServer.start();
        send("PUT", "/ino/basic.xml", "<report><title>basic</title></report>");
        String id = insertDirectly("basic");
        // The enabler is built with the base URL and collection ino. Afterwards the foreign report
        // is listed as /ino/report/Document_ followed by its id and .xml.
        new com.zallador.xtools.xdav.tools.collectionenabler.BasicTaminoCollectionEnabler(base, "ino").webdavEnableTaminoCollection("ino");
        assertTrue(listing("/ino/report").contains("/ino/report/Document_" + id + ".xml"));
    }
}
