/*
 * Named object for the SoftCache unit test; toString returns the constructor's name and finalize
 * does nothing.
 */
package com.zallador.xtools.xdav.util;

/**
 * This is a mock object for the SoftCache unit test.
 * 
 */
class SoftCacheTestObject {
    
    private String name;
    
    public SoftCacheTestObject(String name){
        this.name = name;
    }
    
    public void finalize() throws Throwable{
    }
    
    public String toString(){
        return name;
    }
}
