/*
 * Turns nine-key input, where each key is typed either as a letter or as the digit
 * PinyinEngine.digitOf gives that letter, into spaced pinyin for display. The constructor indexes
 * every dictionary syllable of up to six letters, and each of its proper prefixes, by digit key.
 * format splits off the locked prefix and hands the rest to displayReadings, which segments it
 * right to left by dynamic programming, using lookup and fits to choose the syllable that a mixed
 * letter/digit slice stands for. matchingReading separately checks a given reading against the
 * input, key by key.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NinePreedit {
    /**
     * With no words, matchingReading skips the dictionary check and displayReadings() returns the input
     * unchanged.
     */
    static final NinePreedit EMPTY = new NinePreedit(Collections.emptyMap());

    private static final int MAX_SYLLABLE_LENGTH = 6;
    private static final int SYLLABLE_COST = 60;
    private static final int UNMATCHED_KEY_COST = 500;

    /**
     * complete and prefix keep the heaviest full syllable or proper prefix for each digit key. The
     * alternatives maps keep every reading on that key, so lookup can find one that agrees with
     * letters typed literally. index fills both together, so a key found in a best map always has
     * a list.
     */
    private final Map<String, Reading> complete = new HashMap<>();
    private final Map<String, Reading> prefix = new HashMap<>();
    private final Map<String, List<Reading>> fullAlternatives = new HashMap<>();
    private final Map<String, List<Reading>> partialAlternatives = new HashMap<>();
    /**
     * Letter prefixes, used to keep a fixed partial syllable at the end of the input.
     */
    private final Set<String> prefixes = new HashSet<>();
    private final Map<String, Integer> words;

    NinePreedit(Map<String, Integer> words) {
        this.words = words;
        for (Map.Entry<String, Integer> entry : words.entrySet()) {
            String syllable = entry.getKey();
            // Syllables longer than the 6-key window searched in displayReadings() could never match, so
            // they are not indexed.
            if (syllable.isEmpty() || syllable.length() > MAX_SYLLABLE_LENGTH) {
                continue;
            }
            String digits = PinyinEngine.digits(syllable);
            index(complete, fullAlternatives, digits, syllable, entry.getValue());
            // Prefixes run from one letter up to one short of the whole syllable: "zhong" indexes
            // z, zh, zho and zhon.
            for (int prefixLength = 1; prefixLength < syllable.length(); prefixLength++) {
                String letters = syllable.substring(0, prefixLength);
                prefixes.add(letters);
                index(prefix, partialAlternatives,
                        digits.substring(0, prefixLength), letters, entry.getValue());
            }
        }
    }

    /**
     * Equal weights go to the alphabetically smaller text, so the chosen best doesn't depend on
     * map iteration order.
     */
    private static void index(Map<String, Reading> best, Map<String, List<Reading>> all,
                              String key, String value, int weight) {
        Reading candidate = new Reading(value, weight);
        all.computeIfAbsent(key, ignored -> new ArrayList<>()).add(candidate);
        Reading current = best.get(key);
        if (current == null || current.weight < weight
                || (current.weight == weight && value.compareTo(current.text) < 0)) {
            best.put(key, candidate);
        }
    }

    /**
     * A key matches pinyin of the same length when each of its characters is the letter itself or
     * that letter's digit.
     */
    private static boolean fits(String key, String pinyin) {
        if (key.length() != pinyin.length()) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            char expected = pinyin.charAt(i);
            char current = key.charAt(i);
            if (current != expected && current != PinyinEngine.digitOf(expected)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The best reading is returned as is when the key is all digits or when it already fits the
     * typed letters. Otherwise the heaviest fitting alternative wins, with the same tie-break as
     * index, and null means none fits.
     */
    private static Reading lookup(String key, String digits, Map<String, Reading> best,
                                  Map<String, List<Reading>> all) {
        Reading selected = best.get(digits);
        if (selected == null || key.equals(digits) || fits(key, selected.text)) {
            return selected;
        }
        selected = null;
        for (Reading candidate : all.get(digits)) {
            if (fits(key, candidate.text) && (selected == null || candidate.weight > selected.weight
                    || (candidate.weight == selected.weight
                    && candidate.text.compareTo(selected.text) < 0))) {
                selected = candidate;
            }
        }
        return selected;
    }

    /**
     * Returns the reading's letters with a space between syllables, or "" on any mismatch, an
     * unknown syllable, a non a–z letter or unused input. With allowPartial the input may stop
     * inside the last syllable: "ni'h" against "ni hao" gives "ni h".
     */
    String matchingReading(String rawInput, String reading, boolean allowPartial) {
        String input = rawInput;
        if (input.isEmpty() || reading == null || reading.isEmpty()) {
            return "";
        }
        StringBuilder key = new StringBuilder();
        int literalPrefix = RimeSession.State.lockedPrefixEnd(input);
        int position = 0;
        String[] syllables = reading.trim().split("['\\s]+");
        for (int index = 0; index < syllables.length; index++) {
            String syllable = syllables[index];
            if (syllable.isEmpty()) {
                continue;
            }
            if (!words.isEmpty() && !words.containsKey(syllable)) {
                return "";
            }
            if (position == input.length()) {
                return "";
            }
            if (key.length() > 0) {
                key.append(' ');
            }
            for (int letter = 0; letter < syllable.length(); letter++) {
                if (position == input.length()) {
                    return allowPartial && index == syllables.length - 1 ? key.toString() : "";
                }
                char expected = syllable.charAt(letter);
                char current = input.charAt(position++);
                if (expected < 'a' || expected > 'z'
                        || (current != expected && current != PinyinEngine.digitOf(expected))) {
                    return "";
                }
                key.append(expected);
            }
            // An input apostrophe marks a syllable boundary and is skipped. Inside the locked
            // prefix every boundary must be marked this way.
            if (position < input.length()) {
                if (input.charAt(position) == '\'') {
                    position++;
                } else if (position < literalPrefix) {
                    return "";
                }
            }
        }
        return position == input.length() ? key.toString() : "";
    }

    String format(String input, String committed) {
        int lockedEnd = RimeSession.State.lockedPrefixEnd(input);
        String lockedPrefix = input.substring(0, lockedEnd).replace('\'', ' ').trim();
        if (lockedEnd == input.length()) {
            return lockedPrefix;
        }
        String tail = committed;
        // Committed text that repeats the locked prefix is cut, so only its remainder guides how
        // the unlocked keys are shown.
        if (!lockedPrefix.isEmpty() && tail.startsWith(lockedPrefix)) {
            tail = tail.substring(lockedPrefix.length()).trim();
        }
        tail = displayReadings(input.substring(lockedEnd), tail);
        return lockedPrefix.isEmpty() ? tail : lockedPrefix + " " + tail;
    }

    private String displayReadings(String pinyin, String fixed) {
        if (complete.isEmpty()) {
            return pinyin;
        }
        // A copy of pinyin with each lowercase letter replaced by its digit, so any slice can be
        // looked up by digit key. It stays null when no letter was typed.
        StringBuilder digits = null;
        int length = pinyin.length();
        for (int index = 0; index < length; index++) {
            char character = pinyin.charAt(index);
            if (character >= 'a' && character <= 'z') {
                if (digits == null) {
                    digits = new StringBuilder(pinyin);
                }
                digits.setCharAt(index, PinyinEngine.digitOf(character));
            }
        }

        // Marks where each part of the already chosen reading starts. Parts are taken in order
        // while each fits the keys under it.
        int fixedPosition = 0;
        String[] parts = fixed.split("['\\s]+");
        String[] fixedAt = new String[length + 1];
        for (String part : parts) {
            if (part.isEmpty() || fixedPosition + part.length() > length
                    || !fits(pinyin.substring(fixedPosition, fixedPosition + part.length()), part)) {
                break;
            }
            fixedAt[fixedPosition] = part;
            fixedPosition += part.length();
        }

        // score[i] is the best total for keys i onward, built right to left from score[length] =
        // 0. Each start first assumes one unmatched key (cost 500), shown as its best one-key
        // prefix or the raw key.
        String[] selected = new String[length];
        int[] score = new int[length + 1];
        for (int start = length - 1; start >= 0; start--) {
            score[start] = score[start + 1] - UNMATCHED_KEY_COST;
            String exact = pinyin.substring(start, start + 1);
            Reading raw = lookup(exact, digits == null ? exact : digits.substring(start, start + 1),
                    prefix, partialAlternatives);
            selected[start] = raw != null ? raw.text : exact;
            int maximumEnd = Math.min(start + MAX_SYLLABLE_LENGTH, length);
            for (int end = start + 1; end <= maximumEnd; end++) {
                String key = pinyin.substring(start, end);
                String digitKey = digits == null ? key : digits.substring(start, end);
                Reading full = lookup(key, digitKey, complete, fullAlternatives);
                Reading reading = full;
                // A partial syllable counts only at the end of the input, where later keys may
                // still complete it, and it scores 8 less than a full one.
                if (reading == null && end == length) {
                    reading = lookup(key, digitKey, prefix, partialAlternatives);
                }
                if (reading == null) {
                    continue;
                }
                String fixedValue = fixedAt[start];
                boolean preserveFixed = fixedValue != null && fits(key, fixedValue)
                        && (words.containsKey(fixedValue)
                        || (end == length && prefixes.contains(fixedValue)));
                // The bonus is floor(log2(weight)), capped at 14. Weight 1000 gives 9, and a
                // weight of 0 or less counts as 1 and gives 0.
                int usefulWeight = Math.max(1, reading.weight);
                int frequencyBonus = Math.min(14, 31 - Integer.numberOfLeadingZeros(usefulWeight));
                int total = score[end] - SYLLABLE_COST + frequencyBonus
                        + (preserveFixed ? 12 : 0)
                        - (full == null ? 8 : 0);
                // Because the test is strict, the shorter segment found first keeps an equal
                // total.
                if (total > score[start]) {
                    score[start] = total;
                    selected[start] = preserveFixed ? fixedValue : reading.text;
                }
            }
        }

        StringBuilder display = new StringBuilder();
        // The walk steps by each chosen text's length, so it relies on each reading having as many
        // letters as the keys it covers.
        for (int index = 0; index < length; index += selected[index].length()) {
            if (index > 0) {
                display.append(' ');
            }
            display.append(selected[index]);
        }
        return display.toString();
    }

    private static final class Reading {
        final String text;
        final int weight;

        Reading(String text, int weight) {
            this.text = text;
            this.weight = weight;
        }
    }
}
