/*
 * Turns typed Zhuyin symbols into candidates from a pinyin engine. `spelling` maps a pinyin
 * syllable to its Zhuyin form, and `index` groups syllables by that form. `parse` splits the
 * composing Zhuyin into syllables, each with an optional tone mark. `candidates` feeds each split
 * to a pinyin-only copy of the engine as plain pinyin, keeps results whose characters match the
 * typed tones, then removes duplicates and ranks them. `FINALS` is filled by the static block and
 * read by `spelling`.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ZhuyinInput {
    final static String[] ROWS = {
            "ㄅㄉˇˋㄓˊ˙ㄚㄞㄢㄦ",
            "ㄆㄊㄍㄐㄔㄗㄧㄛㄟㄣㄥ",
            "ㄇㄋㄎㄑㄕㄘㄨㄜㄠㄤ",
            "ㄈㄌㄏㄒㄖㄙㄩㄝㄡ"
    };

    /**
     * Parallel to `SYMBOLS` by index. The two-letter initials come first so "zh" matches before
     * "z".
     */
    private static final String[] INITIALS = {
            "zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l", "g", "k",
            "h", "j", "q", "x", "r", "z", "c", "s"
    };
    private static final String[] SYMBOLS = {
            "ㄓ", "ㄔ", "ㄕ", "ㄅ", "ㄆ", "ㄇ", "ㄈ", "ㄉ", "ㄊ", "ㄋ", "ㄌ",
            "ㄍ", "ㄎ", "ㄏ", "ㄐ", "ㄑ", "ㄒ", "ㄖ", "ㄗ", "ㄘ", "ㄙ"
    };
    private static final Map<String, String> FINALS = new HashMap<>();

    /**
     * True for one character from ㄅ to ㄩ or one of the five tone marks.
     */
    static boolean isKey(String text) {
        return text.length() == 1 && (text.charAt(0) >= 'ㄅ' && text.charAt(0) <= 'ㄩ'
                || "ˉˊˇˋ˙".contains(text));
    }

    /**
     * Maps ˉ ˊ ˇ ˋ ˙ to tones 1 through 5 and any other character to 0.
     */
    static int tone(char key) {
        return "ˉˊˇˋ˙".indexOf(key) + 1;
    }

    /**
     * Rewrites y/w spellings, strips the initial, then looks up the final. Example: "xue" takes
     * initial x (ㄒ), leaving "ue", which becomes "ve" after j/q/x, giving "ㄒㄩㄝ". "shi" gives just
     * "ㄕ". A final with no table entry gives "".
     */
    static String spelling(String pinyin) {
        if (pinyin.equals("yo")) return "ㄧㄛ";
        if (pinyin.equals("yi")) pinyin = "i";
        else if (pinyin.equals("yin")) pinyin = "in";
        else if (pinyin.equals("ying")) pinyin = "ing";
        else if (pinyin.startsWith("yu")) pinyin = "v" + pinyin.substring(2);
        else if (pinyin.startsWith("y")) pinyin = "i" + pinyin.substring(1);
        else if (pinyin.equals("wu")) pinyin = "u";
        else if (pinyin.startsWith("w")) pinyin = "u" + pinyin.substring(1);

        // Bare "ng" is looked up as the final "eng".
        if (pinyin.equals("ng")) pinyin = "eng";
        String initial = "";
        String symbol = "";
        for (int index = 0; index < INITIALS.length; index++) {
            if (pinyin.startsWith(INITIALS[index])) {
                initial = INITIALS[index];
                symbol = SYMBOLS[index];
                pinyin = pinyin.substring(initial.length());
                break;
            }
        }
        // After j, q or x, a written u is ü, stored here as "v".
        if ((initial.equals("j") || initial.equals("q") || initial.equals("x")) && pinyin.startsWith("u")) {
            pinyin = "v" + pinyin.substring(1);
        }
        // For zhi, chi, shi, ri, zi, ci and si, the Zhuyin spelling is the initial alone.
        if (pinyin.equals("i")
                && (initial.equals("zh") || initial.equals("ch") || initial.equals("sh")
                || initial.equals("r") || initial.equals("z") || initial.equals("c") || initial.equals("s"))) {
            return symbol;
        }
        // Expands the contracted finals back to the forms `FINALS` uses as keys.
        if (pinyin.equals("iou")) pinyin = "iu";
        if (pinyin.equals("uei")) pinyin = "ui";
        if (pinyin.equals("uen")) pinyin = "un";
        String finalSymbol = FINALS.get(pinyin);
        return finalSymbol == null ? "" : symbol + finalSymbol;
    }

    /**
     * Maps each Zhuyin spelling to the sorted pinyin that share it; words with no spelling are
     * dropped. Several pinyin can share one key, such as "weng" and bare "ong", which both give
     * ㄨㄥ.
     */
    static Map<String, List<String>> index(Iterable<String> words) {
        Map<String, List<String>> index = new HashMap<>();
        for (String word : words) {
            String key = spelling(word);
            if (!key.isEmpty()) {
                index.computeIfAbsent(key, ignored -> new ArrayList<>()).add(word);
            }
        }
        for (List<String> values : index.values()) {
            values.sort(String::compareTo);
        }
        return index;
    }

    /**
     * Depth-first search that adds each full split of `symbols` to `result`. It stops at 32 splits
     * or when the thread is interrupted. `current` holds the segments on the path so far, and each
     * segment is removed again after its recursive call returns.
     */
    private static void parse(String symbols, int position, Map<String, List<String>> index,
                              List<Segment> current, List<List<Segment>> result) {
        if (result.size() >= 32 || Thread.currentThread().isInterrupted()) return;
        if (position == symbols.length()) {
            result.add(new ArrayList<>(current));
            return;
        }
        char first = symbols.charAt(position);
        // A leading ˙ gives this syllable the neutral tone and is skipped before matching.
        int start = first == '˙' ? position + 1 : position;
        int first_tone = first == '˙' ? 5 : 0;
        if (start == symbols.length()) return;
        // A spelling is at most three symbols long, as in ㄓㄨㄤ. Longer matches are tried first, so
        // splits with longer syllables come first.
        int maximumLength = Math.min(symbols.length(), start + 3);
        for (int end = maximumLength; end > start; end--) {
            String spelling = symbols.substring(start, end);
            int tone = first_tone;
            int nextPosition = end;
            // A following non-neutral tone mark belongs to this syllable and is consumed with it.
            if (end < symbols.length() && tone(symbols.charAt(end)) > 0 && symbols.charAt(end) != '˙') {
                tone = tone(symbols.charAt(end));
                nextPosition = end + 1;
            } else if (end < symbols.length() && symbols.charAt(end) == '˙') {
                // A trailing neutral-tone mark belongs to this syllable; otherwise it starts the next one.
                if (end + 1 == symbols.length()) {
                    nextPosition = end + 1;
                    tone = 5;
                }
            }
            List<String> spellings = index.get(spelling);
            if (spellings == null) continue;
            for (String value : spellings) {
                current.add(new Segment(value, nextPosition, tone));
                parse(symbols, nextPosition, index, current, result);
                current.remove(current.size() - 1);
            }
        }
        // Prefix completion runs only if no split has been found anywhere yet and this syllable
        // had no leading ˙.
        if (!result.isEmpty() || first_tone != 0) return;

        String partial = symbols.substring(start);
        // A partial syllable containing a tone mark is not completed.
        if (partial.chars().anyMatch(key -> tone((char) key) > 0)) return;
        List<String> spellings = new ArrayList<>(index.keySet());
        spellings.sort(String::compareTo);
        for (String spelling : spellings) {
            // Each key strictly longer than the partial and starting with it adds one finished
            // split, ending at the input's end with no tone.
            if (spelling.startsWith(partial) && !spelling.equals(partial)) {
                for (String value : index.get(spelling)) {
                    current.add(new Segment(value, symbols.length(), 0));
                    result.add(new ArrayList<>(current));
                    current.remove(current.size() - 1);
                    if (result.size() >= 32) return;
                }
            }
        }
    }

    /**
     * Returns nothing for empty input or input over 128 symbols. Each split's pinyin is joined
     * without separators in a snapshot engine with Zhuyin input and pinyin correction turned off.
     */
    static List<PinyinEngine.Candidate> candidates(PinyinEngine engine, boolean simplified) {
        String symbols = engine.composing.toString();
        if (symbols.isEmpty() || symbols.length() > 128) return new ArrayList<>();
        List<List<Segment>> segmentations = new ArrayList<>();
        parse(symbols, 0, engine.zhuyinIndex(), new ArrayList<>(), segmentations);
        List<PinyinEngine.Candidate> output = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        PinyinEngine shadow = engine.snapshot();
        shadow.setZhuyin(false);
        shadow.setPinyinCorrection(false);
        for (List<Segment> segmentation : segmentations) {
            if (Thread.currentThread().isInterrupted()) break;
            shadow.clear();
            for (Segment segment : segmentation) shadow.composing.append(segment.pinyin);
            List<PinyinEngine.Candidate> source = simplified
                    ? shadow.shortCandidates(false)
                    : shadow.candidates(false);
            for (PinyinEngine.Candidate candidate : source) {
                // Walks segments while their total pinyin length fits in `candidate.consumed`.
                // Each segment's tone is checked against the code point at the same position, and
                // `zhuyinLength` ends as the Zhuyin end of the last covered segment. Example: for
                // "ㄋㄧˇㄏㄠˇ", split as ni(end 3) and hao(end 6), a two-letter match covers only "ni"
                // and gives a length of 3.
                int[] codePoints = candidate.text.codePoints().toArray();
                int cumulative = 0;
                int index = 0;
                int zhuyinLength = 0;
                boolean valid = true;
                for (Segment segment : segmentation) {
                    cumulative += segment.pinyin.length();
                    if (cumulative > candidate.consumed) break;
                    zhuyinLength = segment.end;
                    if (segment.tone > 0 && (index >= codePoints.length
                            || !engine.hasTone(codePoints[index], segment.pinyin, segment.tone))) {
                        valid = false;
                    }
                    index++;
                }
                // Skips a candidate that covers no whole segment or fails a tone check, and any
                // repeat of the same text over the same Zhuyin length.
                if (zhuyinLength == 0 || !valid || !seen.add(candidate.text + ":" + zhuyinLength)) continue;
                // The new candidate's consumed length counts Zhuyin symbols, and it carries the
                // Zhuyin prefix it covers.
                output.add(new PinyinEngine.Candidate(
                        candidate.pinyin, candidate.text, candidate.weight,
                        zhuyinLength, symbols.substring(0, zhuyinLength)));
            }
        }
        // Longest coverage first, then higher weight.
        output.sort(Comparator.comparingInt((PinyinEngine.Candidate candidate) -> candidate.consumed)
                .reversed()
                .thenComparing(Comparator.comparingInt((PinyinEngine.Candidate candidate) -> candidate.weight)
                        .reversed()));
        // Keeps at most 64 candidates for short results and 48 otherwise.
        return new ArrayList<>(output.subList(0, Math.min(simplified ? 64 : 48, output.size())));
    }

    static {
        // Keys are finals after `spelling` has rewritten them. "ue" and "ve" both give ㄩㄝ, so
        // "lue" becomes ㄌㄩㄝ.
        FINALS.put("a", "ㄚ");
        FINALS.put("o", "ㄛ");
        FINALS.put("e", "ㄜ");
        FINALS.put("ai", "ㄞ");
        FINALS.put("ei", "ㄟ");
        FINALS.put("ao", "ㄠ");
        FINALS.put("ou", "ㄡ");
        FINALS.put("an", "ㄢ");
        FINALS.put("en", "ㄣ");
        FINALS.put("ang", "ㄤ");
        FINALS.put("eng", "ㄥ");
        FINALS.put("er", "ㄦ");
        FINALS.put("i", "ㄧ");
        FINALS.put("ia", "ㄧㄚ");
        FINALS.put("ie", "ㄧㄝ");
        FINALS.put("iao", "ㄧㄠ");
        FINALS.put("iu", "ㄧㄡ");
        FINALS.put("ian", "ㄧㄢ");
        FINALS.put("in", "ㄧㄣ");
        FINALS.put("iang", "ㄧㄤ");
        FINALS.put("ing", "ㄧㄥ");
        // "iong" is written with ㄩ, so "jiong" becomes ㄐㄩㄥ.
        FINALS.put("iong", "ㄩㄥ");
        FINALS.put("u", "ㄨ");
        FINALS.put("ua", "ㄨㄚ");
        FINALS.put("uo", "ㄨㄛ");
        FINALS.put("uai", "ㄨㄞ");
        FINALS.put("ui", "ㄨㄟ");
        FINALS.put("uan", "ㄨㄢ");
        FINALS.put("un", "ㄨㄣ");
        FINALS.put("uang", "ㄨㄤ");
        FINALS.put("ong", "ㄨㄥ");
        FINALS.put("v", "ㄩ");
        FINALS.put("ve", "ㄩㄝ");
        FINALS.put("van", "ㄩㄢ");
        FINALS.put("vn", "ㄩㄣ");
        FINALS.put("ue", "ㄩㄝ");
        FINALS.put("ueng", "ㄨㄥ");
    }

    /**
     * One syllable of a split. `end` is the index in the Zhuyin input just past the syllable and
     * any tone mark it took. `tone` is 0 for none, otherwise 1 to 5.
     */
    private static final class Segment {
        final String pinyin;
        final int end;
        final int tone;

        Segment(String pinyin, int end, int tone) {
            this.pinyin = pinyin;
            this.end = end;
            this.tone = tone;
        }
    }
}
