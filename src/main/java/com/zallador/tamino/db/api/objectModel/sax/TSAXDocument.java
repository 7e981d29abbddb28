package com.zallador.tamino.db.api.objectModel.sax;

import java.io.Writer;

/**
 * This is a specific interface to bring SAX document implementation instances under the adapter to the 
 * Tamino API. Any SAX based implementation of an XML document (e.g. a native SAX or a W3C DOM based 
 * document) may implement this SAX document interface to become usable with the Tamino XML Server SAX 
 * interfaces.
 */
public interface TSAXDocument 
{
  /**
   * Delivers access (for later processing) to the underlying XML document's root {@link TSAXElement}.
   * @return 
   *         Returns the SAX element instance representing the overall document.
   */
  TSAXElement getRootElement();

  /**
   * Writes this {@link TSAXDocument} to the given <code>characters</code> character stream.
   * @param characters 
   *        The character stream to write documents contents to.
   */
  void writeTo(Writer characters);


}
