/*
 * Detects, within one touch sequence, a finger that stays within touch slop for HOLD_MS and then
 * moves left by at least 48 dp, mostly horizontally. onTouch must see every event of the sequence
 * and returns true at most once per ACTION_DOWN. A second pointer, a cancel, early movement, or
 * vertical or rightward travel beyond 48 dp ends eligibility until the next down.
 */
package com.soldalia.ime;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** 识别“按住片刻后向左滑动”的手势。 */
final class HoldLeftSwipe {
    static final long HOLD_MS = 200L;

    private final float distance;
    private final float slop;
    private boolean eligible;
    private boolean consumed;
    private float x;
    private float y;
    private long began;

    HoldLeftSwipe(Context context) {
        // 48 dp in pixels; at density 2 that is 96 px.
        distance = context.getResources().getDisplayMetrics().density * 48f;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** @param eligible 本次按下是否允许识别该手势（仅在 ACTION_DOWN 时读取）。 */
    boolean onTouch(MotionEvent event, boolean eligible) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.eligible = eligible;
                consumed = false;
                x = event.getX();
                y = event.getY();
                began = event.getEventTime();
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                this.eligible = false;
                return false;
            default:
                break;
        }
        if (!this.eligible || consumed) {
            return false;
        }
        float dx = event.getX() - x;
        float dy = event.getY() - y;
        long held = event.getEventTime() - began;
        // Moving past the slop before the hold time ends rules the gesture out.
        if (held < HOLD_MS && (Math.abs(dx) > slop || Math.abs(dy) > slop)) {
            this.eligible = false;
            return false;
        }
        if (Math.abs(dy) > distance || dx > distance) {
            this.eligible = false;
            return false;
        }
        if ((event.getActionMasked() == MotionEvent.ACTION_MOVE
                || event.getActionMasked() == MotionEvent.ACTION_UP)
                && held >= HOLD_MS && -dx >= distance && -dx > Math.abs(dy) * 1.5f) {
            consumed = true;
            this.eligible = false;
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            this.eligible = false;
        }
        return false;
    }
}
