/*
 * Shows the splash as a VideoView under a poster image on a dark background, routing MediaPlayer
 * callbacks into an AppStartupBrandPhase whose scheduler posts on the main-thread Handler. The
 * poster covers the video until the first rendered frame and reappears when the phase falls back.
 * The phase decides when to finish, and its listener forwards that decision to Callback along with
 * whether motion was visible. release(), also run on detach, retires the phase, clears the player
 * listeners and stops playback; every callback checks released first.
 */
package com.altedex.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

/** Branded cold-start video with a poster shown until the first frame and on fallback. */
final class AppStartupBrandView extends FrameLayout {
    interface Callback { void onFinished(AppStartupBrandView view, boolean motionWasVisible); }

    private final AppStartupBrandPhase phase;
    private final VideoView video;
    private final ImageView poster;
    private final Callback callback;
    /**
     * This optional hook runs once, when the first video frame renders.
     */
    private final Runnable firstFrame;
    private boolean released;

    AppStartupBrandView(Context context, String contentDescription) {
        this(context, contentDescription, null);
    }

    AppStartupBrandView(Context context, String contentDescription, Callback callback) {
        this(context, contentDescription, callback, null);
    }

    AppStartupBrandView(Context context, String contentDescription, Callback callback,
                        Runnable firstFrame) {
        super(context);
        this.firstFrame = firstFrame;
        this.callback = callback;
        setTag("startup_brand_review_candidate");
        setBackgroundColor(0xFF090B10);
        setContentDescription(contentDescription);

        video = new VideoView(context);
        video.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The poster is added after the video, so it draws on top until it is hidden.
        addView(video, new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        poster = new ImageView(context);
        poster.setImageResource(R.drawable.pornuvo_startup_03_poster);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(poster, new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        Handler handler = new Handler(Looper.getMainLooper());
        // Building the phase starts its 3.5 s prepare timeout at once, before the video source is
        // even set.
        phase = new AppStartupBrandPhase(
            SystemClock::elapsedRealtime,
            new AppStartupBrandPhase.Scheduler() {
                @Override public void post(Runnable action, long delay) {
                    // Removal works by identity; the phase keeps the same Runnable instance it
                    // posted, so cancel matches it.
                    handler.postDelayed(action, delay);
                }
                @Override public void cancel(Runnable action) {
                    handler.removeCallbacks(action);
                }
            },
            new AppStartupBrandPhase.Listener() {
                @Override public void onFallback() {
                    if (released) return;
                    // The poster covers the video again before playback is stopped.
                    poster.setVisibility(View.VISIBLE);
                    try { video.stopPlayback(); } catch (RuntimeException ignored) {
                        // Playback teardown failures must not prevent app startup.
                    }
                }
                @Override public void onFinished(boolean motionWasVisible) {
                    // The callback field is read on every call, and the finish is not forwarded
                    // once the view is released.
                    if (!released && AppStartupBrandView.this.callback != null) {
                        AppStartupBrandView.this.callback.onFinished(
                            AppStartupBrandView.this, motionWasVisible);
                    }
                }
            });

        video.setOnPreparedListener(player -> {
            // A stale player must not start after timeout, failure, or release.
            if (released || !phase.acceptsPlayback()) return;
            try {
                // Play muted and only once.
                player.setVolume(0f, 0f);
                player.setLooping(false);
                video.start();
            } catch (RuntimeException failure) {
                phase.onFailure();
            }
        });
        video.setOnInfoListener((player, what, extra) -> {
            // onFirstFrame returns false after the phase has ended, so a late first frame neither
            // runs the hook nor hides the poster.
            if (!released && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                && phase.onFirstFrame()) {
                if (firstFrame != null) {
                    try {
                        firstFrame.run();
                    } catch (RuntimeException firstFrameFailure) {
                        // The first-frame hook is optional; its failures are ignored.
                    }
                }
                poster.setVisibility(View.GONE);
            }
            // Returning false leaves the info event marked as not handled.
            return false;
        });
        video.setOnCompletionListener(player -> {
            // Whether completion finishes the phase, or is treated as a failure, is decided by the
            // phase.
            if (!released) phase.onPlaybackCompleted();
        });
        video.setOnErrorListener((player, what, extra) -> {
            if (!released) phase.onFailure();
            // Handled here, so the platform error dialog is not shown.
            return true;
        });
        try {
            // The source is the raw video resource, addressed by package name and resource id.
            video.setVideoURI(Uri.parse("android.resource://" + context.getPackageName()
                + "/" + R.raw.pornuvo_startup_03));
        } catch (RuntimeException invalidSource) {
            // A failure this early makes the phase fall back and finish once 3 s have passed since
            // construction.
            phase.onFailure();
        }
    }

    void release() {
        if (released) return;
        released = true;
        phase.release();
        // The listeners are cleared so late player callbacks cannot reach the retired phase.
        video.setOnPreparedListener(null);
        video.setOnInfoListener(null);
        video.setOnCompletionListener(null);
        video.setOnErrorListener(null);
        try { video.stopPlayback(); } catch (RuntimeException ignored) {
            // Teardown failures are ignored.
        }
        // Clearing the drawable drops the poster's image reference.
        poster.setImageDrawable(null);
    }

    @Override protected void onDetachedFromWindow() {
        // release() does nothing when already released, so detaching after an explicit release is
        // fine.
        release();
        super.onDetachedFromWindow();
    }
}
