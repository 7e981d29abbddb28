package com.zallador.tamino.db.api.invocation;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.connection.TTransactionModeCoordinator;
import com.zallador.tamino.db.api.io.TInputStream;

/**
 * An invocation carries command statements of one connection to a single
 * database in Tamino and hands back the response stream.
 */
public interface TInvocation {

    /**
     * Invokes the command statement on the database (transactional).
     * @param commandStatement the statement to be sent.
     * @return TInputStream the response.
     * @throws TInvocationException if the invocation fails.
     */
    public TInputStream invoke (TCommandStatement commandStatement) throws TInvocationException;

    /**
     * Invokes the command statement on a collection (transactional).
     */
    public TInputStream invoke (TCommandStatement commandStatement, String collection) throws TInvocationException;

    /**
     * Invokes the command statement on a collection, doctype and document (transactional).
     * Without a command statement the document itself is requested.
     */
    public TInputStream invoke (TCommandStatement commandStatement, String collection, String doctype, String docname) throws TInvocationException;

    /**
     * Invokes the command statement; only a transactional invocation carries the transaction mode.
     */
    public TInputStream invoke (TCommandStatement commandStatement, String collection, String doctype, String docname, boolean transactional) throws TInvocationException;

    /**
     * Tells whether the command is supported in the current transaction mode.
     */
    public boolean supports (TCommand command);

    /**
     * Closes the invocation; no command can be invoked afterwards.
     */
    public void close ();

    /**
     * @return boolean true if the invocation is closed.
     */
    public boolean isClosed ();

    /**
     * Sets the coordinator whose transaction mode the transactional invocations carry.
     */
    public void setTransactionModeCoordinator (TTransactionModeCoordinator transactionModeCoordinator);
}
