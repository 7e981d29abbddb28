/*
 * Checks both schema definition accessors. The older one defines collection and doctype pairs from
 * ino:collection documents; the newer one takes an XML Schema whose appinfo names the collection,
 * schema and doctype. Each test defines schemas, lists the names back through iterators, fetches a
 * schema, and undefines one to see the lists shrink.
 */
package com.zallador.tamino.db.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallador.tamino.db.api.accessor.TSchemaDefinition2Accessor;
import com.zallador.tamino.db.api.accessor.TSchemaDefinition3Accessor;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class TSchemaDefinitionAccessorTest extends XmlDbTestCase {

    /**
     * Drains an untyped iterator into a list, so names can be counted, searched, and compared by
     * toString, e.g. "[book, cd]".
     */
    private static List<Object> list(Iterator names) {
        List<Object> list = new ArrayList<>();
        names.forEachRemaining(list::add);
        return list;
    }

    private static TXMLObject tsd2(String collection, String doctype) {
        // Builds a minimal definition: one collection holding one doctype whose single node of the
        // same name has map-type native. Both names are spliced into attributes as given, so
        // callers pass them already entity-escaped.
        return TXMLObject.newInstance("<ino:collection xmlns:ino=\"http://namespaces.zallador.com/tamino/response2\""
            + " ino:name=\"" + collection + "\"><ino:doctype ino:name=\"" + doctype + "\"><ino:node ino:name=\"" + doctype
            + "\" ino:map-type=\"native\"/></ino:doctype></ino:collection>");
    }

    @Test
    public void tsd2() throws Exception {
        TSchemaDefinition2Accessor accessor = connection.newSchemaDefinition2Accessor(TDOMObjectModel.getInstance());
        accessor.define(tsd2("library", "book"));
        accessor.define(tsd2("library", "cd"));
        accessor.define(tsd2("archive", "map"));
        List<Object> collections = list(accessor.getCollectionNames());
        // Three defines over two distinct collections give two names; only membership is checked,
        // not order.
        assertEquals(2, collections.size());
        assertTrue(collections.contains("library") && collections.contains("archive"));
        // Doctype names are compared as a string, which also fixes their order as book, then cd.
        assertEquals("[book, cd]", list(accessor.getSchemaNames("library")).toString());
        assertTrue(accessor.getSchema("library", "book").hasFirstXMLObject());
        accessor.undefine("library", "book");
        assertEquals("[cd]", list(accessor.getSchemaNames("library")).toString());
        // The escaped quotes are parsed, so the collection is stored as my "books", and the
        // lookups below must use that unescaped name.
        accessor.define(tsd2("my &quot;books&quot;", "book"));
        assertEquals("[book]", list(accessor.getSchemaNames("my \"books\"")).toString());
        assertTrue(accessor.getSchema("my \"books\"", "book").hasFirstXMLObject());
    }

    @Test
    public void tsd3() throws Exception {
        TSchemaDefinition3Accessor accessor = connection.newSchemaDefinition3Accessor(TDOMObjectModel.getInstance());
        accessor.define(TXMLObject.newInstance("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:tsd=\"http://namespaces.zallador.com/tamino/TaminoSchemaDefinition\"><xs:annotation><xs:appinfo>"
            + "<tsd:schemaInfo name=\"bookSchema\"><tsd:collection name=\"library\"/><tsd:doctype name=\"book\"/>"
            + "</tsd:schemaInfo></xs:appinfo></xs:annotation><xs:element name=\"book\"/></xs:schema>"));
        // One schema document yields one collection, one schema named by tsd:schemaInfo, and one
        // doctype from tsd:doctype.
        assertEquals("[library]", list(accessor.getCollectionNames()).toString());
        assertEquals("[bookSchema]", list(accessor.getSchemaNames("library")).toString());
        assertEquals("[book]", list(accessor.getDoctypeNames("library", "bookSchema")).toString());
        assertTrue(accessor.getSchema("library", "bookSchema").hasFirstXMLObject());
        accessor.undefine("library", "bookSchema");
        // Removing the only schema must leave no collection at all.
        assertFalse(accessor.getCollectionNames().hasNext());
    }
}
