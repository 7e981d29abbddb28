/*
 * The server is started once per test class on a free port and stopped after the class. Before
 * each test a connection opens to a database path numbered by a class-wide counter, e.g. db1, then
 * db2, so every test starts on an empty database. Subclasses use the protected connection field.
 */
package com.zallador.tamino.db.api;

import com.zallador.tamino.db.api.connection.TConnection;
import com.zallador.tamino.db.api.connection.TConnectionFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import xmldb.XmlDbServer;

/** Starts the XML database stand-in for a test class and opens a connection for each test. */
public abstract class XmlDbTestCase {

    protected static XmlDbServer server;
    protected static String url;
    /**
     * A static field of the abstract base, so it is shared by every subclass and never reset;
     * paths stay distinct for the whole JVM run.
     */
    private static int databases = 0;
    protected TConnection connection;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which connect reads back through getPort.
        server = new XmlDbServer(0);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void connect() throws Exception {
        url = "http://localhost:" + server.getPort() + "/tamino/db" + (++databases);
        connection = TConnectionFactory.getInstance().newConnection(url);
    }

    @After
    public void close() throws Exception {
        // A test may already have closed the connection, so close is skipped then.
        if (!connection.isClosed()) {
            connection.close();
        }
    }
}
