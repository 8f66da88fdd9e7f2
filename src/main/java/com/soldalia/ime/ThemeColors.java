/*
 * Reads user colour overrides for the light or dark theme from SharedPreferences and copies them
 * onto a GlassTheme. Keys are built from the prefix, the theme mode and a name, and each read
 * falls back to the theme's current colour.
 */
package com.soldalia.ime;

import android.content.SharedPreferences;

/** User colour overrides for the light and dark themes, stored in preferences. */
final class ThemeColors {
    static final String PREFIX = "themeColor.";
    /** Preset colour swatches, each a full ARGB int. */
    static final int[] COLORS = {
            -1, -328966, -657931, -1118482, -1710619, -2236963, -2829100, -3355444, -4210753,
            -5197648, -6250336, -7303024, -8355712, -9408400, -10461088, -11513776, -12303292, -13092808, -13619152,
            -14145496, -14671840, -15198184, -15724528, -16777216, -526086, -1117964, -1907221, -2959392, -329483,
            -922137, -1580842, -2568254, -722698, -1379602, -2037019, -3022889, -461578, -857618, -1384474, -2109223,
            -788741, -1511688, -2300430, -3286549, -460816, -987425, -1580084, -2435912};

    /**
     * For example, key(true, "key") gives "themeColor.dark.key".
     */
    static String key(boolean dark, String name) {
        return PREFIX + (dark ? "dark." : "light.") + name;
    }

    /** The stored colour, always at full opacity. */
    static int value(SharedPreferences prefs, boolean dark, String name, int flatDefault) {
        // The OR sets the alpha byte, so a stored 0x00123456 comes back as 0xFF123456. The default
        // is forced opaque as well.
        return prefs.getInt(key(dark, name), flatDefault) | 0xFF000000;
    }

    /**
     * theme.dark selects the keys, and key and keyFace get the same value. customBackground
     * reflects only whether a background entry exists, not what it holds.
     */
    static void apply(SharedPreferences prefs, GlassTheme theme) {
        theme.deck = value(prefs, theme.dark, "background", theme.deck);
        theme.key = theme.keyFace = value(prefs, theme.dark, "key", theme.key);
        theme.ink = value(prefs, theme.dark, "text", theme.ink);
        theme.customBackground = prefs.contains(key(theme.dark, "background"));
    }
}
