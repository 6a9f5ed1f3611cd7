/*
 * Shows a staged preview bitmap and runs a ready callback only after that bitmap has actually been
 * drawn on screen while the caller's validity check still holds. stage sets the bitmap and records
 * a Pending with a fresh revision; onDraw logs the first qualifying draw and posts a runnable that
 * runs ready only if that same Pending is still current. Every path that replaces or clears the
 * image bumps the revision and removes any posted runnable, so a superseded callback cannot run.
 * retain instead ties the image already shown to a validity check, and onDraw blanks the view once
 * that check fails.
 */
package com.altedex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

final class AppScrubPreviewImage extends ImageView {
    private Pending pending;
    private Current retained;
    /**
     * Bumped by stage and clearPending; a Pending is current only while its stored revision still
     * equals this.
     */
    private long revision;

    AppScrubPreviewImage(Context context) {
        super(context);
    }

    interface Current {
        boolean valid();
    }

    /**
     * A null or recycled bitmap, or a check that is false or throws, blanks and hides the view and
     * returns false. Otherwise the bitmap is shown fully opaque and ready waits for an actual
     * draw.
     */
    boolean stage(
            Bitmap bitmap, int request, long targetMs, long created,
            Current current, Runnable ready
    ) {
        boolean currentValid = false;
        try {
            currentValid = current != null && current.valid();
        } catch (RuntimeException ignored) {}
        if (bitmap == null || bitmap.isRecycled() || !currentValid) {
            retained = null;
            clearPending();
            super.setImageDrawable(null);
            setVisibility(INVISIBLE);
            return false;
        }
        clearPending();
        retained = null;
        // Calls super to bypass the override, which would clear the pending state and retained
        // check.
        super.setImageBitmap(bitmap);
        pending = new Pending(++revision, request, targetMs, created, current, ready);
        setImageAlpha(255);
        setAlpha(1f);
        setVisibility(VISIBLE);
        postInvalidateOnAnimation();
        return true;
    }

    /**
     * Keeps the drawable already shown while source stays valid, cancelling any pending ready
     * callback; returns false when nothing is shown or the check fails.
     */
    boolean retain(Current source) {
        boolean currentValid = false;
        try {
            currentValid = source != null && source.valid();
        } catch (RuntimeException ignored) {}
        if (getDrawable() == null || !currentValid) return false;
        clearPending();
        retained = source;
        postInvalidateOnAnimation();
        return true;
    }

    private void clearPending() {
        ++revision;
        Pending discarded = pending;
        pending = null;
        if (discarded != null && discarded.posted != null) removeCallbacks(discarded.posted);
    }

    @Override public void setImageDrawable(Drawable drawable) {
        clearPending();
        retained = null;
        super.setImageDrawable(drawable);
    }

    /**
     * Current means still the stored Pending, with an unchanged revision and a validity check that
     * holds and does not throw.
     */
    private boolean current(Pending source) {
        if (source == null || pending != source || revision != source.revision) return false;
        try {
            return source.current.valid();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        if (retained != null) {
            boolean valid = false;
            try { valid = retained.valid(); }
            catch (RuntimeException ignored) {}
            if (!valid) {
                retained = null;
                clearPending();
                super.setImageDrawable(null);
                setVisibility(INVISIBLE);
                return;
            }
        }
        Pending source = pending;
        if (source != null && !current(source)) {
            clearPending();
            super.setImageDrawable(null);
            setVisibility(INVISIBLE);
            return;
        }
        super.onDraw(canvas);
        // Only the first qualifying draw of a Pending posts; a non-null posted stops repeats.
        if (source == null || source.posted != null || !current(source)
                || getDrawable() == null || !isAttachedToWindow() || !isShown()) return;
        Rect clip = new Rect();
        Rect visible = new Rect();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        // Skips an empty content area, a view not visible on screen or a canvas clip that misses
        // the content area; posted stays null, so a later draw can retry.
        if (getWidth() <= left + getPaddingRight()
                || getHeight() <= top + getPaddingBottom()
                || !getGlobalVisibleRect(visible) || visible.isEmpty()
                || !canvas.getClipBounds(clip)
                || !Rect.intersects(clip, new Rect(left, top, right, bottom))) return;
        Log.i("LumaScrubFrame", "request=" + source.request
                + " targetMs=" + source.targetMs
                + " phase=view_draw elapsedMs="
                + Math.max(0L, SystemClock.elapsedRealtime() - source.created)
                + " viewWidth=" + getWidth() + " viewHeight=" + getHeight()
                + " clipWidth=" + clip.width() + " clipHeight=" + clip.height()
                + " visibleWidth=" + visible.width()
                + " visibleHeight=" + visible.height()
                + " hardware=" + canvas.isHardwareAccelerated());
        // Posting runs ready after this draw pass; the runnable rechecks everything because state
        // can change before it runs, and clears pending so onDraw stops tracking it.
        source.posted = () -> {
            if (current(source) && isAttachedToWindow() && isShown()
                    && getDrawable() != null) {
                pending = null;
                if (source.ready != null) source.ready.run();
            }
        };
        post(source.posted);
    }

    @Override protected void onDetachedFromWindow() {
        // Dropping the image and pending state here ensures no ready callback runs after detach.
        retained = null;
        clearPending();
        super.setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    private static final class Pending {
        final long revision;
        final int request;
        final long targetMs;
        final long created;
        final Current current;
        final Runnable ready;
        Runnable posted;

        Pending(long revision, int request, long targetMs, long created,
                Current current, Runnable ready) {
            this.revision = revision;
            this.request = request;
            this.targetMs = targetMs;
            this.created = created;
            this.current = current;
            this.ready = ready;
        }
    }
}
