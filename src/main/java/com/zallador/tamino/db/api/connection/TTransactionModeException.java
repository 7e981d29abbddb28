package com.zallador.tamino.db.api.connection;

/**
 * Thrown when an error occurs related to the current transaction mode, e.g. cannot be updated etc..
 * This kind of exception encapsulates an application internal exceptions, e.g. caused by protocol problems.
 */
public class TTransactionModeException extends TTransactionException
{
  /**
   * Creates a new transaction mode exception instance.
   * @param msg the exception message 
   * @param e the cause exception
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionModeException (String msg, Exception e)
  {
    super (msg, e);
  }
  
  /**
   * Creates a new transaction mode exception instance.
   * @param e the cause exception
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionModeException (Exception e)
  {
    super (e);
  }
  
  /**
   * Creates a new transaction mode exception instance.
   * @param msg the exception message 
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionModeException (String msg)
  {
    super (msg);
  }
}
