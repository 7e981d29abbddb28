/*
 * Checks local transactions by comparing what the transaction's own connection sees with what a
 * second connection sees: uncommitted inserts stay hidden from the other, commit shows them and
 * rollback removes them, and switching back to auto commit makes each insert visible at once while
 * the isolation level is kept.
 */
package com.zallador.tamino.db.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TQuery;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;
import com.zallador.tamino.db.api.connection.TConnection;
import com.zallador.tamino.db.api.connection.TConnectionFactory;
import com.zallador.tamino.db.api.connection.TIsolationLevel;
import com.zallador.tamino.db.api.connection.TLocalTransaction;
import com.zallador.tamino.db.api.connection.TLockwaitMode;
import com.zallador.tamino.db.api.objectModel.TXMLObject;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;

import org.junit.Test;

public class TLocalTransactionTest extends XmlDbTestCase {

    /**
     * A new accessor for the library collection is built on each call, on whichever connection is
     * given.
     */
    private static TXMLObjectAccessor books(TConnection connection) {
        return connection.newXMLObjectAccessor(TAccessLocation.newInstance("library"), TDOMObjectModel.getInstance());
    }

    private static boolean hasBook(TConnection connection, String title) throws Exception {
        // The title is placed between double quotes as is, so the titles used here contain none.
        return books(connection).query(TQuery.newInstance("book[title=\"" + title + "\"]")).hasFirstXMLObject();
    }

    @Test
    public void commitAndRollback() throws Exception {
        // A second connection outside the transaction shows what other sessions see.
        TConnection other = TConnectionFactory.getInstance().newConnection(url);
        // Isolation level and lock wait mode are set before local transaction mode begins.
        connection.setIsolationLevel(TIsolationLevel.PROTECTED);
        connection.setLockwaitMode(TLockwaitMode.NO);
        TLocalTransaction transaction = connection.useLocalTransactionMode();
        assertTrue(connection.usesLocalTransactionMode());

        books(connection).insert(TXMLObject.newInstance("<book><title>Kept</title></book>"));
        assertTrue(hasBook(connection, "Kept"));
        // The insert is not committed yet, so only the connection that made it finds the book.
        assertFalse(hasBook(other, "Kept"));
        transaction.commit();
        assertTrue(hasBook(other, "Kept"));

        books(connection).insert(TXMLObject.newInstance("<book><title>Dropped</title></book>"));
        // The rollback undoes the insert made after the last commit.
        transaction.rollback();
        assertFalse(hasBook(connection, "Dropped"));

        connection.useAutoCommitMode();
        assertTrue(connection.usesAutoCommitMode());
        // In auto commit mode each insert is committed at once, so the other connection finds it
        // with no commit call.
        books(connection).insert(TXMLObject.newInstance("<book><title>Auto</title></book>"));
        assertTrue(hasBook(other, "Auto"));
        // The isolation level set earlier is still in force after the mode changes.
        assertEquals(TIsolationLevel.PROTECTED, connection.getIsolationLevel());
        other.close();
    }
}
