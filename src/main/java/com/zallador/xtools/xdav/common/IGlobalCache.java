/*
 * Adds an initialize step and a capacity constant to the uri-keyed ICache operations.
 */
package com.zallador.xtools.xdav.common;

/**
 * Contains all descriptors as set of IDescriptors objects for all threads using 
 * one instance of MtlStore. Is a set of IDescriptors.
 * Resync strategy:
 * - delete stuff from mtlProcessingstore -> get descriptorsDocument when used
 * - create new stuff in mtlProcessingStore -> put in own transaction -> use in globalCache
 *    before commit. 
 * 
 * 
 */
public interface IGlobalCache extends ICache {
  
  int INITIAL_CAPACITY = 11;
  
  public void initialize();
  
}
