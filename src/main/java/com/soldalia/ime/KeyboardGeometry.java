/*
 * Stores and resolves keyboard size, gap, anchor, position and height preferences under keys of
 * the form "geometry.<layout>.<section>.<property>". Lookups layer the "all" layout and section
 * scopes under the specific ones and clamp each property to its range. Saves fan a value out to
 * every profile and clear narrower overrides, so later lookups see the new value. Whole-keyboard
 * position and height use a global key with an optional per-profile override. A marker key makes
 * the old size-to-gap conversion run once per profile.
 */
package com.soldalia.ime;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/** Builds namespaced keys and resolves all/layout/section fallback. */
final class KeyboardGeometry {
    /**
     * Every per-section key starts with this prefix.
     */
    static final String PREFIX = "geometry.";

    static String key(String layout, String section, String property) {
        return PREFIX + layout + "." + section + "." + property;
    }

    /** Returns the most specific saved geometry correction. */
    static int value(SharedPreferences preferences, String layout, String section,
                     String property) {
        // Scopes are read from broadest to narrowest, each overriding the last: all/all,
        // all/section, layout/all, layout/section. With all/all size 90 and layout/letters size
        // 120, letters resolves to 120 and then clamps to 115. Size defaults to 100 and every
        // other property to 0.
        int value = property.equals("size") ? 100 : 0;
        for (String parent : new String[]{"all", layout}) {
            value = preferences.getInt(key(parent, "all", property), value);
            value = preferences.getInt(key(parent, section, property), value);
        }
        if (property.equals("size")) return Math.max(70, Math.min(115, value));
        if (property.equals("gapX") || property.equals("gapY")) {
            return Math.max(-10, Math.min(10, value));
        }
        return value;
    }

    /** Returns the saved zoom anchor clamped to 0.7..1.15. */
    static float anchor(SharedPreferences preferences, String layout, String section,
                        String property, float fallback) {
        // The stored percent falls back to the given fallback: 0.85 becomes 85, and a stored 60
        // clamps to 0.7.
        int percent = preferences.getInt(key(layout, section, property + "Anchor"),
                Math.round(fallback * 100f));
        return Math.max(0.7f, Math.min(1.15f, percent / 100f));
    }

    /** Stores a change for the given layout and section scope. */
    static void save(SharedPreferences preferences, String layout, String section,
                     String property, int value) {
        if (property.equals("gap")) {
            // A combined gap sets both the horizontal and vertical gap.
            save(preferences, layout, section, "gapX", value);
            save(preferences, layout, section, "gapY", value);
            return;
        }
        Editor editor = preferences.edit();
        // Saving under "all" writes the value into every profile's own key and into the "all"
        // scope, so no profile keeps an older specific value that value() would prefer.
        String[] parents = layout.equals("all") ? KeyboardProfiles.IDS : new String[]{layout};
        for (String parent : parents) {
            editor.putInt(key(parent, section, property), value);
            // Section overrides are removed because value() reads them after the "all" section,
            // where they would otherwise win.
            if (section.equals("all")) {
                for (String child : new String[]{"letters", "functions", "characters"}) {
                    editor.remove(key(parent, child, property));
                }
            }
        }
        if (layout.equals("all")) {
            editor.putInt(key("all", section, property), value);
            if (section.equals("all")) {
                for (String child : new String[]{"letters", "functions", "characters"}) {
                    editor.remove(key("all", child, property));
                }
            }
        }
        editor.apply();
    }

    static boolean compact(String profile) {
        // True for the "english" profile and for any id ending in "-full".
        return "english".equals(profile) || profile.endsWith("-full");
    }

    /** Converts a profile's old size into equivalent explicit gaps exactly once. */
    static void migrateSpacing(SharedPreferences preferences, String profile, float widthStep,
                               float heightStep) {
        String marker = "geometry.spacing119." + profile;
        // The marker is set even when no legacy size exists, so no profile is converted twice.
        if (preferences.getBoolean(marker, false)) return;
        Editor editor = preferences.edit();
        for (String section : new String[]{"letters", "functions", "characters"}) {
            int size = 100;
            boolean found = false;
            for (String layout : new String[]{"all", profile}) {
                // Later scopes win, as in value(), so the profile/section size takes precedence
                // when several are stored.
                for (String parent : new String[]{"all", section}) {
                    String legacyKey = key(layout, parent, "size");
                    if (preferences.contains(legacyKey)) {
                        size = preferences.getInt(legacyKey, 100);
                        found = true;
                    }
                }
            }
            if (!found) continue;
            // Each point a size falls below 100 adds widthStep/100 to the gap; size 90 with
            // widthStep 8 adds round(0.8) = 1. The current gap comes from stored preferences, not
            // from edits pending in this editor.
            editor.putInt(key(profile, section, "gapX"), value(preferences, profile, section, "gapX")
                    + Math.round((100 - size) * widthStep / 100f));
            editor.putInt(key(profile, section, "gapY"),
                    value(preferences, profile, section, "gapY")
                            + Math.round((100 - size) * heightStep / 100f));
        }
        editor.putBoolean(marker, true).apply();
    }

    /** Returns the clamped layout-independent whole-keyboard position. */
    static int position(SharedPreferences preferences, boolean portrait) {
        return position(preferences, portrait, null);
    }

    /**
     * Resolves the movable root offset, falling back to the legacy bottom inset.
     */
    static int position(SharedPreferences preferences, boolean portrait, String profileId) {
        // A portrait baseline of 6 is subtracted from the old bottom inset. A portrait bottom of
        // 20 becomes 14, and the default 6 becomes 0.
        int fallback = Math.max(0,
                preferences.getInt("geometry.bottom", portrait ? 6 : 0)
                        - (portrait ? 6 : 0));
        int value = preferences.getInt("geometry.position", fallback);
        if (profileId != null) {
            value = preferences.getInt(key(profileId, "all", "position"),
                    value);
        }
        // Portrait may move down to -72 but landscape only to 0; both cap at 72.
        return Math.max(portrait ? -72 : 0, Math.min(72, value));
    }

    /** Returns the clamped whole-keyboard height percentage for the active profile. */
    static int height(SharedPreferences preferences, String profileId) {
        // A profile's own height overrides the global "height" key, and the result clamps to
        // 75..140.
        int value = preferences.getInt("height", 100);
        if (profileId != null) value = preferences.getInt(key(profileId, "all", "height"),
                value);
        return Math.max(75, Math.min(140, value));
    }

    /** Persists a whole-keyboard position or height, using the active scope's override. */
    static void saveWhole(SharedPreferences preferences, String profileId, String property,
            int value) {
        Editor editor = preferences.edit();
        if (profileId.equals("all")) {
            // Any property other than "height" is stored under the global position key.
            editor.putInt(property.equals("height")
                    ? "height" : "geometry.position", value);
            // Clear per-profile overrides so the global value applies everywhere.
            for (String id : KeyboardProfiles.IDS) editor.remove(key(id, "all", property));
        } else {
            editor.putInt(key(profileId, "all", property), value);
        }
        editor.apply();
    }

    /** Returns the saved bottom inset clamped to 0..72. */
    static int bottom(SharedPreferences preferences) {
        return Math.max(0, Math.min(72, preferences.getInt("geometry.bottom", 0)));
    }

    private KeyboardGeometry() {}
}
