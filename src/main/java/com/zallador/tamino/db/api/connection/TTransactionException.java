package com.zallador.tamino.db.api.connection;

/**
 * Thrown when a transaction cannot be performed.
 * <br>
 * <i>class intended for internal use only!</i>
 */
public class TTransactionException extends TConnectionException
{
  /**
   * Creates a new transaction exception instance.
   * @param msg the exception message 
   * @param e the cause exception
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionException (String msg, Exception e)
  {
    super (msg, e);
  }
  
  /**
   * Creates a new transaction exception instance.
   * @param e the cause exception
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionException (Exception e)
  {
    super (e);
  }
  
  /**
   * Creates a new transaction exception instance.
   * @param msg the exception message 
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionException (String msg)
  {
    super (msg);
  }
}
