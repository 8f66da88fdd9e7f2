/*
 * Handles pinyin typed with tone marks by mapping marked vowels to plain letters and tone numbers,
 * listing the marked forms each vowel key offers, and filtering conversion candidates by the typed
 * tones. candidates converts an unmarked copy of the composing text. For each candidate whose
 * consumed prefix carries marks, it calls matches, which splits the candidate's pinyin into whole
 * syllables, one per character, with backtracking. A candidate is kept only when the marks within
 * each syllable agree and the engine records that tone for the character.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PinyinTones {
    private static final String BASE = "aeiouv";
    /**
     * Rows follow the order of BASE and list tones 1 to 4, so ǎ in row 0 at index 2 is a with tone
     * 3.
     */
    private static final String[] MARKED = {"āáǎà", "ēéěè", "īíǐì", "ōóǒò", "ūúǔù", "ǖǘǚǜ"};

    /**
     * Returns 0 for any character without a tone mark.
     */
    static int tone(char value) {
        char lower = Character.toLowerCase(value);
        for (String group : MARKED) {
            int index = group.indexOf(lower);
            if (index >= 0) return index + 1;
        }
        return 0;
    }

    /**
     * Lowercases with the root locale, turns ü into v and strips marks; Lǚ becomes lv.
     */
    static String normalize(String syllable) {
        StringBuilder builder = new StringBuilder();
        for (char value : syllable.toLowerCase(Locale.ROOT).toCharArray()) {
            if (value == 'ü') {
                builder.append('v');
                continue;
            }
            boolean replaced = false;
            for (int index = 0; index < MARKED.length; index++) {
                if (MARKED[index].indexOf(value) >= 0) {
                    builder.append(BASE.charAt(index));
                    replaced = true;
                    break;
                }
            }
            if (!replaced) builder.append(value);
        }
        return builder.toString();
    }

    static boolean isLetter(String label) {
        // True for one character that normalizes to a-z, so é counts as a letter.
        return label.length() == 1 && normalize(label).matches("[a-z]");
    }

    /**
     * Keys other than the five vowels and v offer no marked forms.
     */
    static String options(String letter) {
        return switch (letter) {
            case "a" -> "aāáǎà";
            case "e" -> "eēéěè";
            case "i" -> "iīíǐì";
            case "o" -> "oōóǒò";
            case "u" -> "uūúǔùüǖǘǚǜ";
            case "v" -> "üǖǘǚǜ";
            default -> "";
        };
    }

    private static boolean matches(PinyinEngine engine, String marked,
            String normalized, int[] codePoints, int pinyinStart, int characterIndex) {
        // Succeeds only when the characters and the pinyin run out together.
        if (characterIndex == codePoints.length) return pinyinStart == normalized.length();
        if (pinyinStart >= normalized.length()) return false;
        // Tries the longest slice of up to six letters first and falls back to shorter ones.
        for (int end = Math.min(normalized.length(), pinyinStart + 6);
                end > pinyinStart; end--) {
            String spelling = normalized.substring(pinyinStart, end);
            // Match whole syllables so the marks within one syllable are
            // checked together against that character's reading.
            List<String> variants = engine.zhuyinIndex().get(ZhuyinInput.spelling(spelling));
            if (variants == null || !variants.contains(spelling)) continue;
            int tone = 0;
            boolean consistent = true;
            // marked is read at the same positions as normalized, clipped to marked's length.
            for (int index = pinyinStart;
                    index < Math.min(end, marked.length()); index++) {
                int observed = tone(marked.charAt(index));
                if (observed > 0) {
                    // Two different marks within one syllable, as in hǎó, reject that split.
                    if (tone > 0 && tone != observed) consistent = false;
                    tone = observed;
                }
            }
            if (consistent
                    && (tone == 0 || engine.hasTone(codePoints[characterIndex], spelling, tone))
                    && matches(engine, marked, normalized, codePoints,
                            end, characterIndex + 1)) return true;
        }
        return false;
    }

    // Converts the unmarked input and keeps the candidates whose readings
    // agree with the typed tone marks.
    static List<PinyinEngine.Candidate> candidates(PinyinEngine engine, boolean conservative) {
        String marked = engine.composing.toString();
        // Conversion runs on plain, which holds the text with marks removed.
        PinyinEngine plain = engine.snapshot();
        plain.clear();
        plain.composing.append(normalize(marked));
        List<PinyinEngine.Candidate> result = new ArrayList<>();
        for (var candidate :
                conservative ? plain.shortCandidates(false) : plain.candidates(false)) {
            // consumed is clipped to the length of marked before the prefix is taken.
            int consumed = Math.min(marked.length(), candidate.consumed);
            String prefix = marked.substring(0, consumed);
            // Candidates whose prefix has no marks pass unchecked; marked candidates must match
            // from the first character, and the marked prefix is kept on the new candidate.
            if (!marked(prefix) || matches(engine, prefix, candidate.pinyin,
                    candidate.text.codePoints().toArray(), 0, 0)) {
                result.add(new PinyinEngine.Candidate(
                        candidate.pinyin, candidate.text, candidate.weight,
                        consumed, prefix));
            }
        }
        return result;
    }

    static boolean marked(String pinyin) {
        return !normalize(pinyin).equals(pinyin);
    }
}
