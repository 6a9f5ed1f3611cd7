/*
 * Carries the context of one playback-source request through to its completion: the constructor
 * captures sixteen values, including the activity, that describe the episode, user, locale,
 * recovery request and open intent. onComplete hands all of them to MainActivity.playbackSource,
 * followed by the response body and failure. Nothing happens here beyond that forwarding, so the
 * handler receives the values as they stood when this callback was built.
 */
package com.altedex.app;

import org.json.JSONObject;

public final class MainActivityPlaybackSource implements AppPlaybackClient.Callback {
    public final MainActivity activity;
    public final int index;
    public final String episodeId;
    public final String scope;
    public final long identity;
    public final String userId;
    public final AppMediaRecoveryPolicy.Request recovery;
    public final int generation;
    public final String country;
    /**
     * The JSONObject reference is kept, not copied, so changes made to it elsewhere before
     * completion are visible to the handler.
     */
    public final JSONObject item;
    public final boolean onScreen;
    public final AppVideoVariantPolicy.ContextKey key;
    public final String language;
    public final String accountType;
    public final MainActivity.EpisodeOpenIntent intent;
    public final int episodeNumber;

    public MainActivityPlaybackSource(MainActivity activity, int index, String episodeId, String scope, long identity, String userId, AppMediaRecoveryPolicy.Request recovery, int generation, String country, JSONObject item, boolean onScreen, AppVideoVariantPolicy.ContextKey key, String language, String accountType, MainActivity.EpisodeOpenIntent intent, int episodeNumber) {
        this.activity = activity;
        this.index = index;
        this.episodeId = episodeId;
        this.scope = scope;
        this.identity = identity;
        this.userId = userId;
        this.recovery = recovery;
        this.generation = generation;
        this.country = country;
        this.item = item;
        this.onScreen = onScreen;
        this.key = key;
        this.language = language;
        this.accountType = accountType;
        this.intent = intent;
        this.episodeNumber = episodeNumber;
    }

    /**
     * Both body and failure are forwarded exactly as received, and this class does not check which
     * of them is set.
     */
    public final void onComplete(JSONObject body, AppPlaybackClient.Failure failure) {
        MainActivity.playbackSource(this.activity, this.index, this.episodeId, this.scope, this.identity, this.userId, this.recovery, this.generation, this.country, this.item, this.onScreen, this.key, this.language, this.accountType, this.intent, this.episodeNumber, body, failure);
    }
}
