/*
 * Unchecked Error raised by Postcondition.check, its message prefixed with "Violated
 * Postcondition: ".
 */
package com.zallador.common.instrumentation.contract;

/**
 * A postcondition has been violated.
 *
 */

public class ViolatedPostcondition extends Error 
{ 
  ViolatedPostcondition(String arg) 
  { 
    super ("Violated Postcondition: " + arg); 
  } 
}
