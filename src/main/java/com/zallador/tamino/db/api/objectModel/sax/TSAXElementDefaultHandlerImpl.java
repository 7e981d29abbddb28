package com.zallador.tamino.db.api.objectModel.sax;

import com.zallador.tamino.db.api.common.TTrace;

import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Support class providing basic support for element-level SAX event treatment.
 * <p>
 * This (sample) implementation traces the transmission of XML information.
 * </p>
 */
public class TSAXElementDefaultHandlerImpl extends TSAXElementDefaultHandler
{
  /* (non-JavaDoc)
   * @see com.zallador.tamino.db.api.objectModel.sax.TSAXElementDefaultHandler#getFirstElement()
   */
  public TSAXElement getFirstElement()
  {
    // Set your implementation to deliver an instance of com.zallador.tamino.db.api.objectModel.sax.TSAXElement here !
    return null;
  }

  /* (non-JavaDoc)
   * @see com.zallador.tamino.db.api.objectModel.sax.TSAXElementDefaultHandler#getElementIterator()
   */
  public Iterator getElementIterator()
  {
    // Set your implementation to deliver an iterator over com.zallador.tamino.db.api.objectModel.sax.TSAXElement instances here 
    // (in case multiple amounts of elements are to be delivered) !
    return null;
  }

  /* (non-JavaDoc)
   * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,java.lang.String,java.lang.String,org.xml.sax.Attributes)
   */
  public void startElement(final String uri, final String localname, final String name, final Attributes attributes)
      throws SAXException
  {
    if (!this.hasStarted)
    {
      TTrace.trace(this, "Element specific event handling has started...");
      this.hasStarted = true; 
    }

    final StringBuffer tag = new StringBuffer("<" + name);
    for (int i = 0; i < attributes.getLength(); i++)
    {
      tag.append(" " + attributes.getQName(i) + "=\"" + attributes.getValue(i) + "\"");
    }
    tag.append(">");
    TTrace.trace(tag.toString());
  }

  /* (non-JavaDoc)
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,java.lang.String,java.lang.String)
   */
  public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException
  {
    TTrace.trace("</" + qName + ">");
  }

  /* (non-JavaDoc)
   * @see org.xml.sax.helpers.DefaultHandler#characters(char[],int,int)
   */
  public void characters(final char[] ch, final int start, final int length)
    throws SAXException
  {
    TTrace.trace(new String(ch, start, length));
  }

  /**
   * Signal, whether <i>(tracing based)</i> SAX parser handling has been started already or still has to be initialized.
   */
  private boolean hasStarted = false;

}
