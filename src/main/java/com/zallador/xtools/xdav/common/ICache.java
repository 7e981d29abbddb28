/*
 * Defines a cache of IDescriptors keyed by uri, with lookup, listing, a membership test, single
 * and bulk insertion, and removal of one or all entries. XCache keys each inserted entry by its
 * getUri value.
 */
package com.zallador.xtools.xdav.common;

import java.util.Collection;

public interface ICache {

    /**
     * @param uri
     * @return IDescriptors
     */
    IDescriptors get(String uri);

    /**
     * @return Collection
     */
    Collection getAll();

    /**
     * @param uri
     * @return boolean, true if the cache contains an element for the given uri
     */
    boolean contains(String uri);

    /**
     * add descriptor to cache
     * 
     * @param descriptors
     */
    void add(IDescriptors descriptors);

    /**
     * add several descriptors
     * 
     * @param descriptors
     */
    void addAll(Collection descriptors);

    /**
     * @param uri
     * @return IDescriptors, null if uri was not contained in this cache
     */
    IDescriptors remove(String uri);

    /**
     * remove all elements
     */
    void removeAll();
}
