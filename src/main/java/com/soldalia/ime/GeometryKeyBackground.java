/*
 * Wraps another drawable: draws it at this wrapper's bounds and forwards state, level, alpha and
 * color filter changes to it. The wrapper also becomes the source's callback, so the source's
 * invalidations and animation scheduling reach whatever hosts this wrapper. A reference width and
 * height, each at least 1, are stored and copied by withSource.
 */
package com.soldalia.ime;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class GeometryKeyBackground extends Drawable implements Drawable.Callback {
    final Drawable source;
    private float width;
    private float height;

    GeometryKeyBackground(Drawable source, float width, float height) {
        this.source = source;
        reference(width, height);
        // Without this registration, invalidations and scheduled frames from the source would not
        // reach this wrapper's host.
        source.setCallback(this);
    }

    GeometryKeyBackground withSource(Drawable source) {
        return new GeometryKeyBackground(source, width, height);
    }

    void reference(float width, float height) {
        this.width = Math.max(1f, width);
        this.height = Math.max(1f, height);
        invalidateSelf();
    }

    @Override public void draw(Canvas canvas) {
        // Bounds are copied on every draw, so the source follows resizes without an onBoundsChange
        // override.
        source.setBounds(getBounds());
        source.draw(canvas);
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public boolean isStateful() { return source.isStateful(); }
    @Override protected boolean onStateChange(int[] states) { return source.setState(states); }
    @Override protected boolean onLevelChange(int level) { return source.setLevel(level); }
    @Override public void setAlpha(int alpha) { source.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { source.setColorFilter(filter); }
    @Override public void invalidateDrawable(Drawable drawable) { invalidateSelf(); }
    @Override public void scheduleDrawable(Drawable drawable, Runnable action, long time) { scheduleSelf(action, time); }
    @Override public void unscheduleDrawable(Drawable drawable, Runnable action) { unscheduleSelf(action); }
}
