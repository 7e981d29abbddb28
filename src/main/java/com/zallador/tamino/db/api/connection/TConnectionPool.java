/*
 * Contract for a named pool that hands out connections and is released as a whole. Each thread
 * that uses a shared connection must retain it.
 */
package com.zallador.tamino.db.api.connection;

public interface TConnectionPool {
  public TConnection getConnection() throws TConnectionNotAvailableException;
  /*
   * If different threads access a connection, each of these threads has to
   * retain the connection out of the pool as well.
   */
  public void retainConnection(TConnection tConnection);
  public void release();
  public String getName();
}
