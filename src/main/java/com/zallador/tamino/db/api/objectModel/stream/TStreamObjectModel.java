/*
 * The stream object model: XML documents kept as their character stream, adapted by
 * TStreamAdapter and read from responses by TStreamInputStreamInterpreter.
 */
package com.zallador.tamino.db.api.objectModel.stream;

import com.zallador.tamino.db.api.objectModel.TXMLObjectModel;

public class TStreamObjectModel extends TXMLObjectModel {

  public static synchronized TXMLObjectModel getInstance() {
    if (m_instance == null) {
      m_instance = new TStreamObjectModel();
    }
    return m_instance;
  }

  protected TStreamObjectModel() {
    super(
        "Stream",
        loadClass("org.xml.sax.InputSource"),
        null,
        loadClass("com.zallador.tamino.db.api.objectModel.stream.TStreamAdapter"),
        loadClass("com.zallador.tamino.db.api.response.stream.TStreamInputStreamInterpreter")
    );
  }

  private static TStreamObjectModel m_instance = null;

  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
