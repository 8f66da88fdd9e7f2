/*
 * A View that draws handwriting ink: committed strokes from a list supplied by the caller, which
 * it only reads, plus the stroke being written, captured from one pointer into a flat x,y buffer
 * and handed to Listener.strokeFinished on lift. Committed strokes become smoothed Paths cached by
 * array identity in syncCachedPaths, which onDraw runs first. After a stroke ends, a delayed
 * runnable starts an idle fade that dims committed ink toward IDLE_MIN_ALPHA_FRACTION of its
 * alpha. When the list empties or fadeOutCurrentInk runs, the cached ink moves into FadingInk
 * layers that fade out by themselves. Animation posts one frame at a time while any fade is
 * unfinished.
 */
package com.soldalia.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 手写画板：绘制笔画预览，收笔时回调，空闲后逐渐淡化墨迹。 */
final class HandwritingPad extends View {
    static final long IDLE_FADE_DELAY_MS = 900L;
    static final long IDLE_FADE_DURATION_MS = 1100L;
    static final long CLEAR_FADE_DURATION_MS = 320L;
    private static final float IDLE_MIN_ALPHA_FRACTION = 0.28f;

    /**
     * onTouchEvent calls strokeStarted on first touch, strokeFinished with a copy of the finished
     * stroke's points, and strokeCancelled when the gesture is cancelled.
     */
    interface Listener {
        void strokeStarted();

        void strokeFinished(float[] strokePoints);

        default void strokeCancelled() {
        }
    }

    /**
     * Changes to this list are detected on each draw by comparing array references.
     */
    private final List<float[]> strokes;
    private final Listener listener;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float minStep;
    private final int baseAlpha;
    /**
     * Parallel to cachedRefs: index i holds the Path for the stroke array at index i, or null for
     * a single-point stroke, which is drawn as a dot.
     */
    private final List<Path> cachedPaths = new ArrayList<>();
    private final List<float[]> cachedRefs = new ArrayList<>();
    private final List<FadingInk> fadingLayers = new ArrayList<>();

    private final Path currentPath = new Path();
    /**
     * Holds the active stroke as x,y pairs, of which currentSize floats are valid; it doubles when
     * full and is reused across strokes.
     */
    private float[] current = new float[128];
    private int currentSize;
    private boolean writing;
    /**
     * Only this pointer feeds the active stroke.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Negative means no idle fade is running; otherwise the uptime at which it began.
     */
    private long idleFadeStartMs = -1L;
    /**
     * Keeps at most one fadeFrame posted at a time.
     */
    private boolean frameScheduled;

    /**
     * Held in a field so removeCallbacks cancels the same instance that was posted.
     */
    private final Runnable startIdleFade = this::beginIdleFade;
    /**
     * The flag is cleared before invalidating so onDraw can post the next frame.
     */
    private final Runnable fadeFrame = () -> {
        frameScheduled = false;
        invalidate();
    };

    HandwritingPad(Context context, List<float[]> strokes, int inkColor, float strokeWidth,
                   Listener listener) {
        super(context);
        this.strokes = strokes;
        this.listener = listener;
        baseAlpha = Color.alpha(inkColor);
        ink.setColor(inkColor);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(strokeWidth);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        // Points closer than this to the previous one are dropped; a stroke width of 10 px gives
        // 3.5 px.
        minStep = strokeWidth * 0.35f;
        setContentDescription("手写区");
    }

    /**
     * Runs once the idle delay elapses; does nothing if a new stroke has begun or there is nothing
     * to dim.
     */
    private void beginIdleFade() {
        if (writing || strokes.isEmpty()) {
            return;
        }
        idleFadeStartMs = SystemClock.uptimeMillis();
        scheduleFrame();
        invalidate();
    }

    private void cancelIdleFade() {
        removeCallbacks(startIdleFade);
        idleFadeStartMs = -1L;
    }

    private void scheduleIdleFade() {
        // Restarting the timer makes the fade wait IDLE_FADE_DELAY_MS after the latest stroke;
        // nothing is posted while detached.
        cancelIdleFade();
        if (strokes.isEmpty() || !isAttachedToWindow()) {
            return;
        }
        postDelayed(startIdleFade, IDLE_FADE_DELAY_MS);
    }

    private void scheduleFrame() {
        if (frameScheduled || !isAttachedToWindow()) {
            return;
        }
        frameScheduled = true;
        postOnAnimation(fadeFrame);
    }

    /**
     * Smoothstep from full alpha down to IDLE_MIN_ALPHA_FRACTION over IDLE_FADE_DURATION_MS: with
     * baseAlpha 255, halfway gives multiplier 0.64 and alpha 163, and the end gives 71. While
     * writing, or with no fade running, the result is baseAlpha.
     */
    private int activeInkAlphaAt(long now) {
        if (writing || idleFadeStartMs < 0L) {
            return baseAlpha;
        }
        float progress = Math.max(0f, Math.min(1f,
                (now - idleFadeStartMs) / (float) IDLE_FADE_DURATION_MS));
        float smooth = progress * progress * (3f - 2f * progress);
        float multiplier = 1f - smooth * (1f - IDLE_MIN_ALPHA_FRACTION);
        return Math.max(0, Math.min(baseAlpha, Math.round(baseAlpha * multiplier)));
    }

    int activeInkAlpha() {
        return activeInkAlphaAt(SystemClock.uptimeMillis());
    }

    int fadingLayerCount() {
        return fadingLayers.size();
    }

    int fadingAlphaAt(int index) {
        if (index < 0 || index >= fadingLayers.size()) {
            return 0;
        }
        return fadingLayers.get(index).alphaAt(SystemClock.uptimeMillis());
    }

    void fadeOutCurrentInk() {
        // Syncing without a snapshot first brings the caches in line with the list, so the single
        // snapshot below covers every stroke. The list itself is untouched, so strokes still in it
        // are rebuilt and shown on the next onDraw.
        syncCachedPaths(false);
        snapshotCachedInkToFade();
        cachedPaths.clear();
        cachedRefs.clear();
        cancelIdleFade();
        invalidate();
    }

    /**
     * Drops all ink, the unfinished stroke and the fading layers at once, without calling the
     * listener.
     */
    void clearInkImmediately() {
        cancelIdleFade();
        removeCallbacks(fadeFrame);
        frameScheduled = false;
        writing = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        currentSize = 0;
        currentPath.reset();
        cachedPaths.clear();
        cachedRefs.clear();
        fadingLayers.clear();
        invalidate();
    }

    /**
     * Freezes the cached paths and single-point dots at the current, possibly idle-dimmed, alpha
     * into one layer lasting CLEAR_FADE_DURATION_MS; nothing is added when that alpha is already
     * 0.
     */
    private void snapshotCachedInkToFade() {
        if (cachedPaths.isEmpty()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        int alpha = activeInkAlphaAt(now);
        if (alpha <= 0) {
            return;
        }
        List<Path> paths = new ArrayList<>();
        List<float[]> dots = new ArrayList<>();
        for (int i = 0; i < cachedPaths.size(); i++) {
            Path path = cachedPaths.get(i);
            if (path != null) {
                paths.add(path);
                continue;
            }
            float[] stroke = cachedRefs.get(i);
            if (stroke != null && stroke.length >= 2) {
                dots.add(new float[]{stroke[0], stroke[1]});
            }
        }
        if (paths.isEmpty() && dots.isEmpty()) {
            return;
        }
        fadingLayers.add(new FadingInk(paths, dots, now, CLEAR_FADE_DURATION_MS, alpha));
        scheduleFrame();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Layers are dropped here because scheduleFrame posts no frames while detached.
        cancelIdleFade();
        removeCallbacks(fadeFrame);
        frameScheduled = false;
        fadingLayers.clear();
        super.onDetachedFromWindow();
    }

    /**
     * Extends the live preview with midpoint smoothing: points (0,0), (10,0), (20,10) give
     * moveTo(0,0), lineTo(5,0), quadTo(10,0,15,5), so the preview stops half a segment short of
     * the latest point.
     */
    private void add(float x, float y) {
        // The first point of a stroke is always kept; only later ones pass through the minStep
        // check.
        if (currentSize >= 2) {
            float dx = x - current[currentSize - 2];
            float dy = y - current[currentSize - 1];
            if (dx * dx + dy * dy < minStep * minStep) {
                return;
            }
        }
        if (currentSize + 2 > current.length) {
            current = Arrays.copyOf(current, current.length * 2);
        }
        if (currentSize == 0) {
            currentPath.reset();
            currentPath.moveTo(x, y);
        } else if (currentSize == 2) {
            currentPath.lineTo((current[0] + x) / 2f, (current[1] + y) / 2f);
        } else {
            float fromX = current[currentSize - 2];
            float fromY = current[currentSize - 1];
            currentPath.quadTo(fromX, fromY, (fromX + x) / 2f, (fromY + y) / 2f);
        }
        current[currentSize++] = x;
        current[currentSize++] = y;
    }

    private void finishActiveStroke(float x, float y) {
        add(x, y);
        writing = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        // At least one pair is copied, and the listener gets its own array while current is reused
        // for the next stroke.
        float[] strokePoints = Arrays.copyOf(current, Math.max(2, currentSize));
        currentSize = 0;
        currentPath.reset();
        listener.strokeFinished(strokePoints);
        // Runs after the listener, so a stroke it has just added to the list counts when
        // scheduleIdleFade checks for an empty list.
        scheduleIdleFade();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action returns true, so this view keeps receiving the rest of the gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps ancestor views from intercepting the rest of this gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                cancelIdleFade();
                writing = true;
                activePointerId = event.getPointerId(0);
                currentSize = 0;
                currentPath.reset();
                add(event.getX(0), event.getY(0));
                listener.strokeStarted();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!writing) {
                    return true;
                }
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    return true;
                }
                // Historical samples batched into this event are added first, so fast strokes keep
                // their intermediate points.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    add(event.getHistoricalX(pointerIndex, i), event.getHistoricalY(pointerIndex, i));
                }
                add(event.getX(pointerIndex), event.getY(pointerIndex));
                invalidate();
                return true;
            }
            // Additional fingers never start a stroke.
            case MotionEvent.ACTION_POINTER_DOWN:
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (!writing) {
                    return true;
                }
                int upIndex = event.getActionIndex();
                // Only lifting the tracked finger ends the stroke; lifting any other finger is
                // ignored.
                if (event.getPointerId(upIndex) == activePointerId) {
                    finishActiveStroke(event.getX(upIndex), event.getY(upIndex));
                }
                return true;
            case MotionEvent.ACTION_UP: {
                if (!writing) {
                    return true;
                }
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    // If the tracked pointer is not in this event, the position of the pointer
                    // being lifted is used.
                    pointerIndex = event.getActionIndex();
                }
                finishActiveStroke(event.getX(pointerIndex), event.getY(pointerIndex));
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // The unfinished stroke is discarded without reporting its points.
                writing = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                currentSize = 0;
                currentPath.reset();
                listener.strokeCancelled();
                scheduleIdleFade();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /** 折线 → 平滑路径：逐点二次贝塞尔以原点为控制点，段间取中点对齐。 */
    private static Path buildPath(float[] stroke, int size) {
        Path path = new Path();
        if (size < 2) {
            return path;
        }
        path.moveTo(stroke[0], stroke[1]);
        int i = 2;
        // Three points (size 6) give moveTo p0, quadTo(p1, midpoint of p1 and p2), lineTo p2; with
        // two points the loop is skipped and the result is a straight line.
        for (; i + 3 < size; i += 2) {
            float cx = stroke[i];
            float cy = stroke[i + 1];
            path.quadTo(cx, cy, (cx + stroke[i + 2]) / 2f, (cy + stroke[i + 3]) / 2f);
        }
        path.lineTo(stroke[size - 2], stroke[size - 1]);
        return path;
    }

    /**
     * An empty list clears the caches, first snapshotting them into a fading layer when asked. A
     * shorter list, or any changed array at a cached index, rebuilds everything; otherwise only
     * new trailing strokes get paths. With caches for [A,B], the list [A,B,C] builds only C, while
     * [A,D] rebuilds both.
     */
    private void syncCachedPaths(boolean fadeOutOldStrokesOnClear) {
        int n = strokes.size();
        if (n == 0) {
            if (!cachedRefs.isEmpty()) {
                if (fadeOutOldStrokesOnClear) {
                    snapshotCachedInkToFade();
                }
                cachedPaths.clear();
                cachedRefs.clear();
            }
            // With no strokes left there is nothing to dim, so any pending idle fade is dropped.
            cancelIdleFade();
            return;
        }
        if (cachedRefs.size() > n) {
            cachedPaths.clear();
            cachedRefs.clear();
        } else {
            for (int i = 0; i < cachedRefs.size(); i++) {
                if (cachedRefs.get(i) != strokes.get(i)) {
                    cachedPaths.clear();
                    cachedRefs.clear();
                    break;
                }
            }
        }
        for (int j = cachedRefs.size(); j < n; j++) {
            float[] stroke = strokes.get(j);
            cachedRefs.add(stroke);
            // Arrays holding at most one point get a null path and are drawn as dots.
            cachedPaths.add(stroke.length <= 2 ? null : buildPath(stroke, stroke.length));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        syncCachedPaths(true);
        long now = SystemClock.uptimeMillis();
        boolean needFrame = false;

        if (!fadingLayers.isEmpty()) {
            // Walking backward lets finished layers be removed without skipping any.
            for (int layerIndex = fadingLayers.size() - 1; layerIndex >= 0; layerIndex--) {
                FadingInk layer = fadingLayers.get(layerIndex);
                int fadingAlpha = layer.alphaAt(now);
                if (fadingAlpha > 0) {
                    ink.setAlpha(fadingAlpha);
                    for (int i = 0; i < layer.paths.size(); i++) {
                        canvas.drawPath(layer.paths.get(i), ink);
                    }
                    for (int i = 0; i < layer.dots.size(); i++) {
                        float[] dot = layer.dots.get(i);
                        canvas.drawPoint(dot[0], dot[1], ink);
                    }
                }
                if (layer.finished(now)) {
                    fadingLayers.remove(layerIndex);
                } else {
                    // Any unfinished layer, or a running idle fade, requests another frame; once
                    // all are done no further frames are posted.
                    needFrame = true;
                }
            }
        }

        if (!cachedPaths.isEmpty()) {
            ink.setAlpha(activeInkAlphaAt(now));
            for (int i = 0; i < cachedPaths.size(); i++) {
                Path path = cachedPaths.get(i);
                if (path != null) {
                    canvas.drawPath(path, ink);
                } else {
                    // Relies on cachedPaths indices matching the list, which syncCachedPaths at
                    // the top of onDraw ensures.
                    float[] stroke = strokes.get(i);
                    if (stroke.length >= 2) {
                        canvas.drawPoint(stroke[0], stroke[1], ink);
                    }
                }
            }
            if (!writing && idleFadeStartMs >= 0L
                    && now - idleFadeStartMs < IDLE_FADE_DURATION_MS) {
                needFrame = true;
            }
        }

        if (writing && currentSize >= 2) {
            ink.setAlpha(baseAlpha);
            if (currentSize == 2) {
                // With one point the preview path holds only a moveTo, so a dot is drawn instead.
                canvas.drawPoint(current[0], current[1], ink);
            } else {
                canvas.drawPath(currentPath, ink);
            }
        }

        // Restores the paint's alpha so later draws start from baseAlpha.
        ink.setAlpha(baseAlpha);

        if (needFrame) {
            scheduleFrame();
        }
    }

    /**
     * A frozen snapshot of ink fading from startAlpha to zero over durationMs, kept until onDraw
     * finds it finished.
     */
    private static final class FadingInk {
        final List<Path> paths;
        final List<float[]> dots;
        final long startMs;
        final long durationMs;
        final int startAlpha;

        FadingInk(List<Path> paths, List<float[]> dots, long startMs, long durationMs,
                  int startAlpha) {
            this.paths = paths;
            this.dots = dots;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.startAlpha = startAlpha;
        }

        /**
         * Quadratic ease-out of startAlpha*(1-p)^2: with startAlpha 200 it is 50 at half time and
         * 0 at the end; a non-positive duration gives 0.
         */
        int alphaAt(long now) {
            if (durationMs <= 0L) {
                return 0;
            }
            float progress = Math.max(0f, Math.min(1f, (now - startMs) / (float) durationMs));
            float multiplier = 1f - progress;
            return Math.max(0, Math.min(255, Math.round(startAlpha * multiplier * multiplier)));
        }

        boolean finished(long now) {
            return now - startMs >= durationMs;
        }
    }
}
