/*
 * Maps each color page to where its value is stored. BACKGROUND, KEY and TEXT store the actual
 * color under a ThemeColors key and recover its palette index by search. TOUCH and CANDIDATE store
 * the palette index itself and delegate their key and selection to their own appearance classes.
 */
package com.soldalia.ime;

import android.content.SharedPreferences;

/** Color settings, each shown as its own appearance page. */
enum AppearanceColor {
    BACKGROUND("键盘背景", "background"),
    KEY("按键常态色", "key"),
    TEXT("字体颜色", "text"),
    TOUCH("按键触碰颜色", null),
    CANDIDATE("候选词底色", null);

    final String label;
    private final String element;
    AppearanceColor(String label, String element) { this.label = label; this.element = element; }

    /**
     * Returns null when no page has this label.
     */
    static AppearanceColor page(String label) {
        for (AppearanceColor value : values()) if (value.label.equals(label)) return value;
        return null;
    }
    String key(boolean dark) {
        if (this == TOUCH) return KeyTouchAppearance.key(dark);
        if (this == CANDIDATE) return CandidateAppearance.key(dark);
        return ThemeColors.key(dark, element);
    }
    String swatchTag(boolean dark) {
        if (this == TOUCH) return "key.color.";
        if (this == CANDIDATE) return "candidate.color.";
        return key(dark) + ".";
    }
    /**
     * Returns -1 when nothing is saved, or when the saved color equals none of the palette colors
     * for this mode.
     */
    int selection(SharedPreferences preferences, boolean dark) {
        if (this == TOUCH) return KeyTouchAppearance.selection(preferences, dark);
        if (this == CANDIDATE) return CandidateAppearance.selection(preferences, dark);
        if (!preferences.contains(key(dark))) return -1;
        int saved = preferences.getInt(key(dark), 0);
        for (int index = 0; index < CandidateAppearance.COLOR_COUNT; index++)
            if (CandidateAppearance.color(index, dark) == saved) return index;
        return -1;
    }
    void select(SharedPreferences preferences, boolean dark, int selection) {
        // A null element means the palette index is stored; otherwise the palette color for that
        // index and mode is stored.
        int value = element == null ? selection : CandidateAppearance.color(selection, dark);
        preferences.edit().putInt(key(dark), value).apply();
    }
    void reset(SharedPreferences preferences, boolean dark) {
        SharedPreferences.Editor editor = preferences.edit();
        // TOUCH resets to index 0 and CANDIDATE to -1. The other pages remove their key so the
        // theme default applies.
        if (element == null) editor.putInt(key(dark), this == TOUCH ? 0 : -1);
        else editor.remove(key(dark));
        editor.apply();
    }
}
