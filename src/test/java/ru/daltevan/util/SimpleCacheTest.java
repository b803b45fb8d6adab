/*
 * Checks that putting a key again replaces its value, whether the old entry is live or expired.
 */
package ru.daltevan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SimpleCacheTest {

    @Test
    public void aNewValueReplacesALiveOrExpiredOne() {
        SimpleCache<String, String> cache = new SimpleCache<>(60, 10);
        cache.put("session", "first");
        cache.put("session", "second");
        assertEquals("second", cache.get("session"));

        // The third argument puts the old entry's expiry a millisecond in the past.
        cache.put("key", "old", System.currentTimeMillis() - 1);
        cache.put("key", "new");
        assertEquals("new", cache.get("key"));
    }
}
