/*
 * Draws a bottom tab bar of four icon-and-label tabs on a rounded glass rail, with a movable lens
 * that marks the selected tab and can be tapped or dragged to another tab. dispatchTouchEvent
 * turns horizontal drags into a fractional lens position and leaves taps to each tab's click
 * listener. Both paths end in choose, which recolors the tabs, animates the position through
 * settle and reports new choices through the callback. A separately animated press value widens
 * the rail, scales the labels and enlarges the lens, and updateRail recomputes the geometry from
 * it. Drawing has two passes: onDraw paints the rail from the backdrop shader, then dispatchDraw
 * draws the labels and a lens that samples a cached snapshot of them, using runtime shaders on API
 * 33+ hardware canvases and LegacyTabGlass otherwise.
 */
package com.soldalia.ime;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * selected is the committed tab index and position is the fractional lens location from 0 to
 * LABELS.length - 1. They differ only while a drag or travel animation runs, and settle always
 * animates position back to selected.
 */
final class SettingsTabBar extends LinearLayout {
    static final int HEIGHT_DP = 80;
    /**
     * The array length sets the tab count, the icon kinds built in the constructor, and every
     * clamp on position and tab indexes.
     */
    static final String[] LABELS = {"开始", "设置", "统计", "关于"};
    private static final PathInterpolator TAB_TRAVEL = new PathInterpolator(0.38f, 0f, 0.26f, 1f);

    private final SettingsPalette palette;
    private final IntConsumer onSelect;
    private final GlassShader glass;
    /**
     * The visible pill in view coordinates. It stays empty until updateRail runs with a nonzero
     * size, and while it is empty, drawing, outline and hit testing all skip it.
     */
    private final RectF rail = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The rail-shaped region the lens samples its material from. dispatchDraw rebuilds it each
     * frame and widens it with press, separately from the visible rail.
     */
    private final RectF samplingRail = new RectF();
    /**
     * A gradient with the same colour at both stops. It acts as a solid backdrop-coloured shader
     * whenever no backdrop texture is available.
     */
    private final Shader emptyPage;
    private final float density;
    private final float touchSlop;
    private final Icon[] icons = new Icon[LABELS.length];
    private final TextView[] labels = new TextView[LABELS.length];

    private int selected;
    /**
     * Fractional tab index. For example, 1.5 places the lens halfway between the second and third
     * tabs.
     */
    private float position;
    /**
     * Ranges from 0 to the capped travel distance and widens the lens mid-travel; settle sets it.
     */
    private float stretch;
    /**
     * Ranges from 0 (resting) to 1 (held). It drives rail margin, label scale, lens size and
     * shader refraction.
     */
    private float press;
    private float labelScale = 1f;
    /**
     * How far, in tab units, the finger sat from the lens centre at touch-down. Subtracting it
     * keeps the lens from jumping under the finger.
     */
    private float grabOffset;
    private float downX;
    private float downY;
    private boolean tracking;
    private boolean dragging;
    private ValueAnimator travel;
    private ValueAnimator pressAnimation;
    /**
     * Cached snapshot of the unscaled children, which the lens shader reads. It is cleared
     * whenever colours, size or layout change, and rebuilt lazily in dispatchDraw.
     */
    private BitmapShader fixedLabels;
    private Shader pageTexture;
    private final Matrix labelTransform = new Matrix();

    SettingsTabBar(Context context, SettingsPalette palette, int selected,
            IntConsumer onSelect) {
        super(context);
        this.palette = palette;
        this.onSelect = onSelect;
        this.selected = selected;
        // Starting position equal to selected means no travel animation plays when the bar is
        // created.
        position = selected;
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        emptyPage = new LinearGradient(0f, 0f, 0f,
                1f, palette.backdrop, palette.backdrop, Shader.TileMode.CLAMP);
        pageTexture = emptyPage;
        // RuntimeShader needs API 33. create returns null when the shader fails to build, so a
        // null glass means every draw goes through LegacyTabGlass.
        glass = Build.VERSION.SDK_INT >= 33 ? GlassShader.create(palette.dark) : null;
        setTag("settings.bottom_tabs");
        // LinearLayout skips onDraw by default, and without this call the rail would never be
        // painted.
        setWillNotDraw(false);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(21), dp(3), dp(21), dp(3));
        setElevation(density * 0.7f);
        // The shadow outline follows the current rail as a pill with a radius of half its height.
        // Until the rail has a size, the outline is left unset.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                if (!rail.isEmpty()) {
                    outline.setRoundRect((int) rail.left, (int) rail.top,
                            (int) rail.right, (int) rail.bottom, rail.height() / 2f);
                }
            }
        });
        for (int i = 0; i < LABELS.length; i++) {
            LinearLayout tab = new LinearLayout(context);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setTag("settings.tab." + i);
            tab.setContentDescription(LABELS[i]);
            tab.setFocusable(true);
            tab.setDefaultFocusHighlightEnabled(false);
            // A per-iteration copy, so each click lambda captures its own index rather than the
            // loop variable.
            int choice = i;
            // The press pulse starts before choose, so the lens lifts while it travels. pulseLens
            // sizes the pulse from the travel time.
            tab.setOnClickListener(view -> {
                pulseLens(choice);
                choose(choice);
            });
            // Zero width with weight 1 gives every tab an equal cell. slot and dispatchDraw both
            // assume this when they divide the padded width by LABELS.length.
            addView(tab, new LayoutParams(0, -1, 1f));

            Icon icon = new Icon(context, i);
            icons[i] = icon;
            // Only the tab container carries the content description, so icon and label are hidden
            // to avoid a repeated announcement.
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            tab.addView(icon, new LayoutParams(dp(22), dp(22)));
            TextView label = new TextView(context);
            labels[i] = label;
            label.setText(LABELS[i]);
            label.setTextSize(11.5f);
            label.setIncludeFontPadding(false);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(3);
            tab.addView(label, params);
        }
        selectChild();
        // On API 30+ the bar hides while the on-screen keyboard is visible. Insets are returned
        // unchanged so other views still receive them.
        setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                setVisibility(insets.isVisible(WindowInsets.Type.ime()) ? GONE : VISIBLE);
            }
            return insets;
        });
    }
    /**
     * Only stores the source. onDraw asks the backdrop for a fresh shader each frame, so resetting
     * pageTexture here just drops the stale one.
     */
    void setBackdrop(TabBackdrop texture) {
        backdrop = texture;
        pageTexture = emptyPage;
        invalidate();
    }
    boolean isDark() { return palette.dark; }
    private TabBackdrop backdrop;

    /**
     * Rounds to the nearest pixel. For example, 21 dp at density 2.75 is 57.75, which rounds to
     * 58.
     */
    private int dp(float value) { return Math.round(value * density); }

    /**
     * The external entry point does not call onSelect, so the owner can sync the bar without being
     * called back. Repeating the current index does nothing.
     */
    void select(int index) {
        if (selected == index) return;
        selected = index;
        selectChild();
        settle();
    }

    /**
     * Choosing the current tab again only settles the lens back, for example after a drag released
     * over the tab it started on.
     */
    private void choose(int index) {
        if (selected == index) {
            settle();
            return;
        }
        select(index);
        onSelect.accept(index);
    }

    private void selectChild() {
        int inactive = palette.dark ? 0xfff0f1f3 : 0xff111216;
        int active = palette.dark ? 0xff83bdff : 0xff0064db;
        for (int i = 0; i < LABELS.length; i++) {
            boolean current = i == selected;
            int color = current ? active : inactive;
            getChildAt(i).setSelected(current);
            icons[i].setInk(color);
            labels[i].setTextColor(color);
        }
        // Tab colours are baked into the label snapshot, so the snapshot must be rebuilt after
        // recolouring.
        fixedLabels = null;
        invalidate();
    }

    /**
     * Drag handling sits here rather than in onTouchEvent so the bar can see moves before the
     * child tabs do and can take over once a horizontal drag starts.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Returning false for a down outside both the rail and the lens lets the touch fall
            // through to views beneath, and no later events of that gesture arrive.
            if (!rail.contains(event.getX(), event.getY())
                    && !lens.contains(event.getX(), event.getY())) return false;
            tracking = true;
            dragging = false;
            downX = event.getX();
            downY = event.getY();
            // The offset applies only when the finger lands on the selected tab. For example, with
            // position 1 and the finger at slot 1.3, the offset is 0.3 and the lens keeps that
            // gap. On any other tab the lens centres under the finger.
            grabOffset = tabAt(slot(downX)) == selected ? slot(downX) - position : 0f;
            setPressedLens(true);
            break;
        case MotionEvent.ACTION_MOVE:
            if (tracking) {
                float horizontal = event.getX() - downX;
                float vertical = event.getY() - downY;
                // A drag starts only when horizontal movement passes the touch slop and outweighs
                // vertical movement, so small taps and vertical swipes still reach the tabs.
                if (!dragging && Math.abs(horizontal) > touchSlop
                        && Math.abs(horizontal) > Math.abs(vertical)) {
                    dragging = true;
                    if (travel != null) travel.cancel();
                    travel = null;
                    stretch = 0f;
                    // A synthetic cancel sent to the children clears the tab's pressed state, so
                    // releasing after a drag does not also fire its click.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    setPressedLens(true);
                }
                if (dragging) {
                    // The lens follows the finger but stays within the tabs. For example, slot 3.6
                    // with no offset clamps to 3.
                    position = Math.max(0f, Math.min(LABELS.length - 1f, slot(event.getX()) - grabOffset));
                    invalidate();
                    // Consuming the move keeps it away from the children for the rest of the drag.
                    return true;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            tracking = false;
            setPressedLens(false);
            if (dragging) {
                dragging = false;
                // The drop snaps to the nearest tab. For example, position 2.4 chooses tab 2, and
                // choose then animates the remaining 0.4.
                choose(tabAt(position));
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            tracking = false;
            setPressedLens(false);
            if (dragging) {
                dragging = false;
                settle();
                return true;
            }
            break;
        }
        boolean consumed = super.dispatchTouchEvent(event);
        // If no child took the down, the rest of the gesture will not arrive here, so tracking and
        // the press animation are undone at once.
        if (!consumed && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tracking = false;
            setPressedLens(false);
        }
        return consumed;
    }

    /**
     * Maps a touch x to a fractional tab index. It first undoes the label scale around the view
     * centre, then measures in padded cells centred on each tab. For example, width 400 with 21 px
     * padding gives cells of 89.5, and x = 200 maps to (200 - 21) / 89.5 - 0.5 = 1.5. RTL mirrors
     * this to 3 - 1.5.
     */
    private float slot(float x) {
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) LABELS.length;
        // Before layout the cell width is zero, so the current selection is returned instead of
        // dividing by zero.
        if (cellWidth <= 0) return selected;
        float fixedX = getWidth() * 0.5f + (x - getWidth() * 0.5f) / labelScale;
        float logical = (fixedX - getPaddingLeft()) / cellWidth - 0.5f;
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL
                ? LABELS.length - 1 - logical : logical;
    }

    /**
     * Rounds half up, so 0.5 becomes tab 1, and clamps the result to valid indexes.
     */
    private int tabAt(float value) {
        return Math.max(0, Math.min(LABELS.length - 1, Math.round(value)));
    }

    /**
     * Always discards any running travel first, so only the newest animator writes position and
     * stretch.
     */
    private void settle() {
        if (travel != null) travel.cancel();
        travel = null;
        stretch = 0f;
        if (position == selected) {
            invalidate();
            return;
        }
        // Stretch is capped at one tab's worth, so long jumps widen the lens no more than a move
        // to a neighbour.
        float distance = Math.min(1f, Math.abs(selected - position));
        ValueAnimator next = ValueAnimator.ofFloat(position, selected);
        travel = next;
        next.setInterpolator(TAB_TRAVEL);
        next.setDuration(travelTime(selected));
        next.addUpdateListener(animation -> {
            position = (float) animation.getAnimatedValue();
            // The sine is 0 at both ends and peaks at half the fraction. With distance 1, stretch
            // reaches 1 at the midpoint and returns to 0 on arrival.
            float phase = (float) Math.sin(Math.min(1f, animation.getAnimatedFraction()) * Math.PI);
            stretch = distance * phase;
            invalidate();
        });
        // A laid-out, attached view starts the animator on the next frame, and only if it is still
        // the current travel and no drag began in between. Otherwise it starts immediately.
        if (isAttachedToWindow() && isLaidOut()) postOnAnimation(() -> {
            if (travel == next && !dragging && isAttachedToWindow()) next.start();
        });
        else next.start();
    }

    private long travelTime(int target) {
        // The first tab of distance costs nothing extra. From 0 to 3 the span is 2, giving 420 +
        // 76 = 496 ms.
        float span = Math.max(0f, Math.abs(target - position) - 1f);
        return 420L + Math.round(span * 38f);
    }

    private void setPressedLens(boolean pressed) {
        // Starts from the current press so a reversal is smooth. Pressing takes 115 ms and
        // releasing 230 ms.
        ValueAnimator next = ValueAnimator.ofFloat(press, pressed ? 1f : 0f);
        animatePress(next, pressed ? 115L : 230L);
    }

    private void pulseLens(int target) {
        // A value of 0.80 or more means a touch already holds the lens up, so a tap only releases
        // it instead of pulsing again.
        if (press >= 0.80f) {
            setPressedLens(false);
            return;
        }
        // Rises to 1, holds, then falls to 0, with the keyframes evenly spaced over a duration 40
        // ms longer than the matching travel.
        ValueAnimator next = ValueAnimator.ofFloat(press, 1f, 1f, 0f);
        animatePress(next, travelTime(target) + 40L);
    }

    /**
     * Only one press animator drives press at a time, and each frame recomputes the rail geometry
     * before redrawing.
     */
    private void animatePress(ValueAnimator next, long duration) {
        if (pressAnimation != null) pressAnimation.cancel();
        pressAnimation = next;
        next.setDuration(duration);
        next.addUpdateListener(animation -> {
            press = (float) animation.getAnimatedValue();
            updateRail();
            invalidate();
        });
        next.start();
    }

    /**
     * Derives the rail and label scale from press. For example, with width 400 at density 1 and
     * press 1, the available width is 380, so labelScale is 1 + 16/380 ≈ 1.042, the half height is
     * min(centerY, 31.3) and the margin is 2. At press 0 the scale is 1 and the margin is 10.
     */
    private void updateRail() {
        float centerY = getHeight() * 0.5f;
        float availableWidth = getWidth() - 20f * density;
        labelScale = availableWidth <= 0f ? 1f
                : 1f + 16f * density * press / availableWidth;
        float half = Math.min(centerY, 30f * density * labelScale);
        float margin = (10f - 8f * press) * density;
        rail.set(margin, centerY - half, getWidth() - margin, centerY + half);
        labelTransform.setScale(labelScale, labelScale,
                getWidth() * 0.5f, centerY);
        // The shadow outline reads the rail, so it has to be requested again after every change.
        invalidateOutline();
    }

    /**
     * Resets to a settled, unpressed state so a reattached bar does not resume a half-finished
     * drag or animation.
     */
    @Override protected void onDetachedFromWindow() {
        if (travel != null) travel.cancel();
        travel = null;
        if (pressAnimation != null) pressAnimation.cancel();
        tracking = false;
        dragging = false;
        position = selected;
        stretch = 0f;
        press = 0f;
        pageTexture = emptyPage;
        updateRail();
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        fixedLabels = null;
        // A zero height would give an empty rail, so the previous geometry is kept until a real
        // size arrives.
        if (height == 0) return;
        updateRail();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) fixedLabels = null;
    }

    /**
     * Paints only the rail. The lens and labels come later in dispatchDraw, so they sit above it.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (rail.isEmpty()) return;
        pageTexture = backdrop == null ? emptyPage : backdrop.shaderFor(this);
        // A backdrop that returns no shader for this view falls back to the solid backdrop colour.
        if (pageTexture == null) pageTexture = emptyPage;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The runtime-shader path runs only on hardware-accelerated canvases. Anything else uses
        // the lazily created LegacyTabGlass.
        if (glass != null && canvas.isHardwareAccelerated()) {
            glass.drawRail(canvas, paint, rail, pageTexture, density);
        } else {
            if (legacyRail == null) legacyRail = new LegacyTabGlass();
            legacyRail.drawRail(canvas, rail, pageTexture, density, palette.dark);
        }
        // Clearing the shader keeps the shared paint from holding it into the next pass.
        paint.setShader(null);
    }

    /**
     * Filled in dispatchDraw and also hit-tested on touch-down, so a lens that extends past the
     * rail still accepts touches.
     */
    private final RectF lens = new RectF();
    /**
     * Rail and lens keep separate LegacyTabGlass instances, created only when the fallback path
     * first draws.
     */
    private LegacyTabGlass legacyLens, legacyRail;

    /**
     * Lays out the lens from position, press and stretch, draws the scaled labels, then draws the
     * lens over them.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        if (rail.isEmpty()) {
            super.dispatchDraw(canvas);
            return;
        }
        float cell = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) LABELS.length;
        float restExtent = 51f * density;
        float pressedExtent = 78f * density;
        // Rest width tracks 1.09 cells but stays between 51 dp and 1.45 times that. At density 1
        // with 89.5 px cells, 97.6 is capped to 73.95.
        float restWidth = Math.max(restExtent, Math.min(cell * 1.09f, restExtent * 1.45f));
        // With the same cells, pressed width is max(96.72, min(118.1, 99.84)), which is 99.84.
        float pressedWidth = Math.max(pressedExtent * 1.24f, Math.min(cell * 1.32f, pressedExtent * 1.28f));
        float lensHalfHeight = Math.min(getHeight(), restExtent + (pressedExtent - restExtent) * press) * 0.5f;
        // Size interpolates linearly from rest to pressed with press, and stretch adds at most one
        // density pixel of width. Both extents are capped at the view size.
        float lensHalf = Math.min(getWidth(), restWidth + (pressedWidth - restWidth) * press + density * stretch) * 0.5f;
        float offset = getLayoutDirection() == LAYOUT_DIRECTION_RTL
                ? LABELS.length - 1 - position : position;
        float centerX = getWidth() * 0.5f;
        // Tab centers follow the same scale that is applied to the drawn labels.
        float restFirstCenter = getPaddingLeft() + cell * 0.5f;
        float firstCenter = centerX + (restFirstCenter - centerX) * labelScale;
        float spacing = Math.max(1f, cell * labelScale);
        float pressMargin = 0.6f * density;
        // When pressed, the end tabs are pushed outward by up to 12 dp, but never farther than the
        // room left between the first centre and the lens half-width.
        float endShift = press * Math.max(0f, Math.min(12f * density, firstCenter - lensHalf - pressMargin));
        float lensStraightHalf = lensHalf - lensHalfHeight;
        float endSamplingLeft = Math.max(lensHalf + pressMargin, firstCenter - endShift);
        // Piecewise linear in offset: 0 gives firstCenter - endShift, 1 and 2 sit on the plain
        // spacing, 3 adds endShift, and 0.5 gives half the inward shift.
        float idealCenter = firstCenter + offset * spacing
                + Math.max(0f, offset - 2f) * endShift
                - Math.max(0f, 1f - offset) * endShift;
        // Keeps the whole lens inside the view with a small margin, even when the ideal centre
        // lies near an edge.
        float visibleCenter = Math.max(lensHalf + pressMargin,
                Math.min(getWidth() - lensHalf - pressMargin, idealCenter));
        lens.set(visibleCenter - lensHalf, getHeight() * 0.5f - lensHalfHeight,
                visibleCenter + lensHalf, getHeight() * 0.5f + lensHalfHeight);

        float samplingInset = 10f * density;
        float railHalf = Math.min(getHeight() * 0.5f, (30f - 2f * press) * density);
        // At rest the sampling rail matches the 10 dp rail inset. As press rises, its left edge
        // moves toward the pushed first tab, less the lens's straight half and the rail cap
        // radius, and the right edge mirrors it.
        float samplingLeft = samplingInset
                + (endSamplingLeft - lensStraightHalf - railHalf - samplingInset) * press;
        samplingRail.set(samplingLeft, getHeight() * 0.5f - railHalf,
                getWidth() - samplingLeft, getHeight() * 0.5f + railHalf);

        // The labels are snapshotted once and sampled by the lens shader.
        paint.setStyle(Paint.Style.FILL);
        // The snapshot draws the children unscaled into a full-size bitmap. It is taken only when
        // the cache was cleared, not on every frame.
        if (fixedLabels == null) {
            Bitmap snapshot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            super.dispatchDraw(new Canvas(snapshot));
            fixedLabels = new BitmapShader(snapshot, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Linear filtering on API 33+ smooths the magnified label samples the lens reads.
            if (Build.VERSION.SDK_INT >= 33) fixedLabels.setFilterMode(BitmapShader.FILTER_MODE_LINEAR);
        }
        // The same transform as the visible labels, so lens samples line up with the scaled glyphs
        // drawn beneath.
        fixedLabels.setLocalMatrix(labelTransform);
        int saveCount = canvas.save();
        // The live children are drawn scaled around the view centre by labelScale, and
        // restoreToCount removes the scale before the lens is drawn.
        canvas.concat(labelTransform);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);

        if (glass != null && canvas.isHardwareAccelerated()) {
            glass.drawLens(canvas, paint, lens, samplingRail, pageTexture,
                    fixedLabels, density, press, firstCenter, spacing, endShift);
        } else {
            if (legacyLens == null) legacyLens = new LegacyTabGlass();
            legacyLens.draw(canvas, samplingRail, lens, pageTexture, fixedLabels,
                    density, press, palette.dark, firstCenter, spacing, endShift);
        }
        paint.setShader(null);
    }

    /**
     * Draws a filled silhouette defined on a 24 by 24 grid, stretched to the view's size and
     * tinted by setInk.
     */
    private static final class Icon extends View {
        private final Path silhouette = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Context context, int kind) {
            super(context);
            // Even-odd filling makes each inner shape added after the outline cut a hole, such as
            // the door, hub and dot.
            silhouette.setFillType(Path.FillType.EVEN_ODD);
            switch (kind) {
            case 0:
                // House with a punched door.
                silhouette.moveTo(2.5f, 11f); silhouette.lineTo(11.4f, 3.6f);
                silhouette.quadTo(12f, 3.1f, 12.6f, 3.6f);
                silhouette.lineTo(21.5f, 11f); silhouette.quadTo(22.25f, 11.8f, 21.3f, 12.65f);
                silhouette.lineTo(20f, 12.65f); silhouette.lineTo(20f, 19.8f);
                silhouette.quadTo(20f, 21.3f, 18.4f, 21.3f); silhouette.lineTo(5.6f, 21.3f);
                silhouette.quadTo(4f, 21.3f, 4f, 19.8f); silhouette.lineTo(4f, 12.65f);
                silhouette.lineTo(2.7f, 12.65f); silhouette.quadTo(1.75f, 11.8f, 2.5f, 11f);
                silhouette.close();
                silhouette.addRoundRect(9.7f, 14.45f, 14.3f, 20.15f, .8f, .8f, Path.Direction.CW);
                break;
            case 1:
                // Gear silhouette with a punched hub.
                float[] radii = {7.75f, 9.6f, 9.6f, 7.75f};
                for (int i = 0; i < 32; i++) {
                    double angle = Math.PI * 2d * i / 32d - Math.PI / 2d;
                    float radius = radii[i % 4];
                    float x = 12f + radius * (float) Math.cos(angle);
                    float y = 12f + radius * (float) Math.sin(angle);
                    if (i == 0) silhouette.moveTo(x, y); else silhouette.lineTo(x, y);
                }
                silhouette.close();
                silhouette.addCircle(12f, 12f, 3.3f, Path.Direction.CW);
                break;
            case 2:
                // Three filled bars.
                silhouette.addRoundRect(3.8f, 12.4f, 8.1f, 20.5f, 1f, 1f, Path.Direction.CW);
                silhouette.addRoundRect(9.85f, 8.6f, 14.15f, 20.5f, 1f, 1f, Path.Direction.CW);
                silhouette.addRoundRect(15.9f, 4.5f, 20.2f, 20.5f, 1f, 1f, Path.Direction.CW);
                break;
            default:
                // One circle plus a punched dot and stem.
                silhouette.addCircle(12f, 12f, 9f, Path.Direction.CW);
                silhouette.addCircle(12f, 7.8f, 1.2f, Path.Direction.CW);
                silhouette.addRoundRect(10.85f, 10.75f, 13.15f, 17.25f, 1.1f, 1.1f, Path.Direction.CW);
                break;
            }
        }
        /**
         * Skips the redraw when the colour is unchanged, since selectChild recolours all icons on
         * every selection.
         */
        void setInk(int color) {
            if (paint.getColor() == color) return;
            paint.setColor(color);
            invalidate();
        }
        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            canvas.drawPath(silhouette, paint);
            canvas.restore();
        }
    }

    /**
     * Groups three runtime shaders. track paints the visible rail, tabLayer produces the rail
     * material the lens sees, and lens combines that material with the label snapshot.
     */
    private static final class GlassShader {
        /**
         * Pixels more than a pixel outside the pill show the page unchanged. Inside, the page is
         * sampled pulled inward within an edge band of 24 px times strength, blended 49% toward a
         * light or dark tint and brightened along the rim. The seam term is zero here because
         * sampled is 0.
         */
        private final RuntimeShader track = new RuntimeShader("uniform float2 center;\nuniform float2 radii;\nuniform float px;\nuniform float dark;\nfloat2 capVector(float2 p) {\n    float2 local = p - center;\n    float span = max(radii.x - radii.y, 0.0);\n    return local - float2(clamp(local.x, -span, span), 0.0);\n}\nfloat bevelShift(float d, float band, float amount) {\n    float t = clamp(1.0 - d / max(band, .001), 0.0, 1.0);\n    return amount * (1.0 - sqrt(max(0.0, 1.0 - t * t)));\n}\nuniform shader page;\nuniform float strength;\nuniform float sampled;\nhalf4 main(float2 p) {\n    float2 v = capVector(p);\n    float d = radii.y - length(v);\n    half3 source = page.eval(p).rgb;\n    if (d < -1.0) return half4(source, 1.0);\n    float2 n = v / max(length(v), 0.001);\n    float band = 24.0 * px * strength;\n    float t = clamp(1.0 - max(d, 0.0) / max(band, .001), 0.0, 1.0);\n    float shift = band * (1.0 - sqrt(max(0.0, 1.0 - t * t)));\n    half3 transmitted = page.eval(p - n * shift).rgb;\n    half3 tint = mix(half3(1.0), half3(.055,.063,.078), half(dark));\n    half3 material = mix(transmitted, tint, .49);\n    float facing = max(dot(n, float2(-.42, -.9075)), 0.0);\n    float rim = exp(-max(d, 0.0) / max(.45, .34 * px));\n    material = mix(material, half3(1.0), half(rim * (.035 + .15 * facing)));\n    // Only the sampled material has a fine seam. The visible dock has no inner stroke.\n    float seam = exp(-abs(d / px - .55) / .35) * sampled;\n    half3 seamTone = mix(half3(.08), half3(1.0), half(dark));\n    material = mix(material, seamTone, half(.065 * seam));\n    return half4(mix(source, material, half(smoothstep(-.75, .75, d))), 1.0);\n}\n");
        /**
         * The same program as track, but with sampled at 1 and strength set to press on each draw,
         * so its refraction band grows as the lens lifts.
         */
        private final RuntimeShader tabLayer = new RuntimeShader("uniform float2 center;\nuniform float2 radii;\nuniform float px;\nuniform float dark;\nfloat2 capVector(float2 p) {\n    float2 local = p - center;\n    float span = max(radii.x - radii.y, 0.0);\n    return local - float2(clamp(local.x, -span, span), 0.0);\n}\nfloat bevelShift(float d, float band, float amount) {\n    float t = clamp(1.0 - d / max(band, .001), 0.0, 1.0);\n    return amount * (1.0 - sqrt(max(0.0, 1.0 - t * t)));\n}\nuniform shader page;\nuniform float strength;\nuniform float sampled;\nhalf4 main(float2 p) {\n    float2 v = capVector(p);\n    float d = radii.y - length(v);\n    half3 source = page.eval(p).rgb;\n    if (d < -1.0) return half4(source, 1.0);\n    float2 n = v / max(length(v), 0.001);\n    float band = 24.0 * px * strength;\n    float t = clamp(1.0 - max(d, 0.0) / max(band, .001), 0.0, 1.0);\n    float shift = band * (1.0 - sqrt(max(0.0, 1.0 - t * t)));\n    half3 transmitted = page.eval(p - n * shift).rgb;\n    half3 tint = mix(half3(1.0), half3(.055,.063,.078), half(dark));\n    half3 material = mix(transmitted, tint, .49);\n    float facing = max(dot(n, float2(-.42, -.9075)), 0.0);\n    float rim = exp(-max(d, 0.0) / max(.45, .34 * px));\n    material = mix(material, half3(1.0), half(rim * (.035 + .15 * facing)));\n    // Only the sampled material has a fine seam. The visible dock has no inner stroke.\n    float seam = exp(-abs(d / px - .55) / .35) * sampled;\n    half3 seamTone = mix(half3(.08), half3(1.0), half(dark));\n    material = mix(material, seamTone, half(.065 * seam));\n    return half4(mix(source, material, half(smoothstep(-.75, .75, d))), 1.0);\n}\n");
        /**
         * Refracts its input near the edges in proportion to press and picks the nearest tab
         * anchor, undoing the end shift to find which label to read. It magnifies the glyph by up
         * to 1.2x at full press, lays it over the material, adds a resting tint that fades as
         * press rises, and applies a top-lit rim.
         */
        private final RuntimeShader lens = new RuntimeShader("uniform float2 center;\nuniform float2 radii;\nuniform float px;\nuniform float dark;\nfloat2 capVector(float2 p) {\n    float2 local = p - center;\n    float span = max(radii.x - radii.y, 0.0);\n    return local - float2(clamp(local.x, -span, span), 0.0);\n}\nfloat bevelShift(float d, float band, float amount) {\n    float t = clamp(1.0 - d / max(band, .001), 0.0, 1.0);\n    return amount * (1.0 - sqrt(max(0.0, 1.0 - t * t)));\n}\nuniform shader railSurface;\nuniform shader labels;\nuniform float press;\nuniform float firstCenter;\nuniform float spacing;\nuniform float endShift;\nhalf4 main(float2 p) {\n    float2 v = capVector(p);\n    float d = max(radii.y - length(v), 0.0);\n    float2 n = v / max(length(v), .001);\n    // Tessel's circular bevel (Shaders.kt); Lens.kt supplies a negative\n    // refraction amount. Inside the bevel the sample remains exactly at p.\n    float layerScale = radii.y / (28.0 * px);\n    float band = 10.0 * px * layerScale * press;\n    float shift = bevelShift(d, band, 14.0 * px * layerScale * press);\n    float2 uv = p - n * shift;\n    half3 material = railSurface.eval(uv).rgb;\n    float tab = floor((uv.x - firstCenter) / spacing + .5);\n    float2 anchor = float2(firstCenter + tab * spacing, center.y);\n    float2 drawnAnchor = anchor + float2(clamp(tab - 1.0, -1.0, 0.0) * endShift\n            + clamp(tab - 2.0, 0.0, 1.0) * endShift, 0.0);\n    half4 glyph = labels.eval(anchor + (uv - drawnAnchor) / (1.0 + .2 * press));\n    // The resting selection has a quiet tint. It clears as the lens lifts.\n    half3 tint = mix(half3(.10), half3(.91), half(dark));\n    material = mix(material, tint, half((.085 + dark * .04) * (1.0 - press)));\n    half3 color = material * (1.0 - glyph.a) + glyph.rgb;\n    float facing = max(dot(n, float2(-.48, -.877)), 0.0);\n    float rim = exp(-d / (.8 * px));\n    color = mix(color, half3(1.0), half(rim * (.10 + .54 * facing) * (.4 + .6 * press)));\n    color *= half(1.0 - rim * (.045 + .08 * press) * max(n.y, 0.0));\n    return half4(color, 1.0);\n}\n");

        /**
         * Building a RuntimeShader throws IllegalArgumentException when the source fails to
         * compile. Returning null sends all drawing down the legacy path.
         */
        static GlassShader create(boolean dark) {
            try { return new GlassShader(dark); }
            catch (IllegalArgumentException error) {
                Log.w("SettingsTabBar", "Using mesh refraction", error);
                return null;
            }
        }

        /**
         * Only uniforms that never change are set here. Geometry, input shaders and per-frame
         * values are set on every draw.
         */
        private GlassShader(boolean dark) {
            track.setFloatUniform("dark", dark ? 1f : 0f);
            tabLayer.setFloatUniform("dark", dark ? 1f : 0f);
            track.setFloatUniform("strength", 1f);
            track.setFloatUniform("sampled", 0f);
            tabLayer.setFloatUniform("sampled", 1f);
            lens.setFloatUniform("dark", dark ? 1f : 0f);
        }

        /**
         * radii holds the half width and half height, and the half height is also the cap radius
         * used for the distance-to-edge tests in the shader.
         */
        private void geometry(RuntimeShader shader, RectF rect, float density) {
            shader.setFloatUniform("center", rect.centerX(), rect.centerY());
            shader.setFloatUniform("radii", rect.width() * .5f, rect.height() * .5f);
            shader.setFloatUniform("px", density);
        }

        /**
         * The paint is left holding the shader, and the caller clears it after drawing.
         */
        void drawRail(Canvas canvas, Paint paint, RectF rect, Shader bitmap, float density) {
            geometry(track, rect, density);
            track.setInputShader("page", bitmap);
            paint.setShader(track);
            float radius = rect.height() * .5f;
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        void drawLens(Canvas canvas, Paint paint, RectF rect, RectF samplingRect,
                Shader page, BitmapShader labelImage, float density,
                float press, float firstCenter, float spacing,
                float endShift) {
            // tabLayer takes the sampling rect, not the lens rect, so the material seen through
            // the lens has the wider rail's shape and edges.
            geometry(tabLayer, samplingRect, density);
            tabLayer.setInputShader("page", page);
            tabLayer.setFloatUniform("strength", press);
            geometry(lens, rect, density);
            lens.setFloatUniform("press", press);
            lens.setFloatUniform("firstCenter", firstCenter);
            lens.setFloatUniform("spacing", spacing);
            lens.setFloatUniform("endShift", endShift);
            // Chaining tabLayer as an input means lens evaluates it at refracted coordinates
            // instead of reading a flat copy.
            lens.setInputShader("railSurface", tabLayer);
            lens.setInputShader("labels", labelImage);
            paint.setShader(lens);
            float radius = rect.height() * .5f;
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

}
