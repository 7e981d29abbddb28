package com.zallador.tamino.db.api.objectModel.sax;

import java.util.Iterator;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Default SAX {@link TSAXElement} handler wrapper used by Tamino elements for the SAX processing.
 * <p>
 * In order to use SAX for the processing of a XML document to be represented by a 
 * Tamino {@link TSAXAdapter} document within the Tamino framework ({@link TSAXAdapter}), the hosting
 * element has to provide entry points for the various SAX document events (e.g. start-of-element, 
 * end-of-element).  
 * </p>
 * <p>
 * For this purpose create an implementation of this {@link TSAXElementDefaultHandler} class that 
 * acts as the adapter for any element-centric SAX event. When AXP shall extract any element level 
 * (e.g. creation of a XML element DOM/SAX) information from a piece of XML then supply this 
 * instance to an encompassing {@link TXMLObjectModel TXMLObjectModel} instance used within any AXP 
 * context. The {@link TXMLObjectModel TXMLObjectModel} therefore has to be configured with a 
 * default element handler provider class which indeed returns a valid instance of this 
 * {@link TSAXElementDefaultHandler } instance.
 * </p>
 * <p>
 * Provide a handler implementing {@link TSAXDocumentDefaultHandler} in case document level 
 * (i.e. the complete XML document) information still will be used.
 * </p>
 */
public abstract class TSAXElementDefaultHandler extends DefaultHandler 
{
/**
  * Returns the first element instance (for further specific adaption), for which this 
  * {@link TSAXElementDefaultHandler} instance has been reacting recorded.
  * @return
  *        Returns the instance representing the element for this element handler.
  */
  public abstract TSAXElement getFirstElement();

  /**
   * Supports iteration over all detected elements in a document.
   * <p>
   * Since an XML document may contain multiple elements matching a certain interface type, this
   * iterator - provided by an element default handler - delivers for an iteration stream those
   * elements recognized by this handler as compliant with the element interface type, under which 
   * an adapted entity should be potrayed under the Tamino API. 
   * </p>
   * @return
   *        Returns the initialized iterator over the identified elements in the XML document. 
   */
  public abstract Iterator getElementIterator();

  /**
   * Element level property specifier.
   * <p>
   * Element level properties are consolidated into this specifier.
   * </p> 
   * @see TXMLObjectModel#setProperty(String,Object)
   */
  public static final String SPECIFIER;
  private static Class tsaxElementDefaultHandlerClass;

  static {
    tsaxElementDefaultHandlerClass = loadClass("com.zallador.tamino.db.api.objectModel.sax.TSAXElementDefaultHandler");
    SPECIFIER = tsaxElementDefaultHandlerClass.getName();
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
