/*
 * Marks an operation as forbidden; each constructor simply passes on to XException, so logging,
 * wrapping and messages work the same.
 */
package com.zallador.xtools.xdav.common;

public class XForbiddenException extends XException {
    public XForbiddenException() {
        super();
    }

    public XForbiddenException(String msg) {
        super(msg);
    }
    
    public XForbiddenException(Exception e) {
    	super(e);
    }
    
    public XForbiddenException(String msg, Exception e) {
    	super(msg,e);
    }
    
}
