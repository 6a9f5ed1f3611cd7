/*
 * Turns one-finger touches on a seek bar into a seek drag, a fine seek or a tap. ACTION_DOWN arms
 * a pending gesture. The first move past the touch slop decides it: mostly-vertical motion rejects
 * it, while horizontal motion starts a drag if seeking is allowed. Dragging moves the bar to the
 * finger position until the finger rises more than the fine threshold above its start, after which
 * horizontal motion nudges progress by small steps. Lifting the finger commits a drag or reports a
 * tap. Cancellation or a second pointer aborts the gesture and restores the progress captured at
 * down.
 */
package com.altedex.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.SeekBar;

final class AppHomeSeekTouchRouter implements View.OnTouchListener {
    /**
     * start is called once when a drag begins and progress after each drag update. commit is
     * called on lift after a drag. cancel receives the progress captured at down when a drag is
     * aborted. openCollection is called for a tap.
     */
    interface Callbacks {
        boolean canSeek();

        void start();

        void progress(int progress);

        void commit(int progress);

        void cancel(int originalProgress);

        void openCollection();
    }

    private final SeekBar source;
    private final int slop;
    private final int fineThreshold;
    private final Callbacks callbacks;
    /**
     * Set by ACTION_DOWN and cleared when the gesture ends; events arriving while it is false are
     * not handled.
     */
    private boolean pending;
    private boolean dragging;
    private boolean fine;
    /**
     * Marks a gesture judged not to be a seek; it stays rejected until the next down.
     */
    private boolean rejected;
    /**
     * Only the pointer that went down first is tracked.
     */
    private int pointerId;
    private int originalProgress;
    private float downX;
    private float downY;
    /**
     * The x position that fine-mode deltas are measured from.
     */
    private float lastX;

    AppHomeSeekTouchRouter(
            SeekBar source,
            int touchSlopPx,
            int fineThresholdPx,
            Callbacks callbacks
    ) {
        this.source = source;
        // Slop is at least 1 px, and the fine threshold is never smaller than the slop.
        slop = Math.max(1, touchSlopPx);
        fineThreshold = Math.max(slop, fineThresholdPx);
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Clears any gesture still in progress, firing cancel if a drag never got its up
            // event.
            abort(view);
            pending = true;
            pointerId = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            lastX = downX;
            originalProgress = source.getProgress();
            fine = false;
            rejected = false;
            dragging = false;
            return true;
        }
        if (!pending) {
            return false;
        }
        // Any second pointer, or a system cancel, ends the gesture as an abort rather than a
        // commit.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP) {
            abort(view);
            return true;
        }
        int index = event.findPointerIndex(pointerId);
        if (index < 0) {
            abort(view);
            return true;
        }
        float x = event.getX(index);
        float y = event.getY(index);
        float horizontal = x - downX;
        float vertical = y - downY;
        if (action == MotionEvent.ACTION_MOVE) {
            if (!dragging && !rejected) {
                // An equal vertical and horizontal move beyond the slop counts as vertical, so the
                // gesture is rejected and nothing is seeked.
                if (Math.abs(vertical) > slop
                        && Math.abs(vertical) >= Math.abs(horizontal)) {
                    rejected = true;
                } else if (Math.abs(horizontal) > slop) {
                    // If seeking is not allowed, the gesture is rejected for good and can no
                    // longer become a tap.
                    if (!callbacks.canSeek()) {
                        rejected = true;
                    } else {
                        dragging = true;
                        // Stops ancestors from intercepting later events, so a scrolling parent
                        // cannot take over the drag.
                        if (view.getParent() != null) {
                            view.getParent()
                                    .requestDisallowInterceptTouchEvent(true);
                        }
                        callbacks.start();
                    }
                }
            }
            if (dragging) {
                // Fine mode is entered once and kept for the rest of the drag. The move that
                // enters it resets lastX without changing progress, so the finger's position at
                // that moment causes no jump.
                if (!fine && y < downY - fineThreshold) {
                    fine = true;
                    lastX = x;
                } else if (fine) {
                    // Scales movement to 14% of the full-width rate. For example, max 1200, width
                    // 600 and a 10 px move give round(2.8) = 3. A move of 2 px or more that rounds
                    // to 0 still steps by 1, while smaller moves change nothing because lastX
                    // still advances.
                    float delta = x - lastX;
                    int seconds = Math.round(
                            source.getMax() * delta * 0.14f
                                    / Math.max(1, source.getWidth()));
                    if (seconds == 0 && Math.abs(delta) >= 2f) {
                        seconds = delta > 0f ? 1 : -1;
                    }
                    source.setProgress(Math.max(
                            0,
                            Math.min(
                                    source.getMax(),
                                    source.getProgress() + seconds)));
                    callbacks.progress(source.getProgress());
                    lastX = x;
                } else {
                    // Converts the touch x from the listener view's coordinates into the seek
                    // bar's by adding the difference between their window origins. With equal
                    // origins, x 150 on a 300 px bar with max 600 gives 300. Padding is not
                    // subtracted.
                    int progress = Math.round(
                            (x + originX(view) - originX(source))
                                    * source.getMax()
                                    / Math.max(1, source.getWidth()));
                    source.setProgress(Math.max(
                            0,
                            Math.min(source.getMax(), progress)));
                    callbacks.progress(source.getProgress());
                    lastX = x;
                }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            boolean wasDragging = dragging;
            // A tap needs no drag, no rejection, total movement within the slop on both axes, and
            // a lift inside the view's bounds.
            boolean tap = !wasDragging && !rejected
                    && Math.abs(horizontal) <= slop
                    && Math.abs(vertical) <= slop
                    && x >= 0f && x < view.getWidth()
                    && y >= 0f && y < view.getHeight();
            fine = false;
            rejected = false;
            dragging = false;
            pending = false;
            // Interception is handed back to the parent on every lift, whether or not a drag
            // happened.
            if (view.getParent() != null) {
                view.getParent()
                        .requestDisallowInterceptTouchEvent(false);
            }
            if (wasDragging) {
                callbacks.commit(source.getProgress());
            } else if (tap) {
                callbacks.openCollection();
            }
            return true;
        }
        return true;
    }

    /**
     * Resets all flags and releases the parent. cancel fires only if a drag had actually started,
     * with the progress saved at down.
     */
    private void abort(View view) {
        boolean wasDragging = dragging;
        fine = false;
        rejected = false;
        dragging = false;
        pending = false;
        if (view.getParent() != null) {
            view.getParent()
                    .requestDisallowInterceptTouchEvent(false);
        }
        if (wasDragging) {
            callbacks.cancel(originalProgress);
        }
    }

    /**
     * Sums each view's left and translationX up the parent chain, minus every ancestor's scrollX,
     * to get an x origin relative to the top-level view. Scale and rotation are not taken into
     * account.
     */
    private static float originX(View view) {
        float value = 0f;
        View current = view;
        while (current != null) {
            value += current.getLeft() + current.getTranslationX();
            ViewParent parent =
                    current.getParent();
            if (parent instanceof View) {
                current = (View) parent;
                value -= current.getScrollX();
            } else {
                current = null;
            }
        }
        return value;
    }
}
