/*
 * Converts a Slide ObjectNode into an objectNode element and back. The element records the node's
 * kind (subject, action or link) and two lists of uriRef entries, one for children and one for
 * links. The node's own uri is not written, so it must be passed in when reading. Reading collects
 * the uriRef values into Vectors and constructs the node class that the kind names.
 */
package com.zallador.xtools.xdav.jdomobjects;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.slide.structure.ActionNode;
import org.apache.slide.structure.LinkNode;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.SubjectNode;
import org.jdom.Attribute;
import org.jdom.Element;

public class XObjectNode extends XJdom {

  private ObjectNode node;
  private String uri;

  /* package */ XObjectNode(ObjectNode node) {
    this.node = node;
  }

  /* package */ XObjectNode(Element elem, String uri) {
    jdomAspect = elem;
    this.uri = uri;
    if (jdomAspect != null) toSlide();
  }

  /* package */ Element getElement() {
    if (node == null) return null;

    Element elem = null;
    String kind = null;
    // Only these three node classes map to a kind. A node of any other class throws
    // IllegalStateException, so it cannot be written.
    if (node instanceof SubjectNode) {
      kind = "subject";
    } else if (node instanceof ActionNode) {
      kind = "action";
    } else if (node instanceof LinkNode) {
      kind = "link";
    } else {
      throw new IllegalStateException();
    }
    elem = new Element(E_OBJECT_NODE);
    elem.setAttribute(A_KIND, kind);
    Element children = new Element(E_CHILDREN);
    setUriRefs(children, E_CHILD_NODE, node.enumerateChildren());
    Element links = new Element(E_LINKS);
    // Links are written with the same childNode element name as children. The two lists are told
    // apart only by their parent element, children or links.
    setUriRefs(links, E_CHILD_NODE, node.enumerateLinks());
    elem.addContent(children);
    elem.addContent(links);
    return elem;
  }

  ObjectNode getObjectNode() {
    return node;
  }

  private void toSlide() {
    Vector children = new Vector();
    Vector links = new Vector();
    String kind = jdomAspect.getAttributeValue(A_KIND);
    Element ch = jdomAspect.getChild(E_CHILDREN);
    // Takes every child element whatever its name and keeps its uriRef value. A child without that
    // attribute adds null to the Vector.
    List l = ch.getChildren();
    for (Iterator iter = l.iterator(); iter.hasNext();) {
      Element e = (Element)iter.next();
      children.add(e.getAttributeValue(A_URIREF));
    }
    Element lks = jdomAspect.getChild(E_LINKS);
    l = lks.getChildren();
    for (Iterator iter = l.iterator(); iter.hasNext();) {
      Element e = (Element)iter.next();
      links.add(e.getAttributeValue(A_URIREF));
    }
    // The kind must exactly match one of the strings written by getElement. Any other value,
    // including one that differs only in case, throws IllegalStateException.
    if (kind.equals("subject")) {
      node = new SubjectNode(uri, children, links);
    } else if (kind.equals("link")) {
      node = new LinkNode(uri, children, links);
    } else if (kind.equals("action")) {
      node = new ActionNode(uri, children, links);
    } else {
      throw new IllegalStateException();
    }
  }

  /**
   * Appends one objectName element per uri, in enumeration order, each carrying the uri in a
   * uriRef attribute. An empty enumeration leaves parent empty, which reads back as an empty
   * Vector.
   */
  private void setUriRefs(Element parent, String objectName, Enumeration uris) {
    while (uris.hasMoreElements()) {
      String a = (String)uris.nextElement();
      Attribute uriRef = new Attribute(A_URIREF, a);
      Element child = new Element(objectName);
      child.setAttribute(uriRef);
      parent.addContent(child);
    }
  }
}
