/*
 * Continues iteration past the first response by fetching further blocks from a server-side query
 * cursor. The inherited list holds one block of up to primaryQuantity objects; when next, previous
 * or moveBy leave it, a cursor fetch is sent for the block holding the wanted logical position and
 * the new objects replace the list. currentLogicalIndex counts across the whole result, while the
 * inherited index counts within the block. Every server call shares one interpreter, one reusable
 * command statement and one invocation, and its status is read from the interpreter's response
 * info afterwards; close sends the command that ends the cursor.
 */
package com.zallador.tamino.db.api.response;

import com.zallador.tamino.db.api.accessor.TAccessFailureMessage;
import com.zallador.tamino.db.api.command.TCommand;
import com.zallador.tamino.db.api.command.TCommandParameter;
import com.zallador.tamino.db.api.command.TCommandParameterValue;
import com.zallador.tamino.db.api.command.TCommandStatement;
import com.zallador.tamino.db.api.command.TCommandValue;
import com.zallador.tamino.db.api.common.TContractVerifier;
import com.zallador.tamino.db.api.common.TException;
import com.zallador.tamino.db.api.common.TTrace;
import com.zallador.tamino.db.api.invocation.TInvocation;
import com.zallador.tamino.db.api.invocation.TInvocationException;
import com.zallador.tamino.db.api.io.TInputStream;
import com.zallador.tamino.db.api.objectModel.TIteratorException;
import com.zallador.tamino.db.api.objectModel.TNoSuchXMLObjectException;
import com.zallador.tamino.db.api.objectModel.TXMLObject;

/**
 * Iterator over <CODE>TXMLObject</CODE>'s that fetches further blocks of a
 * query cursor from Tamino when the current block is exhausted.
 */

public class TXMLObjectFetchingIterator extends TXMLObjectIteratorImpl {

    // Class constructors
    // -----------------------------------------------

    public TXMLObjectFetchingIterator(TInputStreamInterpreter inputStreamInterpreter, TInvocation invocation) {
        // The first response's query content becomes the initial block; its objects are put into
        // the base class's own list, so later interpret calls do not change it.
        super(inputStreamInterpreter.getResponseQueryContent());
        currentLogicalIndex = 0;
        this.invocation = invocation;
        this.inputStreamInterpreter = inputStreamInterpreter;
        commandStatement = new TCommandStatement();
        // Cursor data is read only when the first response has objects and a cursor item;
        // otherwise primaryQuantity stays 0, the handle stays empty, and the cursor checks report
        // no further objects.
        if (getResponseQueryContent() != null && getResponseQueryContent().size() > 0)
            if (getCursorContentItem() != null) {
                collection = getResponseQueryContent().get(0).getCollection();
                // The cursor quantity becomes the block size for all later fetches;
                // Integer.parseInt throws NumberFormatException if it is not a decimal number.
                primaryQuantity = Integer.parseInt(getCursorContentItem().getQuantity());
                cursorHandle = getCursorContentItem().getHandle();
                // Every later cursor command is sent to the collection of the first object, so it
                // must be non-empty, as checked here.
                TContractVerifier.precondition(collection != null && !collection.equals(""), "Illegal state, no collection given!");
            }
    }

    /**
     * Answers if the user can fetch more instances of <CODE>TXMLObject</CODE>'s.
     *
     * @return <CODE>true</CODE> if a subsequent <CODE>next()</CODE> would
     *         succeed, <CODE>false</CODE> if not (XQuery XML member iterator has
     *         no more objects or this iterator is off the list by moving or a
     *         query cursor is not available.)
     * @see #previous()
     * @see #next()
     */
    public boolean hasNext() {
        // Objects left in the local block come first; only then is the cursor item asked whether
        // more exist on the server.
        return super.hasNext() || hasNextCursorObject();
    }

    protected boolean hasNextCursorObject() {
        // The cursor item is taken from the interpreter's current response info, so the answer
        // reflects the last interpreted response, not necessarily the first one.
        if (getCursorContentItem() != null)
            return getCursorContentItem().hasNext();
        else {
            TTrace.trace(this, "No cursor content item in hasNextCursorObject() ");
            return false;
        }
    }

    /**
     * Returns the next instance of <CODE>TXMLObject</CODE> and advances the
     * cursor position.
     *
     * @return the next instance of <CODE>TXMLObject</CODE> of the XQuery XML
     *         member iterator or of the query cursor.
     * @throws TNoSuchXMLObjectException
     *             Iteration has no more objects.
     * @see #next()
     */
    public TXMLObject next() throws TNoSuchXMLObjectException, TIteratorException {
        TXMLObject object = null;
        if (super.hasNext())
            object = super.next();
        else if (hasNextCursorObject()) {
            // The local block is used up, so the block holding currentLogicalIndex is fetched and
            // the inner index is set to its offset there; e.g. block size 10 and logical index 10
            // fetch positions 11 to 20 and set the inner index to 0.
            fetchBlockWith(currentLogicalIndex, NEXT, false);
            object = super.next();
        } else
            throw new TNoSuchXMLObjectException("No next TXMLObject available!");
        // Counted only after an object was returned, so currentLogicalIndex stays the logical
        // index of the object the next call to next returns.
        currentLogicalIndex++;
        return object;
    }

    /**
     * Answers if the user can fetch more instances of <CODE>TXMLObject</CODE>'s.
     *
     * @return <CODE>true</CODE> if a subsequent <CODE>previous()</CODE>
     *         would succeed, <CODE>false</CODE> if not (XQuery XML member
     *         iterator has returned <CODE>true</CODE> and
     *         <CODE>previous()</CODE> or this iterator is off the list by
     *         moving or a query cursor is not available.)
     * @see #previous()
     * @see #next()
     */
    public boolean hasPrevious() {
        return super.hasPrevious() || hasPreviousCursorObject();
    }

    protected boolean hasPreviousCursorObject() {
        if (getCursorContentItem() != null)
            return getCursorContentItem().hasPrevious();
        else {
            TTrace.trace(this, "No cursor content item in hasPreviousCursorObject() ");
            return false;
        }
    }

    /**
     * Returns the past instance of <CODE>TXMLObject</CODE> and puts back the
     * cursor position.
     *
     * @return the past instance of <CODE>TXMLObject</CODE> of the XQuery XML
     *         member iterator.
     * @throws TNoSuchXMLObjectException
     *             Iteration has no more objects.
     * @see #previous()
     */
    public TXMLObject previous() throws TNoSuchXMLObjectException, TIteratorException {
        TXMLObject object = null;
        if (super.hasPrevious())
            object = super.previous();
        else if (hasPreviousCursorObject()) {
            // Fetches the block holding the preceding logical index and places the inner index one
            // past it, so the inherited previous returns it; e.g. block size 10 and preceding
            // logical index 9 fetch positions 1 to 10, set the inner index to 10, and previous
            // returns inner index 9.
            fetchBlockWith(currentLogicalIndex - PREVIOUS, PREVIOUS, false);
            object = super.previous();
        } else
            throw new TNoSuchXMLObjectException("No previous TXMLObject available!");
        // PREVIOUS is 1, so this steps the logical index back to the object just returned, only
        // after an object was returned.
        currentLogicalIndex -= PREVIOUS;
        return object;
    }

    /**
     * Answers if the current position of the iterator can be moved by
     * <em>i</em> number of elements.
     *
     * @param i the number of positions to move. Positive numbers move forward
     *             and negative numbers move backward
     */
    public boolean canMoveBy(int i) throws TIteratorException {
        // When the local block cannot absorb the move, the server is asked about the target; the
        // 0-based target index plus one gives the 1-based cursor position, e.g. logical index 4
        // moved by 3 checks position 8.
        if (super.canMoveBy(i))
            return true;
        else
            return isCursorPossibleAt(currentLogicalIndex + i + 1);
    }

    /**
     * Moves the current position of the iterator by <em>i</em> number of
     * elements.
     *
     * @param i the number of positions to move. Positive numbers move forward
     *             and negative numbers move backward
     * @throws TNoSuchXMLObjectException
     *             XQuery XML member iterator has no more objects.
     * @throws TIteratorException
     *             Server invocation failed.
     */
    public void moveBy(int i) throws TNoSuchXMLObjectException, TIteratorException {
        // The logical index is moved first because both fetch attempts below find their block from
        // the new value.
        currentLogicalIndex += i;
        if (super.canMoveBy(i))
            super.moveBy(i);
        else if (primaryQuantity > 0 && fetchBlockWith(currentLogicalIndex, NEXT, true) > 0)
            return;
        else if (primaryQuantity > 0 && fetchBlockWith(currentLogicalIndex - 1, NEXT, true) > 0) { // position just behind the preceding object
            setCurrentIndex(getCurrentIndex() + 1);
            return;
        } else {
            currentLogicalIndex -= i;
            // Fetches again the block holding the unmoved position and places the inner index on it.
            if (primaryQuantity > 0)
                fetchBlockWith(currentLogicalIndex - 1, PREVIOUS, true);
            throw new TNoSuchXMLObjectException("No such TXMLObject for move by " + i + " instances!");
        }
    }

    /**
     * Puts back this iterator to the first member TXMLObject.
     *
     * @see TXMLObjectIterator#reset
     */
    public void reset() throws TIteratorException {
        // When the logical index is below the block size or there is no cursor, only the inner
        // index is reset; otherwise the first block, cursor positions 1 to primaryQuantity, is
        // fetched again with inner index 0.
        if (currentLogicalIndex < primaryQuantity || primaryQuantity == 0)
            super.reset();
        else
            fetchBlockWith(0, NEXT, false);
        // Set after either branch so the logical index matches the rewound inner index.
        currentLogicalIndex = 0;
    }

    /**
     * Frees the resources allocated by Tamino.
     *
     * @see TXMLObjectIterator#close
     */
    public void close() throws TIteratorException {
        // The close command is sent only when the most recently interpreted response carries a
        // cursor item.
        if (getCursorContentItem() != null)
            try {
                TInputStream inputStream = invokeCloseCursor(cursorHandle);
                inputStreamInterpreter.interpret(inputStream);
                TMessageContentItem messageContentItem = getMessageContentItem();
                // Any return value other than 0 in the close response becomes an iterator
                // exception that carries the server's message.
                if (messageContentItem != null && !messageContentItem.getReturnValue().equals("0"))
                    throw newIteratorException(messageContentItem);
            } catch (TInvocationException ex) {
                throw new TIteratorException("Problem during closing of query cursor.", ex);
            } catch (TException ex) {
                // Failures while interpreting the close command are reported through
                // the message item of the last interpreted response, or as an unknown problem when
                // there is none.
                throw newIteratorException(getMessageContentItem());
            }
    }

    // -----------------------------------------------

    private int fetchBlockWith(int w_iLogicalIndex, int w_iNext, boolean w_booToleratedEnd) throws TIteratorException {
        // Rounds the 0-based logical index down to the start of its block and converts it to a
        // 1-based cursor position; e.g. block size 10 and logical index 23 give position 21.
        int iBlockPosition = (w_iLogicalIndex / primaryQuantity) * primaryQuantity + 1;
        int size = fetchBlockAt(iBlockPosition, primaryQuantity, w_booToleratedEnd);
        // The inner index becomes the offset of the logical index within the block plus w_iNext
        // (NEXT 0 or PREVIOUS 1); for logical index 23 with NEXT it becomes 3. This replaces the
        // end position set by fetchBlockAt.
        setCurrentIndex(w_iLogicalIndex % primaryQuantity + w_iNext);
        return size;
    }

    private int fetchBlockAt(int position, int quantity, boolean tolerate8306) throws TIteratorException {
        TInputStream inputStream = null;
        try {

            // Every fetch reuses the cursor handle and collection captured in the constructor.
            inputStream = invokeFetchCursor(cursorHandle, position, quantity);
            inputStreamInterpreter.interpret(inputStream);

        } catch (TException ex) {
            throw new TIteratorException("Problem during retrieval of previous query cursor content.", ex);
        }
        TMessageContentItem messageContentItem = getMessageContentItem();
        // A missing message item counts as success; with tolerate8306, 8306 passes as well as 0,
        // and any other return value raises an iterator exception.
        if (messageContentItem != null)
            if (tolerate8306) {
                if (!messageContentItem.getReturnValue().equals("8306") && !messageContentItem.getReturnValue().equals("0"))
                    throw newIteratorException(messageContentItem);
            } else {
                if (!messageContentItem.getReturnValue().equals("0"))
                    throw newIteratorException(messageContentItem);
            }
        // The fetched objects replace the whole local list; START_AT_END leaves the inner index at
        // the block end until the caller moves it.
        setResponseQueryContent(inputStreamInterpreter.getResponseQueryContent().iterator(), START_AT_END);
        // moveBy tests this size to see whether the target block holds any objects; it can be
        // below quantity.
        return getResponseQueryContent().size();
    }


    private boolean isCursorPossibleAt(int position) throws TIteratorException {
        return isCursorPossibleAt(position, true);
    }

    /**
     * Probes the cursor with a fetch of quantity 0 so no objects are transferred; positions below
     * 1 are rejected without a server call.
     */
    private boolean isCursorPossibleAt(int position, boolean tolerate8306) throws TIteratorException {
        TInputStream inputStream = null;
        if(position < 1)
            return false;

        try {
            inputStream = invokeFetchCursor(cursorHandle, position, 0);
            inputStreamInterpreter.interpret(inputStream);

        } catch (TException ex) {
            throw new TIteratorException("Problem during checking cursor position.", ex);
        }
        TMessageContentItem messageContentItem = getMessageContentItem();

        if (messageContentItem != null) {
            // A return value of 8306 is tolerated once: the answer then comes from a probe of the
            // preceding position without tolerance, so the recursion goes at most one step back.
            if (messageContentItem.getReturnValue().equals("8306") && tolerate8306)
                return isCursorPossibleAt(position - 1, false);
            else if (messageContentItem.getReturnValue().equals("0"))
                return true;
            else {
                TTrace.trace(this, "isCursorPossibleAt(): returnValue=" + messageContentItem.getReturnValue());
                return false;
            }
        } else {
            // With no message item the position is taken as reachable.
            if (messageContentItem == null)
                return true;
            else if (messageContentItem.getReturnValue().equals("0"))
                return true;
            else
                return false;
        }
    }

    /**
     * Builds a cursor fetch command with handle, 1-based position and quantity and sends it to the
     * collection; the caller must interpret the returned stream.
     */
    private TInputStream invokeFetchCursor(String handle, int position, int quantity) throws TInvocationException {
        TCommandStatement commandStatement = getCommandStatement();
        commandStatement.addCommand(TCommand.CURSOR, TCommandValue.FETCH);
        commandStatement.addCommandParameter(TCommandParameter.HANDLE, new TCommandParameterValue(handle));
        commandStatement.addCommandParameter(TCommandParameter.POSITION, new TCommandParameterValue(position));
        commandStatement.addCommandParameter(TCommandParameter.QUANTITY, new TCommandParameterValue(quantity));
        return invocation.invoke(commandStatement, collection);
    }

    private TInputStream invokeCloseCursor(String handle) throws TInvocationException {
        TCommandStatement commandStatement = getCommandStatement();
        commandStatement.addCommand(TCommand.CURSOR, TCommandValue.CLOSE);
        commandStatement.addCommandParameter(TCommandParameter.HANDLE, new TCommandParameterValue(handle));
        return invocation.invoke(commandStatement, collection);
    }



    /**
     * The single statement object is cleared before each use so parameters of the previous command
     * are not sent again; a returned statement is therefore valid only until the next call.
     */
    private TCommandStatement getCommandStatement() {
        commandStatement.clear();
        return commandStatement;
    }

    /**
     * Builds a TAccessFailureMessage from the return value, the message text's code and text, and
     * the first message line's text; each part stays an empty string when the return value is
     * empty or the part is absent.
     */
    private TIteratorException newIteratorException(TMessageContentItem messageContentItem) {
        TIteratorException exception;
        if (messageContentItem == null)
            exception = new TIteratorException("Unkown iterator problem.");
        else {
            String returnValue = messageContentItem.getReturnValue();

            String messageTextCode = "";
            if (!returnValue.equals("")) {
                TMessageTextContentItem messageText = messageContentItem.getMessageText();
                if (messageText != null)
                    messageTextCode = messageText.getCode();
            }

            String messageTextText = "";
            if (!returnValue.equals("")) {
                TMessageTextContentItem messageText = messageContentItem.getMessageText();
                if (messageText != null)
                    messageTextText = messageText.getText();
            }

            String messageLineText = "";
            if (!returnValue.equals("")) {
                TMessageLineContentItem messageLine = messageContentItem.getMessageLine(0);
                if (messageLine != null)
                    messageLineText = messageLine.getText();
            }
            TAccessFailureMessage message = new TAccessFailureMessage(returnValue, messageTextCode, messageTextText, messageLineText);
            exception = new TIteratorException(message);
        }
        return exception;
    }

    private TMessageContentItem getMessageContentItem() {
        // The first message item is used unless it reports 0 and a second message item exists; in
        // that case the second one is returned.
        TMessageContentItem messageContentItem = (TMessageContentItem)getResponseInfoContent().getItem(0, TMessageContentItem.SPECIFIER);
        if (messageContentItem != null && messageContentItem.getReturnValue().equals("0")) {
            TMessageContentItem messageContentItem2 = (TMessageContentItem)getResponseInfoContent().getItem(1, TMessageContentItem.SPECIFIER);
            if (messageContentItem2 != null)
                messageContentItem = messageContentItem2;
        }
        return messageContentItem;
    }

    private TResponseInfoContent getResponseInfoContent() {
        return inputStreamInterpreter.getResponseInfoContent();
    }

    private TCursorContentItem getCursorContentItem() {
        // Reads the interpreter's current response info, so a fetch response without a cursor item
        // makes the has-more checks return false.
        return (TCursorContentItem)getResponseInfoContent().getItem(0, TCursorContentItem.SPECIFIER);
    }


	// Attributes
	// -----------------------------------------------

	private TInputStreamInterpreter inputStreamInterpreter = null;
	private TCommandStatement commandStatement = null;
	private TInvocation invocation = null;
	private String collection = null;


	/**
	 * Block size for each cursor fetch, taken from the first response's cursor quantity; 0 when
	 * there was no cursor.
	 */
	private int primaryQuantity = 0;
	private String cursorHandle = "";
	/**
	 * 0-based index, across the whole cursor result, of the object the next call to next returns.
	 */
	private int currentLogicalIndex = 0;
}
