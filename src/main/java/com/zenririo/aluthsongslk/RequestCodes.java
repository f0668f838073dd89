package com.zenririo.aluthsongslk;

/**
 * Request codes for PendingIntents, a new one on every call. With flags 0 a PendingIntent that
 * matches an earlier one (same intent, same request code) is reused with its old extras.
 */
final class RequestCodes {

    private static int nextCode = 1;

    private RequestCodes() {
    }

    static synchronized int next() {
        return nextCode++;
    }
}
