/*
 * Keeps the latest touch and action state of the keyboard for diagnostics and renders it as one
 * line of key=value text. touch() and action() record nothing unless DiagnosticLog is collecting.
 * Times are uptime milliseconds, and -1 means never recorded.
 */
package com.soldalia.ime;

import android.os.SystemClock;
import android.view.MotionEvent;

final class ImeInteractionTrace {
    private long touchAt = -1L;
    private long downAt = -1L;
    private long actionAt = -1L;
    private String action = "none";
    private int touchAction = -1;
    private int pointers;
    private int maxDispatchDelay;
    private boolean touching;

    void touch(MotionEvent event) {
        if (!DiagnosticLog.isCollecting()) {
            return;
        }
        touchAt = SystemClock.uptimeMillis();
        touchAction = event.getActionMasked();
        pointers = event.getPointerCount();
        // A new gesture resets the worst dispatch delay and restarts the duration clock.
        if (touchAction == MotionEvent.ACTION_DOWN) {
            downAt = touchAt;
            maxDispatchDelay = 0;
            touching = true;
        }
        // Delay is the time from the event's own timestamp to its handling, clamped at zero. An
        // event stamped 1000 and handled at 1012 gives 12.
        maxDispatchDelay = Math.max(maxDispatchDelay,
                (int) Math.max(0L, touchAt - event.getEventTime()));
        if (touchAction == MotionEvent.ACTION_UP
                || touchAction == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
    }

    void action(String value) {
        if (DiagnosticLog.isCollecting()) {
            action = value;
            actionAt = SystemClock.uptimeMillis();
        }
    }

    String snapshot() {
        long now = SystemClock.uptimeMillis();
        return "lastAction=" + action
                + " actionAge=" + age(now, actionAt)
                + " touchAction=" + touchAction
                + " touchAge=" + age(now, touchAt)
                + " touchDuration=" + (downAt < 0L ? -1L : Math.max(0L, touchAt - downAt))
                + " touching=" + touching
                + " pointers=" + pointers
                + " touchQueueMax=" + maxDispatchDelay;
    }

    private static long age(long now, long timestamp) {
        return timestamp < 0L ? -1L : Math.max(0L, now - timestamp);
    }
}
