/*
 * Tracks which of three transaction modes (autocommit, local, global) a connection is in and moves
 * between them. The constructor builds one mode object per kind, all sharing a single session
 * state and isolation mode, and starts in autocommit. Entering local mode sends a CONNECT command
 * through the generic accessor. Leaving local mode sends DISCONNECT, then clears the session state
 * and marks the local transaction released. The writeModeTo, updateModeFrom and supports calls
 * pass straight to the current mode object, so their effect depends on which mode was chosen last.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.accessor.TAccessFailureMessage;
import com.zallador.tamino.db.api.accessor.TAccessorException;
import com.zallador.tamino.db.api.accessor.TGenericAccessor;
import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.command.TCommandValue;
import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.io.TInputStream;

import java.net.URLConnection;
import java.util.HashMap;

/**
 * TTransactionModeCoordinatorImpl coordinates transaction activities for connections.
 * This class encapsulates the transaction routines.
 */
public class TTransactionModeCoordinatorImpl 
             implements TTransactionModeCoordinator
{
  /**
   * Constructor for TTransactionModeCoordinatorImpl;
   */
  public TTransactionModeCoordinatorImpl (TGenericAccessor genericAccessor) 
  {
    initialize (genericAccessor);
  }
  
  public synchronized void useAutoCommitMode () throws TTransactionModeChangeException 
  {
    try {
      // Only the release for the current mode runs; releasing autocommit or global mode does
      // nothing.
      if (usesAutoCommitMode ())
      {
        releaseAutoCommitTransactionMode ();
      }
      else if (usesLocalTransactionMode ())
      {
        releaseLocalTransactionMode ();
      }
      else if (usesGlobalTransactionMode ())
      {
        releaseGlobalTransactionMode ();
      }
    }
    catch (TTransactionModeChangeException e) {
      throw e;
    } 
    finally 
    {
      // This runs in the finally block, so the coordinator is back in autocommit with no
      // transaction even when releasing local mode throws.
      transactionMode = (TTransactionMode)(transactionModeMap.get (AUTOCOMMIT_TRANSACTION_MODE));
      transaction = null;
    }
  }
  
  public synchronized boolean usesAutoCommitMode ()
  {
    // The mode objects are compared by identity, so this is true only for the exact instance that
    // initialize stored under the autocommit key.
    return transactionMode == transactionModeMap.get (AUTOCOMMIT_TRANSACTION_MODE);
  }
  
  public synchronized TLocalTransaction useLocalTransactionMode () throws TTransactionModeChangeException
  {
    TContractVerifier.precondition (usesAutoCommitMode (), 
                                    "Currently no autocommit mode given. Local transaction mode cannot be initiated!");
    try
    {
      releaseAutoCommitTransactionMode ();
      // The current mode is switched to local before the CONNECT command runs, so the coordinator
      // already reports local mode while that command executes.
      transactionMode = (TTransactionMode)(transactionModeMap.get (LOCAL_TRANSACTION_MODE)); 
      TCommandStatement cs = createCommandStatement (); 
      cs.addCommand (TCommand.CONNECT, new TCommandValue ("*"));
      // The isolation level and lockwait mode set during autocommit are added to the CONNECT
      // command, which is why the setters below are only allowed in autocommit mode.
      isolationMode.writeTo (cs);
      genericAccessor.execute (cs); // Issue connect command to Tamino
      transaction = new TLocalTransactionImpl (genericAccessor);
      return (TLocalTransaction)transaction;
    }
    catch (TAccessorException tae)
    {
      // The mode is set to autocommit first, so the following useAutoCommitMode call only runs the
      // empty autocommit release and clears the transaction; the pending local transaction is
      // never disconnected.
      transactionMode = (TTransactionMode)(transactionModeMap.get (AUTOCOMMIT_TRANSACTION_MODE));
      useAutoCommitMode ();
      if (tae.hasAccessFailureMessage ()) {
        throw new TTransactionModeChangeException (tae.getAccessFailureMessage ().toString (), tae);
      } else {
        throw new TTransactionModeChangeException ("Local transaction mode could not be established. Falling back to autocommit mode!", tae);
      }
    }
    
  }
  
  public synchronized boolean usesLocalTransactionMode ()
  {
    return transactionMode == transactionModeMap.get (LOCAL_TRANSACTION_MODE);
  }
  
  public synchronized boolean usesGlobalTransactionMode ()
  {
    return transactionMode == transactionModeMap.get (GLOBAL_TRANSACTION_MODE);
  }
  
  public synchronized void resetIsolationMode (){
    TContractVerifier.precondition (usesAutoCommitMode (), 
                                    "Isolation Mode can only be changed during autocommit mode!");
    isolationMode.reset ();
  }
  
  public synchronized void setIsolationLevel (TIsolationLevel isolationLevel){
    TContractVerifier.precondition (usesAutoCommitMode (), 
                                    "Isolation Level can only be changed during autocommit mode!");
   isolationMode.setIsolationLevel (isolationLevel);
  }
 
  public synchronized void setLockwaitMode (TLockwaitMode lockwaitMode){
    TContractVerifier.precondition (usesAutoCommitMode (), 
                                      "Lockwait Mode can only be changed during autocommit state!");
    isolationMode.setLockwaitMode (lockwaitMode);
  }
 

  public synchronized TIsolationLevel getIsolationLevel ()
  {
    // A null level means no explicit value was set, so the default for the current mode is used;
    // in global mode the result stays null.
    TIsolationLevel isolationLevel = isolationMode.getIsolationLevel();
    if (isolationLevel == null) {
      if (usesLocalTransactionMode ())
      { 
        isolationLevel = TIsolationMode.DEFAULT_LOCAL_TRANSACTION_MODE.getIsolationLevel();        
      } 
      else if (usesAutoCommitMode ())
      {
        isolationLevel = TIsolationMode.DEFAULT_AUTO_COMMIT_MODE.getIsolationLevel(); 
      }
      else
      {
        TTrace.trace (this, "Unsopported transaction mode!");          
      }
    }
    return isolationLevel;
  }

  public synchronized TLockwaitMode getLockwaitMode (){
    TLockwaitMode lockwaitMode = isolationMode.getLockwaitMode();
    if (lockwaitMode == null) {
      if (usesLocalTransactionMode ())
      { 
        lockwaitMode = TIsolationMode.DEFAULT_LOCAL_TRANSACTION_MODE.getLockwaitMode();        
      } 
      else if (usesAutoCommitMode ())
      {
        lockwaitMode = TIsolationMode.DEFAULT_AUTO_COMMIT_MODE.getLockwaitMode();
      }
      else
      {
        TTrace.trace (this, "Unsopported transaction mode!");          
      }
    }
    return lockwaitMode;
  }

  public synchronized void writeModeTo (TCommandStatement cs)
  {
    transactionMode.writeTo (cs);
  }
  
  public synchronized void writeModeTo (URLConnection urlConnection)
  {
    transactionMode.writeTo (urlConnection);
  }
  
  public synchronized void updateModeFrom (TInputStream in) throws TTransactionModeUpdateException
  {
    transactionMode.update (in);
  }
  
  public synchronized boolean supports (TCommand command)
  {
    return transactionMode.supports (command);
  }
  
  private synchronized void releaseAutoCommitTransactionMode () throws TTransactionModeChangeException
  {
    // nothing to do
  }
  
  private synchronized void releaseLocalTransactionMode () throws TTransactionModeChangeException
  {
    // If local mode is active but no transaction object exists, there is nothing to disconnect and
    // the method returns without touching the session state.
    if ((usesLocalTransactionMode () && this.transaction == null) == true)
      return;
    TContractVerifier.precondition (usesLocalTransactionMode () && !transaction.isReleased (), 
                                    "Local transaction can only be released within active local transaction mode!");
    boolean retryDisconnect = true;
    int retries = 0;
    // Example: the first DISCONNECT fails with 9495, so retries is 1 and one more attempt follows.
    // If the second attempt also fails with 9495, retries is 2 and the exception is thrown.
    while (retryDisconnect)// the disconnect is retried once on return values 9490 to 9499
    {
      try
      {
        retries++;
        TCommandStatement cs = createCommandStatement ();
        cs.addCommand (TCommand.DISCONNECT, new TCommandValue ("*"));
        genericAccessor.execute (cs);
        retryDisconnect = false;
      }
      catch (TAccessorException tae)
      {
        retryDisconnect = false;
        if (tae.hasAccessFailureMessage ()) 
        {
          TAccessFailureMessage afm = tae.getAccessFailureMessage ();
          afm.getReturnValue ();
          if (retries < 2 && afm.matchesReturnValue ("9490", "9499"))
          {
            retryDisconnect = true;
          }
          else 
          {
            throw new TTransactionModeChangeException (tae.getAccessFailureMessage ().toString (), tae);
          }
        } 
        else 
        {
          throw new TTransactionModeChangeException ("Local transaction mode could not be released properly. Falling back to autocommit mode.", tae);
        }
      }
      finally
      {
        // The cleanup is skipped only while a retry is pending. It runs after a successful
        // disconnect and also before a failure is thrown, so the session state is cleared in both
        // cases.
        if (retryDisconnect == false) {
          sessionState.reset (); // reset session state
          transaction.release (); // mark transaction as released
        }
      }
    }
  }
  
  
  private synchronized void releaseGlobalTransactionMode ()  throws TTransactionModeChangeException
  {
    // nothing to do
  }
  
  private void initialize (TGenericAccessor genericAccessor)
  {
    this.genericAccessor = genericAccessor;
    // A single session state and isolation mode object is passed to all three modes, so changes
    // made through one mode are seen by the others and by this coordinator.
    sessionState    = new TSessionState ();
    isolationMode   = new TIsolationMode ();
    transactionModeMap = new HashMap ();
    transactionModeMap.put (AUTOCOMMIT_TRANSACTION_MODE, 
                            new TAutoCommitTransactionMode (isolationMode, sessionState));
    
    transactionModeMap.put (LOCAL_TRANSACTION_MODE, 
                            new TLocalTransactionMode (isolationMode, sessionState));
    
    transactionModeMap.put (GLOBAL_TRANSACTION_MODE, 
                            new TGlobalTransactionMode (isolationMode, sessionState));
    transactionMode = (TTransactionMode)transactionModeMap.get (AUTOCOMMIT_TRANSACTION_MODE);
  }
  
  /** Returns a new generic access command statement
   */
  private TCommandStatement createCommandStatement ()
  {
    return new TCommandStatement ();
  }
  
  private TGenericAccessor genericAccessor = null;  
  private TSessionState  sessionState  = null;
  private TIsolationMode isolationMode = null;  
  private HashMap        transactionModeMap = null;
  private TTransactionMode transactionMode = null;
  /**
   * The transaction is set only while local mode is active, is returned to the caller as a
   * TLocalTransaction, and is set back to null whenever the coordinator returns to autocommit.
   */
  private TAbstractTransaction transaction = null;
  private static final String AUTOCOMMIT_TRANSACTION_MODE    = "AutoCommitTransactionMode";
  private static final String LOCAL_TRANSACTION_MODE         = "LocalTransactionMode";
  private static final String GLOBAL_TRANSACTION_MODE        = "GlobalTransactionMode";
}
