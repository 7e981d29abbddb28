/*
 * Exception raised when a response stream cannot be interpreted; its constructors pass a message,
 * a cause or both straight to TException.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.common.TException;

/**
 * Indicates abnormal behaviour during parsing of the response.
 */
public class TStreamInterpretException extends TException {


   // Class constructors
   // -----------------------------------------------

   /**
    * The two-argument constructor of this class.
    *
    * @see TException (String, Exception)
    */
   public TStreamInterpretException(String s, Exception e) {
      super(s, e);
   }


   public TStreamInterpretException(Exception e) {
      super(e);
   }

   public TStreamInterpretException(String s) {
      super(s);
   }
}
