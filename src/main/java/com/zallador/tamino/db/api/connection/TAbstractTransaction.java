/*
 * Base for transactions that holds the generic accessor used to send commands, plus a released
 * flag. Subclasses get fresh command statements through createCommandStatement and call release to
 * mark the transaction finished. The flag is only ever set, never cleared.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.accessor.TGenericAccessor;
import com.zallador.tamino.db.api.command.TCommandStatement;

/**
 * Abstract superclass that implements common functionality needed by any
 * transaction in {@link TTransactionMode}s.
 * 
 */
public abstract class TAbstractTransaction implements TTransaction {
  protected TAbstractTransaction(TGenericAccessor genericAccessor) {
    this.genericAccessor = genericAccessor;
  }

  protected TGenericAccessor getGenericAccessor() {
    return genericAccessor;
  }

  protected TCommandStatement createCommandStatement() {
    return new TCommandStatement();
  }

  protected void release() {
    isReleased = true;
  }

  protected boolean isReleased() {
    return isReleased;
  }

  private TGenericAccessor genericAccessor = null;
  private boolean isReleased = false;
}
