/*
 * Precondition checking for callers: isEnabled asks Contract whether contracts are on for a class,
 * and check throws ViolatedPrecondition when the expression is false. check never reads the
 * configuration, so the isEnabled guard is what spares a disabled check from evaluating its
 * arguments.
 */
package com.zallador.common.instrumentation.contract;

/**
 * Preconditions.
 *
 * <br><br>Specify a precondition as a boolean expression and a message to produce on
 * failure.
 * 
 *
 */
public class Precondition
{
	/**
	 * Returns the state of the specified class precondition.
	 * Refer to the {@link com.zallador.common.instrumentation.contract.Contract class}
	 * description for more information.
	 * 
	 * @param classArg specific Java class being checked
	 * @return status of enabling precondition checking for the specific class
	 */
	public static boolean isEnabled (Class classArg)
	{
		// Uses the same lookup as Postcondition.isEnabled, so both kinds of check are always on or
		// off together.
		return Contract.isEnabled(classArg);
	}
	
	/**
	 * Checks a precondition.
	 * 
	 * You would generally use the following syntax:
	 * 
	 * <br><pre>
	 * if (Precondition.isEnabled(classArg)) 
	 * Precondition.check("description", condition-boolean-expression);
	 * // classArg = specific java class being checked
	 * </pre>
	 * 
	 * @param description String literal description of the cause of the condition;
	 * the parameter must be a literal to achieve no runtime overhead when
	 * precondition options are disabled;
	 * To pass a dynamic message, construct the full String:
	 * 
	 * <br><pre>
	 * String description = "text " + argument1 + " argument2";
	 * </pre>
	 * 
	 * @param booleanExpression boolean expression that indicates if the state is valid
	 * 
	 * @throws ViolatedPrecondition when the precondition is false
	 */
	public static void check (String description,  boolean booleanExpression) throws ViolatedPrecondition
	{
		if (!booleanExpression)
		{
			// ViolatedPrecondition extends Error, so it needs no throws clause at the call site.
			throw new ViolatedPrecondition(description);
		}
	}
}
