/*
 * Helpers for English typing: restoring apostrophes in contractions while keeping the typed case,
 * recasing dictionary words, deciding whether the text before the cursor ends a sentence, and
 * tracking one-shot and locked Shift. contraction consults every pair, while autoContraction only
 * consults the unambiguous AUTO pairs.
 */
package com.soldalia.ime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** 英文输入助手：缩写补撇号、大小写恢复、句首判断和 Shift 状态。 */
final class EnglishInput {
    // 可自动替换的缩写：无撇号形式 → 带撇号形式。
    private static final String[] AUTO = {
            "im","I'm","ive","I've","id","I'd","dont","don't","doesnt","doesn't",
            "didnt","didn't","cant","can't","wont","won't","isnt","isn't","arent","aren't",
            "wasnt","wasn't","werent","weren't","hasnt","hasn't","havent","haven't","hadnt","hadn't",
            "couldnt","couldn't","wouldnt","wouldn't","shouldnt","shouldn't","mustnt","mustn't",
            "neednt","needn't","aint","ain't","youre","you're","youve","you've","youll","you'll",
            "youd","you'd","theyre","they're","theyve","they've","theyll","they'll","theyd","they'd",
            "weve","we've","hes","he's","hed","he'd","shes","she's","thats","that's",
            "thatll","that'll","whats","what's","wheres","where's","whos","who's","hows","how's",
            "whys","why's","heres","here's","theres","there's","itll","it'll","wouldve","would've",
            "couldve","could've","shouldve","should've","mightve","might've","mustve","must've","yall","y'all",
            "oclock","o'clock","maam","ma'am"};
    // 与普通英文单词同形的缩写，只用于 contraction，不参与自动替换。
    private static final String[] AMBIGUOUS_CONTRACTIONS = {
            "its","it's","ill","I'll","well","we'll","were","we're","wed","we'd",
            "lets","let's","hell","he'll","shell","she'll","shed","she'd"};
    /**
     * Wrapping AUTO alone keeps the AMBIGUOUS_CONTRACTIONS forms out of this map.
     */
    private static final Map<String, String> AUTO_CONTRACTIONS = pairs(new String[][]{AUTO});
    private static final Map<String, String> CONTRACTIONS = pairs(AUTO, AMBIGUOUS_CONTRACTIONS);
    /**
     * Reads each array as alternating key and value; a trailing unpaired element is ignored and a
     * later duplicate key overwrites.
     */
    private static Map<String, String> pairs(String[]... groups) {
        Map<String, String> map = new HashMap<>();
        for (String[] group : groups) {
            for (int i = 0; i + 1 < group.length; i += 2) {
                map.put(group[i], group[i + 1]);
            }
        }
        return map;
    }

    final static class ShiftState {
        boolean once;
        boolean locked;
        /**
         * Time of the last unpaired tap, or -1 when none is pending.
         */
        private long lastTap = -1;
        /**
         * A tap while locked clears everything; a second tap within windowMs locks (taps at 100
         * and 350 with a window of 300 lock); otherwise the tap is recorded and arms a one-shot
         * only outside English mode.
         */
        void tap(long now, long windowMs, boolean englishMode) {
            if (locked) {
                reset();
            } else if (lastTap >= 0 && now - lastTap <= windowMs) {
                once = false;
                locked = true;
                lastTap = -1;
            } else {
                once = !englishMode;
                lastTap = now;
            }
        }
        /**
         * Clears the one-shot and pending tap but leaves the lock on.
         */
        void consume() {
            once = false;
            lastTap = -1;
        }
        void reset() {
            consume();
            locked = false;
        }
    }

    static String contraction(String raw) { return cased(raw, CONTRACTIONS); }

    /** 只查自动替换表；全大写的 "ID" 保持不变。 */
    static String autoContraction(String raw) {
        if ("ID".equals(raw)) {
            return null;
        }
        return cased(raw, AUTO_CONTRACTIONS);
    }

    /**
     * Returns null for empty or unknown input; "DONT" gives "DON'T", "Dont" gives "Don't", "dont"
     * gives "don't".
     */
    private static String cased(String raw, Map<String, String> table) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        String mapped = table.get(raw.toLowerCase(Locale.ROOT));
        if (mapped == null) {
            return null;
        }
        if (raw.length() > 1 && raw.equals(raw.toUpperCase(Locale.ROOT))) {
            return mapped.toUpperCase(Locale.ROOT);
        }
        if (mapped.startsWith("I'")) {
            return mapped;
        }
        if (Character.isUpperCase(raw.charAt(0))) {
            return Character.toUpperCase(mapped.charAt(0)) + mapped.substring(1);
        }
        return mapped;
    }

    /** 按用户输入的大小写调整词典词。 */
    static String matchCase(String typed, String dictWord) {
        if (typed.length() > 1 && typed.equals(typed.toUpperCase(Locale.ROOT))) {
            // 两个以上字母且全大写时整词大写；单个大写字母按首字母大写处理。
            return dictWord.toUpperCase(Locale.ROOT);
        }
        // Dictionary words that already contain capitals are returned as stored.
        if (!dictWord.equals(dictWord.toLowerCase(Locale.ROOT))) {
            return dictWord;
        }
        // A capital first letter gives the word a capital and lowercases the rest, so typed "He"
        // with "hello" gives "Hello".
        if (!typed.isEmpty() && Character.isUpperCase(typed.charAt(0))) {
            return Character.toUpperCase(dictWord.charAt(0))
                    + dictWord.substring(1).toLowerCase(Locale.ROOT);
        }
        return dictWord.toLowerCase(Locale.ROOT);
    }

    /**
     * Scans backward past whitespace and closing quotes or brackets: a line break or
     * sentence-ending mark means true, any other character false, so "Hi.) " is a sentence start.
     */
    static boolean sentenceStart(CharSequence before, boolean atBufferStart) {
        if (before == null) {
            return false;
        }
        for (int i = before.length() - 1; i >= 0; --i) {
            char ch = before.charAt(i);
            if (ch == '\n' || ch == '\r') {
                return true;
            }
            if (Character.isWhitespace(ch) || "\"'’”)]}".indexOf(ch) >= 0) {
                continue;
            }
            return ".!?。！？".indexOf(ch) >= 0;
        }
        // Text made only of whitespace and closers, or empty, defers to atBufferStart.
        return atBufferStart;
    }
}
