/*
 * Declares what a client can do with one open server session. It creates accessors for streams,
 * non-XML objects, XML objects, schema definitions and system requests. It switches between
 * auto-commit and local transaction modes, and sets the isolation level and lockwait mode.
 * TConnectionImpl implements it by passing accessor creation to an accessor factory and mode
 * handling to a transaction mode coordinator. In that implementation every method except isClosed
 * first requires the connection to be open. reset returns the connection to auto-commit mode with
 * the isolation mode reset, and close ends the session.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TNonXMLObjectAccessor;
import com.zallador.tamino.db.api.accessor.TSchemaDefinition2Accessor;
import com.zallador.tamino.db.api.accessor.TSchemaDefinition3Accessor;
import com.zallador.tamino.db.api.accessor.TStreamAccessor;
import com.zallador.tamino.db.api.accessor.TSystemAccessor;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;

/**
 * {@link TConnection} represents an open session to the Tamino server and 
 * an instance of this class enables the transmission of commands to this
 * server.
 */
public interface TConnection {
  
  /**
   * Instantiates a new container for stream access.
   * 
   * @param accessLocation the access location
   * @return container for stream access.
   */
  public TStreamAccessor newStreamAccessor(TAccessLocation accessLocation);

  /**
   * Instantiates a new conainer for none-XML object access.
   * 
   * @return container for none-XML object access.
   */
  public TNonXMLObjectAccessor newNonXMLObjectAccessor(
      TAccessLocation accessLocation);

  /**
   * Instantiates a new container for XML object access
   * 
   * @param objectModel the given object model
   * @return XML object access container
   */
  public TXMLObjectAccessor newXMLObjectAccessor(
      TAccessLocation accessLocation, Object objectModel);

  /**
   * Instantiates a new container for schema definition 2 requests
   * 
   * @param objectModel the given object model
   * @return schema definition 2 access container
   */
  public TSchemaDefinition2Accessor newSchemaDefinition2Accessor(
      Object objectModel);

  /**
   * Instantiates a new container for schema definition 3 requests
   * 
   * @param objectModel
   * @return schema definition 3 access container
   */
  public TSchemaDefinition3Accessor newSchemaDefinition3Accessor(
      Object objectModel);

  /**
   * Create new container for system requests
   * 
   * @return system access container
   */
  public TSystemAccessor newSystemAccessor();

  /**
   * The following methods allow to define, which interaction scheme with the
   * database a {@link TConnection} supports.
   */
  public void useAutoCommitMode() throws TTransactionModeChangeException;

  /**
   * Reports the current mode without changing it. In TConnectionImpl it asks the coordinator, and
   * it throws TPreconditionViolation once the connection is closed.
   */
  public boolean usesAutoCommitMode();

  /**
   * Switches to local transaction mode and returns the TLocalTransaction through which that
   * transaction is handled. A failed switch throws TTransactionModeChangeException.
   */
  public TLocalTransaction useLocalTransactionMode()
      throws TTransactionModeChangeException;

  public boolean usesLocalTransactionMode();

  /**
   * After calling the method <strong>reset()</strong> the connection will
   * operate in AutoCommit mode. The Isolation mode specifies the Isolation
   * level to be used by the transaction manager for the transaction.
   * 
   * @throws TTransactionModeChangeException
   */
  public void reset() throws TTransactionModeChangeException;

  /**
   * Declares a checked exception, but the TConnectionImpl override drops it, so code that calls
   * through that class need not catch it.
   */
  public void setIsolationLevel(TIsolationLevel isolationLevel)
      throws TTransactionModeChangeException;

  /**
   * TConnectionImpl forwards these lockwait and isolation level setters and getters directly to
   * its transaction mode coordinator.
   */
  public void setLockwaitMode(TLockwaitMode lockwaitMode);

  public TIsolationLevel getIsolationLevel();

  public TLockwaitMode getLockwaitMode();

  /**
   * Closes {@link TConnection}.
   * 
   * @throws TConnectionCloseException
   */
  public void close() throws TConnectionCloseException;

  /**
   * Signifies if the connection is closed or not
   * 
   * @return return true if connection is closed otherwise return false.
   */
  public boolean isClosed();
}
