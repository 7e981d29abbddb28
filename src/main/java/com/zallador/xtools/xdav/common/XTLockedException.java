/*
 * Conflict exception that carries the IDescriptors whose content was found T-locked, so a handler
 * can inspect that entry through getDescriptors; the no-argument constructor leaves it null.
 */
package com.zallador.xtools.xdav.common;

public class XTLockedException extends XConflictException {
    
    private IDescriptors d;
        
    /**
     * Create a XTLockedException that does not chain a nested exception.
     */
    public XTLockedException() {
    }

    /**
     * Create a XTLockedException that does not chain a nested exception.
     *
     * @param msg a message for this exception.
     * @param d the descriptors whose contents was T-Locked
     */
    public XTLockedException(String msg, IDescriptors d) {
        super(msg);
        this.d = d;
    }
    
    public IDescriptors getDescriptors() {
        return d;
    }
    
}
