/*
 * Proposes corrected pinyin spellings for lowercase ASCII input by splitting it into dictionary
 * syllables while allowing one or two typing edits. spellings runs a beam search in which paths[i]
 * holds the best partial spellings that cover the first i letters. Each partial spelling is
 * extended by every dictionary syllable, which distance scores against a slice of the input using
 * a Damerau-Levenshtein cost with a penalty for keys that are not neighbours. trim orders each
 * list with ORDER, removes duplicates and caps its size. editCost and suspiciousLetters apply the
 * same distance to whole words, and suspiciousLetters walks the table back to flag the letters
 * that an edit touched.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PinyinCorrection {
    // Number of spellings kept per input position.
    private static final int BEAM = 24;
    // Syllable set the filtered array below was built from.
    private static volatile Set<String> cachedSyllableSource;
    /**
     * Ranks spellings by fewest edits, then smallest key penalty, then fewest syllables, then
     * text, so ties sort the same way every time; trim relies on this order to keep the best copy
     * of each duplicate.
     */
    private static final Comparator<Spelling> ORDER = Comparator
            .comparingInt((Spelling spelling) -> spelling.edits)
            .thenComparingInt(spelling -> spelling.penalty)
            .thenComparingInt(spelling -> spelling.segments)
            .thenComparing(spelling -> spelling.value);

    /**
     * Null and empty strings return false, so empty input and empty dictionary entries are both
     * rejected.
     */
    private static boolean isAsciiLower(String input) {
        if (input == null || input.isEmpty()) return false;
        for (int index = 0; index < input.length(); index++) {
            char value = input.charAt(index);
            if (value < 'a' || value > 'z') return false;
        }
        return true;
    }

    // Sorted syllables usable as corrections, built from cachedSyllableSource.
    private static volatile String[] cachedValidSyllables = new String[0];

    /**
     * Holds the joined syllable text, the total whole edits, the summed 4-point penalties for
     * non-neighbour keys, and the number of syllables used.
     */
    static final class Spelling {
        final String value;
        final int edits;
        final int penalty;
        final int segments;

        Spelling(String value, int edits, int penalty, int segments) {
            this.value = value;
            this.edits = edits;
            this.penalty = penalty;
            this.segments = segments;
        }
    }

    /**
     * The array is rebuilt only when a different set object is passed, because the set is compared
     * by identity. Only syllables of at most six letters are kept, and distance's reusable table
     * depends on that width.
     */
    private static synchronized String[] validSyllablesFor(Set<String> source) {
        if (source == cachedSyllableSource) return cachedValidSyllables;
        List<String> valid = new ArrayList<>(source.size());
        for (String syllable : source) {
            // Bare m and n are not offered as corrections.
            if (syllable.length() <= 6 && isAsciiLower(syllable)
                    && !syllable.equals("m")
                    && !syllable.equals("n")) {
                valid.add(syllable);
            }
        }
        Collections.sort(valid);
        String[] array = valid.toArray(new String[0]);
        cachedValidSyllables = array;
        cachedSyllableSource = source;
        return array;
    }

    // Beam search over syllable segmentations of the input within a small
    // edit budget; returns only spellings that differ from the input.
    static List<Spelling> spellings(String composing, Set<String> validSyllables) {
        // Input shorter than 4 letters, longer than 48, or containing anything other than a-z gets
        // no corrections.
        if (composing.length() < 4 || composing.length() > 48
                || !isAsciiLower(composing)) return Collections.emptyList();
        // Longer input may contain two edits.
        int maximumEdits = composing.length() < 8 ? 1 : 2;
        // paths has one list per boundary between letters; index 0 starts with the empty spelling,
        // and the last index collects complete spellings.
        List<List<Spelling>> paths = new ArrayList<>();
        for (int index = 0; index <= composing.length(); index++) paths.add(new ArrayList<>());
        paths.get(0).add(new Spelling("", 0, 0, 0));
        String[] dictionary = validSyllablesFor(validSyllables);
        // Reused across the whole scan.
        int[][] table = new int[9][7];
        for (int start = 0; start < composing.length(); start++) {
            // Cancellation yields an empty list rather than partial results.
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            List<Spelling> prior = paths.get(start);
            // Boundaries that no earlier path reaches are skipped.
            if (prior.isEmpty()) continue;
            for (int dictionaryIndex = 0; dictionaryIndex < dictionary.length;
                    dictionaryIndex++) {
                String syllable = dictionary[dictionaryIndex];
                // Poll for cancellation per syllable.
                if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
                // Slice lengths run from the syllable length minus the budget to the syllable
                // length plus the budget, clipped to at least 1 and to the remaining input; for
                // zhong at start 0 of zhogn with budget 1, lengths 4 and 5 are tried.
                int minimumLength = Math.max(1, syllable.length() - maximumEdits);
                int maximumLength = Math.min(composing.length() - start,
                        syllable.length() + maximumEdits);
                for (int length = minimumLength; length <= maximumLength; length++) {
                    int scaledDistance = distance(composing, start, length, syllable, maximumEdits, table);
                    // The score is 100 per edit plus 4 per non-neighbour substitution, so 208
                    // means 2 edits and 8 penalty points; a cutoff score lands above the budget
                    // and is skipped.
                    int edits = scaledDistance / 100;
                    if (edits > maximumEdits) continue;
                    int penalty = scaledDistance % 100;
                    List<Spelling> next = paths.get(start + length);
                    for (Spelling previous : prior) {
                        // This caps the total edits at the budget and a spelling at 16 syllables.
                        if (previous.edits + edits > maximumEdits
                                || previous.segments >= 16) continue;
                        next.add(new Spelling(previous.value + syllable,
                                previous.edits + edits,
                                previous.penalty + penalty,
                                previous.segments + 1));
                    }
                    // Trimming inside the loop keeps a list bounded while many syllables end at
                    // the same boundary.
                    if (next.size() > BEAM * 2) trim(next);
                }
            }
            // A slice is at most 6 + 2 letters, so start + 8 is the furthest boundary this start
            // can have filled.
            for (int next = start + 1; next <= Math.min(composing.length(), start + 8); next++) {
                trim(paths.get(next));
            }
        }

        List<Spelling> finished = paths.get(composing.length());
        trim(finished);
        // A correctly typed input therefore yields an empty list.
        finished.removeIf(spelling -> spelling.edits == 0 || spelling.value.equals(composing));
        return finished;
    }

    /**
     * Sorts the list in place, keeps only the best-ranked entry for each text, and then cuts the
     * list to 24 entries.
     */
    private static void trim(List<Spelling> values) {
        values.sort(ORDER);
        Map<String, Spelling> unique = new HashMap<>();
        values.removeIf(spelling -> unique.putIfAbsent(spelling.value, spelling) != null);
        if (values.size() > BEAM) values.subList(BEAM, values.size()).clear();
    }

    // Damerau-Levenshtein distance scaled so that 100 points are one edit; a
    // substitution by a non-adjacent key adds a 4-point penalty. Returns
    // (maximumEdits + 1) * 100 as soon as a whole row exceeds the budget.
    private static int distance(String input, int inputOffset, int inputLength,
            String target, int maximumEdits, int[][] table) {
        // Row 0 and column 0 hold pure insertion and deletion costs, so table needs at least
        // inputLength + 1 rows and target.length() + 1 columns.
        for (int row = 0; row <= inputLength; row++) table[row][0] = row * 100;
        for (int column = 0; column <= target.length(); column++) table[0][column] = column * 100;
        for (int row = 1; row <= inputLength; row++) {
            int rowMinimum = table[row][0];
            char typed = input.charAt(inputOffset + row - 1);
            for (int column = 1; column <= target.length(); column++) {
                char expected = target.charAt(column - 1);
                // For example, typing o for p costs 100 because the keys are neighbours, while
                // typing a for p costs 104.
                int diagonal = typed == expected ? 0 : adjacent(typed, expected) ? 100 : 104;
                int value = Math.min(table[row - 1][column - 1] + diagonal,
                        Math.min(table[row - 1][column] + 100,
                                table[row][column - 1] + 100));
                // Swapping two neighbouring letters costs one edit, for example hzong scored
                // against zhong.
                if (row > 1 && column > 1
                        && typed == target.charAt(column - 2)
                        && input.charAt(inputOffset + row - 2) == expected) {
                    value = Math.min(value, table[row - 2][column - 2] + 100);
                }
                table[row][column] = value;
                rowMinimum = Math.min(rowMinimum, value);
            }
            // The scan stops at the first row whose every cell has reached the cutoff and reports
            // one edit over the budget.
            if (rowMinimum >= (maximumEdits + 1) * 100) return (maximumEdits + 1) * 100;
        }
        return table[inputLength][target.length()];
    }

    /**
     * The budget is the sum of both lengths, which no row minimum reaches, so the cutoff never
     * fires and the full scaled cost is returned; for example, zhogn against zhong gives 100.
     */
    static int editCost(String input, String target) {
        return distance(input, 0, input.length(), target,
                input.length() + target.length(), new int[input.length() + 1][target.length() + 1]);
    }

    // Marks the input letters touched by one minimum-cost edit path to the word.
    static boolean[] suspiciousLetters(String input, String word) {
        int[][] table = new int[input.length() + 1][word.length() + 1];
        distance(input, 0, input.length(), word, input.length() + word.length(), table);
        boolean[] suspicious = new boolean[input.length()];
        // Walks back from the bottom-right cell, taking the first move whose cost accounts for the
        // current cell: free match, transposition, substitution, deletion of an input letter, and
        // otherwise insertion.
        for (int row = input.length(), column = word.length(); row > 0 || column > 0;) {
            // Prefer keeping a matching letter.
            if (row > 0 && column > 0 && input.charAt(row - 1) == word.charAt(column - 1)
                    && table[row][column] == table[row - 1][column - 1]) {
                row--; column--;
            } else if (row > 1 && column > 1 && input.charAt(row - 1) == word.charAt(column - 2)
                    && input.charAt(row - 2) == word.charAt(column - 1)
                    && table[row][column] == table[row - 2][column - 2] + 100) {
                // Both swapped letters are flagged.
                suspicious[row - 2] = suspicious[row - 1] = true;
                row -= 2; column -= 2;
            } else if (row > 0 && column > 0 && table[row][column] == table[row - 1][column - 1]
                    + (adjacent(input.charAt(row - 1), word.charAt(column - 1))
                            ? 100 : 104)) {
                suspicious[--row] = true; column--;
            } else if (row > 0 && table[row][column] == table[row - 1][column] + 100) {
                suspicious[--row] = true;
            } else {
                // A letter missing from the input marks the nearest input letter.
                if (input.length() > 0) suspicious[Math.min(row, input.length() - 1)] = true;
                column--;
            }
        }
        return suspicious;
    }

    // Symmetric QWERTY key adjacency with rows staggered by half a key.
    private static final String[] KEY_ROWS = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    private static final boolean[][] ADJACENT = new boolean[26][26];
    static {
        int[] row = new int[26];
        int[] column = new int[26];
        for (int index = 0; index < KEY_ROWS.length; index++) {
            for (int key = 0; key < KEY_ROWS[index].length(); key++) {
                int letter = KEY_ROWS[index].charAt(key) - 'a';
                row[letter] = index;
                column[letter] = key;
            }
        }
        for (int left = 0; left < 26; left++) {
            for (int right = 0; right < 26; right++) {
                int rowDelta = Math.abs(row[left] - row[right]);
                // Each lower row is shifted half a key right; g sits at 4.5, so it is adjacent to
                // itself, f, h, r, t, y, u, c, v, b and n.
                double columnDelta = Math.abs(column[left] + row[left] * 0.5
                        - (column[right] + row[right] * 0.5));
                ADJACENT[left][right] = rowDelta <= 1 && columnDelta <= 1.5;
            }
        }
    }

    /**
     * Characters outside a-z are never adjacent, so any substitution involving them costs 104.
     */
    static boolean adjacent(char left, char right) {
        return left >= 'a' && left <= 'z' && right >= 'a' && right <= 'z'
                && ADJACENT[left - 'a'][right - 'a'];
    }

    private PinyinCorrection() {}
}
