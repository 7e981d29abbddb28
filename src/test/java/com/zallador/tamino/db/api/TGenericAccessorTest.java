/*
 * Builds a generic accessor by hand from an invocation and a DOM response builder, then stores a
 * document with a raw PROCESS command, reads its title back with an XQL command, and expects a
 * malformed XQL command to fail with an access failure message.
 */
package com.zallador.tamino.db.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zallador.tamino.db.api.accessor.TAccessLocation;
import com.zallador.tamino.db.api.accessor.TAccessorException;
import com.zallador.tamino.db.api.accessor.TAccessorFactory;
import com.zallador.tamino.db.api.accessor.TGenericAccessor;
import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.command.TCommandValue;
import com.zallador.tamino.db.api.invocation.TInvocation;
import com.zallador.tamino.db.api.invocation.TInvocationFactory;
import com.zallador.tamino.db.api.objectModel.dom.TDOMObjectModel;
import com.zallador.tamino.db.api.response.TResponseBuilderFactory;

import org.junit.Test;

public class TGenericAccessorTest extends XmlDbTestCase {

    @Test
    public void executesARawCommandStatement() throws Exception {
        TInvocation invocation = TInvocationFactory.getInstance().newInvocation(url);
        // The response builder is given the same invocation as the accessor.
        TGenericAccessor accessor = TAccessorFactory.getInstance().newGenericAccessor(TAccessLocation.newInstance("library"),
            invocation, TResponseBuilderFactory.getInstance().newResponseBuilder(TDOMObjectModel.getInstance(), invocation));
        accessor.execute(new TCommandStatement(TCommand.PROCESS, new TCommandValue("<book><title>Raw</title></book>")));
        // With the DOM object model, the first object's element is an org.w3c.dom.Element, so its
        // text content is the title.
        assertEquals("Raw", ((org.w3c.dom.Element) accessor.execute(new TCommandStatement(TCommand.XQL, new TCommandValue("book/title")))
            .getFirstXMLObject().getElement()).getTextContent());
        try {
            // "book[" is a malformed query; the server's rejection is thrown as
            // TAccessorException.
            accessor.execute(new TCommandStatement(TCommand.XQL, new TCommandValue("book[")));
            fail();
        } catch (TAccessorException expected) {
            // The return value is taken from the access failure message carried by the exception.
            assertEquals("6353", expected.getAccessFailureMessage().getReturnValue());
        }
    }
}
