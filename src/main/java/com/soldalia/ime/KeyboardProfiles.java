/*
 * Holds the keyboard profile catalog as position-matched arrays and keeps every preference rule
 * built on it: which profiles are enabled, their saved order, the selected and default profile,
 * bottom-key actions and one-time migrations. Most methods read the "appearance"
 * SharedPreferences; the others take a SharedPreferences argument. For input sessions,
 * startInputSession, resolveForInput and selectLayout read the current system subtype through
 * InputMethodManager and map it to a profile id with fromSubtype. They then reconcile it with a
 * locally pinned layout through the keys localLayout, localLayoutSystem, lastSystemSubtype and
 * profile. Migrations are gated by version integers that are re-checked under the class lock.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class KeyboardProfiles {
    /**
     * A profile's position in this array is the index used everywhere else; LABELS and SUBTYPE_IDS
     * are matched to it by position. enabled() defaults the first four entries to on, so
     * reordering them changes which keyboards start enabled.
     */
    static final String[] IDS = {
            "simplified-nine", "simplified-full",
            "english", "emoji",
            "traditional-zhuyin", "traditional-nine",
            "traditional-full",
            "stroke",
            "double-pinyin-full",
            "double-pinyin-ziranma-full",
            "double-pinyin-microsoft-full",
            "double-pinyin-sogou-full",
            "double-pinyin-abc-full",
            "double-pinyin-jiajia-full",
            "double-pinyin-gb-full",
            "handwriting"
    };
    /**
     * Membership test used before index(), because index() returns 0 for unknown ids instead of
     * failing.
     */
    private static final Set<String> ID_SET = new HashSet<>(Arrays.asList(IDS));
    static final String ORDER = "keyboardOrder";
    static final String[] LABELS = {
            "简体中文 · 九宫格", "简体中文 · 全键盘", "English · 全键盘",
            "Emoji · 纯表情",
            "繁體中文 · 注音", "繁體中文 · 九宮格", "繁體中文 · 全鍵盤",
            "简体中文 · 笔画",
            "简体中文 · 双拼（小鹤）",
            "简体中文 · 双拼（自然码）",
            "简体中文 · 双拼（微软）",
            "简体中文 · 双拼（搜狗）",
            "简体中文 · 双拼（智能ABC）",
            "简体中文 · 双拼（拼音加加）",
            "简体中文 · 双拼（国标）",
            "简体中文 · 手写"
    };
    /**
     * System subtype id for each profile, matched to IDS by position rather than sorted.
     */
    static final int[] SUBTYPE_IDS = {
            101, 102, 105, 106, 107, 103, 104, 108,
            109, 110, 111, 112, 113, 114, 115, 116
    };
    static final String LAST_SYSTEM_SUBTYPE = "lastSystemSubtype";
    /**
     * Paired with BOTTOM_LABELS by position; the left-side arrays add "system_switch" in front.
     */
    static final String[] BOTTOM_ACTIONS = {"switch", "hide", "dictation", "none"};
    static final String[] BOTTOM_LABELS = {"切换输入法", "收起输入法", "听写", "不展示"};
    static final String[] BOTTOM_LEFT_ACTIONS = {
            "system_switch", "switch", "hide", "dictation", "none"
    };
    static final String[] BOTTOM_LEFT_LABELS = {
            "系统切换键", "切换输入法", "收起输入法", "听写", "不展示"
    };

    /**
     * The plain "double-pinyin-full" id must be caught first: for it the substring bounds would be
     * 14 and 13 and the call would throw. Any id that doesn't match the prefix and suffix also
     * yields "xiaohe". Example: "double-pinyin-sogou-full" gives "sogou" before normalize.
     */
    static String doublePinyinScheme(String profile) {
        if (profile == null || profile.equals("double-pinyin-full")
                || !profile.startsWith("double-pinyin-") || !profile.endsWith("-full")) {
            return "xiaohe";
        }
        return DoublePinyinSchemes.normalize(
                profile.substring("double-pinyin-".length(), profile.length() - "-full".length()));
    }

    static String[] bottomActions(boolean left) {
        return left ? BOTTOM_LEFT_ACTIONS : BOTTOM_ACTIONS;
    }

    static String[] bottomLabels(boolean left) { return left ? BOTTOM_LEFT_LABELS : BOTTOM_LABELS; }

    /**
     * Returns the value only when it appears in the given list; null or unknown values collapse to
     * "none".
     */
    private static String validBottomAction(String value, String[] actions) {
        for (String action : actions) {
            if (action.equals(value)) {
                return value;
            }
        }
        return "none";
    }

    // Migrates the bottom-key settings once; the version is re-checked under
    // a lock so concurrent callers don't apply the migration twice.
    static void migrateBottomConfig(SharedPreferences preferences) {
        if (preferences.getInt("bottomConfigVersion", 0) >= 2) return;
        synchronized (KeyboardProfiles.class) {
            if (preferences.getInt("bottomConfigVersion", 0) >= 2) return;
            // When the switcher flag is absent or true, both keys are overwritten with
            // system_switch and hide. Otherwise the saved values are kept after validation against
            // the right-side list, so a saved "system_switch" becomes "none".
            boolean hasSystemSwitcher = preferences.getBoolean("systemHasSwitcher", true);
            String left = hasSystemSwitcher ? "system_switch" : validBottomAction(
                    preferences.getString("bottomLeft", "switch"), BOTTOM_ACTIONS);
            String right = hasSystemSwitcher ? "hide" : validBottomAction(
                    preferences.getString("bottomRight", "none"), BOTTOM_ACTIONS);
            preferences.edit().putString("bottomLeft", left)
                    .putString("bottomRight", right)
                    .putInt("bottomConfigVersion", 2).apply();
        }
    }

    /**
     * Migration runs first so the stored keys are already at version 2 before they are read.
     * Missing keys default to system_switch on the left and hide on the right, and dictation is
     * hidden unless Dictation allows it.
     */
    static String bottomAction(SharedPreferences p, boolean left) {
        migrateBottomConfig(p);
        return dictationGate(p, validBottomAction(p.getString(left ? "bottomLeft" : "bottomRight",
                left ? "system_switch" : "hide"), bottomActions(left)));
    }

    /**
     * No migration is needed here; the right-side list is used, so "system_switch" is never a
     * valid center action.
     */
    static String bottomCenterAction(SharedPreferences p) {
        return dictationGate(p, validBottomAction(p.getString("bottomCenter", "none"), BOTTOM_ACTIONS));
    }

    private static String dictationGate(SharedPreferences p, String action) {
        return action.equals("dictation") && !Dictation.enabled(p) ? "none" : action;
    }

    /**
     * An explicit "keyboard.<id>" flag wins. Without one, only indexes 0 to 3 are on:
     * simplified-nine, simplified-full, english and emoji.
     */
    static boolean enabled(SharedPreferences p, int index) {
        return p.getBoolean("keyboard." + IDS[index], index < 4);
    }

    static boolean isListPreference(String key) {
        return ORDER.equals(key) || (key != null && key.startsWith("keyboard."));
    }

    /**
     * Saved ids come first, skipping unknown, disabled and repeated ones, and any other enabled
     * profiles are then appended in IDS order. Example with default flags: saved
     * "english,bogus,simplified-nine" gives [2, 0, 1, 3]. An empty saved string splits to [""],
     * which is unknown, so plain IDS order results. The list can be empty if nothing is enabled.
     */
    static List<Integer> ordered(SharedPreferences p) {
        List<Integer> result = new ArrayList<>(IDS.length);
        String saved = p.getString(ORDER, "");
        for (String id : saved.split(",")) {
            if (!ID_SET.contains(id)) {
                continue;
            }
            int index = index(id);
            if (enabled(p, index) && !result.contains(index)) {
                result.add(index);
            }
        }
        for (int i = 0; i < IDS.length; i++) {
            if (enabled(p, i) && !result.contains(i)) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Produces the comma-separated id string that ordered() parses back.
     */
    private static String encodeOrder(List<Integer> order) {
        List<String> ids = new ArrayList<>(order.size());
        for (int index : order) {
            ids.add(IDS[index]);
        }
        return TextUtils.join(",", ids);
    }

    /**
     * The order is computed before the flag changes, so an included profile is appended at the
     * end. Nothing is written when the result would be empty, which keeps the last enabled
     * keyboard from being turned off. The flag and the order are saved in one apply.
     */
    static void setIncluded(SharedPreferences p, int index, boolean included) {
        List<Integer> order = ordered(p);
        if (included && !order.contains(index)) {
            order.add(index);
        }
        if (!included) {
            order.remove(Integer.valueOf(index));
        }
        if (order.isEmpty()) {
            return;
        }
        p.edit().putString(ORDER, encodeOrder(order))
                .putBoolean("keyboard." + IDS[index], included).apply();
    }

    /**
     * index is an IDS index, but before is a position in the enabled order. Example: with order
     * [0, 1, 2, 3], move(p, 2, 0) removes 2 to get [0, 1, 3], then inserts it to give [2, 0, 1,
     * 3]. A disabled index is not in the list, so remove fails and nothing changes.
     */
    static void move(SharedPreferences p, int index, int before) {
        List<Integer> order = ordered(p);
        if (before < 0 || before >= order.size() || !order.remove(Integer.valueOf(index))) {
            return;
        }
        order.add(before, index);
        p.edit().putString(ORDER, encodeOrder(order)).apply();
    }

    static boolean isQwerty(String id) {
        return "english".equals(id) || (id != null && id.endsWith("-full"));
    }

    /**
     * Prefers simplified-full, then the first enabled QWERTY profile in IDS order. It returns
     * simplified-full anyway when nothing qualifies or p is null.
     */
    static int preferredQwertyIndex(SharedPreferences p) {
        int preferred = index("simplified-full");
        if (p != null && enabled(p, preferred)) return preferred;
        if (p != null) {
            for (int i = 0; i < IDS.length; i++) {
                if (isQwerty(IDS[i]) && enabled(p, i)) return i;
            }
        }
        return preferred;
    }

    /**
     * Unknown ids map to 0 (simplified-nine), so callers check ID_SET first when that matters.
     */
    static int index(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return 0;
    }

    /**
     * Uses the stored default only if it is a known, enabled profile; otherwise it falls back to
     * the current selection.
     */
    static String defaultProfile(Context c) {
        SharedPreferences p = c.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        String id = p.getString("defaultProfile", selected(c));
        return !ID_SET.contains(id) || !enabled(p, index(id)) ? selected(c) : id;
    }

    /**
     * Besides storing the default, the profile is pinned as the local layout at once.
     */
    static void setDefault(Context c, String id) {
        if (!ID_SET.contains(id)) return;
        c.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putString("defaultProfile", id).apply();
        selectLayout(c, id);
    }

    /**
     * localLayoutSystem is updated only while a local layout is pinned. That way resolveForInput
     * keeps treating the pin as belonging to this subtype.
     */
    static void rememberSystemSubtype(Context c, String id) {
        if (id == null || !ID_SET.contains(id)) {
            return;
        }
        SharedPreferences p = c.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit().putString(LAST_SYSTEM_SUBTYPE, id);
        if (p.contains("localLayout")) {
            editor.putString("localLayoutSystem", id);
        }
        editor.apply();
    }

    /**
     * A system switch counts as made from the input method when the subtype maps to an enabled
     * profile and either differs from the recorded lastSystemSubtype or, with nothing recorded, is
     * neither IDS[0] nor the default. Example: recorded "english", current "emoji" enabled, so the
     * pin is dropped and "emoji" is returned. Otherwise the default is pinned and returned.
     */
    static String startInputSession(Context c) {
        SharedPreferences p = c.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        String defaultId = defaultProfile(c);
        InputMethodManager manager = c.getSystemService(InputMethodManager.class);
        InputMethodSubtype current = manager == null ? null : manager.getCurrentInputMethodSubtype();
        String systemId = fromSubtype(current);
        String previousSystem = p.getString(LAST_SYSTEM_SUBTYPE, "");
        boolean changedInIme = systemId != null && enabled(p, index(systemId))
                && (!previousSystem.isEmpty() && !systemId.equals(previousSystem)
                || previousSystem.isEmpty() && !systemId.equals(IDS[0]) && !systemId.equals(defaultId));
        if (changedInIme) {
            // A system subtype switch replaces the local layout and becomes the profile.
            p.edit().remove("localLayout").remove("localLayoutSystem")
                    .putString(LAST_SYSTEM_SUBTYPE, systemId)
                    .putString("profile", systemId).apply();
            return systemId;
        }
        // Storing the default enables the branch in resolveForInput that adopts a pin with no
        // recorded subtype.
        if (!p.contains("defaultProfile")) {
            p.edit().putString("defaultProfile", defaultId).apply();
        }
        selectLayout(c, defaultId);
        return defaultId;
    }

    static String selectedForInput(Context c) {
        InputMethodManager manager = c.getSystemService(InputMethodManager.class);
        InputMethodSubtype current = manager == null
                ? null : manager.getCurrentInputMethodSubtype();
        return resolveForInput(c, current);
    }

    /**
     * The pin records the subtype active at the time, or "" when there is none or it is unknown.
     * An unknown id falls back to the current selection.
     */
    static void selectLayout(Context c, String id) {
        if (!ID_SET.contains(id)) id = selected(c);
        InputMethodManager manager = c.getSystemService(InputMethodManager.class);
        InputMethodSubtype current = manager == null
                ? null : manager.getCurrentInputMethodSubtype();
        String systemId = fromSubtype(current);
        SharedPreferences.Editor editor = c.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putString("localLayout", id)
                .putString("localLayoutSystem", systemId == null ? "" : systemId)
                .putString("profile", id);
        if (systemId != null) {
            editor.putString(LAST_SYSTEM_SUBTYPE, systemId);
        }
        editor.apply();
    }

    /**
     * Precedence: a pin that matches the current profile, then an enabled known subtype, then the
     * selection. A pin without a recorded subtype is kept when a default exists and is bound to
     * the current subtype now. A pin is also kept when the subtype is unknown or unchanged. A pin
     * that doesn't match the profile is ignored here but not removed.
     */
    static String resolveForInput(Context c, InputMethodSubtype current) {
        String systemId = fromSubtype(current);
        SharedPreferences p = c.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        String selectedNow = selected(c);
        String localLayout = p.getString("localLayout", "");
        if (localLayout.equals(selectedNow)) {
            String localSystem = p.getString("localLayoutSystem", "");
            if (localSystem.isEmpty() && p.contains("defaultProfile")) {
                if (systemId != null) {
                    p.edit().putString("localLayoutSystem", systemId)
                            .putString(LAST_SYSTEM_SUBTYPE, systemId).apply();
                }
                return localLayout;
            }
            if (systemId == null || systemId.equals(localSystem)) {
                return localLayout;
            }
            // The subtype changed since pinning, so the pin is cleared and the subtype lookup
            // below decides.
            p.edit().remove("localLayout").remove("localLayoutSystem").apply();
        }
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(systemId) && enabled(p, i)) {
                SharedPreferences.Editor editor = p.edit().putString(LAST_SYSTEM_SUBTYPE, systemId);
                // An enabled system subtype that differs from the selection becomes the profile.
                if (!systemId.equals(selectedNow)) {
                    editor.putString("profile", systemId);
                }
                editor.apply();
                return systemId;
            }
        }
        return selectedNow;
    }

    /**
     * Falls back to the first profile in ordered() when the stored one is unknown or disabled.
     * When nothing is enabled, IDS[0] is returned even though it is off.
     */
    static String selected(Context c) {
        SharedPreferences p = c.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        String current = p.getString("profile", "simplified-nine");
        if (ID_SET.contains(current) && enabled(p, index(current))) {
            return current;
        }
        for (int index : ordered(p)) {
            return IDS[index];
        }
        return IDS[0];
    }

    /**
     * Version 1 stored values are halved once. Example: 80 becomes 40, 75 becomes 38 through
     * Math.round, and a missing value counts as 100 and becomes 50. The read result is clamped to
     * 0 to 100.
     */
    static int glassAmount(SharedPreferences p) {
        if (p.getInt("glassConfigVersion", 0) < 2) {
            synchronized (KeyboardProfiles.class) {
                if (p.getInt("glassConfigVersion", 0) < 2) {
                    int transparency = Math.max(0, Math.min(100, p.getInt("glass", 100)));
                    p.edit().putInt("glass", Math.round(transparency / 2f))
                            .putInt("glassConfigVersion", 2).apply();
                }
            }
        }
        return Math.max(0, Math.min(100, p.getInt("glass", 50)));
    }

    // Drops preferences of removed keyboards and options once, keeping at
    // least one keyboard enabled and a valid profile selected.
    static void migrateRemovedOptions(SharedPreferences p) {
        // Enabled flags are read from the current preferences, not the pending editor. With
        // nothing enabled, IDS[0] is switched on and becomes the profile fallback.
        if (p.getInt("removedOptionsVersion", 0) >= 1) return;
        SharedPreferences.Editor e = p.edit();
        String[] removed = {"japanese-kana", "japanese-romaji-full",
                "korean-two-set-full", "korean-nine"};
        for (String id : removed) e.remove("keyboard." + id);
        String fallback = IDS[0];
        boolean found = false;
        for (int i = 0; i < IDS.length; i++) {
            if (enabled(p, i)) { fallback = IDS[i]; found = true; break; }
        }
        if (!found) e.putBoolean("keyboard." + fallback, true);
        String profile = p.getString("profile", fallback);
        if (!ID_SET.contains(profile) || !enabled(p, index(profile)))
            e.putString("profile", fallback);
        String local = p.getString("localLayout", "");
        // An absent pin reads as "", which is not a known id, so this removal also runs when no
        // pin exists.
        if (!ID_SET.contains(local)) e.remove("localLayout").remove("localLayoutSystem");
        String layout = p.getString("layout", "");
        if (layout.startsWith("JAPANESE") || layout.startsWith("KOREAN")) {
            e.remove("layout");
        }
        e.remove("adaptiveBackground").remove("textGlowStrength")
                .putInt("removedOptionsVersion", 1).apply();
    }

    /**
     * emptiness is captured before initializeDefaults writes anything. The guide is flagged only
     * for empty preferences and when the package has not been updated since install.
     */
    static synchronized void initializeForLaunch(
            Context c, SharedPreferences p) {
        boolean empty = p.getAll().isEmpty();
        initializeDefaults(p);
        if (!empty) return;

        try {
            PackageInfo pi =
                    c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            if (pi.firstInstallTime == pi.lastUpdateTime) {
                p.edit().putBoolean("guidePending", true).apply();
            }
        } catch (PackageManager.NameNotFoundException ignored) { }
    }

    /**
     * On empty preferences, enabled() still returns the index-based defaults, and those are
     * written as explicit flags. glass is stored already at version 2, so glassAmount would not
     * halve it. Existing preferences go through both migrations.
     */
    static void initializeDefaults(SharedPreferences p) {
        if (!p.contains("glassConfigVersion") && p.getAll().isEmpty()) {
            SharedPreferences.Editor e = p.edit().putBoolean("dark", false)
                    .putBoolean("systemFont", true)
                    .putInt("height", 100).putInt("glass", 50)
                    .putInt("glassConfigVersion", 2);
            for (int i = 0; i < IDS.length; i++)
                e.putBoolean("keyboard." + IDS[i], enabled(p, i));
            e.apply();
            migrateRemovedOptions(p);
            return;
        }
        migrateRemovedOptions(p);
        glassAmount(p);
    }

    /**
     * Looks for this package's GlassInputService among enabled or all installed input methods;
     * null when the manager or the entry is missing.
     */
    static InputMethodInfo inputMethod(Context c, boolean enabled) {
        InputMethodManager manager = c.getSystemService(InputMethodManager.class);
        if (manager == null) return null;
        for (InputMethodInfo method : enabled
                ? manager.getEnabledInputMethodList() : manager.getInputMethodList()) {
            if (c.getPackageName().equals(method.getPackageName())
                    && GlassInputService.class.getName().equals(method.getServiceName())) {
                return method;
            }
        }
        return null;
    }

    /**
     * True only when the profiles enabled in preferences are exactly those whose subtypes the
     * system has enabled for this input method, implicit subtypes included. Subtypes that map to
     * no known profile are ignored.
     */
    static boolean systemSelectionMatches(Context c) {
        InputMethodInfo method = inputMethod(c, true);
        if (method == null) return false;
        InputMethodManager manager = c.getSystemService(InputMethodManager.class);
        Set<String> systemEnabled = new HashSet<>();
        for (InputMethodSubtype subtype : manager
                .getEnabledInputMethodSubtypeList(method, true)) {
            String id = fromSubtype(subtype);
            if (id != null) systemEnabled.add(id);
        }
        SharedPreferences p = c.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        for (int i = 0; i < IDS.length; i++) {
            if (enabled(p, i) != systemEnabled.contains(IDS[i])) return false;
        }
        return true;
    }

    // Writes explicit enabled flags and the selected profile, then syncs the system keyboards.
    static void persistSelection(Context c) {
        // Writing every flag explicitly means the index-based defaults in enabled() no longer
        // apply to these keys.
        SharedPreferences p = c.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        for (int i = 0; i < IDS.length; i++) {
            e.putBoolean("keyboard." + IDS[i], enabled(p, i));
        }
        e.putString("profile", selected(c)).apply();
        synchronize(c);
    }

    /**
     * A RuntimeException from registration is logged and swallowed, so callers continue without
     * the system order.
     */
    static void synchronize(Context c) {
        try {
            KeyboardRegistration.synchronize(c);
        } catch (RuntimeException e) {
            Log.w("SoldaLia", "System keyboard order unavailable", e);
        }
    }

    /**
     * Reads the subtype's "profile" extra value; a null subtype, a missing extra or an unknown id
     * all give null.
     */
    static String fromSubtype(InputMethodSubtype subtype) {
        if (subtype == null) return null;
        String id = subtype.getExtraValueOf("profile");
        return ID_SET.contains(id) ? id : null;
    }
}
