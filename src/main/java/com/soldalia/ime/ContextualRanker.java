/*
 * Moves one candidate to the front of the pinyin candidate list when learned successor counts for
 * the typed context strongly favor it. rerank checks the list, evidence picks the successor counts
 * for the longest Han suffix of the context that has any, and Evidence.trusted applies a Wilson
 * lower bound and a lead test. Only after all of these checks pass is the matching candidate among
 * the first LIMIT moved to index 0. Every other path returns the given list itself.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * Conservative learned-context reranking for the exact reading already displayed.
 */
final class ContextualRanker {
    /**
     * Number of leading candidates inspected and eligible to move.
     */
    static final int LIMIT = 8;
    /**
     * Two-millisecond budget measured from the start of rerank.
     */
    private static final long BUDGET_NANOS = 2_000_000L;

    static final class Evidence {
        final String text;
        final long count;
        final long total;
        final long runnerUp;

        Evidence(String text, long count, long total, long runnerUp) {
            this.text = text;
            this.count = count;
            this.total = total;
            this.runnerUp = runnerUp;
        }

        /**
         * Requires at least 8 observations, a Wilson score lower bound (z = 1.96) of at least
         * 0.65, and a lead over the runner-up of at least a quarter of the total. For example, 8
         * out of 8 gives a lower bound of about 0.68 and passes. A tie with the runner-up gives a
         * lead of 0 and fails.
         */
        boolean trusted() {
            if (count < 8L
                    || total < count || total == 0L) return false;
            double p = (double) count / total;
            double z = 1.96;
            double z2 = z * z;
            double lower = (p + z2 / (2.0 * total)
                    - z * Math.sqrt((p * (1.0 - p) + z2 / (4.0 * total)) / total))
                    / (1.0 + z2 / total);
            if (lower < 0.65) return false;
            long lead = count - runnerUp;
            return (double) lead / total >= 0.25;
        }
    }

    /**
     * Returns the trailing run of at most 8 Han code points. Null, or text ending in a non-Han
     * character, yields the empty string. Walking by code point keeps surrogate pairs intact.
     */
    static String tail(String text) {
        if (text == null) return "";
        int tail = text.length();
        int han = 0;
        while (tail > 0 && han < 8) {
            int codepoint = text.codePointBefore(tail);
            if (Character.UnicodeScript.of(codepoint) != Character.UnicodeScript.HAN) {
                break;
            }
            tail -= Character.charCount(codepoint);
            han++;
        }
        return text.substring(tail);
    }

    /**
     * Searches the Han suffixes of the context from longest to shortest and uses the first
     * one that has successors, even when a shorter suffix has stronger counts.
     */
    static Evidence evidence(String context, Map<String, Map<String, Integer>> counts) {
        String source = tail(context);
        // Index 0 is the longest suffix. Advancing by code point keeps every substring on a
        // character boundary.
        for (int index = 0; index < source.length(); index += Character.charCount(source.codePointAt(index))) {
            Map<String, Integer> successors = counts.get(source.substring(index));
            if (successors == null || successors.isEmpty()) continue;
            String best = "";
            long bestCount = 0L;
            long total = 0L;
            long second = 0L;
            for (Map.Entry<String, Integer> entry : successors.entrySet()) {
                String word = entry.getKey();
                Integer value = entry.getValue();
                // Accepts only counts from 1 to 10000 and words of 1 to 4 code points made
                // entirely of Han characters.
                if (value == null || value <= 0
                        || value > 10000
                        || word == null
                        || word.isEmpty()
                        || word.codePointCount(0, word.length()) > 4
                        || !tail(word).equals(word)) continue;
                total += value;
                // A value equal to the current best falls through to the runner-up branch, so ties
                // make runnerUp equal bestCount.
                if (value > bestCount) {
                    second = bestCount;
                    bestCount = value;
                    best = word;
                } else if (value > second) {
                    second = value;
                }
            }
            // Returns even when every entry was filtered out, giving an empty, untrusted result
            // without trying shorter suffixes.
            return new Evidence(best, bestCount, total, second);
        }
        return new Evidence("", 0L, 0L, 0L);
    }

    /**
     * A candidate qualifies when it is uncorrected, has no input code, consumed and spelled the
     * whole input, and its text is 1 to 4 Han characters. A natively owned candidate must also be
     * marked ranking-safe.
     */
    private static boolean exact(PinyinEngine.Candidate candidate, String input) {
        if (candidate.corrected || candidate.inputCode != null
                || candidate.consumed != input.length()
                || !candidate.pinyin.equals(input)
                || candidate.text.isEmpty()
                || candidate.text.codePointCount(0, candidate.text.length()) > 4
                || !tail(candidate.text).equals(candidate.text)) return false;
        return candidate.nativeOwner == null || candidate.nativeRankingSafe;
    }

    /** Returns either the original list or a small reordered copy. */
    static List<PinyinEngine.Candidate> rerank(
            List<PinyinEngine.Candidate> candidates,
            String input,
            String context,
            Map<String, Map<String, Integer>> counts,
            Predicate<PinyinEngine.Candidate> language) {
        return rerank(candidates, input, context, counts, language, System::nanoTime);
    }

    static List<PinyinEngine.Candidate> rerank(
            List<PinyinEngine.Candidate> candidates,
            String input,
            String context,
            Map<String, Map<String, Integer>> counts,
            Predicate<PinyinEngine.Candidate> language,
            LongSupplier nanoTime) {
        long started = nanoTime.getAsLong();
        // The current top candidate must itself be exact; otherwise the list is left alone.
        if (Thread.currentThread().isInterrupted()
                || candidates.size() < 2 || context == null || context.isEmpty()
                || input.isEmpty() || !input.matches("[a-z]+")
                || !exact(candidates.get(0), input)) return candidates;
        int visible = Math.min(LIMIT, candidates.size());
        // Any visible candidate that the user chose, that the language predicate matches, or that
        // has native ranking of unknown safety blocks reordering.
        for (int index = 0; index < visible; index++) {
            PinyinEngine.Candidate candidate = candidates.get(index);
            if (candidate.userSelected || language.test(candidate)
                    || (candidate.nativeOwner != null && !candidate.nativeRankingKnown)) {
                return candidates;
            }
        }
        Evidence evidence = evidence(context, counts);
        if (!evidence.trusted()) return candidates;
        for (int index = 1; index < visible; index++) {
            PinyinEngine.Candidate candidate = candidates.get(index);
            if (!candidate.text.equals(evidence.text) || !exact(candidate, input)) continue;
            // The time budget is checked only once a match is found, just before the copy is made.
            if (Thread.currentThread().isInterrupted()
                    || nanoTime.getAsLong() - started > BUDGET_NANOS) return candidates;
            // Works on a copy so the caller's list is untouched. The candidates that were ahead of
            // the moved one each shift down by one place.
            List<PinyinEngine.Candidate> reordered = new ArrayList<>(candidates);
            reordered.add(0, reordered.remove(index));
            return reordered;
        }
        return candidates;
    }
}
