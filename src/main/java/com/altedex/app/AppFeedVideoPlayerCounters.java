/*
 * Media3 analytics listener that keeps counters on its owning player. Each audio underrun adds one
 * to audioUnderruns, and each dropped-frames report adds its frame count to droppedVideoFrames.
 */
package com.altedex.app;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

class AppFeedVideoPlayerCounters implements AnalyticsListener {
    final AppFeedVideoPlayer owner;

    AppFeedVideoPlayerCounters(AppFeedVideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void onAudioUnderrun(
        EventTime eventTime,
        int audioBufferSizeMs,
        long audioBufferUnderrunThresholdMs,
        long audioTrackPositionMs
    ) {
        owner.audioUnderruns++;
    }

    @Override
    public void onDroppedVideoFrames(
        EventTime eventTime,
        int droppedFrames,
        long elapsedMs
    ) {
        owner.droppedVideoFrames += droppedFrames;
    }
}
