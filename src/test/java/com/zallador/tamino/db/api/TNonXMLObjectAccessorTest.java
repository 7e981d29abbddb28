/*
 * Exercises the non-XML document accessor against the database opened by the shared base class, in
 * one test. The test inserts a plain-text document, reads it back, replaces its content twice,
 * stores and fetches an empty document, then deletes everything and checks the collection is
 * empty. The two helpers build documents in the "files" collection under doctype ino:nonXML and
 * turn a retrieved document back into a string.
 */
package com.zallador.tamino.db.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TNonXMLObjectAccessor;
import com.zallador.tamino.db.api.accessor.TQuery;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.objectModel.TNonXMLObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Test;

public class TNonXMLObjectAccessorTest extends XmlDbTestCase {

    /**
     * Writes the object's bytes into memory and decodes them as UTF-8, so assertions compare plain
     * strings.
     */
    private static String content(TNonXMLObject object) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        object.writeTo(out);
        return out.toString("UTF-8");
    }

    private static TNonXMLObject named(String docname, String text) {
        // text.getBytes() uses the platform default charset; for the ASCII texts used here that
        // agrees with the UTF-8 decoding in content.
        return TNonXMLObject.newInstance(new ByteArrayInputStream(text.getBytes()), "files", "ino:nonXML", docname, "text/plain");
    }

    @Test
    public void insertRetrieveUpdateQueryDelete() throws Exception {
        TNonXMLObjectAccessor accessor = connection.newNonXMLObjectAccessor(TAccessLocation.newInstance("files"));
        TNonXMLObject note = named("note.txt", "hello");
        accessor.insert(note);
        // The key passed to retrieve has the same docname and empty content, yet the stored
        // "hello" must come back, so the test relies on lookup by docname.
        TNonXMLObject retrieved = accessor.retrieve(named("note.txt", ""));
        assertEquals("hello", content(retrieved));
        assertEquals("text/plain", retrieved.getContentType());

        // readFrom replaces the content of the already-inserted object in place, and update then
        // sends it under the same docname.
        note.readFrom(new ByteArrayInputStream("bye".getBytes()));
        accessor.update(note);
        TNonXMLObject found = accessor.query(TQuery.newInstance("ino:nonXML[@ino:docname=\"note.txt\"]")).getFirstNonXMLObject();
        assertEquals("bye", content(found));
        assertEquals("note.txt", found.getDocname());
        // The second replacement goes through a Reader instead of a byte stream, and its newline
        // must survive the round trip.
        note.readFrom(new StringReader("bye\nfor now"));
        accessor.update(note);
        assertEquals("bye\nfor now", content(accessor.retrieve(named("note.txt", ""))));

        accessor.insert(named("empty.txt", ""));
        // The trace flag is static, so it is switched off in finally to keep a failing assertion
        // from leaving it on for later tests.
        TTrace.setActiveTrace(true);
        try {
            assertEquals("", content(accessor.retrieve(named("empty.txt", ""))));
        } finally {
            TTrace.setActiveTrace(false);
        }

        // Deletes by a query matching every ino:nonXML document; the same query must then find
        // nothing.
        accessor.delete(TQuery.newInstance("ino:nonXML"));
        assertFalse(accessor.query(TQuery.newInstance("ino:nonXML")).hasFirstNonXMLObject());
    }
}
