/*
 * A vertical keyboard panel that draws itself as rounded glass and shapes the window it sits in.
 * configure() supplies the host window, theme and blur choice. Attach, size, layout, visibility
 * and activity changes then call updateWindow(). That method makes the ancestors and the window
 * transparent, installs a drawable whose outline gives the window its shape, and sets the blur.
 * When docked on API 31+, a pre-draw listener keeps a separate blurred dialog window matched to
 * the panel's screen rect behind it. Touches pass through an optional one-hand swipe gesture
 * before normal dispatch. A one-hand strip holds a restore control, and trackpad mode draws key
 * placeholders in place of the children.
 */
package com.soldalia.ime;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Touch events take this path: dispatchTouchEvent feeds the observer, then the one-hand gesture
 * when swipe mode is on, then dispatchNormalTouch, which handles the hand control and trackpad
 * cancels before the children see the event.
 */
final class GlassPanelView extends LinearLayout {
    /**
     * Base corner radius of 28dp. It is the docked bottom radius, and topRadiusPx() scales it by
     * the top percent.
     */
    private final float radius;
    /**
     * Both margins are 10dp. Left, top and right use dockMargin and the bottom uses
     * dockBottomMargin, but only while docked.
     */
    private final int dockMargin;
    private final int dockBottomMargin;
    /**
     * Compared against "off", "left" and "right". onMeasure turns it into the free strip widths
     * handLeft and handRight.
     */
    private String handSide = "off";
    /**
     * Host window from configure(). While it is null, updateWindow() and applyWindowBlurRadius()
     * do nothing.
     */
    private Window window;
    private GlassTheme theme;
    private boolean blur;
    /**
     * Cached clip path, rebuilt lazily in draw(). Every geometry change sets it to null so it is
     * recomputed.
     */
    private Path contour;
    private Path rimPath;
    private boolean dockStyle;
    /**
     * When false, the panel has alpha 0, a transparent background and an empty window outline, and
     * the backdrop is dismissed.
     */
    private boolean windowActive = true;
    private final Paint handControlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF handControlRect = new RectF();
    /**
     * Read only inside onApplyWindowInsets, so a change takes effect on the next insets pass.
     */
    private boolean navigationInsetsEnabled = true;
    /**
     * Padding from the keyboard and the navigation bar. applyPadding() adds these to the dock
     * margins.
     */
    private int keyboardLeft, keyboardTop, keyboardRight, keyboardBottom;
    private int navigationLeft, navigationRight;
    /**
     * Scratch array reused by the outline drawable and updateWindow() so that neither allocates.
     */
    private final int[] windowPos = new int[2];
    private final Rect windowBounds = new Rect();
    /**
     * Installed as the window background by updateWindow(). The decor view's outline therefore
     * comes from this getOutline, which runs again whenever the decor outline is invalidated.
     */
    private final Drawable outlineBackground = new ColorDrawable(Color.TRANSPARENT) {
        @Override public void getOutline(Outline outline) {
            // An empty outline while the panel is inactive, detached or zero-sized leaves the
            // window with no shape at all.
            if (!windowActive || !isAttachedToWindow() || getWidth() <= 0 || getHeight() <= 0) { outline.setEmpty(); return; }
            // Outline in window coordinates, taken from the live location.
            getLocationInWindow(windowPos);
            // Top corner radius in pixels. For example, 28dp at density 3 is 84px, and at 50
            // percent the curve is 42px.
            float curve = panelRadius();
            if (dockStyle) {
                // Docked rect is the view minus its dock margins, shifted by the view's position
                // in the window.
                int left = windowPos[0] + dockLeft();
                int top = windowPos[1] + dockTop();
                int right = windowPos[0] + getWidth() - dockRight();
                int bottom = windowPos[1] + getHeight() - dockBottom();
                // Half of the shorter side, the largest radius a uniform round rect can take. For
                // example, a 1060x600 rect gives 300.
                float safe = Math.min((right - left) / 2f, (bottom - top) / 2f);
                // A path with different top and bottom radii needs Outline.setPath, which exists
                // from API 30. At the maximum percent the top radius equals radius, so a uniform
                // round rect gives the same shape.
                if (topRadiusPercent < GlassTheme.MAX_TOP_RADIUS && Build.VERSION.SDK_INT >= 30) {
                    outline.setPath(shape(left, top, right, bottom, curve, dockStyle ? radius : 0f));
                } else {
                    outline.setRoundRect(left, top, right, bottom, Math.min(curve, safe));
                }
            } else {
                // A radius of half a pixel or less is treated as square corners.
                if (curve <= .5f) {
                    outline.setRect(windowPos[0], windowPos[1], windowPos[0] + getWidth(),
                            windowPos[1] + getHeight());
                } else {
                    int left = windowPos[0];
                    int top = windowPos[1];
                    int right = windowPos[0] + getWidth();
                    int bottom = windowPos[1] + getHeight();
                    // Round only the top corners: the bottom edge is pushed
                    // below the panel by one radius.
                    int overdraw = Math.round(curve);
                    // For example, with a curve of 84 the rect reaches 84px below the panel, so
                    // its rounded bottom corners fall outside the panel.
                    outline.setRoundRect(left, top, right, bottom + overdraw, curve);
                }
            }
            // Full alpha marks the outline as opaque.
            outline.setAlpha(1f);
        }
    };
    /**
     * Paint and scratch rects used only by drawTrackpadKeys, reused on every frame.
     */
    private final Paint trackpadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect trackpadRect = new Rect();
    private final Rect trackpadPadding = new Rect();
    private final RectF trackpadBounds = new RectF();
    /**
     * Starts at the theme default. configure() replaces it with the theme's value when a theme is
     * given.
     */
    private int topRadiusPercent = GlassTheme.DEFAULT_TOP_RADIUS;
    /**
     * The phase used by the last drawRim call. It is read only through topRimFactorForTest().
     */
    private float appliedTopRimFactor = 1f;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path highlightPath;
    private final Paint bevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path bevelPath;
    private final int[] screenPos = new int[2];
    /**
     * The blurred backdrop dialog, or null when none is showing.
     */
    private Dialog blurBackdrop;
    private IBinder backdropToken;
    /**
     * Last rect, blur radius and top percent applied to the backdrop. The MIN_VALUE and -1
     * sentinels set by dismissal never match a real value, so the next sync rebuilds everything.
     */
    private int backdropX = Integer.MIN_VALUE, backdropY = Integer.MIN_VALUE;
    private int backdropW, backdropH, backdropRadius, backdropTopRadius = -1, backdropFailCount;
    /**
     * Once set, syncBlurBackdrop always dismisses and returns false. Only the catch block sets it,
     * and nothing clears it.
     */
    private boolean backdropUnsupported;
    /**
     * Background of the backdrop dialog window. Its outline is in the dialog's own coordinates and
     * uses the size stored in backdropW and backdropH.
     */
    private final Drawable backdropOutline = new ColorDrawable(Color.TRANSPARENT) {
        @Override public void getOutline(Outline outline) {
            if (backdropW <= 0 || backdropH <= 0) { outline.setEmpty(); return; }
            // The shape fills the backdrop window from its own origin.
            float curve = panelRadius();
            // Same choice as the window outline: a path with two radii on API 30+ below the
            // maximum percent, otherwise a uniform round rect capped at half the shorter side.
            if (topRadiusPercent < GlassTheme.MAX_TOP_RADIUS && Build.VERSION.SDK_INT >= 30) {
                outline.setPath(shape(0f, 0f, backdropW, backdropH, curve, radius));
            } else {
                float maximum = Math.min(backdropW / 2f, backdropH / 2f);
                outline.setRoundRect(0, 0, backdropW, backdropH, Math.min(curve, maximum));
            }
            outline.setAlpha(1f);
        }
    };
    /**
     * -1 means the window's blur radius is unknown, so the next applyWindowBlurRadius call writes
     * even a 0.
     */
    private int appliedWindowBlurRadius = -1;
    /**
     * Runs before every frame. When docked on API 31+ it moves the backdrop to follow the panel,
     * and sets the window's own blur to 0 while the backdrop is showing. Returning true lets the
     * frame draw.
     */
    private final ViewTreeObserver.OnPreDrawListener blurSyncPreDraw = () -> {
        if (window != null && windowActive && dockStyle && theme != null && Build.VERSION.SDK_INT >= 31) {
            // A zero-sized panel asks for a radius of 0, which makes syncBlurBackdrop dismiss the
            // backdrop.
            int target = getWidth() > 0 && getHeight() > 0 ? theme.backgroundBlurRadius(blur) : 0;
            if (syncBlurBackdrop(window.getDecorView(), target)) applyWindowBlurRadius(0);
        }
        return true;
    };
    /**
     * Draws the restore control: a 48dp rounded square centred in the free strip at half the view
     * height, with the label centred on it.
     */
    private void drawHandControl(Canvas canvas) {
        if (handLeft == 0 && handRight == 0) return;
        float d = getResources().getDisplayMetrics().density;
        float y = getHeight() / 2f;
        // The centre of whichever strip is open. For example, handLeft 270 gives x 135, and
        // handRight 270 with width 1080 gives x 945.
        float x = handLeft > 0 ? handLeft / 2f : getWidth() - handRight / 2f;
        handControlPaint.setTextSize(14 * d);
        handControlPaint.setTextAlign(Paint.Align.CENTER);
        handControlPaint.setColor(theme == null ? 0xffeeeeee : theme.deck);
        handControlRect.set(x - 24 * d, y - 24 * d, x + 24 * d, y + 24 * d);
        canvas.drawRoundRect(handControlRect, 12 * d, 12 * d, handControlPaint);
        handControlPaint.setColor(theme == null ? Color.DKGRAY : theme.ink);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline until
        // the text is vertically centred on y.
        canvas.drawText("恢复", x, y - (handControlPaint.ascent() + handControlPaint.descent()) / 2f,
                handControlPaint);
    }
    /**
     * True when the current gesture began on the hand control. Every event of that gesture is then
     * consumed without reaching the children.
     */
    private boolean sideTouch;
    private OneHandGesture handGesture;
    private boolean swipeHand;
    /**
     * Set at ACTION_DOWN when candidateTouchStart accepts the touch. It keeps the one-hand gesture
     * out of that whole gesture until UP or CANCEL.
     */
    private boolean candidateTouch;
    /**
     * Hooks set by the owner. Each is checked for null before it is used.
     */
    Predicate<MotionEvent> candidateTouchStart;
    Consumer<MotionEvent> touchObserver;
    Runnable layoutObserver;
    Consumer<Boolean> focusObserver;
    private Consumer<String> selectHand;
    private Runnable restoreHand;

    GlassPanelView(Context context) {
        super(context);
        float d = getResources().getDisplayMetrics().density;
        radius = 28 * d;
        // Both margins come from one rounded 10dp value, so they are always equal.
        dockMargin = dockBottomMargin = Math.round(10 * d);
        setOrientation(VERTICAL);
        // Clipping happens in draw() against the contour path, not through the view outline.
        setClipToOutline(false);
        rimPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStyle(Paint.Style.STROKE);
        bevelPaint.setStyle(Paint.Style.STROKE);
        // Attach and detach drive the lifecycle: attach registers the blur listener and refreshes
        // the window, and detach removes the listener and deactivates.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // A fresh attach forgives earlier backdrop failures, but it does not clear
                // backdropUnsupported.
                backdropFailCount = 0;
                ViewTreeObserver observer = getViewTreeObserver();
                if (observer.isAlive()) {
                    // Removing before adding keeps repeated attaches from registering the listener
                    // twice.
                    observer.removeOnPreDrawListener(blurSyncPreDraw);
                    observer.addOnPreDrawListener(blurSyncPreDraw);
                }
                updateWindow();
            }

            @Override public void onViewDetachedFromWindow(View view) {
                ViewTreeObserver observer = getViewTreeObserver();
                if (observer.isAlive()) observer.removeOnPreDrawListener(blurSyncPreDraw);
                if (handGesture != null) handGesture.clear();
                // Deactivation dismisses the backdrop and strips blur and background from the
                // window.
                setWindowActive(false);
            }
        });
    }

    /**
     * A dock change alters the contour, background inset, padding and window outline, so every
     * cache is cleared and layout and the window are refreshed.
     */
    void setDockStyle(boolean docked) {
        if (dockStyle == docked) return;
        dockStyle = docked;
        contour = rimPath = null;
        highlightPath = bevelPath = null;
        updatePanelBackground();
        applyPadding();
        requestLayout();
        invalidate();
        updateWindow();
    }

    /**
     * Clamps the top corner radius to 0..100 percent and rebuilds the clip,
     * rim, background and window outline.
     */
    void setTopRadiusPercent(int percent) {
        // Clamps to the theme's limits. The theme is updated too, so a later configure() reads the
        // same value back.
        int clamped = Math.max(GlassTheme.MIN_TOP_RADIUS, Math.min(GlassTheme.MAX_TOP_RADIUS, percent));
        if (topRadiusPercent == clamped) return;
        topRadiusPercent = clamped;
        if (theme != null) theme.setTopRadiusPercent(clamped);
        contour = rimPath = null;
        highlightPath = bevelPath = null;
        updatePanelBackground();
        invalidate();
        updateWindow();
    }
    boolean isDockStyle() { return dockStyle; }
    int topRadiusPercent() { return topRadiusPercent; }
    float topRadiusFraction() { return topRadiusPercent / 100f; }
    /**
     * For example, 84px at 50 percent is 42px.
     */
    float topRadiusPx() { return radius * topRadiusFraction(); }
    float topRimFactorForTest() { return appliedTopRimFactor; }
    int dockMarginPx() { return dockMargin; }
    int dockBottomMarginPx() { return dockBottomMargin; }
    /**
     * The dock insets are all zero when the panel is not docked, so shared geometry code works in
     * both styles.
     */
    int dockLeft() { return dockStyle ? dockMargin : 0; }
    int dockTop() { return dockStyle ? dockMargin : 0; }
    int dockRight() { return dockStyle ? dockMargin : 0; }
    int dockBottom() { return dockStyle ? dockBottomMargin : 0; }
    float panelRadius() { return topRadiusPx(); }

    private void updatePanelBackground() {
        // An inactive panel or a missing theme shows a transparent background.
        if (!windowActive || theme == null) {
            setBackground(new ColorDrawable(Color.TRANSPARENT));
            return;
        }
        Drawable panel = theme.panel(dockStyle);
        // When docked, the inset makes the panel drawable cover the same rect as the contour,
        // inside the margins.
        setBackground(dockStyle ? new InsetDrawable(panel, dockMargin, dockMargin, dockMargin,
                dockBottomMargin) : panel);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focusObserver != null) focusObserver.accept(focused);
    }

    /**
     * The horizontal range of the keys, excluding the one-hand strips.
     */
    int previewLeft() { return handLeft; }

    int previewRight() { return getWidth() - handRight; }

    /**
     * Stores the one-hand mode and callbacks. A side change clears the contour and relayouts so
     * that onMeasure recomputes the strips.
     */
    void oneHand(String side, boolean swipe, Consumer<String> select, Runnable restore) {
        if (!side.equals(handSide)) {
            handSide = side;
            contour = rimPath = null;
            requestLayout();
            invalidate();
        }
        swipeHand = swipe;
        selectHand = select;
        restoreHand = restore;
        // The gesture is created once. Its callback reads the selectHand field at call time, so
        // later calls change the callback without building a new gesture.
        if (handGesture == null) {
            handGesture = new OneHandGesture(this,
                    () -> getResources().getDisplayMetrics().widthPixels,
                    this::dispatchNormalTouch, hand -> {
                        if (selectHand != null) selectHand.accept(hand);
                    });
        }
        // Leaving swipe mode drops any gesture state in progress.
        if (!swipe) handGesture.clear();
    }

    /**
     * Widths of the free strips on each side, set by onMeasure. At most one is non-zero.
     */
    private int handLeft, handRight;
    private boolean handGeometryChanged;
    /**
     * The padding is the sum of keyboard, navigation and dock insets. It is set only when it
     * differs, so repeated calls during measure cause no extra layout.
     */
    private void applyPadding() {
        int left = keyboardLeft + navigationLeft + dockLeft();
        int top = keyboardTop + dockTop();
        int right = keyboardRight + navigationRight + dockRight();
        int bottom = keyboardBottom + dockBottom();
        if (left == getPaddingLeft() && top == getPaddingTop()
                && right == getPaddingRight() && bottom == getPaddingBottom()) return;
        super.setPadding(left, top, right, bottom);
    }

    /** The one-hand strip is a quarter of the measured width, for example 270px of 1080. */
    static int handInset(String side, int width) {
        // Any value other than "off" gets a quarter. For example, 1081 * .25 is 270.25, which
        // rounds to 270.
        return side.equals("off") ? 0 : Math.round(width * .25f);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // "right" frees the left strip and "left" frees the right one.
        int inset = handInset(handSide, MeasureSpec.getSize(widthMeasureSpec));
        int targetLeft = handSide.equals("right") ? inset : 0;
        int targetRight = handSide.equals("left") ? inset : 0;
        // Only a real change to a strip marks the geometry dirty and drops the cached contour.
        if (targetLeft != handLeft || targetRight != handRight) {
            handLeft = targetLeft;
            handRight = targetRight;
            // Makes the next onLayout refresh the window even if the bounds
            // did not change.
            handGeometryChanged = true;
            contour = rimPath = null;
        }
        applyPadding();
        // Every child except the one tagged "keyboard.footer" gets the strip as side margins, so
        // the keys narrow while the footer keeps the full width. Each child must carry
        // LinearLayout.LayoutParams or the cast throws.
        for (int child = 0; child < getChildCount(); child++) {
            View view = getChildAt(child);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            int left = "keyboard.footer".equals(view.getTag()) ? 0 : handLeft;
            int right = "keyboard.footer".equals(view.getTag()) ? 0 : handRight;
            if (params.leftMargin != left || params.rightMargin != right) {
                params.leftMargin = left;
                params.rightMargin = right;
            }
        }
        // The margins are written before super.onMeasure, so this same pass measures with them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The hit area is the whole strip width and 32dp above and below the middle, which is larger
     * than the 24dp half-size that is drawn.
     */
    private boolean inHandControl(float x, float y) {
        return ((handLeft > 0 && x < handLeft) || (handRight > 0 && x > getWidth() - handRight))
                && Math.abs(y - getHeight() / 2f) < 32 * getResources().getDisplayMetrics().density;
    }
    private boolean cancelledTrackpadTouch;

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture, at ACTION_DOWN.
            candidateTouch = swipeHand && candidateTouchStart != null && candidateTouchStart.test(event);
        }
        try {
            // The observer sees every event before the gesture or the children, including events
            // the gesture consumes.
            if (touchObserver != null) touchObserver.accept(event);
            if (!candidateTouch && swipeHand && handGesture != null && handGesture.touch(event)) return true;
            return dispatchNormalTouch(event);
        } finally {
            // The finally block resets the flag after UP or CANCEL, even when an earlier return or
            // exception ends the dispatch.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                candidateTouch = false;
            }
        }
    }

    void navigationInsetsEnabled(boolean enabled) {
        navigationInsetsEnabled = enabled;
    }

    /**
     * Stores keyboard padding and reapplies it together with the current navigation and dock
     * insets.
     */
    void keyboardPadding(int left, int top, int right, int bottom) {
        keyboardLeft = left;
        keyboardTop = top;
        keyboardRight = right;
        keyboardBottom = bottom;
        applyPadding();
    }

    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        int left = 0, right = 0;
        // Only left and right navigation insets are used. With the flag off, both become 0.
        if (navigationInsetsEnabled) {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets navigation = insets.getInsets(WindowInsets.Type.navigationBars());
                left = navigation.left;
                right = navigation.right;
            } else {
                // Before API 30 the typed insets are unavailable, so the system window insets are
                // used.
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
            }
        }
        if (left != navigationLeft || right != navigationRight) {
            navigationLeft = left;
            navigationRight = right;
            // Reapplies the stored keyboard padding so the new navigation values take effect.
            keyboardPadding(keyboardLeft, keyboardTop, keyboardRight, keyboardBottom);
        }
        return super.onApplyWindowInsets(insets);
    }

    /**
     * A non-null board switches dispatchDraw to placeholder keys and multi-touch to cancel. Null
     * restores normal drawing.
     */
    void setTrackpadBoard(View board) {
        trackpadBoard = board;
        invalidate();
    }

    private View trackpadBoard;
    boolean isTrackpad() { return trackpadBoard != null; }

    private boolean dispatchNormalTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // ACTION_DOWN decides whether the hand control owns this gesture.
            sideTouch = inHandControl(event.getX(), event.getY());
        }
        if (sideTouch) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // Restore runs only if the release is still inside the control, as with a button.
                if (inHandControl(event.getX(), event.getY()) && restoreHand != null) restoreHand.run();
                sideTouch = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                sideTouch = false;
            }
            return true;
        }
        // Each new gesture clears the swallow flag left by an earlier trackpad cancel.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) cancelledTrackpadTouch = false;
        if (cancelledTrackpadTouch) return true;
        // A copy of the event, turned into ACTION_CANCEL, is sent to the children so they drop
        // their touch state. The copy is recycled and the original event is left as it was.
        if (isTrackpad() && event.getPointerCount() > 1) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            // A second pointer leaves trackpad mode; the rest of this gesture
            // is swallowed.
            setTrackpadBoard(null);
            cancelledTrackpadTouch = true;
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * In trackpad mode no children are drawn, only a rounded placeholder for each visible Button
     * in the board's tree.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        if (trackpadBoard == null) {
            super.dispatchDraw(canvas);
            return;
        }
        trackpadPaint.setColor(theme != null && theme.dark ? 0xff606166 : 0xffb8b9be);
        drawTrackpadKeys(canvas, trackpadBoard);
    }

    private void drawTrackpadKeys(Canvas canvas, View view) {
        // VISIBLE is required, so INVISIBLE and GONE subtrees are skipped whole.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            view.getDrawingRect(trackpadRect);
            // Maps the key's rect into this view's coordinates. The board must be a descendant of
            // this view or the conversion throws.
            offsetDescendantRectToMyCoords(view, trackpadRect);
            Drawable background = view.getBackground();
            trackpadPadding.setEmpty();
            // Background padding shrinks the rect to the key's visible face. Keys without a
            // background use the full rect.
            if (background != null) background.getPadding(trackpadPadding);
            trackpadBounds.set(
                    trackpadRect.left + trackpadPadding.left,
                    trackpadRect.top + trackpadPadding.top,
                    trackpadRect.right - trackpadPadding.right,
                    trackpadRect.bottom - trackpadPadding.bottom);
            if (!trackpadBounds.isEmpty()) {
                float trackpadKeyRadius = 8f * getResources().getDisplayMetrics().density;
                canvas.drawRoundRect(trackpadBounds, trackpadKeyRadius,
                        trackpadKeyRadius,
                        trackpadPaint);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int child = 0; child < group.getChildCount(); child++) {
                drawTrackpadKeys(canvas, group.getChildAt(child));
            }
        }
    }

    /**
     * Deactivating hides the panel, ends gestures and the backdrop, and resets the window's blur,
     * flags and background. The next updateWindow reinstalls the outline drawable.
     */
    void setWindowActive(boolean active) {
        if (!active && handGesture != null) handGesture.clear();
        windowActive = active;
        setAlpha(active ? 1f : 0f);
        if (!active) {
            dismissBlurBackdrop();
            // Forgets the applied blur so a later activation writes the radius again.
            appliedWindowBlurRadius = -1;
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                if (Build.VERSION.SDK_INT >= 31) window.setBackgroundBlurRadius(0);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        updatePanelBackground();
        if (active) {
            updateWindow();
            // Refreshes once now and once more after pending layout, so the outline and blur use
            // the settled position.
            post(this::updateWindow);
        }
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A hidden window takes its backdrop down. Becoming visible again refreshes the window
        // only while active.
        if (visibility != View.VISIBLE) dismissBlurBackdrop();
        else if (windowActive) updateWindow();
    }

    private void applyWindowBlurRadius(int blurRadius) {
        // Skips the call when the radius is unchanged. The -1 sentinel forces the first write.
        if (window == null || Build.VERSION.SDK_INT < 31 ||
                appliedWindowBlurRadius == blurRadius) return;
        appliedWindowBlurRadius = blurRadius;
        window.setBackgroundBlurRadius(blurRadius);
    }


    static Path shape(float width, float height, float radius) {
        // Rect at the origin with a square bottom.
        return shape(0f, 0f, width, height, radius, false);
    }

    static Path shape(float left, float top, float right, float bottom,
                             float radius, boolean squareBottom) {
        // true gives the bottom corners the same radius as the top, and false gives them 0.
        return shape(left, top, right, bottom, radius, squareBottom ? radius : 0f);
    }

    /**
     * Rounded rectangle with separate top and bottom corner radii, each
     * clamped to the available size.
     */
    static Path shape(float left, float top, float right, float bottom,
                             float topRadius, float bottomRadius) {
        Path path = new Path();
        float width = Math.max(0f, right - left);
        float height = Math.max(0f, bottom - top);
        // With a square bottom, the top corners may use the full height. For example, height 60
        // allows 60 instead of 30.
        float maximumBottom = bottomRadius > 0f ? height / 2f : height;
        // For example, 1060x600 with both radii 84: the maximum is min(530, 300) = 300, so both
        // stay 84. Negative sizes become 0.
        float maximum = Math.min(width / 2f, maximumBottom);
        float clampedTop = Math.max(0f, Math.min(topRadius, maximum));
        float clampedBottom = Math.max(0f, Math.min(bottomRadius, maximum));
        // Radii pairs in the order top-left, top-right, bottom-right, bottom-left.
        float[] radii = {clampedTop, clampedTop, clampedTop, clampedTop, clampedBottom, clampedBottom, clampedBottom, clampedBottom};
        path.addRoundRect(new RectF(left, top, right, bottom), radii, Path.Direction.CW);
        return path;
    }

    /**
     * Touchable area in window coordinates: the full view when docked,
     * otherwise the shape with rounded top corners.
     */
    Region touchableRegion() {
        int[] location = new int[2];
        getLocationInWindow(location);
        Region region = new Region();
        // Docked, the whole view is touchable, margins included. Otherwise the rounded top corners
        // are cut out.
        if (dockStyle) {
            region.set(0, 0, getWidth(), getHeight());
        } else {
            // The path becomes a region through a clip equal to the view bounds, then it is moved
            // into window coordinates.
            region.setPath(shape(0f, 0f, getWidth(), getHeight(), topRadiusPx(), 0f),
                    new Region(0, 0, getWidth(), getHeight()));
        }
        region.translate(location[0], location[1]);
        return region;
    }

    void configure(Window host, GlassTheme glassTheme, boolean blurEnabled) {
        // A new host window has an unknown blur radius, so the next apply must write it.
        if (window != host) appliedWindowBlurRadius = -1;
        window = host;
        theme = glassTheme;
        blur = blurEnabled;
        // A null theme keeps the current percent.
        if (theme != null) topRadiusPercent = theme.topRadiusPercent();
        updatePanelBackground();
        contour = rimPath = null;
        highlightPath = bevelPath = null;
        invalidate();
        updateWindow();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The size feeds the contour, rim and window outline, so all of them are rebuilt.
        contour = rimPath = null;
        highlightPath = bevelPath = null;
        updateWindow();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The layout observer runs on every layout pass. The window is refreshed only when bounds
        // changed or onMeasure changed a strip.
        if (layoutObserver != null) layoutObserver.run();
        if (changed || handGeometryChanged) {
            handGeometryChanged = false;
            updateWindow();
        }
    }

    private void updateWindow() {
        // Needs a window, a theme and an active panel.
        if (window == null || theme == null || !windowActive) return;
        window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0f);
        View decor = window.getDecorView();
        // The decor view and every ancestor lose their elevation, so no shadow is drawn outside
        // the glass shape.
        if (decor.getElevation() != 0f) decor.setElevation(0f);
        // Ancestors up to the decor view get a transparent background and no elevation.
        for (ViewParent parent = getParent(); parent instanceof View && parent != decor;
                parent = parent.getParent()) {
            View view = (View) parent;
            // A background is set only when it is not already a transparent ColorDrawable, which
            // avoids replacing it on every call.
            if (!(view.getBackground() instanceof ColorDrawable)
                    || ((ColorDrawable) view.getBackground()).getColor() != Color.TRANSPARENT) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            if (view.getElevation() != 0f) view.setElevation(0f);
        }
        getLocationInWindow(windowPos);
        // Window-relative bounds, used for the blur decision and the log.
        windowBounds.set(windowPos[0], windowPos[1], windowPos[0] + getWidth(), windowPos[1] + getHeight());
        // The drawable is installed once. After that, invalidating the outline is enough to make
        // getOutline read the new position.
        if (decor.getBackground() != outlineBackground) {
            window.setBackgroundDrawable(outlineBackground);
        } else {
            decor.invalidateOutline();
        }
        // An empty view asks for no blur, which also dismisses the backdrop.
        int target = windowBounds.isEmpty() ? 0 : theme.backgroundBlurRadius(blur);
        boolean backdrop = syncBlurBackdrop(decor, target);
        // While the backdrop blurs behind the panel, the window's own blur is set to 0. Without a
        // backdrop, the window blurs itself.
        if (Build.VERSION.SDK_INT >= 31) applyWindowBlurRadius(backdrop ? 0 : target);
        // When docked, the navigation bar is transparent with no contrast scrim. Otherwise it
        // takes the theme's deck colour.
        window.setNavigationBarColor(dockStyle ? Color.TRANSPARENT : theme.deck);
        if (Build.VERSION.SDK_INT >= 29) window.setNavigationBarContrastEnforced(!dockStyle);
        DiagnosticLog.lifecycle("window_surface", System.identityHashCode(this), 0L,
                window.getAttributes().flags, windowBounds.width(), windowBounds.height());
    }

    boolean hasBlurBackdrop() {
        return blurBackdrop != null && blurBackdrop.isShowing();
    }

    Rect blurBackdropRect() {
        // A screen-coordinate rect of the showing backdrop, or an empty rect.
        return hasBlurBackdrop()
                ? new Rect(backdropX, backdropY, backdropX + backdropW, backdropY + backdropH)
                : new Rect();
    }

    private void dismissBlurBackdrop() {
        // All fields are reset before the dismissal is attempted, so the state is cleared even
        // when dismissal throws.
        Dialog dialog = blurBackdrop;
        blurBackdrop = null;
        backdropToken = null;
        backdropX = Integer.MIN_VALUE;
        backdropY = Integer.MIN_VALUE;
        backdropW = 0;
        backdropH = 0;
        backdropRadius = 0;
        backdropTopRadius = -1;
        if (dialog == null) return;
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Throwable ignored) {
            // Dismissal failures are ignored.
        }
    }

    /**
     * Returns true only when a backdrop is showing for the current rect and radius. Every unmet
     * precondition dismisses it and returns false.
     */
    private boolean syncBlurBackdrop(View decor, int target) {
        // The blurred backdrop is a separate window behind the docked panel.
        if (!dockStyle || target <= 0 || backdropUnsupported || Build.VERSION.SDK_INT < 31
                || !windowActive || !isAttachedToWindow() || getWindowVisibility() != View.VISIBLE ||
                decor == null) { dismissBlurBackdrop(); return false; }
        // The dialog is attached under the panel window through its token, so a missing token
        // means no backdrop.
        IBinder token = decor.getWindowToken();
        if (token == null) { dismissBlurBackdrop(); return false; }
        // The content rect excludes the dock margins, matching the contour.
        int contentWidth = getWidth() - dockLeft() - dockRight();
        int contentHeight = getHeight() - dockTop() - dockBottom();
        if (contentWidth <= 0 || contentHeight <= 0) { dismissBlurBackdrop(); return false; }

        // Screen coordinates, because the dialog is placed from the screen's top-start corner.
        getLocationOnScreen(screenPos);
        int x = screenPos[0] + dockLeft();
        int y = screenPos[1] + dockTop();
        // A dialog hidden elsewhere, or one tied to an older window token, is discarded and built
        // again.
        if (blurBackdrop != null && (!blurBackdrop.isShowing() || backdropToken != token)) dismissBlurBackdrop();
        try {
            if (blurBackdrop == null) {
                Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow == null) return false;
                // An empty content view: the dialog only supplies the blurred, shaped background.
                dialogWindow.setContentView(new View(getContext()));
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialogWindow.setDimAmount(0f);
                dialogWindow.setBackgroundDrawable(backdropOutline);
                WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
                // A media-type window is shown behind the window it is attached to, so the blur
                // sits under the panel.
                attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION_MEDIA;
                attributes.token = token;
                attributes.format = android.graphics.PixelFormat.TRANSLUCENT;
                // It takes no focus or touches, so input stays with the panel. The layout flags
                // let it sit at an exact screen position.
                attributes.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                attributes.gravity = Gravity.TOP | Gravity.START;
                // No window animation, so moves and appearance are immediate.
                attributes.windowAnimations = 0;
                attributes.x = x;
                attributes.y = y;
                attributes.width = contentWidth;
                attributes.height = contentHeight;
                // Keep the backdrop at the exact screen rect, ignoring insets
                // and display cutouts.
                if (Build.VERSION.SDK_INT >= 30) {
                    attributes.setFitInsetsTypes(0);
                    attributes.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                } else if (Build.VERSION.SDK_INT >= 28) {
                    attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                dialogWindow.setAttributes(attributes);
                // The size is stored before show() because backdropOutline reads backdropW and
                // backdropH when the dialog's outline is first computed.
                backdropX = x;
                backdropY = y;
                backdropW = contentWidth;
                backdropH = contentHeight;
                backdropRadius = target;
                backdropTopRadius = topRadiusPercent;
                dialogWindow.setBackgroundBlurRadius(target);
                dialog.show();
                blurBackdrop = dialog;
                backdropToken = token;
                // A successful show resets the failure count.
                backdropFailCount = 0;
                logBackdrop("shown rect=[" + x + "," + y + "][" + (x + contentWidth)
                        + "," + (y + contentHeight) + "] r=" + target);
                return true;
            }

            // The common case on each pre-draw: nothing changed, so nothing is done.
            if (x == backdropX && y == backdropY && contentWidth == backdropW
                    && contentHeight == backdropH && target == backdropRadius
                    && topRadiusPercent == backdropTopRadius) return true;
            // Update the existing backdrop window in place.
            Window dialogWindow = blurBackdrop.getWindow();
            if (dialogWindow == null) { dismissBlurBackdrop(); return false; }
            // Attributes are rewritten only for bounds changes and the blur only for radius
            // changes. A change to the top percent alone needs just the outline refresh below.
            boolean boundsChanged = x != backdropX || y != backdropY || contentWidth != backdropW || contentHeight != backdropH;
            boolean radiusChanged = target != backdropRadius;
            backdropX = x;
            backdropY = y;
            backdropW = contentWidth;
            backdropH = contentHeight;
            backdropRadius = target;
            backdropTopRadius = topRadiusPercent;
            if (boundsChanged) {
                WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
                attributes.x = x;
                attributes.y = y;
                attributes.width = contentWidth;
                attributes.height = contentHeight;
                dialogWindow.setAttributes(attributes);
            }
            if (radiusChanged) dialogWindow.setBackgroundBlurRadius(target);
            // Always refreshes the outline so a changed top percent or size reshapes the blur.
            dialogWindow.getDecorView().invalidateOutline();
            logBackdrop("updated rect=[" + x + "," + y + "][" + (x + contentWidth)
                    + "," + (y + contentHeight) + "] r=" + target);
            return true;
        } catch (Throwable blocked) {
            dismissBlurBackdrop();
            // A SecurityException or three consecutive failures disable the backdrop.
            if (blocked instanceof SecurityException || ++backdropFailCount >= 3)
                backdropUnsupported = true;
            logBackdrop("failed=" + blocked.getClass().getSimpleName()
                    + ":" + blocked.getMessage());
            return false;
        }
    }
    private String lastBackdropLog;
    private void logBackdrop(String message) {
        // Logs only while collecting, and skips a message equal to the previous one so the
        // per-frame syncs do not flood the log.
        if (!DiagnosticLog.isCollecting()) return;
        if (message.equals(lastBackdropLog)) return;
        lastBackdropLog = message;
        DiagnosticLog.log("blur_backdrop", message);
    }

    /**
     * Multiplies the alpha byte by phase, clamped to 0..255. For example, 0x28FFFFFF at phase .5
     * gives alpha 20, that is 0x14FFFFFF. Phase 0 gives full transparency.
     */
    private static int scaleAlpha(int color, float phase) {
        return color & 0x00ffffff | Math.max(0, Math.min(255,
                Math.round(Color.alpha(color) * phase))) << 24;
    }

    /**
     * Builds the rim, highlight and shaders only when rimPath is null and reuses them on other
     * frames. The phase is recorded on every call.
     */
    private void drawRim(Canvas canvas, int width, int height) {
        if (theme == null || width <= 0 || height <= 0) return;
        float phase = topRadiusFraction();
        appliedTopRimFactor = phase;
        if (rimPath == null) {
            if (dockStyle) {
                // The content rect excludes the dock margins. If no space is left, nothing is
                // drawn and rimPath stays null.
                float contentLeft = dockLeft(), contentTop = dockTop(), contentRight = width - dockRight(), contentBottom = height - dockBottom();
                float availableWidth = contentRight - contentLeft;
                float availableHeight = contentBottom - contentTop;
                if (availableWidth <= 0f || availableHeight <= 0f) return;
                float safeRadius = Math.min(availableWidth / 2f, availableHeight / 2f);
                float topRadius = Math.min(panelRadius(), safeRadius);
                float bottomRadius = Math.min(radius, safeRadius);
                float density = theme.density;
                float centerY = (contentTop + contentBottom) * .5f;
                float centerX = (contentLeft + contentRight) * .5f;
                // atan2 over a full turn is the angle from the centre to a corner, as a fraction
                // of the sweep. For example, 1060x600 gives about 0.515 rad / 6.283 ≈ 0.082,
                // clamped into 0.03..0.22.
                float transition = Math.max(0.03f, Math.min(.22f,
                        (float) (Math.atan2(availableHeight, availableWidth) / (2.0 * Math.PI))));
                float rightEdge = 1f - transition;
                // The sweep starts at the right edge and turns clockwise: .25 is the bottom and
                // .75 the top. The stops at .5 ± transition and 1 - transition fall on the
                // corners.
                float[] phases = {0f, transition, .25f, .5f - transition, .5f,
                        .5f + transition, .75f, rightEdge, (rightEdge + 1f) * .5f, 1f};
                float strokeWidth = Math.max(0.55f, 0.35f * density);
                // The stroke is inset by half its width so the clip does not cut off its outer
                // half. Reducing the radii by the same amount keeps them concentric with the
                // contour.
                float strokeInset = strokeWidth * .5f;
                float rimTop = Math.max(0f, topRadius - strokeInset);
                float rimBottom = Math.max(0f, bottomRadius - strokeInset);
                rimPath = new Path();
                rimPath.addRoundRect(new RectF(contentLeft + strokeInset, contentTop + strokeInset,
                        contentRight - strokeInset, contentBottom - strokeInset),
                        new float[]{rimTop, rimTop, rimTop, rimTop, rimBottom, rimBottom, rimBottom, rimBottom}, Path.Direction.CW);
                rimPaint.setStrokeWidth(strokeWidth);
                // Sweep gradient around the panel center; the top-half stops
                // fade with the top radius.
                int[] colors = theme.dark ? new int[] {
                        0x10FFFFFF, 0x0AFFFFFF, 0x10FFFFFF, 0x1CFFFFFF, 0x0CFFFFFF,
                        scaleAlpha(0x14FFFFFF, phase), scaleAlpha(0x20FFFFFF, phase),
                        scaleAlpha(0x28FFFFFF, phase), scaleAlpha(0x18FFFFFF, phase),
                        0x10FFFFFF } : new int[] {
                        0x18000000, 0x22000000, 0x2A000000, 0x24000000, 0x1C000000,
                        scaleAlpha(0x16000000, phase), scaleAlpha(0x12000000, phase),
                        scaleAlpha(0x10000000, phase), scaleAlpha(0x14000000, phase),
                        0x18000000 };
                rimPaint.setShader(new SweepGradient(centerX, centerY, colors, phases));

                float highlightWidth = Math.max(.75f, density * (theme.dark ? .58f : .62f));
                // The highlight sits just inside the rim stroke.
                float highlightInset = strokeWidth + highlightWidth * .5f;
                float hiTop = Math.max(0f, topRadius - highlightInset);
                float hiBottom = Math.max(0f, bottomRadius - highlightInset);
                highlightPath = new Path();
                highlightPath.addRoundRect(new RectF(contentLeft + highlightInset,
                        contentTop + highlightInset, contentRight - highlightInset,
                        contentBottom - highlightInset),
                        new float[] {hiTop, hiTop, hiTop, hiTop,
                                hiBottom, hiBottom, hiBottom, hiBottom}, Path.Direction.CW);
                highlightPaint.setStrokeWidth(highlightWidth);
                highlightPaint.setStrokeCap(Paint.Cap.ROUND);
                int[] highlightColors = theme.dark ? new int[] {
                        0x0AFFFFFF, 0x05FFFFFF, 0x16FFFFFF, 0x32FFFFFF, 0x07FFFFFF,
                        scaleAlpha(0x16FFFFFF, phase), scaleAlpha(0x4AFFFFFF, phase),
                        scaleAlpha(0x76FFFFFF, phase), scaleAlpha(0x24FFFFFF, phase),
                        0x0AFFFFFF } : new int[] {
                        0x14FFFFFF, 0x08FFFFFF, 0x2CFFFFFF, 0x62FFFFFF, 0x0EFFFFFF,
                        scaleAlpha(0x2CFFFFFF, phase), scaleAlpha(0x92FFFFFF, phase),
                        scaleAlpha(0xC8FFFFFF, phase), scaleAlpha(0x48FFFFFF, phase),
                        0x14FFFFFF };
                highlightPaint.setShader(new SweepGradient(centerX, centerY, highlightColors, phases));
                bevelPath = null;
            } else {
                bevelPath = null;
                // At about zero percent the top is square. The empty path is skipped at draw time
                // and there is no highlight.
                if (phase <= .001f) {
                    rimPath = new Path();
                    highlightPath = null;
                } else {
                    // Shadows the field: this is the scaled top radius in pixels.
                    float radius = topRadiusPx();
                    float rimWidth = Math.max(0.5f, theme.density * 0.45f);
                    float insetX = rimWidth / 2f;
                    float side = width / 2f;
                    // Only the top corners are rounded, so a radius can reach the full height but
                    // only half the width.
                    float safeRadius = Math.min(side, height);
                    float centerRadius = Math.max(0f, Math.min(radius, safeRadius) - insetX);
                    // The rect extends below the view so only the top corners are rounded.
                    rimPath = new Path();
                    // For example, a radius of 42 puts the rect's bottom 42px below the view, and
                    // the clip hides it.
                    rimPath.addRoundRect(new RectF(insetX, insetX, width - insetX, height + radius),
                            new float[] { centerRadius, centerRadius, centerRadius, centerRadius, 0f, 0f, 0f, 0f },
                            Path.Direction.CW);
                    int edge = theme.dark ? Color.argb(Math.round(70 * phase), 255, 255, 255)
                            : Color.argb(Math.round(46 * phase), 0, 0, 0);
                    // The rim fades out vertically below the top corners.
                    float edgeGradient = Math.min(height, Math.max(theme.density * 4f, 1.6f * radius));
                    rimPaint.setStrokeWidth(rimWidth);
                    // Starts dim at the top, peaks at edge by 55 percent, and ends at edge with
                    // its alpha masked to 0.
                    rimPaint.setShader(new LinearGradient(0, 0, 0, edgeGradient,
                            new int[] { theme.dark ? Color.argb(Math.round(30 * phase), 255, 255, 255)
                                    : Color.argb(Math.round(18 * phase), 0, 0, 0),
                                    edge, edge & 0xffffff },
                            new float[] { 0f, .55f, 1f }, Shader.TileMode.CLAMP));
                    // Highlight along the top edge and around the top-right corner.
                    float cornerRadius = Math.min(radius, Math.min(side, height));
                    float highlightWidth = Math.max(1f, theme.density * 1.05f);
                    float inset = highlightWidth / 2f + theme.density * 0.45f;
                    highlightPath = new Path();
                    // When the corner is wider than the inset, the path runs along the top between
                    // the corners, then turns 90 degrees from the top of the top-right corner arc
                    // to its right side. Otherwise it is a straight line.
                    if (cornerRadius > inset) {
                        highlightPath.moveTo(cornerRadius, inset);
                        highlightPath.lineTo(width - cornerRadius, inset);
                        highlightPath.arcTo(new RectF(width - cornerRadius * 2f + inset, inset,
                                width - inset, cornerRadius * 2f - inset), 270f, 90f);
                    } else {
                        highlightPath.moveTo(inset, inset);
                        highlightPath.lineTo(width - inset, inset);
                    }
                    highlightPaint.setStyle(Paint.Style.STROKE);
                    highlightPaint.setStrokeWidth(highlightWidth);
                    highlightPaint.setStrokeCap(Paint.Cap.ROUND);
                    float highlightStart = Math.min(width - 1f, Math.max(0f, cornerRadius));
                    float highlightEnd = Math.max(highlightWidth, cornerRadius);
                    // A diagonal gradient from the corner start to the right edge. Its alphas
                    // scale with phase and end transparent.
                    highlightPaint.setShader(new LinearGradient(highlightStart, 0, width, highlightEnd,
                            new int[] { scaleAlpha(0x08FFFFFF, phase), scaleAlpha(0xA0FFFFFF, phase),
                                    scaleAlpha(0x90FFFFFF, phase), 0x00FFFFFF },
                            new float[] { 0f, .22f, .8f, 1f }, Shader.TileMode.CLAMP));
                }
            }
        }
        // Draw order is bevel, then rim, then highlight. rimPath is non-null here because every
        // branch that reaches this point assigns it.
        if (bevelPath != null && !bevelPath.isEmpty()) canvas.drawPath(bevelPath, bevelPaint);
        if (!rimPath.isEmpty()) canvas.drawPath(rimPath, rimPaint);
        if (highlightPath != null && !highlightPath.isEmpty()) {
            canvas.drawPath(highlightPath, highlightPaint);
        }
    }

    @Override public void draw(Canvas canvas) {
        // Saves so the clip can be removed after the panel is drawn.
        int saved = canvas.save();
        // Clip content and rim to the panel contour; the hand control is drawn unclipped.
        if (contour == null) contour = shape(dockLeft(), dockTop(), getWidth() - dockRight(),
                getHeight() - dockBottom(), topRadiusPx(), dockStyle ? radius : 0f);
        canvas.clipPath(contour);
        try {
            // Background and children draw inside the clip, with the rim on top.
            super.draw(canvas);
            drawRim(canvas, getWidth(), getHeight());
        }
        finally {
            canvas.restoreToCount(saved);
        }
        // Drawn after restore, so it is not clipped and sits above the children.
        drawHandControl(canvas);
    }
}
