/*
 * Keeps per-app settings in SharedPreferences for two features. One is a per-app dark or light
 * choice, stored as one boolean per package under the "appDark." prefix. The other is a string set
 * of packages in which the return key sends. sendMode and forceSend turn the send setting into the
 * editor action the keyboard shows for the current field. controls and chooseApp build the
 * settings rows and the add-app picker, and both order apps by category priority, then by
 * romanized label. Romanizing and searching use a shared character-to-pinyin map that loadReadings
 * fills once from an asset. Before it loads, labels compare by their raw characters.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class AppPreferences {
    static final String APPEARANCE = "appAppearance", SEND = "appSend";
    /**
     * Send packages are one string set; dark flags are one boolean key per package, so the
     * appearance list is found by scanning key names.
     */
    private static final String SEND_PACKAGES = "sendPackages", DARK_PREFIX = "appDark.";
    /**
     * The array position is the sort priority, so these apps take priorities 0 to 4 ahead of every
     * category.
     */
    private static final String[] COMMON_APPS = { "com.tencent.mm", "com.tencent.mobileqq",
        "com.ss.android.ugc.aweme", "com.xingin.xhs", "com.tencent.wework" };
    /**
     * The category patterns are matched with find() against the lowercased label, so any substring
     * hit counts.
     */
    private static final Pattern CHAT_APPS = Pattern.compile("微信|qq|聊天|钉钉|飞书|telegram|whatsapp|signal|discord|messenger|line|skype");
    private static final Pattern SHOP_APPS = Pattern.compile("淘宝|京东|拼多多|天猫|购物|唯品会|闲鱼|得物|苏宁|美团|amazon|ebay|temu");
    private static final Pattern OFFICE_APPS = Pattern.compile("办公|企业|邮箱|邮件|文档|会议|wps|office|outlook|teams|slack|zoom|notion");
    /**
     * Maps a code point to one lowercase pinyin reading. romanized and matches read it without
     * locking while the synchronized loadReadings fills it.
     */
    private static final Map<Integer, String> readings = new ConcurrentHashMap<>();
    /**
     * Set only after the whole asset has been read, so a failed read leaves it false and the next
     * call retries.
     */
    private static volatile boolean readingsLoaded;

    private AppPreferences() {}

    /**
     * The per-app value applies only while the APPEARANCE switch is on and the app has its own
     * key. Otherwise a non-null darkOverride wins, then the stored "dark" flag, then the system
     * setting.
     */
    static boolean dark(SharedPreferences preferences, String app, boolean system, Boolean darkOverride) {
        if (preferences.getBoolean(APPEARANCE, false) && app != null && preferences.contains(DARK_PREFIX + app))
            return preferences.getBoolean(DARK_PREFIX + app, false);
        return darkOverride == null ? preferences.getBoolean("dark", system) : darkOverride;
    }

    /**
     * Returns 0 for default, 1 for global and 2 for custom. With no "returnSendMode" stored, a
     * legacy SEND flag of true maps to custom, and any unknown string maps to 0.
     */
    static int sendMode(SharedPreferences p) {
        String mode = p.getString("returnSendMode", p.getBoolean(SEND, false) ? "custom" : "default");
        return "global".equals(mode) ? 1 : "custom".equals(mode) ? 2 : 0;
    }
    /**
     * Writes the legacy SEND boolean as well, true only for custom. Any mode other than 1 or 2 is
     * stored as default.
     */
    static void setSendMode(SharedPreferences p, int mode) {
        p.edit().putString("returnSendMode", mode == 1 ? "global" : mode == 2 ? "custom" : "default")
            .putBoolean(SEND, mode == 2).apply();
    }
    /**
     * Forces send only when a mode is on and, in custom mode, the package is in the set. The
     * field's own action must also be NONE or UNSPECIFIED. For example, a field advertising GO or
     * SEARCH keeps its action even in global mode.
     */
    static boolean forceSend(SharedPreferences preferences, EditorInfo editor) {
        int mode = sendMode(preferences);
        if (editor == null || mode == 0) return false;
        if (mode == 2 && !preferences.getStringSet(SEND_PACKAGES, java.util.Collections.emptySet()).contains(editor.packageName)) return false;
        int advertised = baseEditorAction(editor);
        return advertised == EditorInfo.IME_ACTION_NONE || advertised == EditorInfo.IME_ACTION_UNSPECIFIED;
    }
    /**
     * This and sendWithoutEnterFallback split the same multiline case on the raw action, so at
     * most one is true. forceSend rejects a plain DONE action. DONE can therefore only reach the
     * fallback when IME_FLAG_NO_ENTER_ACTION turns it into NONE.
     */
    static boolean sendWithEnter(SharedPreferences preferences, EditorInfo editor) {
        return xiaohongshuMultilineSend(preferences, editor) && (editor.imeOptions & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_DONE;
    }
    static boolean sendWithoutEnterFallback(SharedPreferences preferences, EditorInfo editor) {
        return xiaohongshuMultilineSend(preferences, editor) && (editor.imeOptions & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE;
    }
    private static boolean xiaohongshuMultilineSend(SharedPreferences preferences, EditorInfo editor) {
        return forceSend(preferences, editor) && "com.xingin.xhs".equals(editor.packageName)
            && (editor.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
            && (editor.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
    }
    /**
     * SEARCH survives IME_FLAG_NO_ENTER_ACTION. Every other action becomes NONE under that flag,
     * and a null editor counts as NONE.
     */
    private static int baseEditorAction(EditorInfo editor) {
        if (editor == null) return EditorInfo.IME_ACTION_NONE;
        int action = editor.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (action == EditorInfo.IME_ACTION_SEARCH) return action;
        return (editor.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
            ? EditorInfo.IME_ACTION_NONE : action;
    }
    static int editorAction(SharedPreferences preferences, EditorInfo editor) {
        return forceSend(preferences, editor) ? EditorInfo.IME_ACTION_SEND : baseEditorAction(editor);
    }

    /**
     * Lists the configured apps for one feature with a row each, then always appends the add-app
     * row. Labels are looked up once before sorting so the comparator does not call PackageManager
     * again.
     */
    static void controls(SetupActivity activity, LinearLayout group, SharedPreferences preferences,
                         boolean appearance, int accent, Runnable refresh) {
        List<String> packages = new ArrayList<>(selected(preferences, appearance));
        // Readings only affect the order, so they are not loaded for zero or one app.
        if (packages.size() > 1) loadReadings(activity);
        Map<String, String> labels = new HashMap<>();
        for (String pkg : packages) labels.put(pkg, label(activity, preferences, pkg));
        packages.sort((first, second) -> compareApps(first, labels.get(first), second, labels.get(second)));
        // With no packages the list is never created, and the loop below does not run.
        LinearLayout list = packages.isEmpty() ? null : activity.appList(group);
        for (String pkg : packages) {
            String label = labels.get(pkg);
            String value = appearance ? preferences.getBoolean(DARK_PREFIX + pkg, false) ? "深色" : "浅色" : "回车发送";
            activity.appListRow(list, label, value, () -> {
                String[] options = appearance ? new String[] { "深色", "浅色", "移除应用" } : new String[] { "移除应用" };
                // Index 0 is dark and 1 is light. -1 preselects nothing for the send list, whose
                // only option is removal.
                int checked = appearance ? preferences.getBoolean(DARK_PREFIX + pkg, false) ? 0 : 1 : -1;
                activity.showAppDialog(SettingsDialog.choice(activity, label, options, checked, which -> {
                    // In the appearance dialog, index 2 removes the app. In the send dialog every
                    // choice removes it.
                    if (appearance && which < 2) {
                        preferences.edit().putBoolean(DARK_PREFIX + pkg, which == 0).apply();
                    } else {
                        remove(preferences, pkg, appearance);
                    }
                    // Runs after every choice so the caller can rebuild the rows with the new
                    // state.
                    refresh.run();
                }));
            });
        }
        activity.addRow(group, "添加应用", () -> chooseApp(activity, preferences, appearance, refresh));
    }

    /**
     * Always returns a new set, so callers can mutate it without touching the stored string set.
     */
    private static Set<String> selected(SharedPreferences preferences, boolean appearance) {
        Set<String> packages = new HashSet<>();
        if (appearance) {
            for (String key : preferences.getAll().keySet())
                if (key.startsWith(DARK_PREFIX)) packages.add(key.substring(DARK_PREFIX.length()));
        } else packages.addAll(preferences.getStringSet(SEND_PACKAGES, java.util.Collections.emptySet()));
        return packages;
    }

    /**
     * An uninstalled package falls back to the label saved when it was added, marked as not
     * installed.
     */
    private static String label(Context context, SharedPreferences preferences, String packageName) {
        try {
            return context.getPackageManager().getApplicationLabel(
                context.getPackageManager().getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
            return preferences.getString("appLabel." + packageName, "应用") + "（未安装）";
        }
    }

    /**
     * The stored set is copied before editing because SharedPreferences does not allow the
     * returned set to be modified. apply() updates memory at once, so the selected calls below
     * already see the removal.
     */
    private static void remove(SharedPreferences preferences, String packageName, boolean appearance) {
        if (appearance) preferences.edit().remove(DARK_PREFIX + packageName).apply();
        else {
            Set<String> packages = new HashSet<>(preferences.getStringSet(SEND_PACKAGES, java.util.Collections.emptySet()));
            packages.remove(packageName);
            preferences.edit().putStringSet(SEND_PACKAGES, packages).apply();
        }
        // The saved label is shared by both features, so it is dropped only when neither still
        // lists the package.
        boolean elsewhere = selected(preferences, true).contains(packageName) || selected(preferences, false).contains(packageName);
        if (!elsewhere) preferences.edit().remove("appLabel." + packageName).apply();
    }

    /**
     * Common apps take 0 to 4, then chat 10, shopping 20, office 30 and everything else 40, with
     * the first matching pattern winning. For example, "Telegram" lowercases to a chat match and
     * gets 10.
     */
    static int priority(String packageName, String label) {
        for (int i = 0; i < COMMON_APPS.length; i++) if (COMMON_APPS[i].equals(packageName)) return i;
        String lower = label.toLowerCase(Locale.ROOT);
        if (CHAT_APPS.matcher(lower).find()) return 10;
        if (SHOP_APPS.matcher(lower).find()) return 20;
        if (OFFICE_APPS.matcher(lower).find()) return 30;
        return 40;
    }

    /**
     * Accepts only 1 to 6 ASCII lowercase letters, so readings with tone marks or ü are skipped.
     */
    private static boolean isLowerPinyin1To6(String r) {
        int n = r.length();
        if (n == 0 || n > 6) return false;
        for (int i = 0; i < n; i++) {
            char c = r.charAt(i);
            if (c < 'a' || c > 'z') return false;
        }
        return true;
    }

    /**
     * Each line is a reading, a tab, then a field that must be exactly one code point. Any fields
     * after a second tab are ignored.
     */
    static synchronized void loadReadings(Context ctx) {
        if (readingsLoaded) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ctx.getAssets().open("pinyin-starter.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                int tab1 = line.indexOf('\t');
                // Rejects lines with no tab (-1), with an empty reading (0), or with a reading
                // longer than 6 characters.
                if (tab1 <= 0 || tab1 > 6) continue; // reading of 1-6 chars
                int start = tab1 + 1;
                int tab2 = line.indexOf('\t', start);
                int end = tab2 < 0 ? line.length() : tab2;
                int len = end - start;
                if (len <= 0 || len > 2) continue;
                int cp = line.codePointAt(start);
                // Example: a one-char BMP field has len 1 and charCount 1 and is kept, and a
                // surrogate pair has len 2 and charCount 2 and is kept. Two BMP chars give len 2
                // but charCount 1 and are skipped.
                if (Character.charCount(cp) != len) continue; // must be one BMP or surrogate pair
                String reading = line.substring(0, tab1);
                if (!isLowerPinyin1To6(reading)) continue;
                // When a character appears on several lines, the first reading wins.
                readings.putIfAbsent(cp, reading);
            }
            readingsLoaded = true;
        } catch (IOException e) {
            Log.w("AppPreferences", "Unable to load app name readings", e);
        }
    }

    /**
     * Replaces each character that has a reading with the full reading, with no separator, and
     * copies every other code point. If 微 read "wei" and 信 read "xin", "微信A" would become
     * "weixina".
     */
    static String romanized(String text) {
        String value = text.toLowerCase(Locale.ROOT);
        StringBuilder output = new StringBuilder(value.length() * 2);
        // Iterate by code point so surrogate pairs are copied correctly.
        for (int ci = 0; ci < value.length(); ) {
            int cp = value.codePointAt(ci);
            String reading = readings.get(cp);
            if (reading != null) output.append(reading);
            else output.appendCodePoint(cp);
            ci += Character.charCount(cp);
        }
        return output.toString();
    }
    /**
     * Tries three tests in order: a plain substring, the string of reading initials, then the full
     * romanization. If 微 read "wei" and 信 read "xin", the query "wx" would match a label
     * containing 微信 through the initials.
     */
    static boolean matches(String item, String query) {
        String needle = query.toLowerCase(Locale.ROOT), label = item.toLowerCase(Locale.ROOT);
        if (label.contains(needle)) return true;
        StringBuilder initials = new StringBuilder(label.length());
        for (int ci = 0; ci < label.length(); ) {
            int cp = label.codePointAt(ci);
            String r = readings.get(cp);
            if (r != null) initials.append(r.charAt(0));
            else initials.appendCodePoint(cp);
            ci += Character.charCount(cp);
        }
        if (initials.indexOf(needle) >= 0) return true;
        // full-name romanization for substring queries
        return romanized(label).contains(needle);
    }

    /**
     * Uses the same order as the comparator in chooseApp. The package name breaks ties so that
     * apps with equal labels still get a fixed order.
     */
    static int compareApps(String packageA, String labelA, String packageB, String labelB) {
        int category = Integer.compare(priority(packageA, labelA), priority(packageB, labelB));
        if (category != 0) return category;
        int name = romanized(labelA).compareTo(romanized(labelB));
        return name == 0 ? packageA.compareTo(packageB) : name;
    }

    /**
     * The loader fills the captured labels and packages, and the selection callback reads them, so
     * a selection assumes the loader has finished.
     */
    private static void chooseApp(SetupActivity activity, SharedPreferences preferences,
                                  boolean appearance, Runnable refresh) {
        Map<String, String> labels = new HashMap<>();
        List<String> packages = new ArrayList<>();
        Set<String> configured = selected(preferences, appearance);
        Context appContext = activity.getApplicationContext();
        activity.showAppDialog(SettingsDialog.searchableAsync(activity, "添加应用", () -> {
            loadReadings(appContext);
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo item : appContext.getPackageManager().queryIntentActivities(intent, 0)) {
                // An interrupted load returns an empty list, leaving packages empty.
                if (Thread.currentThread().isInterrupted()) return java.util.Collections.emptyList();
                // Skip this app itself and packages that are already configured.
                if (item.activityInfo == null || item.activityInfo.packageName.equals(appContext.getPackageName())
                    || configured.contains(item.activityInfo.packageName)) continue;
                // Keyed by package, so an app with several launcher activities appears once and
                // keeps the last label seen.
                labels.put(item.activityInfo.packageName, item.loadLabel(appContext.getPackageManager()).toString());
            }
            packages.addAll(labels.keySet());
            // Each romanization is computed once rather than once per comparison.
            Map<String, String> romanized = new HashMap<>();
            for (String pkg : packages) romanized.put(pkg, romanized(labels.get(pkg)));
            packages.sort(Comparator.comparingInt((String pkg) -> priority(pkg, labels.get(pkg)))
                .thenComparing(romanized::get).thenComparing(pkg -> pkg));
            // The labels are returned in the same order as packages, so a list index maps straight
            // to a package.
            List<String> sortedLabels = new ArrayList<>();
            for (String pkg : packages) sortedLabels.add(labels.get(pkg));
            return sortedLabels;
        }, AppPreferences::matches, index -> {
            String pkg = packages.get(index);
            if (appearance) {
                activity.showAppDialog(SettingsDialog.choice(activity, labels.get(pkg), new String[] { "深色", "浅色" }, -1,
                    which -> {
                        // The label is saved so that label() can still name the app after it is
                        // uninstalled.
                        preferences.edit().putString("appLabel." + pkg, labels.get(pkg))
                            .putBoolean(DARK_PREFIX + pkg, which == 0).apply();
                        refresh.run();
                    }));
            } else {
                // The stored set is copied before adding, as in remove.
                Set<String> updated = new HashSet<>(preferences.getStringSet(SEND_PACKAGES, java.util.Collections.emptySet()));
                updated.add(pkg);
                preferences.edit().putString("appLabel." + pkg, labels.get(pkg))
                    .putStringSet(SEND_PACKAGES, updated).apply();
                refresh.run();
            }
        }));
    }
}
