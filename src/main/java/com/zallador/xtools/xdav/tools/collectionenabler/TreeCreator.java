/*
 * Spreads content ids over a balanced tree of collections under a root uri. Documents lie only in
 * the leaf collections, at most maxDocumentsInLeafCollection in each, and no collection holds more
 * than maxCollectionsInCollection collections. The collections are made through the
 * IBranchCreator, the documents through the INodeCreator.
 */
package com.zallador.xtools.xdav.tools.collectionenabler;

import com.zallador.xtools.xdav.datastore.XContentId;

import java.util.List;

public class TreeCreator {

  public static void createTree(String rootUri, List contentIds, int maxCollectionsInCollection,
      IBranchCreator branchCreator, INodeCreator nodeCreator, int maxDocumentsInLeafCollection) {
    // the documents a collection on the level below the root can hold
    long capacity = maxDocumentsInLeafCollection;
    while (capacity * maxCollectionsInCollection < contentIds.size()) {
      capacity *= maxCollectionsInCollection;
    }
    createBranch(rootUri, contentIds, capacity, maxCollectionsInCollection, branchCreator, nodeCreator,
        maxDocumentsInLeafCollection);
  }

  /**
   * Parts the ids evenly among as few collections below uri as can hold them, each able to hold
   * capacity documents.
   */
  private static void createBranch(String uri, List contentIds, long capacity, int maxCollectionsInCollection,
      IBranchCreator branchCreator, INodeCreator nodeCreator, int maxDocumentsInLeafCollection) {
    int collections = (int) ((contentIds.size() + capacity - 1) / capacity);
    int start = 0;
    for (int i = 0; i < collections; i++) {
      int end = start + (contentIds.size() - start) / (collections - i);
      String collectionUri = uri + "/Collection_" + (i + 1);
      List part = contentIds.subList(start, end);
      branchCreator.branchCreator(collectionUri);
      if (capacity <= maxDocumentsInLeafCollection) {
        for (int k = 0; k < part.size(); k++) {
          nodeCreator.createResource(part.get(k), collectionUri + "/Document_" + new XContentId(String.valueOf(part.get(k))).getId());
        }
      }
      else {
        createBranch(collectionUri, part, capacity / maxCollectionsInCollection, maxCollectionsInCollection,
            branchCreator, nodeCreator, maxDocumentsInLeafCollection);
      }
      start = end;
    }
  }
}
