/*
 * Parses a response stream into a W3C DOM document with TDOMReader and fills the response info
 * content and, when present, the response query content inherited from TInputStreamInterpreter.
 * doInterpret parses first, then runs the message, query, session, object and cursor extractors in
 * that fixed order, and each one puts its item into the shared info content under that item's
 * specifier. Most element lookups use getElementsByTagNameNS, which matches descendants at any
 * depth, so an element counts wherever it sits in the tree. The constructor must set the namespace
 * URIs and the factory before doInterpret runs, because every lookup depends on them. Any failure
 * reaches the caller as a TStreamInterpretException.
 */
package com.zallador.tamino.db.api.response.dom;

import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.io.TStreamHeader;
import com.zallador.tamino.db.api.namespace.TInoNamespace;
import com.zallador.tamino.db.api.namespace.TXQLNamespace;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.dom.TDOMReader;
import com.zallador.tamino.db.api.response.TCursorContentItem;
import com.zallador.tamino.db.api.response.TInputStreamInterpreter;
import com.zallador.tamino.db.api.response.TMessageContentItem;
import com.zallador.tamino.db.api.response.TMessageLineContentItem;
import com.zallador.tamino.db.api.response.TMessageTextContentItem;
import com.zallador.tamino.db.api.response.TObjectContentItem;
import com.zallador.tamino.db.api.response.TQueryContentItem;
import com.zallador.tamino.db.api.response.TResponseContentItemFactory;
import com.zallador.tamino.db.api.response.TResponseInfoContent;
import com.zallador.tamino.db.api.response.TResponseQueryContent;
import com.zallador.tamino.db.api.response.TSessionContentItem;
import com.zallador.tamino.db.api.response.TStreamInterpretException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TDOMInputStreamInterpreter extends TInputStreamInterpreter {

        /**
         * Namespace URIs and the item factory are resolved here, once, so doInterpret can be
         * called right after construction.
         */
        public TDOMInputStreamInterpreter() {
                initialize();
        }

        /**
         * Every property name and value is accepted and ignored, so generic configuration code can
         * call this without any effect.
         */
        public void setProperty(String name, Object value) {
                // not used in DOM interpreter
        }

        protected void doInterpret(final TInputStream in) throws TStreamInterpretException {
                try {
                        TDOMReader domReader = new TDOMReader();
                        // The parsed document is kept in a field and replaced on every call.
                        document = domReader.read(in);
                        // The header is read only for its collection and doctype values, which are
                        // stamped onto result objects.
                        TStreamHeader targetHeader = in.getHeader();

                        // Info content is filled before the result check, so messages, session,
                        // object and cursor items are set even when there is no query result.
                        setResponseInfoContent(document);

                        // Check if there is a query result
                        Element root = document.getDocumentElement();
                        // The search covers all descendants of the root, not only its direct
                        // children.
                        NodeList list = root.getElementsByTagNameNS(xqlNamespace, TXQLNamespace.RESULT.getName());

                        // Only a count of exactly one counts as a result: zero result elements, or
                        // two anywhere in the tree, both skip query content entirely.
                        if (list.getLength() == 1) {
                                // Either header value can be absent; whatever getValue returns is
                                // passed unchanged to every result object.
                                String collection = targetHeader.getValue("X-API-Collection");
                                String doctype = targetHeader.getValue("X-API-Doctype");
                                setResponseQueryContent(document, collection, doctype);
                        }

                } catch (Exception e) {
                        // Parse errors, ClassCastExceptions from the element casts and factory
                        // failures all arrive here and are wrapped with the original cause.
                        throw new TStreamInterpretException("Interpreting the input stream failed!", e);
                }

        }

        /**
         * Plain URI strings are stored because DOM namespace lookups match on the URI, not on the
         * prefix used in the response.
         */
        private void initialize() {
                inoNamespace = TInoNamespace.getInstance().getUri();
                xqlNamespace = TXQLNamespace.getInstance().getUri();
                responseContentItemFactory = TResponseContentItemFactory.getInstance();
        }

        /**
         * The five extractors read the same document independently; each adds an item only when
         * its element or attributes are present, except messages, which add one item per message
         * element.
         */
        private void setResponseInfoContent(Document document) {
                TResponseInfoContent responseInfoContent = getResponseInfoContent();

                setMessageContentItem(responseInfoContent, document);
                setQueryContentItem(responseInfoContent, document);
                setSessionContentItem(responseInfoContent, document);
                setObjectContentItem(responseInfoContent, document);
                setCursorContentItem(responseInfoContent, document);
        }

        private void setMessageContentItem(TResponseInfoContent content, Document document) {
                // Set message items
                NodeList messageNodes = document.getDocumentElement().getElementsByTagNameNS(inoNamespace,
                                TInoNamespace.MESSAGE.getName());

                // Each ino message element anywhere in the tree yields one message item, all put
                // under the same specifier; with none, nothing is added.
                for (int i = 0; i < messageNodes.getLength(); i++) {
                        // Create message item
                        final Element messageElement = (Element) messageNodes.item(i);
                        // DOM returns an empty string, not null, when the attribute is missing.
                        final String returnValue = messageElement.getAttributeNS(inoNamespace,
                                        TInoNamespace.RETURN_VALUE.getName());
                        // Stays null when the message has no lines, so the factory receives null
                        // rather than an empty array.
                        TMessageLineContentItem[] messageLineItems = null;
                        // Lines are matched among all descendants of this message element, in
                        // document order.
                        NodeList messageLineNodes = messageElement.getElementsByTagNameNS(inoNamespace,
                                        TInoNamespace.MESSAGE_LINE.getName());

                        if (messageLineNodes.getLength() > 0) {
                                // Create message line item list
                                messageLineItems = new TMessageLineContentItem[messageLineNodes.getLength()];

                                for (int j = 0; j < messageLineNodes.getLength(); j++) {
                                        // Add message line item to message line item list
                                        final Element messageLineElement = (Element) messageLineNodes.item(j);
                                        final String subject = messageLineElement.getAttributeNS(inoNamespace,
                                                        TInoNamespace.SUBJECT.getName());
                                        final String unit = messageLineElement.getAttributeNS(inoNamespace,
                                                        TInoNamespace.UNIT.getName());
                                        // Only the first child node's value is taken, so text
                                        // split by a comment is cut short: for a line holding
                                        // "ab", a comment, then "cd", the value is "ab". An empty
                                        // element gives "".
                                        final String value = messageLineElement.getFirstChild() != null
                                                        ? messageLineElement.getFirstChild().getNodeValue() : "";
                                        TMessageLineContentItem messageLineItem = responseContentItemFactory
                                                        .newMessageLineContentItem(subject, value);
                                        // Because DOM yields "" for a missing attribute, an absent
                                        // unit and an empty unit both skip the attribute.
                                        if ((unit != null) && !unit.equals(""))
                                                messageLineItem.addAttribute(TInoNamespace.UNIT.getQualifiedName(), unit);
                                        messageLineItems[j] = messageLineItem;
                                }
                        }

                        // Create message text content item
                        TMessageTextContentItem messageTextItem = null;
                        // Only the first message text element is used; any further ones are
                        // ignored, and with none the text item stays null.
                        final Node messageTextNode = messageElement
                                        .getElementsByTagNameNS(inoNamespace, TInoNamespace.MESSAGE_TEXT.getName()).item(0);

                        if (messageTextNode != null) {
                                // Create message text item
                                final String code = ((Element) messageTextNode).getAttributeNS(inoNamespace,
                                                TInoNamespace.CODE.getName());
                                final String value = messageTextNode.getFirstChild() != null
                                                ? messageTextNode.getFirstChild().getNodeValue() : "";
                                messageTextItem = responseContentItemFactory.newMessageTextContentItem(code, value);
                        }

                        // Create message item
                        TMessageContentItem messageItem = responseContentItemFactory.newMessageContentItem(returnValue,
                                        messageLineItems, messageTextItem);

                        // Add message item to response info content list
                        content.putItem(TMessageContentItem.SPECIFIER, messageItem);
                }
        }

        private void setQueryContentItem(TResponseInfoContent content, Document document) {
                // Set query content item
                Element queryElement = (Element) document
                                .getDocumentElement().getElementsByTagNameNS(xqlNamespace, TXQLNamespace.QUERY.getName())
                                .item(0);

                // If a query content item exists, create query item
                if (queryElement != null) {
                        TQueryContentItem queryItem = responseContentItemFactory
                                        .newQueryContentItem(queryElement.getFirstChild() != null
                                                        ? queryElement.getFirstChild().getNodeValue() : "");

                        // Add query item to response info content list
                        content.putItem(TQueryContentItem.SPECIFIER, queryItem);
                }
        }

        private void setSessionContentItem(TResponseInfoContent content, Document document) {
                // Set session item
                Element rootElement = document.getDocumentElement();
                // Both values are read before the presence check; a missing attribute reads as "".
                String id = rootElement.getAttributeNS(inoNamespace, TInoNamespace.SESSION_ID.getName());
                String key = rootElement.getAttributeNS(inoNamespace, TInoNamespace.SESSION_KEY.getName());

                // If session attributes exist, create session item; DOM gives "" for a missing one
                if (rootElement.hasAttributeNS(inoNamespace, TInoNamespace.SESSION_ID.getName())
                                && rootElement.hasAttributeNS(inoNamespace, TInoNamespace.SESSION_KEY.getName())) {
                        // An attribute present with an empty value still produces a session item.
                        TSessionContentItem sessionItem = responseContentItemFactory.newSessionContentItem(id, key);

                        // Add session item to response info content list
                        content.putItem(TSessionContentItem.SPECIFIER, sessionItem);
                }
        }

        private void setObjectContentItem(TResponseInfoContent content, Document document) {
                // Set object item
                Element objectElement = (Element) document.getDocumentElement()
                                .getElementsByTagNameNS(inoNamespace, TInoNamespace.OBJECT.getName()).item(0);

                // If an object item exists, create object item
                if (objectElement != null) {
                        String collection = objectElement.getAttributeNS(inoNamespace, TInoNamespace.COLLECTION.getName());
                        String doctype = objectElement.getAttributeNS(inoNamespace, TInoNamespace.DOCTYPE.getName());
                        String id = objectElement.getAttributeNS(inoNamespace, TInoNamespace.ID.getName());
                        TObjectContentItem objectItem = responseContentItemFactory.newObjectContentItem(collection, doctype,
                                        id);

                        // Add object item to response info content list
                        content.putItem(TObjectContentItem.SPECIFIER, objectItem);
                }
        }

        private void setCursorContentItem(TResponseInfoContent content, Document document) {
                // Set cursor item
                Element cursorElement = (Element) document.getDocumentElement()
                                .getElementsByTagNameNS(inoNamespace, TInoNamespace.CURSOR.getName()).item(0);

                // If a cursor item exists, create cursor item
                if (cursorElement != null) {
                        String handle = cursorElement.getAttributeNS(inoNamespace, TInoNamespace.HANDLE.getName());
                        Element currentElement = (Element) cursorElement
                                        .getElementsByTagNameNS(inoNamespace, TInoNamespace.CURRENT.getName()).item(0);
                        Element nextElement = (Element) cursorElement
                                        .getElementsByTagNameNS(inoNamespace, TInoNamespace.NEXT.getName()).item(0);
                        Element previousElement = (Element) cursorElement
                                        .getElementsByTagNameNS(inoNamespace, TInoNamespace.PREVIOUS.getName()).item(0);
                        // A missing child gives null, while a present child without the attribute
                        // gives "". For example, a cursor with only a current child carrying
                        // position 1 and quantity 10 yields "1" and "10", with next and previous
                        // both null.
                        String currentPosition = (currentElement != null)
                                        ? currentElement.getAttributeNS(inoNamespace, TInoNamespace.POSITION.getName()) : null;
                        String currentQuantity = (currentElement != null)
                                        ? currentElement.getAttributeNS(inoNamespace, TInoNamespace.QUANTITY.getName()) : null;
                        String nextPosition = (nextElement != null)
                                        ? nextElement.getAttributeNS(inoNamespace, TInoNamespace.POSITION.getName()) : null;
                        String previousPosition = (previousElement != null)
                                        ? previousElement.getAttributeNS(inoNamespace, TInoNamespace.POSITION.getName()) : null;
                        TCursorContentItem cursorItem = responseContentItemFactory.newCursorContentItem(handle,
                                        currentPosition, currentQuantity, nextPosition, previousPosition);

                        // Add cursor item to response info content list
                        content.putItem(TCursorContentItem.SPECIFIER, cursorItem);
                }
        }

        private void setResponseQueryContent(Document document, String collection, String doctype) {
                // The result element is looked up again; doInterpret has already checked that
                // exactly one exists.
                Node resultNode = (Element) document.getDocumentElement()
                                .getElementsByTagNameNS(xqlNamespace, TXQLNamespace.RESULT.getName()).item(0);

                if (resultNode != null) {
                        // getChildNodes returns only direct children of the result element,
                        // including whitespace text between elements.
                        NodeList nodes = resultNode.getChildNodes();

                        if (nodes.getLength() != 0) {
                                // Query content is obtained only when the result element has at
                                // least one child.
                                TResponseQueryContent responseQueryContent = getResponseQueryContent();

                                for (int i = 0; i < nodes.getLength(); i++) {
                                        Node node = nodes.item(i);
                                        short nodeType = node.getNodeType();

                                        // setText is called once per text child in document order,
                                        // so whitespace-only text between objects is passed too.
                                        // CDATA sections, comments and processing instructions
                                        // have other node types and are skipped.
                                        if (nodeType == Node.TEXT_NODE) {
                                                responseQueryContent.setText(node.getNodeValue());
                                        } else if (nodeType == Node.ELEMENT_NODE) {
                                                // nodes.item(i) is the same node already held in
                                                // node.
                                                TXMLObject object = TXMLObject.newInstance((Element) nodes.item(i));

                                                // Every object gets the header's collection and
                                                // doctype, whatever attributes the element itself
                                                // carries.
                                                object.setCollection(collection);
                                                object.setDoctype(doctype);
                                                responseQueryContent.add(object);
                                        }
                                }
                        }
                }

        }

        /**
         * URI of the ino namespace, used by the message, session, object and cursor lookups.
         */
        private String inoNamespace = null;
        /**
         * URI of the xql namespace, used by the query and result lookups.
         */
        private String xqlNamespace = null;
        /**
         * Holds the most recently parsed response; doInterpret overwrites it on every call.
         */
        private Document document = null;
        /**
         * Shared singleton factory that builds every content item this class adds.
         */
        private TResponseContentItemFactory responseContentItemFactory = null;

}
