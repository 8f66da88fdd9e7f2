/*
 * Reads the one-handed side, always one of "left", "right" or "off".
 */
package com.soldalia.ime;

import android.content.SharedPreferences;

final class OneHandMode {
    static final String KEY = "oneHandMode";
    static final String[] VALUES = {"left", "right", "swipe", "off"};
    static final String[] LABELS = {"左侧", "右侧", "滑动", "关闭"};

    static String side(SharedPreferences preferences) {
        String value = preferences.getString(KEY, "off");
        // In swipe mode the side comes from the separate oneHandSide value.
        if (value.equals("swipe")) value = preferences.getString("oneHandSide", "off");
        return value.equals("left") || value.equals("right") ? value : "off";
    }
}
