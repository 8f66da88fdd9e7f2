/*
 * Turns raw speech-recognition text into punctuated, normalized dictation output. clean removes
 * "<unk>" tokens, collapses whitespace and drops spaces between CJK characters and around
 * full-width marks. parse builds on clean and splits trailing punctuation off into a Sentence;
 * that Sentence's tone and its question cues drive separator, ending and continuation when the
 * next utterance is joined on. filterLanguage removes Chinese or English runs according to a mode
 * string. numbers converts between spelled numerals and digits in either language. The helpers are
 * static and share only constant tables, so they can be called in any order.
 */
package com.soldalia.ime;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class DictationPunctuation {
    /**
     * Any character here at the start of text counts as punctuation for startsWithMark; it mixes
     * full-width and ASCII marks.
     */
    private static final String MARKS = "，。？！、；：,.?!;:…—\"“”'‘’（）()《》【】";
    private static final String FULL_WIDTH = "，。？！、；：“”‘’（）《》【】…";
    /**
     * Only these marks are stripped from the end by parse; brackets, quotes and the ellipsis stay
     * part of the body.
     */
    private static final String TRAILING = "，。？！、；：,.?!;:";
    /**
     * Substrings that make a body a question in question(), consulted only after no TELLING cue
     * has matched.
     */
    private static final String[] ASKING = {
            "什么", "怎么", "为什么", "为啥", "咋", "哪里", "哪儿", "哪个", "哪些", "哪天",
            "多少", "几点", "几个", "几天", "几号", "是不是", "有没有", "能不能", "要不要",
            "可不可以", "会不会", "对不对", "好不好", "行不行", "是否", "难道", "谁"};
    /**
     * Phrases that embed a question word without asking, so 我不知道你去哪里 is not a question; they
     * outrank ASKING but not a final 吗 or 么.
     */
    private static final String[] TELLING = {
            "不知道", "不清楚", "不确定", "不记得", "无论", "不管", "随便", "告诉你", "我想知道"};

    private static final Pattern MULTI_SPACE = Pattern.compile("\\s+");
    /**
     * Spaces between two CJK ideographs are removed entirely, while a space touching Latin text
     * survives as a single space.
     */
    private static final Pattern CJK_SPACE_CJK = Pattern.compile("(?<=[\\u3400-\\u9fff])\\s+(?=[\\u3400-\\u9fff])");
    private static final Pattern FULL_WIDTH_SPACE = Pattern.compile(
            "\\s*([，。？！、；：“”‘’（）《》【】…])\\s*");
    private static final Pattern DROP_ENGLISH = Pattern.compile("[A-Za-z][A-Za-z0-9']*");
    private static final Pattern DROP_CHINESE = Pattern.compile("[\\u3400-\\u9fff]+");

    static final int SENTENCE_PAUSE_MS = 1500;

    /**
     * Whitespace is collapsed first, so the CJK and full-width passes see at most one space; e.g.
     * "你 好 ， world" becomes "你好，world". Null gives an empty string.
     */
    static String clean(String raw) {
        if (raw == null) {
            return "";
        }
        String s = MULTI_SPACE.matcher(raw.replace("<unk>", " ")).replaceAll(" ").trim();
        s = CJK_SPACE_CJK.matcher(s).replaceAll("");
        return FULL_WIDTH_SPACE.matcher(s).replaceAll("$1");
    }

    /**
     * e.g. " 走吧！，" gives body "走吧" with tone ！, since the comma sets no tone. Tone stays 0 when no
     * such mark is present, which lets Sentence.question fall back to word cues.
     */
    static Sentence parse(String raw) {
        String s = clean(raw);
        int end = s.length();
        char tone = 0;
        // Strip trailing punctuation; the last question, exclamation or full stop mark sets the tone.
        while (end > 0) {
            char mark = s.charAt(end - 1);
            if (TRAILING.indexOf(mark) < 0) {
                break;
            }
            if (tone == 0 && (mark == '？' || mark == '?')) tone = '？';
            else if (tone == 0 && (mark == '！' || mark == '!')) tone = '！';
            else if (tone == 0 && (mark == '。' || mark == '.')) tone = '。';
            end--;
        }
        return new Sentence(s.substring(0, end).trim(), tone);
    }

    /**
     * A final 吗 or 么 decides first, then any TELLING cue rules it out, then any ASKING cue rules
     * it in; e.g. 你去哪里 is a question. Null or empty is never a question.
     */
    static boolean question(String body) {
        if (body == null || body.isEmpty()) {
            return false;
        }
        if (body.endsWith("吗") || body.endsWith("么")) {
            return true;
        }
        for (String cue : TELLING) {
            if (body.contains(cue)) {
                return false;
            }
        }
        for (String cue : ASKING) {
            if (body.contains(cue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the last letter of any script: an ASCII letter means English, any other letter means
     * not. With no letter at all, the answer falls back to whether the final character is an ASCII
     * digit, so "123" counts as English while "。" and "" do not.
     */
    static boolean englishTail(String text) {
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c < 0x80 && Character.isLetter(c)) {
                return true;
            }
            if (Character.isLetter(c)) {
                return false;
            }
        }
        return text.length() > 0
                && text.charAt(text.length() - 1) < 0x80
                && Character.isLetterOrDigit(text.charAt(text.length() - 1));
    }

    /**
     * Returns "" unless the context still ends with the sentence body. A question gets ？ and a ！
     * tone keeps ！; otherwise only the pause matters, so a 。 tone does not force a full stop. A
     * pause of SENTENCE_PAUSE_MS or more gives 。 and a shorter one gives ，. English tails get the
     * ASCII mark plus a space, so a 1500 ms pause after "ok" yields ". ".
     */
    static String separator(Sentence sentence, CharSequence context, int pauseMs) {
        if (sentence == null || sentence.body.isEmpty() || context == null) {
            return "";
        }
        if (!context.toString().endsWith(sentence.body)) {
            return "";
        }
        boolean ascii = englishTail(sentence.body);
        char mark;
        if (sentence.question()) {
            mark = '？';
        } else if (sentence.tone == '！') {
            mark = '！';
        } else {
            mark = pauseMs >= SENTENCE_PAUSE_MS ? '。' : '，';
        }
        if (!ascii) {
            return String.valueOf(mark);
        }
        return (mark == '？' ? "?" : mark == '！' ? "!" : mark == '。' ? "." : ",") + " ";
    }

    private static final Set<String> LOWER_AFTER_COMMA = new HashSet<>(Arrays.asList(
            "the", "a", "an", "and", "but", "so", "or", "then", "because", "if",
            "it", "its", "we", "you", "they", "he", "she", "this", "that", "these",
            "those", "there", "what", "how", "when", "why", "where", "which",
            "ok", "okay", "yes", "no", "my", "our", "your", "their", "his", "her",
            "to", "in", "on", "at", "for", "with", "of", "is", "are", "was", "were"));

    /**
     * Acts only after a comma separator (， or ", "): it lowercases a leading capital when the
     * first ASCII word has two or more letters and is in LOWER_AFTER_COMMA, e.g. "The cat" becomes
     * "the cat". "I", "A" and unlisted words are left alone.
     */
    static String continuation(String separator, String text) {
        if ((!separator.equals("，") && !separator.equals(", ")) || text.isEmpty()) {
            return text;
        }
        int end = 0;
        // The word is only the leading run of ASCII letters, so "It's" is checked as "It" and
        // becomes "it's".
        while (end < text.length() && text.charAt(end) < 0x80
                && Character.isLetter(text.charAt(end))) {
            end++;
        }
        String word = text.substring(0, end);
        if (end >= 2 && Character.isUpperCase(word.charAt(0))
                && LOWER_AFTER_COMMA.contains(word.toLowerCase(Locale.ROOT))) {
            return Character.toLowerCase(word.charAt(0)) + text.substring(1);
        }
        return text;
    }

    /**
     * Unlike separator, this closes only questions and exclamations, using ASCII or full-width
     * marks according to the body's tail. Plain statements get "", not a full stop, and the same
     * context check applies.
     */
    static String ending(Sentence sentence, CharSequence context) {
        if (sentence == null || sentence.body.isEmpty() || context == null) {
            return "";
        }
        if (!context.toString().endsWith(sentence.body)) {
            return "";
        }
        boolean ascii = englishTail(sentence.body);
        if (sentence.question()) {
            return ascii ? "?" : "？";
        }
        if (sentence.tone == '！') {
            return ascii ? "!" : "！";
        }
        return "";
    }

    /**
     * True when at least one ASCII letter appears and no character falls in U+3400–U+9FFF; digits
     * and marks alone give false.
     */
    static boolean latinOnly(String text) {
        if (text == null) {
            return false;
        }
        boolean latin = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x3400 && c <= 0x9fff) {
                return false;
            }
            if (c < 0x80 && Character.isLetter(c)) {
                latin = true;
            }
        }
        return latin;
    }

    /**
     * Expects non-null text; empty text gives false.
     */
    static boolean startsWithMark(String text) {
        return !text.isEmpty() && MARKS.indexOf(text.charAt(0)) >= 0;
    }

    /**
     * english tells which language is active. Dropped runs become spaces and the result goes
     * through clean, so in separate mode with english true, "hello 你好 world" becomes "hello
     * world". Null or empty text, a null mode and mixed return the text untouched; an unknown mode
     * only cleans it.
     */
    static String filterLanguage(String text, boolean english, String mode) {
        if (text == null || text.isEmpty() || mode == null || "mixed".equals(mode)) {
            return text;
        }
        boolean dropEnglish = false;
        boolean dropChinese = false;
        // "separate" keeps only the active language; the other modes each drop one language in one case.
        if ("separate".equals(mode)) {
            dropEnglish = !english;
            dropChinese = english;
        } else if ("zh_no_en".equals(mode)) {
            dropEnglish = !english;
        } else if ("en_no_zh".equals(mode)) {
            dropChinese = english;
        }
        String out = text;
        if (dropEnglish) {
            // A run starts at a letter and takes any digits and apostrophes that follow it, as in
            // "mp3" or "don't"; standalone digits are left in place.
            out = DROP_ENGLISH.matcher(out).replaceAll(" ");
        }
        if (dropChinese) {
            out = DROP_CHINESE.matcher(out).replaceAll(" ");
        }
        return clean(out);
    }

    private static final Pattern DIGIT_RUN = Pattern.compile("\\d+");
    /**
     * Needs at least two characters, so a lone numeral such as 一 never matches, and a run may only
     * start with a digit or 十.
     */
    private static final Pattern CHINESE_NUMBER = Pattern.compile("[零〇一二两三四五六七八九十][零〇一二两三四五六七八九十百千万亿]+");
    private static final String CHINESE_DIGITS = "零一二三四五六七八九";
    private static final List<String> SMALL = Arrays.asList("zero", "one", "two", "three", "four", "five", "six",
            "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen");
    private static final List<String> TENS = Arrays.asList("", "", "twenty", "thirty", "forty", "fifty", "sixty",
            "seventy", "eighty", "ninety");
    private static final List<String> SCALES = Arrays.asList("hundred", "thousand", "million");

    /**
     * Writes the numbers in dictated text the way the dictationNumberZh or dictationNumberEn pref
     * asks: as digits ("一百二十三" and "twenty three" become 123, "一二三" and "one two three" become
     * 123), or as words (123 becomes "一百二十三" or "one hundred twenty-three"). A lone Chinese
     * numeral or an English word under ten stays a word, and digits past the readable range stay
     * digits.
     */
    static String numbers(String text, boolean chinese, boolean digits) {
        if (text == null || text.isEmpty()) return text;
        if (!digits) {
            java.util.regex.Matcher run = DIGIT_RUN.matcher(text);
            StringBuffer out = new StringBuffer();
            while (run.find()) {
                String number = run.group();
                // Chinese words cover up to 12 digits (through the 亿 section) and English up to 9
                // (through million). A number with a leading zero, such as 007, stays in digits
                // because parseLong would drop the zero.
                boolean readable = number.length() <= (chinese ? 12 : 9) && (number.length() == 1 || number.charAt(0) != '0');
                run.appendReplacement(out, !readable ? number
                        : chinese ? chineseWords(Long.parseLong(number)) : englishWords(Long.parseLong(number)));
            }
            return run.appendTail(out).toString();
        }
        if (chinese) {
            java.util.regex.Matcher run = CHINESE_NUMBER.matcher(text);
            StringBuffer out = new StringBuffer();
            while (run.find()) run.appendReplacement(out, chineseValue(run.group()));
            return run.appendTail(out).toString();
        }
        // English words are grouped into maximal runs of number words, and each run becomes one
        // value; punctuation attached to a word, as in "three,", makes it a non-number.
        String[] words = text.split(" ", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < words.length; ) {
            int end = i;
            while (end < words.length && englishNumber(words[end])) end++;
            // A run of one word worth less than ten stays spelled; "ten" and hyphenated words such
            // as "twenty-one" are still converted.
            boolean single = end == i + 1 && SMALL.indexOf(words[i].toLowerCase(Locale.ROOT)) >= 0
                    && SMALL.indexOf(words[i].toLowerCase(Locale.ROOT)) < 10;
            if (out.length() > 0) out.append(' ');
            if (end == i || single) {
                out.append(words[i]);
                i++;
                continue;
            }
            out.append(englishValue(Arrays.asList(words).subList(i, end)));
            i = end;
        }
        return out.toString();
    }

    /**
     * Every hyphen-separated part must be a unit, teen, tens or scale word, so "twenty-one" passes
     * and "twenty-" fails on its empty part. The empty TENS slots for zero and ten are excluded by
     * the subList.
     */
    private static boolean englishNumber(String word) {
        if (word.isEmpty()) return false;
        for (String part : word.toLowerCase(Locale.ROOT).split("-", -1)) {
            if (!SMALL.contains(part) && !TENS.subList(2, 10).contains(part) && !SCALES.contains(part)) return false;
        }
        return true;
    }

    /** Digits said one by one are written one by one; otherwise the words are added up. */
    private static String englishValue(List<String> words) {
        StringBuilder spelled = new StringBuilder();
        long total = 0, current = 0;
        for (String word : words) {
            for (String part : word.toLowerCase(Locale.ROOT).split("-")) {
                int small = SMALL.indexOf(part);
                // spelled survives only while every part is a digit word from zero to nine; once
                // it is null it stays null.
                if (small >= 0 && small < 10 && spelled != null) spelled.append(small);
                else spelled = null;
                if (small >= 0) current += small;
                else if (TENS.contains(part)) current += TENS.indexOf(part) * 10L;
                else if (part.equals("hundred")) current = Math.max(1, current) * 100;
                else {
                    // thousand or million folds the current group into total; e.g. "two hundred
                    // thirty four thousand five" gives 234 × 1000 + 5 = 234005.
                    total += Math.max(1, current) * (part.equals("thousand") ? 1000 : 1000000);
                    current = 0;
                }
            }
        }
        // Spelled digits win only for two or more words; a single word, even a hyphenated one, is
        // summed.
        return spelled != null && words.size() > 1 ? spelled.toString() : String.valueOf(total + current);
    }

    /**
     * Recurses on the quotient and remainder of the largest scale, e.g. 1005000 gives "one million
     * five thousand". Values stay below a billion because of the 9-digit limit in numbers.
     */
    private static String englishWords(long n) {
        if (n < 20) return SMALL.get((int) n);
        if (n < 100) return TENS.get((int) n / 10) + (n % 10 == 0 ? "" : "-" + SMALL.get((int) n % 10));
        if (n < 1000) return SMALL.get((int) n / 100) + " hundred" + (n % 100 == 0 ? "" : " " + englishWords(n % 100));
        long scale = n < 1000000 ? 1000 : 1000000;
        return englishWords(n / scale) + (scale == 1000 ? " thousand" : " million")
                + (n % scale == 0 ? "" : " " + englishWords(n % scale));
    }

    /** Numerals with no unit are digits said one by one; otherwise 万 and 亿 close their sections. */
    private static String chineseValue(String text) {
        StringBuilder spelled = new StringBuilder();
        long total = 0, section = 0, number = 0;
        for (char c : text.toCharArray()) {
            // 两 and 〇 read as 2 and 0. A digit replaces number rather than adding to it, so only
            // the digit just before a unit multiplies that unit.
            int digit = c == '两' ? 2 : c == '〇' ? 0 : CHINESE_DIGITS.indexOf(c);
            if (digit >= 0) {
                if (spelled != null) spelled.append(digit);
                number = digit;
                continue;
            }
            spelled = null;
            if (c == '万' || c == '亿') {
                // 万 adds the finished section to total, while 亿 scales everything so far; e.g.
                // 三万五千 gives 3 × 10000, then + 5000 = 35000.
                total = c == '万' ? total + (section + number) * 10000L : (total + section + number) * 100000000L;
                section = 0;
            } else {
                // A bare 十 counts as one ten, so 十五 is 10 + 5 = 15; in 一百零五, 零 leaves number at 0,
                // giving 100 + 5.
                section += (number == 0 && c == '十' ? 1 : number) * (c == '十' ? 10 : c == '百' ? 100 : 1000);
            }
            number = 0;
        }
        return spelled != null ? spelled.toString() : String.valueOf(total + section + number);
    }

    /**
     * Reads value as the 亿, 万 and unit sections of four digits each, from the top down. e.g.
     * 100005 builds 一十万, then 零五 because the last section is under 1000; the leading 一十 is then
     * shortened to give 十万零五.
     */
    private static String chineseWords(long value) {
        if (value == 0) return "零";
        String[] groups = {"", "万", "亿"};
        StringBuilder out = new StringBuilder();
        boolean gap = false;
        for (int group = 2; group >= 0; group--) {
            int part = (int) (value / (long) Math.pow(10000, group) % 10000);
            if (part == 0) {
                // A zero section counts as a gap only once something has been written, so leading
                // zero sections add nothing.
                gap = out.length() > 0;
                continue;
            }
            // A skipped section or a short one after a longer number is read with 零.
            if (out.length() > 0 && (gap || part < 1000)) out.append('零');
            gap = false;
            boolean started = false, zero = false;
            for (int unit = 1000, place = 0; unit > 0; unit /= 10, place++) {
                int digit = part / unit % 10;
                if (digit == 0) {
                    // A zero inside a section is held until the next nonzero digit, so 1200 reads
                    // 一千二百 with no 零 while 1020 reads 一千零二十.
                    zero = started;
                    continue;
                }
                if (zero) out.append('零');
                zero = false;
                started = true;
                out.append(CHINESE_DIGITS.charAt(digit));
                // place indexes 千百十 in step with unit 1000, 100 and 10; the ones digit gets no
                // unit.
                if (unit > 1) out.append("千百十".charAt(place));
            }
            out.append(groups[group]);
        }
        String words = out.toString();
        // Only a leading 一十 is shortened, so 12 reads 十二 but 112 keeps 一百一十二.
        return words.startsWith("一十") ? words.substring(1) : words;
    }

    /**
     * An utterance body with its trailing punctuation removed, plus the tone parse found: ？, ！, 。
     * or 0 for none.
     */
    static final class Sentence {
        final String body;
        final char tone;

        Sentence(String body, char tone) {
            this.body = body;
            this.tone = tone;
        }

        /**
         * An explicit ？ makes it a question, and an explicit ！ or 。 overrides the word cues; the
         * cues decide only when there is no tone.
         */
        boolean question() {
            return tone == '？' || (tone == 0 && DictationPunctuation.question(body));
        }
    }

    private DictationPunctuation() {
    }
}
