/*
 * Registers JDOM as an object model through a lazily created singleton. It hands the superclass
 * the JDOM document and element classes, the adapter class and the response interpreter class. All
 * four are looked up by name, so a missing JDOM library shows up as NoClassDefFoundError when the
 * model is first created.
 */
package com.zallador.tamino.db.api.objectModel.jdom;

import com.zallador.tamino.db.api.objectModel.TXMLObjectModel;

public class TJDOMObjectModel extends TXMLObjectModel {

  /**
   * Acquires the object model instance.
   *
   * @return The singleton instance of this class.
   */
  public static synchronized TXMLObjectModel getInstance() {
    // getInstance is synchronized, so concurrent first calls create only one instance.
    if (m_instance == null) {
      m_instance = new TJDOMObjectModel();
    }
    return m_instance;
  }

  /**
   * Protected ctor. Called from getInstance.
   */
  protected TJDOMObjectModel() {
    // Each class is loaded only while its static cache is null and is stored there, so later
    // constructions reuse the cached Class objects.
    super(
        "JDOM",
        documentClass != null ? documentClass
            : (documentClass = loadClass("org.jdom.Document")),
        elementClass != null ? elementClass
            : (elementClass = loadClass("org.jdom.Element")),
        adapterClass == null ?
          (adapterClass = loadClass("com.zallador.tamino.db.api.objectModel.jdom.TJDOMAdapter"))
          : adapterClass,
        interpreterClass == null ?
          (interpreterClass = loadClass("com.zallador.tamino.db.api.response.jdom.TJDOMInputStreamInterpreter"))
          : interpreterClass
    );
  }

  /**
   * The singleton instance of this class.
   */
  private static TJDOMObjectModel m_instance = null;

  /* Cached class objects of the JDOM object model classes */
  static Class documentClass = null;
  static Class elementClass = null;
  static Class adapterClass = null;
  static Class interpreterClass = null;

  /**
   * Loads the class with the given name, turning a missing class into a NoClassDefFoundError.
   */
  static Class loadClass(String s) {
    try {
      // Class.forName also initializes the class, so loading happens here rather than at first
      // use.
      return Class.forName(s);
    }
    catch (ClassNotFoundException ex) {
      // Turns the checked ClassNotFoundException into an Error so it can escape the constructor's
      // super call; the message is kept.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


}
