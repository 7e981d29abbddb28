/*
 * Unchecked exception that TContractVerifier.postcondition throws when a checked condition is
 * false; it only forwards to the RuntimeException constructors.
 */
package com.zallador.tamino.db.api.common;

/**
 * The class {@link TPostconditionViolation} traces all exceptions belonging to 
 * postcondition violations.
 *
 */
public class TPostconditionViolation 
  extends RuntimeException 
{
  public TPostconditionViolation()
  {
    super();
  }
  public TPostconditionViolation(String msg)
  {
    super(msg);
  }
}
