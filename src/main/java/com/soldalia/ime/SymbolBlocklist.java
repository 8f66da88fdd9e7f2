/*
 * Drops any text that contains an entry of BLOCKED_SYMBOLS as a substring. The filters return new
 * lists in source order.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.List;

/** Filters out candidate and emoji text that contains a blocked symbol. */
final class SymbolBlocklist {
    private static final String[] BLOCKED_SYMBOLS = {
        "\uD83C\uDDF9\uD83C\uDDFC"
    };

    private SymbolBlocklist() { }

    /**
     * Null or empty text is never blocked.
     */
    static boolean blocks(String text) {
        if (text == null || text.isEmpty()) return false;
        for (String blocked : BLOCKED_SYMBOLS) {
            if (blocked != null && !blocked.isEmpty() && text.contains(blocked)) return true;
        }
        return false;
    }

    static List<PinyinEngine.Candidate> filterCandidates(List<PinyinEngine.Candidate> source) {
        ArrayList<PinyinEngine.Candidate> out = new ArrayList<>();
        for (PinyinEngine.Candidate candidate : source) {
            if (!blocks(candidate.text)) out.add(candidate);
        }
        return out;
    }

    /**
     * Only the first element of each row is tested. Null rows, empty rows and rows whose first
     * element is null are dropped as well.
     */
    static List<String[]> filterEmojis(List<String[]> source) {
        ArrayList<String[]> out = new ArrayList<>();
        for (String[] row : source) {
            if (row != null && row.length > 0 && row[0] != null && !blocks(row[0])) out.add(row);
        }
        return out;
    }
}
