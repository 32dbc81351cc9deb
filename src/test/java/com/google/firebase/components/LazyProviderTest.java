/*
 * Checks that LazyProvider calls its factory only at the first get, not at construction, and keeps
 * even a null result; a second call would have returned "again".
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LazyProviderTest {
    @Test
    public void runsTheFactoryOnceOnTheFirstGetAndKeepsTheResultNullToo() {
        AtomicInteger runs = new AtomicInteger();
        LazyProvider<String> provider = new LazyProvider<>(container -> runs.incrementAndGet() == 1 ? null : "again", null);
        assertEquals(0, runs.get());
        assertNull(provider.get());
        assertNull(provider.get());
        assertEquals(1, runs.get());
    }
}
