/*
 * Transaction mode for auto-commit. supports refuses cursor, commit and rollback commands. Only
 * the isolation mode is written into outgoing command statements, and nothing is added to the URL
 * connection. Both doUpdate variants report success without reading the stream header or the
 * document.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.io.TStreamHeader;

import java.net.URLConnection;

import org.w3c.dom.Document;

/**
 * Class {@link TAutoCommitTransactionMode} is the implementation of the
 * AutoCommit-Transaction mode.
 * 
 */
public class TAutoCommitTransactionMode extends TTransactionMode {

  public TAutoCommitTransactionMode(TIsolationMode isolationMode, TSessionState sessionState) {
    super(isolationMode, sessionState);
  }

  @Override
  public void writeTo(TCommandStatement commandStatement) {
    getIsolationMode().writeTo(commandStatement);
  }

  @Override
  public void writeTo(URLConnection uRLConnection) {
  }

  @Override
  public boolean supports(TCommand command) {
    // These three are the only rejected commands; every other value, including null, returns true.
    if ((command == TCommand.CURSOR) || (command == TCommand.COMMIT) || (command == TCommand.ROLLBACK))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "AutoCommit Transaction State.";
  }

  @Override
  protected boolean doUpdate(TStreamHeader streamHeader) {
    return true;
  }

  @Override
  protected boolean doUpdate(Document xMLDocument) {
    return true;
  }
}
