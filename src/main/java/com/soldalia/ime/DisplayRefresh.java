/*
 * Works with the display a window sits on. It can ask that display for its fastest refresh mode at
 * the current resolution, describe the display's modes as a log string, and stop the system from
 * force-darkening the window. prefer and describe both find the display through display().
 * display() and prefer swallow runtime failures, so a missing display leaves the window unchanged.
 */
package com.soldalia.ime;

import android.os.Build;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

final class DisplayRefresh {
    private DisplayRefresh() {
    }

    /**
     * API 30 and later take the display from the window's context, and older releases use the
     * window manager's default display. Any runtime failure yields null, which callers treat as no
     * display.
     */
    static Display display(Window window) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? window.getContext().getDisplay()
                    : window.getWindowManager().getDefaultDisplay();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static void prefer(Window window) {
        if (window == null) {
            return;
        }
        try {
            Display display = display(window);
            if (display == null) {
                return;
            }
            Display.Mode current = display.getMode();
            Display.Mode target = current;
            // Only modes with the current physical size compete, and each must beat the best so
            // far by more than 0.5 Hz. So of 90 and 90.3, whichever comes first is kept, and the
            // current mode stays when none is faster.
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()
                        && mode.getRefreshRate() > target.getRefreshRate() + 0.5f) {
                    target = mode;
                }
            }
            WindowManager.LayoutParams layout = window.getAttributes();
            // Attributes are written back only on a change, so repeated calls do not trigger a
            // window update.
            if (layout.preferredDisplayModeId != target.getModeId()) {
                layout.preferredDisplayModeId = target.getModeId();
                window.setAttributes(layout);
            }
        } catch (RuntimeException ignored) {
            // Mode preference is best-effort.
        }
    }

    static void noForceDark(Window window) {
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.getDecorView().setForceDarkAllowed(false);
        }
    }

    /**
     * e.g. "refresh_hz=120 mode=2 preferred_mode=2 modes=1:1080x2400@60,2:1080x2400@120", with
     * rates rounded to whole hertz. A null window returns before getAttributes is reached.
     */
    static String describe(Window window) {
        Display display = window == null ? null : display(window);
        if (display == null) {
            return "display=unavailable";
        }
        StringBuilder modes = new StringBuilder();
        for (Display.Mode mode : display.getSupportedModes()) {
            if (modes.length() > 0) {
                modes.append(',');
            }
            modes.append(mode.getModeId())
                    .append(':').append(mode.getPhysicalWidth())
                    .append('x').append(mode.getPhysicalHeight())
                    .append('@').append(Math.round(mode.getRefreshRate()));
        }
        return "refresh_hz=" + Math.round(display.getRefreshRate())
                + " mode=" + display.getMode().getModeId()
                + " preferred_mode=" + window.getAttributes().preferredDisplayModeId
                + " modes=" + modes;
    }
}
