/*
 * Runs the XML object accessor over the "library" collection with the DOM, JDOM, stream and a
 * hand-built SAX object model, and checks its failures. roundTrip carries one document through
 * insert, query, update by id, retrieve and delete, and the DOM and JDOM tests feed it. The stream
 * and SAX tests check the serialised markup instead, including comments, entities and CDATA. The
 * last three tests expect a query error carrying the server's return value, a retrieve error for
 * an unknown id, and a precondition violation when a string without markup is given as a document.
 */
package com.zallador.tamino.db.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TQuery;
import com.zallador.tamino.db.api.accessor.TQueryException;
import com.zallador.tamino.db.api.accessor.TRetrieveException;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectModel;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;
import com.zallador.tamino.db.api.objectModel.jdom.TJDOMObjectModel;
import com.zallador.tamino.db.api.objectModel.sax.TSAXAdapter;
import com.zallador.tamino.db.api.objectModel.sax.TSAXObjectModel;
import com.zallador.tamino.db.api.objectModel.stream.TStreamObjectModel;
import com.zallador.tamino.db.api.objectModel.stream.TStreamWritingDeclHandler;
import com.zallador.tamino.db.api.objectModel.stream.TStreamWritingLexicalHandler;
import com.zallador.tamino.db.api.response.stream.TStreamElement;
import com.zallador.tamino.db.api.response.stream.TStreamElementDefaultHandler;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class TXMLObjectAccessorTest extends XmlDbTestCase {

    /**
     * The comment inside the sample lets the model tests check that comments survive storage and
     * serialisation.
     */
    private static final String BOOK = "<book><title>Dune</title><!--first--></book>";

    private TXMLObjectAccessor accessor(TXMLObjectModel model) {
        return connection.newXMLObjectAccessor(TAccessLocation.newInstance("library"), model);
    }

    /**
     * Serialises through the object's own writer, so each model's output can be compared as a
     * string.
     */
    private static String text(TXMLObject object) throws Exception {
        StringWriter out = new StringWriter();
        object.writeTo(out);
        return out.toString();
    }

    /** insert, query, retrieve, update and delete through one model */
    private void roundTrip(TXMLObjectModel model, TXMLObject book) throws Exception {
        TXMLObjectAccessor accessor = accessor(model);
        accessor.insert(book);
        // insert sets the id on the object passed in; it must be non-empty, and the doctype must
        // come from the root element, book.
        String id = book.getId();
        assertEquals("book", book.getDoctype());
        assertFalse(id.isEmpty());

        // The query finds the document by title and must return it with the id assigned at insert.
        TXMLObject found = accessor.query(TQuery.newInstance("book[title=\"Dune\"]")).getFirstXMLObject();
        assertEquals(id, found.getId());
        assertTrue(text(found).contains("<title>Dune</title>"));

        // The replacement is a new object that shares only the id, so update has to find the
        // stored document by that id.
        TXMLObject changed = TXMLObject.newInstance("<book><title>Dune Messiah</title></book>");
        changed.setId(id);
        accessor.update(changed);
        // The retrieve key is an empty object of the same model carrying only doctype and id; the
        // returned object must hold the updated title.
        TXMLObject retrieved = TXMLObject.newInstance(model);
        retrieved.setDoctype("book");
        retrieved.setId(id);
        assertTrue(text(accessor.retrieve(retrieved)).contains("Dune Messiah"));

        // After deleting by an id query no book may remain, which holds because each test runs on
        // its own database.
        accessor.delete(TQuery.newInstance("book[@ino:id=\"" + id + "\"]"));
        assertFalse(accessor.query(TQuery.newInstance("book")).hasFirstXMLObject());
    }

    @Test
    public void domModel() throws Exception {
        TXMLObject book = TXMLObject.newInstance(TDOMObjectModel.getInstance());
        book.readFrom(new StringReader(BOOK));
        roundTrip(TDOMObjectModel.getInstance(), book);
    }

    @Test
    public void jdomModel() throws Exception {
        TXMLObject book = TXMLObject.newInstance(TJDOMObjectModel.getInstance());
        book.readFrom(new StringReader(BOOK));
        roundTrip(TJDOMObjectModel.getInstance(), book);

        TXMLObjectAccessor accessor = accessor(TJDOMObjectModel.getInstance());
        accessor.insert(TXMLObject.newInstance(BOOK));
        // getQueryContentAsString gives the raw query result, and trim drops surrounding
        // whitespace so only the text Dune is compared.
        assertEquals("Dune", accessor.query(TQuery.newInstance("book/title/text()")).getQueryContentAsString().trim());
    }

    @Test
    public void streamModel() throws Exception {
        TXMLObjectAccessor accessor = accessor(TStreamObjectModel.getInstance());
        // Built from a Reader without naming a model; the accessor's stream model then decides how
        // the query result is represented.
        TXMLObject book = TXMLObject.newInstance(new StringReader(BOOK));
        accessor.insert(book);
        TXMLObject found = accessor.query(TQuery.newInstance("book")).getFirstXMLObject();
        assertEquals(book.getId(), found.getId());
        // The stream model must return the stored markup unchanged except for the ino:id attribute
        // and ino namespace declaration the server adds to the root, with the comment in place.
        assertEquals("<book ino:id=\"" + book.getId() + "\" xmlns:ino=\"http://namespaces.zallador.com/tamino/response2\">"
            + "<title>Dune</title><!--first--></book>", text(found));
        TXMLObject retrieved = TXMLObject.newInstance(TStreamObjectModel.getInstance());
        retrieved.setDoctype("book");
        retrieved.setId(book.getId());
        assertTrue(text(accessor.retrieve(retrieved)).contains("<title>Dune</title><!--first--></book>"));
        // Deletes by passing the found object itself rather than a query.
        accessor.delete(found);
        assertFalse(accessor.query(TQuery.newInstance("book")).hasFirstXMLObject());

        // The entities and the CDATA section must come back exactly as written, neither unescaped
        // nor merged into text.
        accessor.insert(TXMLObject.newInstance("<book><title>Salt &amp; &lt;Sand&gt;</title><note><![CDATA[a<b & c]]></note></book>"));
        String markup = text(accessor.query(TQuery.newInstance("book")).getFirstXMLObject());
        assertTrue(markup, markup.contains("<title>Salt &amp; &lt;Sand&gt;</title><note><![CDATA[a<b & c]]></note>"));
    }

    @Test
    public void saxModelHandsTheResultToTheElementHandler() throws Exception {
        TStreamWritingDeclHandler declHandler = new TStreamWritingDeclHandler(null);
        // The decl handler is passed into the lexical handler, both go to the default element
        // handler, and the model also gets the lexical handler; the last assertion expects the
        // comment from BOOK in the output.
        TStreamWritingLexicalHandler lexicalHandler = new TStreamWritingLexicalHandler(null, declHandler);
        TSAXObjectModel model = new TSAXObjectModel("SAX", null, TStreamElement.class, null,
            new TStreamElementDefaultHandler(declHandler, lexicalHandler));
        model.setLexicalHandler(lexicalHandler);
        TXMLObjectAccessor accessor = accessor(model);
        accessor.insert(TXMLObject.newInstance(BOOK));

        TXMLObject found = accessor.query(TQuery.newInstance("book")).getFirstXMLObject();
        // With this model the query result is a TSAXAdapter whose element is a TStreamElement;
        // BOOK has no newline, so one readLine gives the whole book markup.
        assertTrue(found instanceof TSAXAdapter);
        String element = new BufferedReader(((TStreamElement) found.getElement()).getCharacterInputStream()).readLine();
        assertTrue(element, element.startsWith("<book ") && element.endsWith("<title>Dune</title><!--first--></book>"));
    }

    @Test
    public void aFailedQueryCarriesTheServersMessage() throws Exception {
        try {
            // "book[[" is malformed, so the query must fail with return value 6353 and a message
            // naming the query.
            accessor(TDOMObjectModel.getInstance()).query(TQuery.newInstance("book[["));
            fail();
        } catch (TQueryException expected) {
            assertEquals("6353", expected.getAccessFailureMessage().getReturnValue());
            assertTrue(expected.getMessage().contains("Invalid query book[["));
        }
    }

    @Test(expected = TRetrieveException.class)
    public void retrievingAMissingDocumentFails() throws Exception {
        TXMLObject missing = TXMLObject.newInstance(TDOMObjectModel.getInstance());
        missing.setDoctype("book");
        // Id 999 is never assigned in the fresh database, so retrieve must throw
        // TRetrieveException.
        missing.setId("999");
        accessor(TDOMObjectModel.getInstance()).retrieve(missing);
    }

    @Test
    public void aStreamThatIsNotXMLIsRefused() {
        try {
            // newInstance itself must reject text without markup; no accessor is involved.
            TXMLObject.newInstance("plain text");
            fail();
        } catch (com.zallador.tamino.db.api.common.TPreconditionViolation expected) {
        }
    }
}
