/*
 * Checked exception base that can wrap another exception and fold that exception's message and
 * stack trace into its own output. The wrapped exception is kept in a private field that only the
 * constructors set. getMessage, printStackTrace and toString all consult it. getDeepestTException
 * follows the chain of wrapped TExceptions recursively, so getDeepestException can reach the
 * innermost cause. The connection exceptions only forward to these constructors.
 */
package com.zallador.tamino.db.api.common;

/**
 * The class {@link TException} is a general exception,
 * with the exception that exceptions can have a 'nested' exception.
 * That is, if some lower level code throws an exception, you can make a 'better' 
 * exception from it by embedding the 'lower-level' exception in the new exception.
 *
 * Methods throwing a {@link TException} define the appropriate subclass of {@link TException}
 * in their throws clause. Method implementations catch a {@link TException}
 * and possibly create and throw an exception of the corresponding type.
 * Methods printing messages such as <tt>toString()</tt>,
 * <tt>printStackTrace()</tt>, or <tt>getMessage()</tt>
 * use the information that was set up during construction.
 * 
 */
public class TException extends Exception {
  
  /**
   * Initialize {@link TException} by means of an optional message string and a nested excpetion.
   *
   * @param message - the message string
   * @param nested - the nested exception
   */
  public TException(String message, Exception nested) {
    super(message);
    nestedException = nested;
  }
  
  /**
   * Initialize {@link TException} using a nested exception.
   *
   * @param nested - the nested exception
   */
  public TException(Exception nested) {
    // No message is passed here, so super.getMessage() stays null and getMessage yields only the
    // nested part.
    nestedException = nested;
  }
  
  /**
   * Initialize {@link TException} using an optional message string.
   *
   * @param message - an optional message string
   */
  public TException(String message) {
    super(message);
  }
  
  /**
   * Initialize {@link TException}.
   */
  public TException() {
  }
  
  /**
   * Returns the detail message out for this {@link TException} object.
   * Overrides the <tt>getMessage()</tt> method which is inherited from
   * <tt>java.lang.Throwable</tt>. Looks first whether a nested exception
   * is existent and returns if necessary both own and nested exception messages. 
   *
   * @return This exception's detail message.
   */
  public String getMessage() {
    // Combines both messages: an own message "A" and a nested message "B" give
    // "A\nNestedException:B". With no own message the leading line is dropped. Without a nested
    // exception the plain Throwable message is returned, which may be null.
    if (nestedException != null) {
      String message = "";
      if (super.getMessage() != null)
        message += super.getMessage() + "\n";
      // A nested exception whose message is null is reported with a fixed placeholder instead of
      // the text null.
      message += nestedException.getMessage() != null ? "NestedException:" + nestedException.getMessage() :
        "NestedException without message!";
      return message;
    }
    else
      return super.getMessage();
  }
  
  /**
  * Tests whether this {@link TException} object has a nested exception.
  * Note: 'Nested' exceptions are the exceptions that are passed to
  * the constructors of this class.
  *
  * @return True if this object has a nested exception, false otherwise.
  */
  public boolean hasNestedException() {
    return (nestedException != null);
  }

  /**
   * Returns the nested exception that is stored in this {@link TException} object.
   * Returns null if the object does not have a nested exception.
   *
   * @return The nested exception, if any, otherwise null.
   */
  public Exception getNestedException() {
    return nestedException;
  }
  
  /**
   * Gives the nested exception of the {@link TException} returned by
   * {@link TException#getDeepestTException()}.
   * If that {@link TException} is not this one and has no nested exception,
   * the deepest {@link TException} itself is returned.
   * 
   * @return The deepest exception thrown within this {@link TException} or null if no
   *  exception found.
   * @see #getDeepestTException()  The last {@link TException}.
   */
  public Exception getDeepestException()
  {
      TException deepestTException = getDeepestTException();
  	  // Example: if this wraps TException t2 and t2 wraps an IOException, the deepest TException
  	  // is t2 and the IOException is returned. If t2 wraps nothing, t2 itself is returned. If this
  	  // exception wraps nothing or a non-TException, its own nested exception, possibly null, is
  	  // returned.
  	  return (deepestTException != this && deepestTException.getNestedException() == null) 
  	  			? deepestTException
                : deepestTException.getNestedException();
  }

  /**
   * Gives the deepest {@link TException} stored within this {@link TException} or itself 
   * if this {@link TException} is the deepest.
   * 
   * @return  The deepest {@link TException}.
   */
  public TException getDeepestTException()
  {
      // The walk follows only nested TExceptions; the first link that is null or of another type
      // ends it at the current object.
      if (nestedException != null && nestedException instanceof TException)
      {
	       TException tException = (TException) nestedException;
	       return tException.getDeepestTException();
      }
      else
	      return this;
  }

 /**
   * Prints the stack trace of the nested exception to the standard error
   * if such an exception is stored, otherwise the stack trace of this
   * {@link TException} itself.
   */
  public void printStackTrace() {
    // When a nested exception exists, only its trace is printed, preceded by its class name; this
    // exception's own frames are not printed.
    if (nestedException != null) {
      System.err.println("Nested Exception (" + nestedException.getClass().getName()
          + ") stacktrace:\n");
      nestedException.printStackTrace();
    }
    else
      super.printStackTrace();
  }
  
  /**
   * Returns a short description of this {@link TException}.
   * It consists of the type of exception and the detail message.
   *
   * @return A string describing this {@link TException} object.
   */
  public String toString() {
    // Uses the overridden getMessage, so the nested message appears on the lines after the class
    // name.
    return getClass().getName() + "\n" + getMessage();
  }
  
  /**
   * Simple test of the nested exception mechanism. Creates and throws
   * an exception with a nested exception, then catches it, and prints
   * the exception information.
   */
  public static void main(String[] args) {
    // Demo that prints the combined message and then the toString form of a TException wrapping a
    // plain Exception.
    try {
      Exception nested = new Exception("Hello World");
      throw new TException("Hi folks, an exception...", nested);
    }
    catch (TException e) {
      System.out.println("TException has been caught...");
      System.out.println("1. TException.getMessage()");
      System.out.println(e.getMessage());
      System.out.println("2. TException.toString()");
      System.out.println(e);
    }
  }
  
  /**
  * Holds a reference to a nested exception.
  */
  private Exception nestedException = null;
}
