package com.zallador.tamino.db.api.connection;

import java.util.EventListener;

/**
 * Defines a transaction mode listener for transaction mode events.
 * @see TTransactionModeEvent
 * <br><i>Interface intended for internal use only!</i>
 */

public interface TTransactionModeListener extends EventListener
{
  /* Signals a transaction mode update event. 
   * @param event TTransactionModeEvent
   * @exception TTransactionModeUpdateException
   * <br><i>Interface intended for internal use only!</i>
   */
  public void modeUpdated (TTransactionModeEvent event) throws TTransactionModeUpdateException;
}
