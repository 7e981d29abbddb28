/*
 * Drives the WebDAV servlet over HTTP through the static WebDavServer.send helper and checks both
 * the HTTP answers and, where it matters, what the XML database behind it holds, read through the
 * database client API. The helpers propfind and lock build the XML bodies that PROPFIND and LOCK
 * need. The helpers connection and database open an accessor on one collection of database mydb,
 * at the port of WebDavServer.database. Each test works on its own document paths. Tests that need
 * absolute Destination URLs take the base from WebDavServer.start.
 */
package com.zallador.xtools.xdav.servlet;

import static com.zallador.xtools.xdav.servlet.WebDavServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TQuery;
import com.zallador.tamino.db.api.accessor.TSchemaDefinition2Accessor;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;
import com.zallador.tamino.db.api.connection.TConnection;
import com.zallador.tamino.db.api.connection.TConnectionFactory;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.Test;

/** The database store and the servlet, over HTTP. */
public class XWebdavServletTest {

    /**
     * Sends an allprop PROPFIND with the given Depth header, requires the 207 Multi-Status answer
     * and returns its body. Callers then search that XML as text for elements and hrefs.
     */
    private static String propfind(String path, String depth) throws Exception {
        ContentResponse response = send("PROPFIND", path,
            "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>", "Depth", depth);
        assertEquals(207, response.getStatus());
        return response.getContentAsString();
    }

    @Test
    public void putAndGetAnXmlDocument() throws Exception {
        // A PUT on a new path answers 201. The later PUT on the same path answers 204, because it
        // replaces an existing resource.
        assertEquals(201, send("PUT", "/ino/book.xml", "<book><title>Dune</title></book>").getStatus());
        ContentResponse get = send("GET", "/ino/book.xml", null);
        assertEquals(200, get.getStatus());
        assertTrue(get.getContentAsString(), get.getContentAsString().contains("<title>Dune</title>"));
        assertEquals(200, send("HEAD", "/ino/book.xml", null).getStatus());
        // The document is stored in collection ino under its root element book, so a query on that
        // doctype finds it by its title.
        assertTrue(database("ino").query(TQuery.newInstance("book[title=\"Dune\"]")).hasFirstXMLObject());
        String dune2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<book><title>Dune 2</title></book>";
        // The replacing body starts with an XML declaration and a newline. GET must return the
        // whole text unchanged, declaration included.
        assertEquals(204, send("PUT", "/ino/book.xml", dune2).getStatus());
        assertEquals(dune2, send("GET", "/ino/book.xml", null).getContentAsString());
        // After the PUT, a schema for doctype book must exist in collection ino, read back through
        // the schema accessor.
        TSchemaDefinition2Accessor schemas = connection().newSchemaDefinition2Accessor(TDOMObjectModel.getInstance());
        assertTrue(schemas.getSchema("ino", "book").hasFirstXMLObject());
    }

    /**
     * Each call opens a fresh connection to database mydb on the port of WebDavServer.database.
     */
    private static TConnection connection() throws Exception {
        return TConnectionFactory.getInstance().newConnection("http://localhost:" + WebDavServer.database.getPort() + "/tamino/mydb");
    }

    /**
     * Gives an accessor on one collection with the DOM object model. Names such as ino:security or
     * xdav:metadata are passed as they stand.
     */
    private static TXMLObjectAccessor database(String collection) throws Exception {
        return connection().newXMLObjectAccessor(TAccessLocation.newInstance(collection), TDOMObjectModel.getInstance());
    }

    @Test
    public void theDatabaseSecurityIsSetUp() throws Exception {
        WebDavServer.start();
        // After start, ino:security must hold a user whose userid is inodavuser, at least one
        // group and at least one ACL.
        assertTrue(database("ino:security").query(TQuery.newInstance("ino:user[@ino:userid=\"inodavuser\"]")).hasFirstXMLObject());
        assertTrue(database("ino:security").query(TQuery.newInstance("ino:group")).hasFirstXMLObject());
        assertTrue(database("ino:security").query(TQuery.newInstance("ino:acl")).hasFirstXMLObject());
    }

    @Test
    public void permissionsAreReadThroughTheStore() throws Exception {
        // The status of this PUT is not checked; the resource only has to exist for the acl
        // PROPFIND.
        send("PUT", "/ino/private.xml", "<private/>");
        String acl = send("PROPFIND", "/ino/private.xml", "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:acl/>"
            + "</D:prop></D:propfind>", "Depth", "0").getContentAsString();
        // The ACL of a fresh document must contain a grant and a D:all element. The answer is
        // matched as text, so the space before /> is part of the expected string.
        assertTrue(acl, acl.contains("<D:all />") && acl.contains("<D:grant>"));
    }

    @Test
    public void nonXmlDocumentsOnlyWhereAllowed() throws Exception {
        // Plain text under ino is stored and returned unchanged. The same PUT under noxml is
        // refused with 403.
        assertEquals(201, send("PUT", "/ino/note.txt", "plain text").getStatus());
        assertEquals("plain text", send("GET", "/ino/note.txt", null).getContentAsString());
        assertEquals(403, send("PUT", "/noxml/note.txt", "plain text").getStatus());
    }

    @Test
    public void collectionsAndPropfind() throws Exception {
        assertEquals(201, send("MKCOL", "/ino/folder", null).getStatus());
        assertEquals(201, send("PUT", "/ino/folder/inner.xml", "<inner/>").getStatus());
        String depth0 = propfind("/ino/folder", "0");
        // Depth 0 describes only the collection itself, marked by D:collection, and must not name
        // its member.
        assertTrue(depth0, depth0.contains("<D:collection />") && !depth0.contains("inner.xml"));
        String depth1 = propfind("/ino/folder", "1");
        // Depth 1 adds the member, whose href carries the /taminowebdavserver prefix in front of
        // the store path.
        assertTrue(depth1, depth1.contains("/taminowebdavserver/ino/folder/inner.xml"));
    }

    @Test
    public void deleteCopyAndMove() throws Exception {
        send("MKCOL", "/ino/a", null);
        send("PUT", "/ino/a/doc.xml", "<doc>one</doc>");
        // The setup results above are not checked. The base from start is the absolute URL prefix
        // that the Destination header needs.
        String base = WebDavServer.start();
        assertEquals(201, send("COPY", "/ino/a", null, "Destination", base + "/ino/b").getStatus());
        // The copy may gain an XML declaration, so the regex strips any <?xml ...?> and the
        // whitespace after it before the body is compared.
        assertEquals("<doc>one</doc>", send("GET", "/ino/b/doc.xml", null).getContentAsString().replaceAll("<\\?xml[^>]*>\\s*", "").trim());
        // After the MOVE, the source answers 404 and the target answers 200.
        assertEquals(201, send("MOVE", "/ino/b/doc.xml", null, "Destination", base + "/ino/a/moved.xml").getStatus());
        assertEquals(404, send("GET", "/ino/b/doc.xml", null).getStatus());
        assertEquals(200, send("GET", "/ino/a/moved.xml", null).getStatus());
        // Deleting collection a answers 204 and removes its members, so moved.xml is gone as well.
        assertEquals(204, send("DELETE", "/ino/a", null).getStatus());
        assertEquals(404, send("GET", "/ino/a/moved.xml", null).getStatus());
    }

    @Test
    public void deadPropertiesAreKept() throws Exception {
        send("PUT", "/ino/props.xml", "<props/>");
        // PROPPATCH sets a dead property color in namespace urn:test, and the answer is a 207
        // Multi-Status.
        ContentResponse patch = send("PROPPATCH", "/ino/props.xml", "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\""
            + " xmlns:Z=\"urn:test\"><D:set><D:prop><Z:color>blue</Z:color></D:prop></D:set></D:propertyupdate>");
        assertEquals(207, patch.getStatus());
        // The value comes back in an allprop PROPFIND. It is also stored in collection
        // xdav:metadata, as an ino element whose uri attribute is the resource path.
        assertTrue(propfind("/ino/props.xml", "0").contains(">blue</"));
        assertTrue(database("xdav:metadata").query(TQuery.newInstance("ino[@uri=\"/ino/props.xml\"]")).getFirstXMLObject()
            .toString().length() > 0);
    }

    /**
     * Requests an exclusive write lock with the given owner text and a Timeout of 600 seconds.
     */
    private static ContentResponse lock(String path, String owner) throws Exception {
        return send("LOCK", path, "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/>"
            + "</D:lockscope><D:locktype><D:write/></D:locktype><D:owner>" + owner + "</D:owner></D:lockinfo>", "Timeout", "Second-600");
    }

    @Test
    public void aLockedResourceRefusesAnotherLockUntilUnlocked() throws Exception {
        send("PUT", "/ino/locked.xml", "<locked/>");
        ContentResponse lock = lock("/ino/locked.xml", "first");
        assertEquals(200, lock.getStatus());
        // A granted lock returns its token in the Lock-Token header, and UNLOCK must send that
        // token back.
        String token = lock.getHeaders().get("Lock-Token");
        assertTrue(propfind("/ino/locked.xml", "0").contains("<D:activelock>"));
        // A second exclusive lock on a locked resource is refused with 423. After UNLOCK the
        // activelock is gone, and the same request then succeeds with 200.
        assertEquals(423, lock("/ino/locked.xml", "second").getStatus());
        assertEquals(204, send("UNLOCK", "/ino/locked.xml", null, "Lock-Token", token).getStatus());
        assertTrue(!propfind("/ino/locked.xml", "0").contains("<D:activelock>"));
        assertEquals(200, lock("/ino/locked.xml", "second").getStatus());
    }

    @Test
    public void anUnavailableStoreShowsItsReasonAndRefusesWrites() throws Exception {
        // /down is an unavailable store. It lists one document,
        // ServiceInitializationFailedException.xml, whose GET shows the text Server Not Available,
        // and it refuses writes with 403.
        ContentResponse reason = send("GET", "/down/ServiceInitializationFailedException.xml", null);
        assertEquals(200, reason.getStatus());
        assertTrue(reason.getContentAsString(), reason.getContentAsString().contains("Server Not Available"));
        assertEquals(403, send("PUT", "/down/doc.xml", "<doc/>").getStatus());
        assertTrue(propfind("/down", "1").contains("/down/ServiceInitializationFailedException.xml"));
    }

    @Test
    public void theSerialisedServletDoesTheSameJobs() throws Exception {
        // A PUT through the /serialised prefix reaches the same store, so the document can be read
        // at /ino/serial.xml without the prefix.
        assertEquals(201, send("PUT", "/serialised/ino/serial.xml", "<serial/>").getStatus());
        assertTrue(send("GET", "/ino/serial.xml", null).getContentAsString().contains("<serial/>"));
    }
}
