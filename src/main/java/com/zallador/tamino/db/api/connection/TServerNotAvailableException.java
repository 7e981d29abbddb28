package com.zallador.tamino.db.api.connection;

/**
 * This exception indicates that a server has not responded to a request.
 * It is normally caused by {@link SocketException}s or connection or read timeouts.
 * In this situation the application should close the {@link TConnection} instance which encountered this exception.
 * <br>It is strongly recommended to reopen this connection in case the server will be available again to make sure, that
 * you get a valid {@link TConnection}. 
 * <br>Note that the original cause of this exception will be embedded as {@link Throwable}.
 *
 */
public class TServerNotAvailableException extends TConnectionException
{
  /**
  * This exception indicates that a server has not responded to a request.
  * It is normally caused by {@link SocketException}s or connection or read timeouts.
  * In this situation the application should close the {@link TConnection} instance which encountered this exception.
  * <br>It is strongly recommended to reopen this connection in case the server will be available again to make sure, that
  * you get a valid {@link TConnection}. 
  * <br>Note that the original cause of this exception will be embedded as {@link Throwable}.
  * @param msg text message of this exception.
  * @param cause the original {@link Exception} cause of this exception.
  */
  public TServerNotAvailableException(String msg, Exception cause)
  {
    super(msg,cause);  
  }
  
  /**
   * This exception indicates that a server has not responded to a request.
   * It is normally caused by {@link SocketException}s or connection or read timeouts.
   * In this situation the application should close the {@link TConnection} instance which encountered this exception.
   * <br>It is strongly recommended to reopen this connection in case the server will be available again to make sure, that
   * you get a valid {@link TConnection}. 
   * <br>Note that the original cause of this exception will be embedded as {@link Throwable}.<br>
   * <i>Intended for internal use only.<i>
   * @param exp the original {@link Exception} cause of this exception.
   */
  public TServerNotAvailableException(Exception exp)
  {
    super(exp);  
  }
  
  /**
   * This exception indicates that a server has not responded to a request.
   * It is normally caused by {@link SocketException}s or connection or read timeouts.
   * In this situation the application should close the {@link TConnection} instance which encountered this exception.
   * <br>It is strongly recommended to reopen this connection in case the server will be available again to make sure, that
   * you get a valid {@link TConnection}. 
   * <br>Note that the original cause of this exception will be embedded as {@link Throwable}.<br>
   * <i>Intended for internal use only.<i>
   * @param msg text message of this exception.
   */
  public TServerNotAvailableException(String msg)
  {
    super(msg);  
  }
}
