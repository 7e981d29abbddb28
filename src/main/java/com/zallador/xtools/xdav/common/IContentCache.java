/*
 * Defines a cache of IContent items keyed by string, with an initialize step, lookup, listing, a
 * membership test, single and bulk insertion, and removal of one or all entries.
 */
package com.zallador.xtools.xdav.common;

import java.util.Collection;

public interface IContentCache {

    /**
     * Interface constant, implicitly public static final, readable by every implementation.
     */
    int INITIAL_CAPACITY = 11;

    /**
     * Initialize cache
     */
    void initialize();

    /**
     * @param key
     * @return IContent that belongs to key
     */
    IContent get(String key);

    /**
     * @return Collection with all IContent elements in the cache
     */
    Collection getAll();

    /**
     * @param key
     * @return true if cache contains IContent for the given key, else false
     */
    boolean contains(String key);

    /**
     * @param c
     * 
     * add IContent to this cache
     */
    void add(IContent c);

    /**
     * @param contents
     * 
     * add a collection of IContent elements to this cache
     */
    void addAll(Collection contents);

    /**
     * @param key
     * @return IContent if removal was successful, null else
     */
    IContent remove(String key);

    /**
     * remove all elements
     */
    void removeAll();

}
