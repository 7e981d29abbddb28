/*
 * Commits or rolls back a local transaction by building a statement with the inherited
 * createCommandStatement, adding COMMIT or ROLLBACK with the value "*", and executing it through
 * the inherited generic accessor. Both methods refuse to run once the transaction is released, and
 * both turn an accessor failure into a TTransactionException.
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

/**
 * A local transaction. Its commit and rollback methods send the 
 * corresponding commands to the TAMINO server via the generic accessor.
 */
public class TLocalTransactionImpl extends TAbstractTransaction implements TLocalTransaction {

    /**
     * Constructs a local transaction which executes its commands through the given accessor.
     */
    public TLocalTransactionImpl(TGenericAccessor accessor) {
        super(accessor);
    }


    /**
     * Synchronized, so a commit and a rollback on the same transaction object are never sent
     * concurrently.
     */
    public synchronized void commit() throws TTransactionException {
        // The check comes before anything is built or sent, so a released transaction never
        // reaches the server.
        TContractVerifier.precondition(!isReleased(), "Precondition Violation. Local transaction has already been released!");
        TTrace.trace(this, "commit");

        TCommandStatement commandStatement = createCommandStatement();
        commandStatement.addCommand(TCommand.COMMIT, new TCommandValue("*"));

        try {
            getGenericAccessor().execute(commandStatement);
        } catch (TAccessorException e) {
            // Uses the server's failure message as the exception text when there is one; in both
            // cases the accessor exception is passed along.
            TAccessFailureMessage failureMsg = e.getAccessFailureMessage();
            if (failureMsg != null)
                throw new TTransactionException (failureMsg.toString(), e);
            else
                throw new TTransactionException (e);
        }
    }

    /**
     * Same flow as commit, except that the ROLLBACK command is sent.
     */
    public synchronized void rollback() throws TTransactionException {

        TContractVerifier.precondition(!isReleased(), "Precondition Violation. Local transaction has already been released!");
        TTrace.trace(this, "rollback");

        TCommandStatement commandStatement = createCommandStatement();
        commandStatement.addCommand(TCommand.ROLLBACK, new TCommandValue("*"));

        try {
            getGenericAccessor().execute(commandStatement);
        } catch (TAccessorException e) {
            TAccessFailureMessage failureMsg = e.getAccessFailureMessage();
            if (failureMsg != null)
                throw new TTransactionException(failureMsg.toString(), e);
            else
                throw new TTransactionException(e);

        }
    }
    
}
