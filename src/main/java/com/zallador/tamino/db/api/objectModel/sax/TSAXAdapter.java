package com.zallador.tamino.db.api.objectModel.sax;

import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.io.TStreamReadException;
import com.zallador.tamino.db.api.io.TStreamWriteException;
import com.zallador.tamino.db.api.objectModel.TXMLObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * This is an adapter class, which provides the capability of using generic SAX classes in the Tamino API context.
 * As such any SAX based document model can be used in a Tamino context. Additionally an XML processing by SAX
 * while parsing still can be provided.
 */
public class TSAXAdapter extends TXMLObject 
{
  /**
   * Creates an adapter with no underlying SAX document onbjects as the backing of its own.
   * This will make its own document delegate object capability active. One possible use case is to 
   * define a SAX based processoing of some other outside XML provider. 
   */
  public TSAXAdapter() 
  {
    this((TSAXElement) null);
  }

  /**
   * Creates an adapter based on a given existing SAX {@link TSAXDocument}.
   * @param theDocument 
   *        The SAX document implementation to delegate specific operations to.
   */
  public TSAXAdapter(final TSAXDocument theDocument)
  {
    this( (theDocument != null ? theDocument.getRootElement() : (TSAXElement) null) );
    this.document = theDocument;
    this.isBuildFromDocument = true;
  }
  
  /**
   * Creates an adapter based on a given existing SAX {@link TSAXElement}.
   * @param theElement 
   *        The SAX element implementation to delegate specific operations to.
   */
  public TSAXAdapter(final TSAXElement theElement)
  {
    this.element = theElement;
  }

  /* (non-JavaDoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#setDocname(java.lang.String)
   */
  public void setDocname(final String docname) 
  {
    if (this.element != null)
    {
      this.element.setDocname(docname);
    } 
    else
    {
      super.setDocname(docname);
    }
  }

  /* (non-JavaDoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#setId(java.lang.String)
   */
  public void setId(final String id) 
  {
    if (this.element != null)
    {
      this.element.setId(id);
    } 
    else
    {
      super.setId(id);
    }
  }

  /**
   * Returns the Tamino document name used to store the current document.
   *
   * @return The name of the Tamino document currently referenced by this TSAXAdapter.
   */
  public String getDocname() 
  {
    String docname = "";
    if (this.element != null)
    {
      docname = this.element.getDocname();
    }
    else
    {
      docname = super.getDocname();
    }
    return docname;
  }

  /**
   * Returns the Tamino ID for the current document. 
   *
   * @return A string containing the ID for the current document.
   *         If the adapted element has no ID, an empty string is returned.
   */
  public String getId() 
  {
    String id = "";
    if (this.element != null)
    {
      id = this.element.getId();
      if (id == null) 
      {
        id = "";
      }
    }
    else
    {
      id = super.getId();
    }
    return id;
  }

  /**
   * Returns the Tamino DTD name used to store the current document.
   *
   * @return The name of the Tamino DTD currently used to store the current document.
   *         If no DTD name is set, the adapted element's doctype is returned.
   */
  public String getDoctype() 
  {
    String doctype = super.getDoctype();
    if (doctype.equals("") && this.element != null)
    {
      doctype = this.element.getDoctype();
    }
    return doctype;
  }

  /* (non-JavaDoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#getDocument()
   */
  public Object getDocument() 
  {
    return this.document;
  }
	
  /* (non-JavaDoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#getElement()
   */
  public Object getElement() 
  {
    return this.element;
  }

  /* (non-JavaDoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#readFrom(java.io.InputStream)
   */
  public void readFrom(final InputStream bytes) throws TStreamReadException 
  {
    TContractVerifier.precondition(providesSAXHandler(), "Reading from byte input stream not possible. No SAX handler given!");
    try 
    {
// Use SAX parser to read the XML resource...
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      final SAXParser parser = factory.newSAXParser();
      parser.parse(bytes, this.defaultHandler);
// Get Document-level properties...
      this.document = this.defaultHandler.getDocument();
// If there was no element given initially...
      if (this.element == null)
      {
        super.setDocname((String) null);
        super.setId((String) null);
      }
      this.element = this.document.getRootElement();
      // Indicate, that the document is the adapted resource.
      this.isBuildFromDocument = true;
    }
    catch (final Exception e) 
    {
      throw new TStreamReadException("Reading from byte input stream caused problems", e);
    }
  }

  /* (non-JavaDoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#readFrom(java.io.Reader)
   */
  public void readFrom(final Reader characters) throws TStreamReadException 
  {
    TContractVerifier.precondition(providesSAXHandler(), "Reading from character input stream not possible. No SAX handler given!");
    try 
    {
// Use SAX parser to read the XML resource...
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      final SAXParser parser = factory.newSAXParser();
      parser.parse(new InputSource(characters), this.defaultHandler);
// Get Document-level properties...
      this.document = this.defaultHandler.getDocument();
// If there was no element given initially...
      if (this.element == null)
      {
        super.setDocname((String) null);
        super.setId((String) null);
      }
      this.element = this.document.getRootElement();
      // Indicate, that the document is the adapted resource.
      this.isBuildFromDocument = true;
    }
    catch (final Exception e) 
    {
      throw new TStreamReadException("Reading from character input stream caused problems", e);
    }
  }

  /* (non-JavaDoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#writeTo(java.io.OutputStream)
   */
  public void writeTo(final OutputStream bytes) throws TStreamWriteException 
  {
    TContractVerifier.precondition(this.element != null || this.document != null, 
    		                           "There is currently no consumable XML resource given! Provide consumable resource first!");
    // Wrap the byte stream into a character writer using the preferred encoding.
    OutputStreamWriter writer = null;
    try
    {
      writer = new OutputStreamWriter(bytes, TPreference.getInstance().getEncoding());
    }
    catch (final UnsupportedEncodingException uee)
    {
      TContractVerifier.precondition(false, "Unsupported encoding!");
    }
    writeTo(writer);
  }

  /* (non-JavaDoc)
   * @see com.zallador.tamino.db.api.objectModel.TXMLObject#writeTo(java.io.Writer)
   */
  public void writeTo(final Writer characters) throws TStreamWriteException 
  {
    TContractVerifier.precondition(this.element != null || this.document != null, 
    		                           "There is currently no consumable XML resource given! Provide consumable resource first!");
    try 
    {
      if (this.isBuildFromDocument)
      {
        this.document.writeTo(characters);
      }
      else
      {
        this.element.writeTo(characters);
      }
      characters.flush();
    }
    catch (final Exception e) 
    {
      throw new TStreamWriteException("Problem during serialization to writer.", e);
    }
  }

  protected boolean canWriteToOutputStream()
  {
    return (this.element != null || this.document != null);
  }
  
  protected void setProperty(final String propertyName, final Object propertyValue)
  {
    if (propertyName.equals(TSAXDocumentDefaultHandler.SPECIFIER)
        && (tsaxDocumentDefaultHandlerClass == null ? (tsaxDocumentDefaultHandlerClass =
            loadClass("com.zallador.tamino.db.api.objectModel.sax.TSAXDocumentDefaultHandler")) : tsaxDocumentDefaultHandlerClass).isInstance(propertyValue))
    {
      this.defaultHandler = (TSAXDocumentDefaultHandler) propertyValue;
    }
  }

  /**
   * Returns whether this {@link TSAXAdapter} is in a state ready to provide SAX parser based document model construction.
   * This is fulfilled in case a valid SAX document handler is provided by {@link TXMLObjectModel#setProperty TXMLObjectModel.setProperty}. 
   * @return <code>true</code> in case the request to read in SAX parser dimension is supported by this SAX document adapter, <code>false</code> else.
   */
  private boolean providesSAXHandler()
  {
    return this.defaultHandler != null;
  }

  static Class loadClass(String className)
  { 
    try
    { 
      return Class.forName(className); 
    }
    catch (ClassNotFoundException e)
    { 
      throw new NoClassDefFoundError(e.getMessage()); 
    }
  }
    
    /**
     * holds <code>true</code> in case adapted instance is built from a given document, <code>false</code> in case an element is adapted. 
     */
  private boolean isBuildFromDocument = false;
  /**
   * Reference to the adapted document instance. 
   */
  private TSAXDocument document = null;
  /**
   * Reference to the adapted element instance.
   */
  private TSAXElement element = null;
  /**
   * SAX handler used to build the document while reading. 
   */
  private TSAXDocumentDefaultHandler defaultHandler = null;
  static Class tsaxDocumentDefaultHandlerClass;
}
