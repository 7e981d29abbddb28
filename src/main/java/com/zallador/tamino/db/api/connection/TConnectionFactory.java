/*
 * Creates TConnectionImpl objects around an invocation that TInvocationFactory builds for a server
 * URL, with or without credentials. The factory is an eagerly built singleton reached through
 * getInstance, and its constructor is protected. Any TInvocationException from building the
 * invocation is wrapped in a TServerNotAvailableException that keeps the original as its nested
 * exception, so callers can read the cause through getNestedException.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.invocation.TInvocationException;
import com.zallador.tamino.db.api.invocation.TInvocationFactory;

/**
 * Factory that creates connections to the Tamino server.
 */
public class TConnectionFactory {
  
  /**
   * Created when the class loads, so getInstance needs no locking and always returns the same
   * object.
   */
  private static TConnectionFactory singleton = new TConnectionFactory();

  /**
   * The internal constructor prevents external instantiation.
   */
  protected TConnectionFactory() {
  }

  /**
   * Gets the singleton of {@link TConnectionFactory}.
   * 
   * @return The current singleton instance of {@link TConnectionFactory}.
   */
  public static TConnectionFactory getInstance() {
    return singleton;
  }

  /**
   * Builds a new connection to the Tamino Server with the given URL to the
   * Tamino Server at which the connection attempt is aimed.
   * 
   * @param url
   *          is the URL at which the connection attempt is aimed. moreover
   *          should contain the name of the database the connection is pointing
   *          to.
   * @return A connection to the Tamino server.
   * @throws TServerNotAvailableException
   *           will be thrown at a connection failure.
   */
  public TConnection newConnection(String url)
      throws TServerNotAvailableException {
    try {
      // The connection constructor then builds the response builder, the generic accessor and the
      // transaction mode coordinator, and registers the coordinator with the invocation.
      return new TConnectionImpl(TInvocationFactory.getInstance()
          .newInvocation(url));
    } catch (TInvocationException tie) {
      // Only TInvocationException is converted; runtime exceptions from the factory or the
      // connection constructor pass through unchanged.
      throw new TServerNotAvailableException("Server Not Available!", tie);
    }
  }

  /**
   * Builds a new connection to the Tamino server with the given username and
   * password to the Tamino Server at which the connection attempt is aimed.
   * 
   * @param url
   *          is the URL at which the connection attempt is aimed.
   * @param username
   *          is the username which should be connected to the Tamino Server.
   * @param password
   *          is the password of the given username.
   * @return A connection to the Tamino server.
   * @throws TServerNotAvailableException
   *           will be thrown at a connection failure.
   */
  public TConnection newConnection(String url,
      String username, String password) throws TServerNotAvailableException {
    try {
      // Same path as the URL-only overload; the credentials go only to the invocation factory.
      return new TConnectionImpl(TInvocationFactory.getInstance()
          .newInvocation(url, username, password));
    } catch (TInvocationException tie) {
      throw new TServerNotAvailableException("Server Not Available!", tie);
    }
  }
}
