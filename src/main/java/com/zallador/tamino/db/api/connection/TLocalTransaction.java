package com.zallador.tamino.db.api.connection;

/**
 * A local transaction. Its commit and rollback methods are mapped to 
 * commands which are sent to the TAMINO server.
 */
public interface TLocalTransaction extends TTransaction {

    /**
     * Sends a Commit command to the TAMINO server.
     * @throws TTransactionException if the commit was not successful
     */
    public void commit() throws TTransactionException;

    /**
     * Sends a Rollback command to the TAMINO server.
     * @throws TTransactionException if the rollback was not successful
     */
    public void rollback() throws TTransactionException;

}
