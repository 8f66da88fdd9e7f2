/*
 * Builds emoji lookup tables and uses them to suggest emoji for typed pinyin and to mix emoji into
 * an existing candidate list. The constructor reads a tab-separated spelling file and adds country
 * flags under Chinese and English country names, plus a fixed English word list. loadLabels and
 * loadChineseLabels then add label tables; loadLabels must run first, because the Chinese file
 * only attaches labels to emoji already recorded in supported. matchText merges the keyword and
 * label tables for one text, match finds emoji whose spelling code equals the input, and
 * interleave uses both to place at most six emoji among the candidates.
 */
package com.soldalia.ime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** 从 {拼写, 关键词, emoji} 文件及标签文件载入 emoji 查找表，并把 emoji 穿插进候选列表。 */
final class EmojiSuggestions {
    /**
     * Lowercased Chinese keyword to one emoji, filled from the spelling file and then from country
     * names, so a later put with the same key replaces the earlier emoji.
     */
    private final Map<String, String> keywords = new LinkedHashMap<>();
    /**
     * English words and country names to one emoji; matchText consults this table first.
     */
    private final Map<String, String> englishKeywords = new LinkedHashMap<>();
    /**
     * One entry per accepted spelling line plus the two region entries added by the constructor,
     * scanned in order by match.
     */
    private final List<PinyinEngine.Candidate> spellings = new ArrayList<>();
    /**
     * Lowercased label to the emoji carrying it, in first-seen order with duplicates dropped by
     * the set.
     */
    private final Map<String, LinkedHashSet<String>> labels = new LinkedHashMap<>();
    /**
     * Emoji with U+FE0F removed, mapped to the emoji as written in the English label file, so
     * Chinese label lines match whether or not they carry the selector.
     */
    private final Map<String, String> supported = new LinkedHashMap<>();

    /**
     * Each line is code, keyword and emoji separated by tabs; the emoji is everything after the
     * second tab, further tabs included.
     */
    EmojiSuggestions(Reader reader) {
        try (BufferedReader in = new BufferedReader(reader, 16 * 1024)) {
            for (String line; (line = in.readLine()) != null; ) {
                int first = line.indexOf('\t');
                // Skips lines with no tab or an empty code field.
                if (first <= 0) {
                    continue;
                }
                int second = line.indexOf('\t', first + 1);
                // Rejects an empty keyword ("ab\t\tx", where second equals first + 1) and an empty
                // emoji ("ab\tk\t", where second + 1 equals the length).
                if (second <= first + 1 || second + 1 >= line.length()) {
                    continue;
                }
                String code = line.substring(0, first);
                // Only codes made entirely of a to z are kept, so a line whose code has digits or
                // capitals is dropped.
                if (!isLowerAscii(code)) {
                    continue;
                }
                String keyword = line.substring(first + 1, second);
                String emoji = line.substring(second + 1);
                // The keyword is lowercased because matchText lowercases its key before the
                // lookup.
                keywords.put(keyword.toLowerCase(Locale.ROOT), emoji);
                // Weight is 1 and consumed is the code length, so the entry covers the whole
                // spelling.
                spellings.add(new PinyinEngine.Candidate(code, emoji, 1, code.length()));
            }
        } catch (IOException error) {
            // The reader is closed by try-with-resources before the failure is rethrown unchecked.
            throw new IllegalStateException(error);
        }
        // Flags under Simplified Chinese country names are put after the file lines, so they
        // replace any file keyword with the same text.
        for (String code : Locale.getISOCountries()) {
            String flag = EmojiSuggestions.flag(code);
            keywords.put(new Locale("", code)
                    .getDisplayCountry(Locale.SIMPLIFIED_CHINESE)
                    .toLowerCase(Locale.ROOT), flag);
        }
        // Explicit Hong Kong and Macao keys, with both spellings of Macao mapping to the same
        // flag.
        keywords.put("香港", EmojiSuggestions.flag("HK"));
        keywords.put("澳门", EmojiSuggestions.flag("MO"));
        keywords.put("澳門", EmojiSuggestions.flag("MO"));
        // The consumed values 9 and 5 equal the code lengths, as the constructor uses for file
        // entries.
        spellings.add(new PinyinEngine.Candidate("xianggang", EmojiSuggestions.flag("HK"), 1, 9));
        spellings.add(new PinyinEngine.Candidate("aomen", EmojiSuggestions.flag("MO"), 1, 5));
        loadEnglishKeywords();
    }

    /**
     * Null or empty text is rejected, so an empty code never becomes a spelling.
     */
    private static boolean isLowerAscii(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch < 'a' || ch > 'z') {
                return false;
            }
        }
        return true;
    }

    /**
     * Nine-grid input may mix letters a to z, digits 2 to 9 and apostrophes; any 0, 1, capital or
     * other character rejects the whole input.
     */
    private static boolean isNineCodeInput(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch < 'a' || ch > 'z') && (ch < '2' || ch > '9') && ch != '\'') {
                return false;
            }
        }
        return true;
    }

    /**
     * Digits pass through, letters become their key digit through PinyinEngine.digitOf, and
     * apostrophes are dropped, so "ni'64" yields digitOf('n'), digitOf('i'), then "64".
     */
    private static String normalizeNineInput(String text) {
        StringBuilder normalized = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= '2' && ch <= '9') {
                normalized.append(ch);
            } else if (ch >= 'a' && ch <= 'z') {
                normalized.append(PinyinEngine.digitOf(ch));
            }
        }
        return normalized.toString();
    }

    /**
     * Splits on runs of whitespace without producing empty tokens: "a  b " adds "a" and "b", and
     * the output may be a list or a set.
     */
    private static void addTokensBySpace(String value, Collection<String> output) {
        int length = value.length();
        int i = 0;
        while (i < length) {
            while (i < length && Character.isWhitespace(value.charAt(i))) {
                ++i;
            }
            int start = i;
            while (i < length && !Character.isWhitespace(value.charAt(i))) {
                ++i;
            }
            if (i > start) {
                output.add(value.substring(start, i));
            }
        }
    }

    private void loadEnglishKeywords() {
        for (String code : Locale.getISOCountries()) {
            if (!code.equals("TW")) {
                englishKeywords.put(new Locale("", code)
                        .getDisplayCountry(Locale.ENGLISH)
                        .toLowerCase(Locale.ROOT), EmojiSuggestions.flag(code));
            }
        }
        // These keys are put after the country loop, so they override any country name with the
        // same text.
        englishKeywords.put("china", EmojiSuggestions.flag("CN"));
        englishKeywords.put("usa", EmojiSuggestions.flag("US"));
        englishKeywords.put("us", EmojiSuggestions.flag("US"));
        englishKeywords.put("america", EmojiSuggestions.flag("US"));
        englishKeywords.put("uk", EmojiSuggestions.flag("GB"));
        // Keys are already lowercase because matchText lowercases its lookup key.
        englishKeywords.put("happy", "\uD83D\uDE0A");
        englishKeywords.put("smile", "\uD83D\uDE0A");
        englishKeywords.put("laugh", "\uD83D\uDE02");
        englishKeywords.put("lol", "\uD83D\uDE02");
        englishKeywords.put("sad", "\uD83D\uDE22");
        englishKeywords.put("cry", "\uD83D\uDE2D");
        englishKeywords.put("angry", "\uD83D\uDE20");
        englishKeywords.put("love", "❤️");
        englishKeywords.put("heart", "❤️");
        englishKeywords.put("cool", "\uD83D\uDE0E");
        englishKeywords.put("sleep", "\uD83D\uDE34");
        englishKeywords.put("party", "\uD83C\uDF89");
        englishKeywords.put("birthday", "\uD83C\uDF82");
        englishKeywords.put("thanks", "\uD83D\uDE4F");
        englishKeywords.put("thumbsup", "\uD83D\uDC4D");
        englishKeywords.put("fire", "\uD83D\uDD25");
        englishKeywords.put("coffee", "☕");
        englishKeywords.put("dog", "\uD83D\uDC36");
        englishKeywords.put("cat", "\uD83D\uDC31");
    }

    /**
     * Lowercasing the label here keeps it consistent with the lowercased key in matchText.
     */
    private void addLabel(String label, String emoji) {
        labels.computeIfAbsent(label.toLowerCase(Locale.ROOT),
                key -> new LinkedHashSet<>()).add(emoji);
    }

    /**
     * Each line is an ignored first field, the emoji, and an English label, separated by tabs;
     * lines lacking two tabs are skipped.
     */
    void loadLabels(Reader reader) {
        try (BufferedReader in = new BufferedReader(reader, 32 * 1024)) {
            StringBuilder english = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) {
                int first = line.indexOf('\t');
                if (first < 0) {
                    continue;
                }
                int emojiStart = first + 1;
                int second = line.indexOf('\t', emojiStart);
                if (second < 0) {
                    continue;
                }
                String emoji = line.substring(emojiStart, second);
                String englishLabel = line.substring(second + 1);
                supported.put(emoji.replace("\uFE0F", ""), emoji);
                // The emoji is also its own label, so matchText on the emoji text returns it.
                addLabel(emoji, emoji);
                addLabel(englishLabel, emoji);
                // Collects every ASCII letter and digit of the label run together, reused across
                // lines.
                english.setLength(0);
                int length = englishLabel.length();
                int tokenStart = -1;
                // Running to i == length lets the else branch close a token that ends the label.
                for (int i = 0; i <= length; ++i) {
                    if (i < length && isAsciiAlnum(englishLabel.charAt(i))) {
                        english.append(englishLabel.charAt(i));
                        if (tokenStart < 0) {
                            tokenStart = i;
                        }
                    } else if (tokenStart >= 0) {
                        // Words of three or more characters become labels: "thumbs up" adds
                        // "thumbs up", "thumbs" and "thumbsup", but not "up".
                        if (i - tokenStart >= 3) {
                            addLabel(englishLabel.substring(tokenStart, i), emoji);
                        }
                        tokenStart = -1;
                    }
                }
                if (english.length() > 0) {
                    addLabel(english.toString(), emoji);
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Each line is an emoji, a tab, then labels separated by '|'.
     */
    void loadChineseLabels(Reader reader) {
        try (BufferedReader in = new BufferedReader(reader, 32 * 1024)) {
            for (String line; (line = in.readLine()) != null; ) {
                int tab = line.indexOf('\t');
                if (tab <= 0 || tab + 1 >= line.length()) {
                    continue;
                }
                // Looked up with U+FE0F removed, so labels attach to the emoji as spelled in the
                // English file; emoji unknown there are skipped.
                String emoji = supported.get(line.substring(0, tab).replace("\uFE0F", ""));
                if (emoji == null) {
                    continue;
                }
                // Splits on '|' and skips empty pieces, so "a||b|" adds "a" and "b".
                for (int start = tab + 1, length = line.length(); start <= length; ) {
                    int end = line.indexOf('|', start);
                    if (end < 0) {
                        end = length;
                    }
                    if (end > start) {
                        addLabel(line.substring(start, end), emoji);
                    }
                    start = end + 1;
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Any text is looked up, lowercased, in the English table, then the Chinese
     * keyword table, then the labels. Duplicates are dropped, and no match returns an empty list.
     */
    List<String> matchText(String text) {
        // Null or empty text returns the immutable empty list.
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }
        String key = text.toLowerCase(Locale.ROOT);
        String direct = englishKeywords.get(key);
        String localized = keywords.get(key);
        LinkedHashSet<String> annotations = labels.get(key);
        if (direct == null && localized == null
                && (annotations == null || annotations.isEmpty())) {
            return Collections.emptyList();
        }
        // Order is English emoji, Chinese emoji, then labels, with duplicates kept once, returned
        // as a fresh mutable list.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (direct != null) {
            values.add(direct);
        }
        if (localized != null) {
            values.add(localized);
        }
        if (annotations != null) {
            values.addAll(annotations);
        }
        return new ArrayList<>(values);
    }

    static String flag(String code) {
        // Anything other than two capital letters A to Z yields "", so "hk" gives no flag.
        if (code == null || code.length() != 2) {
            return "";
        }
        char first = code.charAt(0);
        char second = code.charAt(1);
        if (first < 'A' || first > 'Z' || second < 'A' || second > 'Z') {
            return "";
        }
        // 两个区域指示符号（U+1F1E6 起）组成国旗。
        return new String(Character.toChars(0x1F1E6 + first - 'A'))
                + new String(Character.toChars(0x1F1E6 + second - 'A'));
    }

    /**
     * Returns the candidates in their original order with at most six emoji placed among them, or
     * with one spelling match appended when none could be placed.
     */
    List<PinyinEngine.Candidate> interleave(String pinyin, boolean nineGrid, String rawLetters,
            List<PinyinEngine.Candidate> candidates) {
        List<PinyinEngine.Candidate> result =
                new ArrayList<>(candidates.size() + 6);
        // Holds inserted emoji with skin-tone modifiers and U+FE0F removed, so variants of one
        // emoji are inserted once.
        Set<String> emitted = new HashSet<>();
        // 含空格的短语按空格拆成多个 Candidate，见 addTokensBySpace。
        List<PinyinEngine.Candidate> emoji = match(pinyin, nineGrid, rawLetters, Collections.emptyList());
        List<PinyinEngine.Candidate> emojiTokens = new ArrayList<>();
        List<String> tokens = new ArrayList<>(4);
        for (PinyinEngine.Candidate candidate : emoji) {
            tokens.clear();
            addTokensBySpace(candidate.text, tokens);
            for (int i = 0; i < tokens.size(); ++i) {
                emojiTokens.add(new PinyinEngine.Candidate(
                        candidate.pinyin, tokens.get(i), candidate.weight, candidate.consumed));
            }
        }
        String normalizedInput = pinyin;
        if (nineGrid) {
            // Invalid nine-grid input leaves an empty code to compare with in the full-input check
            // below.
            normalizedInput = isNineCodeInput(pinyin)
                    ? normalizeNineInput(pinyin) : "";
        }
        // inserted counts inserted emojis, and spread is the result size needed before the next
        // insertion. Starting at 1 lets an emoji follow the first candidate. After an insert at
        // size n the next one needs size n+4, so four more candidates come in between.
        int inserted = 0;
        int spread = 1;
        for (PinyinEngine.Candidate candidate : candidates) {
            result.add(candidate);
            if (inserted >= 6
                    || result.size() < spread) {
                continue;
            }
            // An emoji can only follow a candidate whose own text has keyword or label matches.
            List<String> words = matchText(candidate.text);
            if (words.isEmpty()) {
                continue;
            }
            // Spelling matches come first in the pool, so they win over the candidate's own
            // keyword emoji when both qualify.
            List<PinyinEngine.Candidate> pool = new ArrayList<>(emojiTokens);
            // 候选覆盖整段输入且编码相同时，它对应的 emoji 也放进备选池。
            if (candidate.consumed == pinyin.length()
                    && candidate.code(nineGrid).equals(normalizedInput)) {
                for (String keywordEmoji : words) {
                    tokens.clear();
                    addTokensBySpace(keywordEmoji, tokens);
                    for (int i = 0; i < tokens.size(); ++i) {
                        pool.add(new PinyinEngine.Candidate(
                                candidate.pinyin, tokens.get(i), 1, candidate.consumed));
                    }
                }
            }
            // Only pool entries whose text is among this candidate's matched emoji qualify, so an
            // unrelated spelling match never follows it.
            Set<String> tokenSet = new HashSet<>();
            for (String word : words) {
                addTokensBySpace(word, tokenSet);
            }
            for (PinyinEngine.Candidate poolEntry : pool) {
                if (!tokenSet.contains(poolEntry.text)) {
                    continue;
                }
                // 去掉肤色修饰符；去重时再忽略 VS16 变体选择符。
                StringBuilder stripped = new StringBuilder(poolEntry.text.length());
                for (int j = 0; j < poolEntry.text.length(); ) {
                    int cp = poolEntry.text.codePointAt(j);
                    if (cp < 0x1F3FB || cp > 0x1F3FF) {
                        stripped.appendCodePoint(cp);
                    }
                    j += Character.charCount(cp);
                }
                String plain = stripped.toString();
                // Emoji already inserted are passed over and the next pool entry is tried.
                if (!emitted.add(plain.replace("\uFE0F", ""))) {
                    continue;
                }
                // The inserted text has skin tones removed but keeps any U+FE0F.
                result.add(new PinyinEngine.Candidate(
                poolEntry.pinyin, plain, poolEntry.weight, poolEntry.consumed));
                ++inserted;
                spread = result.size() + 4;
                // At most one emoji follows each candidate.
                break;
            }
        }
        // If nothing could be placed, the first spelling match is appended after all candidates.
        if (inserted == 0 && !emoji.isEmpty()) {
            result.add(emoji.get(0));
        }
        return result;
    }

    List<PinyinEngine.Candidate> match(String pinyin, boolean nineGrid, String rawLetters,
            List<PinyinEngine.Candidate> candidates) {
        // Keyed by emoji text, so a repeated emoji replaces the earlier value but keeps its first
        // position.
        Map<String, PinyinEngine.Candidate> out = new LinkedHashMap<>();
        String normalizedPinyin = pinyin;
        String qualifier = rawLetters;
        if (nineGrid) {
            if (!isNineCodeInput(pinyin)) {
                // Invalid nine-grid input returns an empty mutable list.
                return new ArrayList<>();
            }
            normalizedPinyin = EmojiSuggestions.normalizeNineInput(pinyin);
            // Collects the letters typed before the first digit, skipping apostrophes: "ni'64"
            // gives "ni".
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < pinyin.length(); ++i) {
                char ch = pinyin.charAt(i);
                if (ch >= '2' && ch <= '9') {
                    break;
                }
                if (ch != '\'') {
                    prefix.append(ch);
                }
            }
            // The longer letter prefix replaces rawLetters as the required start of the spelling.
            if (prefix.length() > rawLetters.length()) {
                qualifier = prefix.toString();
            }
        }
        for (PinyinEngine.Candidate entry : spellings) {
            // An empty qualifier accepts every spelling with the same code, and each hit is marked
            // as consuming the whole input.
            if (entry.code(nineGrid).equals(normalizedPinyin)
                    && (qualifier.isEmpty() || entry.pinyin.startsWith(qualifier))) {
                out.put(entry.text, new PinyinEngine.Candidate(
                        entry.pinyin, entry.text, 1, pinyin.length()));
            }
        }
        for (PinyinEngine.Candidate candidate : candidates) {
            // 覆盖整段输入且编码相同的候选，补上其关键词对应的 emoji。
            if (candidate.consumed == pinyin.length()
                    && candidate.code(nineGrid).equals(normalizedPinyin)) {
                for (String match : matchText(candidate.text)) {
                    out.put(match, new PinyinEngine.Candidate(
                            candidate.pinyin, match, 1, candidate.consumed));
                }
            }
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Only ASCII counts, so any other letter ends a token in loadLabels.
     */
    private static boolean isAsciiAlnum(char ch) {
        return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9';
    }
}
