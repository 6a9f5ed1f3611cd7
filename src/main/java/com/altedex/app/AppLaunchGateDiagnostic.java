/*
 * Records, for one launch-gate run, the first time each numbered milestone is seen, plus a few
 * small outcome codes. finish emits them once as a single text line. Ages are milliseconds since
 * gateStarted and stay -1 until observed. Every method is synchronized; when disabled or after
 * finish, each recorder is a no-op.
 */
package com.altedex.app;

import java.util.Arrays;

/** Collects launch-gate timing diagnostics. */
final class AppLaunchGateDiagnostic {
    /**
     * Values are reused across roles, so several names share a number. Values passed to observe
     * index ages from 0 to 13, finish witnesses run from 1 to 14, and the rest are small codes.
     */
    static final int CLOSED = 14, INLINE = 1, HANDLER = 2, RESUME = 3, REQUEST_ERROR = 3,
            ASSIGNMENT_REJECTED = 5, LEASE_EXPIRED = 6, INSTALL_MAIN = 6, BRAND = 4,
            FIRST_COUNTDOWN = 1, MARKET_START = 2, MARKET_USABLE = 3, MARKET_FINAL = 4,
            BOOTSTRAP_START = 7, BOOTSTRAP_MAIN = 8, CREATIVE_ERROR = 4, NO_FILL = 2, EXPLICIT_TARGET = 12,
            BRAND_FRAME = 12, BRAND_COMPLETE = 13, DESTROYED = 13, FIRST_DRAW_TIMEOUT = 9,
            INITIALIZATION_TIMEOUT = 10, OWNER_READY = 9, READY_TIMEOUT = 8,
            SELECTION_READY = 10, VISIBLE_SUCCESS = 1, OTHER = 5,
            FOREGROUND_EXIT = 11, UI_END = 0, INSTALL_START = 5, AUTHORITY_INVALID = 7,
            REQUEST_COMMIT = 11;

    interface Clock { long elapsed(); }
    @FunctionalInterface interface WitnessSink {
        void terminal(int witness, long started, long ended, String structuredFields);
    }
    @FunctionalInterface interface Sink { void terminal(int witness, long started, long ended); }

    static boolean enabledForApplicationId(String applicationId) {
        // Only an exact match with this one application id enables collection.
        return "com.altedex.app.qa".equals(applicationId);
    }

    private final boolean enabled;
    private final Clock clock;
    private final WitnessSink sink;
    private final long started;
    private final long gateStarted;
    private final long[] ages = new long[14];
    private int callsite, blocker, bits, marketOutcome, marketCount, bootstrapOutcome,
            resets, resetMask, brandOutcome;
    private boolean terminal;

    AppLaunchGateDiagnostic(boolean enabled, Clock clock, Sink sink) {
        // Adapts a plain Sink by dropping the field string; -1 means the gate starts at
        // construction time.
        this(enabled, clock, -1L, (witness, start, end, fields) ->
                sink.terminal(witness, start, end));
    }

    AppLaunchGateDiagnostic(boolean enabled, Clock clock, long gateStarted, WitnessSink sink) {
        this.enabled = enabled;
        this.clock = clock;
        this.sink = sink;
        started = clock.elapsed();
        this.gateStarted = gateStarted >= 0L ? gateStarted : started;
        Arrays.fill(ages, -1L);
    }

    synchronized boolean collecting() { return enabled && !terminal; }

    synchronized boolean requestEverCommitted() { return ages[REQUEST_COMMIT] >= 0L; }

    synchronized void observe(int witness) {
        // The first observation wins, and clock skew before gateStarted is clamped to age 0.
        if (!enabled || terminal || witness < 0 || witness >= ages.length || ages[witness] >= 0L) return;
        ages[witness] = Math.max(0L, clock.elapsed() - gateStarted);
    }

    synchronized void countdown(int site) {
        if (enabled && !terminal) {
            // Out-of-range sites are folded into OTHER.
            callsite = site >= 1 && site <= OTHER ? site : OTHER;
            observe(FIRST_COUNTDOWN);
        }
    }

    /**
     * Keeps only the low 9 bits.
     */
    synchronized void blocker(int mask) { if (enabled && !terminal) blocker = mask & 511; }

    synchronized void market(boolean usable, boolean selected, boolean finished, int candidates) {
        if (!enabled || terminal) return;
        // Only the first call sets the outcome: 3 if selected, else 1 if usable, else 2. Counts
        // collapse to 0, 1 or 2 for many.
        if (marketOutcome == 0) {
            marketOutcome = selected ? 3 : usable ? 1 : 2;
            marketCount = candidates < 1 ? 0 : candidates == 1 ? 1 : 2;
        }
        if (usable) observe(MARKET_USABLE);
        if (finished) observe(MARKET_FINAL);
    }

    synchronized void bootstrap(int outcome) {
        if (enabled && !terminal && bootstrapOutcome == 0) {
            // Clamped to 0 to 3. Recording 0 leaves the slot open for a later nonzero outcome.
            bootstrapOutcome = Math.max(0, Math.min(3, outcome));
        }
    }

    synchronized void reset(int mask) {
        if (enabled && !terminal) {
            // The count saturates at 15 and masks accumulate their low 3 bits.
            resets = Math.min(15, resets + 1);
            resetMask |= mask & 7;
        }
    }

    synchronized void brand(int outcome) {
        if (enabled && !terminal) {
            // Unlike bootstrap, the latest brand outcome overwrites earlier ones.
            brandOutcome = Math.max(0, Math.min(3, outcome));
            observe(BRAND_COMPLETE);
        }
    }

    /**
     * Keeps the low 21 bits.
     */
    synchronized void terminalBits(int value) { if (enabled && !terminal) bits = value & 2_097_151; }

    synchronized void finish(int witness) {
        // A disabled collector also becomes terminal, so later recorders stay no-ops.
        if (terminal) return;
        terminal = true;
        int safeWitness = witness >= VISIBLE_SUCCESS && witness <= CLOSED ? witness : CLOSED;
        if (!enabled) return;
        StringBuilder fields = new StringBuilder(96).append("g=").append(gateStarted).append(" a=");
        for (int i = 0; i < ages.length; i++) {
            if (i > 0) fields.append(',');
            fields.append(ages[i]);
        }
        fields.append(" b=").append(bits).append(" c=").append(callsite).append(" k=")
                .append(blocker).append(" m=").append(marketOutcome).append(',').append(marketCount)
                .append(" u=").append(bootstrapOutcome).append(" x=").append(resets).append(',')
                .append(resetMask).append(" v=").append(brandOutcome);
        try {
            // The end time is clamped so it is never earlier than the start.
            sink.terminal(safeWitness, started, Math.max(started, clock.elapsed()), fields.toString());
        } catch (RuntimeException ignored) {
            // Diagnostic output must never become a failure mode.
        }
    }

}
