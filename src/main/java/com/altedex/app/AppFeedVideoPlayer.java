/*
 * Wraps a Media3 ExoPlayer behind a MediaPlayer-style API for feed videos. Callers set a data
 * source, may attach an authorized cache lease, register listeners, call prepareAsync, drive
 * playback with start, pause and seekTo, and finally call release. The constructor builds a
 * data-source chain in which reads go through the shared authorized media cache, which fetches the
 * current mediaLease through a supplier. Behind the cache sits a strict data-source factory that
 * can record read statistics. One Player.Listener turns ExoPlayer state changes into prepared,
 * buffering, rendering-start, completion, seek-position and error callbacks. After release, the
 * playback controls do nothing and all listeners are dropped.
 */
package com.altedex.app;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.lang.ref.WeakReference;

final class AppFeedVideoPlayer {
    private static final String DIAGNOSTIC_TAG = "LumaPlaybackMetrics";
    /**
     * Delay between two diagnostic log lines, and also the delay before the first one after
     * prepareAsync.
     */
    private static final long DIAGNOSTIC_INTERVAL_MS = 5_000L;

    private final Context appContext;
    private final AppStrictMediaDataSource.ReadStats diagnosticReadStats;
    private final Handler diagnosticHandler;
    private final AppPlaybackDebugTrace debugTrace;
    private final ExoPlayer player;
    /**
     * Self-rescheduling task that logs one metrics line per interval. Its deltas are measured
     * against the snapshot and time stored by the previous tick. It stops once released is set or
     * when release removes it from the handler.
     */
    private final Runnable diagnosticTick = new Runnable() {
        @Override
        public void run() {
            if (released || diagnosticHandler == null) return;
            AppStrictMediaDataSource.ReadStats.Snapshot reads = diagnosticReadStats.snapshot();
            long nowMs = SystemClock.elapsedRealtime();
            Log.i(DIAGNOSTIC_TAG, debugTrace.metricPrefix() + diagnosticLine(
                player.getPlaybackState(),
                player.getPlayWhenReady(),
                player.isPlaying(),
                player.getPlaybackSuppressionReason(),
                player.getCurrentPosition(),
                player.getBufferedPosition(),
                player.getTotalBufferedDuration(),
                player.getPlaybackParameters().speed,
                Math.max(0L, nowMs - previousDiagnosticElapsedMs),
                reads,
                previousReadStats,
                audioUnderruns,
                droppedVideoFrames) + " " +
                AppAuthorizedMediaCache.SHARED.numericStats());
            // Store this tick's snapshot and time so that the next line's deltas cover only the
            // last interval.
            previousReadStats = reads;
            previousDiagnosticElapsedMs = nowMs;
            diagnosticHandler.postDelayed(this, DIAGNOSTIC_INTERVAL_MS);
        }
    };

    /**
     * Volatile because it is written by the caller's methods but read through the supplier given
     * to the cache factory, from whichever thread opens the data source. Null means reads carry no
     * authorized lease.
     */
    private volatile AppAuthorizedMediaCache.Lease mediaLease;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnPositionReportedListener positionReportedListener;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private Uri mediaUri;
    private PlaybackException lastError;
    private VideoSize videoSize = VideoSize.UNKNOWN;
    /**
     * prepared turns true on the first STATE_READY after prepareAsync; prepareAsync and errors
     * reset it to false. buffering records that the player is in STATE_BUFFERING, so that the next
     * READY can report BUFFERING_END.
     */
    private boolean prepared;
    private boolean buffering;
    private boolean diagnosticsStarted;
    private long previousDiagnosticElapsedMs;
    private AppStrictMediaDataSource.ReadStats.Snapshot previousReadStats;
    /**
     * Package-private so that AppFeedVideoPlayerCounters can increment these counters directly;
     * the diagnostic line prints them.
     */
    int audioUnderruns;
    long droppedVideoFrames;
    private boolean released;

    AppFeedVideoPlayer(Context context) {
        appContext = context.getApplicationContext();
        // Read statistics are allocated only when network stats collection is on; otherwise the
        // strict factory receives null.
        diagnosticReadStats = AppCacheDiagnostics.collectNetworkStats(false)
            ? new AppStrictMediaDataSource.ReadStats() : null;
        diagnosticHandler = null;
        debugTrace = null;
        // Decoder fallback lets a renderer try another decoder when the preferred one fails to
        // initialize.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(appContext)
            .setEnableDecoderFallback(true);
        AppStrictMediaDataSource.Factory strictFactory =
            new AppStrictMediaDataSource.Factory(
                BuildConfig.API_BASE_URL,
                AppLocalQaFeedPolicy.mayPlayLocalQaEpisode(BuildConfig.DEBUG, BuildConfig.LOCAL_QA_FEED_ENABLED),
                diagnosticReadStats);
        // DefaultDataSource handles local schemes such as android.resource itself and hands other
        // URIs to the cache-backed factory.
        DefaultDataSource.Factory dataSourceFactory =
            new DefaultDataSource.Factory(
                appContext,
                AppAuthorizedMediaCache.SHARED.factory(strictFactory, () -> mediaLease));
        player = new ExoPlayer.Builder(appContext, renderers)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
            .build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    // Buffering before the first READY is part of preparation, so only rebuffers
                    // after prepare report BUFFERING_START. The flag is still set in both cases.
                    if (prepared && !buffering) {
                        notifyInfo(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                    }
                    buffering = true;
                    return;
                }
                if (playbackState == Player.STATE_READY) {
                    if (buffering) {
                        notifyInfo(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                    }
                    buffering = false;
                    // Only the first READY after prepareAsync completes preparation; later READY
                    // states after seeks or rebuffers do not call onPrepared again.
                    if (!prepared) {
                        prepared = true;
                        if (debugTrace != null && !released) {
                            Log.i(DIAGNOSTIC_TAG, debugTrace.prepared(
                                player.getDuration(),
                                player.getCurrentPosition()));
                        }
                        if (preparedListener != null) preparedListener.onPrepared(AppFeedVideoPlayer.this);
                    }
                    return;
                }
                if (playbackState == Player.STATE_ENDED && completionListener != null) {
                    completionListener.onCompletion(AppFeedVideoPlayer.this);
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize nextSize) {
                // Stored before the listener runs so that getVideoAspectRatio, called just below,
                // already sees the new size.
                videoSize = nextSize;
                if (videoSizeChangedListener != null) {
                    videoSizeChangedListener.onVideoSizeChanged(
                        AppFeedVideoPlayer.this,
                        nextSize.width,
                        nextSize.height,
                        getVideoAspectRatio());
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (debugTrace != null && !released) {
                    Log.i(DIAGNOSTIC_TAG, debugTrace.renderedFirstFrame(player.getCurrentPosition()));
                }
                notifyInfo(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }

            @Override
            public void onPositionDiscontinuity(
                Player.PositionInfo oldPosition,
                Player.PositionInfo newPosition,
                int reason
            ) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK
                    && debugTrace != null
                    && !released) {
                    Log.i(
                        DIAGNOSTIC_TAG,
                        debugTrace.seekDiscontinuity(
                            oldPosition.positionMs,
                            newPosition.positionMs));
                }
                // Only seeks and their adjustments report a new position; automatic transitions
                // and other discontinuities are ignored.
                if (!released
                    && positionReportedListener != null
                    && (reason == Player.DISCONTINUITY_REASON_SEEK
                        || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT)) {
                    positionReportedListener.onPositionReported(AppFeedVideoPlayer.this);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                lastError = error;
                // Clearing prepared means that after a retry through prepareAsync, the next READY
                // calls onPrepared again.
                prepared = false;
                if (debugTrace != null && !released) {
                    Log.i(DIAGNOSTIC_TAG, debugTrace.numericError(error.errorCode));
                }
                if (errorListener != null) {
                    // Follows the MediaPlayer convention: what is always MEDIA_ERROR_UNKNOWN, and
                    // extra carries the ExoPlayer error code.
                    errorListener.onError(AppFeedVideoPlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, error.errorCode);
                }
            }
        });
    }

    void setDiagnosticContext(int index, int attempt, String variantLabel) {
        if (debugTrace != null) {
            Log.i(DIAGNOSTIC_TAG, debugTrace.setContext(index, attempt, variantLabel));
        }
    }

    void setSurface(Surface surface) {
        if (!released) player.setVideoSurface(surface);
    }

    void setScreenOnWhilePlaying(boolean screenOn) {}

    void setVideoScalingMode(boolean crop) {
        if (released) return;
        // true fills the surface and crops the overflow; false fits the whole frame inside the
        // surface.
        player.setVideoScalingMode(crop
            ? C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            : C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
    }

    void setDataSource(String remotePath) {
        // The previous item's lease is dropped first, so a plain path never plays with another
        // item's cache authorization.
        mediaLease = null;
        String resolved = AppMediaUrlPolicy.normalize(
            BuildConfig.API_BASE_URL, remotePath, true);
        // Null means AppMediaUrlPolicy rejected the path; the exception leaves mediaUri at its
        // previous value.
        if (resolved == null) {
            Uri.fromFile(new File(appContext.getFilesDir(), "qa-horizontal-feed-fixture.mp4")).toString();
            throw new IllegalArgumentException("Media route is unavailable.");
        }
        mediaUri = Uri.parse(resolved);
    }

    void setDataSource(Context context, Uri uri) {
        mediaLease = null;
        if (uri == null
            || !ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())
            || !appContext.getPackageName().equals(uri.getAuthority())
            || uri.getPathSegments().size() != 1
            || !uri.getPathSegments().get(0).matches("[0-9]+")) {
            throw new IllegalArgumentException("Media resource is unavailable.");
        }
        mediaUri = uri;
    }

    void setAuthorizedDataSource(
        String remotePath,
        String accessToken,
        String authenticatedContentKey,
        long epoch
    ) {
        // Must come first, because setDataSource clears mediaLease; the reverse order would wipe
        // the new lease. If the cacheable form is rejected, playback goes ahead with no lease.
        setDataSource(remotePath);
        String cacheableUrl = AppMediaUrlPolicy.normalize(
            BuildConfig.API_BASE_URL,
            remotePath,
            false);
        if (cacheableUrl != null) {
            mediaLease = AppAuthorizedMediaCache.SHARED.lease(
                cacheableUrl,
                accessToken,
                authenticatedContentKey,
                epoch);
        }
    }

    void bindPlayedContent(AppMediaContentIdentity content) {
        mediaLease = AppAuthorizedMediaCache.SHARED.bindContent(
            mediaLease,
            content);
    }

    static void updateMediaCacheContext(String clientId, String deviceId) {
        AppAuthorizedMediaCache.SHARED.updateContext(clientId, deviceId);
    }

    static void clearMediaCache() {
        AppAuthorizedMediaCache.SHARED.clear();
    }

    AppAuthorizedMediaCache.ReadablePrefix scrubMetadataPrefix(Uri uri) {
        // Returns null unless the player is live and uri is exactly the current media URI.
        if (released || uri == null || mediaUri == null || !mediaUri.equals(uri)) return null;
        AppAuthorizedMediaCache.Lease capturedLease = mediaLease;
        // The supplier holds this player only weakly and yields null once it has been collected.
        // This lets the returned prefix compare the lease captured now with the live lease without
        // keeping the player reachable.
        WeakReference<AppFeedVideoPlayer> playerRef = new WeakReference<>(this);
        return AppAuthorizedMediaCache.SHARED.readablePrefix(
            capturedLease,
            uri.toString(),
            () -> {
                AppFeedVideoPlayer player = playerRef.get();
                return player == null ? null : player.mediaLease;
            });
    }

    void prepareAsync() {
        prepareAsync(0);
    }

    void prepareAsync(int startPositionMs) {
        if (released) throw new IllegalStateException("Feed player has been released.");
        if (mediaUri == null) throw new IllegalStateException("Feed media URI is missing.");
        // Clears the previous attempt's error and state flags so that the listener treats this as
        // a fresh preparation.
        lastError = null;
        prepared = false;
        buffering = false;
        // The start position is clamped, so -500 starts at 0.
        player.setMediaItem(
            MediaItem.fromUri(mediaUri),
            Math.max(0L, startPositionMs));
        if (debugTrace != null) Log.i(DIAGNOSTIC_TAG, debugTrace.prepareRequested());
        // Reports whether the lease already has bound content before loading begins.
        AppCacheDiagnostics.emit(
            mediaLease != null && mediaLease.content != null,
            AppAuthorizedMediaCache.SHARED,
            diagnosticReadStats);
        player.prepare();
        // The diagnostic loop is started at most once per player, however many times prepareAsync
        // is called.
        if (diagnosticHandler != null && !diagnosticsStarted) {
            diagnosticsStarted = true;
            previousDiagnosticElapsedMs = SystemClock.elapsedRealtime();
            diagnosticHandler.postDelayed(diagnosticTick, DIAGNOSTIC_INTERVAL_MS);
        }
    }

    static String diagnosticLine(
        int playbackState,
        boolean playWhenReady,
        boolean playing,
        int suppressionReason,
        long positionMs,
        long bufferedPositionMs,
        long bufferedMs,
        float speed,
        long wallMsDelta,
        AppStrictMediaDataSource.ReadStats.Snapshot reads,
        AppStrictMediaDataSource.ReadStats.Snapshot previousReads,
        int audioUnderruns,
        long droppedVideoFrames
    ) {
        // With no previous snapshot the baseline is zero, so the first line's deltas equal the
        // totals. Counters that went backwards clamp to 0: for example, bytesRead 4000 after 5000
        // gives mediaBytesDelta=0.
        long previousBytesRead = previousReads == null ? 0L : previousReads.bytesRead;
        long previousReadMs = previousReads == null ? 0L : previousReads.readMs;
        long previousOpenMs = previousReads == null ? 0L : previousReads.openMs;
        return "state=" + playbackState
            + " playWhenReady=" + playWhenReady
            + " playing=" + playing
            + " suppression=" + suppressionReason
            + " positionMs=" + positionMs
            + " bufferedPositionMs=" + bufferedPositionMs
            + " bufferedMs=" + bufferedMs
            + " speed=" + speed
            + " wallMs=" + wallMsDelta
            + " mediaBytes=" + reads.bytesRead
            + " mediaBytesDelta=" + Math.max(0L, reads.bytesRead - previousBytesRead)
            + " readMs=" + reads.readMs
            + " openMs=" + reads.openMs
            + " readMsDelta=" + Math.max(0L, reads.readMs - previousReadMs)
            + " openMsDelta=" + Math.max(0L, reads.openMs - previousOpenMs)
            + " openInFlightMs=" + reads.openInFlightMs
            + " readInFlightMs=" + reads.readInFlightMs
            + " opens=" + reads.opened
            + " openFailures=" + reads.openFailures
            + " readFailures=" + reads.readFailures
            + " audioUnderruns=" + audioUnderruns
            + " droppedVideoFrames=" + droppedVideoFrames;
    }

    void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    void setOnPositionReportedListener(OnPositionReportedListener listener) {
        positionReportedListener = listener;
    }

    void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    boolean isPlaying() {
        return !released && player.isPlaying();
    }

    boolean isReleased() {
        return released;
    }

    boolean isPlaybackEnded() {
        return !released && player.getPlaybackState() == Player.STATE_ENDED;
    }

    int getCurrentPosition() {
        // ExoPlayer positions are long milliseconds; safeInt folds unknown or negative values to 0
        // and caps large ones.
        return safeInt(player.getCurrentPosition());
    }

    /**
     * Returns how far the buffer reaches past the playhead: position 12000 with buffered 15500
     * gives 3500. A negative position, a buffer behind the playhead, or an exception from the
     * player gives 0.
     */
    long getBufferedDurationMs() {
        if (released) return 0L;
        try {
            long current = player.getCurrentPosition();
            long buffered = player.getBufferedPosition();
            if (current < 0L || buffered < current) return 0L;
            return buffered - current;
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    int getDuration() {
        // An unknown duration (C.TIME_UNSET, which is negative) becomes 0 through safeInt.
        return safeInt(player.getDuration());
    }

    int getVideoWidth() {
        return videoSize.width;
    }

    int getVideoHeight() {
        return videoSize.height;
    }

    float getVideoAspectRatio() {
        // Returns 0 while the size is unknown. Otherwise the display ratio is width times pixel
        // aspect over height: 1440x1080 with pixel ratio 1.333 gives about 1.78.
        if (videoSize.width <= 0 || videoSize.height <= 0) return 0f;
        float displayRatio = videoSize.width
            * videoSize.pixelWidthHeightRatio
            / videoSize.height;
        // Normalises the unapplied rotation: 270 and -90 both become 90. A quarter turn inverts
        // the ratio, so 1920x1080 rotated 90 reports 0.5625.
        int rotation = Math.abs(videoSize.unappliedRotationDegrees) % 180;
        return rotation == 90 && displayRatio > 0f ? 1f / displayRatio : displayRatio;
    }

    String getLastErrorDescription() {
        // Returns an empty string when there is no error; otherwise the error code name and
        // message, plus the cause when present.
        if (lastError == null) return "";
        String cause = lastError.getCause() == null ? "" : lastError.getCause().toString();
        return lastError.getErrorCodeName() + ": " + lastError.getMessage()
            + (cause.isEmpty() ? "" : " | cause=" + cause);
    }

    int getLastMediaHttpStatusCode() {
        return mediaHttpStatus(lastError);
    }

    static int mediaHttpStatus(Throwable error) {
        // Walks the cause chain for at most 12 levels, which also bounds chains that loop. At each
        // level, a nonzero result from the recovery policy's message check wins over the
        // HttpStatusException type. 0 means no status was found.
        for (int depth = 0; error != null && depth < 12; depth++, error = error.getCause()) {
            int remote = AppMediaRecoveryPolicy.recoverableStatusMessage(error.getMessage());
            if (remote != 0) return remote;
            if (error instanceof AppStrictMediaDataSource.HttpStatusException) {
                return ((AppStrictMediaDataSource.HttpStatusException) error).statusCode;
            }
        }
        return 0;
    }

    void seekTo(int milliseconds) {
        seekTo(milliseconds, 0);
    }

    /**
     * reason only feeds the debug trace; ExoPlayer always gets the target clamped at 0.
     */
    void seekTo(int milliseconds, int reason) {
        if (released) return;
        int target = Math.max(0, milliseconds);
        if (debugTrace != null) {
            Log.i(DIAGNOSTIC_TAG, debugTrace.seekRequested(
                reason,
                target,
                player.getCurrentPosition()));
        }
        player.seekTo(target);
    }

    void start() {
        if (!released) player.play();
    }

    void pause() {
        if (!released) player.pause();
    }

    void setVolume(float volume) {
        if (!released) player.setVolume(volume);
    }

    void release() {
        if (released) return;
        // Captured before the lease is cleared so that the final cache diagnostics still report
        // whether content was bound.
        boolean hadContent = mediaLease != null && mediaLease.content != null;
        // Set before stopping so that callbacks fired during stop or release skip the info, seek
        // and trace paths.
        released = true;
        mediaLease = null;
        if (diagnosticHandler != null) diagnosticHandler.removeCallbacks(diagnosticTick);
        preparedListener = null;
        completionListener = null;
        positionReportedListener = null;
        infoListener = null;
        errorListener = null;
        videoSizeChangedListener = null;
        try {
            // A failing stop is ignored so that release is still attempted.
            player.stop();
        } catch (RuntimeException ignored) {}
        try {
            player.release();
        } finally {
            AppCacheDiagnostics.emit(
                hadContent,
                AppAuthorizedMediaCache.SHARED,
                diagnosticReadStats);
        }
    }

    private void notifyInfo(int what, int extra) {
        if (!released && infoListener != null) {
            infoListener.onInfo(this, what, extra);
        }
    }

    /**
     * Maps C.TIME_UNSET and other non-positive values to 0 and caps at Integer.MAX_VALUE:
     * 3000000000 ms becomes 2147483647.
     */
    private static int safeInt(long value) {
        if (value <= 0L) return 0;
        if (value >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) value;
    }

    interface OnPreparedListener {
        void onPrepared(AppFeedVideoPlayer player);
    }

    interface OnCompletionListener {
        void onCompletion(AppFeedVideoPlayer player);
    }

    interface OnPositionReportedListener {
        void onPositionReported(AppFeedVideoPlayer player);
    }

    /**
     * The player ignores the boolean returned by this listener and by OnErrorListener.
     */
    interface OnInfoListener {
        boolean onInfo(AppFeedVideoPlayer player, int what, int extra);
    }

    interface OnErrorListener {
        boolean onError(AppFeedVideoPlayer player, int what, int extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(
            AppFeedVideoPlayer player,
            int width,
            int height,
            float aspectRatio
        );
    }
}
