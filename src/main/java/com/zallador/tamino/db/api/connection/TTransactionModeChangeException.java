package com.zallador.tamino.db.api.connection;

/**
 * Thrown when the current transaction mode cannot be changed.
 * This kind of exception encapsulates an application internal exceptions, e.g. caused by protocol problems.
 * This exception is a state changing exception.<br>
 * <i>class intended for internal use only!</i>
 */
public class TTransactionModeChangeException extends TTransactionModeException
{   
  /**
   * Creates a new transaction mode change exception instance.
   * @param msg the exception message 
   * @param e the cause exception
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionModeChangeException (String msg, Exception e)
  {
    super (msg, e);
  }
  
  /**
   * Creates a new transaction mode change exception instance.
   * @param e the cause exception
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionModeChangeException (Exception e)
  {
    super (e);
  }
  
  /**
   * Creates a new transaction mode change exception instance.
   * @param msg the exception message 
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionModeChangeException (String msg)
  {
    super (msg);
  }
}
