/*
 * The XMLOutputter of TJDOMAdapter: JDOM's raw output format, with the encoding and its
 * declaration set through the setters the adapter calls.
 */
package com.zallador.tamino.db.api.objectModel.jdom;

import org.jdom.output.XMLOutputter;

public class TJDOMXMLOutputter extends XMLOutputter {

  public TJDOMXMLOutputter() {
    super();
  }

  public void setEncoding(String encoding) {
    setFormat(getFormat().setEncoding(encoding));
  }

  public void setOmitEncoding(boolean omitEncoding) {
    setFormat(getFormat().setOmitEncoding(omitEncoding));
  }
}
