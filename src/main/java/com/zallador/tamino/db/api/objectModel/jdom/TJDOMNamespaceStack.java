/*
 * Keeps namespace declarations as two parallel stacks of prefixes and URIs. They are always pushed
 * and popped together, so one index pairs a prefix with its URI. getURI searches from the top, so
 * a later push of a prefix hides earlier ones, as with nested element scopes.
 */
package com.zallador.tamino.db.api.objectModel.jdom;

import java.util.Stack;

import org.jdom.Namespace;

/**
 * Stack implementation for namespaces.
 */
class TJDOMNamespaceStack {
  /** Ctor for an empty namespace stack. */
  public TJDOMNamespaceStack() {
  }

  /**
   * Pushes a namespace on the stack.
   *
   * @param ns The namespace to push.
   */
  public void push(Namespace ns) {
    // A null namespace throws on getPrefix before either stack changes, so the stacks stay the
    // same length.
    m_prefixes.push(ns.getPrefix());
    m_uris.push(ns.getURI());
  }

  /**
   * Pops a prefix from the stack.
   *
   * @return The prefix that has been popped.
   */
  public String pop() {
    // An empty stack throws EmptyStackException from the prefix stack before the URI stack is
    // touched.
    String result = (String)m_prefixes.pop();
    m_uris.pop();
    return result;
  }

  /**
   * Returns the number of elements in the stack.
   *
   * @return The number of elements in the stack.
   */
  public int size() {
    return m_prefixes.size();
  }
  
  /**
   * Returns the namespace uri for the given namespace prefix. The prefix is searched within all stack
   * elements (last->first) until a match is found. If no match is found null is returned.
   */
  public String getURI(String nsPrefix) {
    // lastIndexOf finds the most recent push. Example: after pushing (a, u1) then (a, u2),
    // getURI("a") returns u2, and after one pop it returns u1.
    int index = m_prefixes.lastIndexOf(nsPrefix);
    if (index == -1) {
      return null;
    }
    else {
      return (String)m_uris.elementAt(index);
    }
  }
  
  /**
   * For debugging only.
   */
  public void printStack() {
    // Prints the size, then each prefix and URI joined by '&', bottom entry first.
    System.out.println("Stack: " + m_prefixes.size());
    for (int i = 0; i < m_prefixes.size(); ++i) {
      System.out.println(m_prefixes.elementAt(i) + "&" + m_uris.elementAt(i));
    }
  }

  /** Prefix stack. */
  private Stack m_prefixes = new Stack();

  /** URI stack. */
  private Stack m_uris = new Stack();
}
