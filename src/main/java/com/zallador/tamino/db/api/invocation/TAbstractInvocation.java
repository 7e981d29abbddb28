package com.zallador.tamino.db.api.invocation;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.common.TString;
import com.zallador.tamino.db.api.connection.TTransactionModeCoordinator;
import com.zallador.tamino.db.api.connection.TTransactionModeUpdateException;
import com.zallador.tamino.db.api.io.TInputStream;

/**
 * Common part of all invocations: keeps the database URI and the credentials,
 * and lets the transaction mode coordinator write its mode into a transactional
 * request and update it from the response. Subclasses do the transport.
 */
public abstract class TAbstractInvocation implements TInvocation {

    /**
     * @param databaseURI database URI is like http://<host>[:<port>]/tamino/<db>
     * @param userId to be used for authorization (may be empty).
     * @param password to be used for authorization (may be empty).
     * @throws TInvocationException in subclasses that check the server.
     */
    protected TAbstractInvocation (String databaseURI, String userId, String password) throws TInvocationException {
        this.databaseURI = databaseURI;
        this.userId = TString.stringize (userId);
        this.password = TString.stringize (password);
    }

    public TInputStream invoke (TCommandStatement commandStatement) throws TInvocationException {
        return invoke (commandStatement, null, null, null, true);
    }

    public TInputStream invoke (TCommandStatement commandStatement, String collection) throws TInvocationException {
        return invoke (commandStatement, collection, null, null, true);
    }

    public TInputStream invoke (TCommandStatement commandStatement, String collection, String doctype, String docname) throws TInvocationException {
        return invoke (commandStatement, collection, doctype, docname, true);
    }

    public TInputStream invoke (TCommandStatement commandStatement, String collection, String doctype, String docname, boolean transactional) throws TInvocationException {
        boolean coordinated = transactional && transactionModeCoordinator != null;

        if (coordinated && commandStatement != null) {
            transactionModeCoordinator.writeModeTo (commandStatement);
        }
        TInputStream inputStream = doInvoke (commandStatement, collection, doctype, docname, transactional);

        if (coordinated) {
            try {
                transactionModeCoordinator.updateModeFrom (inputStream);
            } catch (TTransactionModeUpdateException e) {
                try {
                    inputStream.close ();
                } catch (Exception closeException) {
                    // the update failure is the one reported
                }
                throw new TInvocationException ("Transaction mode could not be updated from the response.", e);
            }
        }
        return inputStream;
    }

    public boolean supports (TCommand command) {
        return transactionModeCoordinator == null || transactionModeCoordinator.supports (command);
    }

    public void close () {
        if (!closed) {
            doClose ();
            closed = true;
        }
    }

    public boolean isClosed () {
        return closed;
    }

    public void setTransactionModeCoordinator (TTransactionModeCoordinator transactionModeCoordinator) {
        this.transactionModeCoordinator = transactionModeCoordinator;
    }

    public TTransactionModeCoordinator getTransactionModeCoordinator () {
        return transactionModeCoordinator;
    }

    public String getDatabaseURI () {
        return databaseURI;
    }

    public String getUserId () {
        return userId;
    }

    public String getPassword () {
        return password;
    }

    /**
     * Sends the command statement and returns the response.
     */
    protected abstract TInputStream doInvoke (TCommandStatement commandStatement, String collection, String doctype, String docname, boolean transactional) throws TInvocationException;

    /**
     * Releases the transport's resources.
     */
    protected abstract void doClose ();

    private String databaseURI = null;
    private String userId = null;
    private String password = null;
    private boolean closed = false;
    private TTransactionModeCoordinator transactionModeCoordinator = null;
}
