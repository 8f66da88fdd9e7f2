/*
 * Draws a key bubble as a path-based shape in one of two styles, rebuilt lazily from the
 * drawable's bounds and an optional anchor rectangle. setAnchorInContent and onBoundsChange only
 * raise the dirty flag. draw, getOutline and contourForTest call rebuildPath first whenever that
 * flag is set; rebuildPath resets the paths and hands off to buildConnected or buildDroplet.
 * buildDroplet also caches the head center, radius, tip and bottom, builds the layer shaders and
 * overrides the stroke and rim paints, and drawDropletGlass reads all of that back. Alpha is
 * applied through one saved layer, and the color filter goes onto every paint.
 */
package com.soldalia.ime;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Key bubble background.
 *
 * <p>{@code droplet}: a glass teardrop — a round head whose lower part narrows
 * to a rounded tip that leans toward the anchor. It is painted with layered
 * shaders: body fill, a vertical tint, a caustic pool, a tip glow, a specular
 * crescent, small highlights and an inner rim.
 *
 * <p>{@code connected}: a rounded head joined to a narrower stem below it
 * through curved necks.
 */
final class KeyBubbleDrawable extends Drawable {

    /**
     * Only the two factory methods set this. rebuildPath builds the connected shape for
     * "connected" and the droplet shape for anything else, while draw checks for "droplet".
     */
    private final String style;
    private final int baseFillColor;
    private final boolean dark;
    private final float density;
    private final float cornerRadius;
    /**
     * Only buildConnected reads the stem radius and the two preferred heights; the droplet factory
     * passes zero for the stem radius and neck height.
     */
    private final float stemCornerRadius;
    private final float preferredHeadHeight;
    private final float preferredNeckHeight;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path contour = new Path(); // outer silhouette
    private final Path innerRimContour = new Path(); // inset inner edge ring
    private final Path highlightCrescent = new Path(); // specular crescent
    private final RectF arcRect = new RectF();
    /**
     * Starts true so the first draw, outline or test call builds the paths from the current
     * bounds.
     */
    private boolean dirty = true;
    /**
     * At 255, draw uses a plain save and no offscreen layer; any lower value routes all drawing
     * through saveLayerAlpha.
     */
    private int layerAlpha = 255;
    /**
     * False until the first setAnchorInContent call. Without an anchor, the connected stem is
     * centered and the droplet tip sits under the head center.
     */
    private boolean hasAnchor;
    // Anchor rectangle in content-box coordinates.
    private float anchorLeft;
    private float anchorTop;
    private float anchorRight;
    private float anchorBottom;
    // Cached droplet layout used at draw time.
    private float dropCx;
    private float dropCy;
    private float dropRadius;
    private float dropTipX;
    private float dropBottom;
    // Droplet shaders (built in rebuildPath, reused each draw).
    private Shader bodyCurveShader; // top->bottom tint
    private Shader causticShader;   // pool in the lower body
    private float causticX;
    private float causticY;
    private float causticR;
    private Shader tipGlowShader;   // glow near the tip
    private float tipGlowR;
    private Shader crescentShader;  // fade along the crescent

    private KeyBubbleDrawable(String style, int baseFillColor, boolean dark, float density,
                              float cornerRadius, float stemCornerRadius,
                              float preferredHeadHeight, float preferredNeckHeight) {
        this.style = style;
        this.baseFillColor = baseFillColor;
        this.dark = dark;
        this.density = density;
        this.cornerRadius = cornerRadius;
        this.stemCornerRadius = stemCornerRadius;
        this.preferredHeadHeight = preferredHeadHeight;
        this.preferredNeckHeight = preferredNeckHeight;

        // The stroke width and color set here hold only for the connected style; buildDroplet
        // replaces both on every rebuild. Example: density 2 gives a width of max(1, 1.5) = 1.5
        // px.
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(baseFillColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, density * 0.75f));
        strokePaint.setColor(dark ? 0x2affffff : 0x1a000000);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(dark ? 0x30000000 : 0x18000000);
        glassPaint.setStyle(Paint.Style.FILL);
        innerRimPaint.setStyle(Paint.Style.STROKE);
        innerRimPaint.setStrokeCap(Paint.Cap.ROUND);
        innerRimPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    static KeyBubbleDrawable connected(int baseFillColor, boolean dark, float density,
                                       float cornerRadius, float stemCornerRadius,
                                       float preferredHeadHeight, float preferredNeckHeight) {
        // Passes every argument through unchanged.
        return new KeyBubbleDrawable("connected", baseFillColor, dark, density,
                cornerRadius, stemCornerRadius, preferredHeadHeight, preferredNeckHeight);
    }

    static KeyBubbleDrawable droplet(int baseFillColor, boolean dark, float density,
                                     float cornerRadius) {
        // The given radius is halved into cornerRadius, which getOutline's fallback uses, and
        // stored in full as preferredHeadHeight. Example: 12 gives a fallback outline radius of 6.
        return new KeyBubbleDrawable("droplet", baseFillColor, dark, density,
                cornerRadius * 0.5f, 0f, cornerRadius, 0f);
    }

    String style() {
        return style;
    }

    boolean isGlassDroplet() {
        return "droplet".equals(style);
    }

    /**
     * Set the anchor rectangle in content-box coordinates.
     * Triggers a path rebuild on the next draw if it moved by a quarter pixel or more.
     */
    void setAnchorInContent(float left, float top, float right, float bottom) {
        // Compares against the last stored anchor, not the previous call. Small moves therefore
        // add up until one edge differs by 0.25 px or more: 0.2 px twice triggers a rebuild on the
        // second call. The first call always passes, because hasAnchor is false.
        if (hasAnchor
                && Math.abs(anchorLeft - left) < 0.25f
                && Math.abs(anchorTop - top) < 0.25f
                && Math.abs(anchorRight - right) < 0.25f
                && Math.abs(anchorBottom - bottom) < 0.25f) {
            return;
        }
        hasAnchor = true;
        anchorLeft = left;
        anchorTop = top;
        anchorRight = right;
        anchorBottom = bottom;
        dirty = true;
        // Asks the host to redraw, so the rebuilt path appears without waiting for some other
        // invalidation.
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Does not invalidate; the new path is built on the next draw or outline request.
        dirty = true;
    }

    private void rebuildPath() {
        // Cleared before the size check, so a too-small bounds leaves empty paths. draw then
        // returns early until the bounds or the anchor change again.
        dirty = false;
        contour.reset();
        innerRimContour.reset();
        highlightCrescent.reset();
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        // At 2 px or less in either direction, nothing is built. draw skips painting, and
        // getOutline falls back to the bounds.
        if (width <= 2f || height <= 2f) return;
        if ("connected".equals(style)) buildConnected(width, height);
        else buildDroplet(width, height);
    }

    private void buildConnected(float width, float height) {
        // Everything below is measured inside an inset of at least 1 px, or 1.5 dp. The content
        // size is floored at 4 by 8 so the later clamps never see a negative span.
        float inset = Math.max(1f, density * 1.5f);
        float left = inset;
        float top = inset;
        float right = width - inset;
        float bottom = height - inset;
        float contentWidth = Math.max(4f, right - left);
        float contentHeight = Math.max(8f, bottom - top);

        float stemLeft;
        float stemRight;
        float shoulderY;
        if (hasAnchor) {
            // The stem follows the anchor horizontally but stays inside the head and at least 4 px
            // wide. The shoulder aims 2 dp below the anchor top, kept at least 38% of the way down
            // and 4 px above the bottom. Example: top 3, content height 100, anchor top 50 and
            // density 2 give max(41, min(bottom - 4, 54)) = 54.
            stemLeft = Math.max(left, Math.min(right - 4f, anchorLeft));
            stemRight = Math.max(stemLeft + 4f, Math.min(right, anchorRight));
            shoulderY = Math.max(top + contentHeight * 0.38f,
                    Math.min(bottom - 4f, anchorTop + density * 2f));
        } else {
            // With no anchor, the stem is 62% of the content width, centered on the full width.
            // The shoulder sits one preferred head plus neck below the top.
            float stemWidth = contentWidth * 0.62f;
            stemLeft = (width - stemWidth) * 0.5f;
            stemRight = stemLeft + stemWidth;
            shoulderY = Math.min(bottom - 4f,
                    top + preferredHeadHeight + preferredNeckHeight);
        }

        // The neck is at least 4 dp and at most the preferred height, and shrinks so that 16 dp of
        // head remain above it. Example with density 2, top 3, shoulder 54 and preferred neck 20:
        // 54 - 3 - 32 = 19, so the neck is 19, neckTop = max(27, 35) = 35 and the head is 32 high.
        float neckHeight = Math.max(density * 4f, Math.min(preferredNeckHeight,
                Math.max(density * 4f, shoulderY - top - density * 16f)));
        float neckTop = Math.max(top + density * 12f, shoulderY - neckHeight);
        float headHeight = Math.max(4f, neckTop - top);
        float stemHeight = Math.max(4f, bottom - shoulderY);
        // Corner radii are capped at 45% of their width, and at 48% or 45% of their height. This
        // keeps the two arcs of each part from overlapping.
        float topRadius = Math.max(2f, Math.min(cornerRadius,
                Math.min(contentWidth * 0.45f, headHeight * 0.48f)));
        float stemRadius = Math.max(1f, Math.min(stemCornerRadius,
                Math.min((stemRight - stemLeft) * 0.45f, stemHeight * 0.45f)));
        // The neck curves use one control point at 55% of the neck height on the outer edge and
        // one at 45% on the stem edge. This gives an S-bend with vertical tangents at both ends.
        float lowerNeckControlY = neckTop + (shoulderY - neckTop) * 0.55f;
        float upperNeckControlY = neckTop + (shoulderY - neckTop) * 0.45f;

        // The contour runs clockwise from the left edge just below the top-left arc. The final
        // close draws the straight left head edge back up from neckTop.
        contour.moveTo(left, top + topRadius);
        arcRect.set(left, top, left + topRadius * 2f, top + topRadius * 2f);
        contour.arcTo(arcRect, 180f, 90f, false);
        contour.lineTo(right - topRadius, top);
        arcRect.set(right - topRadius * 2f, top, right, top + topRadius * 2f);
        contour.arcTo(arcRect, 270f, 90f, false);
        contour.lineTo(right, neckTop);

        // Right side: curve in from the head edge to the stem.
        if (Math.abs(right - stemRight) > 0.75f) {
            contour.cubicTo(right, lowerNeckControlY, stemRight, upperNeckControlY,
                    stemRight, shoulderY);
        } else {
            contour.lineTo(stemRight, shoulderY);
        }
        contour.lineTo(stemRight, bottom - stemRadius);
        arcRect.set(stemRight - stemRadius * 2f, bottom - stemRadius * 2f,
                stemRight, bottom);
        contour.arcTo(arcRect, 0f, 90f, false);
        contour.lineTo(stemLeft + stemRadius, bottom);
        arcRect.set(stemLeft, bottom - stemRadius * 2f,
                stemLeft + stemRadius * 2f, bottom);
        contour.arcTo(arcRect, 90f, 90f, false);
        contour.lineTo(stemLeft, shoulderY);

        // Left side returns up through the matching neck.
        if (Math.abs(stemLeft - left) > 0.75f) {
            contour.cubicTo(stemLeft, upperNeckControlY, left, lowerNeckControlY,
                    left, neckTop);
        } else {
            contour.lineTo(left, neckTop);
        }
        contour.close();
    }

    /**
     * Build the droplet contour for the given center / radius / tip / bottom.
     * A circular arc runs over the top between two shoulder points 24 degrees
     * below the horizontal; cubic curves lead from the shoulders down to a
     * small rounded tip.
     */
    private void buildDropletContour(Path p, float dropCx, float dropCy,
                                     float dropRadius, float dropTipX, float dropBottom) {
        // Reset here because the same routine fills both the outer contour and the inset rim path.
        p.reset();
        final double shoulderAngle = 24.0;
        // Canvas y grows downward, so adding the sine puts both shoulders below the center. The
        // arc runs from 156° (180 - 24) clockwise through 228° over the top and ends at 24°, the
        // right shoulder.
        float cosA = (float) Math.cos(Math.toRadians(shoulderAngle));
        float sinA = (float) Math.sin(Math.toRadians(shoulderAngle));
        float rightShoulderX = dropCx + dropRadius * cosA;
        float shoulderY = dropCy + dropRadius * sinA;
        float leftShoulderX = dropCx - dropRadius * cosA;
        // The tip spans at least 4 px. tipWidth is at most 2.8 dp or 14% of the radius. Because
        // the quad's control point sits on dropBottom, its lowest point is halfway between tipTopY
        // and dropBottom, 0.425 tipWidth above the bottom.
        float tipHeight = Math.max(4f, dropBottom - shoulderY);
        float tipReach = tipHeight * 0.48f;
        float tipWidth = Math.min(density * 2.8f, dropRadius * 0.14f);
        float tipTopY = dropBottom - tipWidth * 0.85f;

        arcRect.set(dropCx - dropRadius, dropCy - dropRadius,
                dropCx + dropRadius, dropCy + dropRadius);
        p.moveTo(leftShoulderX, shoulderY);
        p.arcTo(arcRect, 156f, 228f, false);
        // The first control point lies along the direction (-sin, cos), the clockwise tangent of
        // the circle at the right shoulder. The arc therefore flows into the curve without a
        // corner; the left side mirrors this on its way back.
        p.cubicTo(
                rightShoulderX - sinA * tipReach, shoulderY + cosA * tipReach,
                dropTipX + tipWidth + (rightShoulderX - dropTipX) * 0.12f,
                dropBottom - tipHeight * 0.22f,
                dropTipX + tipWidth, tipTopY);
        p.quadTo(dropTipX, dropBottom, dropTipX - tipWidth, tipTopY);
        p.cubicTo(
                dropTipX - tipWidth - (dropTipX - leftShoulderX) * 0.12f,
                dropBottom - tipHeight * 0.22f,
                leftShoulderX + sinA * tipReach, shoulderY + cosA * tipReach,
                leftShoulderX, shoulderY);
        p.close();
    }

    private void buildDroplet(float width, float height) {
        // Example: width 100, height 140, density 2 gives insets 6.4, 4.4 and 8.8. headR =
        // min(43.6, 126.8 × 0.40 = 50.72) = 43.6, the center sits at 48 and the bottom at 131.2.
        float insetX = Math.max(2.5f, density * 3.2f);
        float insetTop = Math.max(2f, density * 2.2f);
        // Bottom gets a little more room than the top.
        float insetBot = Math.max(3.5f, density * 4.4f);
        float avail = width - insetX * 2f;
        float headR = Math.min(avail * 0.5f, (height - insetTop - insetBot) * 0.40f);
        headR = Math.max(4f, headR);
        // These locals shadow the cached fields of the same names; the this.* assignments below
        // publish them for drawDropletGlass.
        float dropCx = width * 0.5f;
        float dropCy = insetTop + headR;
        float dropBottom = height - insetBot;

        // Lean the tip toward the anchor's center, clamped to a fraction of
        // the head radius around the drop's center.
        float dropTipX = dropCx;
        // The tip moves toward the anchor's center by at most 38% of the head radius either way.
        // In the example above, a far-left anchor puts the tip 16.57 px left of center.
        if (hasAnchor) {
            float anchorCenterX = (anchorLeft + anchorRight) * 0.5f;
            float clampRadius = headR * 0.38f;
            dropTipX = Math.max(dropCx - clampRadius,
                    Math.min(dropCx + clampRadius, anchorCenterX));
        }

        // Cache layout for the layered draw.
        this.dropCx = dropCx;
        this.dropCy = dropCy;
        this.dropRadius = headR;
        this.dropTipX = dropTipX;
        this.dropBottom = dropBottom;

        // ---- main body: the full drop ----
        buildDropletContour(contour, dropCx, dropCy, headR, dropTipX, dropBottom);

        // ---- inner rim ring: the same contour built slightly inset ----
        float rimInset = Math.max(0.8f, density * 1.05f);
        // The rim ring reuses the contour routine with a smaller radius (at least 2) and a raised
        // bottom (at least 4 px below the center), so the ring follows the drop's shape.
        buildDropletContour(innerRimContour, dropCx, dropCy,
                Math.max(2f, headR - rimInset), dropTipX,
                Math.max(dropCy + 4f, dropBottom - rimInset));

        // ---- highlight crescent near the top-left, between two concentric arcs ----
        float outerRadius = headR * 0.87f;
        float innerRadius = headR * 0.67f;
        arcRect.set(dropCx - outerRadius, dropCy - outerRadius,
                dropCx + outerRadius, dropCy + outerRadius);
        // The outer arc covers 206° to 270°, the upper left; forceMoveTo starts a fresh contour
        // there. The inner arc runs back from 270° to 206°, so close seals a band 20% of the
        // radius thick.
        highlightCrescent.arcTo(arcRect, 206f, 64f, true);
        arcRect.set(dropCx - innerRadius, dropCy - innerRadius,
                dropCx + innerRadius, dropCy + innerRadius);
        highlightCrescent.arcTo(arcRect, 270f, -64f, false);
        highlightCrescent.close();

        // ---- body fill: radial gradient blended toward the key color ----
        int fillR = Color.red(baseFillColor);
        int fillG = Color.green(baseFillColor);
        int fillB = Color.blue(baseFillColor);
        if (dark) {
            int lift = blendRgb(0xff7a8698, fillR, fillG, fillB, 0.22f, 0xbc);
            int core = blendRgb(0xff363c48, fillR, fillG, fillB, 0.25f, 0xae);
            int belly = blendRgb(0xff1e232e, fillR, fillG, fillB, 0.22f, 0xd2);
            fillPaint.setShader(new RadialGradient(
                    dropCx - headR * 0.28f, dropCy - headR * 0.30f,
                    Math.max(4f, headR * 1.48f),
                    new int[]{lift, core, belly}, new float[]{0f, 0.62f, 1f},
                    Shader.TileMode.CLAMP));
            // Outline.
            strokePaint.setStrokeWidth(Math.max(0.8f, density * 0.70f));
            strokePaint.setColor(0x52000000);
            // Inner rim: diagonal gradient from top-left to bottom-right.
            innerRimPaint.setStrokeWidth(Math.max(1f, density * 1.15f));
            innerRimPaint.setShader(new LinearGradient(
                    dropCx - headR, dropCy - headR, dropCx + headR, dropBottom,
                    new int[]{0xbaffffff, 0x38dcebff, 0x20ffffff, 0x82b8dcff},
                    new float[]{0f, 0.36f, 0.64f, 1f}, Shader.TileMode.CLAMP));
        } else {
            int lift = blendRgb(0xffffffff, fillR, fillG, fillB, 0.10f, 0xd4);
            int core = blendRgb(0xffecf4fc, fillR, fillG, fillB, 0.16f, 0xb8);
            int belly = blendRgb(0xffcedcec, fillR, fillG, fillB, 0.18f, 0xce);
            fillPaint.setShader(new RadialGradient(
                    dropCx - headR * 0.28f, dropCy - headR * 0.30f,
                    Math.max(4f, headR * 1.48f),
                    new int[]{lift, core, belly}, new float[]{0f, 0.64f, 1f},
                    Shader.TileMode.CLAMP));
            // Outline.
            strokePaint.setStrokeWidth(Math.max(0.8f, density * 0.65f));
            strokePaint.setColor(0x30203048);
            // Inner rim: diagonal gradient from top-left to bottom-right.
            innerRimPaint.setStrokeWidth(Math.max(1f, density * 1.25f));
            innerRimPaint.setShader(new LinearGradient(
                    dropCx - headR, dropCy - headR, dropCx + headR, dropBottom,
                    new int[]{0xf2ffffff, 0x58ffffff, 0x26ffffff, 0xd8ffffff},
                    new float[]{0f, 0.34f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        }

        // Vertical tint over the body (top -> bottom).
        float stripeY0 = dropCy - headR;
        int b0 = dark ? 0x30ffffff : 0x42ffffff;
        int b1 = dark ? 0x06ffffff : 0x08ffffff;
        int b2 = dark ? 0x22000000 : 0x16546c88;
        int b3 = dark ? 0x2a9ec8ff : 0x4cffffff;
        bodyCurveShader = new LinearGradient(
                dropCx, stripeY0, dropCx, dropBottom,
                new int[]{b0, b1, b2, b3}, new float[]{0f, 0.35f, 0.68f, 1f},
                Shader.TileMode.CLAMP);

        // Caustic pool in the lower body.
        causticX = dropCx + headR * 0.14f;
        causticY = dropCy + headR * 0.68f;
        causticR = Math.max(4f, headR * 0.88f);
        causticShader = new RadialGradient(causticX, causticY, causticR,
                dark ? new int[]{0x66b4d8ff, 0x24a8cfff, 0x00ffffff}
                     : new int[]{0xccffffff, 0x52ffffff, 0x00ffffff},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);

        // Glow near the tip.
        tipGlowR = Math.max(3f, headR * 0.36f);
        tipGlowShader = new RadialGradient(dropTipX,
                dropBottom - tipGlowR * 0.45f, tipGlowR,
                dark ? new int[]{0x54cbe4ff, 0x00ffffff}
                     : new int[]{0xaeffffff, 0x00ffffff},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP);

        // Crescent gradient fading out toward the inner end.
        float csx0 = dropCx - headR * 0.85f;
        float csy0 = dropCy - headR * 0.85f;
        float csx1 = dropCx - headR * 0.10f;
        float csy1 = dropCy - headR * 0.25f;
        crescentShader = new LinearGradient(csx0, csy0, csx1, csy1,
                dark ? new int[]{0xb8ffffff, 0x58ffffff, 0x00ffffff}
                     : new int[]{0xf2ffffff, 0x88ffffff, 0x00ffffff},
                new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP);
    }

    /** Blend the RGB of {@code top} toward a base RGB by {@code t}, with the given alpha. */
    private static int blendRgb(int top, int baseR, int baseG, int baseB,
                                float t, int alpha) {
        // Linear mix per channel; t = 0 keeps the top color. Example: top red 255, base red 0, t =
        // 0.10 gives round(229.5) = 230. The clamp holds results in 0 to 255 even for t outside 0
        // to 1.
        int r = Math.round(Color.red(top) * (1f - t) + baseR * t);
        int g = Math.round(Color.green(top) * (1f - t) + baseG * t);
        int b = Math.round(Color.blue(top) * (1f - t) + baseB * t);
        return Color.argb(alpha, Math.max(0, Math.min(255, r)),
                Math.max(0, Math.min(255, g)), Math.max(0, Math.min(255, b)));
    }

    /**
     * Draw the droplet in layers:
     * <ol>
     *   <li>two offset shadow passes under the contour</li>
     *   <li>body fill, vertical tint, caustic pool and tip glow</li>
     *   <li>crescent highlight, a rotated specular oval and two small dots</li>
     *   <li>inner rim ring</li>
     *   <li>outline stroke</li>
     * </ol>
     * Steps 2 to 4 are clipped to the body contour.
     */
    private void drawDropletGlass(Canvas canvas) {
        // These fields hold values only after buildDroplet; draw ensures that by rebuilding when
        // dirty before calling in here.
        float dcx = dropCx;
        float dcy = dropCy;
        float headR = dropRadius;
        float dby = dropBottom;

        // 1) Shadow: two passes at different offsets and alphas.
        shadowPaint.setShader(null);
        // The farther 3.2 dp shadow is drawn first, then the nearer 1.5 dp one. Each uses a
        // translated save and restore so the offsets never reach the body.
        canvas.save();
        canvas.translate(0f, density * 3.2f);
        shadowPaint.setColor(dark ? 0x2e000000 : 0x16142030);
        canvas.drawPath(contour, shadowPaint);
        canvas.restore();
        canvas.save();
        canvas.translate(0f, density * 1.5f);
        shadowPaint.setColor(dark ? 0x24000000 : 0x18142030);
        canvas.drawPath(contour, shadowPaint);
        canvas.restore();

        // Everything below is clipped to the body.
        int save = canvas.save();
        canvas.clipPath(contour);
        try {
            // A. Body fill.
            canvas.drawPath(contour, fillPaint);

            // B. Vertical tint over the whole body.
            glassPaint.setAlpha(255);
            glassPaint.setShader(bodyCurveShader);
            // The rectangle overshoots the head circle and the tip by 2 px; the clip trims it, so
            // the tint covers the whole body with no gaps.
            canvas.drawRect(dcx - headR - 2f, dcy - headR - 2f,
                    dcx + headR + 2f, dby + 2f, glassPaint);

            // C. Caustic pool.
            glassPaint.setShader(causticShader);
            canvas.drawCircle(causticX, causticY, causticR, glassPaint);

            // D. Tip glow.
            glassPaint.setShader(tipGlowShader);
            canvas.drawCircle(dropTipX, dby - tipGlowR * 0.45f, tipGlowR, glassPaint);

            // E. Crescent highlight.
            glassPaint.setShader(crescentShader);
            canvas.drawPath(highlightCrescent, glassPaint);

            // F/G. Rotated specular oval and two small dots.
            glassPaint.setShader(null);
            glassPaint.setColor(dark ? 0xccffffff : 0xf0ffffff);
            canvas.save();
            // The oval is placed up and left of center, then turned by -36° about its own center.
            // It is 0.28 by 0.13 of the radius.
            canvas.translate(dcx - headR * 0.45f, dcy - headR * 0.52f);
            canvas.rotate(-36f);
            arcRect.set(-headR * 0.14f, -headR * 0.065f,
                    headR * 0.14f, headR * 0.065f);
            canvas.drawOval(arcRect, glassPaint);
            canvas.restore();

            glassPaint.setColor(dark ? 0x66d4eaff : 0xa8ffffff);
            // The dots keep a 1.2 px minimum radius so they stay visible on small heads.
            float sparkle = headR * 0.048f;
            canvas.drawCircle(dcx - headR * 0.62f, dcy - headR * 0.28f,
                    Math.max(1.2f, sparkle), glassPaint);

            glassPaint.setColor(dark ? 0x48c2e0ff : 0x88ffffff);
            canvas.drawCircle(dcx + headR * 0.30f, dcy + headR * 0.58f,
                    Math.max(1.2f, sparkle), glassPaint);

            // H. Inner rim.
            if (!innerRimContour.isEmpty()) {
                canvas.drawPath(innerRimContour, innerRimPaint);
            }
        } finally {
            canvas.restoreToCount(save);
        }

        // Outline, drawn after the body and outside the clip.
        canvas.drawPath(contour, strokePaint);
    }

    @Override
    public void draw(Canvas canvas) {
        // Shapes are built lazily here, so bounds and anchor changes cost one rebuild per frame at
        // most.
        if (dirty) rebuildPath();
        if (contour.isEmpty()) return;
        // Every branch restores to this count, which also drops the offscreen layer when alpha is
        // below 255.
        int layer = layerAlpha < 255 ? canvas.saveLayerAlpha(null, layerAlpha) : canvas.save();
        if ("droplet".equals(style)) {
            drawDropletGlass(canvas);
            canvas.restoreToCount(layer);
            return;
        }
        // connected: offset shadow, fill, outline.
        canvas.save();
        // The connected style uses a single shadow, offset 1.8 dp down, under the fill and
        // outline.
        canvas.translate(0f, density * 1.8f);
        canvas.drawPath(contour, shadowPaint);
        canvas.restore();
        canvas.drawPath(contour, fillPaint);
        canvas.drawPath(contour, strokePaint);
        canvas.restoreToCount(layer);
    }

    @Override
    public void getOutline(Outline outline) {
        // Rebuilds first so the outline matches what the next draw will paint.
        if (dirty) rebuildPath();
        // On Android R and later, the outline follows the exact contour at full alpha. Otherwise,
        // or with an empty contour, it is the bounds with cornerRadius at outline alpha 0, which
        // leaves any elevation shadow transparent.
        if (!contour.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            outline.setPath(contour);
            outline.setAlpha(1f);
            return;
        }
        Rect bounds = getBounds();
        if (!bounds.isEmpty()) {
            outline.setRoundRect(bounds, cornerRadius);
            outline.setAlpha(0f);
        } else {
            outline.setEmpty();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Kept for draw's saveLayerAlpha rather than set on the paints, so overlapping layers fade
        // as one image.
        layerAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // All five paints get the filter, so shadows, fills, rims and outlines shift together.
        fillPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
        shadowPaint.setColorFilter(colorFilter);
        glassPaint.setColorFilter(colorFilter);
        innerRimPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The shape never fills its whole bounds, so the drawable reports itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }

    Path contourForTest() {
        // Rebuilds if needed, then returns a copy so callers cannot change the path that gets
        // drawn.
        if (dirty) rebuildPath();
        return new Path(contour);
    }
}
