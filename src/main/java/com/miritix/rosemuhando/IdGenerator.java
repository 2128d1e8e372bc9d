/*
 * Hands out increasing ints from 1; the atomic counter keeps concurrent callers from getting the
 * same one.
 */
package com.miritix.rosemuhando;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
