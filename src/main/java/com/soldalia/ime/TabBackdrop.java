package com.soldalia.ime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * Draws the real tab behind a frosted panel. {@link #shaderFor(View)} expresses the backdrop
 * in the panel's own coordinates, sampling the tab — blurred — where it sits behind the panel.
 * The blur runs on the CPU, once per change of the captured content rather than once per frame.
 */
final class TabBackdrop extends ScrollView {
    private final int baseColor;
    private final int[] backdropLocation = new int[2];
    private final int[] panelLocation = new int[2];
    private final Matrix toPanel = new Matrix();

    private final int sampleStep;
    private final int margin;

    private Bitmap strip;
    private Canvas capture;
    private BitmapShader shader;
    private int[] pixels;
    private int[] scratch;
    private int capturedX, capturedY;
    private boolean dirty = true;
    private boolean capturing;
    private View overlay;

    TabBackdrop(Context context, int baseColor) {
        super(context);
        this.baseColor = baseColor;
        float density = getResources().getDisplayMetrics().density;
        // Everything this backdrop shows is blurred, so the capture is downsampled: at two
        // dp per pixel it is a quarter the work and the blur keeps enough pixels to count.
        sampleStep = Math.max(1, Math.round(2f * density));
        // Blur reads across the edges, so the capture overflows the panel by enough to keep
        // replicated-edge artefacts out of the visible area.
        margin = Math.round(16f * density);
        // Inverse of the capture transform in shaderFor(). The canvas maps a panel point p to (p +
        // margin) / sampleStep, and this matrix maps a bitmap pixel b back to b * sampleStep -
        // margin.
        toPanel.setScale(sampleStep, sampleStep);
        toPanel.postTranslate(-margin, -margin);
    }

    /** The view that consumes this backdrop; it is invalidated whenever the backdrop changes. */
    void setOverlay(View child) {
        overlay = child;
        // Sets dirty directly instead of going through invalidateBackdrop(), so a new overlay
        // always forces a fresh capture.
        dirty = true;
        if (child != null) child.invalidate();
    }

    void invalidateBackdrop() {
        // Ignore invalidations while capturing: the draw() below paints this very subtree.
        if (dirty || capturing) return;
        // Once dirty is set, further calls return early until shaderFor() clears it, so the
        // overlay is invalidated once per capture.
        dirty = true;
        if (overlay != null) overlay.invalidate();
    }

    // Invalidation anywhere in the hierarchy changes the captured content even though no
    // local dirty flag fires. Subscribe explicitly.
    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        invalidateBackdrop();
    }

    /**
     * Hooked as well, so an invalidation from either path marks the backdrop dirty. A repeat costs
     * only the dirty check.
     */
    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirtyBounds) {
        invalidateBackdrop();
        return super.invalidateChildInParent(location, dirtyBounds);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        invalidateBackdrop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        invalidateBackdrop();
    }

    /**
     * The blurred tab as drawn behind {@code who}, in {@code who}'s coordinates, or null when
     * there is nothing to capture. The bitmap behind it is owned by this backdrop and reused.
     */
    BitmapShader shaderFor(View who) {
        // This view's first child is the tab content.
        View tab = getChildAt(0);
        if (tab == null || tab.getWidth() == 0 || who.getHeight() == 0 || who.getWidth() == 0)
            return null;
        // The capture covers the panel plus a margin on each side, downsampled by sampleStep.
        int cw = (who.getWidth() + margin * 2 + sampleStep - 1) / sampleStep;
        int ch = (who.getHeight() + margin * 2 + sampleStep - 1) / sampleStep;
        // The strip and both int buffers are reallocated only when the size changes. The content
        // then has to be captured again.
        if (strip == null || strip.getWidth() != cw || strip.getHeight() != ch) {
            strip = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
            capture = new Canvas(strip);
            pixels = new int[cw * ch];
            scratch = new int[cw * ch];
            dirty = true;
        }
        getLocationInWindow(backdropLocation);
        who.getLocationInWindow(panelLocation);
        // window space is the only frame two different views share
        int ox = backdropLocation[0] - panelLocation[0];
        int oy = backdropLocation[1] - panelLocation[1];
        // the tab content's frame within our viewport, in the panel's coordinates
        int cx = tab.getLeft() + ox - getScrollX();
        int cy = tab.getTop() + oy - getScrollY();
        // A recapture also happens when the tab has moved relative to the panel, for example after
        // a scroll, even with no invalidation.
        if (dirty || cx != capturedX || cy != capturedY) {
            // The finally block clears capturing even if draw() throws. Otherwise every later
            // invalidation would be ignored.
            capturing = true;
            int save = capture.save();
            try {
                // Fills the margin, and any area the tab does not cover, with baseColor so that no
                // pixels from the previous capture show through.
                strip.eraseColor(baseColor);
                capture.scale(1f / sampleStep, 1f / sampleStep);
                capture.translate(margin, margin);
                // Clip to this viewport before drawing the content at its scrolled offset.
                capture.clipRect(ox, oy, ox + getWidth(), oy + getHeight());
                capture.translate(cx, cy);
                tab.draw(capture);
            } finally {
                capture.restoreToCount(save);
                capturing = false;
            }
            strip.getPixels(pixels, 0, cw, 0, 0, cw, ch);
            SettingsGlass.Glass.boxBlur(pixels, scratch, cw, ch, 2, 2);
            strip.setPixels(pixels, 0, cw, 0, 0, cw, ch);
            shader = new BitmapShader(strip, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(toPanel);
            // Linear filtering smooths the upscaled capture.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                shader.setFilterMode(BitmapShader.FILTER_MODE_LINEAR);
            // Remembering the offset lets the next call reuse the cached shader when nothing has
            // moved.
            capturedX = cx;
            capturedY = cy;
            dirty = false;
        }
        return shader;
    }
}
