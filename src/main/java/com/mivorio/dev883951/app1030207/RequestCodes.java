package com.mivorio.dev883951.app1030207;

/** Request codes for PendingIntents, each one new in this process. */
public final class RequestCodes {
    private static int lastCode;

    private RequestCodes() {
    }

    public static synchronized int next() {
        // Synchronized so two threads never get the same code. The count starts again at 1 in each
        // new process.
        return ++lastCode;
    }
}
