package com.altedex.app;

/**
 * Allows initialization only when neither the event client nor the identity client is already
 * initialized.
 */
final class AppOperationalMessageRuntimePolicy {
    private AppOperationalMessageRuntimePolicy() {
    }

    static boolean shouldInitialize(boolean eventClientInitialized,
                                    boolean identityClientInitialized) {
        return !eventClientInitialized && !identityClientInitialized;
    }
}
