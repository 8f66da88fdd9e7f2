/*
 * Turns the display's folding features into keyboard layout measurements. After attach registers
 * the listener, accept sorts each layout report into vertical folds, vertical barriers (separating
 * or fully occluding) and the lowest horizontal barrier. It stores them, requests layout and runs
 * the callback only when they differ from what is held. The query methods map these window-space
 * rects into panel coordinates to cap the lower pane's height, choose a horizontal pane or place a
 * central gap. The static overloads take explicit geometry, and compactRows works from the
 * configuration alone.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

final class FoldKeyboardWindow implements Consumer<WindowLayoutInfo> {
    private final View panel;
    private final Runnable changed;
    /**
     * Scratch buffer that getLocationInWindow fills with the panel's window x and y on each query.
     */
    private final int[] origin = new int[2];
    private WindowInfoTrackerCallbackAdapter tracker;
    private List<Rect> verticalFolds = Collections.emptyList();
    private List<Rect> verticalBarriers = Collections.emptyList();
    private Rect horizontalFold;

    FoldKeyboardWindow(View panel, Runnable changed) {
        this.panel = panel;
        this.changed = changed;
    }

    void attach(Context context) {
        // Below API 30 nothing registers, so the lists stay empty and every query returns its
        // default. A second call while attached is ignored.
        if (Build.VERSION.SDK_INT < 30 || tracker != null) return;
        tracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(context));
        tracker.addWindowLayoutInfoListener(context, context.getMainExecutor(), this);
    }

    void detach() {
        if (tracker != null) tracker.removeWindowLayoutInfoListener(this);
        tracker = null;
        // Clearing the lists sends later queries back to their defaults.
        verticalFolds = verticalBarriers = Collections.emptyList();
        horizontalFold = null;
    }

    @Override public void accept(WindowLayoutInfo info) {
        // Reports arriving after detach, or while the panel is off-window, are dropped.
        if (tracker == null || !panel.isAttachedToWindow()) return;
        List<Rect> verticalFolds = new ArrayList<>();
        List<Rect> verticalBarriers = new ArrayList<>();
        Rect horizontalFold = null;
        for (DisplayFeature feature : info.getDisplayFeatures()) {
            if (!(feature instanceof FoldingFeature)) continue;
            FoldingFeature fold = (FoldingFeature) feature;
            boolean barrier = fold.isSeparating()
                    || fold.getOcclusionType() == FoldingFeature.OcclusionType.FULL;
            Rect bounds = fold.getBounds();
            if (fold.getOrientation() == FoldingFeature.Orientation.VERTICAL) {
                // Bounds equal to one already listed are kept once.
                if (!verticalFolds.contains(bounds)) verticalFolds.add(bounds);
                if (barrier && !verticalBarriers.contains(bounds)) {
                    verticalBarriers.add(bounds);
                }
                continue;
            }
            // Horizontal folds count only as barriers. Of those, the one with the largest bottom,
            // which is the lowest on screen, wins.
            if (!barrier) continue;
            if (horizontalFold == null || bounds.bottom > horizontalFold.bottom) {
                horizontalFold = bounds;
            }
        }
        Comparator<Rect> byLeft = Comparator.comparingInt(r -> r.left);
        verticalFolds.sort(byLeft);
        verticalBarriers.sort(byLeft);
        // Both lists are sorted, so a repeated report with the same geometry causes no relayout or
        // callback.
        if (this.verticalFolds.equals(verticalFolds)
                && this.verticalBarriers.equals(verticalBarriers)
                && Objects.equals(this.horizontalFold, horizontalFold)) {
            return;
        }
        this.verticalFolds = verticalFolds;
        this.verticalBarriers = verticalBarriers;
        this.horizontalFold = horizontalFold;
        panel.requestLayout();
        changed.run();
    }

    boolean reportsFold() {
        return !verticalFolds.isEmpty() || horizontalFold != null;
    }

    int lowerPaneHeightDp(int defaultDp) {
        if (horizontalFold == null
                || !panel.isAttachedToWindow()
                || Build.VERSION.SDK_INT < 30) {
            return defaultDp;
        }
        WindowManager windowManager = panel.getContext().getSystemService(WindowManager.class);
        if (windowManager == null) return defaultDp;
        panel.getLocationInWindow(origin);
        // A fold that does not overlap the panel's horizontal extent leaves the default height.
        if (horizontalFold.right <= origin[0]
                || horizontalFold.left >= origin[0] + panel.getWidth()) {
            return defaultDp;
        }
        // Before the first layout the height is 0, so the window's bottom stands in for the
        // panel's bottom.
        int bottom = panel.getHeight() > 0 ? origin[1] + panel.getHeight()
                : windowManager.getCurrentWindowMetrics().getBounds().height();
        // Example: bottom 2000 px, fold bottom 1200 px and density 2.5 give 800 px, which is 320
        // dp. The result is 280 for a default of 280, and 320 for a default of 400.
        int lower = bottom - horizontalFold.bottom;
        if (lower <= 0) return defaultDp;
        return Math.min(defaultDp,
                Math.max(1, (int) (lower / panel.getResources().getDisplayMetrics().density)));
    }

    void visiblePane(int width, String side, Rect out) {
        // Only the horizontal extent matters, so the height is set to 1 and the default is the
        // full width.
        out.set(0, 0, width, 1);
        if (verticalBarriers.isEmpty() || !panel.isAttachedToWindow()) return;
        panel.getLocationInWindow(origin);
        visiblePane(width, origin[0], origin[1], panel.getHeight(),
                verticalBarriers, side, out);
    }

    static void visiblePane(int width, int originX, int originY, int height,
            List<Rect> barriers, String side, Rect out) {
        out.set(0, 0, width, 1);
        int cursor = 0, bestLeft = 0, bestRight = 0;
        for (Rect fold : barriers) {
            if (!intersectsKeyboard(fold, width, originX, originY, height)) continue;
            int left = fold.left - originX;
            // The "left" side ends the pane at the first crossing barrier.
            if ("left".equals(side)) {
                out.right = left;
                return;
            }
            // Keeps the widest gap found so far. A tie keeps the earlier gap.
            if (left - cursor > bestRight - bestLeft) {
                bestLeft = cursor;
                bestRight = left;
            }
            cursor = Math.max(cursor, fold.right - originX);
        }
        // Example: width 1000 with one barrier at 400..420 makes 0..400 the best gap and sets
        // cursor to 420. Since 580 > 400, the result is 420..1000.
        if ("right".equals(side) || width - cursor > bestRight - bestLeft) {
            out.left = cursor;
        } else {
            out.set(bestLeft, 0, bestRight, 1);
        }
    }

    private static boolean intersectsKeyboard(Rect fold, int width, int originX, int originY, int height) {
        // A fold must lie strictly inside the span, so one touching an edge is skipped. A height
        // of 0 or less skips the vertical test.
        return fold.left > originX && fold.right < originX + width
                && (height <= 0 || fold.bottom > originY && fold.top < originY + height);
    }

    /**
     * Gathers one span from the leftmost crossing fold's left edge to the rightmost one's right
     * edge, for the keys' span, which begins start pixels into the panel.
     */
    void thumbGap(int start, int width, int height, float density, int rows, Rect out) {
        panel.getLocationInWindow(origin);
        // Shifting the origin by start makes fold edges relative to the keys' span rather than the
        // panel.
        origin[0] += start;
        int folds = 0;
        // Starting values let min and max narrow. If no fold crosses, folds stays 0 and they go
        // unused.
        int left = width;
        int right = 0;
        for (Rect fold : verticalFolds) {
            if (!intersectsKeyboard(fold, width, origin[0], origin[1], panel.getHeight())) continue;
            left = Math.min(left, fold.left - origin[0]);
            right = Math.max(right, fold.right - origin[0]);
            folds++;
        }
        thumbGap(width, height, density, rows, folds, left, right, out);
    }

    static void thumbGap(int width, int height, float density, int rows, int folds,
            int foldLeft, int foldRight, Rect out) {
        out.setEmpty();
        // Gives empty when there are neither rows nor folds, when height is under 480, or when
        // width is under 600 dp (two or more folds or rows) or otherwise under 760 dp.
        if ((rows == 0 && folds == 0) || height < 480
                || width < (folds >= 2 || rows >= 2 ? 600 : 760) * density) {
            return;
        }
        // Example: density 2 and width 2000 give min(640, 944) = 640, so the gap is 640..1360. A
        // fold at 980..1020 with 16 px clearance leaves it unchanged.
        int lane = Math.round(Math.min(320f * density, (width - 56f * density) / 2f));
        // With two or more rows and no fold, each side keeps at most a third of the width.
        if (rows >= 2 && folds == 0) lane = Math.min(lane, width / 3);
        int left = lane;
        int right = width - lane;
        if (folds > 0) {
            int clearance = Math.round(8f * density);
            left = Math.min(left, foldLeft - clearance);
            right = Math.max(right, foldRight + clearance);
        }
        // Both outer sides must keep at least 180 dp or no gap is set. In the example, 640 ≥ 360
        // passes.
        if (Math.min(left, width - right) >= 180f * density) out.set(left, 0, right, 1);
    }

    static boolean compactRows(Configuration configuration, int systemHeightDp, boolean known) {
        // Without a known system height, landscape alone decides.
        if (!known) return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        return compactRows(configuration, systemHeightDp);
    }

    static boolean compactRows(Configuration configuration, int systemHeightDp) {
        if (systemHeightDp < configuration.screenHeightDp && systemHeightDp < 480) return true;
        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) return false;
        // In landscape, unknown dimensions count as compact.
        if (configuration.screenWidthDp <= 0 || systemHeightDp <= 0) return true;
        // Example: width 800 and height 500 pass the 480 test but fail the 600 test and 800 ≤ 625,
        // so the result is compact.
        return !(systemHeightDp >= 480
                && (systemHeightDp >= 600
                || configuration.screenWidthDp <= systemHeightDp * 1.25f));
    }
}
