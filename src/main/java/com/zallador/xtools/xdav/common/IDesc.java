/*
 * Gives descriptor objects a uri and a transaction state drawn from the constants below, plus a
 * commitEvent hook that lets each object update its own state after a transaction. The state
 * guides commit: CREATED_DELETED is removed from the global cache without persisting the deletion,
 * DELETED and CHANGED are persisted, and UNCHANGED is not.
 */
package com.zallador.xtools.xdav.common;

public interface IDesc {
  
  /**
   * IDesc is fresh, default.
   */
  public static final int NO_STATE = 0;
  
  /**
   * IDesc was created in this transaction.
   */
  public static final int CREATED = 1;
  
  /**
   * Used to indicate that a IDesc was deleted in a transaction it was created in.
   * Must be distiguished to remove it from global cache and to not persist deletion.
   */
  public static final int CREATED_DELETED = 2;
  
  /**
   * Used to indicate that a IDesc was deleted. This state determines if the IDesc must be persisted in 
   * deletion durong commit. 
   */
  public static final int DELETED = 3;
  
  /**
   * Used to indicate that a IDesc was not changed during a transaction. Only fetched as readonly copy,
   * won't be persisted in commit.
   */
  public static final int UNCHANGED = 4;
  
  /**
   * Used to indicate that a IDesc was changed and therefore has to be persisted.
   */
  public static final int CHANGED = 5;

  
  /**
   * Returns IDesc's uri.
   * @return String - uri of IDesc.
   */
  public String getUri();
  
  /**
   * Returns current IDesc's state.
   * @return int - the current state.
   */
  public int getState();

  /**
   * IDesc performs maintainance work by itself after completion of a transaction,
   * like managing state.
   */
  public void commitEvent();
}
