/*
 * Holds the static symbol tables for the main symbol panel, the numeric panel, the key rows and
 * the quick strips, together with the lookups over them. widthOptions and symbolDefault map one
 * symbol to its alternatives or its replacement, and both depend on the english flag. widthHint
 * picks one of two markers for certain symbols. punctuationSequence merges PUNCTUATION_QUICK ahead
 * of PANEL into one de-duplicated list that is built once and cached. punctuationStrip and
 * panelRows both read that cached list, and panelRows filters it and cuts it into rows of six. The
 * only mutable state is that cached list, which is guarded by the class lock.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Symbol data for the symbol layouts and candidate strips. */
final class SymbolData {
    /**
     * One panel entry: the text it inserts and whether it counts as half-width. The same instances
     * are shared by the tables and the cached sequence, and their final fields cannot change after
     * construction.
     */
    static final class Symbol {
        final String text;
        final boolean halfWidth;
        Symbol(String text, boolean halfWidth) {
            this.text = text;
            this.halfWidth = halfWidth;
        }
    }

    private static Symbol full(String text) {
        return new Symbol(text, false);
    }

    private static Symbol half(String text) {
        return new Symbol(text, true);
    }

    /**
     * The row lengths here do not set the shown layout, because punctuationSequence flattens the
     * rows and panelRows regroups them by six; that is why the eighth row can hold eight entries.
     */
    static final Symbol[][] PANEL = {
            {full("\u3002"), full("\uff1f"), full("\uff01"), full("\u2026\u2026"), full("\uff5e"), half("#")},
            {full("\uff1a"), full("\u3001"), full("\u201c\u201d"), full("\u3003"), full("\uff08\uff09"), half("-")},
            {full("\u2014\u2014"), full("\uff1b"), half("@"), half("*"), half("_"), half("~")},
            {half("%"), half("&"), full("\u00b7"), full("\u2022"), half("/"), half("\\")},
            {full("\u300a\u300b"), full("\u3008\u3009"), full("\u300c\u300d"), full("\u300e\u300f"), full("\u3014\u3015"), full("\u3010\u3011")},
            {full("\uff3b\uff3d"), half("[]"), full("\uff5b\uff5d"), half("{}"), half("()"), full("<>")},
            {half("+"), full("\u2212"), full("\u00d7"), full("\u00f7"), half("="), full("^")},
            {half("\u00a5"), half("$"), half("\u00a3"), full("\u20ac"), full("\u2103"), full("\u2109"), half("\u00bf"), half("\u00a1")},
            {full("\uff0c"), full("\uff0e"), half(":"), half(";"), half("?"), half("!")},
            {full("\uff5c"), half("|"), full("\u2190"), full("\u2191"), full("\u2192"), full("\u2193")},
            {full("\""), full("'"), full("\u2026"), full("\uffe5"), full("\uff04"), full("\uffe1")},
            {full("\uff0b"), full("\uff0d"), full("\uff0f"), full("\uff3c"), full("\uff1d"), full("\u00b0")},
            {full("\uff0a"), full("\uff03"), full("\uff20"), full("\uff05"), full("\uff06"), full("\uff3f")}
    };

    static final String[] NUMERIC_CANDIDATES = {"\uff0c", "\u3002", "\uff1f", "\uff01", "\u3001", "\u2026\u2026"};
    /**
     * Lists the same 21 texts as NUMERIC_PANEL, in the same order, as plain strings without width
     * flags.
     */
    static final String[] NUMERIC_QUICK = {".", ";", "-", "/", "%", "\u00a5", "$", "@", "#", "^", "+", "\u2212",
            "\u00d7", "\u00f7", "=", "()", "\u00b0", "\u2103", "\u2109", "\u00a3", "\u20ac"};
    /**
     * Holds 21 entries in rows of 6, 6, 6 and 3. panelRows flattens and regroups them by six, so
     * when nothing is filtered out the rows come back unchanged.
     */
    static final Symbol[][] NUMERIC_PANEL = {
            {half("."), half(";"), half("-"), half("/"), half("%"), half("\u00a5")},
            {half("$"), half("@"), half("#"), full("^"), half("+"), full("\u2212")},
            {full("\u00d7"), full("\u00f7"), half("="), half("()"), full("\u00b0"), full("\u2103")},
            {full("\u2109"), half("\u00a3"), full("\u20ac")}
    };
    static final String[][] NUMBERS = {
            {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
            {"-", "/", ":", ";", "(", ")", "\u00a5", "@", "\u201c", "\u201d"},
            {"#+=", "\u3002", "\uff0c", "\u3001", "?", "!", ".", "\u232b"}
    };
    /**
     * Same shape as NUMBERS: ten, ten and eight labels. "123" contains digits and "^^" is excluded
     * by name, so widthOptions gives neither of them any options.
     */
    static final String[][] EXTRA = {
            {"\u3010", "\u3011", "{", "}", "#", "%", "^", "*", "+", "="},
            {"_", "\u2014", "\\", "|", "~", "\u300a", "\u300b", "$", "&", "\u00b7"},
            {"123", "\u2026", ",", "^^", "?", "!", "'", "\u232b"}
    };
    static final String[] PUNCTUATION_QUICK = {"\u3002", "\uff1f", "\uff01", "\u2026\u2026", "\uff5e", "#",
            "\uff1a", "\u3001", "\uff1b", "\uff08\uff09", "\u201c\u201d", "\u2014", "\u00b7", "\u300a\u300b",
            "\uff0c"};

    /**
     * Returns the alternatives offered for one symbol, in display order. The input is first folded
     * to a lookup key, the key picks a fixed list for the current mode, and the original symbol is
     * appended when that list lacks it, so any non-empty result contains the input.
     */
    static String[] widthOptions(String symbol, boolean english) {
        String base = symbol;
        // Empty input, anything holding a letter or digit (for example "123"), and the three
        // listed labels get no options. symbol must be non-null, since isEmpty is called on it.
        if (base.isEmpty() || base.codePoints().anyMatch(Character::isLetterOrDigit)
                || base.equals("\u232b") || base.equals("#+=") || base.equals("^^")) return new String[0];
        // Fold a full-width ASCII variant onto its half-width form
        if (base.length() == 1 && base.charAt(0) >= 0xFF01 && base.charAt(0) <= 0xFF5E) {
            base = String.valueOf((char) (base.charAt(0) - 0xFEE0));
        }
        String[] out;
        switch (base) {
            case "?":
                out = english ? new String[]{"?", "\u00bf"} : new String[]{"\uff1f", "?", "\u00bf"};
                break;
            case "!":
                out = english ? new String[]{"!", "\u00a1"} : new String[]{"\uff01", "!", "\u00a1"};
                break;
            case "(":
                out = english ? new String[]{"("} : new String[]{"\uff08", "("};
                break;
            case ")":
                out = english ? new String[]{")"} : new String[]{"\uff09", ")"};
                break;
            case "<":
                out = english ? new String[]{symbol} : new String[]{"\u300a", "\u3008", "\uff1c", "<", "\u00ab"};
                break;
            case ">":
                out = english ? new String[]{symbol} : new String[]{"\u00bb", ">", "\uff1e", "\u3009", "\u300b"};
                break;
            case "\u00ab":
            case "\u300a":
                out = english ? new String[]{symbol} : new String[]{"\u300a", "\u3008", "\uff1c", "<", "\u00ab"};
                break;
            case "\u00bb":
            case "\u300b":
                out = english ? new String[]{symbol} : new String[]{"\u00bb", ">", "\uff1e", "\u3009", "\u300b"};
                break;
            case "[":
                out = english ? new String[]{"["} : new String[]{"\u3014", "[", "\uff3b", "\u3010"};
                break;
            case "\u3010":
                out = english ? new String[]{"["} : new String[]{"\u3014", "[", "\uff3b", "\u3010"};
                break;
            case "]":
                out = english ? new String[]{"]"} : new String[]{"\u3011", "\uff3d", "]", "\u3015"};
                break;
            case "\u3011":
                out = english ? new String[]{"]"} : new String[]{"\u3011", "\uff3d", "]", "\u3015"};
                break;
            case "{":
                out = english ? new String[]{"{"} : new String[]{"\uff5b", "{"};
                break;
            case "}":
                out = english ? new String[]{"}"} : new String[]{"}", "\uff5d"};
                break;
            case ",":
                out = english ? new String[]{","} : new String[]{"\uff0c", ","};
                break;
            case "\uff0c":
                out = english ? new String[]{","} : new String[]{"\uff0c", ","};
                break;
            case ":":
                out = english ? new String[]{":"} : new String[]{"\uff1a", ":"};
                break;
            case "\uff1a":
                out = english ? new String[]{":"} : new String[]{"\uff1a", ":"};
                break;
            case ";":
                out = english ? new String[]{";"} : new String[]{"\uff1b", ";"};
                break;
            case "\uff1b":
                out = english ? new String[]{";"} : new String[]{"\uff1b", ";"};
                break;
            case "\"":
                // For the ASCII quote the non-english list is the quote alone, while english gets
                // seven quote forms.
                out = english ? new String[]{"\u00ab", "\u00bb", "\u201e", "\u201c", "\u201d", "\uff02", "\""}
                          : new String[]{"\""};
                break;
            case "\u201c":
                out = english ? new String[]{"\u00ab", "\u00bb", "\u201e", "\u201c", "\u201d", "\uff02", "\""}
                          : new String[]{"\u300e", "\u300c", "\u301d", "\uff02", "\u201c"};
                break;
            case "\u201d":
                out = english ? new String[]{"\u00ab", "\u00bb", "\u201e", "\u201c", "\u201d", "\uff02", "\""}
                          : new String[]{"\u300f", "\u300d", "\u301e", "\u2019", "\uff02", "\u201d"};
                break;
            case "'":
                out = english ? new String[]{"`", "\u2018", "\u2019", "'"} : new String[]{"'"};
                break;
            case ".":
                out = english ? new String[]{"\u2026", "."} : new String[]{"\u2026", "\uff0e", "."};
                break;
            case "/":
                out = english ? new String[]{"\\", "/"} : new String[]{"\\", "\uff0f", "/"};
                break;
            case "\\":
                out = english ? new String[]{"\\"} : new String[]{"\uff3c", "\\"};
                break;
            case "-":
                out = english ? new String[]{"\u2013", "\u2014", "\u2022", "-"}
                          : new String[]{"\u2022", "\u2013", "\u2014", "\uff0d", "-"};
                break;
            case "+":
                out = english ? new String[]{"+"} : new String[]{"\uff0b", "+"};
                break;
            case "\u00a5":
                out = english ? new String[]{"\u00a5"}
                          : new String[]{"\u20bd", "\u20a9", "\u00a3", "\u20ac", "$", "\u00a5", "\uffe5", "\uff04"};
                break;
            case "$":
                out = english ? new String[]{"\u00a2", "\u20bd", "\u20a9", "\u00a5", "\u00a3", "\u20ac", "$"}
                          : new String[]{"$"};
                break;
            case "@":
                out = english ? new String[]{"@"} : new String[]{"\uff20", "@"};
                break;
            case "#":
                out = english ? new String[]{"#"} : new String[]{"\uff03", "#"};
                break;
            case "%":
                out = english ? new String[]{"%"} : new String[]{"\u2030", "\uff05", "%"};
                break;
            case "&":
                out = english ? new String[]{"\u00a7", "&"} : new String[]{"\u00a7", "\uff06", "&"};
                break;
            case "*":
                out = english ? new String[]{"*"} : new String[]{"\uff0a", "*"};
                break;
            case "=":
                out = english ? new String[]{"="} : new String[]{"\u2248", "\u2260", "\uff1d", "="};
                break;
            case "^":
                out = english ? new String[]{"^"} : new String[]{"\uff3e", "^"};
                break;
            case "_":
                out = english ? new String[]{"_"} : new String[]{"_", "\uff3f"};
                break;
            case "~":
                out = english ? new String[]{"~"} : new String[]{"\uff5e", "~"};
                break;
            case "\u00b7":
                out = english ? new String[]{"\u00b7"}
                          : new String[]{"\u00b0", "\u2022", "\u30fb", "\u00b7"};
                break;
            case "\u3002":
                out = english ? new String[]{"\u2026", "."}
                          : new String[]{"\u2026", "\u2026\u2026", "\u3002"};
                break;
            case "\u2014":
                out = english ? new String[]{"\u2014"} : new String[]{"\u2014", "-"};
                break;
            case "\u2026":
                out = english ? new String[]{"\u2026"} : new String[]{"...", "\u2026"};
                break;
            case "\u3001":
                // This case ignores english.
                out = new String[]{"\u3001"};
                break;
            default:
                return new String[]{symbol};
        }
        if (!Arrays.asList(out).contains(symbol)) {
            String[] padded = Arrays.copyOf(out, out.length + 1);
            padded[out.length] = symbol;
            return padded;
        }
        return out;
    }

    /**
     * Returns "" whenever english is set, and "" for any symbol not listed. The listed full-width
     * forms get one marker and the listed ASCII forms get the other.
     */
    static String widthHint(String symbol, boolean english) {
        if (english) return "";
        switch (symbol) {
            case "\u30fb":
            case "\uff0b":
            case "\uff0d":
            case "\uff0a":
            case "\uff0f":
            case "\uff3c":
            case "\uff1d":
            case "\uff20":
            case "\uff03":
            case "\uff05":
            case "\uff06":
            case "\uff3f":
            case "\uff3e":
            case "\uffe5":
            case "\uff5e":
                return "\u5168";
            case "!":
            case "?":
            case ",":
            case ":":
            case ";":
            case "(":
            case ")":
            case "{":
            case "}":
                return "\u534a";
            default:
                return "";
        }
    }

    /**
     * Without english, only ASCII "?" and "!" change. With english, the listed inputs map as shown, and
     * any other symbol comes back unchanged.
     */
    static String symbolDefault(String symbol, boolean english) {
        if (!english) {
            if (symbol.equals("?")) return "\uff1f";
            if (symbol.equals("!")) return "\uff01";
            return symbol;
        }
        if (symbol.equals("\u00a5")) return "$";
        if (symbol.equals("@")) return "&";
        if (symbol.equals("\u201c")) return "@";
        if (symbol.equals("\u201d")) return "\"";
        if (symbol.equals("\u3002")) return ".";
        if (symbol.equals("\uff0c")) return ",";
        if (symbol.equals(".")) return "'";
        if (symbol.equals("\uff1f")) return "?";
        if (symbol.equals("\uff01")) return "!";
        return symbol;
    }

    /** Full punctuation keyboard order: common punctuation first, then all panel punctuation. */
    private static List<Symbol> punctuationSequence;
    /**
     * Built on the first call and cached. Because the method is synchronized, concurrent first
     * calls build the list once, and every later call returns the same unmodifiable list.
     */
    static synchronized List<Symbol> punctuationSequence() {
        if (punctuationSequence != null) return punctuationSequence;
        // Keyed by text in insertion order; putIfAbsent keeps the first Symbol when a text repeats
        // across rows.
        Map<String, Symbol> panel = new LinkedHashMap<>();
        for (Symbol[] row : PANEL) for (Symbol s : row) panel.putIfAbsent(s.text, s);
        LinkedHashMap<String, Symbol> ordered = new LinkedHashMap<>();
        for (String text : PUNCTUATION_QUICK) {
            // A quick entry reuses the panel's Symbol, so it keeps that entry's width flag; for
            // example, "#" stays half-width. Texts not on the panel become full-width, and a
            // repeated quick text is kept only once.
            ordered.putIfAbsent(text, panel.containsKey(text) ? panel.get(text) : full(text));
        }
        // The remaining panel symbols follow in row order. Those already placed by the quick list
        // are skipped, so each text appears once.
        for (Symbol s : panel.values()) ordered.putIfAbsent(s.text, s);
        return punctuationSequence = Collections.unmodifiableList(new ArrayList<>(ordered.values()));
    }

    /**
     * Allocates a fresh array of the texts on every call, in punctuationSequence order, so callers
     * can modify it without touching the cache.
     */
    static String[] punctuationStrip() {
        List<Symbol> source = punctuationSequence();
        String[] out = new String[source.size()];
        for (int i = 0; i < out.length; i++) out[i] = source.get(i).text;
        return out;
    }

    /**
     * casual must be non-null, and its texts are dropped before chunking. When numeric is set the
     * source is NUMERIC_PANEL; otherwise it is the cached punctuation sequence.
     */
    static List<Symbol[]> panelRows(boolean numeric, Set<String> casual) {
        List<Symbol> source = new ArrayList<>();
        if (numeric) {
            for (Symbol[] row : NUMERIC_PANEL) for (Symbol s : row) if (!casual.contains(s.text)) source.add(s);
        } else {
            for (Symbol s : punctuationSequence()) if (!casual.contains(s.text)) source.add(s);
        }
        List<Symbol[]> rows = new ArrayList<>();
        // Rows of six, with a shorter last row. For example, 21 numeric symbols with two excluded
        // leave 19, giving rows of 6, 6, 6 and 1. An empty source gives an empty list.
        for (int i = 0; i < source.size(); i += 6) {
            // toArray copies each subList view into its own array, so the returned rows do not
            // depend on source.
            rows.add(source.subList(i, Math.min(i + 6, source.size())).toArray(new Symbol[0]));
        }
        return rows;
    }

    /**
     * True only for an exact match with one of the listed paired strings; a single bracket such as
     * "(" returns false. The list is rebuilt on every call.
     */
    static boolean isPair(String symbol) {
        return Arrays.asList("\uff08\uff09", "()", "\uff3b\uff3d", "[]", "\uff5b\uff5d", "{}", "<>",
                "\uff1c\uff1e", "\u300a\u300b", "\u3008\u3009", "\u300c\u300d", "\u300e\u300f",
                "\u3014\u3015", "\u3010\u3011", "\u201c\u201d", "\u2018\u2019", "\"\"", "''").contains(symbol);
    }
    private SymbolData() {}
}
