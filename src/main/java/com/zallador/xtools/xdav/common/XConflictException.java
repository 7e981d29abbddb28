/*
 * Conflict subtype of XException with the usual message and cause constructors, extended by
 * XConcurrentModificationException.
 */
package com.zallador.xtools.xdav.common;

public class XConflictException extends XException {

    public XConflictException() {
        super();
    }

    public XConflictException(String msg) {
        super(msg);
    }

    public XConflictException(Exception ex) {
        super(ex);
    }

    public XConflictException(String msg, Exception ex) {
        super(msg, ex);
    }

}
