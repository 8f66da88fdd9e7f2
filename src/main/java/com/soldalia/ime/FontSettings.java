/*
 * Turns stored preferences into text scales, font weights and typefaces for key and candidate
 * text, and picks candidate label sizes by script. Level and weight values are read from
 * SharedPreferences and clamped. The "systemFont" flag, which defaults to true, overrides them
 * with level 3 and Typeface.DEFAULT. Typefaces and variation strings per weight, and Han glyph
 * support per paint, are kept in static maps guarded by synchronized blocks, so all threads share
 * them. ensureCandidateGlyphs checks whatever typeface is on the view, such as one set by
 * applyWeight, and reverts it to the default typeface when a glyph is missing.
 */
package com.soldalia.ime;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.SparseArray;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

final class FontSettings {
    /**
     * The Han glyph cache is emptied all at once when it reaches this many entries; entries are
     * never evicted one at a time.
     */
    private static final int GLYPH_CACHE_LIMIT = 2048;
    /**
     * Seven size names indexed by level 0..6; index 3 is the default level returned by level().
     */
    static final String[] LABELS = {"超小", "特小", "小", "标准", "大", "特大", "超大"};
    /**
     * Per-level multipliers for text that is not a keyboard key; level 3 maps to 1.00.
     */
    private static final float[] SCALES = {0.70f, 0.80f, 0.90f, 1.00f, 1.10f, 1.20f, 1.30f};
    private static final SparseArray<Typeface> WEIGHT_TYPEFACES = new SparseArray<>();
    private static final SparseArray<String> WEIGHT_VARIATIONS = new SparseArray<>();
    /**
     * Each key packs a paint key into the high 32 bits and a code point into the low bits (see
     * hasGlyphCached).
     */
    private static final Map<Long, Boolean> HAN_GLYPH_CACHE = new HashMap<>();

    private FontSettings() {
    }

    static int level(SharedPreferences preferences, String key) {
        // Clamped to 0..6 so the result can index LABELS and SCALES; a missing key gives 3, and a
        // stored 9 gives 6.
        return Math.max(0, Math.min(6, preferences.getInt(key, 3)));
    }

    static float scale(SharedPreferences preferences, String key) {
        // Keys starting with "keyboard" use a linear scale of 0.60 + level * 0.10 instead of
        // SCALES, and both results are multiplied by 1.25. Level 3 on a keyboard key gives 0.90 *
        // 1.25 = 1.125, and level 6 elsewhere gives 1.30 * 1.25 = 1.625.
        boolean keyboard = key.startsWith("keyboard");
        int level = preferences.getBoolean("systemFont", true) ? 3 : level(preferences, key);
        return (keyboard ? 0.60f + level * 0.10f : SCALES[level]) * 1.25f;
    }

    static int weightPercent(SharedPreferences preferences, String key) {
        // Clamped to 0..100, with 50 as the default when the key is absent.
        return Math.max(0, Math.min(100, preferences.getInt(key, 50)));
    }

    static int weight(SharedPreferences preferences, String key) {
        int percent = weightPercent(preferences, key);
        // Two linear segments map 0→100, 50→400 and 100→900. For example, 25 → 250 and 75 → 650.
        // The 101 possible percents give 101 distinct weights, which bounds both weight caches.
        return percent <= 50 ? 100 + percent * 6 : 400 + (percent - 50) * 10;
    }

    private static Typeface cachedTypeface(int weight) {
        synchronized (WEIGHT_TYPEFACES) {
            Typeface cached = WEIGHT_TYPEFACES.get(weight);
            if (cached != null) return cached;
            Typeface typeface;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                typeface = Typeface.create(Typeface.DEFAULT, weight, false);
            } else {
                // Before API 28 a weight cannot be requested directly, so named families stand in
                // by band: below 200 is thin, 200–349 is light, 401–649 is medium, and 350–400 or
                // 650 and above is plain sans-serif, made bold from 650.
                String family = weight < 200 ? "sans-serif-thin" : weight < 350
                        ? "sans-serif-light" : weight <= 400 || weight >= 650
                        ? "sans-serif" : "sans-serif-medium";
                typeface = Typeface.create(family, weight >= 650 ? Typeface.BOLD : Typeface.NORMAL);
            }
            WEIGHT_TYPEFACES.put(weight, typeface);
            return typeface;
        }
    }

    private static String cachedVariation(int weight) {
        synchronized (WEIGHT_VARIATIONS) {
            String cached = WEIGHT_VARIATIONS.get(weight);
            if (cached != null) return cached;
            // Uses font-variation-settings syntax for the weight axis, for example "'wght' 400".
            String variation = "'wght' " + weight;
            WEIGHT_VARIATIONS.put(weight, variation);
            return variation;
        }
    }

    static void applyWeight(TextView view, SharedPreferences preferences, String key) {
        if (preferences.getBoolean("systemFont", true)) {
            // Each setter runs only when the current value differs, so repeated calls on an
            // unchanged view make no redundant setter calls.
            if (view.getFontVariationSettings() != null) view.setFontVariationSettings(null);
            if (!Typeface.DEFAULT.equals(view.getTypeface())) view.setTypeface(Typeface.DEFAULT);
            return;
        }
        int weight = weight(preferences, key);
        String variation = cachedVariation(weight);
        // Typeface.getWeight needs API 28, so this early return works only there. It skips the
        // view when its variation, exact weight and non-italic style already match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && variation.equals(view.getFontVariationSettings())
                && view.getTypeface() != null
                && view.getTypeface().getWeight() == weight
                && !view.getTypeface().isItalic()) {
            return;
        }
        Typeface typeface = cachedTypeface(weight);
        // The typeface is set before the variation settings; each is set only if it differs from
        // the current one.
        if (!typeface.equals(view.getTypeface())) view.setTypeface(typeface);
        if (!variation.equals(view.getFontVariationSettings())) view.setFontVariationSettings(variation);
    }

    /**
     * Returns true once any code point is not whitespace, a space separator, a control, a format
     * character or a non-spacing or enclosing mark. A zero-width space or a lone combining accent
     * returns false, as do null and empty input.
     */
    static boolean hasVisibleText(String text) {
        if (text == null || text.isEmpty()) return false;
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            int type = Character.getType(codePoint);
            if (!Character.isWhitespace(codePoint)
                    && !Character.isSpaceChar(codePoint)
                    && !Character.isISOControl(codePoint)
                    && type != Character.FORMAT
                    && type != Character.NON_SPACING_MARK
                    && type != Character.ENCLOSING_MARK) return true;
            index += Character.charCount(codePoint);
        }
        return false;
    }

    static boolean ensureCandidateGlyphs(TextView view) {
        String text = view.getText().toString();
        if (!hasVisibleText(text)) return false;
        TextPaint paint = view.getPaint();
        // The typeface identity hash is mixed with the variation string's hash, so the same
        // typeface at two weights gets separate cache entries.
        int paintKey = System.identityHashCode(paint.getTypeface());
        String variationSettings = view.getFontVariationSettings();
        if (variationSettings != null) paintKey = paintKey * 31 + variationSettings.hashCode();
        boolean glyphsFound = true;
        // The first pass stops at the first Han code point the current paint cannot draw.
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN
                    && !hasGlyphCached(paint, paintKey, codePoint)) {
                glyphsFound = false;
                break;
            }
            index += Character.charCount(codePoint);
        }
        // A label of exactly one code point, such as a lone symbol, is also checked directly even
        // if it is not Han, without the cache.
        if (glyphsFound && text.codePointCount(0, text.length()) == 1 && !paint.hasGlyph(text)) glyphsFound = false;
        if (!glyphsFound) {
            // 缺少字形时回退到系统默认字体。
            if (view.getFontVariationSettings() != null) view.setFontVariationSettings(null);
            if (!Typeface.DEFAULT.equals(view.getTypeface())) view.setTypeface(Typeface.DEFAULT);
            // The paint is read again after the typeface change. The key drops the variation term
            // because the variation was just cleared.
            paint = view.getPaint();
            paintKey = System.identityHashCode(paint.getTypeface());
        }
        // The second pass reports whether the final typeface covers every Han code point. When the
        // first pass succeeded, each lookup here is a cache hit.
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN
                    && !hasGlyphCached(paint, paintKey, codePoint)) return false;
            index += Character.charCount(codePoint);
        }
        return true;
    }

    private static boolean hasGlyphCached(TextPaint paint, int paintKey, int codePoint) {
        // Code points need at most 21 bits, so the masked low half never overlaps the shifted
        // paint key. For example, key 5 and U+4E00 give 0x0000000500004E00.
        long key = (((long) paintKey) << 32) ^ (codePoint & 0xffffffffL);
        synchronized (HAN_GLYPH_CACHE) {
            Boolean cached = HAN_GLYPH_CACHE.get(key);
            if (cached != null) return cached;
        }
        // hasGlyph runs outside the lock, so other threads are not blocked by the measurement. Two
        // threads may then compute the same key, and both store the same result.
        boolean supported = paint.hasGlyph(new String(Character.toChars(codePoint)));
        synchronized (HAN_GLYPH_CACHE) {
            if (HAN_GLYPH_CACHE.size() >= GLYPH_CACHE_LIMIT) HAN_GLYPH_CACHE.clear();
            HAN_GLYPH_CACHE.put(key, supported);
        }
        return supported;
    }

    private static boolean hasHan(String text) {
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) return true;
            index += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * Checks single chars; surrogate halves never fall in these ASCII ranges, so supplementary
     * characters never match.
     */
    private static boolean hasAsciiLetterOrDigit(String text) {
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if ((value >= 'a' && value <= 'z')
                    || (value >= 'A' && value <= 'Z')
                    || (value >= '0' && value <= '9')) return true;
        }
        return false;
    }

    private static boolean hasEmoji(String text) {
        for (int index = 0; index < text.length();) {
            int point = text.codePointAt(index);
            // Matches the main emoji and pictograph blocks, the symbol and dingbat ranges,
            // variation selector-16 and the combining keycap mark.
            if ((point >= 0x1F000 && point <= 0x1FAFF)
                    || (point >= 0x2600 && point <= 0x27BF)
                    || point == 0xFE0F || point == 0x20E3) return true;
            index += Character.charCount(point);
        }
        return false;
    }

    /**
     * Checks run in order: empty text or any Han gives base / 1.2, any emoji gives base, any ASCII
     * letter or digit gives englishCandidateSize, and anything else gives base / 1.2. With base
     * 24: "中" gives 20, "abc" gives 19.2 and an emoji gives 24.
     */
    static float candidateSize(String text, float base, boolean fullView) {
        if (text == null || text.isEmpty() || hasHan(text)) return base / 1.2f;
        if (hasEmoji(text)) return base;
        return hasAsciiLetterOrDigit(text)
                ? englishCandidateSize(base, fullView) : base / 1.2f;
    }

    /**
     * Any Han, Hiragana, Katakana or Hangul code point gives base / 1.2. Unlike candidateSize
     * there is no emoji case, so emoji-only text also gets base / 1.2.
     */
    static float translationCandidateSize(String text, float base, boolean fullView) {
        if (text == null || text.isEmpty()) return base / 1.2f;
        for (int index = 0; index < text.length();) {
            int point = text.codePointAt(index);
            Character.UnicodeScript script = Character.UnicodeScript.of(point);
            if (script == Character.UnicodeScript.HAN
                    || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA
                    || script == Character.UnicodeScript.HANGUL) return base / 1.2f;
            index += Character.charCount(point);
        }
        return hasAsciiLetterOrDigit(text)
                ? englishCandidateSize(base, fullView) : base / 1.2f;
    }

    /**
     * Text made only of ASCII letters shrinks to 0.66 of base when every letter is uppercase, or
     * 0.72 when any letter is lowercase. Any other char, such as a digit or space, gives base /
     * 1.2. With base 30: "ABC" gives 19.8, "Abc" gives 21.6 and "a1" gives 25.
     */
    static float candidateSize(String text, float base) {
        if (text == null || text.isEmpty() || hasHan(text)) return base / 1.2f;
        if (hasEmoji(text)) return base;
        boolean uppercase = true;
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if (value >= 'A' && value <= 'Z') continue;
            else if (value >= 'a' && value <= 'z') {
                uppercase = false;
            }
            else return base / 1.2f;
        }
        return base * (uppercase ? 0.66f : 0.72f);
    }

    static float englishCandidateSize(float base, boolean fullView) {
        return base * 0.8f;
    }

}
