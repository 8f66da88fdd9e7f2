/*
 * Floats a preview view over a key by adding it to the host's overlay, sized and placed above a
 * chosen button, and keeps it in place on every pre-draw pass until dismissed. show() takes the
 * anchor and size, registers attach-state and pre-draw listeners, and repositions at once.
 * position() recomputes the box each frame and dismisses if the anchor no longer qualifies.
 * Detaching the host or the anchor, or calling dismiss(), removes the listeners and the overlay
 * child and repaints the vacated area.
 */
package com.soldalia.ime;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;

final class KeyPreviewLayer implements ViewTreeObserver.OnPreDrawListener,
                                       View.OnAttachStateChangeListener {
    private final ViewGroup host;
    private final View content;
    private final Rect anchorBounds = new Rect();
    private final Rect bounds = new Rect();
    private final Rect dirty = new Rect();
    private ViewTreeObserver observer;
    private Button anchor;
    private int width;
    private int height;
    private int xOffset;
    private int overlap;
    private boolean showing;

    /**
     * Makes the preview take no clicks or focus and keeps accessibility off it.
     */
    KeyPreviewLayer(ViewGroup host, View content) {
        this.host = host;
        this.content = content;
        content.setClickable(false);
        content.setFocusable(false);
        content.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    boolean isShowing() {
        return showing;
    }

    boolean isAnchoredTo(Button button) {
        return showing && anchor == button;
    }

    View contentView() {
        return content;
    }

    /**
     * Returns a copy, so callers cannot change the stored box.
     */
    Rect bounds() {
        return new Rect(bounds);
    }

    void show(Button button, int width, int height, int xOffset, int overlap) {
        // Moves the attach listener to a new anchor so only the current button's detach dismisses
        // the preview.
        if (anchor != button) {
            if (anchor != null) anchor.removeOnAttachStateChangeListener(this);
            anchor = button;
            anchor.addOnAttachStateChangeListener(this);
        }
        this.width = width;
        this.height = height;
        this.xOffset = xOffset;
        this.overlap = overlap;
        if (!validAnchor()) {
            dismiss();
            return;
        }
        // Overlay, listeners and observer are set up once per showing period and undone together
        // in dismiss().
        if (!showing) {
            showing = true;
            host.getOverlay().add(content);
            host.addOnAttachStateChangeListener(this);
            // The observer is kept because the host may return a different one later, and removal
            // must go to the one that was registered.
            observer = host.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
        }
        // The repaint region covers both the old and new boxes, grown by 8 pixels per side, so no
        // trace of the previous position stays on screen.
        boolean hadBounds = !bounds.isEmpty();
        if (hadBounds) dirty.set(bounds);
        position();
        // position() may have dismissed and emptied the bounds; then nothing is invalidated here.
        if (!bounds.isEmpty()) {
            if (hadBounds) dirty.union(bounds);
            else dirty.set(bounds);
            dirty.inset(-8, -8);
            content.invalidate();
            host.invalidate(dirty.left, dirty.top, dirty.right, dirty.bottom);
        }
    }

    private boolean validAnchor() {
        if (anchor == null || !host.isAttachedToWindow()
                || !anchor.isAttachedToWindow()
                || !anchor.isShown() || host.getWidth() <= 0
                || host.getHeight() <= 0 || anchor.getWidth() <= 0
                || anchor.getHeight() <= 0) return false;
        // The anchor must sit under the host, since offsetDescendantRectToMyCoords throws for
        // views that are not descendants.
        for (ViewParent p = anchor.getParent(); p != null;
             p = p.getParent()) {
            if (p == host) return true;
        }
        return false;
    }

    private void position() {
        if (!validAnchor()) {
            dismiss();
            return;
        }
        anchor.getDrawingRect(anchorBounds);
        host.offsetDescendantRectToMyCoords(anchor, anchorBounds);

        int left = host instanceof GlassPanelView
                ? ((GlassPanelView) host).previewLeft() : 0;
        int right = host instanceof GlassPanelView
                ? ((GlassPanelView) host).previewRight() : host.getWidth();
        // Width is clamped to the horizontal lane given by the host, and height to the host's
        // height.
        int w = Math.min(width, Math.max(1, right - left));
        int h = Math.min(height, host.getHeight());
        int x = Math.max(left,
                Math.min(anchorBounds.left + xOffset, right - w));
        // The bubble sits above the key, overlapping it by overlap pixels, and is clamped into the
        // host: anchor top 300, h 120 and overlap 20 give y 200, while anchor top 50 gives -50,
        // clamped to 0.
        int y = Math.max(0, Math.min(anchorBounds.top - h + overlap,
                host.getHeight() - h));
        bounds.set(x, y, x + w, y + h);
        // Measure and layout run only on a change, so the per-frame pre-draw call stays cheap.
        if (content.getMeasuredWidth() != w || content.getMeasuredHeight() != h
                || content.isLayoutRequested())
            content.measure(
                    View.MeasureSpec.makeMeasureSpec(w,
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h,
                            View.MeasureSpec.EXACTLY));
        if (content.getLeft() != x || content.getTop() != y
                || content.getRight() != x + w || content.getBottom() != y + h
                || content.isLayoutRequested())
            content.layout(x, y, x + w, y + h);
        if (content.getBackground() instanceof KeyBubbleDrawable) {
            KeyBubbleDrawable bubble =
                    (KeyBubbleDrawable) content.getBackground();
            bubble.setBounds(0, 0, w, h);
            // The anchor box is passed in content coordinates.
            bubble.setAnchorInContent(anchorBounds.left - x,
                    anchorBounds.top - y,
                    anchorBounds.right - x,
                    anchorBounds.bottom - y);
        }
    }

    @Override
    public boolean onPreDraw() {
        if (showing) position();
        // Returning true lets the frame draw with the new position.
        return true;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        dismiss();
    }

    void dismiss() {
        if (anchor != null) anchor.removeOnAttachStateChangeListener(this);
        anchor = null;
        // Removing a listener from a dead observer throws, hence the check.
        if (observer != null && observer.isAlive())
            observer.removeOnPreDrawListener(this);
        observer = null;
        host.removeOnAttachStateChangeListener(this);
        if (showing) {
            host.getOverlay().remove(content);
        }
        if (!bounds.isEmpty()) {
            dirty.set(bounds);
            dirty.inset(-8, -8);
            host.invalidate(dirty.left, dirty.top, dirty.right, dirty.bottom);
        }
        showing = false;
        bounds.setEmpty();
    }
}
