package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.io.TInputStream;

import java.net.URLConnection;

/**
 * TTransactionModeCoordinator coordinates transaction activities for connections.
 * This interface encapsulates the transaction routines and defines an abstract coordination interface.
 */
public interface TTransactionModeCoordinator 
{
  /**
   * Use auto commit transaction mode for Tamino commands. 
   * Subsequent Tamino commands are performed in an autocommit mode.
   * After switching to the the auto commit mode autocommit mode is not changed.
   * All necessary changes are performed after processing of a Tamino command.
   * The current transaction mode is overruled by the auto commit mode.
   * @exception TTransactionModeChangeException 
   */
  public void useAutoCommitMode () throws TTransactionModeChangeException;
  
  /**
   * Does coordinator use autocommit transaction mode?
   */
  public boolean usesAutoCommitMode ();

  /**
   * Initiates a local transaction on all Tamino servers.    
   * Subsequent Tamino commands will therefore be performed in a local transaction.<br>
   * The connection must not participate in active global transaction, using Tamino XA.<br>
   * This method performs a <code>connect</code> Tamino server call.
   * @exception TTransactionModeChangeException
   */
  public TLocalTransaction useLocalTransactionMode () throws TTransactionModeChangeException;
  
  /**
   * Does coordinator use local transaction mode?
   */
  public boolean usesLocalTransactionMode ();

  /**
   * Resets the isolation level and lockwait mode to the server settings.
   * This method must only be called within auto commit state.
   */
  public void  resetIsolationMode ();

  /**
   * Sets the isolation level for the local transaction.
   * This method must only be called within auto commit transaction mode.
   * @param isolationLevel The desired isolation level.
   */
  public void setIsolationLevel (TIsolationLevel isolationLevel);

  /**
   * Sets the lockwait mode for the local transaction.
   * This method must only be called within auto commit transaction mode.
   * @param lockwaitMode .
   */
  public void setLockwaitMode (TLockwaitMode lockwaitMode);

  /**
   * Returns the isolation level for the local transaction.
   * @return isolationlevel.
   */
  public TIsolationLevel getIsolationLevel();

  /**
   * Returns the lockwait mode for the local transaction.
   * @return lockwaitMode.
   */
  public  TLockwaitMode getLockwaitMode();



  /**
   * Write transaction mode to current commandStatement.
   * @param commandStatement
   * @see com.zallador.tamino.db.api.command.TCommandStatement
   */
  public void writeModeTo (TCommandStatement commandStatement);

  /**
   * Transaction mode is written to the URL connection header.
   * @param connection the URL connection too be updated.
   */
  public void writeModeTo (URLConnection connection);

  /**
   * Update transaction mode.<br>
   * This method updates the transaction mode based on the contents of the provided <code>TInputStream</code>.
   * @param in the <code>TInputStream</code> that contains transaction mode information
   * @exception TTransactionModeUpdateException
   */
  public void updateModeFrom (TInputStream in) throws TTransactionModeUpdateException;

  /**
   * Whether the supplied command is supported by the current transaction mode.
   * @param command TCommand
   * @return boolean
   */
  public boolean supports (TCommand command);
}
