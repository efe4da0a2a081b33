/*
 * Hands out increasing ints from one shared atomic counter.
 */
package com.obneren.Mouh_Milano_2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call, so that PendingIntents with the same
 * intent and other extras don't replace one another.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * The first code is 1001, and no code repeats across threads until the int wraps.
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
