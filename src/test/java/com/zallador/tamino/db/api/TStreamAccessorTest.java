/*
 * Drives the stream accessor, which hands back raw server responses as input streams, and the XML
 * object accessor's block-wise query. The first test inserts and queries through the raw
 * interface, then opens a cursor, pulls its handle out of the response text by regex, and fetches
 * and closes by that handle. The second test inserts five books and walks the iterator forward,
 * back, and again after a reset. Both switch the connection to local transaction mode before any
 * cursor work.
 */
package com.zallador.tamino.db.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TQuery;
import com.zallador.tamino.db.api.accessor.TStreamAccessor;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.objectModel.TNoSuchXMLObjectException;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;
import com.zallador.tamino.db.api.response.TResponse;
import com.zallador.tamino.db.api.response.TSessionContentItem;
import com.zallador.tamino.db.api.response.dom.TDOMInputStreamInterpreter;

import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class TStreamAccessorTest extends XmlDbTestCase {

    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token; an empty stream makes next() throw.
     */
    private static String read(TInputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Inserts books titled T1 to Tcount in order, e.g. count 5 gives T1 through T5, so later
     * assertions can read that order back.
     */
    private void insertBooks(int count) throws Exception {
        TXMLObjectAccessor books = connection.newXMLObjectAccessor(TAccessLocation.newInstance("library"), TDOMObjectModel.getInstance());
        for (int i = 1; i <= count; i++) {
            books.insert(TXMLObject.newInstance("<book><title>T" + i + "</title></book>"));
        }
    }

    @Test
    public void rawCommandsAndCursors() throws Exception {
        TStreamAccessor accessor = connection.newStreamAccessor(TAccessLocation.newInstance("library"));
        assertTrue(read(accessor.insert(TXMLObject.newInstance("<book><title>T1</title></book>"))).contains("ino:object"));
        accessor.insert(TXMLObject.newInstance("<book><title>T2</title></book>"));
        String titles = read(accessor.query(TQuery.newInstance("book/title")));
        // The second title must carry ino:id 2, since it is the second document inserted into this
        // test's fresh database.
        assertTrue(titles, titles.contains("<title ino:id=\"2\"") && titles.contains(">T2</title>"));
        TDOMInputStreamInterpreter dom = new TDOMInputStreamInterpreter();
        dom.interpret(accessor.query(TQuery.newInstance("book")));
        // A plain query outside a session must report no session specifier in its response info.
        assertFalse(dom.getResponseInfoContent().hasItem(TSessionContentItem.SPECIFIER));

        // Local transaction mode is switched on only here; the inserts and queries above run
        // without it.
        connection.useLocalTransactionMode();
        // Asks for one document starting at position 1; the response must carry the handle, T1,
        // and a pointer to position 2.
        String open = read(accessor.openCursor(TQuery.newInstance("book"), 1, 1));
        Matcher handle = Pattern.compile("ino:handle=\"(\\d+)\"").matcher(open);
        assertTrue(open, handle.find() && open.contains("T1") && open.contains("ino:next ino:position=\"2\""));
        assertTrue(read(accessor.fetchCursor(handle.group(1), 2, 1)).contains("T2"));
        // Position 3 lies past the two inserted books, and the expected answer there is return
        // value 8306 instead of content.
        assertTrue(read(accessor.fetchCursor(handle.group(1), 3, 1)).contains("ino:returnvalue=\"8306\""));
        assertTrue(read(accessor.closeCursor(handle.group(1))).contains("ino:returnvalue=\"0\""));
    }

    @Test
    public void cursorQueryFetchesBlockByBlock() throws Exception {
        insertBooks(5);
        connection.useLocalTransactionMode();
        TXMLObjectAccessor accessor = connection.newXMLObjectAccessor(TAccessLocation.newInstance("library"), TDOMObjectModel.getInstance());
        // The second argument, 2, is below the five stored books, so reading every title means the
        // iterator must get past its first two.
        TResponse response = accessor.query(TQuery.newInstance("book"), 2);
        TXMLObjectIterator books = response.getXMLObjectIterator();
        try {
            // previous before any next has nothing to return, so the iterator must throw
            // TNoSuchXMLObjectException.
            books.previous();
            fail();
        } catch (TNoSuchXMLObjectException expected) {
        }
        StringBuilder titles = new StringBuilder();
        while (books.hasNext()) {
            // The cast to a DOM Element follows from the DOM object model; for
            // <book><title>Tn</title></book>, getTextContent is just Tn.
            titles.append(((org.w3c.dom.Element) books.next().getElement()).getTextContent());
        }
        assertEquals("T1T2T3T4T5", titles.toString());
        // After the forward walk the iterator sits past T5, so previous returns T5 again.
        assertEquals("T5", ((org.w3c.dom.Element) books.previous().getElement()).getTextContent());
        books.reset();
        // After the reset, moveBy(2) skips T1 and T2, so next yields T3.
        books.moveBy(2);
        assertEquals("T3", ((org.w3c.dom.Element) books.next().getElement()).getTextContent());
        books.close();
    }
}
