package com.zallador.tamino.db.api.objectModel.sax;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Default SAX document handler wrapper used by Tamino documents for the SAX processing.
 * <p>
 * In order to use SAX for the processing of an XML document to be represented by a 
 * Tamino {@link TSAXAdapter} document within the Tamino framework ({@link TSAXAdapter}),
 * the hosting document has to provide entry points for the various SAX document events 
 * (e.g. start-of-document, end-of-document).  
 * </p>
 * <p>
 * For this purpose create an implementation of this {@link TSAXDocumentDefaultHandler} 
 * class as the adapter for any document-centric SAX event. When AXP shall extract any 
 * document level (e.g. creation of a XML resource DOM/SAX) information from a piece of 
 * XML then supply this instance to an encompassing {@link TXMLObjectModel TXMLObjectModel}
 * instance used within any AXP context. 
 * </p>
 */
public abstract class TSAXDocumentDefaultHandler extends DefaultHandler 
{
  /**
   * Any implementation have to provide a way for SAX intialization of the corresponding document
   * instance provided by this {@link TSAXDocumentDefaultHandler} instance.
   * @return
   *        Returns a document instance representing the SAX based parser's initialization result.
   */
  public abstract TSAXDocument getDocument();

/**
  * Document level property specifier.
  * <p>
  * Document level properties are consolidated into this specifier.
  * </p> 
  * @see TXMLObjectModel#setProperty(String,Object)
  */
  public static final String SPECIFIER;
  
  static Class tsaxDocumentDefaultHandlerClass;
  static
  {
    tsaxDocumentDefaultHandlerClass = loadClass("com.zallador.tamino.db.api.objectModel.sax.TSAXDocumentDefaultHandler");
    SPECIFIER = tsaxDocumentDefaultHandlerClass.getName();
  }

  private static Class loadClass(String className)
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
}
