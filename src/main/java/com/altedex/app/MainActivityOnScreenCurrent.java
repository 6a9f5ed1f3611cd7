/*
 * Supplies a boolean test built from a snapshot: the constructor fixes the listed-check supplier,
 * player, page, item, clip and identifiers, and each getAsBoolean call passes all of them to
 * MainActivity.onScreenCurrent and returns its answer without caching.
 */
package com.altedex.app;

import java.util.function.BooleanSupplier;

public final class MainActivityOnScreenCurrent implements BooleanSupplier {
    public final MainActivity activity;
    public final BooleanSupplier listed;
    public final long identity;
    public final int generation;
    public final AppFeedVideoPlayer player;
    /**
     * Page and item are typed as Object, so any value may be captured here, and they are passed on
     * without a cast.
     */
    public final Object page;
    public final Object item;
    public final String userId;
    public final int index;
    public final MainActivity.Clip clip;
    public final String episodeId;

    public MainActivityOnScreenCurrent(MainActivity activity, BooleanSupplier listed, long identity, int generation, AppFeedVideoPlayer player, Object page, Object item, String userId, int index, MainActivity.Clip clip, String episodeId) {
        this.activity = activity;
        this.listed = listed;
        this.identity = identity;
        this.generation = generation;
        this.player = player;
        this.page = page;
        this.item = item;
        this.userId = userId;
        this.index = index;
        this.clip = clip;
        this.episodeId = episodeId;
    }

    public final boolean getAsBoolean() {
        return MainActivity.onScreenCurrent(this.activity, this.listed, this.identity, this.generation, this.player, this.page, this.item, this.userId, this.index, this.clip, this.episodeId);
    }
}
