/*
 * Watches each touch passing through the frame to spot a vertical drag that should move the feed
 * to the next or previous item, while children keep getting events until the drag is claimed.
 * observe runs before normal dispatch and follows the first pointer. A mostly vertical drag past
 * the touch slop starts an AppFeedSwipeTransition preview, and the owner's Callbacks fill its
 * incoming image and video. Past 54dp the gesture is claimed, interception routes the rest of it
 * to onTouchEvent, and release either commits the swipe or drops the preview. A second pointer
 * ends vertical tracking for the gesture, and a child's disallow request pauses it while set.
 */
package com.altedex.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class AppHomeFeedFrame extends FrameLayout {
    /**
     * canSwipe is checked on down, on each tracked move and on release. The two prepare methods
     * are called when a preview starts and again whenever the drag reverses. swipe runs once per
     * committed gesture, through the transition's commit callback when a preview exists. Direction
     * is 1 for an upward drag (negative y delta) and -1 for a downward one.
     */
    interface Callbacks {
        boolean canSwipe();
        void prepareIncoming(ImageView image, int direction);
        void prepareIncomingVideo(AppFeedVideoPlayer player, int direction);
        void swipe(int direction);
    }

    private final int slop;
    /**
     * Commit threshold in pixels, e.g. 162px at density 3; a drag must exceed it both to claim the
     * gesture and to commit on release.
     */
    private final float distance;
    private Callbacks callbacks;
    private AppFeedSwipeTransition transition;
    private int transitionDirection;
    private int pointerId;
    private float downX;
    private float downY;
    /**
     * eligible means canSwipe held at down. horizontal locks out vertical tracking for the
     * gesture. claimed means this frame intercepts and owns the drag. blocked means a claimed
     * gesture was broken by another pointer or a cancel, and the frame swallows events until the
     * gesture ends without swiping.
     */
    private boolean eligible;
    private boolean horizontal;
    private boolean claimed;
    private boolean blocked;
    private boolean childDisallowed;

    AppHomeFeedFrame(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        distance = 54f * getResources().getDisplayMetrics().density;
    }

    void setVerticalSwipeCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * True while this frame owns the current gesture, whether it is still swiping or only
     * swallowing it after a multi-touch break.
     */
    boolean isVerticalSwipeClaimed() {
        return claimed || blocked;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // observe runs before children or onInterceptTouchEvent see the event, so a claim made on
        // this move takes effect in this same dispatch.
        observe(event);
        try {
            return super.dispatchTouchEvent(event);
        } finally {
            // Cleanup runs after children and onTouchEvent have seen the up or cancel. A committed
            // swipe has already taken the transition, so this only tears down a preview that was
            // not committed.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                reset();
                finishTransition();
            }
        }
    }

    /**
     * Once claimed or blocked, interception sends the rest of the gesture to onTouchEvent, and
     * ViewGroup sends the child that held it a cancel.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) { return claimed || blocked; }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // Recorded so observe stops vertical tracking while a child handles the drag; reset clears
        // it at each down and at gesture end.
        childDisallowed = disallow;
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    private void observe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                // Each down starts from clean state. canSwipe is sampled once here, and a false
                // answer leaves the whole gesture untracked.
                reset();
                pointerId = event.getPointerId(0);
                downX = event.getX();
                downY = event.getY();
                eligible = callbacks != null && callbacks.canSwipe();
            }
            case MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                // Another pointer going down or up ends vertical tracking. horizontal=true keeps
                // later moves out, and a gesture already claimed becomes blocked so it is consumed
                // without ever swiping.
                blocked |= claimed;
                eligible = false;
                horizontal = true;
                claimed = false;
                finishTransition();
            }
            case MotionEvent.ACTION_CANCEL -> {
                blocked = blocked || claimed;
                eligible = false;
                claimed = false;
                finishTransition();
            }
            case MotionEvent.ACTION_MOVE -> {
                // Moves are ignored once the gesture is decided either way or while a child has
                // asked not to be intercepted.
                if (!eligible || horizontal || claimed || childDisallowed) return;
                int index = event.findPointerIndex(pointerId);
                // Losing the tracked pointer, or canSwipe turning false, drops the preview and all
                // tracking for the rest of the gesture.
                if (index < 0 || callbacks == null || !callbacks.canSwipe()) {
                    reset(); finishTransition(); return;
                }
                float x = Math.abs(event.getX(index) - downX);
                float rawY = event.getY(index) - downY;
                float y = rawY;
                // Horizontal wins ties. With slop 24 and x 30, y -30 locks horizontal and drops
                // any preview, while y -40 takes the vertical branch.
                if (x > slop && x >= Math.abs(y)) {
                    horizontal = true;
                    finishTransition();
                } else {
                    // The preview starts only once vertical movement passes slop and exceeds
                    // horizontal movement; direction is 1 when rawY < 0.
                    if (transition == null && Math.abs(rawY) > slop && Math.abs(rawY) > x) prepareTransition(rawY < 0f ? 1 : -1);
                    if (transition != null) updateTransition(rawY);
                    // A claim needs more than the distance and a 15% lead over horizontal
                    // movement. At density 3, rawY -170 with x 100 claims (170 > 162 and 170 >
                    // 115); with x 150 it does not (170 < 172.5).
                    if (Math.abs(rawY) > distance && Math.abs(rawY) > x * 1.15f) claimed = true;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A blocked gesture is consumed without moving the preview or swiping.
        if (blocked) return true;
        if (!claimed) {
            // An unclaimed event that reaches here drops any preview before default handling.
            finishTransition();
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int index = event.findPointerIndex(pointerId);
            if (index >= 0) updateTransition(event.getY(index) - downY);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP -> {
                int index = event.findPointerIndex(pointerId);
                // The swipe commits only if the tracked pointer is still present, the final drag
                // exceeds the distance and canSwipe still holds; otherwise the preview is
                // finished. Direction comes from the sign of y, so y -200 gives 1.
                float y = index < 0 ? 0f : event.getY(index) - downY;
                boolean committed = index >= 0 && Math.abs(y) > distance && callbacks != null && callbacks.canSwipe();
                int direction = y < 0f ? 1 : -1;
                // State is cleared before commit is called, so the frame is already unclaimed by
                // then.
                reset();
                if (committed) commitTransition(direction); else finishTransition();
            }
            case MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> { reset(); finishTransition(); }
        }
        return true;
    }

    private void reset() {
        childDisallowed = false;
        blocked = false;
        claimed = false;
        horizontal = false;
        eligible = false;
        transitionDirection = 0;
    }

    private void prepareTransition(int direction) {
        // The field is cleared before the old preview is finished. The new preview is nudged by
        // 0.001 with the drag's sign, so it faces the right way before the callbacks fill its
        // incoming view and player.
        AppFeedSwipeTransition old = transition;
        transition = null;
        if (old != null) old.finish();
        transition = new AppFeedSwipeTransition(this);
        transitionDirection = direction;
        transition.update(direction > 0 ? -0.001f : 0.001f, distance);
        if (callbacks != null) {
            callbacks.prepareIncoming(transition.incomingView(), direction);
            callbacks.prepareIncomingVideo(transition.incomingPlayer(), direction);
        }
    }

    private void updateTransition(float y) {
        if (transition == null) return;
        int direction = y < 0f ? 1 : -1;
        // A drag that crosses back over its start point flips direction, so the incoming player is
        // reset and refilled for the new direction.
        if (transitionDirection != direction) {
            transitionDirection = direction;
            transition.resetIncomingPlayer();
            if (callbacks != null) {
                callbacks.prepareIncoming(transition.incomingView(), direction);
                callbacks.prepareIncomingVideo(transition.incomingPlayer(), direction);
            }
        }
        transition.update(y, distance);
    }

    private void commitTransition(int direction) {
        // The field is cleared first, so the finishTransition in dispatch cleanup cannot finish a
        // transition that is committing. Without a preview, swipe is called directly.
        AppFeedSwipeTransition committed = transition;
        transition = null;
        if (committed != null) committed.commit(direction, () -> {
            if (callbacks != null) callbacks.swipe(direction);
        });
        else if (callbacks != null) callbacks.swipe(direction);
    }

    private void finishTransition() {
        if (transition != null) {
            transition.finish();
            transition = null;
        }
    }
}
