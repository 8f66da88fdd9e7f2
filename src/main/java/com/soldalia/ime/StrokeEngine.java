/*
 * Loads two bundled assets once per process into static lists and answers stroke-code lookups from
 * them. The pinyin starter list gives each single Han character a rank by its first appearance.
 * Each stroke dictionary row becomes an Entry carrying that rank, or UNRANKED when the text is
 * absent. Entries are sorted by rank and then by code length, and are bucketed by their first one
 * and two strokes. query and firstCandidate scan the narrowest bucket that the typed code allows,
 * using the same tier order, and preedit turns a typed code into stroke glyphs.
 */
package com.soldalia.ime;

import android.content.Context;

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
import java.util.Map;

/** Stroke-code lookup over the bundled stroke dictionary, ranked by pinyin-starter order. */
final class StrokeEngine {
    /**
     * Rank given to text missing from the pinyin list. Sorting places these entries after ranked
     * ones, and query and firstCandidate treat any rank at or above this value as unranked.
     */
    private static final int UNRANKED = 100_000;

    private static final class Entry {
        final String text;
        final String code;
        final int rank;
        Entry(String text, String code, int rank) {
            this.text = text;
            this.code = code;
            this.rank = rank;
        }
    }

    // Entries are bucketed by first stroke and by first two strokes; the
    // immutable Entry objects are shared between the buckets.
    private static final Object LOAD_LOCK = new Object();
    /**
     * Set last inside the lock, after the volatile list writes. A thread that reads true therefore
     * also sees the lists.
     */
    private static volatile boolean sharedLoaded;
    private static volatile List<Entry> sharedEntries = Collections.emptyList();
    /**
     * These arrays are null until load finishes; callers check sharedLoaded before
     * candidateEntries indexes them.
     */
    private static volatile List<Entry>[] sharedByFirst;
    private static volatile List<Entry>[] sharedByFirstTwo;

    boolean isLoaded() { return sharedLoaded; }

    /**
     * Only the letters h, s, p, n and z qualify, and an empty code fails. Stored codes therefore
     * never contain '*', and charAt(0) is safe on them.
     */
    private static boolean isStrokeCode(String code) {
        int length = code.length();
        if (length == 0) return false;
        for (int i = 0; i < length; ++i) {
            if (strokeIndex(code.charAt(i)) < 0) return false;
        }
        return true;
    }

    /**
     * Double-checked loading: the first test is a lock-free fast path. If an asset read throws,
     * sharedLoaded stays false, so a later call retries from the start.
     */
    void load(Context context) throws IOException {
        if (sharedLoaded) return;
        synchronized (LOAD_LOCK) {
            if (sharedLoaded) return;
            // Large initial capacities avoid rehashing and list growth while loading.
        final Map<String, Integer> pinyinRank = new HashMap<>(8_192);
        try (BufferedReader pinyinReader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("pinyin-starter.tsv"),
                StandardCharsets.UTF_8), 65_536)) {
            String line;
            while ((line = pinyinReader.readLine()) != null) {
                int first = line.indexOf('\t');
                if (first < 0) continue;
                int second = line.indexOf('\t', first + 1);
                // Takes the second tab-separated column; a line without a tab is skipped.
                String token = second < 0 ? line.substring(first + 1)
                        : line.substring(first + 1, second);
                if (token.length() > 0
                        && token.codePointCount(0, token.length()) == 1
                        && Character.UnicodeScript.of(token.codePointAt(0))
                        == Character.UnicodeScript.HAN) {
                    // The first qualifying character gets rank 0, the next new one gets 1, and
                    // repeats keep their earlier rank. Only single characters are stored, so
                    // multi-character dictionary text always ends up unranked.
                    pinyinRank.putIfAbsent(token, pinyinRank.size());
                }
            }
        }
        List<Entry> staged = new ArrayList<>(172_000);
        try (BufferedReader stroke = new BufferedReader(new InputStreamReader(
                context.getAssets().open("stroke.dict.yaml"),
                StandardCharsets.UTF_8), 65_536)) {
            String line;
            boolean body = false;
            while ((line = stroke.readLine()) != null) {
                if (!body) {
                    // Everything up to the YAML document-end line "..." is header and is skipped.
                    if (line.equals("...") || line.trim().equals("...")) body = true;
                    continue;
                }
                int firstTab = line.indexOf('\t');
                // firstTab <= 0 also drops lines that start with a tab and so have empty text.
                if (firstTab <= 0) continue;
                int secondTab = line.indexOf('\t', firstTab + 1);
                String text = line.substring(0, firstTab);
                // The code is the second column; any later columns are ignored.
                String code = secondTab < 0 ? line.substring(firstTab + 1)
                        : line.substring(firstTab + 1, secondTab);
                Integer rank = pinyinRank.get(text);
                // Rows whose code contains anything other than the five stroke letters are
                // dropped.
                if (isStrokeCode(code)) {
                    staged.add(new Entry(text, code, rank != null ? rank : UNRANKED));
                }
            }
        }
        // List.sort is stable, so entries tied on rank and code length keep their file order.
        staged.sort(Comparator.comparingInt((Entry entry) -> entry.rank)
                .thenComparingInt(entry -> entry.code.length()));
        @SuppressWarnings("unchecked")
        List<Entry>[] byFirst = new List[5];
        @SuppressWarnings("unchecked")
        List<Entry>[] byFirstTwo = new List[25];
        for (int i = 0; i < 5; ++i) byFirst[i] = new ArrayList<>(36_000);
        for (int i = 0; i < 25; ++i) byFirstTwo[i] = new ArrayList<>(8_000);
        for (Entry entry : staged) {
            int first = strokeIndex(entry.code.charAt(0));
            if (first < 0) continue;
            byFirst[first].add(entry);
            if (entry.code.length() >= 2) {
                int second = strokeIndex(entry.code.charAt(1));
                if (second >= 0) byFirstTwo[first * 5 + second].add(entry);
            }
        }
        for (int i = 0; i < 5; ++i) byFirst[i] = Collections.unmodifiableList(byFirst[i]);
        for (int i = 0; i < 25; ++i) byFirstTwo[i] = Collections.unmodifiableList(byFirstTwo[i]);
        sharedEntries = Collections.unmodifiableList(staged);
        sharedByFirst = byFirst;
        sharedByFirstTwo = byFirstTwo;
            sharedLoaded = true;
        }
    }

    /**
     * Returns at most limit texts, or an empty list when not loaded. Entries are gathered into
     * four tiers and then merged without duplicates.
     */
    List<String> query(String code, int limit) {
        ArrayList<String> result = new ArrayList<>();
        if (code == null || code.isEmpty() || limit <= 0 || !sharedLoaded) return result;
        int inputLength = code.length();
        List<Entry> source = candidateEntries(code);
        // Tiers in display order: exact ranked, prefix ranked, exact unranked,
        // prefix unranked.
        List<String> exactRanked = new ArrayList<>();
        List<String> prefixRanked = new ArrayList<>();
        List<String> exactUnranked = new ArrayList<>();
        List<String> prefixUnranked = new ArrayList<>();
        HashSet<String> seenExact = new HashSet<>();
        HashSet<String> seenPrefix = new HashSet<>();
        int rankedCount = 0;
        int loaded = source.size();
        for (int i = 0; i < loaded; ++i) {
            Entry entry = source.get(i);
            String entryCode = entry.code;
            int length = entryCode.length();
            if (!matches(entryCode, code)) continue;
            boolean unranked = entry.rank >= UNRANKED;
            if (length == inputLength) {
                // Text, not source row, is the display identity.
                if (seenExact.add(entry.text)) {
                    if (unranked) {
                        if (exactUnranked.size() < limit) exactUnranked.add(entry.text);
                    } else {
                        exactRanked.add(entry.text);
                        // A ranked exact text already counted as a ranked prefix is not counted
                        // twice.
                        if (!seenPrefix.contains(entry.text)) ++rankedCount;
                    }
                }
            } else if (!seenExact.contains(entry.text)) {
                if (unranked) {
                    if (prefixUnranked.size() < limit && seenPrefix.add(entry.text)) {
                        prefixUnranked.add(entry.text);
                    }
                } else if (rankedCount < limit && seenPrefix.add(entry.text)) {
                    prefixRanked.add(entry.text);
                    ++rankedCount;
                }
            }
            // Entries are sorted by rank, so once ranked results fill the
            // window, unranked ones cannot be shown.
            if (exactRanked.size() >= limit || unranked && rankedCount >= limit) {
                break;
            }
        }
        // The merge removes texts repeated across tiers. A text found first as a ranked prefix and
        // later as a ranked exact match appears once, at its exact-tier position.
        HashSet<String> seen = new HashSet<>();
        appendTier(result, exactRanked, seen, limit);
        appendTier(result, prefixRanked, seen, limit);
        appendTier(result, exactUnranked, seen, limit);
        appendTier(result, prefixUnranked, seen, limit);
        return result;
    }

    /**
     * Needs a non-null code. It returns what query would list first. The first exact match wins
     * because buckets are ordered by rank and then length. A ranked prefix match is held and
     * returned as soon as unranked entries begin. Otherwise the first exact unranked match is
     * returned, or else the first unranked prefix match.
     */
    String firstCandidate(String code) {
        if (!sharedLoaded || code.isEmpty()) return null;
        String prefixRanked = null;
        String prefixUnranked = null;
        for (Entry entry : candidateEntries(code)) {
            boolean ranked = entry.rank < UNRANKED;
            if (!ranked && prefixRanked != null) return prefixRanked;
            if (!matches(entry.code, code)) continue;
            if (entry.code.length() == code.length()) return entry.text;
            if (ranked) {
                if (prefixRanked == null) prefixRanked = entry.text;
            } else if (prefixUnranked == null) {
                prefixUnranked = entry.text;
            }
        }
        return prefixRanked != null ? prefixRanked : prefixUnranked;
    }

    /**
     * A leading '*' has no stroke index, so it scans every entry; a lone stroke or a '*' in second
     * place uses the first-stroke bucket. For example, "hs" uses bucket 1, "h*" uses byFirst[0],
     * and "*s" uses all entries.
     */
    private static List<Entry> candidateEntries(String code) {
        int first = strokeIndex(code.charAt(0));
        if (first < 0) return sharedEntries;
        int second = code.length() > 1 ? strokeIndex(code.charAt(1)) : -1;
        return second < 0 ? sharedByFirst[first] : sharedByFirstTwo[first * 5 + second];
    }

    /** Exact prefix, with * matching exactly one h/s/p/n/z stroke. */
    private static boolean matches(String entryCode, String pattern) {
        // An entry code shorter than the pattern cannot match. '*' accepts any character at its
        // position, which in stored codes is always one stroke letter.
        if (entryCode.length() < pattern.length()) return false;
        for (int i = 0; i < pattern.length(); ++i) {
            char component = pattern.charAt(i);
            if (component != '*' && component != entryCode.charAt(i)) return false;
        }
        return true;
    }

    /** Removes characters already shown while preserving the source order. */
    private static void appendTier(List<String> result, List<String> tier,
                                   HashSet<String> seen, int limit) {
        // Stops as soon as result holds limit texts, so later tiers may add nothing.
        int count = tier.size();
        for (int i = 0; i < count && result.size() < limit; ++i) {
            String text = tier.get(i);
            if (seen.add(text)) result.add(text);
        }
    }

    /**
     * Each stroke letter or '*' maps to the glyph at the same index in the second string, and
     * other characters are dropped; "hs*" becomes "一丨*".
     */
    static String preedit(CharSequence code) {
        StringBuilder out = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); ++i) {
            int component = "hspnz*".indexOf(code.charAt(i));
            if (component < 0) continue;
            out.append("一丨丿丶乛*".charAt(component));
        }
        return out.toString();
    }

    /**
     * The order h, s, p, n, z fixes the bucket indices used in load and candidateEntries.
     */
    private static int strokeIndex(char value) {
        switch (value) {
            case 'h': return 0;
            case 's': return 1;
            case 'p': return 2;
            case 'n': return 3;
            case 'z': return 4;
            default: return -1;
        }
    }

}
