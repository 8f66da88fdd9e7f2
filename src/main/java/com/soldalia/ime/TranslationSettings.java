/*
 * Static helpers that read and write the translation preferences; each tolerates a null
 * SharedPreferences by returning a default or doing nothing. Stored targets are checked against
 * TARGET_VALUES and fall back to English. The label arrays are looked up by the same index, so all
 * three arrays must keep the same order and length. A quota limit of zero or below means
 * unlimited, both in quotaExhausted and in quotaDisplay.
 */
package com.soldalia.ime;

import android.content.SharedPreferences;

final class TranslationSettings {
    static final String PREF_ENABLED = "translation";
    static final String PREF_TARGET = "translationTarget";
    static final String PREF_PAUSED = "translationPaused";
    static final String PREF_SHIFT_TOGGLE = "shiftTranslation";
    static final String PREF_NINE_TOGGLE = "ninePinyinTranslation";
    static final String PREF_QUOTA_USED = "translationQuotaUsed";
    static final String PREF_QUOTA_LIMIT = "translationQuotaLimit";
    static final String PREF_QUOTA_PLAN = "translationQuotaPlan";

    static final String TARGET_ZH = "zh";
    static final String TARGET_EN = "en";
    static final String TARGET_JA = "ja";
    static final String TARGET_KO = "ko";
    static final String TARGET_FR = "fr";
    static final String TARGET_DE = "de";
    static final String TARGET_ES = "es";
    static final String TARGET_RU = "ru";

    static final int DEFAULT_FREE_LIMIT = 1000;
    /**
     * Parallel to TARGET_LABELS and TARGET_SHORT_LABELS: the index found here picks the label.
     */
    static final String[] TARGET_VALUES = {
            TARGET_ZH, TARGET_EN, TARGET_JA, TARGET_KO,
            TARGET_FR, TARGET_DE, TARGET_ES, TARGET_RU};
    static final String[] TARGET_LABELS = {
            "中文", "英语", "日语", "韩语", "法语", "德语", "西班牙语", "俄语"};
    static final String[] TARGET_SHORT_LABELS = {
            "中", "英", "日", "韩", "法", "德", "西", "俄"};

    private TranslationSettings() {
    }

    static boolean masterEnabled(SharedPreferences preferences) {
        // Needs both the stored switch and FeatureFlags.available to be true.
        return preferences != null && preferences.getBoolean(PREF_ENABLED, false)
                && FeatureFlags.available(preferences, PREF_ENABLED);
    }

    static boolean enabled(SharedPreferences preferences) {
        // Pausing keeps the master switch on but stops translation.
        return masterEnabled(preferences) && !preferences.getBoolean(PREF_PAUSED, false);
    }

    static String target(SharedPreferences preferences) {
        if (preferences == null) return TARGET_EN;
        // An unknown stored code is treated as English rather than passed on.
        String target = preferences.getString(PREF_TARGET, TARGET_EN);
        for (String value : TARGET_VALUES) {
            if (value.equals(target)) return value;
        }
        return TARGET_EN;
    }

    static String targetLabel(String target) {
        if (target != null) {
            for (int index = 0; index < TARGET_VALUES.length; index++) {
                if (TARGET_VALUES[index].equals(target)) return TARGET_LABELS[index];
            }
        }
        // The fallback matches the English entry, consistent with target's default.
        return "英语";
    }

    static String targetShortLabel(String target) {
        if (target != null) {
            for (int index = 0; index < TARGET_VALUES.length; index++) {
                if (TARGET_VALUES[index].equals(target)) return TARGET_SHORT_LABELS[index];
            }
        }
        return "英";
    }

    static int quotaUsed(SharedPreferences preferences) {
        return preferences != null
                ? Math.max(0, preferences.getInt(PREF_QUOTA_USED, 0)) : 0;
    }

    static int quotaLimit(SharedPreferences preferences) {
        return preferences != null
                ? preferences.getInt(PREF_QUOTA_LIMIT, DEFAULT_FREE_LIMIT)
                : DEFAULT_FREE_LIMIT;
    }

    static boolean quotaExhausted(SharedPreferences preferences) {
        int limit = quotaLimit(preferences);
        // For example, limit 1000 with 1000 used is exhausted, while limit 0 never is.
        return limit > 0 && quotaUsed(preferences) >= limit;
    }

    static void saveQuota(SharedPreferences preferences, int used, int limit,
                          String plan) {
        if (preferences == null) return;
        // apply writes asynchronously; a null or empty plan leaves the stored plan as it was.
        SharedPreferences.Editor editor = preferences.edit()
                .putInt(PREF_QUOTA_USED, Math.max(0, used))
                .putInt(PREF_QUOTA_LIMIT, limit);
        if (plan != null && !plan.isEmpty()) editor.putString(PREF_QUOTA_PLAN, plan);
        editor.apply();
    }

    static String quotaDisplay(SharedPreferences preferences) {
        int used = quotaUsed(preferences);
        int limit = quotaLimit(preferences);
        if (limit <= 0) return "不限量";
        // Used is capped at the limit, so 1200 used of 1000 shows as 1000/1000.
        return Math.min(used, limit) + "/" + limit + "字";
    }

    static String summary(SharedPreferences preferences) {
        // Disabled and paused both show as off.
        if (!enabled(preferences)) return "关";
        return "开 · " + targetLabel(target(preferences));
    }
}
