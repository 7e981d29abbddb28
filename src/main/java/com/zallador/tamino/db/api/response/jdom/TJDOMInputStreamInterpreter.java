/*
 * Parses a response stream with JDOM's SAXBuilder and fills the inherited response info content
 * and, in some cases, the response query content, using the same steps as the DOM interpreter. The
 * constructor fixes the parser class name and the ino and xql Namespace objects. doInterpret then
 * builds the document, runs the message, query, session, object and cursor extractors in that
 * order, and adds result objects only when the root element has an xql query child. Every element
 * lookup uses getChild or getChildren, so only direct children of the root, or of a message or
 * cursor element, are seen. Failures reach the caller as TStreamInterpretException.
 */
package com.zallador.tamino.db.api.response.jdom;

import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.io.TStreamHeader;
import com.zallador.tamino.db.api.namespace.TInoNamespace;
import com.zallador.tamino.db.api.namespace.TXQLNamespace;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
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

import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class TJDOMInputStreamInterpreter extends TInputStreamInterpreter {

        /**
         * Constructor for using input data from byte streams.
         * 
         * @param parser The classname of the parser that is used by the
         *        org.jdom.input.SAXBuilder.
         */
        public TJDOMInputStreamInterpreter(String parser) {
                // A null or empty class name makes doInterpret fall back to SAXBuilder's default
                // parser.
                initialize(parser);
        }

        public TJDOMInputStreamInterpreter() {
                // Passing null selects SAXBuilder's default parser.
                initialize(null);
        }

        /**
         * Every property name and value is accepted and ignored.
         */
        public void setProperty(String name, Object value) {
                // not used in JDOM interpreter
        }

        protected void doInterpret(TInputStream in) throws TStreamInterpretException {
                try {
                        SAXBuilder builder;
                        // Null and "" both mean the default parser; a new builder is created on
                        // every call, so no builder state carries over between streams.
                        if (parserName == null || parserName.equals(""))
                                builder = new SAXBuilder();
                        else
                                builder = new SAXBuilder(parserName);
                        // Every external entity, including an external DTD named in a DOCTYPE,
                        // resolves to empty input, so the parser reads nothing for it and needs no
                        // file or network access to continue.
                        builder.setEntityResolver(new EntityResolver() {
                                public InputSource resolveEntity(String publicId, String systemId) {
                                        return new InputSource(new StringReader(""));
                                }
                        });
                        // The parsed document is kept in a field and replaced on every call.
                        document = builder.build(in);
                        // The header supplies only the collection and doctype stamped onto result
                        // objects.
                        TStreamHeader targetHeader = in.getHeader();

                        // Info content is filled before the query check, so it is set even when no
                        // query content follows.
                        setResponseInfoContent(document);

                        // Check if there is a query result
                        Element root = document.getRootElement();

                        // The gate tests for an xql query child of the root, while
                        // setResponseQueryContent reads the xql result child. With a query child
                        // but no result child, that method returns at once; with a result child
                        // but no query child, it is never called.
                        if (root.getChild(TXQLNamespace.QUERY.getName(), xqlNamespace) != null) {
                                // Either header value can be absent; whatever getValue returns is
                                // passed unchanged to every result object.
                                String collection = targetHeader.getValue("X-API-Collection");
                                String doctype = targetHeader.getValue("X-API-Doctype");
                                setResponseQueryContent(document, collection, doctype);
                        }

                } catch (JDOMException e) {
                        // This catch must come before the general one, since Exception would also
                        // match a JDOMException.
                        throw new TStreamInterpretException("Interpreting the input stream for JDOM failed!", e);
                } catch (Exception e) {
                        // Any other failure, such as an I/O error, a parser class that cannot be
                        // loaded or a factory exception, is wrapped with its cause.
                        throw new TStreamInterpretException("Interpreting the input stream failed!", e);
                }

        }

        /**
         * JDOM matches namespaces by URI, so a response can use any prefix for these URIs and
         * still match.
         */
        private void initialize(String parser) {
                parserName = parser;
                inoNamespace = Namespace.getNamespace(TInoNamespace.getInstance().getPrefix(),
                                TInoNamespace.getInstance().getUri());
                xqlNamespace = Namespace.getNamespace(TXQLNamespace.getInstance().getPrefix(),
                                TXQLNamespace.getInstance().getUri());
                responseContentItemFactory = TResponseContentItemFactory.getInstance();
        }

        /**
         * The five extractors read the same document independently, in this order.
         */
        private void setResponseInfoContent(Document document) {
                TResponseInfoContent responseInfoContent = getResponseInfoContent();

                setMessageContentItem(responseInfoContent, document);
                setQueryContentItem(responseInfoContent, document);
                setSessionContentItem(responseInfoContent, document);
                setObjectContentItem(responseInfoContent, document);
                setCursorContentItem(responseInfoContent, document);
        }

        /**
         * The suppression is needed because JDOM's getChildren and getContent return a raw List.
         */
        @SuppressWarnings("unchecked")
        private void setMessageContentItem(TResponseInfoContent content, Document document) {
                // Set message items
                List<Element> messageElementList = document.getRootElement().getChildren(
                                TInoNamespace.MESSAGE.getName(), inoNamespace);

                // Only ino message elements directly under the root yield items, one per element;
                // a message nested deeper is not seen.
                for (Element messageElement : messageElementList) {
                        // Create message item
                        String returnValue = messageElement.getAttributeValue(TInoNamespace.RETURN_VALUE.getName(),
                                        inoNamespace);
                        // Stays null when the message has no line children, so the factory
                        // receives null rather than an empty array.
                        TMessageLineContentItem[] messageLineItems = null;
                        List<Element> messageLineElementList = messageElement.getChildren(
                                        TInoNamespace.MESSAGE_LINE.getName(), inoNamespace);

                        if (messageLineElementList.size() > 0) {
                                // Create message line item list
                                messageLineItems = new TMessageLineContentItem[messageLineElementList.size()];
                                // A separate counter is needed because the for-each gives no
                                // index; it ends equal to the array length.
                                int messageLineIndex = 0;

                                for (Element messageLineElement : messageLineElementList) {
                                        // Add message line item to message line item list
                                        TMessageLineContentItem messageLineItem;
                                        String subject = messageLineElement.getAttributeValue(
                                                        TInoNamespace.SUBJECT.getName(), inoNamespace);
                                        String unit = messageLineElement.getAttributeValue(TInoNamespace.UNIT.getName(),
                                                        inoNamespace);
                                        // getText joins all text and CDATA children and returns ""
                                        // when there are none: for "ab", a comment, then "cd", the
                                        // value is "abcd".
                                        String value = messageLineElement.getText();

                                        messageLineItem = responseContentItemFactory.newMessageLineContentItem(subject,
                                                        value);
                                        // unit is null when the attribute is absent, and an empty
                                        // unit is skipped as well.
                                        if ((unit != null) && (!unit.equals("")))
                                                messageLineItem.addAttribute(TInoNamespace.UNIT.getQualifiedName(), unit);
                                        messageLineItems[messageLineIndex++] = messageLineItem;
                                }
                        }

                        // Create message text item
                        TMessageTextContentItem messageTextItem = null;
                        // getChild returns the first matching direct child; further message text
                        // elements are ignored.
                        Element messageTextElement = messageElement.getChild(TInoNamespace.MESSAGE_TEXT.getName(),
                                        inoNamespace);

                        if (messageTextElement != null) {
                                // Create message text item
                                String code = messageTextElement.getAttributeValue(TInoNamespace.CODE.getName(),
                                                inoNamespace);
                                // As with message lines, the text joins every text child, "" if
                                // the element is empty.
                                String value = messageTextElement.getText();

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
                Element queryElement = document.getRootElement().getChild(TXQLNamespace.QUERY.getName(), xqlNamespace);

                // If a query content item exists, create query item
                if (queryElement != null) {
                        TQueryContentItem queryItem = responseContentItemFactory.newQueryContentItem(queryElement
                                        .getText());

                        // Add query item to response info content list
                        content.putItem(TQueryContentItem.SPECIFIER, queryItem);
                }
        }

        private void setSessionContentItem(TResponseInfoContent content, Document document) {
                // Set session item
                Element rootElement = document.getRootElement();
                // Both values are null when their attributes are missing, which the check below
                // relies on.
                String id = rootElement.getAttributeValue(TInoNamespace.SESSION_ID.getName(), inoNamespace);
                String key = rootElement.getAttributeValue(TInoNamespace.SESSION_KEY.getName(), inoNamespace);

                // If session attributes exist, create session item
                if (id != null && key != null) {
                        TSessionContentItem sessionItem = responseContentItemFactory.newSessionContentItem(id, key);

                        // Add session item to response info content list
                        content.putItem(TSessionContentItem.SPECIFIER, sessionItem);
                }
        }

        private void setObjectContentItem(TResponseInfoContent content, Document document) {
                // Set object item
                Element objectElement = document.getRootElement().getChild(TInoNamespace.OBJECT.getName(), inoNamespace);

                // If an object item exists, create object item
                if (objectElement != null) {
                        String collection = objectElement.getAttributeValue(TInoNamespace.COLLECTION.getName(),
                                        inoNamespace);
                        String doctype = objectElement.getAttributeValue(TInoNamespace.DOCTYPE.getName(), inoNamespace);
                        String id = objectElement.getAttributeValue(TInoNamespace.ID.getName(), inoNamespace);
                        TObjectContentItem objectItem = responseContentItemFactory.newObjectContentItem(collection,
                                        doctype, id);

                        // Add object item to response info content list
                        content.putItem(TObjectContentItem.SPECIFIER, objectItem);
                }
        }

        private void setCursorContentItem(TResponseInfoContent content, Document document) {
                // Set cursor item
                Element cursorElement = document.getRootElement().getChild(TInoNamespace.CURSOR.getName(), inoNamespace);

                // If a cursor item exists, create cursor item
                if (cursorElement != null) {
                        String handle = cursorElement.getAttributeValue(TInoNamespace.HANDLE.getName(), inoNamespace);
                        Element currentElement = cursorElement.getChild(TInoNamespace.CURRENT.getName(), inoNamespace);
                        Element nextElement = cursorElement.getChild(TInoNamespace.NEXT.getName(), inoNamespace);
                        Element previousElement = cursorElement.getChild(TInoNamespace.PREVIOUS.getName(), inoNamespace);
                        // A missing child and a missing attribute both give null here. For
                        // example, a cursor with only a current child carrying position 1 and
                        // quantity 10 yields "1" and "10", with next and previous null.
                        String currentPosition = (currentElement != null) ? currentElement.getAttributeValue(
                                        TInoNamespace.POSITION.getName(), inoNamespace) : null;
                        String currentQuantity = (currentElement != null) ? currentElement.getAttributeValue(
                                        TInoNamespace.QUANTITY.getName(), inoNamespace) : null;
                        String nextPosition = (nextElement != null) ? nextElement.getAttributeValue(
                                        TInoNamespace.POSITION.getName(), inoNamespace) : null;
                        String previousPosition = (previousElement != null) ? previousElement.getAttributeValue(
                                        TInoNamespace.POSITION.getName(), inoNamespace) : null;
                        TCursorContentItem cursorItem = responseContentItemFactory.newCursorContentItem(handle,
                                        currentPosition, currentQuantity, nextPosition, previousPosition);

                        // Add cursor item to response info content list
                        content.putItem(TCursorContentItem.SPECIFIER, cursorItem);
                }
        }

        @SuppressWarnings("unchecked")
        private void setResponseQueryContent(Document document, String collection, String doctype) {
                // Despite its name, this variable holds the xql result child of the root, not the
                // query element.
                Element queryElement = document.getRootElement().getChild(TXQLNamespace.RESULT.getName(), xqlNamespace);

                if (queryElement == null) {
                        // No result child means no query content is obtained at all.
                        return;
                }

                // getContent returns every direct child node: elements, text, comments and
                // processing instructions.
                List<Object> contentList = queryElement.getContent();

                if (contentList.size() == 0) {
                        return;
                }

                // Query content is obtained only when the result element has at least one child
                // node.
                TResponseQueryContent responseQueryContent = getResponseQueryContent();

                for (Object contentItem : contentList) {
                        // CDATA nodes are Text subclasses in JDOM, so their content reaches
                        // setText as well, and so does whitespace between objects, once per node
                        // in document order.
                        if (contentItem instanceof Text) {
                                responseQueryContent.setText(((Text) contentItem).getText());
                        } else if (contentItem instanceof Element) {
                                // Comments and processing instructions fall through both branches
                                // and are ignored.
                                TXMLObject object = TXMLObject.newInstance((Element) contentItem);

                                // Every object gets the header's collection and doctype, whatever
                                // attributes the element itself carries.
                                object.setCollection(collection);
                                object.setDoctype(doctype);
                                responseQueryContent.add(object);
                        }
                }
        }

        /**
         * Namespace objects, not plain URIs, because JDOM lookups take a Namespace argument.
         */
        private Namespace inoNamespace = null;
        private Namespace xqlNamespace = null;
        /**
         * initialize always overwrites this initial "", possibly with null; both values select the
         * default parser.
         */
        private String parserName = "";
        /**
         * Holds the most recently built document; doInterpret overwrites it on every call.
         */
        private Document document = null;
        /**
         * Shared singleton factory that builds every content item this class adds.
         */
        private TResponseContentItemFactory responseContentItemFactory = null;
}
