/*
 * Checks words and normalizes pinyin readings, and infers a reading for a Han word. normalize
 * turns tone-marked, numbered or u: spellings into lowercase space-separated syllables and passes
 * them through PinyinSpelling.canonical. infer tries ICU's Han-Latin transliterator on Android Q
 * and later, then falls back to two asset tables. These are loaded once into static maps under the
 * class lock.
 */
package com.soldalia.ime;

import android.content.Context;
import android.icu.text.Transliterator;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class WordReadings {
    private static Map<String, String> common;
    private static Map<Integer, String> characters;

    private WordReadings() {}

    /**
     * Examples: "ABC" is false because it has no Han character, and "A股" is true.
     */
    static boolean validWord(String value) {
        return !value.isEmpty() && value.codePointCount(0, value.length()) <= 128 &&
                value.codePoints().anyMatch(cp -> Character.UnicodeScript.of(cp) ==
                        Character.UnicodeScript.HAN) &&
                value.codePoints().noneMatch(Character::isISOControl);
    }

    static String normalize(String value) {
        String decomposed = Normalizer.normalize(value.toLowerCase(Locale.ROOT).trim()
                .replace("u:", "v"), Normalizer.Form.NFD).replace("u\u0308", "v");
        StringBuilder result = new StringBuilder();
        boolean separator = false;
        for (int index = 0; index < decomposed.length(); index++) {
            char ch = decomposed.charAt(index);
            if (ch >= 'a' && ch <= 'z') {
                if (separator && result.length() > 0) result.append(' ');
                result.append(ch);
                separator = false;
            } else if (Character.getType(ch) == Character.NON_SPACING_MARK) {
                continue;
            } else if (Character.isWhitespace(ch) || ch == '\'' || ch == '\u2019' ||
                    ch == '-' || ch >= '1' && ch <= '5') {
                separator = true;
            } else {
                // Any other character, such as a Han character, punctuation or the digit 6, makes
                // the whole reading empty.
                return "";
            }
        }
        return PinyinSpelling.canonical(result.toString());
    }

    static synchronized String infer(Context context, String word) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String modern = IcuHanLatin.read(word);
            // An empty ICU result falls through to the asset tables.
            if (!modern.isEmpty()) return modern;
        }
        // The maps are assigned only after both assets are read, so a failed read leaves common
        // null and the load is retried on the next call.
        if (common == null) {
            HashMap<Integer, String> table = new HashMap<>();
            HashMap<String, String> exact = new HashMap<>();
            try (BufferedReader reader = reader(context, "zhuyin-tones.tsv")) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] row = line.split("\t", 3);
                    // This table is keyed by code point. putIfAbsent keeps the first reading
                    // listed for each character.
                    table.putIfAbsent(Integer.parseInt(row[0]), row[1]);
                }
            }
            try (BufferedReader reader = reader(context, "pinyin-starter.tsv")) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] row = line.split("\t", 3);
                    // Rows list the reading first and the word second, and the first reading per
                    // word wins.
                    if (row.length >= 2) exact.putIfAbsent(row[1], row[0]);
                }
            }
            common = exact;
            characters = table;
        }
        String exact = common.get(word);
        if (exact != null) return normalize(exact);
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < word.length(); ) {
            int code = word.codePointAt(index);
            String character = new String(Character.toChars(code));
            String value = common.get(character);
            // Each character is looked up in the word table first, then in the code-point table.
            if (value == null) value = characters.get(code);
            // ASCII letters without a known reading are kept as written
            if (value == null && code < 128 && Character.isLetter(code)) value = character;
            // One character without a reading makes the whole result empty.
            if (value == null) return "";
            if (result.length() > 0) result.append(' ');
            result.append(value);
            index += Character.charCount(code);
        }
        return normalize(result.toString());
    }

    private static BufferedReader reader(Context context, String name) throws IOException {
        return new BufferedReader(new InputStreamReader(context.getAssets().open(name),
                StandardCharsets.UTF_8));
    }

    /**
     * Holding the transliterator in a nested class delays its creation until read is first called,
     * and read is only reached on Android Q or later.
     */
    private static final class IcuHanLatin {
        private static final Transliterator HAN =
                Transliterator.getInstance("Han-Latin");
        static String read(String value) {
            return normalize(HAN.transliterate(value));
        }
    }
}
