package com.zallador.tamino.db.api.connection;

/**
 * Thrown when error occurs during update of current transaction mode.
 * This kind of exception encapsulates an application internal exceptions, e.g. caused by protocol problems.
 * This exception is a state changing exception.<br>
 * <i>class intended for internal use only!</i>
 */
public class TTransactionModeUpdateException extends TTransactionModeException
{
  /**
   * Creates a new transaction mode update exception instance.
   * @param msg the exception message 
   * @param e the cause exception
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionModeUpdateException (String msg, Exception e)
  {
    super (msg, e);
  }
  
  /**
   * Creates a new transaction mode update exception instance.
   * @param e the cause exception
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionModeUpdateException (Exception e)
  {
    super (e);
  }
  
  /**
   * Creates a new transaction mode update exception instance.
   * @param msg the exception message 
   * <br><i>intended for internal use only!</i>
   */
  public TTransactionModeUpdateException (String msg)
  {
    super (msg);
  }
}
