// Stand-in for androidx.window (not served here), for a device that reports no folds.
package androidx.window.layout;

import android.graphics.Rect;

public interface DisplayFeature {
    Rect getBounds();
}
