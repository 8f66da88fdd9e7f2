/*
 * Turns the dark, ios and custom-background flags and the percentage settings for surface alpha,
 * key opacity and blur into colors, alphas, a blur radius and corner radii, then builds key,
 * action-key and panel drawables from them. The shorter constructors chain to the eight-argument
 * one with defaults: no custom background, tint 0, key opacity 50, non-ios, blur 55. Corner radii
 * start at 10dp and are overwritten by whichever of corners or compactKeys runs last. key,
 * actionKey and panel read the radii and top percent when called, so set those first.
 */
package com.soldalia.ime;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

final class GlassTheme {
    static final String BLUR_KEY = "backgroundBlurAmount";
    static final String DOCK_STYLE_KEY = "dockGlassStyle";
    static final String TOP_RADIUS_KEY = "panelTopRadius";
    static final int DEFAULT_BLUR = 55;
    static final int MIN_TOP_RADIUS = 0;
    static final int MAX_TOP_RADIUS = 100;
    static final int DEFAULT_TOP_RADIUS = 100;

    /**
     * Reads the stored percentage clamped to 0–100, so a stored 150 yields 100. Null prefs give
     * the default of 100.
     */
    static int topRadiusPercent(SharedPreferences prefs) {
        return Math.max(MIN_TOP_RADIUS, Math.min(MAX_TOP_RADIUS,
                prefs == null ? DEFAULT_TOP_RADIUS : prefs.getInt(TOP_RADIUS_KEY, DEFAULT_TOP_RADIUS)));
    }

    void setTopRadiusPercent(int percent) {
        topRadiusPercent = Math.max(MIN_TOP_RADIUS, Math.min(MAX_TOP_RADIUS, percent));
    }

    int topRadiusPercent() {
        return topRadiusPercent;
    }

    float topRadiusFraction() {
        return topRadiusPercent / 100f;
    }

    /**
     * Read by panel. It starts at 100 and changes only through setTopRadiusPercent, independently
     * of the static reader.
     */
    private int topRadiusPercent = DEFAULT_TOP_RADIUS;

    final float density;
    final boolean dark;
    private final boolean ios;
    final int blurAmount;
    int ink, deck, key, keyFace, keyTouchColor;
    int keyTouchInk;
    final int panelOpacity;
    final int opacity;
    private int keyRadius = 10;
    private int functionRadius = 10;
    boolean customBackground;
    GlassTheme(boolean dark, int surfaceAlpha, float density) {
        this(dark, surfaceAlpha, density, false, 0);
    }

    GlassTheme(boolean dark, int surfaceAlpha, float density,
               boolean customBackground, int backgroundTint) {
        this(dark, surfaceAlpha, density, customBackground, backgroundTint, 50);
    }

    GlassTheme(boolean dark, int surfaceAlpha, float density,
               boolean customBackground, int backgroundTint, int keyOpacity) {
        this(dark, surfaceAlpha, density, customBackground, backgroundTint, keyOpacity, false);
    }

    GlassTheme(boolean dark, int surfaceAlpha, float density,
               boolean customBackground, int backgroundTint, int keyOpacity,
               boolean ios) {
        this(dark, surfaceAlpha, density, customBackground, backgroundTint, keyOpacity, ios, DEFAULT_BLUR);
    }

    GlassTheme(boolean dark, int surfaceAlpha, float density,
               boolean customBackground, int backgroundTint, int keyOpacity,
               boolean ios, int blurAmount) {
        this.blurAmount = Math.max(0, Math.min(100, blurAmount));
        this.density = density;
        this.dark = dark;
        this.ios = ios;
        this.customBackground = customBackground;
        ink = Color.parseColor(ios ? (dark ? "#E9EAEB" : "#111111")
                : (dark ? "#F5F7FA" : "#131A24"));
        int deckColor = Color.parseColor(ios ? (dark ? "#1F2023" : "#D9DADC")
                : (dark ? "#202229" : "#D8DAE0"));
        // Only non-ios themes with a nonzero tint mix 18% of the tint into the deck color.
        deck = !ios && backgroundTint != 0
                ? blend(deckColor, backgroundTint, 0.18f) : deckColor;
        key = Color.parseColor(ios ? (dark ? "#292C30" : "#F7F7F8")
                : (dark ? "#505156" : "#FFFFFF"));
        keyFace = key;
        keyTouchColor = blend(key, Color.parseColor("#007AFF"), 0.30f);
        // Computed once from the touch color, so assigning keyTouchColor later does not update it.
        keyTouchInk = CandidateAppearance.ink(keyTouchColor);
        int settingAlpha = Math.max(0, Math.min(100, surfaceAlpha));
        // Maps the 0–100 setting onto 0–2, with 50 landing on 1.
        float opacityScale = settingAlpha / 100f * 2f;

        int keyBase = customBackground ? 105 : 190;
        int floor = dark ? 194 : 153;
        float keyFactor = customBackground ? 0.54f : 0.70f;
        // keyBase does not feed this value. Light themes get 179 (255 × 0.70), or 153 with a
        // custom background. Dark themes reach the 194 floor either way and are scaled to 116.
        int keyAlpha = Math.max(floor, Math.round(255 * keyFactor));
        if (dark) keyAlpha = Math.round(keyAlpha * 0.60f);
        float opacityValue = Math.max(0, Math.min(100, keyOpacity)) / 50f;
        // Below the midpoint the alpha runs from fully opaque down to the base; above it, from the base down to zero.
        if (opacityValue <= 1f) {
            // Light theme with no custom background: keyOpacity 25 gives (179 − 255) × 0.5 + 255 =
            // 217, and 75 gives 179 × 0.5 = 89.5, rounded to 90.
            opacity = Math.round((keyAlpha - 255) * opacityValue + 255f);
        } else {
            opacity = Math.round(keyAlpha * (2f - opacityValue));
        }

        // Same piecewise shape using keyBase: surfaceAlpha 0 gives 255, 50 gives keyBase, and 100
        // gives 0. With a custom background at 75 the result is round(105 × 0.5) = 53.
        panelOpacity = opacityScale <= 1f
                ? Math.round((keyBase - 255) * opacityScale + 255f)
                : Math.round(keyBase * (2f - opacityScale));
    }

    /**
     * Interpolates each RGB channel linearly. The result is always opaque because Color.rgb sets
     * alpha to 255, and fraction 0 returns the base color.
     */
    static int blend(int base, int target, float fraction) {
        float inverse = 1f - fraction;
        return Color.rgb(
                Math.round(Color.red(base) * inverse + Color.red(target) * fraction),
                Math.round(Color.green(base) * inverse + Color.green(target) * fraction),
                Math.round(Color.blue(base) * inverse + Color.blue(target) * fraction));
    }

    int dp(float value) {
        return Math.round(value * density);
    }

    int backgroundBlurRadius(boolean supported) {
        if (!supported) return 0;
        // The range is 64dp, capped at 144 px. Density 2 gives 128, so the default blur of 55
        // yields 70; density 3 hits the cap and yields 79.
        float range = Math.min(144f, 64f * density);
        return Math.round(range * blurAmount / 100f);
    }

    int keyCornerRadius() {
        return keyRadius;
    }

    void corners(SharedPreferences prefs, String layout) {
        keyRadius = KeyCorners.value(prefs, layout, false);
        functionRadius = KeyCorners.value(prefs, layout, true);
    }

    /** Compact keys use a smaller corner radius for both regular and function keys. */
    void compactKeys(boolean compact) {
        int radius = compact ? 7 : 10;
        functionRadius = radius;
        keyRadius = radius;
    }

    /**
     * StateListDrawable uses the first matching entry, and the empty state set matches every
     * state, so it must be added after the pressed entry.
     */
    Drawable key(boolean function) {
        int radius = function ? functionRadius : keyRadius;
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, solid(keyTouchColor, radius));
        GradientDrawable base = new GradientDrawable();
        base.setColor(alpha(keyFace, opacity));
        base.setCornerRadius(dp(radius));
        states.addState(new int[0], base);
        return states;
    }

    GradientDrawable solid(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    Drawable actionKey() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, solid(keyTouchColor, functionRadius));
        states.addState(new int[0], solid(Color.parseColor("#006EFF"), functionRadius));
        return states;
    }

    int panelTint() {
        return !ios && !customBackground ? blend(deck, Color.WHITE, 0.04f) : deck;
    }

    GradientDrawable panel() {
        return panel(false);
    }

    GradientDrawable panel(boolean dockStyle) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(alpha(panelTint(), panelOpacity));
        // Top corners scale from 0 to 28dp with the percentage, so 50 gives 14dp. The bottom
        // corners round to 28dp only for the dock style. Radii are x, y pairs starting at
        // top-left and running clockwise.
        float topRadius = dp(28f * topRadiusPercent / 100f);
        float bottomRadius = dockStyle ? dp(28) : 0f;
        drawable.setCornerRadii(new float[] {
                topRadius, topRadius, topRadius, topRadius,
                bottomRadius, bottomRadius, bottomRadius, bottomRadius
        });
        return drawable;
    }

    /**
     * Replaces the alpha byte. value is taken as 0–255, which is the range of the opacities
     * computed in the constructor.
     */
    private int alpha(int color, int value) {
        return (color & 0x00FFFFFF) | (value << 24);
    }
}
