package com.zenririo.aluthsongslk;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so a PendingIntent made with flags 0
 * is never matched with, and replaced by, an earlier one for another track.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() { }

    static int next() {
        return last.incrementAndGet();
    }
}
