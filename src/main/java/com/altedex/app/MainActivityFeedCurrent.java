/*
 * Wraps a BooleanSupplier so that each getAsBoolean call delegates to MainActivity.feedCurrent
 * with the activity, the wrapped supplier, and the generation and user id fixed at construction;
 * nothing is cached, so every call is evaluated again.
 */
package com.altedex.app;

import java.util.function.BooleanSupplier;

public final class MainActivityFeedCurrent implements BooleanSupplier {
    public final MainActivity activity;
    public final BooleanSupplier inner;
    public final long feedGeneration;
    public final String userId;

    public MainActivityFeedCurrent(MainActivity activity, BooleanSupplier inner, long feedGeneration, String userId) {
        this.activity = activity;
        this.inner = inner;
        this.feedGeneration = feedGeneration;
        this.userId = userId;
    }

    public final boolean getAsBoolean() {
        return MainActivity.feedCurrent(this.activity, this.inner, this.feedGeneration, this.userId);
    }
}
