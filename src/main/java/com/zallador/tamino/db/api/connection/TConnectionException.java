/*
 * Checked base for connection failures that inherits TException's nested-exception handling. The
 * close and not-available subclasses only forward to these constructors.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.common.TException;

public class TConnectionException 
  extends TException 
{
  public TConnectionException(String msg, Exception nestedException) {
    super(msg,nestedException);
  }
  
  public TConnectionException(Exception nestedException) {
    super(nestedException);
  }
  
  public TConnectionException(String msg) {
    super(msg);
  }
}
