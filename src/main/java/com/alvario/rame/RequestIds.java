package com.alvario.rame;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, unique while the app runs.
 */
final class RequestIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private RequestIds() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
