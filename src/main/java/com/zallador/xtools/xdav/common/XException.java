/*
 * Base checked exception of the module. It can hold a second exception that both getMessage and
 * the stack-trace printers include. Every constructor logs the full trace at FINE level, so each
 * exception created is traced once it is enabled.
 */
package com.zallador.xtools.xdav.common;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.util.ClassName;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class XException extends Exception implements XGlobals{
    private static final String LOGNAME = LoggerUtil.getThisClassName();
    private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();
    private static Logger logger = LoggerFactory.getLogger(LOGNAME);

    /**
     * Held apart from Throwable's own cause; the overrides below add it to the output.
     */
    private Exception wrappedException;

    public XException() {
        logException();
    }

    public XException(String msg) {
        super(msg);
        logException();
    }

    public XException(String msg, Exception exception) {
        super(msg);
        this.wrappedException = exception;
        logException();
    }

    public XException(Exception exception) {
        // The message is built from the wrapped exception's class name and message.
        this(exception.getClass().getName() + ": " + exception.getMessage(), exception);
    }

    private void logException() {
        if (logger.isLoggable(Level.FINE)) {
            StringWriter writer = new StringWriter();
            // Goes through the overridden printStackTrace, so the log also contains the wrapped
            // stack.
            printStackTrace(new PrintWriter(writer, true));
            logger.fine(writer.toString());
        }
    }

    /**
     * Sends the no-argument form through the PrintStream override, so System.err shows the wrapped
     * stack too.
     */
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream ps) {
        super.printStackTrace(ps);
        if (this.wrappedException != null)
            this.wrappedException.printStackTrace(ps);
    }

    public void printStackTrace(PrintWriter pw) {
        super.printStackTrace(pw);
        if (this.wrappedException != null)
            this.wrappedException.printStackTrace(pw);
    }

    public Exception getWrappedException() {
        return this.wrappedException;
    }

    /**
     * An empty or null message falls back to the class name. Example: message "read failed"
     * wrapping an exception with message "disk" gives "read failed\nCause: disk".
     */
    public String getMessage() {
        StringBuffer message = new StringBuffer();
        String superMessage = super.getMessage();
        Throwable wrapped = getWrappedException();

        if (superMessage != null && superMessage.length() > 0)
            message.append(superMessage);
        else
            message.append(this.getClass().getName());
        if (wrapped != null) {
            message.append("\nCause: ");
            message.append(wrapped.getMessage());
        }
        return message.toString();
    }
}
