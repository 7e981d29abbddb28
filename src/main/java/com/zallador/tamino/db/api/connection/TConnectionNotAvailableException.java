/*
 * Connection exception for a connection that could not be created. Its constructors only forward
 * the message and the optional nested cause to TConnectionException.
 */
package com.zallador.tamino.db.api.connection;

/**
 * If the database connection could not been created this exception will be
 * thrown.
 * 
 *
 */
public class TConnectionNotAvailableException 
    extends TConnectionException {
  
  public TConnectionNotAvailableException(String errorMessage,
      Exception nestedException) {
    super( errorMessage, nestedException);
  }

  public TConnectionNotAvailableException(Exception nestedException) {
    super( nestedException);
  }

  public TConnectionNotAvailableException(String errorMessage) {
    super( errorMessage);
  }
}
