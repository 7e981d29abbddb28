/*
 * Converts a Slide NodeRevisionDescriptor into a descriptor element and back. The element holds
 * the revision number and branch name as attributes, a propertyList of nodeProperty elements
 * produced by XNodeProperty, and a labels list with one label element per label string. The static
 * helpers find an element in a list by revision number, and can also rebuild the matching
 * descriptor from it.
 */
package com.zallador.xtools.xdav.jdomobjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.slide.content.NodeProperty;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionNumber;
import org.jdom.Element;

public class XNodeRevisionDescriptor extends XJdom {

  private NodeRevisionDescriptor rd;

  XNodeRevisionDescriptor(NodeRevisionDescriptor rd) {
    this.rd = rd;
  }

  XNodeRevisionDescriptor(Element elem) {
    jdomAspect = elem;
    if (jdomAspect != null) toSlide();
  }

  Element getElement() {
    if (rd == null) return null;
    Element elem = null;
    String elementName = E_REVISION_DESCRIPTOR;
    elem = new Element(elementName);
    // The toString form written here is what toSlide passes to the NodeRevisionNumber String
    // constructor.
    elem.setAttribute(A_REVISION_NUMBER, rd.getRevisionNumber().toString());
    elem.setAttribute(A_BRANCH_NAME, rd.getBranchName());
    // propertyList and labels are always added, even when empty, because toSlide calls getChild on
    // both and uses the result directly.
    Element pl = new Element(E_PROPERTY_LIST);
    elem.addContent(pl);
    Enumeration e = rd.enumerateProperties();
    while (e.hasMoreElements()) {
      NodeProperty np = (NodeProperty)e.nextElement();
      pl.addContent(new XNodeProperty(np).getElement());
    }
    Element labels = new Element(E_LABELS);
    elem.addContent(labels);
    e = rd.enumerateLabels();
    while (e.hasMoreElements()) {
      String s = (String)e.nextElement();
      Element label = new Element(E_LABEL);
      label.setText(s);
      labels.addContent(label);
    }
    return elem;
  }

  NodeRevisionDescriptor getDescriptor() {
    return rd;
  }

  /**
   * Scans linearly and returns the first element whose revisionNumber attribute equals the given
   * text, or null if none does. Every entry must be an Element carrying that attribute. The
   * comparison is on strings, so "1.10" never matches "1.1".
   */
  public static Element getElement(List list, String revisionNumber) {
    List l = list;
    Element found = null;
    for (Iterator iter = l.iterator(); iter.hasNext();) {
      Element elem = (Element)iter.next();
      String s = elem.getAttributeValue(A_REVISION_NUMBER);
      if (s.equals(revisionNumber)) {
        found = elem;
        break;
      }
    }
    return found;
  }

  /**
   * Returns null when no element matches, rather than a wrapper around a null element.
   */
  public static XNodeRevisionDescriptor getXElement(List list, String revisionNumber) {
    Element elem = getElement(list, revisionNumber);
    if (elem == null) return null;
    return new XNodeRevisionDescriptor(elem);
  }

  private void toSlide() {
    NodeRevisionNumber n;
    String rev = jdomAspect.getAttributeValue(A_REVISION_NUMBER);
    n = new NodeRevisionNumber(rev);
    String branchName = jdomAspect.getAttributeValue(A_BRANCH_NAME);
    Element ls = jdomAspect.getChild(E_LABELS);
    // getMixedContent can also return text nodes. The cast below therefore relies on labels
    // holding only label elements.
    List l = ls.getContent();
    Vector labels = new Vector(l.size());
    for (Iterator iter = l.iterator(); iter.hasNext();) {
      Element elem = (Element)iter.next();
      labels.add(elem.getText());
    }
    Element nps = jdomAspect.getChild(E_PROPERTY_LIST);
    List nodeProperties = nps.getContent();
    // The table starts empty, sized to the property count. Each property is then read through
    // XNodeProperty and added with setProperty after the descriptor exists.
    Hashtable properties = new Hashtable(nodeProperties.size());
    rd = new NodeRevisionDescriptor(n, branchName, labels, properties);
    for (Iterator iter = nodeProperties.iterator(); iter.hasNext();) {
      Element elem = (Element)iter.next();
      NodeProperty prop = new XNodeProperty(elem).getProperty();
      rd.setProperty(prop);
    }
  }
}
