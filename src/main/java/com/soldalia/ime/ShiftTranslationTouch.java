/*
 * Touch handler for a key that separates a tap from a long press. ACTION_DOWN presses the key and
 * schedules a long click after OneHandGesture.holdDelay(event). Moving past the touch slop drops
 * both the tap and the long press. ACTION_UP clicks only if the gesture was still active and no
 * long click consumed it. Detaching from the window cancels the pending callback and the pressed
 * state.
 */
package com.soldalia.ime;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class ShiftTranslationTouch implements View.OnTouchListener, View.OnAttachStateChangeListener {
    private final View key;
    private final Runnable hold = this::longPress;
    /**
     * True from ACTION_DOWN until the finger leaves the slop area or the gesture ends; both the
     * long press and the tap require it.
     */
    private boolean active;
    /**
     * Holds the result of performLongClick. If the long click returns false, the release still
     * produces a click.
     */
    private boolean handled;
    private float x;
    private float y;

    ShiftTranslationTouch(View key) {
        this.key = key;
        key.addOnAttachStateChangeListener(this);
    }

    private void longPress() {
        if (active) handled = key.performLongClick();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                active = true;
                handled = false;
                x = event.getX();
                y = event.getY();
                key.setPressed(true);
                // Returning true for every action consumes the whole gesture, so this listener
                // alone decides whether the key clicks or long-clicks.
                key.postDelayed(hold, OneHandGesture.holdDelay(event));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - x) > ViewConfiguration.get(key.getContext()).getScaledTouchSlop()
                        || Math.abs(event.getY() - y) > ViewConfiguration.get(key.getContext()).getScaledTouchSlop()) {
                    // The key stays visually pressed until ACTION_UP or ACTION_CANCEL, but it will
                    // neither click nor long-click.
                    active = false;
                    key.removeCallbacks(hold);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return true;
            case MotionEvent.ACTION_UP:
                // Captured before cancel() clears active. For example, if the hold fired and
                // performLongClick returned true, handled is true and no click follows.
                boolean clicked = active && !handled;
                cancel();
                if (clicked) key.performClick();
                return true;
            default:
                return true;
        }
    }

    private void cancel() {
        active = false;
        key.removeCallbacks(hold);
        key.setPressed(false);
    }

    @Override
    public void onViewAttachedToWindow(View view) {}

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Stops the delayed runnable from firing on a view that is no longer attached.
        cancel();
    }
}
