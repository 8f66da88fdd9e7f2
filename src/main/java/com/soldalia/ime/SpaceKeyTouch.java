/*
 * Interprets each spacebar touch as a single outcome. ACTION_DOWN posts a delayed hold callback.
 * Moves made before it fires can become a left layout swipe, an upward language swipe, or
 * DPAD_LEFT/RIGHT key steps, and each of these removes the pending hold. If the hold fires first,
 * begin decides whether later moves are fed to the pointer callback as trackpad offsets. The touch
 * handler, the hold callback and cancel share the flags active, consumed, dragging and trackpad.
 * An up that none of these outcomes has claimed performs a click.
 */
package com.soldalia.ime;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * Turns one spacebar contact into exactly one interaction: hold-to-trackpad,
 * horizontal caret movement, language toggle, left swipe layout toggle, or tap.
 */
final class SpaceKeyTouch implements View.OnTouchListener, View.OnAttachStateChangeListener {
    /**
     * Receives deltas from the position at hold time; anchorX and anchorY are not advanced during trackpad
     * mode, so each call carries the total offset since the hold fired.
     */
    interface PointerMove { boolean move(float dx, float dy); }

    private final Button key;
    /**
     * Horizontal travel per DPAD key, never below one pixel; at density 2.0 it is 36 px.
     */
    private final float step;
    /**
     * Upward travel the language swipe needs; at density 2.0 it is 48 px.
     */
    private final float languageDistance;

    private final boolean languageSwipe;
    private final BooleanSupplier begin;
    private final IntConsumer move;
    private final PointerMove pointer;
    private final Runnable end;
    private final Runnable language;
    /**
     * A single instance is kept so that postDelayed and every removeCallbacks refer to the same
     * Runnable; a new method reference at each call site would not match the posted one.
     */
    private final Runnable hold = this::start;
    /**
     * These defaults serve the shorter constructor: the layout swipe is never eligible, and
     * switching does nothing.
     */
    private BooleanSupplier leftSwipe = () -> false;
    private Runnable switchLayout = () -> { };
    /**
     * Recomputed on each down from the current key width and the platform touch slop.
     */
    private float layoutDistance;
    private float touchSlop;
    private boolean layoutEligible;

    /**
     * anchor is the reference for caret steps and trackpad deltas, down is the touch origin used
     * by the layout swipe, and last is the latest raw position.
     */
    private float anchorX;
    private float anchorY;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    /**
     * active means a touch is in progress. consumed means the hold, the language swipe or cancel
     * has claimed the touch, so moves and the up add nothing more. dragging means a caret or
     * layout drag began, which suppresses the tap.
     */
    private boolean active;
    private boolean trackpad;
    private boolean dragging;
    private boolean consumed;

    SpaceKeyTouch(Button key, float density, boolean languageSwipe,
                  BooleanSupplier begin, IntConsumer move,
                  PointerMove pointer, Runnable end, Runnable language) {
        this.key = key;
        this.step = Math.max(1f, 18f * density);
        this.languageDistance = 24f * density;
        this.languageSwipe = languageSwipe;
        this.begin = begin;
        this.move = move;
        this.pointer = pointer;
        this.end = end;
        this.language = language;
        // Registered so that detaching the key runs cancel, which drops the pending hold and ends
        // any trackpad session.
        key.addOnAttachStateChangeListener(this);
    }

    SpaceKeyTouch(Button key, float density, boolean languageSwipe,
                  BooleanSupplier begin, IntConsumer move,
                  PointerMove pointer, Runnable end, Runnable language,
                  BooleanSupplier leftSwipe, Runnable switchLayout) {
        this(key, density, languageSwipe, begin, move, pointer, end, language);
        this.leftSwipe = leftSwipe;
        this.switchLayout = switchLayout;
    }

    /**
     * Claims a leftward drag longer than the touch slop and more than 1.5 times the vertical
     * travel; for example, 30 px left with 10 px vertical passes. Once the drag reaches a third of
     * the key width (with a 0.01 tolerance), it cancels the touch and switches layout, so the
     * following up is not a tap. Returning true tells the caller that the event is handled.
     */
    private boolean layoutSwipe(float rawX, float rawY) {
        if (!active || consumed || trackpad || !layoutEligible) return false;
        float leftDrag = downX - rawX;
        float vertical = Math.abs(rawY - downY);
        if (leftDrag <= touchSlop || leftDrag <= vertical * 1.5f) return false;
        dragging = true;
        key.removeCallbacks(hold);
        key.setPressed(false);
        if (leftDrag + 0.01f >= layoutDistance) {
            cancel();
            switchLayout.run();
        }
        return true;
    }

    /**
     * Runs when the posted hold fires. It returns early if the touch has ended, was claimed,
     * became a drag, or the key left the window. If begin returns false, consumed stays set, so
     * the remaining moves and the up do nothing.
     */
    private void start() {
        if (!active || consumed || dragging || !key.isAttachedToWindow()) return;
        // consumed is claimed before calling begin, so a failure there cancels
        // the touch instead of letting later moves act on it.
        consumed = true;
        try {
            trackpad = begin.getAsBoolean();
            // Anchors move to the hold-time position, so trackpad deltas start from zero.
            anchorX = lastX;
            anchorY = lastY;
            key.setPressed(false);
            if (trackpad && key.getParent() != null) {
                // Keeps the parent from intercepting later moves while the trackpad is live.
                key.getParent().requestDisallowInterceptTouchEvent(true);
            }
        } catch (RuntimeException ignored) {
            cancel();
        }
    }

    /**
     * Every exit path uses this reset, and repeated calls are harmless. trackpad is cleared before
     * end runs, so a reentrant cancel cannot run end a second time.
     */
    void cancel() {
        key.removeCallbacks(hold);
        active = false;
        consumed = true;
        key.setPressed(false);
        boolean wasTrackpad = trackpad;
        trackpad = false;
        if (key.getParent() != null) key.getParent().requestDisallowInterceptTouchEvent(false);
        if (wasTrackpad) end.run();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Cancels first, which ends any trackpad session still open from an earlier
                    // touch, and then re-arms the flags for the new one.
                    cancel();
                    active = true;
                    dragging = false;
                    consumed = false;
                    lastX = event.getRawX(); downX = lastX; anchorX = lastX;
                    lastY = event.getRawY(); downY = lastY; anchorY = lastY;
                    // A key width of 600 px gives a 200 px layout swipe distance; a zero width
                    // makes the layout swipe ineligible.
                    layoutDistance = key.getWidth() / 3f;
                    touchSlop = ViewConfiguration.get(key.getContext()).getScaledTouchSlop();
                    layoutEligible = layoutDistance > 0f && leftSwipe.getAsBoolean();
                    key.setPressed(true);
                    // The hold delay comes from OneHandGesture.holdDelay for this event.
                    key.postDelayed(hold, OneHandGesture.holdDelay(event));
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!active) return true;
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    float dx = lastX - anchorX, dy = lastY - anchorY;
                    if (trackpad) {
                        // A rejected delta ends the trackpad session.
                        if (!pointer.move(dx, dy)) cancel();
                        return true;
                    }
                    if (consumed) return true;
                    // The layout swipe is tested before the language swipe and the caret steps, so
                    // a qualifying leftward drag is taken as a layout swipe rather than caret
                    // movement.
                    if (layoutSwipe(lastX, lastY)) return true;
                    // Raw Y grows downward, so upward travel is positive here. At density 2.0, 50
                    // px up with dx 10 passes, because 50 >= 48 and 50 > 10.
                    float skew = -dy;
                    // The upward language swipe only applies before any caret drag.
                    if (languageSwipe && !dragging
                            && skew >= languageDistance && skew > Math.abs(dx)) {
                        consumed = true;
                        key.removeCallbacks(hold);
                        key.setPressed(false);
                        language.run();
                        return true;
                    }
                    // anchorX only moves when a key is sent and then jumps to lastX, so one move event
                    // yields at most one DPAD key however far it travels.
                    if (Math.abs(dx) < step) return true;
                    key.removeCallbacks(hold);
                    dragging = true;
                    // With a 36 px step, a move 40 px left of the anchor sends one DPAD_LEFT and
                    // re-anchors.
                    move.accept(dx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
                    anchorX = lastX;
                    return true;
                case MotionEvent.ACTION_UP:
                    // The up runs the same check. cancel is called again here because a drag that
                    // has not reached the threshold is still open.
                    if (layoutSwipe(event.getRawX(), event.getRawY())) {
                        cancel();
                        return true;
                    }
                    // Delivers the final offset; the cancel below then ends the session.
                    if (trackpad) pointer.move(event.getRawX() - anchorX, event.getRawY() - anchorY);
                    // Computed before cancel, because cancel clears active and sets consumed.
                    boolean tap = active && !dragging && !consumed;
                    cancel();
                    if (tap) key.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                // A second pointer going down or up abandons the whole gesture.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_DOWN:
                    cancel();
                    return true;
            }
            return true;
        } catch (RuntimeException ignored) {
            cancel();
            return true;
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) { cancel(); }

    @Override
    public void onViewAttachedToWindow(View view) { }
}
