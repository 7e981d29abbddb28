/*
 * Checks connections on the connection and url inherited from XmlDbTestCase: the system accessor's
 * version, echo and timing answers, credentials sent as Basic authorization, and the exception
 * raised when nothing listens at the url.
 */
package com.zallador.tamino.db.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.tamino.db.api.accessor.TSystemAccessor;
import com.zallador.tamino.db.api.connection.TConnectionFactory;
import com.zallador.tamino.db.api.connection.TServerNotAvailableException;
import com.zallador.tamino.db.api.response.TServerEcho;

import java.net.ServerSocket;

import org.junit.Test;

public class TConnectionTest extends XmlDbTestCase {

    @Test
    public void systemAccessorTalksToTheServer() throws Exception {
        TSystemAccessor system = connection.newSystemAccessor();
        assertTrue(system.isServerAlive());
        // The test server is expected to report 4.1.4 both as its version and as its API version.
        assertEquals("4.1.4", system.getServerVersion());
        assertEquals("4.1.4", system.getServerAPIVersion());
        TServerEcho echo = system.getServerEcho();
        assertEquals("GET", echo.getRequestMethod());
        assertEquals("utf-8", echo.getAcceptCharset());
        // The user time comes back as digits followed by " ms", such as "12 ms".
        assertTrue(system.getServerTime().getUserTime().matches("\\d+ ms"));
        connection.close();
        assertTrue(connection.isClosed());
    }

    @Test
    public void userAndPasswordTravelAsBasicAuthorization() throws Exception {
        // User and password go with the new connection; the echo shows how the server saw them.
        TServerEcho echo = TConnectionFactory.getInstance().newConnection(url, "inodavuser", "secret")
            .newSystemAccessor().getServerEcho();
        assertEquals("inodavuser", echo.getAuthenticatedUserID());
        assertEquals("Basic", echo.getAuthenticationType());
    }

    @Test
    public void noServerGivesServerNotAvailable() throws Exception {
        int port;
        // Binding port 0 yields a free port; closing the socket right away leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            // Creating the connection itself is expected to fail, before any accessor is made.
            TConnectionFactory.getInstance().newConnection("http://localhost:" + port + "/tamino/db");
            fail();
        } catch (TServerNotAvailableException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
