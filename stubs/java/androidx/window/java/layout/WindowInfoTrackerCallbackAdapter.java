// Stand-in for androidx.window's Java adapter (not served here), for a device that reports no
// folds: a new listener gets the current layout, which has no display features, once.
package androidx.window.java.layout;

import android.content.Context;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.concurrent.Executor;

public final class WindowInfoTrackerCallbackAdapter {
    private final WindowInfoTracker tracker;

    public WindowInfoTrackerCallbackAdapter(WindowInfoTracker tracker) {
        this.tracker = tracker;
    }

    public void addWindowLayoutInfoListener(Context context, Executor executor,
            Consumer<WindowLayoutInfo> consumer) {
        WindowLayoutInfo info = tracker.currentLayout();
        executor.execute(() -> consumer.accept(info));
    }

    public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer) {
    }
}
