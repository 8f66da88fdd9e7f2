/*
 * Reads and writes a key corner radius in shared preferences, per board and per typing or function
 * keys, always clamped to 0 through 24. value starts from 7 for compact boards or 10 otherwise. It
 * then lets the "all" settings, then the board's own, override that start, with the key-kind value
 * overriding the scope-wide one at each level.
 */
package com.soldalia.ime;

import android.content.SharedPreferences;

/** Saved key corner radius, per board and per typing / function keys. */
final class KeyCorners {
    static int value(SharedPreferences preferences, String board, boolean functional) {
        boolean compact = KeyboardGeometry.compact(board);
        int value = compact ? 7 : 10;
        for (String id: new String[]{"all", board}) {
            value = preferences.getInt(KeyboardGeometry.key(id, "all", "radius"), value);
            value = preferences.getInt(KeyboardGeometry.key(id,
                    functional ? "functions" : "typing", "radius"), value);
        }
        return Math.max(0, Math.min(24, value));
    }

    static void save(SharedPreferences preferences, String board,
                     String scope, int radius) {
        SharedPreferences.Editor editor = preferences.edit();
        // Saving for "all" writes every profile id plus the shared "all" entry.
        for (String id: board.equals("all") ? KeyboardProfiles.IDS : new String[]{board})
            put(editor, id, scope, radius);
        if (board.equals("all")) put(editor, "all", scope, radius);
        editor.apply();
    }

    private static void put(SharedPreferences.Editor editor, String board,
                            String scope, int value) {
        editor.putInt(KeyboardGeometry.key(board, scope, "radius"),
                Math.max(0, Math.min(24, value)));
        // Saving a scope-wide radius removes the narrower entries, which value would otherwise
        // read later and prefer.
        if (scope.equals("all")) {
            editor.remove(KeyboardGeometry.key(board, "typing", "radius"));
            editor.remove(KeyboardGeometry.key(board, "functions", "radius"));
        }
    }

    static boolean functional(String code) {
        // Examples: "a" and "12" are not function keys, "shift" is, and the two punctuation codes
        // are excluded by name.
        return !code.equals("punctuation")
                && !code.equals("numeric-punctuation")
                && code.codePointCount(0, code.length()) > 1
                && !code.matches("[0-9]+");
    }
}
