/*
 * Light and dark color sets for the settings screens, chosen from a boolean "dark" in the
 * "appearance" preferences, with the system night mode as the fallback when it is unset. Each
 * color is a fixed ARGB constant picked by the mode, and describe reports every input to that
 * choice as one text line.
 */
package com.soldalia.ime;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

final class SettingsPalette {
    final boolean dark;
    /**
     * Colors are ARGB ints; dialog has alpha 0xf4, so it is slightly translucent in both modes.
     */
    final int ink, muted, accent, surface, backdrop, dialog;
    final int selected, divider, border, tile, accentSoft;

    private SettingsPalette(boolean dark) {
        this.dark = dark;
        ink = dark ? 0xfff2f2f7 : 0xff1c1c1e;
        muted = dark ? 0xff98989f : 0xff66666e;
        accent = dark ? 0xff0a84ff : 0xff006eff;
        surface = dark ? 0xff1c1c1e : 0xffffffff;
        backdrop = dark ? 0xff000000 : 0xfff2f2f7;
        dialog = dark ? 0xf42c2c2e : 0xf4f8faff;
        selected = dark ? 0xff3a3a3c : 0xffe9f0fb;
        divider = dark ? 0xff2e2e31 : 0xffd7dce4;
        // Fully transparent in dark mode, so borders disappear there.
        border = dark ? 0x00000000 : 0x70ffffff;
        tile = dark ? 0xff2c2c2e : 0xfff8fafc;
        accentSoft = dark ? 0x330a84ff : 0x1a006eff;
    }

    /**
     * systemDark is evaluated as the default argument even when the preference exists, but its
     * result is only used when "dark" is absent.
     */
    static boolean dark(Context context) {
        return context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getBoolean("dark", systemDark(context));
    }

    /** Resolves the system night mode, preferring an explicit UiModeManager setting. */
    static boolean systemDark(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        boolean dark = nightMode == Configuration.UI_MODE_NIGHT_YES;
        try {
            UiModeManager manager = context.getSystemService(UiModeManager.class);
            if (manager != null) {
                int system = manager.getNightMode();
                // An explicit manager setting wins; other modes, such as automatic, fall through
                // to the configuration's night bit.
                if (system == UiModeManager.MODE_NIGHT_NO) return false;
                if (system == UiModeManager.MODE_NIGHT_YES) return true;
            }
        } catch (RuntimeException ignored) {
        }
        return dark;
    }

    /**
     * Builds a single diagnostic line; managerNightMode stays -1 when no manager is available or
     * the call throws.
     */
    static String describe(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        int managerNightMode = -1;
        try {
            UiModeManager manager = context.getSystemService(UiModeManager.class);
            if (manager != null) managerNightMode = manager.getNightMode();
        } catch (RuntimeException ignored) {
        }
        SharedPreferences preferences = context.getSharedPreferences(
                "appearance", Context.MODE_PRIVATE);
        boolean hasPreference = preferences.contains("dark");
        // Shifting by 4 turns the masked value into a small number: night no (0x10) prints 1,
        // night yes (0x20) prints 2, undefined prints 0.
        return "ui_mode_night=" + (nightMode >> 4)
                + " ui_mode_manager_night=" + managerNightMode
                + " pref_dark=" + (hasPreference
                ? String.valueOf(preferences.getBoolean("dark", false)) : "follow")
                + " app_appearance=" + preferences.getBoolean("appAppearance", false)
                + " resolved_dark=" + dark(context);
    }

    /**
     * Reads the preferences and system mode on each call, so a fresh palette reflects the current
     * setting.
     */
    static SettingsPalette of(Context context) { return new SettingsPalette(dark(context)); }
    static SettingsPalette of(boolean dark) { return new SettingsPalette(dark); }
}
