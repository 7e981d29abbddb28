/*
 * Connection exception for a failed close. TConnectionImpl.close wraps any exception from
 * switching the mode or closing the invocation in it.
 */
package com.zallador.tamino.db.api.connection;

public class TConnectionCloseException 
  extends TConnectionException 
{
  public TConnectionCloseException(String msg, Exception nestedException) {
    super(msg,nestedException);
  }
  
  public TConnectionCloseException(Exception nestedException) {
    super(nestedException);
  }
  
  public TConnectionCloseException(String msg) {
    super(msg);
  }
}
