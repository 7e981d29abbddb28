/*
 * Local transaction mode that delegates writing to command statements and URL connections, and
 * updating from stream headers or documents, to the session state held by the TTransactionMode
 * base class; CONNECT is the only command it does not support.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.io.TStreamHeader;

import java.net.URLConnection;

import org.w3c.dom.Document;

/**
 * Represents the local transaction mode.
 * Writing and updating is delegated to the session state.
 */
public class TLocalTransactionMode extends TTransactionMode {

    /**
     * Constructor for a given isolation mode and session state.
     * @param isolationMode for this transaction
     * @param sessionState for this transaction 
     */
    public TLocalTransactionMode(TIsolationMode isolationMode,
            TSessionState sessionState) {
        super(isolationMode, sessionState);
    }

    public void writeTo(TCommandStatement command) {
        getSessionState().writeTo(command);
    }

    public void writeTo(URLConnection connection) {
        getSessionState().writeTo(connection);
    }

    /**
     * @return false for the CONNECT command, true for all other commands
     */
    public boolean supports(TCommand command) {
        // Compared by reference, so only the TCommand.CONNECT instance itself is refused.
        if (command == TCommand.CONNECT) {
            return false;
        }
        return true;
    }

    protected boolean doUpdate(TStreamHeader header) {
        // Returns the session state's result unchanged as this mode's update result.
        return getSessionState().update(header);
    }

    protected boolean doUpdate(Document doc) {
        return getSessionState().update(doc);
    }

    public String toString() {
        return "Local Transaction Mode.\n" + getSessionState().toString();
    }

}
