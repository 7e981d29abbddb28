/*
 * Wraps a JDOM document or element as a TXMLObject so the rest of the API can read, write and
 * serialize it. Docname and id are kept in one of two places: with no element they go to the
 * superclass, and once an element exists they become ino-namespace attributes on that element.
 * readFrom parses a stream into a document and takes its root as the element. writeTo outputs
 * either the whole document or only the element, as m_isBuildFromDocument says. Custom Java
 * serialization writes the document and that flag, then the superclass state, and rebuilds the
 * output helpers on reading.
 */
package com.zallador.tamino.db.api.objectModel.jdom;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.io.TStreamReadException;
import com.zallador.tamino.db.api.io.TStreamWriteException;
import com.zallador.tamino.db.api.namespace.TInoNamespace;
import com.zallador.tamino.db.api.objectModel.TXMLObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Adapter class for document-model specific implementations.
 */
public class TJDOMAdapter extends TXMLObject implements Serializable {

  /**
   * no-param ctor. Ctor without a JDOM document or element.
   */
  public TJDOMAdapter() {
    // Delegates to the element ctor with null, so the adapter starts with no document or element
    // but still gets its outputter.
    this((Element)null);
  }

  /**
   * Ctor for jdom document.
   *
   * @param d jdom document
   */
  public TJDOMAdapter(Document d) {
    // The root element is handed on so the element ctor takes m_document from it. The flag is set
    // only after delegation because the element ctor leaves it false; it makes writeTo output the
    // document rather than just the root.
    this(d == null ? null : d.getRootElement());
    m_isBuildFromDocument = true;
  }
  
  /**
   * Ctor for jdom element
   *
   * @param e jdom element
   */
  public TJDOMAdapter(Element e) {
    if (e != null) {
      // getDocument() gives the document the element belongs to, so a detached element leaves
      // m_document null and the adapter is a tree object.
      m_document = e.getDocument();
      m_element = e;
    }
    // Runs whether or not e is null, so every constructor path ends with an outputter set to the
    // preferred encoding.
    initializeIOHelpers();
  }

  /* (non-Javadoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#setDocname(java.lang.String)
   */
  public void setDocname(String docname) {
    // A null or empty docname means remove: a tree object clears the superclass value, while an
    // element loses its ino docname attribute.
    if (docname == null || docname.equals("")) {
      if (m_element == null) {
        //tree object
        super.setDocname(null);
      }
      else {
        //store document object
        m_element.removeAttribute(TInoNamespace.DOCNAME.getName(), inoNamespace);
      }
    }
    else {
      // Which store is used depends only on whether an element exists, so calling this before
      // readFrom keeps the value in the superclass.
      if (m_element == null) {
        //tree object
        super.setDocname(docname);
      }
      else {
        //store document object
        Attribute docnameAttribute = m_element.getAttribute(TInoNamespace.DOCNAME.getName(),
                                                             inoNamespace);
        // An existing attribute is updated in place, so setting a docname twice leaves one
        // attribute holding the last value.
        if (docnameAttribute != null) {
          docnameAttribute.setValue(docname);
        }
        else {
          //create docname-attribute
          Attribute a = new Attribute(TInoNamespace.DOCNAME.getName(),
                                      docname, inoNamespace);
          m_element.setAttribute(a);
        }
      }
    }
  }


  /* (non-Javadoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#setId(java.lang.String)
   */
  public void setId(String id) {
    // Same rules as setDocname, applied to the ino id attribute; the local named docnameAttribute
    // holds the id attribute here.
    if (id == null || id.length() == 0) {
      if (m_element == null) {
        //tree object
        super.setId(null);
      }
      else {
        //store document object
        m_element.removeAttribute(TInoNamespace.ID.getName(), inoNamespace);
      }
    }
    else {
      if (m_element == null) {
        //tree object
        super.setId(id);
      }
      else {
        //store document object
        Attribute docnameAttribute = m_element.getAttribute(TInoNamespace.ID.getName(),
                                                             inoNamespace);
        if (docnameAttribute != null) {
          docnameAttribute.setValue(id);
        }
        else {
          //create id-attribute
          Attribute a = new Attribute(TInoNamespace.ID.getName(),
                                      id, inoNamespace);
          m_element.setAttribute(a);
        }
      }
    }
  }

  /**
   * Returns the doc name.
   *
   * @return doc name
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#getDocname()
   */
  public String getDocname() {
    // With no element the superclass value is returned; with an element the ino attribute is the
    // only source.
    if (m_element == null) {
      return super.getDocname();
    }
    else {
      Attribute docnameAttribute = m_element.getAttribute(TInoNamespace.DOCNAME.getName(),
                                                           inoNamespace);
      // A missing attribute yields an empty string, not null. So after setDocname("") removes it,
      // this returns "".
      return docnameAttribute != null ? docnameAttribute.getValue() : "";
    }
  }

  /**
   * Returns the document id.
   *
   * @return document id.
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#getId()
   */
  public String getId() {
    // Mirrors getDocname for the ino id attribute, including "" when the attribute is absent.
    if (m_element == null) {
      return super.getId();
    }
    else {
      Attribute docnameAttribute = m_element.getAttribute(TInoNamespace.ID.getName(),
                                                           inoNamespace);
      return docnameAttribute != null ? docnameAttribute.getValue() : "";
    }
  }

  /* (non-Javadoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#getDoctype()
   */
  public String getDoctype() {
    // Example: with no doctype set and a root element named bib:book, the superclass gives "" and
    // the result becomes bib:book.
    String doctype = super.getDoctype();
    if (m_element != null && doctype.equals("")) {
      //no doctype set, fall back to the qualified name of the root element
      doctype = m_element.getQualifiedName();
    }
    return doctype;
  }

  /**
   * Returns the JDOM document of this object. It might be null if this object
   * is a JDOM element or the object is uninitialised.
   *
   * @return The JDOM document.
   */
  public Object getDocument() {
    // Returned as Object, so callers cast it to org.jdom.Document, the way TJDOMElementIterator
    // casts getElement().
    return m_document;
  }

  /**
   * Returns the JDOM element of this object. It might be null if this object
   * is uninitialised.
   *
   * @return The JDOM element.
   */
  public Object getElement() {
    return m_element;
  }

  /* (non-Javadoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#readFrom(java.io.InputStream)
   */
  public void readFrom(InputStream is)
      throws TStreamReadException {
    try {
      // A new builder is made for each call, so no parser settings or state carry over between
      // reads.
      SAXBuilder builder = createBuilder();
      m_document = builder.build(is);
      // Without an element, docname and id were held by the superclass. They are cleared because
      // from now on the getters read only the parsed root's ino attributes.
      if (m_element == null) {
        //tree object
        super.setDocname(null);
        super.setId(null);
      }

      // Any previous element is replaced, so earlier docname and id attributes are dropped along
      // with it.
      m_element = m_document.getRootElement();
      m_isBuildFromDocument = true;
    }
    catch (Exception e) {
      // If building fails, nothing has been assigned yet, so the adapter keeps its previous
      // document, element and flag.
      throw new TStreamReadException("Problems during parsing input stream and building JDOM document.", e);
    }
  }

  /* (non-Javadoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#readFrom(java.io.Reader)
   */
  public void readFrom(Reader r)
      throws TStreamReadException {
    try {
      SAXBuilder builder = createBuilder();
      // Same steps as the InputStream variant, but the parser receives characters instead of
      // bytes.
      m_document = builder.build(r);
      if (m_element == null) {
        //tree object
        super.setDocname(null);
        super.setId(null);
      }

      m_element = m_document.getRootElement();
      m_isBuildFromDocument = true;
    }
    catch (Exception e) {
      throw new TStreamReadException("Problems during parsing input stream and building JDOM document.", e);
    }
  }

  /**
   * Writes the state of this object to the given output stream. The object needs to have a valid
   * JDOM element upon this call.
   *
   * @param os output stream
   * @throws TStreamWriteException if write operation fails.
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#writeTo(java.io.OutputStream)
   */
  public void writeTo(OutputStream os) throws TStreamWriteException {
    // The check goes through getElement, so an adapter built from a document passes as long as its
    // root element is set.
    TContractVerifier.precondition(getElement() != null, "No DOM element is given. Writing to output stream not possible!");

    try {
      // The flag chooses between outputting m_document as a whole and outputting only m_element
      // with its subtree.
      if (m_isBuildFromDocument) {
        m_outputter.output(m_document, os);
      }
      else {
        m_outputter.output(m_element, os);
      }
    }
    catch (IOException e) {
      // Only IOException from the outputter is wrapped; a failed precondition is raised by
      // TContractVerifier before the try.
      throw new TStreamWriteException(e);
    }
  }

  /* (non-Javadoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#writeTo(java.io.Writer)
   */
  public void writeTo(final Writer w)
      throws TStreamWriteException {
    // Same contract as the OutputStream variant, writing characters to w.
    TContractVerifier.precondition(getElement() != null, "No DOM element is given. Writing to output stream not possible!");

    try {
      if (m_isBuildFromDocument) {
        m_outputter.output(m_document, w);
      }
      else {
        m_outputter.output(m_element, w);
      }
    }
    catch (IOException e) {
      throw new TStreamWriteException(e);
    }
  }

  /**
   * @return boolean true if this XMLObject can write to an OutputStream. False, whether
   * it can write only to a Writer or whether it represents a special Node without any data.
   */
  protected boolean canWriteToOutputStream() {
    // Writing needs only an element, so a new no-arg adapter reports false until readFrom supplies
    // one.
    return getElement() != null;
  }

  /**
   * Stream layout: a Boolean saying whether an element follows, then the document (or the element
   * when it is not the document's root) and the m_isBuildFromDocument flag, then the superclass
   * state. readObject must read these in exactly this order.
   */
  private void writeObject(final ObjectOutputStream stream) throws IOException {
    //write doc boolean flag
    stream.writeObject(new Boolean(m_element != null));
    // The document is written when m_element is its root, since readObject takes the root again.
    if (m_element != null) {
      stream.writeObject(m_document != null && m_document.getRootElement() == m_element
                         ? (Object) m_document : m_element);
      stream.writeObject(new Boolean(m_isBuildFromDocument));
    }
    // Superclass state goes last, matching the readStateFrom call that ends readObject.
    super.writeStateTo(stream, false);
  }

  /**
   * Field initializers and constructors of this class do not run during deserialization, so the
   * outputter and encoding are rebuilt first or writeTo would have no outputter.
   */
  private void readObject(final ObjectInputStream stream) throws IOException,
      ClassNotFoundException {
    //initialize manually after deserialization
    initializeIOHelpers();

    //read doc boolean flag
    Boolean b = (Boolean) stream.readObject();
    // The flag and the document or element are read only when an element was written.
    if (b.booleanValue()) {
      Object o = stream.readObject();
      if (o instanceof Document) {
        m_document = (Document) o;
        m_element = m_document.getRootElement();
      }
      else {
        m_element = (Element) o;
        m_document = m_element.getDocument();
      }
      m_isBuildFromDocument = ((Boolean) stream.readObject()).booleanValue();
    }
    else {
      // Without an element, document, element and flag are reset explicitly instead of relying on defaults.
      m_document = null;
      m_element = null;
      m_isBuildFromDocument = false;
    }

    // Must come after the adapter's own fields, matching the write order.
    super.readStateFrom(stream);
  }

  /**
   * Returns the start tag of the element including its attributes.
   */
  private String getStartTag(Element elem) {
    // Example: an element a:b with attribute x whose value is 1 gives <a:b x="1">; attribute
    // values are appended as getValue returns them.
    StringBuffer sb = new StringBuffer("<" + elem.getQualifiedName());
    StringBuffer endElement = new StringBuffer("</" + elem.getQualifiedName() + ">");

    //print the attributes
    List attributes = elem.getAttributes();
    if (attributes != null) {
      for (Iterator it = attributes.iterator(); it.hasNext(); ) {
        Attribute attribute = (Attribute) it.next();
        sb.append(" " + attribute.getQualifiedName() + "=\"");
        sb.append(attribute.getValue() + "\"");
      }
    }
    sb.append(">");
    return sb.toString();
  }

  /**
   * Returns the end tag of the element.
   */
  private String getEndTag(Element elem) {
    // Example: for an element a:b this returns </a:b>.
    return "</" + elem.getQualifiedName() + ">";
  }

  /**
   * Creates a SAX builder that accepts a DOCTYPE but does not load external entities or DTDs.
   */
  private static SAXBuilder createBuilder() {
    // Both external entity features are turned off, and every entity or DTD reference resolves to
    // empty input. A document with a DOCTYPE therefore still parses without reading anything
    // beyond the given stream.
    SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    return builder;
  }

  /**
   * Initializes input/output helper objects.
   */
  private void initializeIOHelpers() {
    m_outputter = new TJDOMXMLOutputter();
    // The encoding is read from the shared TPreference instance once per adapter, then handed to
    // the outputter.
    m_encoding = TPreference.getInstance().getEncoding();
    m_outputter.setEncoding(m_encoding);
    // Asks the outputter to keep the encoding in the XML declaration, so readers can tell how the
    // bytes were encoded.
    m_outputter.setOmitEncoding(false);
  }

  /**
   * encoding used for writing to output stream or writer. "" indicates encoding
   * has not been set yet.
   */
  private String m_encoding = "";
  
  /**
   * Whether this adapter has been constructed with a Document or Element. Needed
   * when writing to output stream or writer to produce a valid XML.
   */
  private boolean m_isBuildFromDocument = false;

  /**
   * The jdom Document object used in this adapter. It will be null
   * if <code>m_element</code> is a tree object.
   */
  private Document m_document = null;

  /**
   * The jdom Element node used in this adapter. It is the root element of the
   * jdom document for doc objects and the root node of a jdom tree for tree object.
   */
  private Element m_element = null;

  /** Outputter used for writing to output stream or writer. */
  private TJDOMXMLOutputter m_outputter = null;

  /**
   * The Tamino ino namespace.
   */
  private static Namespace inoNamespace = Namespace.getNamespace(TInoNamespace.getInstance().getPrefix(),
                                                                 TInoNamespace.getInstance().getUri());
}
