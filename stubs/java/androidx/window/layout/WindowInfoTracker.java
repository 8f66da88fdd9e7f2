// Stand-in for androidx.window (not served here), for a device that reports no folds: every
// window's layout has no display features.
package androidx.window.layout;

import android.content.Context;

import java.util.Collections;

public final class WindowInfoTracker {
    private WindowInfoTracker() {
    }

    public static WindowInfoTracker getOrCreate(Context context) {
        return new WindowInfoTracker();
    }

    public WindowLayoutInfo currentLayout() {
        return new WindowLayoutInfo(Collections.emptyList());
    }
}
