package com.zallador.tamino.db.api.accessor;

/** 
 * This class describes the exceptions parts of the undefine command.
 */
public class TUndefineException extends TAccessorException {

    /**
     * Constructor with description string and parent exception.
     */
    public TUndefineException(String descr, Exception parent) {
        super(descr, parent);
    }
    
    /**
     * Constructor with parent exception.
     */
    public TUndefineException(Exception parent) {
        super(parent);
    }
    
    /**
     * Constructor with description string.
     */
    public TUndefineException(String descr) {
        super(descr);
    }
    
    /**
     * Constructor with TAccessFailureMessage.
     */
    public TUndefineException(TAccessFailureMessage failureMes) {
        super(failureMes);
    }

}
