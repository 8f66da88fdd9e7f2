/*
 * Draws a translucent pill in three layers: a vertical gradient fill over the whole bounds, a thin
 * rim stroke colored by a sweep gradient around the center, and a second sweep-colored stroke just
 * inside the rim. rebuildGeometry builds the paths and shaders and caches them by size. draw calls
 * it only when the size differs from lastW and lastH, and setFocused forces a rebuild by clearing
 * lastW. The dark and focused flags choose the color sets. searchIcon and ActionIconDrawable are
 * separate small glyph drawables.
 */
package com.soldalia.ime;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

/** Pill-shaped glass texture: gradient fill, a swept rim and an inner highlight. */
final class GlassInputDrawable extends Drawable {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bodyRect = new RectF();
    private final Path rimPath = new Path();
    private final Path highlightPath = new Path();
    private final boolean dark;
    private final float density;
    private boolean focused;
    /**
     * Size the cached geometry was built for. -1 never matches a size that reaches
     * rebuildGeometry, because draw skips zero and negative sizes, so it forces the next draw to
     * rebuild.
     */
    private int lastW = -1;
    private int lastH = -1;

    GlassInputDrawable(boolean dark, float density, boolean focused) {
        this.dark = dark;
        this.density = density;
        this.focused = focused;
        fillPaint.setStyle(Paint.Style.FILL);
        rimPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Returns early when the value is unchanged, so no redraw is queued. Otherwise clearing lastW
     * makes the next draw rebuild, since focus changes the fill alpha, the rim colors and the rim
     * width.
     */
    void setFocused(boolean value) {
        if (focused == value) return;
        focused = value;
        lastW = -1;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        lastW = -1;
    }

    private float dp(float value) {
        return value * density;
    }

    private void rebuildGeometry(Rect bounds) {
        lastW = bounds.width();
        lastH = bounds.height();
        float left = bounds.left;
        float top = bounds.top;
        float right = bounds.right;
        float bottom = bounds.bottom;
        float width = right - left;
        float height = bottom - top;
        float radius = height * 0.5f;
        float centerX = (left + right) * 0.5f;
        float centerY = (top + bottom) * 0.5f;
        bodyRect.set(left, top, right, bottom);

        // Each set has three stops that share one RGB value and differ only in alpha. Focused sets
        // are more opaque than unfocused ones, and light-theme sets more than dark ones.
        int[] fillColors = dark
                ? (focused
                        ? new int[] {0x38FFFFFF, 0x22FFFFFF, 0x2AFFFFFF}
                        : new int[] {0x24FFFFFF, 0x14FFFFFF, 0x1CFFFFFF})
                : (focused
                        ? new int[] {0x85FFFFFF, 0x6BFFFFFF, 0x78FFFFFF}
                        : new int[] {0x5CFFFFFF, 0x40FFFFFF, 0x4EFFFFFF});
        fillPaint.setShader(new LinearGradient(
                0f, top, 0f, bottom, fillColors, new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP));

        // Angle from the center to a bounding corner, as a fraction of a full turn, because sweep
        // positions are fractions of 360 degrees. For 300 by 40, atan2(40, 300) is about 0.133
        // rad, or about 0.021, which the next line raises to 0.03. A square gives 0.125.
        float capAngle = (float) (Math.atan2(height, width) / (Math.PI * 2d));
        float k = Math.max(0.03f, Math.min(0.22f, capAngle));
        // Ten positions are shared by the rim and highlight sweeps, so each color array must also
        // have ten entries or SweepGradient throws. The sweep starts on the positive x axis and
        // runs clockwise on screen, so 0.25, 0.5 and 0.75 are bottom, left and top, and the k
        // offsets fall near the corner directions. The 0.22 cap keeps the list ascending: k = 0.22
        // gives 0.22, 0.25, 0.28.
        float[] stops = new float[] {0f, k, 0.25f, 0.5f - k, 0.5f, 0.5f + k, 0.75f, 1f - k, ((1f - k) + 1f) * 0.5f, 1f};

        // 0.8dp when focused and 0.35dp otherwise, never thinner than 0.55 px. At density 1 the
        // unfocused 0.35 is raised to 0.55.
        float rimWidth = Math.max(0.55f, dp(focused ? 0.8f : 0.35f));
        // A stroke is centered on its path, so insetting by half the width keeps the rim inside
        // the bounds. The corner radius shrinks by the same amount so it stays concentric, and is
        // clamped at zero.
        float rimInset = rimWidth * 0.5f;
        rimPath.reset();
        rimPath.addRoundRect(
                left + rimInset, top + rimInset,
                right - rimInset, bottom - rimInset,
                Math.max(0f, radius - rimInset), Math.max(0f, radius - rimInset),
                Path.Direction.CW);
        rimPaint.setStrokeWidth(rimWidth);
        // Each array starts and ends with the same color, so there is no seam where position 1
        // meets 0. Entries within an array share RGB and vary only in alpha.
        int[] rimColors = focused
                ? (dark
                        ? new int[] {
                                0x526D9DFF, 0x3D6D9DFF, 0x526D9DFF, 0x7A6D9DFF, 0x456D9DFF,
                                0x666D9DFF, 0x8F6D9DFF, 0xAD6D9DFF, 0x706D9DFF, 0x526D9DFF
                        }
                        : new int[] {
                                0x55007AFF, 0x66007AFF, 0x78007AFF, 0x70007AFF, 0x5A007AFF,
                                0x60007AFF, 0x85007AFF, 0x99007AFF, 0x6E007AFF, 0x55007AFF
                        })
                : (dark
                        ? new int[] {
                                0x10FFFFFF, 0x0AFFFFFF, 0x10FFFFFF, 0x1CFFFFFF, 0x0CFFFFFF,
                                0x14FFFFFF, 0x20FFFFFF, 0x28FFFFFF, 0x18FFFFFF, 0x10FFFFFF
                        }
                        : new int[] {
                                0x18000000, 0x22000000, 0x2A000000, 0x24000000, 0x1C000000,
                                0x16000000, 0x12000000, 0x10000000, 0x14000000, 0x18000000
                        });
        rimPaint.setShader(new SweepGradient(centerX, centerY, rimColors, stops));

        float highlightWidth = Math.max(0.75f, dp(dark ? 0.58f : 0.62f));
        // Inset by the full rim width plus half its own width, so the highlight's outer edge meets
        // the rim's inner edge without overlap.
        float highlightInset = rimWidth + highlightWidth * 0.5f;
        highlightPath.reset();
        highlightPath.addRoundRect(
                left + highlightInset, top + highlightInset,
                right - highlightInset, bottom - highlightInset,
                Math.max(0f, radius - highlightInset), Math.max(0f, radius - highlightInset),
                Path.Direction.CW);
        highlightPaint.setStrokeWidth(highlightWidth);
        // Chosen by theme only, not by focus. Alpha peaks at the seventh and eighth entries
        // (positions 0.75 and 1 - k), which puts the brightest part along the top edge toward the
        // upper right.
        int[] highlightColors = dark
                ? new int[] {
                        0x0AFFFFFF, 0x05FFFFFF, 0x16FFFFFF, 0x32FFFFFF, 0x07FFFFFF,
                        0x16FFFFFF, 0x4AFFFFFF, 0x76FFFFFF, 0x24FFFFFF, 0x0AFFFFFF
                }
                : new int[] {
                        0x18FFFFFF, 0x0AFFFFFF, 0x34FFFFFF, 0x74FFFFFF, 0x10FFFFFF,
                        0x34FFFFFF, 0xAAFFFFFF, 0xDCFFFFFF, 0x54FFFFFF, 0x18FFFFFF
                };
        highlightPaint.setShader(new SweepGradient(centerX, centerY, highlightColors, stops));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        if (width <= 0 || height <= 0) return;
        if (width != lastW || height != lastH) {
            rebuildGeometry(bounds);
        }
        // Matches the cached radius, because any height change has just triggered a rebuild. The
        // layers draw fill, then rim, then highlight, each over the one before.
        float radius = height * 0.5f;
        canvas.drawRoundRect(bodyRect, radius, radius, fillPaint);
        canvas.drawPath(rimPath, rimPaint);
        canvas.drawPath(highlightPath, highlightPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        rimPaint.setAlpha(alpha);
        highlightPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        rimPaint.setColorFilter(colorFilter);
        highlightPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    static Drawable searchIcon(final int color, final float density) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(Math.max(1.3f, 1.55f * density));
            }
            @Override public int getIntrinsicWidth() { return Math.round(15 * density); }
            @Override public int getIntrinsicHeight() { return Math.round(15 * density); }
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // Uses the smaller side so the glyph stays square, anchored at the top-left of the
                // bounds. For size 45 the lens is centered at 19.35 with radius 13.5.
                float size = Math.min(bounds.width(), bounds.height());
                float cx = bounds.left + size * 0.43f;
                float cy = bounds.top + size * 0.43f;
                float radius = size * 0.30f;
                canvas.drawCircle(cx, cy, radius, paint);
                // Offsetting both axes by 0.72 r starts the handle about 1.02 r from the center
                // along the diagonal, just outside the lens. It then runs to 86% of the size.
                float handle = (float) (radius * 0.72);
                canvas.drawLine(
                        cx + handle, cy + handle,
                        bounds.left + size * 0.86f, bounds.top + size * 0.86f,
                        paint);
            }
            @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /** Icon on an optional filled circle: a close cross, an up arrow or three loading dots. */
    static final class ActionIconDrawable extends Drawable {
        /**
         * Any mode other than MODE_CLOSE and MODE_UP falls through to the loading dots.
         */
        static final int MODE_CLOSE = 0;
        static final int MODE_UP = 1;
        static final int MODE_LOADING = 2;

        private final float density;
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private int mode = MODE_CLOSE;
        private int iconColor;
        private int circleFill;
        private int alpha = 255;

        ActionIconDrawable(float density, int iconColor, int circleFill) {
            this.density = density;
            this.iconColor = iconColor;
            this.circleFill = circleFill;
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            fill.setStyle(Paint.Style.FILL);
        }

        /**
         * Replaces the mode and both colors together, then requests a redraw. The mode is not
         * checked against the constants.
         */
        void configure(int nextMode, int nextIconColor, int nextCircleFill) {
            mode = nextMode;
            iconColor = nextIconColor;
            circleFill = nextCircleFill;
            invalidateSelf();
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            float size = Math.min(bounds.width(), bounds.height());
            // 42% of the smaller side, capped at 13.5dp. At density 2, a 40 px box gives min(16.8,
            // 27) = 16.8.
            float circleR = Math.min(size * 0.42f, 13.5f * density);

            // A circleFill of 0 skips the circle and draws only the glyph.
            if (circleFill != 0) {
                fill.setColor(circleFill);
                fill.setAlpha((circleFill >>> 24) * alpha / 255);
                canvas.drawCircle(cx, cy, circleR, fill);
            }

            stroke.setColor(iconColor);
            stroke.setAlpha((iconColor >>> 24) * alpha / 255);
            if (mode == MODE_CLOSE) {
                stroke.setStrokeWidth(Math.max(1.4f, 1.55f * density));
                float r = 4.6f * density;
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, stroke);
                canvas.drawLine(cx + r, cy - r, cx - r, cy + r, stroke);
            } else if (mode == MODE_UP) {
                stroke.setStrokeWidth(Math.max(1.6f, 1.8f * density));
                float tail = 5.0f * density;
                float headW = 3.8f * density;
                float headH = 3.8f * density;
                canvas.drawLine(cx, cy + tail, cx, cy - tail, stroke);
                path.reset();
                path.moveTo(cx - headW, cy - tail + headH);
                path.lineTo(cx, cy - tail);
                path.lineTo(cx + headW, cy - tail + headH);
                canvas.drawPath(path, stroke);
            } else {
                // The fill paint is recolored after the circle was already drawn with circleFill.
                // The next draw sets it back before drawing the circle.
                fill.setColor(iconColor);
                fill.setAlpha((iconColor >>> 24) * alpha / 255);
                float dot = 1.6f * density;
                float gap = 4.6f * density;
                canvas.drawCircle(cx - gap, cy, dot, fill);
                canvas.drawCircle(cx, cy, dot, fill);
                canvas.drawCircle(cx + gap, cy, dot, fill);
            }
        }

        @Override public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            stroke.setColorFilter(colorFilter);
            fill.setColorFilter(colorFilter);
        }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
