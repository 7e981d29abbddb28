/*
 * Pairs a JDOM Document with its descriptorsId on top of the uri and state from IDesc. The id is
 * set once from outside to match the uri, rather than taken from an IDescriptors object.
 */
package com.zallador.xtools.xdav.common;

import org.jdom.Document;

public interface IDescriptorsDocument extends IDesc {
  
  /**
   * @return Document
   */
  public Document getDocument();
  
  /**
   * @return String - descriptorsId assigend to this IDescriptorsDocument 
   */
  public String getDescriptorsId();
  
  /**
   * Sets the descriptorsId of this IDescriptorsDocument. Only possible if descriptorsId is 
   * null. Is left to be set by uri and not by optained IDescriptors object, because
   * of IDescriptors is designed to only have state managent and Document always
   * must be set up according to URI.
   * 
   * It must be set explicitly for setting it according to uri slash descriptorsId matching.
   * Alternatively constructor could have an additional descriptorsId.
   * 
   * @param descriptorsId to be set.
   */
  public void setDescriptorsId(String descriptorsId);
}
