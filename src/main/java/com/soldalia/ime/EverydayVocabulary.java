/*
 * Loads tab-separated pinyin, word and weight lines into two lookup maps that share the same
 * candidate objects. One map is keyed by the full pinyin and the other by PinyinEngine.digits of
 * that pinyin. matches picks a map by input mode and returns fresh candidates carrying the typed
 * sequence's length.
 */
package com.soldalia.ime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Immutable built-in everyday Mandarin words and phrases. */
final class EverydayVocabulary {
    /**
     * Its maps stay empty, so matches on it always returns an empty list.
     */
    static final EverydayVocabulary EMPTY = new EverydayVocabulary();

    private final Map<String, List<PinyinEngine.Candidate>> full = new HashMap<>();
    private final Map<String, List<PinyinEngine.Candidate>> nine = new HashMap<>();

    private EverydayVocabulary() {}

    /**
     * Skips "#" lines, lines without exactly three fields, pinyin that isn't lowercase a–z, empty
     * text and repeats of a pinyin/text pair, where the first one wins. A weight that isn't an
     * integer throws NumberFormatException out of the constructor, and the reader is closed here.
     */
    EverydayVocabulary(Reader reader) {
        try (BufferedReader input = new BufferedReader(reader)) {
            final Set<String> seen = new HashSet<>();
            String line;
            while ((line = input.readLine()) != null) {
                if (line.startsWith("#")) continue;
                final String[] parts = line.split("\t");
                if (parts.length != 3 || !parts[0].matches("[a-z]+")
                        || parts[1].isEmpty() || !seen.add(parts[0] + "\t" + parts[1])) {
                    continue;
                }
                final PinyinEngine.Candidate candidate = new PinyinEngine.Candidate(
                        parts[0], parts[1], Integer.parseInt(parts[2]), parts[0].length());
                full.computeIfAbsent(parts[0], ignored -> new ArrayList<>()).add(candidate);
                nine.computeIfAbsent(PinyinEngine.digits(parts[0]), ignored -> new ArrayList<>())
                        .add(candidate);
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read everyday vocabulary", error);
        }
    }

    List<PinyinEngine.Candidate> matches(String sequence, boolean nineKey, String tailPinyin) {
        final List<PinyinEngine.Candidate> out = new ArrayList<>();
        for (PinyinEngine.Candidate candidate : (nineKey ? nine : full)
                .getOrDefault(sequence, Collections.emptyList())) {
            // In nine-key mode, a non-empty tailPinyin keeps only candidates whose pinyin starts
            // with it.
            if (nineKey && tailPinyin != null && !tailPinyin.isEmpty()
                    && !candidate.pinyin.startsWith(tailPinyin)) continue;
            // Copies each candidate with the sequence length as the last argument, leaving the
            // stored entries unchanged.
            out.add(new PinyinEngine.Candidate(candidate.pinyin, candidate.text,
                    candidate.weight, sequence.length()));
        }
        return out;
    }
}
