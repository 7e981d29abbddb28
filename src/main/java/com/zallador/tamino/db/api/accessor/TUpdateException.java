package com.zallador.tamino.db.api.accessor;

/** 
 * This class describes the exceptions parts of an update access.
 */
public class TUpdateException extends TAccessorException {

    /**
     * Constructor with description string and parent exception.
     */
    public TUpdateException(String descr, Exception parent) {
        super(descr, parent);
    }
    
    /**
     * Constructor with parent exception.
     */
    public TUpdateException(Exception parent) {
        super(parent);
    }
    
    /**
     * Constructor with description string.
     */
    public TUpdateException(String descr) {
        super(descr);
    }
    
    /**
     * Constructor with TAccessFailureMessage.
     */
    public TUpdateException(TAccessFailureMessage failureMes) {
        super(failureMes);
    }

}
