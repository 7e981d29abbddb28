/*
 * Unchecked Error raised by Precondition.check, its message prefixed with "Violated Precondition:
 * ".
 */
package com.zallador.common.instrumentation.contract;

/**
 * A precondition has been violated.
 *
 */

public class ViolatedPrecondition extends Error 
{
  ViolatedPrecondition(String arg) 
  { 
    super ("Violated Precondition: " + arg); 
  }
}
