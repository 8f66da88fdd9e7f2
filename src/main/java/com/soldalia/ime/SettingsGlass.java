/*
 * Builds a blurred, refracting glass backdrop behind a window's content. apply moves the content
 * root's children into a rounded, clipped FrameLayout whose bottom layer is a Glass view. Glass
 * draws its capture target into a downscaled bitmap on the UI thread, then saturates and blurs it
 * and renders four edge strips of refracted rim and highlight pixels on one background worker, and
 * posts the finished Frame to the main looper. A shared generation counter makes superseded or
 * detached work discard its bitmaps, and onReady runs once, after the first frame is installed;
 * setting synchronous runs both stages inline.
 */
package com.soldalia.ime;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Liquid-glass backdrop for settings windows: a blurred capture with a refractive rim. */
final class SettingsGlass {
    /**
     * Divisor between view pixels and capture-bitmap pixels in each dimension.
     */
    private static final int SCALE = 4;
    private static final float blurDp = 20f;
    private static final float saturation = 1.15f;
    private static final int tintDark = 0x86;
    private static final int tintLight = 0x9A;
    /**
     * One daemon thread, so compute tasks run one at a time in submission order and do not keep
     * the process alive.
     */
    private static final Executor WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "settings-glass");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * When true, compute and install run inside capture on the caller's thread, so the frame
     * already exists when onDraw reads it right after capturing.
     */
    static boolean synchronous;

    /**
     * Returns early when the content root is missing or already holds the tagged shell, so
     * repeated calls do nothing. It touches views and must run on the main thread.
     */
    static void apply(Activity activity, Window window, int color, int radiusDp,
                      Runnable onReady) {
        ViewGroup root = (ViewGroup) window.findViewById(android.R.id.content);
        if (root == null || root.findViewWithTag("settings.liquidglass") != null) return;
        float corner = radiusDp * activity.getResources().getDisplayMetrics().density;

        // The window background is made transparent and its platform blur turned off, so only the
        // Glass view's own rendering shows behind the content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) window.setBackgroundBlurRadius(0);
        window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        FrameLayout shell = new FrameLayout(activity);
        shell.setTag("settings.liquidglass");
        shell.setWillNotDraw(false);

        // Children are detached in order and re-added in the same order above the glass. Only
        // width and height of their layout params are carried over.
        List<View> children = new ArrayList<>();
        List<ViewGroup.LayoutParams> params = new ArrayList<>();
        while (root.getChildCount() > 0) {
            View child = root.getChildAt(0);
            children.add(child);
            params.add(child.getLayoutParams());
            root.removeView(child);
        }

        // Captures the activity window's decor view, which is not necessarily the window passed
        // in.
        Glass glass = surface(activity, activity.getWindow().getDecorView(), color, radiusDp);
        glass.onReady = onReady;
        glass.setTag("settings.glass.backdrop");
        shell.addView(glass, new FrameLayout.LayoutParams(-1, -1));

        for (int index = 0; index < children.size(); index++) {
            View child = children.get(index);
            // Child backgrounds are cleared so the glass shows through them.
            child.setBackgroundColor(Color.TRANSPARENT);
            shell.addView(child,
                    new FrameLayout.LayoutParams(params.get(index).width, params.get(index).height));
        }

        // The shell clips to the same rounded corner as the glass, in pixels (radiusDp times
        // density).
        shell.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), corner);
            }
        });
        shell.setClipToOutline(true);
        root.addView(shell, new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Forces the color opaque and picks the dark style when its luminance is below 0.5; for
     * example, 0x202020 is dark and 0xF0F0F0 is light.
     */
    static Glass surface(Context activity, View captureTarget, int color, int radiusDp) {
        float density = activity.getResources().getDisplayMetrics().density;
        int base = color | 0xFF000000;
        boolean dark = Color.luminance(base) < .5f;
        Glass glass = new Glass(activity, captureTarget, density, radiusDp * density, dark, base);
        glass.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        glass.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), glass.corner);
            }
        });
        glass.setClipToOutline(true);
        return glass;
    }

    /**
     * View that paints the blurred, refracted capture with a tint, a lit rim highlight and a
     * hairline outline, clipped to its rounded outline.
     */
    static final class Glass extends View {
        private final View captureTarget;
        /**
         * pad is the margin captured beyond each view edge, so blur and inward refraction samples
         * near the edges still find content.
         */
        private final int tint, base, blur, pad;
        private final float corner, refraction, amount, hairline, rimWidth, glowWidth;
        private final float rimAlpha, glowAlpha;
        Runnable onReady;
        /**
         * Scratch arrays reused on every pre-draw check to avoid allocation.
         */
        private final int[] page = new int[2], self = new int[2];
        /**
         * MIN_VALUE sentinels make the first offset comparison report a change.
         */
        private int capturedX = Integer.MIN_VALUE, capturedY = Integer.MIN_VALUE;
        private int renderedW, renderedH;

        private final AtomicInteger generation = new AtomicInteger();
        /**
         * Read and replaced only on the main thread; install runs there or inline in synchronous
         * mode.
         */
        private Frame frame;

        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF backdropRect = new RectF();
        private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF outlineBounds = new RectF();

        /**
         * Pre-draw hook that triggers a recapture when the view moves relative to the capture
         * target.
         */
        private final ViewTreeObserver.OnPreDrawListener moved = this::checkMoved;

        Glass(Context activity, View target, float density, float cornerPx, boolean dark,
                     int base) {
            super(activity);
            captureTarget = target;
            // Dark mode keeps the base RGB under a fixed alpha byte; light mode uses a fixed
            // constant color.
            tint = dark ? (base & 0x00FFFFFF) | (tintDark << 24) : 0x9AFFFCF7;
            corner = cornerPx;
            this.base = base;

            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(Math.max(1, .58f * density));
            outlinePaint.setColor(dark ? 0x706E747D : 0x916E7278);

            // The refraction band is at most the corner radius and at most 16 dp; amount scales
            // how far samples are displaced within it.
            refraction = Math.min(cornerPx, 16f * density);
            amount = refraction * 1.85f;
            hairline = .40f * density;
            rimWidth = .80f * density;
            glowWidth = 4f * density;
            rimAlpha = dark ? .43f : .77f;
            glowAlpha = dark ? .09f : .15f;
            blur = Math.round(blurDp * density);
            // Example at density 2: blur is 40, refraction is min(corner, 32), amount is 59.2, so
            // pad is 80 + 59 = 139.
            pad = blur * 2 + Math.round(amount);
        }

        /**
         * Always returns true so drawing proceeds, and invalidates only when the offset differs
         * from the last capture.
         */
        private boolean checkMoved() {
            if (offsetChanged()) invalidate();
            return true;
        }

        /**
         * The offset is the target's screen position minus this view's, compared with the values
         * stored by capture.
         */
        private boolean offsetChanged() {
            captureTarget.getLocationOnScreen(page);
            getLocationOnScreen(self);
            return page[0] - self[0] != capturedX || page[1] - self[1] != capturedY;
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnPreDrawListener(moved);
        }

        /**
         * Bumping the generation makes any pending work discard its result. Zeroed sizes force a
         * recapture if the view is attached again, and a pending onReady is dropped.
         */
        @Override protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnPreDrawListener(moved);
            generation.incrementAndGet();
            if (frame != null) {
                frame.recycle();
                frame = null;
            }
            renderedW = 0;
            renderedH = 0;
            onReady = null;
            super.onDetachedFromWindow();
        }

        /**
         * Recaptures on a size change or a move. Until a frame is installed it fills with the
         * opaque base. Layers go backdrop, rim strips, tint, highlight strips, then the outline
         * stroke.
         */
        @Override protected void onDraw(Canvas canvas) {
            int width = getWidth(), height = getHeight();
            if (width <= 0 || height <= 0) return;
            if (renderedW != width || renderedH != height || offsetChanged()) capture(width, height);

            Frame ready = frame;
            if (ready == null || ready.backdrop == null || ready.backdrop.isRecycled()) {
                canvas.drawColor(base);
                return;
            }

            // The backdrop is stretched over the same padded region that was captured, so its
            // centre lands back on the view.
            backdropRect.set(-pad, -pad, width + pad, height + pad);
            canvas.drawBitmap(ready.backdrop, null, backdropRect, paint);
            ready.draw(canvas, ready.rim);
            canvas.drawColor(tint);
            ready.draw(canvas, ready.highlight);

            // The stroke is inset by half its width so the clip outline does not cut it.
            float stroke = outlinePaint.getStrokeWidth() * .5f;
            outlineBounds.set(stroke, stroke, width - stroke, height - stroke);
            canvas.drawRoundRect(outlineBounds, corner - stroke, corner - stroke, outlinePaint);
        }

        /**
         * Records the offset and size first, so later offset checks compare against this capture.
         */
        private void capture(int width, int height) {
            long start = DiagnosticLog.start();
            captureTarget.getLocationOnScreen(page);
            getLocationOnScreen(self);
            capturedX = page[0] - self[0];
            capturedY = page[1] - self[1];
            renderedW = width;
            renderedH = height;

            // Example: width 400 with pad 139 gives (400 + 278) / 4 = 169 bitmap pixels.
            int bitmapW = Math.max(1, (width + pad * 2) / SCALE);
            int bitmapH = Math.max(1, (height + pad * 2) / SCALE);
            Bitmap bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(base);
            Canvas canvas = new Canvas(bitmap);
            // Uses the exact ratio rather than 1/SCALE, because integer division truncated the
            // bitmap size.
            canvas.scale(bitmapW / (float) (width + pad * 2), bitmapH / (float) (height + pad * 2));
            // Shifts the target so the point under this view's top-left corner lands at (pad,
            // pad).
            canvas.translate(capturedX + pad, capturedY + pad);
            // A failing draw is ignored, and the bitmap keeps its base fill.
            try { captureTarget.draw(canvas); } catch (RuntimeException ignored) {}
            DiagnosticLog.finish("settings_glass_capture", start);

            // A newer capture or a detach bumps the generation and discards stale results.
            int gen = generation.incrementAndGet();
            // The generation is checked before the costly compute, so a capture already superseded
            // skips it.
            Runnable work = () -> {
                if (gen != generation.get()) {
                    bitmap.recycle();
                    return;
                }
                long computeStart = DiagnosticLog.start();
                Frame result = compute(bitmap, bitmapW, bitmapH, width, height, gen);
                DiagnosticLog.finish("settings_glass_compute", computeStart);
                if (result == null) return;
                // Runs on the main thread and rechecks the generation. The old frame is recycled
                // only after the new one replaces it, and onReady is cleared before it runs so it
                // fires once.
                Runnable install = () -> {
                    if (gen != generation.get()) {
                        result.recycle();
                        return;
                    }
                    Frame previous = frame;
                    frame = result;
                    if (previous != null) previous.recycle();
                    invalidate();
                    Runnable ready = onReady;
                    if (ready != null) {
                        onReady = null;
                        ready.run();
                    }
                };
                if (synchronous) install.run();
                else new Handler(Looper.getMainLooper()).post(install);
            };
            if (synchronous) work.run();
            else WORKER.execute(work);
        }

        /**
         * Saturates, then blurs lightly (radius blur/28, 2 passes) and keeps that copy as deep,
         * then blurs again more strongly (radius blur/8, 3 passes). For blur 40 the radii are 1
         * and 5. The strongly blurred pixels become the backdrop, and the strips are built from
         * both copies.
         */
        private Frame compute(Bitmap source, int bitmapW, int bitmapH, int width, int height,
                              int gen) {
            int[] backdrop = new int[bitmapW * bitmapH];
            source.getPixels(backdrop, 0, bitmapW, 0, 0, bitmapW, bitmapH);
            saturate(backdrop, saturation);
            int[] temp = new int[backdrop.length];
            boxBlur(backdrop, temp, bitmapW, bitmapH, Math.max(1, Math.round(blur / 28f)), 2);
            int[] deep = backdrop.clone();
            boxBlur(backdrop, temp, bitmapW, bitmapH, Math.max(1, Math.round(blur / 8f)), 3);
            // A stale generation recycles the source and returns null, so nothing is installed.
            if (gen != generation.get()) {
                source.recycle();
                return null;
            }
            // The captured bitmap is reused to hold the blurred backdrop.
            source.setPixels(backdrop, 0, bitmapW, 0, 0, bitmapW, bitmapH);

            Frame result = new Frame();
            result.backdrop = source;
            // Strip thickness is the larger of the refraction band and three glow widths, capped
            // at half the shorter side so strips never overlap. Example: refraction 32 and glow 8
            // give 32. Top and bottom strips span the full width, so they own the corners.
            int edge = Math.min((int) Math.ceil(Math.max(refraction, glowWidth * 3f)),
                    Math.min(width, height) / 2);
            result.strips[0] = new Rect(0, 0, width, edge);
            result.strips[1] = new Rect(0, height - edge, width, height);
            result.strips[2] = new Rect(0, edge, edge, height - edge);
            result.strips[3] = new Rect(width - edge, edge, width, height - edge);

            for (int index = 0; index < 4; index++) {
                // Checked before each strip; a stale result recycles whatever was already built.
                if (gen != generation.get()) {
                    result.recycle();
                    return null;
                }
                Rect strip = result.strips[index];
                // A strip is empty when edge is 0, as for a view one pixel wide.
                if (strip.isEmpty()) continue;
                int stripW = strip.width(), stripH = strip.height();
                int[] rim = new int[stripW * stripH];
                int[] highlight = new int[rim.length];
                renderStrip(backdrop, deep, bitmapW, bitmapH, width, height, strip, rim,
                        highlight);
                result.rim[index] = Bitmap.createBitmap(rim, stripW, stripH,
                        Bitmap.Config.ARGB_8888);
                result.highlight[index] = Bitmap.createBitmap(highlight, stripW, stripH,
                        Bitmap.Config.ARGB_8888);
            }
            return result;
        }

        /**
         * Works per pixel in view coordinates relative to the centre. Pixels outside the rounded
         * rect stay transparent. The rim is written only within the refraction band, and the
         * highlight only from the hairline to six glow widths past it.
         */
        private void renderStrip(int[] sharp, int[] deep, int bitmapW, int bitmapH, int width,
                                 int height, Rect strip, int[] rim, int[] highlight) {
            float halfW = width / 2f, halfH = height / 2f;
            // The corner is clamped so a small view still has a valid rounded rect.
            float radius = Math.min(corner, Math.min(halfW, halfH));
            // Maps view pixels plus pad into bitmap pixels; the -0.5 aligns to pixel centres for
            // bilinear sampling.
            float mapX = bitmapW / (float) (width + pad * 2);
            float mapY = bitmapH / (float) (height + pad * 2);
            float[] normal = new float[2];
            int rowWidth = strip.width();

            for (int y = strip.top; y < strip.bottom; y++) {
                for (int x = strip.left; x < strip.right; x++) {
                    int index = (y - strip.top) * rowWidth + (x - strip.left);
                    float px = x + .5f - halfW;
                    float py = y + .5f - halfH;
                    float inward = -roundedRectDistance(px, py, halfW, halfH, radius);
                    if (inward < 0f) continue;
                    normalAt(px, py, halfW, halfH, radius, normal);
                    // Dot product of the normal with the up-left diagonal: 1 facing up-left, -1
                    // facing down-right.
                    float topLight = -.7071068f * normal[0] + -.7071068f * normal[1];

                    if (inward < refraction) {
                        // edge is 1 on the outline and falls to 0 at the inner side of the band.
                        float edge = 1f - inward / refraction;
                        // boundary is 0 along straight sides and 1 at the 45° point of a corner,
                        // raising the displacement there by up to 72%.
                        float boundary = Math.abs(normal[0] * normal[1]) * 2f;
                        float radial = amount * (1f + .72f * boundary);
                        float shift = CapsuleOptics.bevelShift(inward, refraction, radial);
                        // Samples are moved against the outward normal by shift, so content is
                        // pulled from further inside.
                        float sampleX = (x + .5f - normal[0] * shift + pad) * mapX - .5f;
                        float sampleY = (y + .5f - normal[1] * shift + pad) * mapY - .5f;
                        int sharpPixel = sample(sharp, bitmapW, bitmapH, sampleX, sampleY);
                        int lowPass = sample(deep, bitmapW, bitmapH, sampleX, sampleY);
                        // Smoothstep, so the blend toward the deep copy rises gently and is full
                        // at the outline.
                        float contentBlend = edge * edge * (3f - 2f * edge);
                        int refracted = Color.rgb(
                                mix(Color.red(sharpPixel), Color.red(lowPass), contentBlend),
                                mix(Color.green(sharpPixel), Color.green(lowPass), contentBlend),
                                mix(Color.blue(sharpPixel), Color.blue(lowPass), contentBlend));
                        float lit = Math.max(0f, topLight), shaded = Math.max(0f, -topLight);
                        // Example at the outline (edge 1): facing up-left gives 1 - 0.12 + 0.24 =
                        // 1.12, and facing down-right gives 0.78.
                        float response = 1f - .12f * edge * edge
                                + .24f * edge * edge * lit - .1f * edge * edge * shaded;
                        rim[index] = (refracted & 0xFF000000)
                                | (clamp(((refracted >> 16) & 0xFF) * response) << 16)
                                | (clamp(((refracted >> 8) & 0xFF) * response) << 8)
                                | clamp((refracted & 0xFF) * response);
                    }

                    // Lit edges couple fully; shaded edges couple at 60%.
                    float highlightCoupling = topLight > 0f ? topLight : -topLight * .6f;
                    if (inward >= hairline && inward - hairline <= glowWidth * 6f) {
                        // Coverage is 1 through roughly the first rimWidth of the band and fades
                        // to 0 over the next pixel; at density 2 it is full up to 1.1 px past the
                        // hairline and zero beyond 2.1 px.
                        float coverage = Math.max(0f, Math.min(1f,
                                rimWidth - (inward - hairline) + .5f));
                        float sourceCoupling = .35f + .65f * highlightCoupling;
                        float rimTerm = 1f - coverage * sourceCoupling * rimAlpha;
                        float glow = (float) Math.exp(-(inward - hairline) / glowWidth)
                                * highlightCoupling;
                        // Combines rim and glow as 1 - (1 - rim)(1 - glow), so either term alone
                        // lights the pixel.
                        float alpha = 1f - rimTerm * (1f - glow * glowAlpha);
                        // Near-zero alphas stay fully transparent.
                        if (alpha > .003f) {
                            highlight[index] = (Math.round(alpha * 255f) << 24) | 0x00FFFFFF;
                        }
                    }
                }
            }
        }

        /**
         * Signed distance to a centred rounded rect: negative inside, 0 on the outline. Example:
         * half sizes 100 with corner 20 at the centre gives -20 + (-80) = -100.
         */
        static float roundedRectDistance(float px, float py, float halfW, float halfH,
                                                float corner) {
            float dx = Math.abs(px) - (halfW - corner), dy = Math.abs(py) - (halfH - corner);
            float ox = Math.max(dx, 0), oy = Math.max(dy, 0);
            return (float) Math.sqrt(ox * ox + oy * oy) - corner + Math.min(Math.max(dx, dy), 0);
        }

        /**
         * In the corner zones the normal points away from the corner arc's centre. On straight
         * sides it is the axis of the nearer edge (the larger of dx and dy), which is also the
         * fallback when the point sits on the arc centre.
         */
        static void normalAt(float px, float py, float halfW, float halfH, float corner,
                                     float[] normal) {
            float dx = Math.abs(px) - (halfW - corner), dy = Math.abs(py) - (halfH - corner);
            float signX = px < 0 ? -1 : 1, signY = py < 0 ? -1 : 1;
            if (dx >= 0 || dy >= 0) {
                float ox = Math.max(dx, 0), oy = Math.max(dy, 0);
                float length = (float) Math.sqrt(ox * ox + oy * oy);
                if (length > .0001f) {
                    normal[0] = signX * ox / length;
                    normal[1] = signY * oy / length;
                    return;
                }
            }
            if (dx >= dy) {
                normal[0] = signX;
                normal[1] = 0;
            } else {
                normal[0] = 0;
                normal[1] = signY;
            }
        }

        private static int mix(int a, int b, float amount) {
            return Math.round(a + (b - a) * amount);
        }

        /**
         * Bilinear sample of all four channels, with coordinates clamped so edge pixels repeat.
         */
        static int sample(int[] bitmap, int width, int height, float x, float y) {
            x = Math.max(0, Math.min(width - 1f, x));
            y = Math.max(0, Math.min(height - 1f, y));
            int left = (int) x, top = (int) y;
            int right = Math.min(width - 1, left + 1), bottom = Math.min(height - 1, top + 1);
            float mixX = x - left, mixY = y - top;
            int result = 0;
            for (int shift = 0; shift <= 24; shift += 8) {
                float a = ((bitmap[top * width + left] >>> shift) & 0xFF) * (1 - mixX)
                        + ((bitmap[top * width + right] >>> shift) & 0xFF) * mixX;
                float b = ((bitmap[bottom * width + left] >>> shift) & 0xFF) * (1 - mixX)
                        + ((bitmap[bottom * width + right] >>> shift) & 0xFF) * mixX;
                result |= Math.round(a * (1 - mixY) + b * mixY) << shift;
            }
            return result;
        }

        /**
         * Uses Rec. 709 luma weights and scales each channel's distance from luminance by amount,
         * leaving alpha untouched.
         */
        private static void saturate(int[] pixels, float amount) {
            for (int index = 0; index < pixels.length; index++) {
                int color = pixels[index];
                float red = (color >> 16) & 0xFF, green = (color >> 8) & 0xFF,
                        blue = color & 0xFF;
                float luminance = .2126f * red + .7152f * green + .0722f * blue;
                pixels[index] = (color & 0xFF000000)
                        | (clamp(luminance + (red - luminance) * amount) << 16)
                        | (clamp(luminance + (green - luminance) * amount) << 8)
                        | clamp(luminance + (blue - luminance) * amount);
            }
        }

        private static int clamp(float value) {
            return value < 0 ? 0 : value > 255 ? 255 : Math.round(value);
        }

        /**
         * Each pass blurs horizontally from source into destination, then vertically back into
         * source, so the result ends in source. destination is scratch space of the same length.
         * Repeated passes approach a Gaussian.
         */
        static void boxBlur(int[] source, int[] destination, int width, int height, int radius,
                                    int passes) {
            for (int pass = 0; pass < passes; pass++) {
                blurLine(source, destination, width, height, radius, true);
                blurLine(destination, source, width, height, radius, false);
            }
        }

        /**
         * Running-sum box blur over each row or column. Out-of-range positions clamp to the ends;
         * with radius 1 the first window is input[0], input[0], input[1]. Each step adds the
         * sample entering the window and removes the one leaving it. Averages truncate.
         */
        private static void blurLine(int[] input, int[] output, int width, int height, int radius,
                                     boolean horizontal) {
            int lines = horizontal ? height : width, length = horizontal ? width : height;
            int window = radius * 2 + 1;
            for (int line = 0; line < lines; line++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int offset = -radius; offset <= radius; offset++) {
                    int color = input[index(line, Math.max(0, Math.min(length - 1, offset)),
                            width, horizontal)];
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                }
                for (int position = 0; position < length; position++) {
                    output[index(line, position, width, horizontal)] = (a / window << 24)
                            | (r / window << 16) | (g / window << 8) | b / window;
                    int add = input[index(line, Math.min(length - 1, position + radius + 1), width,
                            horizontal)];
                    int subtract = input[index(line, Math.max(0, position - radius), width, horizontal)];
                    a += (add >>> 24) - (subtract >>> 24);
                    r += ((add >> 16) & 0xFF) - ((subtract >> 16) & 0xFF);
                    g += ((add >> 8) & 0xFF) - ((subtract >> 8) & 0xFF);
                    b += (add & 0xFF) - (subtract & 0xFF);
                }
            }
        }

        /**
         * Vertical passes treat line as the column and position as the row.
         */
        private static int index(int line, int position, int width, boolean horizontal) {
            return horizontal ? line * width + position : position * width + line;
        }

        /**
         * Owns the backdrop bitmap plus up to four strip layers, each drawn unpainted into its
         * rectangle in view coordinates.
         */
        static final class Frame {
            Bitmap backdrop;
            final Rect[] strips = new Rect[4];
            final Bitmap[] rim = new Bitmap[4];
            final Bitmap[] highlight = new Bitmap[4];

            void draw(Canvas canvas, Bitmap[] layers) {
                for (int index = 0; index < 4; index++) {
                    if (layers[index] != null && !layers[index].isRecycled()) {
                        canvas.drawBitmap(layers[index], null, strips[index], null);
                    }
                }
            }

            /**
             * Recycles everything and nulls the references, so calling it twice is harmless.
             */
            void recycle() {
                if (backdrop != null && !backdrop.isRecycled()) backdrop.recycle();
                backdrop = null;
                for (int index = 0; index < 4; index++) {
                    if (rim[index] != null && !rim[index].isRecycled()) rim[index].recycle();
                    rim[index] = null;
                    if (highlight[index] != null && !highlight[index].isRecycled()) {
                        highlight[index].recycle();
                    }
                    highlight[index] = null;
                }
            }
        }
    }
}
