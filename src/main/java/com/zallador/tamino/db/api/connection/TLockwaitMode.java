package com.zallador.tamino.db.api.connection;

/**
 *  TLockwaitMode
 *  
 *
 */
public final class TLockwaitMode {
  /** String representation of TLockwaitMode */
  private String description = null;



  /** Make constructor private.
   *  @param s string representation of TLockwaitMode
   */
  private TLockwaitMode (String s)
  {
    description = s;
  }



  /** Possible TLockWaitMode: YES
   */
  public static final TLockwaitMode YES = new TLockwaitMode("yes");

 
  
  /** Possible TLockWaitMode: NO
   */
  public static final TLockwaitMode NO = new TLockwaitMode("no");

 
  
  /** toString()
   *
   * @return description of TLockwaitMode
   */
  public String toString() 
  {
    return description;
  }



  /** equals()
   *
   * @param o
   * @return boolean
   */
  public boolean equals (Object o)
  {
    if (!(o instanceof TLockwaitMode)) 
      return false;

    TLockwaitMode tm = (TLockwaitMode) o;
    return description.equals(tm.description);
  }



  /** hashCode()
   *
   * @return description.hashCode()
   */
  public int hashCode ()
  {
    return description.hashCode();
  }

}
