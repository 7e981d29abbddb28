package com.zallador.tamino.db.api.invocation;

import com.zallador.tamino.db.api.invocation.http.THTTPInvocation;

/**
 * Creates the invocations for a database URI, which are THTTPInvocations.
 */
public class TInvocationFactory {

    protected TInvocationFactory () {
    }

    /**
     * @return TInvocationFactory the single instance.
     */
    public static TInvocationFactory getInstance () {
        return instance;
    }

    /**
     * @param url database URI is like http://<host>[:<port>]/tamino/<db>
     * @return TInvocation a new invocation for that database.
     * @throws TInvocationException if the server cannot be reached.
     */
    public TInvocation newInvocation (String url) throws TInvocationException {
        return new THTTPInvocation (url);
    }

    /**
     * @param url database URI is like http://<host>[:<port>]/tamino/<db>
     * @param userId to be used for authorization.
     * @param password to be used for authorization.
     * @return TInvocation a new invocation for that database.
     * @throws TInvocationException if the server cannot be reached.
     */
    public TInvocation newInvocation (String url, String userId, String password) throws TInvocationException {
        return new THTTPInvocation (url, userId, password);
    }

    private static TInvocationFactory instance = new TInvocationFactory ();
}
