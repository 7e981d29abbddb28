/*
 * Contract for creating the collection descriptors that make up one URI path.
 */
package com.zallador.xtools.xdav.tools.collectionenabler;

public interface IBranchCreator {

  /**
   * Creates node entry descriptors for the supplied URI.
   * @param uri      Node URI.
   */
  public void branchCreator(String uri);

  
}
