/*
 * Holds back each touch sequence until it can tell a wide sideways swipe, which goes to select as
 * "left" or "right", from an ordinary key press, which replay sends on through dispatch. touch
 * buffers copies of events from the down onward, while crossed tracks the distance moved. The key
 * under the finger shows a deferred preview meanwhile, and REPLAYING with holdDelay lets a
 * replayed key time its long press from the real down.
 */
package com.soldalia.ime;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class OneHandGesture {
    /**
     * Swipe length needed, as a share of the width: at 1080 px that is 432 px.
     */
    static final float SCREEN_FRACTION = 0.40f;
    /**
     * A move counts as sideways once |dx| exceeds about 0.268·|dy|: dx 100 with dy 300 qualifies.
     */
    private static final float VERTICAL_CONE_TANGENT = (float) Math.tan(Math.toRadians(15));
    /**
     * Set on the thread while buffered events are redelivered. It is saved and restored, so nested
     * replays keep the outer value.
     */
    private static final ThreadLocal<Boolean> REPLAYING = ThreadLocal.withInitial(() -> false);

    private final View host;
    private final IntSupplier width;
    private final Consumer<MotionEvent> dispatch;
    private final Consumer<String> select;
    private final ArrayList<MotionEvent> pending = new ArrayList<>();
    /**
     * If the finger is still within slop when the long-press timeout fires, replaying lets the key
     * begin its own long press.
     */
    private final Runnable hold = () -> {
        if (this.buffering && !this.moved) replay();
    };

    private GlassKey pressedPreview;
    private GlassKey feedbackPreview;
    private float startX;
    private float startY;
    private String direction;
    private boolean buffering;
    private boolean captured;
    private boolean moved;
    private boolean nonVertical;

    /**
     * During a replay the delay shrinks by the time since the real down, never below 0. A press
     * held 300 ms before replay, with a 500 ms timeout, waits 200 ms more.
     */
    static long holdDelay(MotionEvent original) {
        if (!REPLAYING.get()) return ViewConfiguration.getLongPressTimeout();
        return Math.max(0, ViewConfiguration.getLongPressTimeout()
                - (SystemClock.uptimeMillis() - original.getDownTime()));
    }

    OneHandGesture(View host, IntSupplier width,
                   Consumer<MotionEvent> dispatch, Consumer<String> select) {
        this.host = host;
        this.width = width;
        this.dispatch = dispatch;
        this.select = select;
    }

    /**
     * Returns false when the caller should handle the event itself, as after a replay or for the
     * event that brought a second finger.
     */
    boolean touch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            clear();
            captured = false;
            buffering = true;
            moved = false;
            nonVertical = false;
            direction = null;
            startX = event.getX();
            startY = event.getY();
            pending.add(MotionEvent.obtain(event));
            showPressPreview(event);
            host.postDelayed(hold, ViewConfiguration.getLongPressTimeout());
            return true;
        }
        // After a swipe, the rest of that gesture is swallowed until it lifts or is cancelled.
        if (captured) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                captured = false;
            }
            return true;
        }
        if (!buffering) return false;
        if (action == MotionEvent.ACTION_CANCEL) {
            clear();
            return true;
        }
        if (event.getPointerCount() > 1) {
            replay();
            return false;
        }
        pending.add(MotionEvent.obtain(event));
        // Keep the initial down event when dropping old buffered events.
        if (pending.size() > 512) pending.remove(1).recycle();
        // Historical samples are checked as well, so a fast flick that crossed the threshold
        // between events is still caught.
        for (int i = 0; i < event.getHistorySize(); i++) {
            if (crossed(event.getHistoricalX(i), event.getHistoricalY(i))) {
                capture(action);
                return true;
            }
        }
        if (crossed(event.getX(), event.getY())) {
            capture(action);
            return true;
        }
        if (action == MotionEvent.ACTION_UP) replay();
        return true;
    }

    private boolean crossed(float x, float y) {
        float dx = x - startX;
        float dy = y - startY;
        // Past touch slop the preview and hold are dropped. nonVertical stays set once any sample
        // leaves the vertical cone, and direction follows the latest such sample.
        if (Math.hypot(dx, dy) > ViewConfiguration.get(host.getContext()).getScaledTouchSlop()) {
            moved = true;
            hidePressPreview();
            host.removeCallbacks(hold);
            if (Math.abs(dx) > Math.abs(dy) * VERTICAL_CONE_TANGENT + 0.001f) {
                nonVertical = true;
                direction = dx < 0 ? "left" : "right";
            }
        }
        return nonVertical
                && Math.hypot(dx, dy) >= Math.max(1, width.getAsInt()) * SCREEN_FRACTION;
    }

    private void capture(int action) {
        String side = direction;
        clear();
        // A swipe detected on the lift itself leaves nothing more to swallow.
        captured = action != MotionEvent.ACTION_UP;
        select.accept(side);
    }

    private void showPressPreview(MotionEvent event) {
        pressedPreview = keyAt(host, event.getX(), event.getY());
        feedbackPreview = pressedPreview;
        if (pressedPreview != null) pressedPreview.beginDeferredPress(event);
    }

    private void hidePressPreview() {
        if (pressedPreview != null) {
            pressedPreview.hideDeferredPreview();
            pressedPreview = null;
        }
    }

    /**
     * Hit-tests depth first, topmost child first, shifting the point by scroll, position and
     * translation. A GeometryBoard may name its key directly.
     */
    private GlassKey keyAt(View view, float x, float y) {
        if (view.getVisibility() != View.VISIBLE
                || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) return null;
        if (view instanceof GlassKey && view.isEnabled()) return (GlassKey) view;
        if (view instanceof GeometryBoard) {
            GlassKey key = ((GeometryBoard) view).touchTarget(x, y);
            if (key != null) return key;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                GlassKey key = keyAt(child, group.getScrollX() + x - child.getLeft()
                        - child.getTranslationX(), group.getScrollY() + y - child.getTop()
                        - child.getTranslationY());
                if (key != null) return key;
            }
        }
        return null;
    }

    /**
     * Events are dropped, not delivered, if the key under the first buffered point is no longer
     * the previewed one.
     */
    private void replay() {
        if (!pending.isEmpty() && keyAt(host, pending.get(0).getX(),
                pending.get(0).getY()) != feedbackPreview) {
            DiagnosticLog.event("hand_target_changed", 0);
            clear();
            return;
        }
        if (!pending.isEmpty()) {
            DiagnosticLog.touchLatency("hand_dispatch_wait",
                    SystemClock.uptimeMillis() - pending.get(0).getEventTime());
        }
        hidePressPreview();
        GlassKey replayedKey = feedbackPreview;
        feedbackPreview = null;
        host.removeCallbacks(hold);
        buffering = false;
        // Copying and emptying the buffer first means a clear() reached during dispatch can't
        // recycle events still being delivered. Each copy is recycled even if dispatch throws.
        ArrayList<MotionEvent> events = new ArrayList<>(pending);
        pending.clear();
        boolean wasReplaying = REPLAYING.get();
        REPLAYING.set(true);
        try {
            for (MotionEvent event : events) {
                try { dispatch.accept(event); }
                finally { event.recycle(); }
            }
        } finally {
            REPLAYING.set(wasReplaying);
            if (replayedKey != null) replayedKey.finishDeferredReplay();
        }
    }

    /** Runs a replay of held key events flagged as such, as replay() does for its own buffer. */
    static void replayKeyEvents(Runnable replay) {
        boolean wasReplaying = REPLAYING.get();
        REPLAYING.set(true);
        try {
            replay.run();
        } finally {
            REPLAYING.set(wasReplaying);
        }
    }

    void clear() {
        hidePressPreview();
        if (feedbackPreview != null) {
            feedbackPreview.endDeferredPress();
            feedbackPreview = null;
        }
        host.removeCallbacks(hold);
        for (MotionEvent event : pending) event.recycle();
        pending.clear();
        buffering = false;
    }
}
