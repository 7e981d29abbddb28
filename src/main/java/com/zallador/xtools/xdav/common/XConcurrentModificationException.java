/*
 * Conflict exception that can carry the IDescriptors involved; the no-argument constructor leaves
 * it unset.
 */
package com.zallador.xtools.xdav.common;

public class XConcurrentModificationException extends XConflictException {
    private IDescriptors d; // will be null if not available

    public XConcurrentModificationException() {
        super();
    }

    public XConcurrentModificationException(String msg, IDescriptors d) {
        super(msg);
        this.d = d;
    }

    public IDescriptors getDescriptors() {
        return d;
    }

}
