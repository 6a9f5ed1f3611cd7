/*
 * Grants a single claim: claim runs the action only until one returns true; exceptions count as
 * refusal.
 */
package com.altedex.app;

import java.util.function.BooleanSupplier;

final class AppAdClickGate {
    private boolean claimed;

    synchronized boolean claim(BooleanSupplier action) {
        if (claimed || action == null) return false;
        boolean accepted;
        try {
            accepted = action.getAsBoolean();
        } catch (RuntimeException failure) {
            return false;
        }
        if (!accepted) return false;
        claimed = true;
        return true;
    }
}
