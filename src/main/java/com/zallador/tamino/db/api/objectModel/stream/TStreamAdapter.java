/*
 * Adapts the character stream of an XML document as a TXMLObject. The stream is read and checked
 * to be well-formed when the adapter is made (a TPreconditionViolation tells it is not XML), and
 * kept, so it can be written more than once. The root's qualified name is the doctype; the ino id
 * and docname of the root are held apart and written onto the root again. One made empty, as the
 * object model's factory makes it, gets its document from readFrom.
 */
package com.zallador.tamino.db.api.objectModel.stream;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.io.TStreamReadException;
import com.zallador.tamino.db.api.io.TStreamWriteException;
import com.zallador.tamino.db.api.namespace.TInoNamespace;
import com.zallador.tamino.db.api.objectModel.TXMLObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Its state is the document text, held without a byte order mark or XML declaration, plus the
 * root's qualified name. Id and docname live in the TXMLObject fields and are put back onto the
 * root tag only when the text is written.
 */
public class TStreamAdapter extends TXMLObject {

  public TStreamAdapter() {
  }

  public TStreamAdapter(InputStream in) {
    read(in);
  }

  public TStreamAdapter(Reader in) {
    read(in);
  }

  /**
   * The character stream is used in preference to the byte stream. With neither set, null reaches
   * readFrom(InputStream), the read fails there, and the constructor reports a contract violation.
   */
  public TStreamAdapter(InputSource in) {
    read(in.getCharacterStream() != null ? (Object) in.getCharacterStream() : in.getByteStream());
  }

  public String getDoctype() {
    String doctype = super.getDoctype();
    return doctype.equals("") ? m_rootName : doctype;
  }

  public Object getDocument() {
    return null;
  }

  public Object getElement() {
    return null;
  }

  public void readFrom(InputStream in) throws TStreamReadException {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[TPreference.getInstance().getDefaultBufferSize()];
      for (int n; (n = in.read(buffer)) > 0;) {
        bytes.write(buffer, 0, n);
      }
      // The parser sees the raw bytes so it can detect the encoding, which then decodes those same
      // bytes into text; with no encoding reported, UTF-8 is used. A document declaring ISO-8859-1
      // is thus decoded as ISO-8859-1.
      String encoding = parse(new InputSource(new ByteArrayInputStream(bytes.toByteArray())));
      setContent(new String(bytes.toByteArray(), encoding == null ? "UTF-8" : encoding));
    }
    catch (Exception e) {
      throw new TStreamReadException("Problems during reading the XML stream.", e);
    }
  }

  public void readFrom(Reader in) throws TStreamReadException {
    try {
      StringWriter chars = new StringWriter();
      char[] buffer = new char[TPreference.getInstance().getDefaultBufferSize()];
      for (int n; (n = in.read(buffer)) > 0;) {
        chars.write(buffer, 0, n);
      }
      // The characters are already decoded, so the encoding that the parse returns is not needed
      // here.
      parse(new InputSource(new StringReader(chars.toString())));
      setContent(chars.toString());
    }
    catch (Exception e) {
      throw new TStreamReadException("Problems during reading the XML stream.", e);
    }
  }

  public void writeTo(OutputStream out) throws TStreamWriteException {
    try {
      String encoding = TPreference.getInstance().getEncoding();
      Writer writer = new OutputStreamWriter(out, encoding);
      // Exactly one declaration goes out: this one names the preferred encoding, and the content's
      // own declaration was dropped when the text was stored.
      writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
      writeTo(writer);
    }
    catch (java.io.IOException e) {
      throw new TStreamWriteException(e);
    }
  }

  public void writeTo(Writer writer) throws TStreamWriteException {
    TContractVerifier.precondition(m_content != null, "No XML stream is given. Writing not possible!");
    try {
      writer.write(withInoAttributes());
      writer.flush();
    }
    catch (java.io.IOException e) {
      throw new TStreamWriteException(e);
    }
  }

  protected boolean canWriteToOutputStream() {
    return m_content != null;
  }

  /**
   * Parses the input without namespaces, remembers the root's name, id and docname, and returns
   * the encoding the parser detected.
   */
  private String parse(InputSource source) throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    // The slots hold the root's qualified name, ino:id, ino:docname and the detected encoding. The
    // parser is not namespace-aware, so the ino attributes are found by their prefixed names; a
    // missing attribute gives null, which clears any held id or docname.
    final String[] found = new String[4];
    factory.newSAXParser().parse(source, new DefaultHandler() {
      Locator locator = null;

      public void setDocumentLocator(Locator l) {
        locator = l;
      }

      public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (found[0] == null) {
          found[0] = qName;
          found[1] = attributes.getValue(TInoNamespace.ID.getQualifiedName());
          found[2] = attributes.getValue(TInoNamespace.DOCNAME.getQualifiedName());
          // The parser reports its encoding only through the SAX2 Locator2 extension; without that
          // extension this slot stays null.
          found[3] = locator instanceof Locator2 ? ((Locator2) locator).getEncoding() : null;
        }
      }
    });
    m_rootName = found[0];
    super.setId(found[1]);
    super.setDocname(found[2]);
    return found[3];
  }

  private void read(Object in) {
    try {
      if (in instanceof Reader) {
        readFrom((Reader) in);
      }
      else {
        readFrom((InputStream) in);
      }
    }
    catch (TStreamReadException e) {
      // A read failure becomes a contract violation, so the constructors never throw the checked
      // TStreamReadException.
      TContractVerifier.precondition(false, "The stream is not well-formed XML: " + e.getMessage());
    }
  }

  private void setContent(String content) {
    // The XML declaration is dropped: the content is written in the encoding of the writer.
    m_content = content.replaceFirst("^\\uFEFF", "").replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
  }

  private String withInoAttributes() {
    // The lookahead requires whitespace, / or > after the name, so a root named book does not
    // match <bookshelf.
    Matcher root = Pattern.compile("<" + Pattern.quote(m_rootName) + "(?=[\\s/>])").matcher(m_content);
    if (!root.find()) {
      // When the root tag is not found, the content is written unchanged.
      return m_content;
    }
    int tagEnd = m_content.indexOf('>', root.end());
    String attributes = m_content.substring(root.end(), tagEnd)
        .replaceAll("\\s+ino:(id|docname)\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
    StringBuffer ino = new StringBuffer();
    if (hasId()) {
      ino.append(" " + TInoNamespace.ID.getQualifiedName() + "=\"" + escape(getId()) + "\"");
    }
    if (hasDocname()) {
      ino.append(" " + TInoNamespace.DOCNAME.getQualifiedName() + "=\"" + escape(getDocname()) + "\"");
    }
    // The namespace declaration is added only when an ino attribute is written and the tag does
    // not already declare the prefix.
    if (ino.length() > 0 && attributes.indexOf("xmlns:" + TInoNamespace.PREFIX) < 0) {
      ino.append(" xmlns:" + TInoNamespace.PREFIX + "=\"" + TInoNamespace.URI + "\"");
    }
    return m_content.substring(0, root.end()) + ino + attributes + m_content.substring(tagEnd);
  }

  /**
   * Escapes the characters that would end or break a double-quoted attribute value.
   */
  public static String escape(String value) {
    // The & is replaced first; if it were replaced last, the &lt; made for a < would turn into
    // &amp;lt;.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  private String m_content = null;

  /**
   * Stays empty rather than null until a document is read, so getDoctype of an empty adapter
   * returns an empty string.
   */
  private String m_rootName = "";
}
