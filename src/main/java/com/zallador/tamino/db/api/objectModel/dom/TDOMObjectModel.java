/*
 * The DOM object model: documents and elements of org.w3c.dom, adapted by TDOMAdapter and read
 * from responses by TDOMInputStreamInterpreter. Built like TJDOMObjectModel.
 */
package com.zallador.tamino.db.api.objectModel.dom;

import com.zallador.tamino.db.api.objectModel.TXMLObjectModel;

public class TDOMObjectModel extends TXMLObjectModel {

  public static synchronized TXMLObjectModel getInstance() {
    if (m_instance == null) {
      m_instance = new TDOMObjectModel();
    }
    return m_instance;
  }

  protected TDOMObjectModel() {
    super(
        "DOM",
        loadClass("org.w3c.dom.Document"),
        loadClass("org.w3c.dom.Element"),
        loadClass("com.zallador.tamino.db.api.objectModel.dom.TDOMAdapter"),
        loadClass("com.zallador.tamino.db.api.response.dom.TDOMInputStreamInterpreter")
    );
  }

  private static TDOMObjectModel m_instance = null;

  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
