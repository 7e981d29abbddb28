/*
 * Implements a server session on top of one TInvocation. Accessors come from TAccessorFactory,
 * with response builders from TResponseBuilderFactory. Transaction mode, isolation level and
 * lockwait mode are handled by a TTransactionModeCoordinatorImpl, built at construction around a
 * generic accessor. The constructor registers that coordinator with the invocation. Every public
 * method except isClosed first checks that the invocation is still open and otherwise throws
 * TPreconditionViolation. close and isClosed lock on the coordinator, so a close cannot run at the
 * same time as another close or an open check.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TAccessorFactory;
import com.zallador.tamino.db.api.accessor.TGenericAccessor;
import com.zallador.tamino.db.api.accessor.TNonXMLObjectAccessor;
import com.zallador.tamino.db.api.accessor.TSchemaDefinition2Accessor;
import com.zallador.tamino.db.api.accessor.TSchemaDefinition3Accessor;
import com.zallador.tamino.db.api.accessor.TStreamAccessor;
import com.zallador.tamino.db.api.accessor.TSystemAccessor;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;
import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TPreference;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.invocation.TInvocation;
import com.zallador.tamino.db.api.response.TResponseBuilder;
import com.zallador.tamino.db.api.response.TResponseBuilderFactory;

public class TConnectionImpl implements TConnection {

  /**
   * Shared by every accessor this connection creates. Its closed state is the connection's closed
   * state.
   */
  private TInvocation invocation = null;
  /**
   * Created once in the constructor and never replaced; it also serves as the lock for close and
   * isClosed.
   */
  private TTransactionModeCoordinator transactionModeCoordinator =  null;
  private TResponseBuilderFactory responseBuilderFactory = null;
  private TAccessorFactory accessorFactory = null;

  protected TConnectionImpl(TInvocation invocation) {
    this.invocation = invocation;

    accessorFactory = TAccessorFactory.getInstance();
    responseBuilderFactory = TResponseBuilderFactory.getInstance();

    // The coordinator's generic accessor uses the preferred object model as it stands at
    // construction time. Later preference changes do not reach it.
    Object preferredObjectModel = TPreference.getInstance().getDefaultObjectModel();
    TResponseBuilder responseBuilder = responseBuilderFactory.newResponseBuilder( preferredObjectModel, invocation);
    // The generic accessor gets an access location built from an empty path rather than a
    // caller-given one.
    TAccessLocation accessLocation = TAccessLocation.newInstance( "");
    TGenericAccessor genericAccessor = accessorFactory.newGenericAccessor( accessLocation, invocation, responseBuilder);

    transactionModeCoordinator = new TTransactionModeCoordinatorImpl( genericAccessor);
    // Must run after the coordinator exists. The coordinator is built from a generic accessor that
    // itself uses this invocation, and the invocation now refers back to it.
    this.invocation.setTransactionModeCoordinator( transactionModeCoordinator);
  }
  
  @Override
  public TStreamAccessor newStreamAccessor(TAccessLocation accessLocation) {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    // Unlike the other accessors, a stream accessor gets no response builder, only the location
    // and the invocation.
    return accessorFactory.newStreamAccessor( accessLocation, invocation);
  }

  @Override
  public TNonXMLObjectAccessor newNonXMLObjectAccessor(TAccessLocation accessLocation) {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    // Responses here use the preferred default object model; the caller cannot choose one.
    TResponseBuilder responseBuilder = responseBuilderFactory.newResponseBuilder( TPreference.getInstance().getDefaultObjectModel(), this.invocation);
    return accessorFactory.newNonXMLObjectAccessor( accessLocation, invocation, responseBuilder);
  }

  @Override
  public TXMLObjectAccessor newXMLObjectAccessor(TAccessLocation accessLocation, Object objectModel) {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    // Going through newStreamAccessor repeats the closed check. The stream accessor is then
    // combined with a response builder for the given objectModel.
    TStreamAccessor streamAccessor = newStreamAccessor( accessLocation);
    return accessorFactory.newXMLObjectAccessor( streamAccessor, responseBuilderFactory.newResponseBuilder( objectModel, this.invocation));
  }

  @Override
  public TSchemaDefinition2Accessor newSchemaDefinition2Accessor(Object objectModel) {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    // Schema definition accessors always use the fixed ino:collection location, whatever location
    // the caller works with elsewhere.
    TStreamAccessor streamAccessor = newStreamAccessor( TAccessLocation.newInstance( "ino:collection"));
    return accessorFactory.newSchemaDefinition2Accessor( streamAccessor, responseBuilderFactory.newResponseBuilder( objectModel, this.invocation));
  }

  @Override
  public TSchemaDefinition3Accessor newSchemaDefinition3Accessor(Object objectModel) {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    TStreamAccessor streamAccessor = newStreamAccessor( TAccessLocation.newInstance( "ino:collection"));
    return accessorFactory.newSchemaDefinition3Accessor( streamAccessor, responseBuilderFactory.newResponseBuilder( objectModel, this.invocation));
  }

  @Override
  public TSystemAccessor newSystemAccessor() {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    // The system accessor gets no access location, and its responses use the default object model.
    return accessorFactory.newSystemAccessor( invocation, responseBuilderFactory.newResponseBuilder( TPreference.getInstance().getDefaultObjectModel(), this.invocation));
  }

  @Override
  public void useAutoCommitMode() throws TTransactionModeChangeException {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    TTrace.trace( this, "useAutoCommitMode");

    transactionModeCoordinator.useAutoCommitMode();
  }

  @Override
  public boolean usesAutoCommitMode() {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    return transactionModeCoordinator.usesAutoCommitMode();
  }

  @Override
  public TLocalTransaction useLocalTransactionMode() throws TTransactionModeChangeException {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    TTrace.trace( this, "useLocalTransactionMode");

    return transactionModeCoordinator.useLocalTransactionMode();
  }

  @Override
  public boolean usesLocalTransactionMode() {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    return transactionModeCoordinator.usesLocalTransactionMode();
  }

  @Override
  public void reset() throws TTransactionModeChangeException {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    // The order matters: the mode returns to auto-commit first and the isolation mode is reset
    // after it. If the mode change throws, the isolation mode is left as it was.
    transactionModeCoordinator.useAutoCommitMode();
    transactionModeCoordinator.resetIsolationMode();
  }

  @Override
  public void setIsolationLevel(TIsolationLevel isolationLevel) {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    transactionModeCoordinator.setIsolationLevel( isolationLevel);
  }

  @Override
  public void setLockwaitMode(TLockwaitMode lockwaitMode) {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    transactionModeCoordinator.setLockwaitMode( lockwaitMode);
  }

  @Override
  public TIsolationLevel getIsolationLevel() {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    return transactionModeCoordinator.getIsolationLevel();
  }

  @Override
  public TLockwaitMode getLockwaitMode() {
    TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
    return transactionModeCoordinator.getLockwaitMode();
  }

  @Override
  public void close() throws TConnectionCloseException {
    // Holding the coordinator's lock makes a second close or an isClosed call wait until this one
    // finishes. Because the check is inside the lock, two threads cannot both pass it.
    synchronized( transactionModeCoordinator) {
      TContractVerifier.precondition( !isClosed(), "Connection is already closed!");
      TTrace.trace( this, "close");

      try {
        // The connection leaves local transaction mode before the invocation is closed.
        // useAutoCommitMode calls isClosed again, which re-enters the same lock on this thread
        // without blocking.
        try {
          useAutoCommitMode();
        } finally {
          invocation.close();
        }
      } catch( Exception e) {
        throw new TConnectionCloseException( "Exception during closing the connection!", e);
      }
    }
  }

  @Override
  public boolean isClosed() {
    synchronized( transactionModeCoordinator) {
      // The connection keeps no closed flag of its own; it reports whatever the invocation
      // reports.
      return invocation.isClosed();
    }
  }
}
