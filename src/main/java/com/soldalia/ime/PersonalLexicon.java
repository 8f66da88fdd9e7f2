/*
 * Keeps what the user has taught the input method: pinyin-to-text entries with use counts, counts
 * of which Han text followed which Han context, and an English next-word store. Both maps are kept
 * in recency order: each update removes and reinserts its key, and trim evicts from the oldest end
 * beyond 2,000 each. The constructor parses the tab-separated text that serialize writes, and
 * merge relies on this by parsing two saves joined together. selected feeds in candidate picks,
 * learning single words and multi-pick phrases.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PersonalLexicon {
    private static final int LIMIT = 2_000;

    static final class Entry {
        final String pinyin;
        final String text;
        final int count;

        Entry(String pinyin, String text, int count) {
            this.pinyin = pinyin;
            this.text = text;
            this.count = count;
        }
    }

    /**
     * Keyed by pinyin and text joined with a tab; counts are capped at 10,000.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> nextWords = new LinkedHashMap<>();
    final EnglishNextWords englishNext = new EnglishNextWords();
    private final StringBuilder phraseText = new StringBuilder();
    private final StringBuilder phrasePinyin = new StringBuilder();
    private int selections;
    private boolean phraseValid = true;

    PersonalLexicon(String source) {
        // Malformed lines, bad numbers and non-positive counts are skipped. A repeated key takes
        // the later line's count and moves to the recent end.
        for (String line : source.split("\n")) {
            String[] parts = line.split("\t");
            if (parts.length == 4 && parts[0].equals("@englishNext")) {
                try {
                    englishNext.restore(parts[1], parts[2], Integer.parseInt(parts[3]));
                } catch (NumberFormatException ignored) {
                }
                continue;
            }
            if (parts.length == 4 && parts[0].equals("@next")) {
                try {
                    int frequency = Integer.parseInt(parts[3]);
                    if (validHan(parts[1], 8) && validHan(parts[2], 4)
                            && frequency > 0) {
                        nextWords.remove(key(parts[1], parts[2]));
                        nextWords.put(key(parts[1], parts[2]), Math.min(10_000, frequency));
                    }
                } catch (NumberFormatException ignored) {
                }
                continue;
            }
            if (parts.length != 3) continue;
            try {
                int count = Integer.parseInt(parts[2]);
                if (valid(parts[0], parts[1]) && count > 0) {
                    entries.remove(key(parts[0], parts[1]));
                    entries.put(key(parts[0], parts[1]),
                            new Entry(parts[0], parts[1], Math.min(10_000, count)));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        trim();
    }

    private static String key(String pinyin, String text) {
        return pinyin + '\t' + text;
    }

    private static boolean validPinyin(String pinyin) {
        if (pinyin == null || pinyin.isEmpty() || pinyin.length() > 128) return false;
        for (int i = 0; i < pinyin.length(); i++) {
            char value = pinyin.charAt(i);
            if (value < 'a' || value > 'z') return false;
        }
        return true;
    }

    /**
     * Pinyin must be 1–128 lowercase ASCII letters. Text must be 1–32 code points, each Han or an
     * ASCII letter, and must pass PinyinEngine.validText.
     */
    private static boolean valid(String pinyin, String text) {
        if (!validPinyin(pinyin) || text == null || text.isEmpty()) return false;
        int characters = 0;
        for (int offset = 0; offset < text.length();) {
            int codePoint = text.codePointAt(offset);
            if (++characters > 32) return false;
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            if (script != Character.UnicodeScript.HAN
                    && (codePoint < 'a' || codePoint > 'z')
                    && (codePoint < 'A' || codePoint > 'Z')) return false;
            offset += Character.charCount(codePoint);
        }
        return PinyinEngine.validText(text);
    }

    boolean remember(String pinyin, String text) {
        if (!valid(pinyin, text)) return false;
        String entryKey = key(pinyin, text);
        Entry existing = entries.remove(entryKey);
        entries.put(entryKey, new Entry(pinyin, text,
                existing == null ? 1 : Math.min(10_000, existing.count + 1)));
        trim();
        return true;
    }

    private static boolean validHan(String text, int maxLength) {
        return text != null && !text.isEmpty()
                && text.codePointCount(0, text.length()) <= maxLength
                && text.codePoints().allMatch(value -> Character.UnicodeScript.of(value)
                == Character.UnicodeScript.HAN)
                && PinyinEngine.validText(text);
    }

    /** Learns links from up to eight preceding Han characters to the next up to four characters. */
    boolean rememberCommitted(String before, String committed) {
        if (!validHan(committed, 32)) return false;
        int[] codePoints = committed.codePoints().toArray();
        boolean changed = false;
        // Before "我们" with committed "今天好" links "我们"→"今天好", "我们今"→"天好" and "我们今天"→"好". Each
        // shorter suffix of the context is linked too.
        for (int split = 0; split < codePoints.length; split++) {
            String context = (before == null ? "" : before)
                    + new String(codePoints, 0, split);
            int start = context.length();
            int characters = 0;
            // Takes at most eight Han code points back, stopping at the first non-Han one.
            while (start > 0 && characters < 8) {
                int value = context.codePointBefore(start);
                if (Character.UnicodeScript.of(value)
                        != Character.UnicodeScript.HAN) break;
                start -= Character.charCount(value);
                characters++;
            }
            String recent = context.substring(start);
            if (!PinyinEngine.validText(recent)) continue;
            String next = new String(codePoints, split,
                    Math.min(4, codePoints.length - split));
            // Store every suffix of the recent context as its own key.
            for (int history = 0; history < recent.length();
                 history += Character.charCount(recent.codePointAt(history))) {
                String nextKey = key(recent.substring(history), next);
                Integer current = nextWords.get(nextKey);
                int nextCount = current == null ? 1 : Math.min(10_000, current + 1);
                // A count already at 10,000 stays where it is and isn't reported as a change.
                if (current == null || nextCount != current) {
                    nextWords.remove(nextKey);
                    nextWords.put(nextKey, nextCount);
                    changed = true;
                }
            }
        }
        trim(); // Re-inserting keys above moves them to the recent end.
        return changed;
    }

    /**
     * Regroups links as context → next → count, splitting each key at its tab. The returned maps
     * can't be modified.
     */
    Map<String, Map<String, Integer>> predictions() {
        HashMap<String, Map<String, Integer>> grouped = new HashMap<>();
        for (Map.Entry<String, Integer> item : nextWords.entrySet()) {
            String itemKey = item.getKey();
            int tab = itemKey.indexOf('\t');
            if (tab <= 0 || tab + 1 >= itemKey.length()) continue;
            grouped.computeIfAbsent(itemKey.substring(0, tab), ignored -> new HashMap<>())
                    .put(itemKey.substring(tab + 1), item.getValue());
        }
        grouped.replaceAll((ignored, value) -> Collections.unmodifiableMap(value));
        return Collections.unmodifiableMap(grouped);
    }

    private void trim() {
        while (entries.size() > LIMIT) entries.remove(entries.keySet().iterator().next());
        while (nextWords.size() > LIMIT)
            nextWords.remove(nextWords.keySet().iterator().next());
    }

    boolean selected(PinyinEngine.Candidate candidate, String raw, boolean fuzzy,
                     boolean endPhrase) {
        // A pick is exact when its code equals the raw keys it consumed, or, without fuzzy
        // matching, when a corrected candidate consumed all of raw.
        boolean exact = candidate.consumed > 0 && candidate.consumed <= raw.length()
                && (candidate.code(fuzzy).equals(raw.substring(0, candidate.consumed))
                || (!fuzzy && candidate.corrected && candidate.consumed == raw.length()));
        boolean learned = exact && remember(candidate.pinyin, candidate.text);
        boolean allHan = candidate.text.codePoints()
                .allMatch(value -> Character.UnicodeScript.of(value)
                        == Character.UnicodeScript.HAN);
        // One inexact or non-Han pick spoils the phrase until resetPhrase. Going over 32
        // characters or 128 letters spoils it too.
        phraseValid &= exact && allHan;
        if (phraseValid) {
            phraseText.append(candidate.text);
            phrasePinyin.append(candidate.pinyin);
            selections++;
            if (phraseText.codePointCount(0, phraseText.length()) > 32
                    || phrasePinyin.length() > 128) phraseValid = false;
        }
        if (endPhrase) {
            // Two or more valid picks become one entry: "nihao" 你好 then "shijie" 世界 add
            // "nihaoshijie" → "你好世界".
            if (phraseValid && selections > 1) learned |= remember(
                    phrasePinyin.toString(), phraseText.toString());
            resetPhrase();
        }
        return learned;
    }

    void resetPhrase() {
        phraseText.setLength(0);
        phrasePinyin.setLength(0);
        selections = 0;
        phraseValid = true;
    }

    /**
     * Joins a backup's serialized learning with the local one. Local lines are read last, so a
     * local count replaces the backup's and the backup's entries are the first to be evicted.
     */
    static String merge(String local, String backup) {
        return new PersonalLexicon(backup + "\n" + local).serialize();
    }

    List<Entry> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(entries.values()));
    }

    /**
     * Lines come in the constructor's format and in recency order, so reloading restores both the
     * counts and the eviction order.
     */
    String serialize() {
        StringBuilder result = new StringBuilder();
        for (Entry item : entries.values()) {
            result.append(item.pinyin).append('\t').append(item.text)
                    .append('\t').append(item.count).append('\n');
        }
        for (Map.Entry<String, Integer> item : nextWords.entrySet()) {
            result.append("@next\t").append(item.getKey())
                    .append('\t').append(item.getValue()).append('\n');
        }
        result.append(englishNext.serialize());
        return result.toString();
    }
}
