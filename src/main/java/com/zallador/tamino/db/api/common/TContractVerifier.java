/*
 * Turns boolean checks into unchecked exceptions: a false precondition throws
 * TPreconditionViolation and a false postcondition throws TPostconditionViolation, each carrying
 * the caller's message. Both methods are static and keep no state, so callers such as the
 * connection class run them inline before or after their work.
 */
package com.zallador.tamino.db.api.common;

/**
 * With the class {@link TContractVerifier} it is possible to verify 
 * pre-, postcondition and invariants in methods.
 * This class enables runtime verification of assertions. 
 */
public class TContractVerifier {
  
  /**
   * This method verifies the defined the precondition. In case the precondition
   * does not apply an assert-exception is thrown.
   * 
   * @param condition - the given precondition
   * @param message   - the message which is used when an exception is thrown
   */
  public static final void precondition(boolean condition, String message) {
    // A true condition returns with no effect, but the message argument has already been built by
    // the caller.
    if (!condition)
      throw new TPreconditionViolation(message);
  }
  
  /**
   * This method verifies the defined the postcondition. In case the postcondition
   * does not apply an assert-exception is thrown.
   * 
   * @param condition - the given postcondition
   * @param message   - the message which is used when an exception is thrown
   */
  public static final void postcondition(boolean condition, String message) {
    if (!condition)
      throw new TPostconditionViolation(message);
  }
}
