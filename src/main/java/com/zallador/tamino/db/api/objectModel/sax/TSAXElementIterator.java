package com.zallador.tamino.db.api.objectModel.sax;

import com.zallador.tamino.db.api.objectModel.TIteratorException;
import com.zallador.tamino.db.api.objectModel.TNoSuchXMLObjectException;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;

/**
 * Footnote: This is just a sample of how to use the XML Object Model mechanism with a specific object model.
 * Provide an arbitrary DOM for this purpose. (This sample is based on JDOM.)
 * This would typically define some element iterator.
 */
public class TSAXElementIterator
{
  public TSAXElementIterator(final TXMLObjectIterator xmlObjectIterator)
  {
    this.xmlObjectIterator = xmlObjectIterator;
  }

  public boolean hasNext()
  {
    return this.xmlObjectIterator.hasNext();
  }

  public org.jdom.Element next() throws TNoSuchXMLObjectException, TIteratorException
  {
    final TXMLObject xmlObject = this.xmlObjectIterator.next();
    return (org.jdom.Element) xmlObject.getElement();
  }

  private TXMLObjectIterator xmlObjectIterator = null;
}
