/*
 * Defines the actions that space and delete key gestures can trigger, the choices allowed for each
 * gesture and their Chinese labels. The chosen value is stored in SharedPreferences under
 * "functionKey." plus the gesture name. value() reads the setting, moves older keys and values to
 * their current form by writing them back, and for the listed gestures returns only a member of
 * choices(). save() writes only values found in choices(), so the stored value stays within that
 * list.
 */
package com.soldalia.ime;

import android.content.SharedPreferences;

final class FunctionKeyActions {
    /**
     * Constants from NONE to FULL are stored action values. Those from SPACE_DOUBLE on are gesture
     * names used as preference key suffixes.
     */
    static final String NONE = "none";
    static final String COMMA = "comma";
    static final String PERIOD = "period";
    static final String CURSOR = "cursor";
    static final String DICTATION = "dictation";
    /**
     * The older form of the space-hold dictation action; value() rewrites it as DICTATION_RELEASE,
     * and label() shows it with the same text.
     */
    static final String DICTATION_RELEASE = "dictationRelease";
    static final String DICTATION_KEEP = "dictationKeep";
    static final String PROGRESSIVE = "progressive";
    static final String CLEAR_ALL = "clearAll";
    static final String CLEAR_PINYIN = "clearPinyin";
    static final String NINE = "nine";
    static final String FULL = "full";
    static final String SPACE_DOUBLE = "space.double";
    static final String SPACE_TRIPLE = "space.triple";
    static final String SPACE_HOLD = "space.hold";
    static final String ENGLISH_SPACE = "englishSpace.shortUp";
    static final String DELETE_UP = "delete.up";
    static final String DELETE_DOWN = "delete.down";
    /**
     * DELETE_SHORT and DELETE_LONG are older gesture names. value() copies their stored values to
     * DELETE_DOWN and DELETE_UP.
     */
    static final String DELETE_SHORT = "delete.shortUp";
    static final String DELETE_LONG = "delete.longUp";
    static final String DELETE_HOLD = "delete.hold";

    static boolean isDictation(String action) {
        return DICTATION_RELEASE.equals(action)
                || DICTATION_KEEP.equals(action)
                || DICTATION.equals(action);
    }

    /**
     * Delete up, down, short-up and long-up, and any unrecognised name, all fall through to the
     * final default list.
     */
    static String[] choices(String action) {
        if (action.equals(SPACE_DOUBLE)) {
            return new String[]{COMMA, NONE};
        }
        if (action.equals(SPACE_TRIPLE)) {
            return new String[]{PERIOD, NONE};
        }
        if (action.equals(SPACE_HOLD)) {
            return new String[]{CURSOR, DICTATION_RELEASE, DICTATION_KEEP};
        }
        if (action.equals(ENGLISH_SPACE)) {
            return new String[]{NINE, FULL, NONE};
        }
        if (action.equals(DELETE_HOLD)) {
            return new String[]{PROGRESSIVE, CLEAR_ALL, NONE};
        }
        return new String[]{CLEAR_ALL, CLEAR_PINYIN, NONE};
    }

    static String label(String action) {
        if (action.equals(COMMA)) {
            return "逗号";
        }
        if (action.equals(PERIOD)) {
            return "句号";
        }
        if (action.equals(CURSOR)) {
            return "移动光标";
        }
        if (action.equals(DICTATION_RELEASE) || action.equals(DICTATION)) {
            return "语音识别（松手结束）";
        }
        if (action.equals(DICTATION_KEEP)) {
            return "语音识别（松手不取消）";
        }
        if (action.equals(PROGRESSIVE)) {
            return "渐进加速删除";
        }
        if (action.equals(CLEAR_ALL)) {
            return "删除所有内容";
        }
        if (action.equals(CLEAR_PINYIN)) {
            return "删除当前拼音";
        }
        if (action.equals(NINE)) {
            return "切换九宫格";
        }
        if (action.equals(FULL)) {
            return "切换全键盘（空格上滑返回）";
        }
        // NONE and any unrecognised value both get the "none" label.
        return "无";
    }

    static String value(SharedPreferences preferences, String action) {
        String legacy = action.equals(DELETE_UP) ? DELETE_LONG
                : action.equals(DELETE_DOWN) ? DELETE_SHORT : null;
        // The copy happens only when the new key is absent and the old key is present. The
        // recursive value() call validates the old value first. For example,
        // "functionKey.delete.longUp" = "clearPinyin" with no "functionKey.delete.up" key is saved
        // as "clearPinyin" under delete.up.
        if (legacy != null && !preferences.contains("functionKey." + action)
                && preferences.contains("functionKey." + legacy)) {
            save(preferences, action, value(preferences, legacy));
        }
        // These fallbacks are the defaults when no key is stored and the result when a stored
        // value is not a valid choice. Each one is a member of its gesture's choices().
        String fallback = action.equals(SPACE_DOUBLE) ? COMMA
                : action.equals(SPACE_TRIPLE) ? PERIOD
                : action.equals(SPACE_HOLD) ? CURSOR
                : action.equals(DELETE_SHORT) || action.equals(DELETE_DOWN) ? CLEAR_PINYIN
                : action.equals(DELETE_LONG) || action.equals(DELETE_UP) ? CLEAR_ALL
                : action.equals(DELETE_HOLD) ? NONE : NINE;
        String value = preferences.getString("functionKey." + action, fallback);
        if (action.equals(SPACE_HOLD) && DICTATION.equals(value)) {
            save(preferences, action, DICTATION_RELEASE);
            return DICTATION_RELEASE;
        }
        // CLEAR_PINYIN is not a valid DELETE_HOLD choice, so the stored value is replaced with
        // NONE rather than left in place.
        if (action.equals(DELETE_HOLD) && value.equals(CLEAR_PINYIN)) {
            save(preferences, action, NONE);
            return NONE;
        }
        for (String choice : choices(action)) {
            if (choice.equals(value)) return value;
        }
        // Invalid stored values return the fallback but are not overwritten.
        return fallback;
    }

    static void save(SharedPreferences preferences, String action, String value) {
        // Values outside choices(action) are dropped without error. apply() writes asynchronously,
        // and later reads in this process see the new value.
        for (String choice : choices(action)) {
            if (choice.equals(value)) {
                preferences.edit().putString("functionKey." + action, value).apply();
                return;
            }
        }
    }
}
