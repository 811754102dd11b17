package com.garvevik.racecar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique, increasing ids for request codes and notifications.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        // The first id is 1; after Integer.MAX_VALUE ids the counter wraps to negative values.
        return lastId.incrementAndGet();
    }
}
