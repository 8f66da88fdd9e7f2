/*
 * A Switch drawn with capsule track and thumb drawables themed by the palette, which accepts only
 * gestures that start inside the track capsule. dispatchTouchEvent decides at ACTION_DOWN whether
 * to track. Events it does not track return false and are left to other views. While tracking, a
 * mostly vertical drag past the touch slop, a second finger, or lifting outside the capsule sends
 * a cancel to the Switch, so the setting stays unchanged.
 */
package com.soldalia.ime;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Switch;

// 开关：胶囊轨道与滑块；只有从轨道内开始的触摸才交给 Switch 处理。
final class SettingsSwitch extends Switch {
    private final CapsuleSwitchDrawable track;
    private final int touchSlop;
    /**
     * Down position; later movement is measured against it for the touch-slop test.
     */
    private float downX, downY;
    private boolean tracking;

    SettingsSwitch(Context context, SettingsPalette palette) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        track = new CapsuleSwitchDrawable(false, palette.dark, density);
        CapsuleSwitchDrawable thumb = new CapsuleSwitchDrawable(true, palette.dark, density);
        // 清除系统着色，颜色由自绘的轨道与滑块负责。
        setThumbTintList(null);
        setTrackTintList(null);
        setThumbDrawable(thumb);
        setTrackDrawable(track);
        setOnTouchListener(thumb::observeTouch);
        setSplitTrack(false);
        // Keeps the switch at least as wide as the capsule track.
        setSwitchMinWidth(track.getIntrinsicWidth());
        // Only the focused state has a drawable, so the switch shows a tint just while it has
        // focus.
        StateListDrawable focused = new StateListDrawable();
        focused.addState(new int[]{android.R.attr.state_focused},
                new ColorDrawable(palette.accentSoft));
        setBackground(focused);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            // A disabled switch or a down outside the capsule leaves the whole gesture untracked
            // until the next down.
            tracking = isEnabled() && track.containsPoint(x, y);
            downX = x;
            downY = y;
        }
        // Returning false does not consume the event; at ACTION_DOWN this lets the gesture go to
        // other views.
        if (!tracking) return false;
        // Example with slop 8: a move of dx 3, dy 20 cancels, while dx 20, dy 10 keeps dragging
        // the thumb.
        float dx = Math.abs(x - downX), dy = Math.abs(y - downY);
        // Cancel before an ancestor consumes the gesture: vertical movement, a second finger
        // or lifting outside the capsule must not toggle the setting.
        if ((action == MotionEvent.ACTION_MOVE && dy > touchSlop && dy > dx)
                || action == MotionEvent.ACTION_POINTER_DOWN
                || (action == MotionEvent.ACTION_UP && !track.containsPoint(x, y))) {
            tracking = false;
            // Lets the parent intercept again, undoing any block the Switch set while it was
            // dragging.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            // A copy of the event turned into a cancel; it is recycled in finally even if dispatch
            // throws.
            MotionEvent cancel = MotionEvent.obtain(event);
            try {
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
            } finally {
                cancel.recycle();
            }
            return true;
        }
        // The gesture is over, so the next event waits for a fresh down.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) tracking = false;
        return super.dispatchTouchEvent(event);
    }
}
