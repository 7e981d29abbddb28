/*
 * Marks the per-transaction descriptor cache as an ICache with the same uri-keyed operations,
 * adding only a capacity constant.
 */
package com.zallador.xtools.xdav.common;

/**
 * Deltacache for descriptors. Contains only these descriptors it was filled with and the handles modifications of these descriptors. Handles
 * only objects of IDescriptors class. In MtlProcessing a deltacache is used to handle the difference between the state of descriptors in the
 * global cache and those used in an method.
 * 
 * 
 */
public interface IDeltaCache extends ICache {

    int INITIAL_CAPACITY = 11;

}
