/*
 * Holds one string literal and one value reachable only through a SoftCache, then runs the
 * collector until the second is gone.
 */
package com.zallador.xtools.xdav.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Soft references are cleared at the next collection: surefire runs with SoftRefLRUPolicyMSPerMB=0. */
public class SoftCacheTest {

    @Test
    public void aValueTheCollectorDroppedIsGone() throws Exception {
        SoftCache cache = new SoftCache(4);
        cache.put("kept", "value");
        assertEquals("value", cache.get("kept"));
        cache.put("dropped", new StringBuilder("garbage"));
        // Three gc calls with pauses give the collector time to clear the soft reference. After
        // that, size and values report only the kept entry.
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(cache.get("dropped"));
        assertEquals(1, cache.size());
        assertEquals("[value]", cache.values().toString());
    }
}
