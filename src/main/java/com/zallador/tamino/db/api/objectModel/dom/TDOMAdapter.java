/*
 * Adapts a W3C DOM document or element as a TXMLObject, the DOM twin of TJDOMAdapter. The ino id
 * and docname are attributes of the element in the ino namespace; an element built without
 * namespaces carries them under the plain names ino:id and ino:docname.
 */
package com.zallador.tamino.db.api.objectModel.dom;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.io.TStreamReadException;
import com.zallador.tamino.db.api.io.TStreamWriteException;
import com.zallador.tamino.db.api.namespace.TInoNamespace;
import com.zallador.tamino.db.api.namespace.TNamespaceObject;
import com.zallador.tamino.db.api.objectModel.TXMLObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds a document in one DOM element. While the element is null, id and docname sit in the fields
 * of TXMLObject; once an element is held they are ino attributes on it, so each getter and setter
 * picks its side by that null check.
 */
public class TDOMAdapter extends TXMLObject {

  public TDOMAdapter() {
    this((Element) null);
  }

  /**
   * The flag makes writeTo serialize the whole owner document rather than the bare element; a null
   * document leaves no element but still sets the flag.
   */
  public TDOMAdapter(Document d) {
    this(d == null ? null : d.getDocumentElement());
    m_isBuildFromDocument = true;
  }

  public TDOMAdapter(Element e) {
    m_element = e;
  }

  public void setDocname(String docname) {
    if (m_element == null) {
      super.setDocname(docname);
    }
    else {
      setInoAttribute(TInoNamespace.DOCNAME, docname);
    }
  }

  public void setId(String id) {
    if (m_element == null) {
      super.setId(id);
    }
    else {
      setInoAttribute(TInoNamespace.ID, id);
    }
  }

  public String getDocname() {
    return m_element == null ? super.getDocname() : getInoAttribute(TInoNamespace.DOCNAME);
  }

  public String getId() {
    return m_element == null ? super.getId() : getInoAttribute(TInoNamespace.ID);
  }

  /**
   * The fallback is the tag name as written, prefix included: an element lib:book with no doctype
   * set yields lib:book.
   */
  public String getDoctype() {
    String doctype = super.getDoctype();
    if (m_element != null && doctype.equals("")) {
      //no doctype set, fall back to the qualified name of the root element
      doctype = m_element.getTagName();
    }
    return doctype;
  }

  public Object getDocument() {
    return m_element == null ? null : m_element.getOwnerDocument();
  }

  public Object getElement() {
    return m_element;
  }

  /**
   * Parsing replaces any held element with the new document's root; every parse failure, not only
   * an I/O one, becomes a TStreamReadException.
   */
  public void readFrom(InputStream is) throws TStreamReadException {
    try {
      setRead(new TDOMReader().read(is));
    }
    catch (Exception e) {
      throw new TStreamReadException("Problems during parsing input stream and building DOM document.", e);
    }
  }

  public void readFrom(Reader r) throws TStreamReadException {
    try {
      setRead(new TDOMReader().read(r));
    }
    catch (Exception e) {
      throw new TStreamReadException("Problems during parsing input stream and building DOM document.", e);
    }
  }

  /**
   * The writer is flushed but not closed, so the bytes reach the caller's stream while that stream
   * stays open.
   */
  public void writeTo(OutputStream os) throws TStreamWriteException {
    try {
      Writer w = new OutputStreamWriter(os, TPreference.getInstance().getEncoding());
      writeTo(w);
      w.flush();
    }
    catch (java.io.IOException e) {
      throw new TStreamWriteException(e);
    }
  }

  public void writeTo(Writer w) throws TStreamWriteException {
    TContractVerifier.precondition(getElement() != null, "No DOM element is given. Writing to output stream not possible!");
    try {
      // An element built without namespaces uses the ino prefix undeclared: declare it.
      String inoDeclaration = "xmlns:" + TInoNamespace.PREFIX;
      // Writing changes the element: the declaration stays on it, and the hasAttribute check keeps
      // later writes from adding it twice.
      if (m_element.getLocalName() == null && !m_element.hasAttribute(inoDeclaration)) {
        m_element.setAttribute(inoDeclaration, TInoNamespace.URI);
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, TPreference.getInstance().getEncoding());
      // A document-built adapter writes its owner document, so nodes outside the root element are
      // kept; an element-built one writes only that element's subtree.
      transformer.transform(new DOMSource(m_isBuildFromDocument ? (org.w3c.dom.Node) m_element.getOwnerDocument() : m_element), new StreamResult(w));
    }
    catch (Exception e) {
      throw new TStreamWriteException(e);
    }
  }

  protected boolean canWriteToOutputStream() {
    return getElement() != null;
  }

  /**
   * After this the getters read the parsed root's attributes, so fields held beforehand are
   * cleared rather than left behind. The flag makes a read document be written back whole.
   */
  private void setRead(Document document) {
    if (m_element == null) {
      //tree object
      super.setDocname(null);
      super.setId(null);
    }
    m_element = document.getDocumentElement();
    m_isBuildFromDocument = true;
  }

  /**
   * Looks first under the ino namespace URI, then for a plain attribute named by the qualified
   * name; when neither exists, DOM's getAttribute gives the empty string, not null.
   */
  private String getInoAttribute(TNamespaceObject attribute) {
    if (m_element.hasAttributeNS(TInoNamespace.URI, attribute.getName())) {
      return m_element.getAttributeNS(TInoNamespace.URI, attribute.getName());
    }
    return m_element.getAttribute(attribute.getQualifiedName());
  }

  /**
   * Both forms are removed first so no duplicate remains, and a null or empty value only removes.
   * Namespace-aware elements get the attribute under the ino URI, others the plain qualified name,
   * matching the two lookups in getInoAttribute.
   */
  private void setInoAttribute(TNamespaceObject attribute, String value) {
    m_element.removeAttributeNS(TInoNamespace.URI, attribute.getName());
    m_element.removeAttribute(attribute.getQualifiedName());
    if (value != null && value.length() > 0) {
      if (m_element.getLocalName() == null) {
        m_element.setAttribute(attribute.getQualifiedName(), value);
      }
      else {
        m_element.setAttributeNS(TInoNamespace.URI, attribute.getQualifiedName(), value);
      }
    }
  }

  private boolean m_isBuildFromDocument = false;

  private Element m_element = null;
}
