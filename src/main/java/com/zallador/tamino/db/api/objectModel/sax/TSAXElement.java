package com.zallador.tamino.db.api.objectModel.sax;

import java.io.Writer;

/**
 * This is a specific interface to bring SAX based element implementation instances under the adapter
 * to the Tamino API. Any SAX based implementation of a XML element (e.g. a native SAX or a W3C DOM 
 * based document) may implement this TSAXElement interface to become usable with the Tamino XML 
 * Server SAX interfaces.
 */
public interface TSAXElement 
{
  /**
   * Set the docname for the Tamino document that represents this {@link TSAXAdapter}.
   * @param docname 
   *        The docname to set.
   */
  void setDocname(String docname);

  /**
   * Set the Id of the Tamino document represented by this {@link TSAXAdapter}.
   * @param id 
   *        The id to set.
   */
  void setId(String id);

  /**
   * Gets the Tamino DTD name using which the current document has been stored.
   * @return The DTD name of the current document.
   */
  String getDoctype();
  
  /**
   * Gets the Tamino document name of the document currently represented by this XML object.
   * @return A string that contains the document name of the current document.
   */
  String getDocname();
  
  /**
   * Gets the Tamino ID of the represented document.
   * @return A string that contains the Tamino ID of the represented document.
   */
  String getId();

  /**
   * Writes this {@link TSAXElement} to the given <code>characters</code> character stream.
   * @param characters 
   *        The character stream to write this element representation to.
   */
  void writeTo(Writer characters);

}
