/*
 * Shows one ad creative inside a rounded frame: a static image, an animated GIF or a streamed
 * video, chosen from the normalized type string in the constructor. Images and GIFs are fetched as
 * bytes on a loader executor through a pluggable AssetLoader, decoded there, and handed back
 * through the main-thread handler. Video goes through a pluggable playback factory bound to a
 * TextureView surface, with a generation counter that discards events from replaced players.
 * Events reach the owner through Callback, and onError is delivered at most once thanks to an
 * atomic flag. GIF and video playback pause and resume as visibility, layout and scroll change,
 * and release() (also run on detach) cuts off further callbacks. An optional byte-cache grant that
 * stops being current before the creative is ready hides the view and reports an error.
 */
package com.altedex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class AppAdCreativeView extends FrameLayout {
    /**
     * Size cap for the one-argument download path: 20 * 1024 * 1024 = 20,971,520 bytes. It is
     * checked against the declared Content-Length and against the running byte total.
     */
    private static final int MAX_CREATIVE_BYTES = 20 * 1024 * 1024;
    /**
     * How long a video has to report prepared before the timeout reports an error. The exact-byte
     * download path reuses it as its time budget.
     */
    private static final long VIDEO_PREPARE_TIMEOUT_MS = 20_000L;
    private static final float AD_VIDEO_VOLUME = 0f;
    /**
     * A two-thread pool shared by every instance for image and GIF loading. Daemon threads do not
     * keep the JVM alive on their own.
     */
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "altedex-ad-media");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Main-looper handler. Result delivery, error posting, render notifications and the
     * cache-grant poll all run through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Events sent to the owner. onError goes through notifyError's atomic flag, so only its first
     * call posts an error. After that, notifyReady and the render notifications stay silent.
     */
    interface Callback {
        void onReady();
        void onError();
        default void onRendered() {}
        void onVideoStarted();
        void onVideoComplete();
    }

    /**
     * Returns the complete bytes for a URL. It runs on loaderExecutor, and any exception it throws
     * becomes an onError.
     */
    interface AssetLoader {
        byte[] load(String url) throws Exception;
    }

    /**
     * The surface may be null when the TextureView has no texture yet, and bindVideoSurface
     * attaches one later. Returning null is treated as a failure.
     */
    interface VideoPlaybackFactory {
        VideoPlayback create(Context context, SurfaceTexture surface, String url,
                             float volume, VideoCallbacks callbacks) throws Exception;
    }

    /**
     * prepareVideo's implementation compares the generation it captured when created against
     * videoGeneration, so events from a replaced or released player are ignored.
     */
    interface VideoCallbacks {
        void onPrepared();
        void onComplete();
        void onError();
    }

    /**
     * The default setSurfaceTexture does nothing and throws nothing. In that case a surface swap
     * in bindVideoSurface only updates this view's own bookkeeping.
     */
    interface VideoPlayback {
        void prepare();
        boolean isPlaying();
        void start();
        void pause();
        void setVolume(float volume);
        default void setSurfaceTexture(SurfaceTexture surface) throws Exception {}
        void release();
    }

    private final ImageView imageView;
    private final GifView gifView;
    private final TextureView videoView;
    private final AudioToggleView audioToggle;
    /**
     * Set once by notifyError's compareAndSet. While it is true, notifyReady, notifyRendered and
     * video render claims all do nothing.
     */
    private final AtomicBoolean errorNotified = new AtomicBoolean(false);
    private final String creativeType;
    private final String assetUrl;
    private final Callback callback;
    /**
     * Null for video creatives or when no grant was passed. When present, its isCurrent() decides
     * whether a decoded result is used and whether children are drawn.
     */
    private final AppAdCreativeBytesCache.Grant byteCacheGrant;
    /**
     * Polls the grant on the main thread until the creative is ready, the view is released, or the
     * grant stops being current.
     */
    private final Runnable cacheAssignmentWatch;
    private final AssetLoader assetLoader;
    private final Executor loaderExecutor;
    private final VideoPlaybackFactory videoPlaybackFactory;
    /**
     * Reports an error if the video has not been prepared by the deadline. onPrepared and
     * notifyError cancel it.
     */
    private final Runnable videoPrepareTimeout;
    /**
     * Registered on attach and removed on release, so scrolling re-checks whether playback should
     * run.
     */
    private final android.view.ViewTreeObserver.OnScrollChangedListener scrollChangedListener =
            this::updatePlaybackVisibility;
    /**
     * Latch that keeps image and GIF render notifications to one post. It is reset only when the
     * post finds the view off-screen.
     */
    private boolean renderPosted;
    /**
     * Set by notifyReady. It ends the cache-grant poll, turns off the expired-grant check in
     * dispatchDraw, and enables render notifications.
     */
    private boolean creativeReady;
    /**
     * Volatile because the loader thread reads it in loadImage.
     */
    private volatile boolean released;
    private VideoPlayback videoPlayback;
    /**
     * The SurfaceTexture currently handed to the player. videoSurfaceAttached is false when the
     * player was created without one.
     */
    private SurfaceTexture videoOutputTexture;
    private boolean videoSurfaceAttached;
    private boolean videoPrepared;
    private boolean audioMuted = true;
    /**
     * Bumped by every prepareVideo and releaseVideo. Callbacks, surface swaps and render claims
     * compare against it to drop stale work.
     */
    private int videoGeneration;
    /**
     * The pending or delivered video render notification for the current player and surface. Null
     * when none is pending or after retirement.
     */
    private VideoRenderClaim videoRenderClaim;

    /**
     * Default wiring: direct HTTPS download capped at 20 MiB, the shared pool, and
     * MediaPlayer-backed playback.
     */
    AppAdCreativeView(Context context, String type, String url, Callback callback) {
        this(context, type, url, callback, AppAdCreativeView::readHttpsBytes, LOADER::execute,
                AppAdCreativeView::createAndroidVideoPlayback);
    }

    /**
     * Cache-backed wiring. Loading goes through AppAdCreativeCacheLoader with the grant, and its
     * fetch function downloads with the exact-byte contract, capped at the grant's sizeBytes.
     */
    AppAdCreativeView(Context context, String type, String url, Callback callback,
                      AppAdCreativeBytesCache.Grant byteCacheGrant) {
        this(context, type, url, callback,
                requested -> AppAdCreativeCacheLoader.load(context, byteCacheGrant, requested,
                        uri -> readHttpsBytes(uri, (int) byteCacheGrant.sizeBytes)),
                LOADER::execute, AppAdCreativeView::createAndroidVideoPlayback, byteCacheGrant);
    }

    /**
     * Wiring with no byte cache, taking the loader, executor and playback factory as given.
     */
    AppAdCreativeView(Context context, String type, String url, Callback callback,
                      AssetLoader assetLoader, Executor loaderExecutor,
                      VideoPlaybackFactory videoPlaybackFactory) {
        this(context, type, url, callback, assetLoader, loaderExecutor, videoPlaybackFactory, null);
    }

    AppAdCreativeView(Context context, String type, String url, Callback callback,
                      AssetLoader assetLoader, Executor loaderExecutor,
                      VideoPlaybackFactory videoPlaybackFactory,
                      AppAdCreativeBytesCache.Grant byteCacheGrant) {
        super(context);
        // Normalization means " GIF " selects the gif branch. A null type becomes an empty string,
        // matches no branch and ends in notifyError.
        this.creativeType = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        this.assetUrl = url == null ? "" : url.trim();
        this.callback = callback;
        // Video creatives stream directly and never use the byte cache.
        this.byteCacheGrant = "video".equals(this.creativeType) ? null : byteCacheGrant;
        // Reschedules itself every min(100, remainingMillis) ms, but never less than 1 ms. For
        // example, 40 ms left gives a 40 ms delay, and 0 or negative gives 1 ms. Once the grant is
        // no longer current, the view is hidden and the error is reported.
        cacheAssignmentWatch = new Runnable() {
            @Override public void run() {
                if (released || AppAdCreativeView.this.byteCacheGrant == null || creativeReady) return;
                if (!AppAdCreativeView.this.byteCacheGrant.isCurrent()) {
                    setVisibility(View.INVISIBLE);
                    notifyError();
                    return;
                }
                MAIN.postDelayed(this, Math.max(1L, Math.min(
                        100L, AppAdCreativeView.this.byteCacheGrant.remainingMillis())));
            }
        };
        this.assetLoader = assetLoader;
        this.loaderExecutor = loaderExecutor;
        this.videoPlaybackFactory = videoPlaybackFactory;
        // Fires only while the video is still unprepared, so a late run after preparation does
        // nothing.
        this.videoPrepareTimeout = () -> {
            if (!released && "video".equals(creativeType) && !videoPrepared) notifyError();
        };
        setBackgroundColor(0xFF171B21);
        setClipToOutline(true);
        setOutlineProvider(ViewOutlineProviderFactory.rounded(context, 12f));
        // Every draw with a drawable tries notifyRendered, and the renderPosted latch limits it to
        // one delivered post.
        imageView = new ImageView(context) {
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (getDrawable() != null) notifyRendered();
            }
        };
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        gifView = new GifView(context);
        // Runs after every GIF frame drawn, and goes through the same latch as the image view.
        gifView.onFrameDrawn = this::notifyRendered;
        videoView = new TextureView(context);
        audioToggle = new AudioToggleView(context);
        audioToggle.setTag("ad_audio_toggle");
        audioToggle.setContentDescription(context.getString(R.string.ads_turn_sound_on));
        audioToggle.setVisibility(View.GONE);
        audioToggle.setOnClickListener(view -> toggleVideoAudio());
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Surfaces are ignored for non-video types and after release.
                if (released || !"video".equals(creativeType)) return;
                bindVideoSurface(surface);
            }

            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            // Returning true lets the TextureView release the texture. The player is torn down
            // only if the destroyed texture is the one it was drawing to.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (surface == videoOutputTexture) releaseVideo();
                return true;
            }

            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // A frame update counts as rendered video only while the current player is
                // prepared, attached to this very surface and playing.
                if (surface == videoOutputTexture && videoSurfaceAttached
                        && videoPrepared && videoPlayback != null && videoPlayback.isPlaying()) {
                    notifyVideoRendered(surface);
                }
            }
        });
        // Starts the grant poll on the next main-loop turn, after construction finishes.
        if (this.byteCacheGrant != null) MAIN.post(cacheAssignmentWatch);
        if ("image".equals(creativeType)) {
            addView(imageView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            loadImage(false);
        } else if ("gif".equals(creativeType)) {
            addView(gifView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            loadImage(true);
        } else if ("video".equals(creativeType)) {
            addView(videoView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // A 48 dp square at bottom center, 8 dp above the edge. It stays GONE until onPrepared
            // shows it.
            LayoutParams audioLayout = new LayoutParams(
                    dp(48), dp(48), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            audioLayout.bottomMargin = dp(8);
            addView(audioToggle, audioLayout);
            // Scheduled before prepareVideo. If prepareVideo fails at once, notifyError cancels
            // the timeout again.
            MAIN.postDelayed(videoPrepareTimeout, VIDEO_PREPARE_TIMEOUT_MS);
            // Without an available texture, the player is created with no output.
            // onSurfaceTextureAvailable later attaches one through bindVideoSurface.
            prepareVideo(videoView.isAvailable() ? videoView.getSurfaceTexture() : null);
        } else {
            // Any type other than image, gif or video fails right away.
            notifyError();
        }
    }

    /**
     * Downloads and decodes on loaderExecutor, then sets the result on the main thread and calls
     * notifyReady. A non-HTTPS URL fails before anything is queued.
     */
    private void loadImage(boolean gif) {
        if (!isHttps(assetUrl)) {
            notifyError();
            return;
        }
        loaderExecutor.execute(() -> {
            Bitmap bitmap = null;
            Movie movie = null;
            Exception error = null;
            try {
                byte[] bytes = assetLoader.load(assetUrl);
                // Stops after the download if the view was released or the grant lapsed. Nothing
                // is posted, so no callback fires for this load.
                if (released || (byteCacheGrant != null && !byteCacheGrant.isCurrent())) return;
                long decodeStartedAt = SystemClock.elapsedRealtime();
                if (gif) {
                    // GIFs over 8 * 1024 * 1024 = 8,388,608 bytes are rejected before decoding.
                    if (bytes.length > 8 * 1024 * 1024) {
                        throw new IllegalStateException("GIF creative is too large.");
                    }
                    movie = Movie.decodeByteArray(bytes, 0, bytes.length);
                } else {
                    // The bounds-only pass reads the dimensions without allocating pixels, and
                    // they pick the sample size.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // Example: with a screen 1080 px wide, the limit is 2160. A 5000x3000 image
                    // tries sample 1 (5000 too wide), then 2 (2500 too wide), then 4 (1250x750
                    // fits), so it decodes at 1/4 size.
                    int target = Math.max(1, getResources().getDisplayMetrics().widthPixels);
                    int sample = 1;
                    // Downsample until both sides fit within twice the screen width.
                    while (bounds.outWidth / sample > target * 2
                            || bounds.outHeight / sample > target * 2) {
                        sample *= 2;
                    }
                    BitmapFactory.Options decode = new BitmapFactory.Options();
                    decode.inSampleSize = sample;
                    // RGB_565 takes 2 bytes per pixel and has no alpha channel.
                    decode.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
                }
                // The decoders return null on bad data, and these checks turn that into the error
                // path.
                if (gif && movie == null) throw new IllegalStateException("GIF creative could not be decoded.");
                if (!gif && bitmap == null) throw new IllegalStateException("Image creative could not be decoded.");
            } catch (Exception exception) {
                error = exception;
            }
            boolean success = error == null;
            // Effectively-final copies so the posted lambda can capture them.
            Bitmap decodedBitmap = bitmap;
            Movie decodedMovie = movie;
            MAIN.post(() -> {
                // Rechecked on the main thread because release or grant expiry may have happened
                // after decoding. A bitmap that won't be shown is recycled here.
                if (released || (byteCacheGrant != null && !byteCacheGrant.isCurrent())) {
                    if (decodedBitmap != null && !decodedBitmap.isRecycled()) decodedBitmap.recycle();
                    return;
                }
                if (!success) {
                    notifyError();
                    return;
                }
                if (gif) gifView.setMovie(decodedMovie);
                else imageView.setImageBitmap(decodedBitmap);
                // Ready is reported once content is set. onRendered follows only when a draw
                // happens in the viewport.
                notifyReady();
            });
        });
    }

    /**
     * Three cases. With no player yet, one is created for this surface. If this surface is already
     * attached, the method only tries to start. Otherwise the player's output is switched and the
     * old render claim retired, since that claim refers to the previous surface.
     */
    private void bindVideoSurface(SurfaceTexture surface) {
        if (released || surface == null) return;
        VideoPlayback engine = videoPlayback;
        if (engine == null) {
            prepareVideo(surface);
            return;
        }
        if (videoSurfaceAttached && videoOutputTexture == surface) {
            startVideoIfVisible();
            return;
        }
        int generation = videoGeneration;
        retireVideoRenderClaim(videoRenderClaim);
        try {
            engine.setSurfaceTexture(surface);
            // State is rechecked after the swap, so a release or new generation during the call is
            // not overwritten with this surface.
            if (released || generation != videoGeneration || engine != videoPlayback) return;
            videoOutputTexture = surface;
            videoSurfaceAttached = true;
            startVideoIfVisible();
        } catch (Exception error) {
            // An error is reported only if it came from the still-current player. Errors from a
            // replaced one are dropped.
            if (!released && generation == videoGeneration && engine == videoPlayback) {
                notifyError();
                releaseVideo();
            }
        }
    }

    /**
     * Does nothing while a player exists, so repeated surface events never create a second one.
     * The generation captured here ties every callback to this player.
     */
    private void prepareVideo(SurfaceTexture surface) {
        if (released || videoPlayback != null) return;
        if (!isHttps(assetUrl)) {
            notifyError();
            return;
        }
        retireVideoRenderClaim(videoRenderClaim);
        int generation = ++videoGeneration;
        VideoPlayback engine;
        try {
            engine = videoPlaybackFactory.create(getContext(), surface, assetUrl,
                    audioMuted ? 0f : 1f, new VideoCallbacks() {
                @Override public void onPrepared() {
                    // Stale or released generations are ignored. Otherwise this marks the video
                    // prepared, shows the toggle, cancels the timeout, reports ready and starts
                    // playback if visible.
                    if (released || generation != videoGeneration || videoPlayback == null) return;
                    videoPrepared = true;
                    audioToggle.setMuted(audioMuted);
                    updateAudioToggleDescription();
                    audioToggle.setVisibility(View.VISIBLE);
                    MAIN.removeCallbacks(videoPrepareTimeout);
                    notifyReady();
                    startVideoIfVisible();
                }

                @Override public void onComplete() {
                    // Forwarded only for the current generation.
                    if (!released && generation == videoGeneration && callback != null) {
                        callback.onVideoComplete();
                    }
                }

                @Override public void onError() {
                    // releaseVideo bumps the generation, so later events from this player are
                    // ignored.
                    if (released || generation != videoGeneration) return;
                    notifyError();
                    releaseVideo();
                }
            });
            if (engine == null) throw new IllegalStateException("Video playback could not be created.");
            // If the view was released or another generation started during creation, the new
            // player is discarded here.
            if (released || generation != videoGeneration) {
                try { engine.release(); } catch (Exception ignored) {}
                return;
            }
            videoPlayback = engine;
            // Attached only when a real surface was supplied.
            videoSurfaceAttached = surface != null;
            videoOutputTexture = surface;
            // Asynchronous. The outcome arrives through onPrepared or onError.
            engine.prepare();
        } catch (Exception error) {
            // Any failure here, including a null player from the factory, reports an error and
            // clears video state.
            notifyError();
            releaseVideo();
        }
    }

    private static VideoPlayback createAndroidVideoPlayback(
            Context context, SurfaceTexture surface, String url, float volume,
            VideoCallbacks callbacks) throws Exception {
        return new AndroidVideoPlayback(context, surface, url, volume, callbacks);
    }

    private void toggleVideoAudio() {
        // Works only after preparation. Mute state and icon change only if setVolume succeeds, so
        // they stay matched to the player when it throws.
        if (!videoPrepared || videoPlayback == null) return;
        boolean nextMuted = !audioMuted;
        float volume = nextMuted ? 0f : 1f;
        try {
            videoPlayback.setVolume(volume);
            audioMuted = nextMuted;
            audioToggle.setMuted(nextMuted);
            updateAudioToggleDescription();
        } catch (Exception ignored) {
        }
    }

    private void updateAudioToggleDescription() {
        // The description names the action a tap will perform: while muted, it offers to turn
        // sound on.
        audioToggle.setContentDescription(getContext().getString(audioMuted
                ? R.string.ads_turn_sound_on
                : R.string.ads_mute_video));
    }

    /**
     * Example: at density 2.75, 48 dp becomes 132 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Clears every video field before releasing the player, and bumps the generation so pending
     * callbacks and claims become stale. Called with no player, it only retires the claim and
     * bumps the counter.
     */
    private void releaseVideo() {
        retireVideoRenderClaim(videoRenderClaim);
        VideoPlayback engine = videoPlayback;
        videoPlayback = null;
        videoPrepared = false;
        videoSurfaceAttached = false;
        videoOutputTexture = null;
        videoGeneration++;
        if (engine != null) {
            try { engine.release(); } catch (Exception ignored) {}
        }
    }

    private void notifyReady() {
        // Suppressed after an error or release. It runs synchronously in whatever context calls
        // it.
        if (!released && callback != null && !errorNotified.get()) {
            creativeReady = true;
            callback.onReady();
        }
    }

    // Tracks a pending onRendered delivery for one playback generation and output surface.
    private static final class VideoRenderClaim {
        final int generation;
        final VideoPlayback engine;
        final SurfaceTexture output;
        /**
         * delivered is set when onRendered is sent. retired is set when a surface swap, new
         * player, release or failed delivery check supersedes the claim.
         */
        boolean delivered;
        boolean retired;

        VideoRenderClaim(int generation, VideoPlayback engine, SurfaceTexture output) {
            this.generation = generation;
            this.engine = engine;
            this.output = output;
        }
    }

    /**
     * Marks the claim stale. The field is cleared only if it still points at this claim.
     */
    private void retireVideoRenderClaim(VideoRenderClaim claim) {
        if (claim == null) return;
        claim.retired = true;
        if (videoRenderClaim == claim) videoRenderClaim = null;
    }

    private boolean isCurrentVideoRenderClaim(VideoRenderClaim claim) {
        // Every condition is checked again at delivery time, because the post runs after state may
        // have changed.
        return !claim.retired
                && videoRenderClaim == claim
                && !released
                && creativeReady
                && !errorNotified.get()
                && claim.generation == videoGeneration
                && claim.engine != null
                && claim.engine == videoPlayback
                && claim.output != null
                && claim.output == videoOutputTexture
                && videoSurfaceAttached
                && videoPrepared
                && claim.engine.isPlaying()
                && isInViewport();
    }

    /**
     * Video render notifications are posted, not sent directly, and go through a claim so that a
     * burst of frame updates yields one post.
     */
    private void notifyVideoRendered(SurfaceTexture surface) {
        if (released || !creativeReady || errorNotified.get() || !isInViewport()
                || !videoPrepared || !videoSurfaceAttached || videoPlayback == null
                || surface != videoOutputTexture || !videoPlayback.isPlaying()) return;
        // A delivered claim stays current and un-retired, so later frames return here. The result
        // is one onRendered per player and surface until the claim is retired.
        if (videoRenderClaim != null && !videoRenderClaim.retired) return;
        VideoRenderClaim claim = new VideoRenderClaim(
                videoGeneration, videoPlayback, surface);
        videoRenderClaim = claim;
        MAIN.post(() -> {
            if (claim.retired || claim.delivered) return;
            // A stale claim is retired so a later frame can open a fresh one.
            if (!isCurrentVideoRenderClaim(claim)) {
                retireVideoRenderClaim(claim);
                return;
            }
            claim.delivered = true;
            if (callback != null) callback.onRendered();
        });
    }

    private void notifyRendered() {
        // Image and GIF path. Once a post succeeds, renderPosted stays true, so onRendered fires
        // once.
        if (released || !creativeReady || errorNotified.get() || renderPosted || !isInViewport()) return;
        renderPosted = true;
        MAIN.post(() -> {
            if (released || errorNotified.get()) return;
            // Off-screen when the post runs, so the latch is reset and the next draw can try
            // again.
            if (!isInViewport()) {
                renderPosted = false;
                return;
            }
            if (callback != null) callback.onRendered();
        });
    }

    private void notifyError() {
        // With a null callback the flag is never set. Release before the post runs also suppresses
        // onError.
        if (!released && callback != null && errorNotified.compareAndSet(false, true)) {
            MAIN.removeCallbacks(videoPrepareTimeout);
            MAIN.post(() -> {
                if (!released) callback.onError();
            });
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        android.view.ViewTreeObserver observer = getViewTreeObserver();
        // The tree observer can be replaced, so isAlive is checked before registering.
        if (!released && observer.isAlive()) observer.addOnScrollChangedListener(scrollChangedListener);
        updatePlaybackVisibility();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updatePlaybackVisibility();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updatePlaybackVisibility();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updatePlaybackVisibility();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Draws nothing once released. It also refuses to draw, hides the view and reports an
        // error if the grant lapsed before the creative was ready.
        if (released || (!creativeReady && (byteCacheGrant != null && !byteCacheGrant.isCurrent()))) {
            if (!released) {
                setVisibility(View.INVISIBLE);
                notifyError();
            }
            return;
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Runs only once. The flag is set first so loader tasks and queued posts bail out, then
     * timers, listeners, GIF frames and the player are cleared.
     */
    void release() {
        if (released) return;
        released = true;
        MAIN.removeCallbacks(videoPrepareTimeout);
        MAIN.removeCallbacks(cacheAssignmentWatch);
        android.view.ViewTreeObserver observer = getViewTreeObserver();
        if (observer.isAlive()) observer.removeOnScrollChangedListener(scrollChangedListener);
        imageView.setImageDrawable(null);
        gifView.clear();
        releaseVideo();
    }

    @Override protected void onDetachedFromWindow() {
        // Detaching releases for good. Loading happens only in the constructor, so a re-attached
        // view shows nothing new.
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Lets the owner force a viewport re-check.
     */
    void refreshPlaybackVisibility() {
        updatePlaybackVisibility();
    }

    private void updatePlaybackVisibility() {
        // In view: resume the GIF and start the video if it is ready. Out of view: pause both.
        boolean visible = isInViewport();
        if (visible) {
            gifView.resume();
            startVideoIfVisible();
        } else {
            gifView.pause();
            if (videoPlayback != null && videoPlayback.isPlaying()) {
                try { videoPlayback.pause(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * A view counts as in viewport when it is shown, its window is visible, part of it is on
     * screen, and the product of its own and every ancestor's alpha stays above 0.01. For example,
     * a parent at 0.5 and a view at 0.01 give 0.005, which counts as hidden.
     */
    private boolean isInViewport() {
        View current = this;
        if (!isShown() || getWindowVisibility() != View.VISIBLE) return false;
        Rect bounds = new Rect();
        if (!getGlobalVisibleRect(bounds) || bounds.isEmpty()) return false;
        float effectiveAlpha = 1f;
        while (current != null) {
            effectiveAlpha *= current.getAlpha();
            if (effectiveAlpha <= 0.01f) return false;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return true;
    }

    private void startVideoIfVisible() {
        // onVideoStarted fires each time playback actually starts, including after a visibility
        // pause. A start failure reports an error.
        if (released || !videoPrepared || !videoSurfaceAttached || !isInViewport()
                || videoPlayback == null || videoPlayback.isPlaying()) return;
        try {
            videoPlayback.start();
            if (callback != null) callback.onVideoStarted();
        } catch (Exception error) {
            notifyError();
        }
    }

    private static final class ViewOutlineProviderFactory {
        static android.view.ViewOutlineProvider rounded(Context context, float dp) {
            // The 12 dp radius is converted to pixels by screen density.
            float radius = dp * context.getResources().getDisplayMetrics().density;
            return new android.view.ViewOutlineProvider() {
                @Override public void getOutline(View view, android.graphics.Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            };
        }
    }

    /**
     * Draws a speaker icon on a dark circle. The icon is built in a 48-unit box and scaled to the
     * shorter side.
     */
    private static final class AudioToggleView extends View {
        private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean muted = true;

        AudioToggleView(Context context) {
            super(context);
            GradientDrawable circle = new GradientDrawable();
            circle.setColor(0xC9000000);
            circle.setShape(GradientDrawable.OVAL);
            setBackground(circle);
            setClickable(true);
            setFocusable(true);
        }

        void setMuted(boolean value) {
            muted = value;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // At 132x132 px the scale is 2.75. A zero size before layout skips drawing.
            float scale = Math.min(getWidth(), getHeight()) / 48f;
            if (scale <= 0f) return;
            canvas.save();
            canvas.translate((getWidth() - 48f * scale) / 2f,
                    (getHeight() - 48f * scale) / 2f);
            canvas.scale(scale, scale);
            iconPaint.setColor(0xFFFFFFFF);
            iconPaint.setStyle(Paint.Style.FILL);
            Path speaker = new Path();
            speaker.moveTo(10f, 19f);
            speaker.lineTo(17f, 19f);
            speaker.lineTo(26f, 12f);
            speaker.lineTo(26f, 36f);
            speaker.lineTo(17f, 29f);
            speaker.lineTo(10f, 29f);
            speaker.close();
            canvas.drawPath(speaker, iconPaint);

            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeWidth(2.7f);
            iconPaint.setStrokeCap(Paint.Cap.ROUND);
            iconPaint.setStrokeJoin(Paint.Join.ROUND);
            // Muted shows a cross, and unmuted shows two sound-wave arcs.
            if (muted) {
                canvas.drawLine(30f, 17f, 38f, 31f, iconPaint);
                canvas.drawLine(38f, 17f, 30f, 31f, iconPaint);
            } else {
                canvas.drawArc(new RectF(21f, 16f, 33f, 32f), -55f, 110f, false, iconPaint);
                canvas.drawArc(new RectF(21f, 11f, 39f, 37f), -55f, 110f, false, iconPaint);
            }
            canvas.restore();
        }
    }

    interface GifFrames {
        int duration();
        int width();
        int height();
        boolean setTime(int time);
        void draw(Canvas canvas, float left, float top, Paint paint);
    }

    /**
     * Adapts android.graphics.Movie to GifFrames.
     */
    private static final class MovieGifFrames implements GifFrames {
        private final Movie movie;

        MovieGifFrames(Movie movie) { this.movie = movie; }
        @Override public int duration() { return movie.duration(); }
        @Override public int width() { return movie.width(); }
        @Override public int height() { return movie.height(); }
        @Override public boolean setTime(int time) { return movie.setTime(time); }
        @Override public void draw(Canvas canvas, float left, float top, Paint paint) {
            movie.draw(canvas, left, top, paint);
        }
    }

    /**
     * MediaPlayer-backed playback set to loop. If setup fails, the constructor releases whatever
     * it created and rethrows.
     */
    private static final class AndroidVideoPlayback implements VideoPlayback {
        private MediaPlayer player;
        private Surface surface;

        AndroidVideoPlayback(
                Context context, SurfaceTexture surfaceTexture, String url, float volume,
                VideoCallbacks callbacks) throws Exception {
            // A null texture gives the player no output until setSurfaceTexture supplies one.
            Surface createdSurface = surfaceTexture == null ? null : new Surface(surfaceTexture);
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setSurface(createdSurface);
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnPreparedListener(ready -> callbacks.onPrepared());
                mediaPlayer.setOnCompletionListener(done -> callbacks.onComplete());
                mediaPlayer.setOnErrorListener((source, what, extra) -> {
                    callbacks.onError();
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                });
                mediaPlayer.setDataSource(context, Uri.parse(url));
            } catch (Exception error) {
                try { mediaPlayer.release(); } catch (Exception ignored) {}
                if (createdSurface != null) createdSurface.release();
                throw error;
            }
            player = mediaPlayer;
            surface = createdSurface;
        }

        @Override public void prepare() {
            // Asynchronous preparation. The prepared listener reports success.
            if (player != null) player.prepareAsync();
        }

        @Override public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
            MediaPlayer mediaPlayer = player;
            if (mediaPlayer == null || surfaceTexture == null) {
                throw new IllegalStateException("Video output is unavailable.");
            }
            // The new Surface is attached before the old one is released. If attaching fails, the
            // new one is released and the old one kept.
            Surface replacement = new Surface(surfaceTexture);
            try {
                mediaPlayer.setSurface(replacement);
            } catch (RuntimeException error) {
                replacement.release();
                throw error;
            }
            Surface previous = surface;
            surface = replacement;
            if (previous != null) previous.release();
        }

        @Override public boolean isPlaying() {
            // Exceptions from the player count as not playing.
            try { return player != null && player.isPlaying(); }
            catch (Exception ignored) { return false; }
        }

        @Override public void start() {
            if (player != null) player.start();
        }

        @Override public void pause() {
            if (player != null) player.pause();
        }

        @Override public void setVolume(float volume) {
            if (player != null) player.setVolume(volume, volume);
        }

        @Override public void release() {
            // Nulls the player first so the other methods become no-ops. Listeners are detached
            // before stop and release so no callbacks follow.
            MediaPlayer mediaPlayer = player;
            player = null;
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setOnPreparedListener(null);
                    mediaPlayer.setOnErrorListener(null);
                    mediaPlayer.setOnCompletionListener(null);
                    mediaPlayer.stop();
                } catch (Exception ignored) {}
                try { mediaPlayer.release(); } catch (Exception ignored) {}
            }
            Surface createdSurface = surface;
            surface = null;
            if (createdSurface != null) {
                try { createdSurface.release(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Animates by wall-clock time, not frame counting. The frame shown is (now - startedAt) %
     * duration. A paused view shows frame 0 and stops scheduling redraws. Resume restarts from 0.
     */
    static final class GifView extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
                | Paint.ANTI_ALIAS_FLAG);
        private GifFrames frames;
        private long startedAt;
        private boolean paused;
        private Runnable onFrameDrawn;

        GifView(Context context) { super(context); }

        void setMovie(Movie movie) { setFrames(movie == null ? null : new MovieGifFrames(movie)); }

        void setFrames(GifFrames value) {
            frames = value;
            startedAt = android.os.SystemClock.uptimeMillis();
            paused = false;
            invalidate();
        }

        void clear() {
            frames = null;
            paused = true;
            invalidate();
        }

        void pause() { paused = true; }

        void resume() {
            if (!paused || frames == null) return;
            startedAt = android.os.SystemClock.uptimeMillis();
            paused = false;
            invalidate();
        }

        boolean isAnimating() {
            return frames != null && frames.duration() > 0 && !paused;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (frames == null) return;
            // A zero duration becomes 1, so elapsed is always 0 and one frame shows.
            int duration = Math.max(1, frames.duration());
            // Example: duration 1000 ms and 2300 ms since start selects time 300.
            int elapsed = paused ? 0 : (int) ((android.os.SystemClock.uptimeMillis() - startedAt)
                    % duration);
            frames.setTime(elapsed);
            float width = Math.max(1, frames.width());
            float height = Math.max(1, frames.height());
            // Center-crop. A 100x50 GIF in a 300x300 view scales by max(3, 6) = 6 to 600x300, and
            // left = -150 crops both sides.
            float scale = Math.max(getWidth() / width, getHeight() / height);
            float left = (getWidth() - width * scale) / 2f;
            float top = (getHeight() - height * scale) / 2f;
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            frames.draw(canvas, 0f, 0f, paint);
            canvas.restore();
            if (onFrameDrawn != null) onFrameDrawn.run();
            // Schedules the next frame for the next animation tick while not paused.
            if (!paused) postInvalidateOnAnimation();
        }
    }

    private static byte[] readHttpsBytes(String value) throws Exception {
        // Plain path: 20 MiB cap, no time budget, normal content encoding.
        return readHttpsBytes(value, MAX_CREATIVE_BYTES, false);
    }

    private static byte[] readHttpsBytes(String value, int maxBytes) throws Exception {
        // Exact-byte path, used with a cache grant's size.
        return readHttpsBytes(value, maxBytes, true);
    }

    /**
     * Redirects are not followed, so any 3xx falls outside 200 to 299 and fails. The exact path
     * asks for an unencoded body and enforces a total time budget measured from before connecting.
     */
    private static byte[] readHttpsBytes(String value, int maxBytes,
                                         boolean exactByteContract) throws Exception {
        long startedAt = SystemClock.elapsedRealtime();
        URL url = new URL(value);
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IllegalArgumentException("Ad media must use HTTPS.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Accept", "image/*");
        if (exactByteContract) connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Ad media request failed.");
            }
            // An unknown length (-1) passes here, and the loop still enforces the cap.
            if (connection.getContentLength() > maxBytes) {
                throw new IllegalStateException("Ad creative is too large.");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                int total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Checked only after each chunk arrives, so a read that stalls is bounded by
                    // the 12 s read timeout, not by this budget.
                    if (exactByteContract
                            && SystemClock.elapsedRealtime() - startedAt
                            > VIDEO_PREPARE_TIMEOUT_MS) {
                        throw new IllegalStateException("Ad media download timed out.");
                    }
                    // One byte over the limit fails. A body exactly maxBytes long is accepted.
                    if (total > maxBytes) {
                        throw new IllegalStateException("Ad creative is too large.");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // Runs on both success and failure paths.
            connection.disconnect();
        }
    }

    /**
     * Malformed or null URLs count as not HTTPS.
     */
    private static boolean isHttps(String value) {
        try {
            return "https".equalsIgnoreCase(new URL(value).getProtocol());
        } catch (Exception e) {
            return false;
        }
    }
}
