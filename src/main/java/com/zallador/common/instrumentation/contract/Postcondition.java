/*
 * Postcondition checking for callers: isEnabled asks Contract whether contracts are on for a
 * class, and check throws ViolatedPostcondition when the expression is false. check itself never
 * consults the configuration, so guarding it with isEnabled is what keeps a disabled check from
 * evaluating its arguments.
 */
package com.zallador.common.instrumentation.contract;

/**
 * Postconditions.
 *
 * <br><br>Specify a postcondition as a boolean expression and a message to produce on
 * failure.
 * 
 *
 */
public class Postcondition
{
	/**
	 * Returns the state of the specified class postcondition.
	 * Refer to the {@link com.zallador.common.instrumentation.contract.Contract class}
	 * description for more information.
	 * 
	 * @param classArg specific Java class being checked
	 * @return status of enabling postcondition checking for the specific class
	 */
  public static boolean isEnabled (Class classArg)
  {
    // Uses the same lookup as Precondition.isEnabled, so the pre- and postconditions of a class
    // are always switched together.
    return Contract.isEnabled(classArg);
  }

  /**
   * Checks a postcondition.
   * 
   * You would generally use the following syntax:
   * 
   * <br><pre>
   * if (Postcondition.isEnabled(classArg)) 
   * Postcondition.check("description", condition-boolean-expression);
   * // classArg = specific java class being checked
   * </pre>
   * 
   * @param description String literal description of the cause of the condition;
   * the parameter must be a literal to achieve no runtime overhead when
   * postcondition options are disabled;
   * To pass a dynamic message, construct the full String:
   * 
   * <br><pre>
   * String description = "text " + argument1 + " argument2";
   * </pre>
   * 
   * @param booleanExpression boolean expression that indicates if the state is valid
   * 
   * @throws ViolatedPostcondition when the postcondition state is false
   */
  public static void check (String description,  boolean booleanExpression) throws ViolatedPostcondition
  {
    // ViolatedPostcondition extends Error, so callers need not declare or catch it.
    if (!booleanExpression)
    {
      throw new ViolatedPostcondition(description);
    }
  }
}
