package com.mivorio.dev872461.app997192;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. A PendingIntent with the same intent and request code as a
 * live one is that one, with its old extras, so each gets a fresh code.
 */
public final class RequestCodes {
    // Seeded with the clock, so codes from an earlier run of the app, whose PendingIntents may
    // still be held by the system, are not handed out again.
    private static final AtomicInteger lastCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so concurrent callers never share a code. A later run starts above an earlier
        // run's codes unless that run took more codes than seconds passed.
        return lastCode.incrementAndGet();
    }
}
