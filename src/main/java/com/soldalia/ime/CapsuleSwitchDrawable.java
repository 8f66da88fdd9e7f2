/*
 * Draws one half of a settings Switch: the track is a rounded rail whose color blends from grey to
 * the accent as the thumb travels, and the thumb is a capsule that turns into a refracting lens
 * while it is lifted. The owner forwards touches to observeTouch, which drives the shared lift
 * value through one ValueAnimator; checked-state changes that did not come from a touch play the
 * same motion. draw reads the owner's track and thumb bounds, so it only works once this
 * drawable's callback is the Switch and both drawables are laid out. A lifted lens is drawn with a
 * RuntimeShader on hardware canvases from API 33, otherwise from a cached 100x60 bitmap.
 */
package com.soldalia.ime;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

/** Track or thumb drawable for a settings Switch, drawing the thumb as a refracting lens. */
final class CapsuleSwitchDrawable extends Drawable {
    /**
     * Shared by every drawing step; each step sets its own color and alpha, and FILTER_BITMAP
     * smooths the stretched fallback bitmap.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * rail, lens and source are refilled by each draw, and rasterize and Optics read them, so
     * those must run after draw has set them.
     */
    private final RectF rail = new RectF();
    private final RectF lens = new RectF();
    private final RectF source = new RectF();
    private final boolean thumb;
    private final boolean dark;
    private final int accent;
    private final float density;
    private boolean checked;
    /**
     * touchDown is true only while a finger is down; pointerMotion is set on down and cleared only
     * when a deferred refresh finally runs.
     */
    private boolean touchDown;
    private boolean pointerMotion;
    /**
     * Set once when shader creation fails, so later draws skip straight to the bitmap instead of
     * retrying.
     */
    private boolean shaderUnavailable;
    private int drawableAlpha = 255;
    /**
     * 0 is resting, 1 fully lifted; new animations start from the current value.
     */
    private float lift;
    private ValueAnimator motion;
    private Runnable pendingRefresh;
    /**
     * fallback and pixels are allocated together on first use; rasterKey starts at -1, which no
     * computed key can equal, so the first software draw always rasterizes.
     */
    private Bitmap fallback;
    private int[] pixels;
    private int rasterKey = -1;
    private Optics optics;

    CapsuleSwitchDrawable(boolean thumb, boolean dark, float density) {
        this.thumb = thumb;
        this.dark = dark;
        accent = SettingsPalette.of(dark).accent;
        this.density = density;
    }

    /** Tracks the press state without consuming the event. */
    boolean observeTouch(View view, MotionEvent event) {
        // Down lifts the lens in 110 ms, up plays the release, and cancel sinks it in 180 ms
        // without the extra rise; moves are ignored and the event is never consumed.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                pointerMotion = true;
                animate(110, 1F);
                break;
            case MotionEvent.ACTION_UP:
                touchDown = false;
                release();
                break;
            case MotionEvent.ACTION_CANCEL:
                touchDown = false;
                animate(180, 0F);
                break;
        }
        return false;
    }

    /** Whether a point in the owner's coordinates lies on the drawn capsule; false before the first draw. */
    boolean containsPoint(float x, float y) {
        Rect bounds = getBounds();
        return !bounds.isEmpty() && bounds.contains(Math.round(x), Math.round(y));
    }

    /**
     * Runs the refresh now, or after a touch gesture once the press has ended
     * and the lift animation has finished, checking again on each frame.
     */
    void refreshAfterGesture(Switch owner, Runnable refresh) {
        // Runs at once unless a touch started a gesture, the lift animation is still running and
        // the owner is attached.
        if (!pointerMotion || motion == null || !motion.isRunning()
                || !owner.isAttachedToWindow()) {
            refresh.run();
            return;
        }
        // Only the latest refresh stays queued; an earlier one is dropped.
        if (pendingRefresh != null) owner.removeCallbacks(pendingRefresh);
        owner.postOnAnimation(pendingRefresh = new Runnable() {
            @Override public void run() {
                // A detached owner drops the refresh without running it.
                if (!owner.isAttachedToWindow()) {
                    pendingRefresh = null;
                    return;
                }
                // motion is non-null here because it was checked before posting and is never reset
                // to null; the check repeats every frame until the press ends and the animation
                // stops.
                if (touchDown || motion.isRunning()) {
                    owner.postOnAnimation(this);
                    return;
                }
                // Cleared so later refreshes run immediately until the next touch.
                pointerMotion = false;
                pendingRefresh = null;
                refresh.run();
            }
        });
    }

    private void release() {
        // A lens that is not yet mostly lifted rises fully before settling back.
        if (lift < 0.8F) animate(330, 1F, 1F, 0F);
        else animate(210, 0F);
    }

    /**
     * Cancels any running motion and prepends the current lift as the first keyframe, so at lift
     * 0.7 animate(210, 0F) runs 0.7 to 0 with no jump.
     */
    private void animate(long duration, float... values) {
        if (motion != null) motion.cancel();
        // With animators disabled or no callback to invalidate, lift jumps straight to the last
        // value.
        if (!ValueAnimator.areAnimatorsEnabled() || getCallback() == null) {
            lift = values[values.length - 1];
            invalidateSelf();
            return;
        }
        float[] keyframes = new float[values.length + 1];
        keyframes[0] = lift;
        System.arraycopy(values, 0, keyframes, 1, values.length);
        motion = ValueAnimator.ofFloat(keyframes);
        motion.setDuration(duration);
        motion.addUpdateListener(animator -> {
            lift = (float) animator.getAnimatedValue();
            invalidateSelf();
        });
        motion.start();
    }

    /**
     * Reduces the state set to the checked flag and returns false when it is unchanged, so no
     * redraw is requested.
     */
    @Override protected boolean onStateChange(int[] state) {
        boolean next = false;
        for (int value : state) if (value == android.R.attr.state_checked) next = true;
        if (next == checked) return false;
        checked = next;
        // A change that did not come from a touch plays the same release motion.
        if (thumb && !touchDown && (motion == null || !motion.isRunning())
                && getCallback() instanceof View && ((View) getCallback()).isLaidOut()) {
            release();
        }
        invalidateSelf();
        return true;
    }

    @Override public void jumpToCurrentState() {
        if (motion != null) motion.cancel();
        // A finger still down keeps the lens fully lifted.
        lift = touchDown ? 1F : 0F;
        invalidateSelf();
    }

    /**
     * Sizes are in dp: thumb 34x36, track 68x36; at density 2 the track is 136x72 px.
     */
    @Override public int getIntrinsicWidth() { return Math.round((thumb ? 34 : 68) * density); }
    @Override public int getIntrinsicHeight() { return Math.round(36 * density); }
    @Override public boolean getPadding(Rect padding) { padding.setEmpty(); return false; }

    @Override public void draw(Canvas canvas) {
        if (!(getCallback() instanceof Switch)) return;
        Switch owner = (Switch) getCallback();
        Rect track = owner.getTrackDrawable().getBounds();
        Rect knob = owner.getThumbDrawable().getBounds();
        if (track.isEmpty() || knob.isEmpty()) return;
        // Fraction of the thumb's physical travel: track 0 to 136 with a 68 px knob at left 34
        // gives 34/68 = 0.5; Math.max guards a knob as wide as the track.
        float travel = clamp((knob.left - track.left)
                / (float) Math.max(1, track.width() - knob.width()));
        float position = travel;
        // Only the color follows the mirrored position in RTL; travel stays physical for placing
        // the lens.
        if (owner.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) position = 1F - travel;
        float centerY = track.exactCenterY(), rail_radius = 11.5F * density;
        // Rail is inset 8 dp on each side and 23 dp tall.
        rail.set(track.left + 8 * density, centerY - rail_radius,
                track.right - 8 * density, centerY + rail_radius);
        int track_fill = interpolate(dark ? 0xFF424247 : 0xFFD6D6DA, accent, position);
        paint.setColor(track_fill); paint.setAlpha(drawableAlpha);
        // The track drawable stops here; everything below is the thumb.
        if (!thumb) { canvas.drawRoundRect(rail, rail_radius, rail_radius, paint); return; }

        // The lens grows with the lift and travels between inset ends of the track.
        float halfWidth = (14.6F + 8.9F * lift) * density;
        float halfHeight = (9.2F + 5.4F * lift) * density;
        float rest_start = (24.9F + 1.2F * lift) * density;
        // At density 1, lift 0 and a 68 px track at left 0, rest_start is 24.9, so the center
        // moves from 24.9 at travel 0 to 43.1 at travel 1.
        float center = track.left + rest_start + (track.width() - 2F * rest_start) * travel;
        lens.set(center - halfWidth, centerY - halfHeight,
                center + halfWidth, centerY + halfHeight);
        // A resting thumb is only the solid capsule.
        if (lift == 0F) {
            drawRestingThumb(canvas, halfHeight);
            return;
        }

        // The rail area seen through the lens shrinks slightly as the lens lifts.
        float source_width_scale = 0.88F - 0.13F * lift;
        float source_height_scale = 0.84F - 0.09F * lift;
        // At full lift both scales reach 0.75.
        float source_width = rail.width() * source_width_scale;
        float source_height = rail.height() * source_height_scale;
        source.set(rail.centerX() - source_width / 2F, centerY - source_height / 2F,
                rail.centerX() + source_width / 2F, centerY + source_height / 2F);
        // Color the lens shows outside the rail.
        int surface = dark ? 0xFF1C1C1E : 0xFFFFFFFF;

        paint.setColor(0xFFFFFFFF); paint.setAlpha(drawableAlpha);
        // RuntimeShader needs API 33 and a hardware-accelerated canvas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && canvas.isHardwareAccelerated()
                && !shaderUnavailable) {
            if (optics == null) {
                try {
                    optics = new Optics();
                } catch (IllegalArgumentException error) {
                    shaderUnavailable = true;
                    Log.w("SettingsSwitch", "Using software lens", error);
                }
            }
            if (optics != null) {
                optics.draw(canvas, paint, lens, source, density, lift,
                        track_fill, surface, dark);
                // The solid thumb is drawn over the lens and fades out as lift grows, cross-fading
                // the two.
                drawRestingThumb(canvas, halfHeight);
                return;
            }
        }

        // Re-rasterize only when the quantized position, lift or direction changes.
        int key = Math.round(travel * 128F) + Math.round(lift * 40F) * 129
                + (owner.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 8192 : 0);
        if (key != rasterKey) { rasterize(track_fill, surface); rasterKey = key; }
        // The fixed-size bitmap is stretched to the lens rect.
        canvas.drawBitmap(fallback, null, lens, paint);
        drawRestingThumb(canvas, halfHeight);
    }

    private void drawRestingThumb(Canvas canvas, float radius) {
        // settle is a smoothstep of lift: 0.5 at lift 0.5, 1 at lift 1, where nothing is drawn.
        float settle = lift * lift * (3F - 2F * lift);
        float resting = 1F - settle;
        if (resting <= 0F) return;

        // Solid thumb with a faint drop shadow, fading out as the lens lifts.
        paint.setColor(0xFF000000);
        // Shadow is black at 9% of the drawable alpha, offset 0.65 dp down.
        paint.setAlpha(Math.round(drawableAlpha * 0.09F * resting));
        canvas.save();
        canvas.translate(0F, 0.65F * density);
        canvas.drawRoundRect(lens, radius, radius, paint);
        canvas.restore();
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(Math.round(drawableAlpha * resting));
        canvas.drawRoundRect(lens, radius, radius, paint);
    }

    private static float clamp(float value) { return Math.max(0F, Math.min(1F, value)); }

    private static int interpolate(int from, int to, float p) {
        // Channel-wise blend that drops alpha, so results are always opaque; callers pass factors
        // within 0 to 1.
        return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * p),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * p),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * p));
    }

    /** Software lens for pre-T or software rendering, drawn into a 100x60 bitmap. */
    private void rasterize(int track_low, int surface) {
        if (fallback == null) {
            // Allocated once at 100 * 60 = 6000 pixels; lens size changes need no reallocation
            // because the bitmap is stretched.
            fallback = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
            pixels = new int[6000];
        }
        float half = lens.height() / 2F;
        // half is the capsule radius and side the half-length of its straight part.
        float side = lens.width() / 2F - half;
        float source_half = source.height() / 2F, source_side = source.width() / 2F - source_half;
        float bevel_band = (4.2F + 1.8F * lift) * density;
        float bevel_shift = (7.2F + 4.8F * lift) * density;
        for (int y = 0; y < 60; y++) {
            float py = (y + 0.5F) * lens.height() / 60F - half;
            for (int x = 0; x < 100; x++) {
                // px and py are offsets from the lens center taken at pixel centers.
                float px = (x + 0.5F) * lens.width() / 100F - lens.width() / 2F;
                // inline is how far px lies past the straight part, zero in the middle, so radius
                // is the distance to the capsule's center line.
                float inline = px - Math.max(-side, Math.min(side, px));
                float radius = (float) Math.sqrt(inline * inline + py * py);
                float depth = half - radius;
                int index = y * 100 + x;
                // The array is reused, so pixels more than 0.4 dp outside are reset to
                // transparent.
                if (depth < -density * 0.4F) { pixels[index] = 0; continue; }
                float normal_x = inline / Math.max(0.001F, radius);
                float normal_y = py / Math.max(0.001F, radius);
                // Sample the rail shifted inward along the normal near the lens edge.
                float outward = CapsuleOptics.bevelShift(Math.max(0F, depth), bevel_band, bevel_shift);
                // Distance past the source rect's straight part, mirrored with abs around the
                // source center.
                float source_x = Math.max(0F, Math.abs(lens.centerX() + px
                        - normal_x * outward - source.centerX()) - source_side);
                float source_y = py - outward * normal_y;
                float source_radius = (float) Math.sqrt(source_x * source_x + source_y * source_y);
                // Rail edge antialiased over 1.3 dp, then smoothstepped.
                float coverage = clamp((source_half - source_radius) / (1.3F * density) + 0.5F);
                coverage = coverage * coverage * (3F - 2F * coverage);
                int base = interpolate(surface, track_low, coverage);
                // Dot product with a fixed light direction (-0.64, -0.768); positive on edges
                // facing it.
                float light = normal_x * -0.64F - normal_y * 0.768F;
                // Inner darkening decays over 1.15 dp of depth and is weakened to 40% in dark
                // mode.
                float inset = (float) Math.exp(-Math.max(0F, depth / density) / 1.15F);
                base = interpolate(base, 0xFF000000,
                        inset * (0.13F + 0.41F * Math.max(0F, light)) * (dark ? 0.4F : 1F));
                // The rim tint decays faster, over 0.36 dp, and is strongest on edges facing away
                // from the light.
                float edge = (float) Math.exp(-Math.max(0F, depth / density) / 0.36F);
                base = interpolate(base, 0xFF8AD9ED,
                        edge * (0.24F + 0.58F * Math.max(-light, 0F)));
                // Additive glint, capped at 255 per channel.
                int glint = Math.round(inset * (dark ? 0.24F : 0.1F)
                        * Math.max(-light, 0F) * 166F);
                // Alpha is 128 on the exact edge; with a 60 px tall lens each pixel of depth adds
                // 1/60 of full opacity.
                int alpha = Math.round(clamp((depth * 60F / lens.height()) + 0.5F) * 255F);
                pixels[index] = Color.argb(alpha, Math.min(255, Color.red(base) + glint),
                        Math.min(255, Color.green(base) + glint),
                        Math.min(255, Color.blue(base) + glint));
            }
        }
        fallback.setPixels(pixels, 0, 100, 0, 0, 100, 60);
    }

    /**
     * Kept separately because each drawing step overwrites the paint alpha via setColor.
     */
    @Override public void setAlpha(int alpha) { drawableAlpha = alpha; invalidateSelf(); }
    @Override public int getAlpha() { return drawableAlpha; }
    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter); invalidateSelf();
    }
    /**
     * The capsule never fills its bounds, so it is translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * Must be stateful for onStateChange to receive the checked state.
     */
    @Override public boolean isStateful() { return true; }

    /**
     * Computes the lifted lens per pixel on the GPU: distance to the capsule, a bevel offset that
     * bends samples inward near the edge, antialiased rail coverage, then inner shading, rim tint
     * and glint. It returns opaque colors, so the round rect drawn with it gives the lens its
     * shape.
     */
    private static final class Optics {
        private final RuntimeShader shader = new RuntimeShader(""
            + "uniform float2 center;\n"
            + "uniform float2 radii;\n"
            + "uniform float px;\n"
            + "uniform float dark;\n"
            + "float2 capVector(float2 p) {\n"
            + "    float2 local = p - center;\n"
            + "    float span = max(radii.x - radii.y, 0.0);\n"
            + "    return local - float2(clamp(local.x, -span, span), 0.0);\n"
            + "}\n"
            + "float bevelShift(float d, float band, float amount) {\n"
            + "    float t = clamp(1.0 - d / max(band, .001), 0.0, 1.0);\n"
            + "    return amount * (1.0 - sqrt(max(0.0, 1.0 - t * t)));\n"
            + "}\n"
            + "uniform float2 railCenter, railHalf;\n"
            + "uniform float lift;\n"
            + "layout(color) uniform half4 trackColor;\n"
            + "layout(color) uniform half4 surface;\n"
            + "half4 main(float2 p) {\n"
            + "    float2 v = capVector(p);\n"
            + "    float len = length(v);\n"
            + "    float d = max(0.0, radii.y - len);\n"
            + "    float2 n = v / max(len, .001);\n"
            + "    float2 uv = p - n * bevelShift(d, (4.2 + 1.8 * lift) * px, (7.2 + 4.8 * lift) * px);\n"
            + "    float2 k = uv - railCenter;\n"
            + "    k.x -= clamp(k.x, railHalf.y - railHalf.x, railHalf.x - railHalf.y);\n"
            + "    float railD = railHalf.y - length(k);\n"
            + "    float coverage = smoothstep(-.65 * px, .65 * px, railD);\n"
            + "    half3 color = mix(surface.rgb, trackColor.rgb, half(coverage));\n"
            + "    float facing = dot(n, float2(-.64, -.768));\n"
            + "    float depth = d / px;\n"
            + "    float inner = exp(-depth / 1.15);\n"
            + "    color *= half(1.0 - inner * (.13 + .41 * max(facing, 0.0)) * (1.0 - .6 * dark));\n"
            + "    float rim = exp(-depth / .36);\n"
            + "    color = mix(color, half3(.54,.85,.93), half(rim * (.24 + .58 * max(-facing, 0.0))));\n"
            + "    color += half3(.65) * half(inner * (.10 + .14 * dark) * max(-facing, 0.0));\n"
            + "    return half4(color, 1);\n"
            + "}\n");

        void draw(Canvas canvas, Paint paint, RectF lens, RectF source,
                float density, float lift, int track_low, int surface, boolean dark) {
            // All positions are canvas pixels; px carries the density so the shader can work in
            // dp.
            shader.setFloatUniform("center", lens.centerX(), lens.centerY());
            shader.setFloatUniform("radii", lens.width() / 2F, lens.height() / 2F);
            shader.setFloatUniform("railCenter", source.centerX(), source.centerY());
            shader.setFloatUniform("railHalf", source.width() / 2F, source.height() / 2F);
            shader.setFloatUniform("px", density);
            shader.setFloatUniform("lift", lift);
            shader.setFloatUniform("dark", dark ? 1F : 0F);
            shader.setColorUniform("trackColor", track_low);
            shader.setColorUniform("surface", surface);
            // The shader is set only for this round rect and cleared afterwards, so later solid
            // fills are unaffected.
            paint.setShader(shader);
            float radius = lens.height() / 2F;
            canvas.drawRoundRect(lens, radius, radius, paint);
            paint.setShader(null);
        }
    }
}
