/*
 * Binds a player's prepared event to MainActivity.playerPrepared, passing the player that was
 * expected when this listener was built alongside the one that actually reports readiness. The
 * other captured values go through unchanged after the activity and before the prepared player:
 * the episode, source, play and preview flags, status view, page and follow-up actions.
 */
package com.altedex.app;

import android.widget.TextView;

public final class MainActivityPlayerPrepared implements AppFeedVideoPlayer.OnPreparedListener {
    public final MainActivity activity;
    public final AppFeedVideoPlayer expected;
    public final MainActivity.PausedSeekPrepare pausedSeek;
    public final AppMediaRecoveryPolicy.PreparedRecovery recovery;
    public final String episodeId;
    public final String source;
    public final boolean play;
    public final TextView state;
    public final AppHomeFeedFrame page;
    public final boolean preview;
    /**
     * The array reference is stored, not copied, so any entries that other code writes into it
     * after construction are what the handler sees.
     */
    public final Runnable[] afterPrepared;
    public final Runnable present;

    public MainActivityPlayerPrepared(MainActivity activity, AppFeedVideoPlayer expected, MainActivity.PausedSeekPrepare pausedSeek, AppMediaRecoveryPolicy.PreparedRecovery recovery, String episodeId, String source, boolean play, TextView state, AppHomeFeedFrame page, boolean preview, Runnable[] afterPrepared, Runnable present) {
        this.activity = activity;
        this.expected = expected;
        this.pausedSeek = pausedSeek;
        this.recovery = recovery;
        this.episodeId = episodeId;
        this.source = source;
        this.play = play;
        this.state = state;
        this.page = page;
        this.preview = preview;
        this.afterPrepared = afterPrepared;
        this.present = present;
    }

    public final void onPrepared(AppFeedVideoPlayer prepared) {
        MainActivity.playerPrepared(this.activity, this.expected, this.pausedSeek, this.recovery, this.episodeId, this.source, this.play, this.state, this.page, this.preview, this.afterPrepared, this.present, prepared);
    }
}
