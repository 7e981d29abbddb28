/*
 * Interprets a response with SAX. The response's own elements fill the info content as the DOM and
 * JDOM interpreters do; the events below xql:result go to the element handler of the object
 * model, and each element it delivers becomes a TSAXAdapter of the query content. Comments and
 * CDATA inside the result go to the lexical handler, the DTD's declarations to the declaration
 * handler.
 */
package com.zallador.tamino.db.api.response.sax;

import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.io.TStreamHeader;
import com.zallador.tamino.db.api.namespace.TInoNamespace;
import com.zallador.tamino.db.api.namespace.TNamespaceObject;
import com.zallador.tamino.db.api.namespace.TXQLNamespace;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.sax.TSAXAdapter;
import com.zallador.tamino.db.api.objectModel.sax.TSAXElement;
import com.zallador.tamino.db.api.objectModel.sax.TSAXElementDefaultHandler;
import com.zallador.tamino.db.api.response.TInputStreamInterpreter;
import com.zallador.tamino.db.api.response.TMessageContentItem;
import com.zallador.tamino.db.api.response.TMessageLineContentItem;
import com.zallador.tamino.db.api.response.TMessageTextContentItem;
import com.zallador.tamino.db.api.response.TObjectContentItem;
import com.zallador.tamino.db.api.response.TQueryContentItem;
import com.zallador.tamino.db.api.response.TCursorContentItem;
import com.zallador.tamino.db.api.response.TResponseContentItemFactory;
import com.zallador.tamino.db.api.response.TResponseInfoContent;
import com.zallador.tamino.db.api.response.TResponseQueryContent;
import com.zallador.tamino.db.api.response.TSessionContentItem;
import com.zallador.tamino.db.api.response.TStreamInterpretException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each call to doInterpret parses with a new ResponseHandler, while the three handlers and the
 * factory below live on the interpreter and are shared by every later parse, so a handler set
 * through setProperty is used by parses that start after it is set.
 */
public class TSAXInputStreamInterpreter extends TInputStreamInterpreter {

        /**
         * The factory is fetched once here; the inner handler builds every session, object, query,
         * message and cursor item through it.
         */
        public TSAXInputStreamInterpreter() {
                responseContentItemFactory = TResponseContentItemFactory.getInstance();
        }

        /**
         * Only the element handler is chosen by name, and a value of another type under that name
         * fails the cast; for the other two the value's type decides and the name is ignored. A
         * value that is both a DeclHandler and a LexicalHandler becomes only the declaration
         * handler, because that test comes first, and any other value is dropped without notice.
         */
        public void setProperty(String name, Object value) {
                if (TSAXElementDefaultHandler.SPECIFIER.equals(name)) {
                        elementHandler = (TSAXElementDefaultHandler) value;
                } else if (value instanceof DeclHandler) {
                        declHandler = (DeclHandler) value;
                } else if (value instanceof LexicalHandler) {
                        lexicalHandler = (LexicalHandler) value;
                }
        }

        protected void doInterpret(TInputStream in) throws TStreamInterpretException {
                try {
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        // Namespace awareness lets ResponseHandler match elements and ino
                        // attributes by URI and local name whatever their prefix;
                        // namespace-prefixes also keeps qualified names and xmlns attributes in
                        // the events passed to the element handler.
                        factory.setNamespaceAware(true);
                        factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                        // With both kinds of external entity turned off, the parser does not load
                        // external general or parameter entities while reading a response.
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        XMLReader reader = factory.newSAXParser().getXMLReader();
                        ResponseHandler handler = new ResponseHandler();
                        reader.setContentHandler(handler);
                        // The response handler is also the lexical handler, so that comments and
                        // CDATA pass its filter before reaching the lexicalHandler set by the
                        // caller.
                        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
                        // The declaration handler gets the declarations unfiltered, straight from
                        // the parser; without one, declarations are not reported.
                        if (declHandler != null) {
                                reader.setProperty("http://xml.org/sax/properties/declaration-handler", declHandler);
                        }
                        reader.parse(new org.xml.sax.InputSource(in));

                        // hasResult stays true once an xql:result has started, so the query
                        // content is filled after the parse; a response without one leaves it
                        // untouched. Collection and doctype come from the stream's header, not
                        // from the XML.
                        if (handler.hasResult) {
                                TStreamHeader header = in.getHeader();
                                setResponseQueryContent(handler.resultText.toString(),
                                                header.getValue("X-API-Collection"), header.getValue("X-API-Doctype"));
                        }
                } catch (Exception e) {
                        // Any failure is wrapped with the original as its cause, whether it comes
                        // from the parser setup, the parse itself or a handler.
                        throw new TStreamInterpretException("Interpreting the input stream with SAX failed!", e);
                }
        }

        /**
         * text holds only the character data lying directly in xql:result, outside its child
         * elements. An empty text leaves the query content's text unset.
         */
        private void setResponseQueryContent(String text, String collection, String doctype) {
                TResponseQueryContent responseQueryContent = getResponseQueryContent();

                if (text.length() > 0) {
                        responseQueryContent.setText(text);
                }
                // Without an element handler, the result's elements were never delivered, so no
                // objects are added.
                if (elementHandler == null) {
                        return;
                }
                // The full iterator is preferred; when it is null, the single first element is
                // used in its place, and when both are null no object is added.
                Iterator elements = elementHandler.getElementIterator();
                if (elements == null && elementHandler.getFirstElement() != null) {
                        List first = new ArrayList();
                        first.add(elementHandler.getFirstElement());
                        elements = first.iterator();
                }
                while (elements != null && elements.hasNext()) {
                        // Each delivered element must be a TSAXElement. Every object gets the same
                        // collection and doctype, the ones from the header.
                        TXMLObject object = new TSAXAdapter((TSAXElement) elements.next());

                        object.setCollection(collection);
                        object.setDoctype(doctype);
                        responseQueryContent.add(object);
                }
        }

        /**
         * Fills the info content from the response's own elements and hands on what lies below
         * xql:result.
         */
        private class ResponseHandler extends DefaultHandler implements LexicalHandler {

                /**
                 * depth counts the open elements, with the root at 1. Once inside the result,
                 * every start tag below it is forwarded and none is read as info. The start of
                 * xql:result itself is not forwarded, because resultDepth is still 0 when it
                 * arrives.
                 */
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                                throws SAXException {
                        depth++;
                        if (resultDepth > 0) {
                                if (elementHandler != null) {
                                        elementHandler.startElement(uri, localName, qName, attributes);
                                }
                                return;
                        }
                        // Each start outside the result clears text, so on a leaf element such as
                        // xql:query or ino:messageline, text holds its whole content when its end
                        // tag arrives.
                        text.setLength(0);
                        // The session attributes are read only on the root, and the session item
                        // is added only when both id and key are present. The root is never taken
                        // as xql:result or as any other element below.
                        if (depth == 1) {
                                String id = ino(attributes, TInoNamespace.SESSION_ID);
                                String key = ino(attributes, TInoNamespace.SESSION_KEY);
                                if (id != null && key != null) {
                                        info().putItem(TSessionContentItem.SPECIFIER,
                                                        responseContentItemFactory.newSessionContentItem(id, key));
                                }
                        } else if (is(uri, localName, TXQLNamespace.URI, TXQLNamespace.RESULT)) {
                                // For a root at depth 1 and xql:result at depth 2, resultDepth
                                // becomes 2; it is the depth that endElement compares against.
                                resultDepth = depth;
                                hasResult = true;
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.MESSAGE)) {
                                // Starting a message clears the lines and text gathered for any
                                // earlier message.
                                returnValue = ino(attributes, TInoNamespace.RETURN_VALUE);
                                messageLines.clear();
                                messageText = null;
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.MESSAGE_LINE)) {
                                // subject and unit are held until the end of this message line,
                                // where they are paired with its text.
                                subject = ino(attributes, TInoNamespace.SUBJECT);
                                unit = ino(attributes, TInoNamespace.UNIT);
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.MESSAGE_TEXT)) {
                                code = ino(attributes, TInoNamespace.CODE);
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.OBJECT)) {
                                // The object item is built entirely from the start tag's
                                // attributes, so the end of ino:object needs no handling.
                                info().putItem(TObjectContentItem.SPECIFIER, responseContentItemFactory.newObjectContentItem(
                                                ino(attributes, TInoNamespace.COLLECTION), ino(attributes, TInoNamespace.DOCTYPE),
                                                ino(attributes, TInoNamespace.ID)));
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.CURSOR)) {
                                handle = ino(attributes, TInoNamespace.HANDLE);
                                // Clearing the positions makes a cursor without current, next or
                                // previous children report null for them rather than values left
                                // from an earlier cursor.
                                currentPosition = currentQuantity = nextPosition = previousPosition = null;
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.CURRENT)) {
                                // current, next and previous are matched anywhere outside the
                                // result, not only within ino:cursor.
                                currentPosition = ino(attributes, TInoNamespace.POSITION);
                                currentQuantity = ino(attributes, TInoNamespace.QUANTITY);
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.NEXT)) {
                                nextPosition = ino(attributes, TInoNamespace.POSITION);
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.PREVIOUS)) {
                                previousPosition = ino(attributes, TInoNamespace.POSITION);
                        }
                }

                /**
                 * depth is lowered first, so it becomes the parent's depth. With xql:result at 2,
                 * a child's end leaves 2, which is not below 2, so it is forwarded; the result's
                 * own end leaves 1, which closes the result without forwarding it.
                 */
                public void endElement(String uri, String localName, String qName) throws SAXException {
                        depth--;
                        if (resultDepth > 0) {
                                if (depth >= resultDepth) {
                                        if (elementHandler != null) {
                                                elementHandler.endElement(uri, localName, qName);
                                        }
                                        return;
                                }
                                // From here on, elements are read as info again; this end tag is
                                // not compared with any other name.
                                resultDepth = 0;
                        } else if (is(uri, localName, TXQLNamespace.URI, TXQLNamespace.QUERY)) {
                                // The query item takes the text collected since the xql:query
                                // start tag.
                                info().putItem(TQueryContentItem.SPECIFIER,
                                                responseContentItemFactory.newQueryContentItem(text.toString()));
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.MESSAGE_LINE)) {
                                TMessageLineContentItem line = responseContentItemFactory.newMessageLineContentItem(subject,
                                                text.toString());
                                // The unit is kept as an attribute under its qualified name only
                                // when it is present and not empty.
                                if (unit != null && !unit.equals("")) {
                                        line.addAttribute(TInoNamespace.UNIT.getQualifiedName(), unit);
                                }
                                messageLines.add(line);
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.MESSAGE_TEXT)) {
                                messageText = responseContentItemFactory.newMessageTextContentItem(code, text.toString());
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.MESSAGE)) {
                                // A message without lines gets null rather than an empty array;
                                // the zero-length array only sets the type of the array that
                                // toArray returns.
                                TMessageLineContentItem[] lines = messageLines.isEmpty() ? null
                                                : (TMessageLineContentItem[]) messageLines.toArray(new TMessageLineContentItem[0]);
                                info().putItem(TMessageContentItem.SPECIFIER,
                                                responseContentItemFactory.newMessageContentItem(returnValue, lines, messageText));
                        } else if (is(uri, localName, TInoNamespace.URI, TInoNamespace.CURSOR)) {
                                // The cursor item is built from what its start tag and its
                                // current, next and previous children left in the fields.
                                info().putItem(TCursorContentItem.SPECIFIER, responseContentItemFactory.newCursorContentItem(
                                                handle, currentPosition, currentQuantity, nextPosition, previousPosition));
                        }
                }

                /**
                 * For <xql:result>a<b>c</b>d</xql:result> with the result at depth 2, "a" and "d"
                 * arrive at depth 2 and go to resultText, and "c" arrives at depth 3 and is
                 * forwarded; outside the result, characters go to text.
                 */
                public void characters(char[] ch, int start, int length) throws SAXException {
                        if (resultDepth > 0 && depth > resultDepth) {
                                if (elementHandler != null) {
                                        elementHandler.characters(ch, start, length);
                                }
                        } else if (resultDepth > 0) {
                                resultText.append(ch, start, length);
                        } else {
                                text.append(ch, start, length);
                        }
                }

                /**
                 * Processing instructions reach the element handler only from inside an element
                 * below the result; all others are dropped.
                 */
                public void processingInstruction(String target, String data) throws SAXException {
                        if (resultDepth > 0 && depth > resultDepth && elementHandler != null) {
                                elementHandler.processingInstruction(target, data);
                        }
                }

                /**
                 * A comment lying directly in xql:result, at a depth equal to resultDepth, is
                 * dropped; only comments inside a descendant element are passed on.
                 */
                public void comment(char[] ch, int start, int length) throws SAXException {
                        if (inElement() && lexicalHandler != null) {
                                lexicalHandler.comment(ch, start, length);
                        }
                }

                /**
                 * Only the CDATA boundaries pass here; the CDATA text itself arrives through
                 * characters.
                 */
                public void startCDATA() throws SAXException {
                        if (inElement() && lexicalHandler != null) {
                                lexicalHandler.startCDATA();
                        }
                }

                public void endCDATA() throws SAXException {
                        if (inElement() && lexicalHandler != null) {
                                lexicalHandler.endCDATA();
                        }
                }

                /**
                 * LexicalHandler requires these methods; DTD and entity boundaries are not passed
                 * to anyone.
                 */
                public void startDTD(String name, String publicId, String systemId) {
                }

                public void endDTD() {
                }

                public void startEntity(String name) {
                }

                public void endEntity(String name) {
                }

                private boolean inElement() {
                        return resultDepth > 0 && depth > resultDepth;
                }

                /**
                 * uri and localName are matched independent of prefix; an element in no namespace
                 * arrives with an empty uri and so never matches.
                 */
                private boolean is(String uri, String localName, String namespace, TNamespaceObject object) {
                        return namespace.equals(uri) && object.getName().equals(localName);
                }

                /**
                 * The attribute is looked up in the ino namespace only, so an unprefixed attribute
                 * of the same name is not found and null results.
                 */
                private String ino(Attributes attributes, TNamespaceObject attribute) {
                        return attributes.getValue(TInoNamespace.URI, attribute.getName());
                }

                private TResponseInfoContent info() {
                        return getResponseInfoContent();
                }

                private int depth = 0;
                /**
                 * 0 marks "outside the result"; since the root is at depth 1, no result element
                 * can have depth 0.
                 */
                private int resultDepth = 0;
                private boolean hasResult = false;
                /**
                 * Character data outside the result, cleared at each start tag there.
                 */
                private StringBuffer text = new StringBuffer();
                /**
                 * Character data lying directly in xql:result, read by doInterpret after the
                 * parse.
                 */
                private StringBuffer resultText = new StringBuffer();
                private String returnValue, subject, unit, code, handle;
                private String currentPosition, currentQuantity, nextPosition, previousPosition;
                /**
                 * The TMessageLineContentItem objects of the current message, in document order.
                 */
                private List messageLines = new ArrayList();
                private TMessageTextContentItem messageText = null;
        }

        /**
         * While null, events below the result are dropped and no objects are added to the query
         * content.
         */
        private TSAXElementDefaultHandler elementHandler = null;
        private DeclHandler declHandler = null;
        private LexicalHandler lexicalHandler = null;
        private TResponseContentItemFactory responseContentItemFactory = null;
}
