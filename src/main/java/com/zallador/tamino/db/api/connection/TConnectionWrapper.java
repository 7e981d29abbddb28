/*
 * Wraps a pooled connection so that each handle is used once: every delegating method first checks
 * the isClosed flag, and every accessor it creates is recorded. close sets the flag, switches the
 * underlying connection back to auto-commit mode, invalidates the recorded accessors and hands the
 * raw connection back to the pool through retainConnection. The raw connection is closed here only
 * when it cannot be switched back to auto-commit mode, and the pool then drops it; otherwise the
 * pool can lend it out again under a new wrapper.
 */
package com.zallador.tamino.db.api.connection;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TInvalidatableAccessor;
import com.zallador.tamino.db.api.accessor.TNonXMLObjectAccessor;
import com.zallador.tamino.db.api.accessor.TSchemaDefinition2Accessor;
import com.zallador.tamino.db.api.accessor.TSchemaDefinition3Accessor;
import com.zallador.tamino.db.api.accessor.TStreamAccessor;
import com.zallador.tamino.db.api.accessor.TSystemAccessor;
import com.zallador.tamino.db.api.accessor.TXMLObjectAccessor;
import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class wraps around a concrete TConnection returned by an underlying connection factory.
 * It adds smart delegation of <code>close()</code> method calls and prevents 
 * method calls on the connection wrapper instance after the first <code>close()</code> method call.
 */
class TConnectionWrapper implements TConnection {
    /**
     * Package-visible raw connection; it outlives this wrapper and is the object the pool stores.
     */
    TConnection wrappedConnection = null;
    private TConnectionPool pool = null;

    public TConnectionWrapper(TConnection conn, TConnectionPool pool) {

        wrappedConnection = conn;
        this.pool = pool;
        // Holds every accessor created through this wrapper until close invalidates it.
        invalidatableAccessors = new ArrayList();
    }

    public TNonXMLObjectAccessor newNonXMLObjectAccessor(
            TAccessLocation accessLocation) {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        // The accessor is recorded before it is returned, so close can disable it later; the cast
        // throws ClassCastException if the wrapped connection returns an accessor that is not a
        // TInvalidatableAccessor.
        Object objAcc = wrappedConnection
                .newNonXMLObjectAccessor(accessLocation);
        invalidatableAccessors.add((TInvalidatableAccessor) objAcc);
        return (TNonXMLObjectAccessor) objAcc;
    }

    public TXMLObjectAccessor newXMLObjectAccessor(
            TAccessLocation accessLocation, Object keyedBinding) {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        Object objAcc = wrappedConnection.newXMLObjectAccessor(accessLocation,
                keyedBinding);
        invalidatableAccessors.add((TInvalidatableAccessor) objAcc);
        return (TXMLObjectAccessor) objAcc;
    }

    public TStreamAccessor newStreamAccessor(TAccessLocation accessLocation) {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        Object objAcc = wrappedConnection.newStreamAccessor(accessLocation);
        invalidatableAccessors.add((TInvalidatableAccessor) objAcc);
        return (TStreamAccessor) objAcc;
    }

    public TSchemaDefinition2Accessor newSchemaDefinition2Accessor(
            Object keyedBinding) {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        Object objAcc = wrappedConnection
                .newSchemaDefinition2Accessor(keyedBinding);
        invalidatableAccessors.add((TInvalidatableAccessor) objAcc);
        return (TSchemaDefinition2Accessor) objAcc;
    }

    public TSchemaDefinition3Accessor newSchemaDefinition3Accessor(
            Object keyedBinding) {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        Object objAcc = wrappedConnection
                .newSchemaDefinition3Accessor(keyedBinding);
        invalidatableAccessors.add((TInvalidatableAccessor) objAcc);
        return (TSchemaDefinition3Accessor) objAcc;
    }

    public TSystemAccessor newSystemAccessor() {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        Object objAcc = wrappedConnection.newSystemAccessor();
        invalidatableAccessors.add((TInvalidatableAccessor) objAcc);
        return (TSystemAccessor) objAcc;
    }

    public void useAutoCommitMode() throws TTransactionModeChangeException {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        // Mode changes reach the raw connection, which later holders share, and close resets it to
        // auto-commit before reuse.
        wrappedConnection.useAutoCommitMode();
    }

    public boolean usesAutoCommitMode() {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        return wrappedConnection.usesAutoCommitMode();
    }

    public TLocalTransaction useLocalTransactionMode()
            throws TTransactionModeChangeException {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        // The returned transaction object is not tracked here; close only resets the mode of the
        // connection.
        return wrappedConnection.useLocalTransactionMode();
    }

    public boolean usesLocalTransactionMode() {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        return wrappedConnection.usesLocalTransactionMode();
    }

    public void reset() throws TTransactionModeChangeException {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        wrappedConnection.reset();
    }

    public void setIsolationLevel(TIsolationLevel isolationLevel)
            throws TTransactionModeChangeException {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        wrappedConnection.setIsolationLevel(isolationLevel);
    }

    /**
     * Sets the lockwaitMode on the wrapped connection.
     * @param lockwaitMode the lockwait mode to use
     */
    public void setLockwaitMode(TLockwaitMode lockwaitMode) {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        wrappedConnection.setLockwaitMode(lockwaitMode);
    }

    public TIsolationLevel getIsolationLevel() {
        TContractVerifier.precondition(!isClosed,
                "Pooled Connection already closed!");
        return wrappedConnection.getIsolationLevel();
    }
    
    /**
     * Returns currently set lockwaitMode of the wrapped connection.
     * @return TLockwaitMode lockwaitMode
     */
    public TLockwaitMode getLockwaitMode() {
    	TContractVerifier.precondition(!isClosed,
        								"Pooled Connection already closed!");
    	return wrappedConnection.getLockwaitMode();
    }  
    
   
    /**
     * Repeated calls return at once, so one checkout never adds the connection to the free list
     * twice. If the connection cannot be reset to auto-commit mode, it is closed before it goes
     * back to the pool.
     */
    public void close() throws TConnectionCloseException {
        // a second close must not hand the connection back to the pool again
        if (isClosed)
            return;
       	// The flag is set first, so the wrapper refuses further calls even if a later step throws.
       	isClosed = true;
       	try {
	        
	        // now invalidate all TInvalidatableAccessors and clear the list
	        Iterator iter = invalidatableAccessors.iterator();
	        while (iter.hasNext())
	            ((TInvalidatableAccessor) iter.next()).invalidate();
	        
	        // Clearing the list drops the references so that invalidated accessors can be
	        // garbage-collected.
	        invalidatableAccessors.clear();
	        // Resetting to auto-commit keeps the next borrower from inheriting a local transaction
	        // mode.
	        wrappedConnection.useAutoCommitMode();
       	} catch (TException ex) {
            // the mode could not be reset, so the raw connection is closed; back in the pool it
            // fails the health check and is dropped there
            try {
                wrappedConnection.close();
            } catch (TConnectionCloseException closeException) {
                // closing runs the same reset again, and its failure is expected here
            }
        }
        // return this connection to the pool
        pool.retainConnection(wrappedConnection);
        
    }

    /**
     * Reports only this wrapper's state, not whether the raw connection is open.
     */
    public boolean isClosed() {
        return isClosed;
    }

    // all accessor instances created by this connection. They are stored when
    // they are created in order to call invalidate() on them after a call to
    // close()
    private ArrayList invalidatableAccessors = null;

    private boolean isClosed = false;
    

}
