/*
 * Detects when a commit replaces text the user just deleted from the previous commit, and adds
 * static checks for nine-key candidates. The tracker keeps the span of the last commit. A deletion
 * at its end, or inside it once deletion has begun, marks it deleted. Any other deletion, a
 * selection that is not a collapsed cursor in that place, or more than 30 seconds since the
 * commit, resets it.
 */
package com.soldalia.ime;

final class InputQuality {
    private static final long WINDOW_MS = 30_000L;
    private int start = -1;
    private int end = -1;
    private boolean deleted;
    private long lastCommitAt;

    static int leadingHan(String text) {
        if (text == null || text.isEmpty()) return -1;
        int codepoint = text.codePointAt(0);
        // Only the first code point is checked, so "中a" gives the code point of 中 and "a中" gives
        // -1.
        return Character.UnicodeScript.of(codepoint) == Character.UnicodeScript.HAN
                ? codepoint : -1;
    }

    // Returns the space-separated pinyin of an all-Han candidate that fully covers the
    // nine-key digits, or "" when it doesn't match.
    static String nineReading(PinyinEngine.Candidate candidate, String digits) {
        if (candidate == null || digits.isEmpty() || candidate.consumed != digits.length()
                || candidate.corrected) {
            return "";
        }
        // A null nativeOwner selects pinyin, otherwise nativeSpelling is the reading.
        String reading = candidate.nativeOwner == null ? candidate.pinyin : candidate.nativeSpelling;
        if (reading == null || reading.isEmpty()) {
            return "";
        }
        // Spaces and apostrophes both separate syllables, so "ni'hao" gives two syllables, which
        // must equal the candidate's code point count.
        String[] syllables = reading.trim().split("[\\s']+");
        int glyphs = candidate.text.codePointCount(0, candidate.text.length());
        if (syllables.length != glyphs || !candidate.text.codePoints()
                .allMatch(ch -> Character.UnicodeScript.of(ch)
                        == Character.UnicodeScript.HAN)) {
            return "";
        }
        StringBuilder normalized = new StringBuilder();
        for (String syllable : syllables) {
            // A leading apostrophe survives trim and splits into an empty first element, which
            // rejects the reading.
            if (syllable.isEmpty()) return "";
            for (int index = 0; index < syllable.length(); index++) {
                char value = syllable.charAt(index);
                if (value < 'a' || value > 'z') return "";
            }
            if (normalized.length() > 0) normalized.append(' ');
            normalized.append(syllable);
        }
        return RimeSession.State.matchesNineSpelling(digits, normalized.toString())
                ? normalized.toString() : "";
    }

    static String nineDigits(CharSequence sequence) {
        StringBuilder digits = new StringBuilder(sequence.length());
        for (int index = 0; index < sequence.length(); index++) {
            char value = sequence.charAt(index);
            // Apostrophes are dropped, and any character that does not end up as a digit 2 to 9
            // makes the whole result "".
            if (value == '\'') continue;
            if (value >= 'a' && value <= 'z') value = PinyinEngine.digitOf(value);
            if (value < '2' || value > '9') return "";
            digits.append(value);
        }
        return digits.toString();
    }

    // Records a commit; returns true when it lands inside recently deleted committed text.
    boolean committed(int commitStart, int length, long now) {
        // The new commit counts as a replacement only if it starts in the half-open old span
        // [start, end).
        boolean replacement = deleted && recent(now)
                && commitStart >= start && commitStart < end;
        start = commitStart;
        // A negative commitStart leaves start below zero, so recent stays false until the next
        // valid commit.
        end = commitStart < 0 ? -1 : commitStart + length;
        deleted = false;
        lastCommitAt = now;
        return replacement;
    }

    void deleted(int cursor, long now) {
        // After a commit at 10 of length 3, end is 13. A delete at cursor 13 marks deleted, a
        // later one at 12 is kept, and one at 10 resets.
        if (!recent(now) || cursor != end && !(deleted && cursor > start && cursor < end)) {
            reset();
            return;
        }
        deleted = true;
    }

    void selection(int selectionStart, int selectionEnd, long now) {
        if (!recent(now) || selectionStart != selectionEnd || selectionStart != end
                && !(deleted && selectionStart >= start && selectionStart < end)) {
            reset();
        }
    }

    void reset() {
        start = -1;
        end = -1;
        deleted = false;
    }

    private boolean recent(long now) {
        return start >= 0 && now - lastCommitAt <= WINDOW_MS;
    }
}
