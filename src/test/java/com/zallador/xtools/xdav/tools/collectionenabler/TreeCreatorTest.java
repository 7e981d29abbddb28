/*
 * Checks TreeCreator.createTree by recording what its two callbacks receive. Each created
 * collection path goes into a set, and each placed document goes into a map from URI to content
 * id. The tests then rebuild the parent links from the paths to check the tree's shape and bounds.
 */
package com.zallador.xtools.xdav.tools.collectionenabler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class TreeCreatorTest {

    private final Set<String> collections = new HashSet<>();
    private final Map<String, String> documents = new HashMap<>();

    /**
     * Builds the ids 1@book to N@book. Going by the assertions, maxCollections bounds the
     * subcollections per collection and maxDocuments bounds the documents per leaf.
     */
    private void createTree(int documentCount, int maxCollections, int maxDocuments) {
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= documentCount; i++) {
            ids.add(i + "@book");
        }
        TreeCreator.createTree("/store", ids, maxCollections, collections::add,
            (contentId, uri) -> documents.put(uri, (String) contentId), maxDocuments);
    }

    /**
     * Drops the last path segment, so /store/Collection_1/Document_1 gives /store/Collection_1.
     */
    private static String parent(String uri) {
        return uri.substring(0, uri.lastIndexOf('/'));
    }

    @Test
    public void everyIdLiesOnceInALeafWithinTheBounds() {
        // 95 ids in leaves of at most 4 need 24 leaves. With at most 3 children each, two levels
        // give only 9 leaves while three give 27, so the first document sits three collections
        // below /store.
        createTree(95, 3, 4);
        // 95 distinct ids and 95 URIs show that no id was placed twice and no URI was reused.
        assertEquals(95, new HashSet<>(documents.values()).size());
        assertEquals(95, documents.size());
        Map<String, Integer> children = new HashMap<>();
        for (String collection : collections) {
            assertTrue(collection, collection.equals("/store") || collections.contains(parent(collection)) || parent(collection).equals("/store"));
            children.merge(parent(collection), 1, Integer::sum);
        }
        Map<String, Integer> leaves = new HashMap<>();
        for (String document : documents.keySet()) {
            assertTrue(collections.contains(parent(document)));
            leaves.merge(parent(document), 1, Integer::sum);
        }
        for (String leaf : leaves.keySet()) {
            // A collection that holds documents must have no subcollections and at most 4
            // documents.
            assertTrue(leaf + " is no leaf", !children.containsKey(leaf));
            assertTrue(leaves.get(leaf) <= 4);
        }
        for (int count : children.values()) {
            assertTrue(count <= 3);
        }
        assertTrue(documents.containsKey("/store/Collection_1/Collection_1/Collection_1/Document_1"));
    }

    @Test
    public void fewDocumentsNeedOneLeaf() {
        createTree(3, 10, 100);
        // 3 documents fit into one leaf of 100, so exactly one collection is reported and it is
        // the documents' parent.
        assertEquals(collections.toString(), 1, collections.size());
        assertEquals("/store/Collection_1", parent(documents.keySet().iterator().next()));
    }
}
