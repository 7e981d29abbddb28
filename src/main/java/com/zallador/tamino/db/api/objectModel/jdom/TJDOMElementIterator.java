/*
 * Adapts a TXMLObjectIterator so callers receive JDOM elements instead of XML objects. Each call
 * forwards to the wrapped iterator, so the two always advance together.
 */
package com.zallador.tamino.db.api.objectModel.jdom;

import com.zallador.tamino.db.api.objectModel.TIteratorException;
import com.zallador.tamino.db.api.objectModel.TNoSuchXMLObjectException;
import com.zallador.tamino.db.api.objectModel.TXMLObjectIterator;

import org.jdom.Element;

/**
 * Iterator for JDOM elements.
 */
public class TJDOMElementIterator {

  /** Ctor. */
  public TJDOMElementIterator(TXMLObjectIterator iterator) {
    // Stored as given; every method delegates to it.
    m_xmlObjectIterator = iterator;
  }

  /**
   * Returns true, if the iteration has more elements.
   *
   * @return true, if iteration has more elements, false otherwise.
   * @see java.util.Iterator#hasNext()
   */
  public boolean hasNext() {
    return m_xmlObjectIterator.hasNext();
  }

  /**
   * Returns the next element in the iteration.
   *
   * @return the next JDOM element in the iteration.
   * @see java.util.Iterator#next()
   * @throws TIteratorException is thrown if an exception occurs while retrieving the next element.
   * @throws TNoSuchXMLObjectException is thrown if no more elements are in the iteration.
   */
  public Element next() throws TNoSuchXMLObjectException, TIteratorException {
    // Casts the object's getElement() result to Element, so it works only for objects of the JDOM
    // model. An object whose element is null yields null.
    return (Element)m_xmlObjectIterator.next().getElement();
  }

  /** Underlying xml object iterator. */
  private TXMLObjectIterator m_xmlObjectIterator = null;
}
