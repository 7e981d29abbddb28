/*
 * Runs several command-line main methods with System.out captured and checks for a marker text in
 * what each prints.
 */
package com.zallador.xtools.xdav.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The small mains, run as a user runs them. */
public class SmallMainsTest {

    private interface Main {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for a buffer with autoflush on, runs the body, and restores the real stream
     * in finally even when the body throws.
     */
    private static String output(Main main) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void theMainsPrintWhatTheyShow() throws Exception {
        assertTrue(output(() -> Args.main(new String[] {"a", "-b", "c"})).contains("-x set? false"));
        // The catch prints raised after LRUQueue.main throws ConcurrentModificationException. The
        // (?s) flag lets .* cross lines, so one pattern checks the earlier output, the message and
        // the exception in that order.
        assertTrue(output(() -> {
            try {
                LRUQueue.main(new String[0]);
            } catch (java.util.ConcurrentModificationException raisedOnPurpose) {
                System.out.println("raised");
            }
        }).matches("(?s).*Displaced object.*raise a concurrent modification exception.*raised.*"));
        assertTrue(output(() -> LRUSoftCache.main(new String[] {"100"})).contains("SoftIndex elements = 100"));
        assertTrue(output(() -> com.zallador.tamino.db.api.common.TException.main(new String[0])).contains("NestedException:Hello World"));
        assertTrue(output(() -> com.zallador.tamino.db.api.command.TCommandStatement.main(new String[0]))
            .contains("CommandStatement:_process=<xml>Hello World</xml>&_commit=*&_sessionid=1&_sessionkey=11"));
    }
}
