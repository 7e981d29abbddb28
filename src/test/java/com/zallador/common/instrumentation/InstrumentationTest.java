/*
 * Checks two instrumentation features: that the global logging switch decides whether a logger's
 * messages reach the Log4j logger of the same name, and that a false precondition throws
 * ViolatedPrecondition with its text in the message.
 */
package com.zallador.common.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.common.instrumentation.contract.Precondition;
import com.zallador.common.instrumentation.contract.ViolatedPrecondition;
import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.LogControl;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;

import java.io.StringWriter;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class InstrumentationTest {

    @Test
    public void loggingGoesToLog4jWhenSwitchedOn() {
        StringWriter out = new StringWriter();
        // The %m%n layout writes the bare message and a line break, which trim removes before the
        // comparison.
        org.apache.log4j.Logger.getLogger("instrumentation.test").addAppender(new WriterAppender(new PatternLayout("%m%n"), out));
        Logger logger = LoggerFactory.getLogger("instrumentation.test");
        // The switch is global, so it is set off first and checked against SEVERE to prove that
        // even the highest level is blocked.
        LogControl.switchLoggingOff();
        assertFalse(logger.isLoggable(Level.SEVERE));
        LogControl.switchLoggingOn();
        assertTrue(logger.isLoggable(Level.INFO));
        logger.info("shown");
        // The test ends with logging switched off, the same state it set at its start.
        LogControl.switchLoggingOff();
        assertEquals("shown", out.toString().trim());
    }

    @Test
    public void aFalsePreconditionIsViolated() {
        Precondition.check("holds", true);
        try {
            Precondition.check("must hold", false);
            fail();
        } catch (ViolatedPrecondition expected) {
            assertEquals("Violated Precondition: must hold", expected.getMessage());
        }
    }
}
