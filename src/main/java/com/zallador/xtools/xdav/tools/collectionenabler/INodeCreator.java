/*
 * Contract for creating a WebDAV document node from a content id and linking that node into its
 * parent collection.
 */
package com.zallador.xtools.xdav.tools.collectionenabler;

public interface INodeCreator {

  /**
   * Creates node entry descriptors for newly created content and updates the
   * parent collection with the new child node.
   * @param contentId  Content Id of the associated document.
   * @param uri        URI of the new WebDAV document.
   */
  public void createResource(Object contentId, String uri);

  
}
