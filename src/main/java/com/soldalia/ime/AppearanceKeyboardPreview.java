/*
 * Shows a scaled-down, non-interactive copy of the keyboard for the appearance settings. It builds
 * a preview GlassInputService and hosts that service's panel as its only child. The panel is
 * scaled so it fits within 52% of the screen height, and it sits bottom-centered. Top-radius
 * changes apply directly, bubble-size changes re-show the bubble, and other slider changes are
 * merged into one refresh per animation frame. close() cancels a pending refresh and closes the
 * preview service.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.ViewGroup;

final class AppearanceKeyboardPreview extends ViewGroup {
    private final GlassInputService keyboard;
    private final GlassPanelView panel;
    /**
     * Set in onMeasure and used in onLayout; it never exceeds 1, so the panel is only shrunk.
     */
    private float scale = 1f;
    /**
     * The dock style and top radius are kept here and re-applied to the panel after each profile
     * switch and size refresh.
     */
    private boolean dockStyle;
    private int topRadiusPercent;
    private final boolean showPressedKey;
    private boolean showBubblePreview;
    private String currentProfile;
    /**
     * Guards so that at most one refreshFrame callback is pending.
     */
    private boolean refreshQueued;
    /**
     * A single instance so that close() can cancel it with removeCallbacks.
     */
    private final Runnable refreshFrame = this::refreshKeyboard;

    AppearanceKeyboardPreview(Context context, String profile, Boolean dark, boolean showDemoKey, boolean showKeyPress) {
        super(context);
        showPressedKey = showKeyPress;
        currentProfile = profile;
        keyboard = GlassInputService.appearancePreview(context, profile, dark);
        panel = (GlassPanelView) keyboard.sizePreviewView();
        setTag("appearance.preview");
        setWillNotDraw(true);
        // Without an explicit choice, follow the system dark mode.
        setBackgroundColor(SettingsPalette.of(dark == null ? SettingsPalette.dark(context) : dark).backdrop);
        // Hide the preview and its children from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        addView(panel);
        // Reads the initial dock style and top radius from the "appearance" preferences.
        SharedPreferences preferences = context.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        dockStyle = preferences.getBoolean("dockGlassStyle", false);
        topRadiusPercent = GlassTheme.topRadiusPercent(preferences);
        panel.setDockStyle(dockStyle);
        panel.setTopRadiusPercent(topRadiusPercent);
    }

    String currentProfile() { return currentProfile; }
    boolean isShowingBubblePreview() { return showBubblePreview; }
    GlassInputService keyboardServiceForTest() { return keyboard; }
    GlassPanelView panelForTest() { return panel; }

    void previewBubble(String profile) {
        showBubblePreview = true;
        if (profile != null && !profile.equals(currentProfile)) {
            // The bubble is shown from onLayout once the new profile is laid out.
            currentProfile = profile;
            keyboard.switchPreviewProfile(profile);
            panel.setDockStyle(dockStyle);
            panel.setTopRadiusPercent(topRadiusPercent);
            requestLayout();
            return;
        }
        // The bubble needs an attached view and a panel with a non-zero size. Otherwise
        // requestLayout leads to onLayout, which shows it.
        if (isAttachedToWindow() && panel.getWidth() > 0 && panel.getHeight() > 0) {
            keyboard.showAppearanceBubblePreview();
        } else {
            requestLayout();
        }
    }
    void hideBubblePreview() {
        if (!showBubblePreview) return;
        showBubblePreview = false;
        keyboard.clearAppearanceBubblePreview();
    }

    void refreshSlider(String key, int value) {
        if ("panelTopRadius".equals(key)) {
            // Clamps the value to the range from MIN_TOP_RADIUS to MAX_TOP_RADIUS before applying
            // it directly, without a full refresh.
            topRadiusPercent = Math.max(GlassTheme.MIN_TOP_RADIUS, Math.min(GlassTheme.MAX_TOP_RADIUS, value));
            panel.setTopRadiusPercent(topRadiusPercent);
            return;
        }
        if ("keyBubbleSize".equals(key)) {
            if (showBubblePreview && isAttachedToWindow() && panel.getWidth() > 0 && panel.getHeight() > 0)
                keyboard.showAppearanceBubblePreview();
            else requestLayout();
            return;
        }
        // Any key other than the top radius and bubble size rebuilds the preview on the next
        // frame.
        scheduleRefresh();
    }

    void scheduleRefresh() {
        if (refreshQueued) return;
        refreshQueued = true;
        postOnAnimation(refreshFrame);
    }

    private void refreshKeyboard() {
        // Cleared first so that a change made during the refresh can queue another frame. A
        // detached view skips the rebuild.
        refreshQueued = false;
        if (!isAttachedToWindow()) return;
        keyboard.refreshSizePreview(true);
        panel.setDockStyle(dockStyle);
        panel.setTopRadiusPercent(topRadiusPercent);
        requestLayout();
    }

    void setDockStyle(boolean style) {
        if (dockStyle == style) return;
        dockStyle = style;
        panel.setDockStyle(style);
        requestLayout();
        invalidate();
    }

    void close() { removeCallbacks(refreshFrame); showBubblePreview = false; keyboard.closeSizePreview(); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        panel.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int panelHeight = panel.getMeasuredHeight();
        // The height cap is 52% of the screen height in dp, converted to pixels, and it is never
        // allowed below 96dp.
        int maximumHeight = dp(getResources().getConfiguration().screenHeightDp * .52f);
        int desiredHeight = resolveSize(Math.min(panelHeight, Math.max(dp(96), maximumHeight)), heightMeasureSpec);
        // Example: with a cap of 832px and a panel 1000px tall, scale is 0.832, while a 600px
        // panel keeps scale 1. Math.max(1, ...) avoids dividing by zero.
        scale = Math.min(1f, Math.max(1, desiredHeight) / (float) Math.max(1, panelHeight));
        setMeasuredDimension(availableWidth, desiredHeight);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = panel.getMeasuredWidth();
        int height = panel.getMeasuredHeight();
        // The panel is laid out at its full size and scaled about its top-left corner. This y puts
        // the scaled bottom edge on the view's bottom edge.
        int y = Math.max(0, getHeight() - Math.round(height * scale));
        // Centers the scaled width. With a width of 1080 and a scale of 0.832, the scaled width is
        // 898.56 and x is round(90.72), which is 91.
        int x = Math.round((getWidth() - width * scale) / 2f);
        panel.setPivotX(0f);
        panel.setPivotY(0f);
        panel.setScaleX(scale);
        panel.setScaleY(scale);
        panel.layout(x, y, x + width, y + height);
        if (showBubblePreview) {
            // Defer the bubble until the view is attached to a window.
            if (isAttachedToWindow()) keyboard.showAppearanceBubblePreview();
            else post(() -> {
                // Checked again when the post runs, because the bubble may have been hidden or the
                // view detached in between.
                if (showBubblePreview && isAttachedToWindow()) keyboard.showAppearanceBubblePreview();
            });
        } else if (showPressedKey) {
            // Show one key in its pressed state.
            GlassKey pressed = keyboard.appearancePreviewKey();
            // A null key means there is nothing to press.
            if (pressed != null) pressed.setPressed(true);
        }
    }

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    // The preview consumes all touch input.
    @Override public boolean onInterceptTouchEvent(MotionEvent event) { return true; }
    @Override public boolean onTouchEvent(MotionEvent event) { return true; }
}
