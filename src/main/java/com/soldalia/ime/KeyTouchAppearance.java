package com.soldalia.ime;

import android.content.SharedPreferences;

/** Resolves the key-touch color index for the active light or dark theme. */
final class KeyTouchAppearance {
    static final String KEY = "keyTouchColor";

    static int selection(SharedPreferences preferences, boolean dark) {
        // Lookup order is the theme key, then the shared key, then keyBackground, then 0. The
        // result is clamped to a valid color index.
        int inheritedIndex = preferences.getInt(KEY, preferences.getInt("keyBackground", 0));
        int index = preferences.getInt(key(dark), inheritedIndex);
        return Math.max(0, Math.min(CandidateAppearance.COLOR_COUNT - 1, index));
    }

    static String key(boolean dark) {
        return KEY + (dark ? ".dark" : ".light");
    }
}
