package com.zallador.tamino.db.api.invocation;

import com.zallador.tamino.db.api.command.TCommandItemPair;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.command.TCommandValue;
import com.zallador.tamino.db.api.io.TStreamable;

import java.util.Iterator;

/**
 * Writes the items of a command statement as the parts of a request.
 * Subclasses write a single part for the transport in use.
 */
public abstract class TInvocationRequestWriter {

    protected TInvocationRequestWriter () {
    }

    /**
     * Writes every command item of the statement in its order, then closes the request.
     * @param commandStatement the statement to be written.
     * @throws TInvocationRequestNotWritableException if the request cannot be written.
     */
    public void write (TCommandStatement commandStatement) throws TInvocationRequestNotWritableException {
        Iterator items = commandStatement.getIterator ();

        while (items.hasNext ()) {
            TCommandItemPair pair = (TCommandItemPair) items.next ();
            String name = pair.getKey ().toString ();

            if (pair.getValue () instanceof TCommandValue && ((TCommandValue) pair.getValue ()).hasStreamableValue ()) {
                write (name, ((TCommandValue) pair.getValue ()).getStreamableValue ());
            } else {
                write (name, pair.getValue ().toString ());
            }
        }
        close ();
    }

    protected abstract void write (String name, String value) throws TInvocationRequestNotWritableException;

    protected abstract void write (String name, TStreamable streamable) throws TInvocationRequestNotWritableException;

    protected abstract void close () throws TInvocationRequestNotWritableException;

    protected abstract boolean isClosed ();
}
