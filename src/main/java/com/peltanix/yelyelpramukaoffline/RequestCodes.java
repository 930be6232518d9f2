/*
 * Hands out increasing request codes from a shared atomic counter.
 */
package com.peltanix.yelyelpramukaoffline;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /** A request code no earlier call returned. */
    public static int next() {
        // Concurrent callers get distinct codes; the first call returns 1001.
        return last.incrementAndGet();
    }
}
