/*
 * Runs the pool manager against a real server started on the configured port, checking the pool
 * names, the user the connection authenticates as, and that a malformed query fails on a pooled
 * connection.
 */
package com.zallador.tamino.db.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TQuery;
import com.zallador.tamino.db.api.accessor.TQueryException;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;
import com.zallador.tamino.db.api.connection.TConnection;
import com.zallador.tamino.db.api.connection.TConnectionPoolManager;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;

import org.junit.Test;

import xmldb.XmlDbServer;

/** The pools of ManagedConnectionPools.xml on the class path, whose database is on port 4011. */
public class TConnectionPoolManagerTest {

    @Test
    public void connectionsComeFromTheConfiguredPool() throws Exception {
        // The port has to match the one ManagedConnectionPools.xml gives for the database.
        XmlDbServer server = new XmlDbServer(4011);
        server.start();
        try {
            TConnectionPoolManager manager = TConnectionPoolManager.getInstance();
            assertTrue(manager.hasPool("library"));
            assertFalse(manager.hasPool("other"));
            // getPoolNames returns an iterator, and its first name is expected to be the library
            // pool.
            assertEquals("library", manager.getPoolNames().next());
            TConnection connection = manager.getConnection("library");
            // The server echo reports the user the pool's connection authenticated with.
            assertEquals("reader", connection.newSystemAccessor().getServerEcho().getAuthenticatedUserID());
            TXMLObjectAccessor items = connection.newXMLObjectAccessor(TAccessLocation.newInstance("items"), TDOMObjectModel.getInstance());
            // "item[" is not a valid query, so the accessor throws TQueryException.
            assertThrows(TQueryException.class, () -> items.query(TQuery.newInstance("item[")));
            connection.close();
            manager.release();
        } finally {
            // The server is stopped even when an assertion fails, so the port is freed for other
            // tests.
            server.stop();
        }
    }
}
