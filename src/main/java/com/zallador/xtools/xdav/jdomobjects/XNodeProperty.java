/*
 * Converts one Slide NodeProperty into a nodeProperty element and back. The element carries the
 * name, namespace, type and protected flag as attributes, a datatype attribute naming the value's
 * class, and the value itself as text. Reading reverses each step. An instance built from an
 * element exposes the rebuilt property through getProperty, so it can also write it out again.
 */
package com.zallador.xtools.xdav.jdomobjects;

import java.text.ParseException;
import java.util.Date;

import org.apache.slide.content.NodeProperty;
import org.jdom.Element;

public class XNodeProperty extends XJdom {

  private NodeProperty prop;

  /* package */ XNodeProperty(NodeProperty prop) {
    this.prop = prop;
  }

  /* package */ XNodeProperty(Element elem) {
    jdomAspect = elem;
    if (elem != null) toSlide();
  }

  /* package */ Element getElement() {
    // Returns null only when the instance wraps a null property. An instance built from a non-null
    // element already has prop set by toSlide.
    if (prop == null) return null;

    Element elem;
    String type = null;
    String content = null;
    String elementName = E_NODE_PROPERTY;
    elem = new Element(elementName);
    elem.setAttribute(A_NAME, prop.getName());
    elem.setAttribute(A_NAMESPACE, prop.getNamespace());
    elem.setAttribute(A_TYPE, prop.getType());
    elem.setAttribute(A_PROTECTED, (prop.isProtected()) ? TRUE : FALSE);
    // Only String, Integer, Long, Boolean and Date values are supported. Any other class, and a
    // null value, falls through to the IllegalArgumentException below.
    Object o = prop.getValue();
    if (o instanceof String) {
      type = STRING;
      content = o.toString();
    } else if (o instanceof Integer) {
      type = INT;
      content = o.toString();
    } else if (o instanceof Long) {
      type = LONG;
      content = o.toString();
    } else if (o instanceof Boolean) {
      type = BOOLEAN;
      content = o.toString();
    } else if (o instanceof Date) {
      type = DATE;
      // The shared formatter is not thread-safe, so the format call is locked on it. The result is
      // 14 digits with no separators, for example year, month, day, hour, minute, second in that
      // order.
      synchronized (DATE_FORMATTER) {
        content = DATE_FORMATTER.format((Date)o);
      }
    } else {
      throw new IllegalArgumentException();
    }
    elem.setAttribute(A_DATATYPE, type);
    elem.setText(content);
    return elem;
  }

  /* package */ NodeProperty getProperty() {
    return prop;
  }

  private void toSlide() {
    String name = jdomAspect.getAttributeValue(A_NAME);
    String ns = jdomAspect.getAttributeValue(A_NAMESPACE);
    String type = jdomAspect.getAttributeValue(A_TYPE);
    // Any text other than exactly "true" makes the rebuilt property unprotected.
    boolean prot = jdomAspect.getAttributeValue(A_PROTECTED).equals(TRUE);
    String t = jdomAspect.getAttributeValue(A_DATATYPE);
    String val = jdomAspect.getText();
    Object o = null;
    // Text that is not a valid int or long makes the Integer or Long constructor throw
    // NumberFormatException. The Boolean constructor gives true only for "true" ignoring case. A
    // datatype matching none of the tags leaves the value null.
    if (t.equals(STRING)) {
      o = val;
    } else if (t.equals(INT)) {
      o = new Integer(val);
    } else if (t.equals(LONG)) {
      o = new Long(val);
    } else if (t.equals(BOOLEAN)) {
      o = new Boolean((val));
    } else if (t.equals(DATE)) {
      try {
        synchronized (DATE_FORMATTER) {
          o = DATE_FORMATTER.parse(val);
        }
      } catch (ParseException e) {
        e.printStackTrace();
        throw new IllegalStateException();
      }
    }
    prop = new NodeProperty(name, o, ns, type, prot);
  }
}
