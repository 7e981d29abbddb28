/*
 * Unchecked exception that TContractVerifier.precondition throws when a required condition does
 * not hold.
 */
package com.zallador.tamino.db.api.common;

public class TPreconditionViolation 
  extends RuntimeException 
{
  public TPreconditionViolation()
  {
    super();
  }
  public TPreconditionViolation(String msg)
  {
    super(msg);
  }
}
