/*
 * Drives a vertical swipe between feed items using a black incoming layer that holds a poster
 * image and a muted video texture. The constructor adds this layer to the feed's parent at the
 * feed's own index, so it is drawn beneath the feed, and shifts it one feed height down. update
 * moves both views with the finger, and commit or finish animates to the next item or back. Either
 * of the last two ends by releasing the player and surface and removing the layer, and the
 * finished flag makes all three calls one-shot.
 */
package com.altedex.app;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class AppFeedSwipeTransition {
    static final String TAG_INCOMING = "feed_swipe_incoming";
    private static final long DURATION_MS = 180L;

    private final AppHomeFeedFrame root;
    private final ViewGroup parent;
    private final FrameLayout incoming;
    private final ImageView poster;
    private final TextureView video;
    private AppFeedVideoPlayer player;
    private Surface videoSurface;
    private int direction = 1;
    private boolean finished;

    AppFeedSwipeTransition(AppHomeFeedFrame root) {
        this.root = root;
        // The feed must already be attached, because the incoming layer is added to the same
        // parent with the feed's layout params.
        if (!(root.getParent() instanceof ViewGroup)) throw new IllegalStateException("Feed must have a parent");
        parent = (ViewGroup) root.getParent();
        incoming = new FrameLayout(root.getContext());
        incoming.setTag(TAG_INCOMING);
        incoming.setBackgroundColor(Color.BLACK);
        poster = new ImageView(root.getContext());
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        incoming.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        video = new TextureView(root.getContext());
        video.setVisibility(View.INVISIBLE);
        incoming.addView(video, new FrameLayout.LayoutParams(-1, -1));
        video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) { bindSurface(t); }
            // Detaches the player before releasing the Surface; returning true lets TextureView
            // release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture t) {
                if (player != null) player.setSurface(null);
                releaseSurface();
                return true;
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) { }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture t) { }
        });
        parent.addView(incoming, parent.indexOfChild(root), root.getLayoutParams());
        // If the feed has not been laid out yet, getHeight is zero and the layer starts unshifted
        // until update moves it.
        incoming.setTranslationY(root.getHeight());
        resetIncomingPlayer();
    }

    ImageView incomingView() { return poster; }
    AppFeedVideoPlayer incomingPlayer() { return player; }

    /**
     * Releases any earlier Surface so only one wraps the texture, then hands the new one to the
     * current player, if there is one.
     */
    private void bindSurface(SurfaceTexture texture) {
        releaseSurface();
        videoSurface = new Surface(texture);
        if (player != null) player.setSurface(videoSurface);
    }
    private void releaseSurface() {
        if (videoSurface != null) { videoSurface.release(); videoSurface = null; }
    }

    /**
     * Replaces the player with a fresh muted one. The video stays hidden until onPrepared shows it
     * and starts playback, so the poster stays visible while loading. An existing texture is
     * rebound here because its available callback will not fire again.
     */
    final void resetIncomingPlayer() {
        if (player != null) player.release();
        player = new AppFeedVideoPlayer(root.getContext());
        player.setVolume(0f);
        player.setOnPreparedListener(p -> { video.setVisibility(View.VISIBLE); p.start(); });
        if (video.getSurfaceTexture() != null) bindSurface(video.getSurfaceTexture());
        video.setVisibility(View.INVISIBLE);
    }

    void update(float deltaY, float velocity) {
        if (finished) return;
        // Dragging up (negative delta) brings the next item from below, and dragging down brings
        // it from above; when the direction flips, the layer jumps to the other side.
        int nextDirection = deltaY < 0 ? 1 : -1;
        if (direction != nextDirection) {
            direction = nextDirection;
            incoming.setTranslationY(direction > 0 ? root.getHeight() : -root.getHeight());
        }
        // Height is at least 1 and the offset is clamped to one height; e.g. height 1000 and delta
        // -1200 give feed -1000 and incoming 0.
        float height = Math.max(1, root.getHeight());
        float offset = Math.max(-height, Math.min(height, deltaY));
        root.setTranslationY(offset);
        incoming.setTranslationY(offset + (direction > 0 ? height : -height));
    }

    /**
     * Direction 1 slides the feed up and out, any other value slides it down. After the animation,
     * cleanup runs first and onEnd runs last.
     */
    void commit(int committedDirection, Runnable onEnd) {
        if (finished) return;
        finished = true;
        direction = committedDirection;
        float height = Math.max(1, root.getHeight());
        root.animate().translationY(direction > 0 ? -height : height).setDuration(DURATION_MS).start();
        incoming.animate().translationY(0).setDuration(DURATION_MS).withEndAction(() -> {
            player.release();
            releaseSurface();
            parent.removeView(incoming);
            onEnd.run();
        }).start();
    }

    /**
     * Cancels the swipe by sending the layer back to its current side and the feed to zero; onEnd
     * is never called on this path.
     */
    void finish() {
        if (finished) return;
        finished = true;
        float height = Math.max(1, root.getHeight());
        incoming.animate().translationY(direction > 0 ? height : -height).setDuration(DURATION_MS).start();
        root.animate().translationY(0).setDuration(DURATION_MS).withEndAction(() -> {
            player.release();
            releaseSurface();
            parent.removeView(incoming);
        }).start();
    }

    boolean usesRenderBlur() { return false; }
}
