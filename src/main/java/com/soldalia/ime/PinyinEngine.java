/*
 * Turns typed pinyin, keypad digits, double pinyin or zhuyin into ranked candidate lists. The
 * dictionary tables are parsed from a TSV asset or a binary cache and sorted by pinyin, keypad
 * digits and text, with syllable, first-letter and character-pair tables beside them;
 * preloadRuntime adds English, continuations, emoji and a prediction index on a background thread.
 * Edits go to the RimeEngine or to the local composing buffer, chosen per composition by
 * usingRime, and null cachedInput so candidates() recomputes. candidates() merges exact, fuzzy,
 * sentence, initials, correction, prefix and single-character matches, then caches the ranked list
 * per input and mode. snapshot and installDictionary share the read-only tables between engines by
 * reference.
 */
package com.soldalia.ime;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

final class PinyinEngine {
    /**
     * Written first into the dictionary cache and compared on read. Any change to the layout
     * written by writeDictionaryCache needs a new value; otherwise readDictionaryCache would parse
     * an old file with the new layout instead of rejecting it and rebuilding.
     */
    private static final int CACHE_FORMAT = 1;
    /**
     * Keypad digit for each letter, indexed by letter minus 'a': a–c give 2, d–f 3, g–i 4, j–l 5,
     * m–o 6, p–s 7, t–v 8, w–z 9. The string must stay exactly 26 characters long, because digitOf
     * and digits index it directly.
     */
    private static final String DIGIT_GROUPS = "22233344455566677778889999";
    /**
     * Code points that validText rejects. It is searched with indexOf on a code point below
     * 0x10000, so every entry must be one UTF-16 unit; supplementary characters are never compared
     * against it.
     */
    private static final String RADICAL_COMPONENTS =
            "\u4e28\u4e85\u4e3f\u4e40\u4e41\u4e5a\u4e5b\u5182\u5196\u51ab\u51f5\u52f9\u531a\u5338\u5369\u53b6\u5902\u590a\u5b80\u5ddb\u5f50\u5f51\u5f61\u5ef4\u5efe\u5fc4\u624c\u6c35\u6c3a\u706c\u722b\u72ad\u7592\u7676\u793b\u7cf9\u7e9f\u7f52\u7f53\u8002\u8279\u864d\u8864\u8a01\u8ba0\u8fb6\u91d2\u9485\u961d\u98e0\u9963\u4e2c\u5c6e\u8080";
    /**
     * Matches only when the whole input is plain lowercase letters; candidates() uses it to keep
     * fuzzy expansion away from input holding apostrophes or any other character.
     */
    private static final Pattern LETTER_CODE = Pattern.compile("[a-z]+");
    /**
     * Phrase texts that supplementCandidates promotes and doublePinyinHotMatches indexes.
     * Membership is by exact text equality, so a phrase only surfaces when the dictionary holds an
     * entry with exactly this text; a string here that the dictionary lacks has no effect.
     */
    private static final Set<String> HOT_PHRASES = new HashSet<>(Arrays.asList("\u5de8\u597d\u5403",
            "\u5de8\u597d\u559d", "\u5de8\u597d\u770b", "\u5de8\u597d\u73a9", "\u5de8\u597d\u7b11",
            "\u5de8\u597d\u542c", "\u5de8\u597d\u7528", "\u5de8\u5212\u7b97", "\u5de8\u79bb\u8c31",
            "\u5de8\u641e\u7b11", "\u5de8\u8212\u670d", "\u5de8\u4fbf\u5b9c", "\u5de8\u9999", "\u5de8\u723d",
            "\u5de8\u7d2f", "\u5de8\u56f0", "\u5de8\u70ed", "\u5de8\u51b7", "\u5de8\u8d35", "\u5de8\u5feb",
            "\u8d85\u597d\u5403", "\u8d85\u597d\u559d", "\u8d85\u597d\u770b", "\u8d85\u597d\u73a9",
            "\u8d85\u597d\u7b11", "\u8d85\u597d\u542c", "\u8d85\u597d\u7528", "\u8d85\u559c\u6b22",
            "\u8d85\u5f00\u5fc3", "\u8d85\u5212\u7b97", "\u8d85\u8212\u670d", "\u8d85\u4fbf\u5b9c", "\u8d85\u9999",
            "\u8d85\u68d2", "\u8d85\u7edd", "\u8d3c\u597d\u5403", "\u8d3c\u597d\u559d", "\u8d3c\u597d\u770b",
            "\u8d3c\u597d\u73a9", "\u8d3c\u5212\u7b97", "\u8d3c\u79bb\u8c31", "\u8d3c\u8212\u670d", "\u8d3c\u9999",
            "\u8d3c\u68d2", "\u8001\u597d\u5403\u4e86", "\u592a\u597d\u5403\u4e86", "\u592a\u597d\u559d\u4e86",
            "\u592a\u597d\u770b\u4e86", "\u592a\u597d\u73a9\u4e86", "\u592a\u597d\u7b11\u4e86",
            "\u592a\u79bb\u8c31\u4e86", "\u592a\u8212\u670d\u4e86", "\u592a\u559c\u6b22\u4e86", "\u771f\u597d\u5403",
            "\u771f\u597d\u559d", "\u771f\u597d\u770b", "\u771f\u597d\u73a9", "\u771f\u9999",
            "\u597d\u5403\u5230\u7206", "\u5305\u597d\u5403\u7684", "\u597d\u5bb6\u4f19", "\u7edd\u7edd\u5b50",
            "\u663e\u773c\u5305", "\u60c5\u7eea\u4ef7\u503c", "\u677e\u5f1b\u611f", "\u6c1b\u56f4\u611f",
            "\u5c11\u5e74\u611f", "\u7834\u788e\u611f", "\u8fb9\u754c\u611f", "\u949d\u611f\u529b",
            "\u914d\u5f97\u611f", "\u6d3b\u4eba\u611f", "\u5077\u611f", "\u73ed\u5473", "\u53bb\u73ed\u5473",
            "\u642d\u5b50", "\u996d\u642d\u5b50", "\u9152\u642d\u5b50", "\u65c5\u6e38\u642d\u5b50",
            "\u8fd0\u52a8\u642d\u5b50", "\u5496\u5561\u642d\u5b50", "\u7279\u79cd\u5175",
            "\u8106\u76ae\u5927\u5b66\u751f", "\u65e9\u516b", "\u65e9\u516b\u4eba", "\u6253\u5de5\u4eba",
            "\u6478\u9c7c", "\u5185\u5377", "\u8eba\u5e73", "\u6446\u70c2", "\u7834\u9632", "\u7834\u9632\u4e86",
            "\u793e\u6050", "\u793e\u725b", "\u793e\u6b7b", "\u9065\u9065\u9886\u5148", "\u5c0a\u561f\u5047\u561f",
            "\u6cf0\u88e4\u8fa3", "\u54c8\u57fa\u7c73", "\u90a3\u548b\u4e86", "\u5305\u7684", "\u5305\u8fc7\u7684",
            "\u5305\u7684\u5440", "\u786c\u63a7", "\u88ab\u786c\u63a7", "\u6c34\u7075\u7075", "\u6574\u6d3b",
            "\u4e0a\u5934", "\u4e0b\u5934", "\u7535\u5b50\u69a8\u83dc", "\u8d5b\u535a\u69a8\u83dc",
            "\u667a\u80fd\u4f53", "\u5927\u6a21\u578b", "\u751f\u6210\u5f0f", "\u63d0\u793a\u8bcd",
            "\u6df1\u5ea6\u601d\u8003", "\u5177\u8eab\u667a\u80fd", "\u7b97\u529b", "\u7cbe\u795e\u72b6\u6001",
            "\u9897\u7c92\u5ea6", "\u5bf9\u9f50\u9897\u7c92\u5ea6", "\u95ed\u73af", "\u8d4b\u80fd", "\u6293\u624b",
            "\u7ec4\u5408\u62f3", "\u5e95\u5c42\u903b\u8f91", "\u957f\u671f\u4e3b\u4e49", "\u4fe1\u606f\u5dee",
            "\u5929\u82b1\u677f", "\u795e\u4ed9\u989c\u503c", "\u6027\u4ef7\u6bd4", "\u8d28\u4ef7\u6bd4",
            "\u5fc3\u5df4", "\u5c0f\u5b69\u54e5", "\u5c0f\u5b69\u59d0", "\u4e3b\u7406\u4eba", "\u8c37\u5b50",
            "\u5403\u8c37", "\u75db\u5305", "\u6253\u5361", "\u79cd\u8349", "\u62d4\u8349", "\u907f\u96f7",
            "\u8e29\u96f7", "\u5e72\u996d", "\u5e72\u996d\u4eba", "\u70ab\u996d", "\u6cfc\u5929\u7684\u5bcc\u8d35",
            "\u6cfc\u5929\u5bcc\u8d35", "\u542c\u529d", "\u5df2\u8001\u5b9e", "\u6709\u4e00\u8bf4\u4e00",
            "\u61c2\u7684\u90fd\u61c2", "\u5bb6\u4eba\u4eec", "\u8c01\u61c2\u554a",
            "\u5bb6\u4eba\u4eec\u8c01\u61c2\u554a", "\u7eaf\u7231\u6218\u795e", "\u604b\u7231\u8111",
            "\u4eba\u95f4\u6e05\u9192", "\u5634\u66ff", "\u4e92\u8054\u7f51\u5634\u66ff", "\u79bb\u5927\u8c31",
            "\u7b11\u4e0d\u6d3b\u4e86", "\u7ef7\u4e0d\u4f4f\u4e86", "\u96be\u7ef7", "\u771f\u670d\u4e86",
            "\u6211\u670d\u4e86", "\u65e0\u8bed\u5b50", "\u6551\u5927\u547d", "\u592a\u7edd\u4e86", "\u62ff\u634f",
            "\u72e0\u72e0\u62ff\u634f", "\u88ab\u62ff\u634f", "\u4e3b\u6253\u4e00\u4e2a", "\u53cd\u5411\u64cd\u4f5c",
            "\u6ee1\u7ea7\u4eba\u7c7b", "\u5c01\u795e", "\u56e2\u5efa", "\u590d\u76d8", "\u8d5b\u9053", "\u7834\u5708",
            "\u51fa\u5708", "\u5185\u8017", "\u7cbe\u795e\u5185\u8017", "\u62d2\u7edd\u5185\u8017",
            "\u6212\u65ad\u53cd\u5e94", "\u591a\u5df4\u80fa", "\u7f8e\u62c9\u5fb7", "\u5185\u5561\u80bd",
            "\u8349\u53f0\u73ed\u5b50", "\u6c89\u6d78\u5f0f", "\u53cd\u5411\u65c5\u6e38", "\u7535\u5b50\u6728\u9c7c",
            "\u667a\u80fd\u9a7e\u9a76", "\u667a\u9a7e", "\u65b0\u80fd\u6e90", "\u9ad8\u80fd\u91cf",
            "\u4f4e\u80fd\u91cf", "\u56de\u8840", "\u7834\u9632\u77ac\u95f4", "\u5b89\u5168\u611f",
            "\u5e78\u798f\u611f", "\u83b7\u5f97\u611f", "\u4f53\u9a8c\u611f", "\u9ad8\u7ea7\u611f",
            "\u5bbf\u547d\u611f", "\u6545\u4e8b\u611f"));
    /**
     * Every dictionary entry, sorted by pinyin and then by descending weight once the Reader
     * constructor finishes. lower(full, key, false) binary-searches it, so entries sharing a
     * pinyin sit together with the heaviest first.
     */
    private List<Candidate> full = new ArrayList<>();
    /**
     * Single-code-point entries taken from full in the same order; buildInitials reads their
     * readings into pronunciations, and candidates() scans them for single-character completions.
     */
    private List<Candidate> singleFull = Collections.emptyList();
    /**
     * Single-code-point entries taken from numeric, so ordered by keypad digits and then
     * descending weight; the nine-key counterpart of singleFull.
     */
    private List<Candidate> singleNine = Collections.emptyList();
    /**
     * The same entry objects as full, sorted by nineCode and then descending weight, for binary
     * search on keypad digits.
     */
    private List<Candidate> numeric = new ArrayList<>();
    /**
     * English words sorted by their lowercase form, which is stored in pinyin, while text keeps
     * the display form; englishStart binary-searches it.
     */
    private List<Candidate> english = Collections.emptyList();
    /**
     * Lowercase words from the common English list; recommendEnglish passes any word in this set
     * whatever its weight.
     */
    private Set<String> commonEnglish = Collections.emptySet();
    /**
     * English candidates grouped by the keypad digits of their lowercase form, e.g. "hello" under
     * "43556".
     */
    private Map<String, List<Candidate>> englishNine = Collections.emptyMap();
    /**
     * Follow-up candidates keyed by the text they follow; nextCandidates offers a key's whole list
     * whenever the typed tail ends with that key.
     */
    private Map<String, List<Candidate>> continuations = Collections.emptyMap();
    /**
     * Entries sorted by text, so all words beginning with a given prefix are contiguous and found
     * by a lower-bound search.
     */
    private List<Candidate> textIndex = Collections.emptyList();
    /**
     * Completed with a snapshot of the starter engine before the runtime supplements load, so
     * callers can begin with the starter tables. Later complete calls leave the first value in
     * place.
     */
    static final CompletableFuture<PinyinEngine> starterReady = new CompletableFuture<>();
    /**
     * Latest runtime load; read and replaced only inside the synchronized preloadRuntime.
     */
    private static CompletableFuture<PinyinEngine> runtime;
    /**
     * Volatile because preloadRuntime writes it on a background thread and starterForService reads
     * it without a lock; null until the starter dictionary is built.
     */
    private static volatile PinyinEngine starterTemplate;
    /**
     * Null in snapshots; usingRime checks for null before any native call.
     */
    final RimeEngine rime;
    /**
     * First-letter codes of multi-character Han words, e.g. "nh" for a word spelled "nihao", each
     * mapped to its words by descending weight and then text.
     */
    private Map<String, List<Candidate>> initials = Collections.emptyMap();
    /**
     * Keypad-digit form of each initials key mapped to the sorted letter codes sharing it;
     * nine-key input reaches initials through it, e.g. "64" lists every code, such as "nh", whose
     * letters sit on keys 6 and 4.
     */
    private Map<String, List<String>> numericInitials = Collections.emptyMap();
    /**
     * Known readings per code point, built from singleFull; initialsFor and doublePinyinHotMatches
     * use it to split a word's pinyin into per-character readings.
     */
    private Map<Integer, List<String>> pronunciations = Collections.emptyMap();
    /**
     * Null until emoji keywords load; every emoji step checks for null first.
     */
    private EmojiSuggestions emojiSuggestions;
    private EverydayVocabulary everydayVocabulary = EverydayVocabulary.EMPTY;
    /**
     * Context text mapped to following texts and their counts; nextCandidates ignores counts below
     * 2.
     */
    private Map<String, Map<String, Integer>> personalPredictions = Collections.emptyMap();
    /**
     * The raw personal lexicon; matches scans it linearly for nine-key input that mixes letters
     * and digits, and nextCandidates scans it for phrase completions.
     */
    private List<PersonalLexicon.Entry> personal = Collections.emptyList();
    private List<Candidate> personalEnglish = Collections.emptyList();
    private Map<String, List<Candidate>> personalEnglishNine = Collections.emptyMap();
    /**
     * Use counts keyed by pinyin, a tab, then text. learnedCount reads it, so one text learned
     * under two readings keeps two separate counts.
     */
    private Map<String, Integer> personalCounts = Collections.emptyMap();
    /**
     * Personal Han words keyed by full pinyin; personalNine holds the same objects keyed by keypad
     * digits.
     */
    private Map<String, List<Candidate>> personalFull = Collections.emptyMap();
    private Map<String, List<Candidate>> personalNine = Collections.emptyMap();
    /**
     * Personal words by first-letter code, built by buildPersonalInitials and ordered by learned
     * count; personalNumericInitials maps digit forms to these codes.
     */
    private Map<String, List<Candidate>> personalInitials = Collections.emptyMap();
    private Map<String, List<String>> personalNumericInitials = Collections.emptyMap();
    /**
     * Initials codes already computed per personal word, keyed by pinyin, a tab, then text, so
     * buildPersonalInitials can reuse them instead of running initialsFor again.
     */
    private Map<String, Set<String>> personalInitialCodes = Collections.emptyMap();
    /**
     * Normalized quick phrases in input order; quickFull keys them by code and quickNine by the
     * code's keypad digits.
     */
    private List<QuickPhrases.Item> quickPhrases = Collections.emptyList();
    private Map<String, List<QuickPhrases.Item>> quickFull = Collections.emptyMap();
    private Map<String, List<QuickPhrases.Item>> quickNine = Collections.emptyMap();
    /**
     * The composing text. The same builder is handed to RimeEngine, so native edits show up here
     * as well as local ones.
     */
    final StringBuilder composing = new StringBuilder();
    /**
     * Input string for which cached holds the ranked list; null means stale, and every setter that
     * changes ranking nulls it.
     */
    private String cachedInput;
    /**
     * Whether cached was built in nine-key mode; a cache hit needs both the input and the mode to
     * match.
     */
    private boolean cachedNine;
    private List<Candidate> cached;
    /**
     * Spellings chosen so far on the nine-key pad, concatenated, or the whole chosen segmentation
     * on the full keyboard; empty when nothing is chosen. Nine-key code skips
     * selectedSyllable.length() characters of composing, so each chosen spelling must have one
     * letter per key it stands for.
     */
    private String selectedSyllable = "";
    /**
     * Reading and keypad digits saved by rememberNinePrediction; ninePrediction returns the
     * reading only while composing still has these digits.
     */
    private String originalNineReading = "";
    private String originalNineDigits = "";
    /**
     * Syllable spellings with their highest single-character weight; preloadRuntime adds runtime
     * spellings with weight 1 where they are missing.
     */
    private Map<String, Integer> syllables = new HashMap<>();
    /**
     * Syllable and keypad-digit pairs cached by syllableDigitPairs; cachedSyllableDigitsSource
     * records which syllables map they came from, compared by identity.
     */
    private String[][] cachedSyllableDigits;
    private Map<String, Integer> cachedSyllableDigitsSource;
    /**
     * Formats keypad digits for display from the syllable table; rebuilt whenever syllables is
     * replaced.
     */
    private NinePreedit nineDisplay = NinePreedit.EMPTY;
    /**
     * Adjacent code-point pairs from dictionary words, keyed by the left code point shifted 32
     * bits ORed with the right one, valued by the heaviest word containing the pair.
     */
    private Map<Long, Integer> pairWeights = new HashMap<>();
    /**
     * Heaviest pair weight per left code point, filled alongside pairWeights, so every left code
     * point in pairWeights also has an entry here.
     */
    private Map<Integer, Integer> precedingWeights = new HashMap<>();
    private boolean pinyinCorrection = true;
    /**
     * Fuzzy pinyin options as a bit mask for InputAssistSettings.expandFuzzySyllable; zero turns
     * every fuzzy step off.
     */
    private int fuzzyMask;
    private boolean doublePinyin;
    private String doublePinyinScheme = "xiaohe";
    private boolean zhuyin;
    private Map<String, List<String>> zhuyinSyllables = Collections.emptyMap();
    private Map<String, Integer> tones = Collections.emptyMap();
    /**
     * Key of cachedChoices: the pending keypad digits in digit mode, or "full:" plus the letters
     * in full mode, so the two modes never share an entry.
     */
    private String cachedChoicesInput;
    private List<String> cachedChoices = Collections.emptyList();
    /**
     * Per double-pinyin scheme, hot phrases keyed by their double-pinyin codes; cleared when full
     * is replaced.
     */
    private final Map<String, Map<String, List<Candidate>>> cachedDoublePinyinHot =
            new ConcurrentHashMap<>();
    /**
     * The full list the hot-phrase index was built from, compared by identity.
     */
    private List<Candidate> cachedHotFullSource;
    /**
     * True while a composition is typed into the local buffer because Rime was not ready at its
     * first key; reset when the buffer empties or adoptReadyRime succeeds.
     */
    private boolean fallbackComposition;
    /**
     * Stack of nine-key syllable picks, newest last, so undoNineSyllable can reverse them one at a
     * time; created on the first pick.
     */
    private ArrayDeque<NineSyllableSelection> nineSyllables;
    /**
     * Opened by preloadRuntime; while null, nextCandidates searches textIndex instead.
     */
    private PredictionIndex predictionIndex;

    /**
     * One nine-key syllable pick: the spelling appended to selectedSyllable and, with Rime active,
     * the native edit to undo; nativeEdit stays null without Rime.
     */
    private static final class NineSyllableSelection {
        final String spelling;
        final RimeEngine.NineSyllable nativeEdit;
        NineSyllableSelection(String spelling, RimeEngine.NineSyllable nativeEdit) {
            this.spelling = spelling; this.nativeEdit = nativeEdit;
        }
    }

    /**
     * Only snapshots pass false, so they never own a RimeEngine and always compose in the local
     * buffer.
     */
    private PinyinEngine(boolean withRime) {
        rime = withRime ? new RimeEngine(composing) : null;
    }

    /**
     * Reads rows of exactly three tab-separated fields: ending text, follow-up text, weight. Rows
     * with an empty key or follow-up, a fourth field, or a weight that is not 1 to 8 ASCII digits
     * are skipped; e.g. "AB\tCD\t12" files CD with weight 12 under AB. The map is assigned only
     * after the whole source is read, so a read error leaves the previous map in place and
     * surfaces as IllegalStateException.
     */
    void loadContinuations(Reader source) {
        Map<String, List<Candidate>> parsed = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(source)) {
            String line;
            while ((line = reader.readLine()) != null) {
                int first = line.indexOf('\t');
                if (first <= 0) continue;
                int second = line.indexOf('\t', first + 1);
                // second <= first + 1 rejects an empty follow-up field; a further tab would mean
                // an extra field.
                if (second <= first + 1 || line.indexOf('\t', second + 1) >= 0) continue;
                String weight = line.substring(second + 1);
                // At most 8 digits keeps the weight below 100,000,000, so parseInt cannot
                // overflow.
                if (!isAsciiDigits(weight, 1, 8)) continue;
                parsed.computeIfAbsent(line.substring(0, first), key -> new ArrayList<>())
                        .add(new Candidate("", line.substring(first + 1, second),
                                Integer.parseInt(weight), 0));
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        continuations = parsed;
    }

    List<String> charReadings(int codePoint) {
        // Returns the list stored in pronunciations itself when present, so callers must not
        // modify it; unknown code points give an empty list.
        List<String> readings = pronunciations.get(codePoint);
        return readings == null ? Collections.emptyList() : readings;
    }

    /**
     * Lower-bound binary search on textIndex: low ends at the first entry not less than word,
     * which equals word only if the word is present. A null or empty word or an empty index gives
     * false.
     */
    boolean hasLexiconWord(String word) {
        if (word == null || word.isEmpty() || textIndex.isEmpty()) return false;
        int low = 0, high = textIndex.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (textIndex.get(middle).text.compareTo(word) < 0) low = middle + 1; else high = middle;
        }
        return low < textIndex.size() && textIndex.get(low).text.equals(word);
    }

    /**
     * Entries of one pinyin are contiguous in full, so the scan starts at the lower bound and
     * stops at the first other pinyin. expectedLength is compared with text.length(), which counts
     * UTF-16 units, not code points.
     */
    List<Candidate> exactPinyinWords(String key, int expectedLength) {
        if (key == null || key.isEmpty() || full.isEmpty()) return Collections.emptyList();
        List<Candidate> words = new ArrayList<>();
        for (int index = lower(full, key, false); index < full.size(); index++) {
            Candidate candidate = full.get(index);
            if (!candidate.pinyin.equals(key)) break;
            if (candidate.text.length() == expectedLength) words.add(candidate);
        }
        return words;
    }

    /**
     * Bounds are inclusive; a minimum of 0 accepts the empty string, and Integer.MAX_VALUE as
     * maximum means no upper limit.
     */
    static boolean isAsciiLower(String text, int minimum, int maximum) {
        if (text == null) return false;
        int length = text.length();
        if (length < minimum || length > maximum) return false;
        for (int index = 0; index < length; index++) {
            char value = text.charAt(index);
            if (value < 'a' || value > 'z') return false;
        }
        return true;
    }

    static boolean isAsciiLetters(String text) {
        if (text == null || text.isEmpty()) return false;
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if ((value < 'a' || value > 'z') && (value < 'A' || value > 'Z')) return false;
        }
        return true;
    }

    private static boolean isAsciiDigits(String text, int minimum, int maximum) {
        if (text == null) return false;
        int length = text.length();
        if (length < minimum || length > maximum) return false;
        for (int index = 0; index < length; index++) {
            char value = text.charAt(index);
            if (value < '0' || value > '9') return false;
        }
        return true;
    }

    /**
     * Only 2 to 9 count, the keypad keys that carry letters; 0, 1 and letters fail.
     */
    private static boolean isNineDigits(String text, int minimum, int maximum) {
        if (text == null) return false;
        int length = text.length();
        if (length < minimum || length > maximum) return false;
        for (int index = 0; index < length; index++) {
            char value = text.charAt(index);
            if (value < '2' || value > '9') return false;
        }
        return true;
    }

    /**
     * Letters and apostrophes only; null or empty input fails. pinyinChoices and selectSyllable
     * use it to tell full-keyboard letter input from digit input.
     */
    private static boolean isLowerOrApos(CharSequence text) {
        if (text == null || text.length() == 0) return false;
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if ((value < 'a' || value > 'z') && value != '\'') return false;
        }
        return true;
    }

    /**
     * Finds every first-letter code for a word of 2 to 16 Han characters by splitting its pinyin
     * into one reading per character. paths maps a pinyin offset to the codes of all splits
     * reaching it; each character tries readings of 1 to 6 letters, accepted if listed in
     * pronunciations or, for a character with no known reading, if ZhuyinInput.spelling recognizes
     * them. E.g. pinyin "nihao" with readings "ni" and "hao" reaches offset 2 with "n" and offset
     * 5 with "nh". Only codes reaching the pinyin's end count.
     */
    private Set<String> initialsFor(Candidate candidate) {
        int[] codePoints = candidate.text.codePoints().toArray();
        if (codePoints.length < 2 || codePoints.length > 16
                || !isAsciiLower(candidate.pinyin, 1, Integer.MAX_VALUE)) {
            return Collections.emptySet();
        }
        for (int codePoint : codePoints) {
            if (Character.UnicodeScript.of(codePoint) != Character.UnicodeScript.HAN) {
                return Collections.emptySet();
            }
        }
        Map<Integer, Set<String>> paths = new HashMap<>();
        paths.put(0, Collections.singleton(""));
        for (int codePoint : codePoints) {
            Map<Integer, Set<String>> next = new HashMap<>();
            for (Map.Entry<Integer, Set<String>> path : paths.entrySet()) {
                for (int nextOffset = path.getKey() + 1;
                        nextOffset <= Math.min(candidate.pinyin.length(), path.getKey() + 6);
                        nextOffset++) {
                    String reading = candidate.pinyin.substring(path.getKey(), nextOffset);
                    List<String> knownReadings = pronunciations.get(codePoint);
                    boolean matchesReading = knownReadings != null
                            ? knownReadings.contains(reading)
                            : !ZhuyinInput.spelling(reading).isEmpty();
                    if (!matchesReading) continue;
                    Set<String> values = next.computeIfAbsent(nextOffset, ignored -> new HashSet<>());
                    for (String previous : path.getValue()) {
                        // At most 32 codes per offset, so ambiguous splits of long words cannot
                        // grow without bound.
                        if (values.size() >= 32) break;
                        values.add(previous + reading.charAt(0));
                    }
                }
            }
            // No reading fits this character from any reachable offset, so no split can reach the
            // end and the word has no codes.
            if (next.isEmpty()) return Collections.emptySet();
            paths = next;
        }
        return paths.getOrDefault(candidate.pinyin.length(), Collections.emptySet());
    }

    /**
     * pronunciations must be filled first, because initialsFor reads it for every entry in full.
     * Codes then map to words by descending weight and text, and each code's keypad digits map to
     * the codes sharing them; e.g. "nh" is filed under "64".
     */
    private void buildInitials() {
        Map<Integer, List<String>> built = new HashMap<>();
        for (Candidate candidate : singleFull) {
            if (!isAsciiLower(candidate.pinyin, 1, 6)) continue;
            built.computeIfAbsent(candidate.text.codePointAt(0), ignored -> new ArrayList<>())
                    .add(candidate.pinyin);
        }
        pronunciations = built;
        Map<String, List<Candidate>> byCode = new HashMap<>();
        for (Candidate candidate : full) {
            for (String initial : initialsFor(candidate)) {
                byCode.computeIfAbsent(initial, ignored -> new ArrayList<>()).add(candidate);
            }
        }
        for (Map.Entry<String, List<Candidate>> entry : byCode.entrySet()) {
            entry.getValue().sort(Comparator.<Candidate>comparingInt(candidate -> candidate.weight)
                    .reversed().thenComparing(candidate -> candidate.text));
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        initials = Collections.unmodifiableMap(byCode);
        Map<String, List<String>> byDigits = new HashMap<>();
        for (String code : byCode.keySet()) {
            byDigits.computeIfAbsent(digits(code), ignored -> new ArrayList<>()).add(code);
        }
        for (Map.Entry<String, List<String>> entry : byDigits.entrySet()) {
            Collections.sort(entry.getValue());
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        numericInitials = Collections.unmodifiableMap(byDigits);
    }

    /**
     * Returns up to 24 words whose first-letter code is the input, for 2 to 16 letters or keys
     * 2–9. Nine-key input first expands to every letter code with those digits; each code
     * contributes its top 24 dictionary and top 24 personal words, copied with inputCode set to
     * the code and consumed set to the whole input, so the preedit can show letters instead of
     * digits.
     */
    private List<Candidate> initialMatches(String input, boolean nine) {
        if (nine ? !isNineDigits(input, 2, 16) : !isAsciiLower(input, 2, 16)) {
            return Collections.emptyList();
        }
        List<Candidate> merged = new ArrayList<>();
        for (String code : nine ? numericInitials.getOrDefault(input, Collections.emptyList())
                : Collections.singletonList(input)) {
            List<Candidate> candidates = initials.getOrDefault(code, Collections.emptyList());
            for (int index = 0; index < Math.min(24, candidates.size()); index++) {
                Candidate candidate = candidates.get(index);
                merged.add(new Candidate(candidate.pinyin, candidate.text, candidate.weight,
                        input.length(), code));
            }
        }
        for (String code : nine ? personalNumericInitials.getOrDefault(input, Collections.emptyList())
                : Collections.singletonList(input)) {
            // An interrupt means the result is no longer wanted; the flag is only read, not
            // cleared, so callers further up see it too and return empty as well.
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            List<Candidate> candidates = personalInitials.getOrDefault(code, Collections.emptyList());
            for (int index = 0; index < Math.min(24, candidates.size()); index++) {
                Candidate candidate = candidates.get(index);
                merged.add(new Candidate(candidate.pinyin, candidate.text, candidate.weight,
                        input.length(), code));
            }
        }
        // Three or more presses of one key, e.g. "mmm", also reach doubled words: a two-character
        // word with identical characters under code "mm" whose pinyin is one reading twice, such
        // as "mama", is stretched to the input length, giving pinyin "mamama", the character three
        // times and code "mmm".
        if (input.length() >= 3 && input.chars().allMatch(value -> value == input.charAt(0))) {
            for (String code : nine ? numericInitials.getOrDefault(input.substring(0, 2), Collections.emptyList())
                    : Collections.singletonList(input.substring(0, 2))) {
                // In nine-key mode the digits of the first two keys also map to codes with two
                // different letters; only a code with a repeated letter can give doubled words.
                if (code.charAt(0) != code.charAt(1)) continue;
                for (Candidate candidate : initials.getOrDefault(code, Collections.emptyList())) {
                    int[] codePoints = candidate.text.codePoints().toArray();
                    if (codePoints.length != 2 || codePoints[0] != codePoints[1]
                            || candidate.pinyin.length() % 2 != 0) continue;
                    String half = candidate.pinyin.substring(0, candidate.pinyin.length() / 2);
                    if (!candidate.pinyin.equals(half + half)) continue;
                    String codeHalf = code.substring(0, 1);
                    String characterHalf = new String(Character.toChars(codePoints[0]));
                    merged.add(new Candidate(half.repeat(input.length()), characterHalf.repeat(input.length()),
                            candidate.weight, input.length(), codeHalf.repeat(input.length())));
                }
            }
        }
        // With a syllable chosen on the nine-key pad, keep only readings that begin with it.
        if (nine && !selectedSyllable.isEmpty()) {
            merged.removeIf(candidate -> !candidate.pinyin.startsWith(selectedSyllable));
        }
        // Order is learned count, then weight, then text and code for a fixed tie-break; the loop
        // below keeps the first row per text, so the best-ranked copy of each text survives, and
        // stops at 24.
        merged.sort(Comparator.comparingInt(this::learnedCount).reversed()
                .thenComparing(Comparator.<Candidate>comparingInt(candidate -> candidate.weight).reversed())
                .thenComparing(candidate -> candidate.text).thenComparing(candidate -> candidate.inputCode));
        List<Candidate> output = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Candidate candidate : merged) {
            if (seen.add(candidate.text)) {
                output.add(candidate);
                if (output.size() == 24) break;
            }
        }
        return output;
    }

    /**
     * Returns the list unchanged in short mode, double pinyin, zhuyin or while a syllable is
     * chosen; otherwise ContextualRanker reorders it using the composing text, the surrounding
     * context and personal predictions, treating any candidate with a learned count as learned.
     */
    List<Candidate> contextualCandidates(List<Candidate> candidates, String context, boolean shortMode) {
        if (shortMode || doublePinyin || zhuyin || !selectedSyllable.isEmpty()) return candidates;
        return ContextualRanker.rerank(candidates, composing.toString(), context,
                personalPredictions, candidate -> learnedCount(candidate) > 0);
    }

    /**
     * Unlike contextualCandidates, short mode is ranked even with zhuyin or a chosen syllable,
     * since the early return needs shortMode to be false. rankCorrections runs only outside short
     * mode and only with pinyin correction enabled.
     */
    List<Candidate> modelCandidates(List<Candidate> candidates, String context, boolean nine,
            boolean shortMode, ModelCandidateRanker.Scorer scorer) {
        if (!shortMode && (zhuyin || !selectedSyllable.isEmpty())) return candidates;
        List<Candidate> ranked = ModelCandidateRanker.rank(candidates, context, composing.toString(),
                nine, doublePinyin, shortMode, personalPredictions,
                candidate -> learnedCount(candidate) > 0, scorer);
        return shortMode || !pinyinCorrection
                ? ranked : ModelCandidateRanker.rankCorrections(ranked, context, composing.toString(), scorer);
    }

    /**
     * Appends model-suggested single Han characters not yet in the list, each with weight 10,
     * empty pinyin and nothing consumed. The original list is cut to make room so the total stays
     * within 48, e.g. 50 candidates and 3 new characters keep the first 45; without additions the
     * input list itself is returned.
     */
    static List<Candidate> withModelCharacters(List<Candidate> candidates,
                                               String[] characters) {
        if (candidates.isEmpty() || characters == null || characters.length == 0) {
            return candidates;
        }
        Set<String> existing = new HashSet<>();
        for (Candidate candidate : candidates) existing.add(candidate.text);
        List<Candidate> additions = new ArrayList<>();
        for (String character : characters) {
            if (character == null || character.codePointCount(0, character.length()) != 1
                    || Character.UnicodeScript.of(character.codePointAt(0))
                    != Character.UnicodeScript.HAN || !existing.add(character)) {
                continue;
            }
            additions.add(new Candidate("", character, 10, 0));
        }
        if (additions.isEmpty()) return candidates;
        int keep = Math.max(0, 48 - additions.size());
        List<Candidate> combined = new ArrayList<>(candidates.subList(0, Math.min(candidates.size(), keep)));
        combined.addAll(additions);
        return combined;
    }

    /**
     * Predicts what may follow the text before the cursor. Only the trailing Han run counts, about
     * 12 UTF-16 units at most; every suffix of it is tried, longest first, and words beginning
     * with a suffix offer their remainder of 1 to 4 code points. E.g. a tail of characters A, B, C
     * tries ABC, BC and C, and a word BCDE offers DE. Continuations, personal phrases and personal
     * predictions join, then the list is ranked and cut to 48.
     */
    List<Candidate> nextCandidates(String before) {
        if (before == null || before.isEmpty()) return Collections.emptyList();
        int tailEnd = before.length();
        // Text not ending in a Han character gets no predictions at all.
        if (Character.UnicodeScript.of(before.codePointBefore(tailEnd)) != Character.UnicodeScript.HAN) {
            return Collections.emptyList();
        }
        int tailStart = tailEnd;
        while (tailStart > 0 && tailEnd - tailStart < 12
                && Character.UnicodeScript.of(before.codePointBefore(tailStart)) == Character.UnicodeScript.HAN) {
            tailStart -= Character.charCount(before.codePointBefore(tailStart));
        }
        String tail = before.substring(tailStart);
        Map<String, Candidate> candidates = new HashMap<>();
        Map<String, Candidate> overflowCandidates = new HashMap<>();
        for (Map.Entry<String, List<Candidate>> entry : continuations.entrySet()) {
            if (tail.endsWith(entry.getKey())) {
                for (Candidate candidate : entry.getValue()) candidates.put(candidate.text, candidate);
            }
        }
        boolean collectingOverflow = false;
        for (int offset = 0; offset < tail.length(); offset += Character.charCount(tail.codePointAt(offset))) {
            String suffix = tail.substring(offset);
            // Without a prediction index, textIndex is binary-searched for the suffix; a heavier
            // entry replaces a lighter one for the same remainder, and once 12 remainders are
            // known the shorter suffixes are skipped.
            if (predictionIndex == null) {
                int begin = 0;
                int end = textIndex.size();
                while (begin < end) {
                    int middle = (begin + end) >>> 1;
                    if (textIndex.get(middle).text.compareTo(suffix) < 0) begin = middle + 1;
                    else end = middle;
                }
                for (int index = begin; index < textIndex.size(); index++) {
                    if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
                    Candidate item = textIndex.get(index);
                    if (!item.text.startsWith(suffix)) break;
                    String next = item.text.substring(suffix.length());
                    if (next.isEmpty() || next.codePointCount(0, next.length()) > 4) continue;
                    Candidate candidate = new Candidate("", next, item.weight, 0);
                    Candidate existing = candidates.get(next);
                    if (existing == null || existing.weight < candidate.weight) candidates.put(next, candidate);
                }
                if (candidates.size() >= 12) break;
            } else {
                // With a prediction index, shorter suffixes are still tried after 12 remainders
                // are found, but their rows go to overflowCandidates, which only fill space left
                // after ranking.
                Map<String, Candidate> target = collectingOverflow ? overflowCandidates : candidates;
                for (Candidate item : predictionIndex.lookup(suffix)) {
                    if (item.text.isEmpty() || item.text.codePointCount(0, item.text.length()) > 4) continue;
                    if (collectingOverflow && candidates.containsKey(item.text)) continue;
                    Candidate existing = target.get(item.text);
                    // On equal weight the row with the higher predictionPriority wins.
                    if (existing == null || existing.weight < item.weight
                            || (existing.weight == item.weight
                            && existing.predictionPriority < item.predictionPriority)) {
                        target.put(item.text, item);
                    }
                }
                if (candidates.size() >= 12) collectingOverflow = true;
            }
        }
        // Personal entries used at least twice whose text extends the tail, e.g. a tail ending AB
        // and an entry ABCD, offer CD; the count is kept for ranking, and each entry stops at the
        // first suffix giving a remainder of at most 4 code points.
        Map<String, Integer> phraseCounts = new HashMap<>();
        for (PersonalLexicon.Entry entry : personal) {
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            if (entry.count < 2 || entry.text.length() <= 1) continue;
            for (int offset = 0; offset < tail.length();
                 offset += Character.charCount(tail.codePointAt(offset))) {
                int suffixLength = tail.length() - offset;
                // The entry must be longer than the tail from offset and start with exactly that
                // part of the tail.
                if (entry.text.length() <= suffixLength
                        || !entry.text.regionMatches(0, tail, offset, suffixLength)) continue;
                String next = entry.text.substring(suffixLength);
                if (next.codePointCount(0, next.length()) <= 4) {
                    phraseCounts.merge(next, entry.count, Math::max);
                    candidates.putIfAbsent(next, new Candidate("", next, 0, 0));
                    break;
                }
            }
        }
        // Marks only the prediction whose text equals the evidence from ContextualRanker when that
        // evidence reports trusted(), and that row then ranks first.
        Map<String, Integer> trustedPrediction = new HashMap<>();
        ContextualRanker.Evidence prediction =
                ContextualRanker.evidence(tail, personalPredictions);
        for (int offset = 0; offset < tail.length(); offset += Character.charCount(tail.codePointAt(offset))) {
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            String suffix = tail.substring(offset);
            // Predictions with a count below 2 are ignored; the rest only join the list with
            // weight 0 unless already present.
            for (Map.Entry<String, Integer> entry : personalPredictions
                    .getOrDefault(suffix, Collections.emptyMap()).entrySet()) {
                if (entry.getValue() < 2) continue;
                if (prediction.trusted() && prediction.text.equals(entry.getKey())) {
                    trustedPrediction.put(entry.getKey(), 1);
                }
                candidates.putIfAbsent(entry.getKey(), new Candidate("", entry.getKey(), 0, 0));
            }
        }
        List<Candidate> output = new ArrayList<>(candidates.values());
        // Marked rows are replaced by copies with userSelected set, because the originals may be
        // the objects stored in continuations or returned by the prediction index, and setting the
        // flag on them would carry into later calls.
        for (int index = 0; index < output.size(); index++) {
            Candidate candidate = output.get(index);
            if (trustedPrediction.getOrDefault(candidate.text, 0) > 0
                    || phraseCounts.getOrDefault(candidate.text, 0) > 0) {
                Candidate boosted = new Candidate(candidate.pinyin, candidate.text,
                        candidate.weight, candidate.consumed, candidate.inputCode);
                boosted.predictionPriority = candidate.predictionPriority;
                boosted.userSelected = true;
                output.set(index, boosted);
            }
        }
        // Ranking: the marked personal prediction first, then personal phrase count, weight,
        // predictionPriority and text.
        output.sort(Comparator.<Candidate>comparingInt(candidate -> trustedPrediction.getOrDefault(candidate.text, 0)).reversed()
                .thenComparing(Comparator.<Candidate>comparingInt(candidate -> phraseCounts.getOrDefault(
                        candidate.text, 0)).reversed())
                .thenComparing(Comparator.<Candidate>comparingInt(candidate -> candidate.weight).reversed())
                .thenComparing(Comparator.<Candidate>comparingInt(candidate -> candidate.predictionPriority).reversed())
                .thenComparing(candidate -> candidate.text));
        // Rows held back after the first 12 only fill the list up to 48, after everything ranked
        // above, ordered by weight, priority and text.
        if (!overflowCandidates.isEmpty() && output.size() < 48) {
            List<Candidate> extra = new ArrayList<>();
            for (Candidate candidate : overflowCandidates.values()) {
                if (!candidates.containsKey(candidate.text)) extra.add(candidate);
            }
            extra.sort(Comparator.<Candidate>comparingInt(candidate -> candidate.weight).reversed()
                    .thenComparing(Comparator.<Candidate>comparingInt(candidate -> candidate.predictionPriority).reversed())
                    .thenComparing(candidate -> candidate.text));
            output.addAll(extra);
        }
        // Returns a fresh list of at most 48 rows.
        return new ArrayList<>(output.subList(0, Math.min(48, output.size())));
    }

    /**
     * Replaces textIndex with "text<TAB>weight" rows sorted by text. split with limit 2 leaves any
     * later tab inside the weight field, so that row fails parseInt and is skipped. Engines that
     * took the old list through installDictionary keep it.
     */
    void loadRuntimePredictions(Reader source) {
        List<Candidate> words = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(source)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", 2);
                if (fields.length != 2) continue;
                try {
                    words.add(new Candidate("", fields[0], Integer.parseInt(fields[1]), 0));
                } catch (NumberFormatException ignored) {
                    // Rows with a malformed weight are skipped.
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        words.sort(Comparator.comparing(candidate -> candidate.text));
        textIndex = Collections.unmodifiableList(words);
    }

    /**
     * Clearing cachedInput makes the next candidates() call rebuild, since everyday vocabulary
     * feeds that list.
     */
    void loadEverydayVocabulary(Reader source) {
        everydayVocabulary = new EverydayVocabulary(source);
        cachedInput = null;
    }

    /**
     * Labels attach to this object, so loadEmojiLabels and loadChineseEmojiLabels only take effect
     * after this has run; called earlier, they do nothing.
     */
    void loadEmojiKeywords(Reader source) {
        emojiSuggestions = new EmojiSuggestions(source);
        cachedInput = null;
    }

    void loadEmojiLabels(Reader source) {
        if (emojiSuggestions != null) emojiSuggestions.loadLabels(source);
    }

    void loadChineseEmojiLabels(Reader source) {
        if (emojiSuggestions != null) emojiSuggestions.loadChineseLabels(source);
    }

    /**
     * The matches are copied so removeIf works on a list owned here; SymbolBlocklist decides which
     * rows are dropped.
     */
    List<String> englishEmojiCandidates(String input) {
        if (emojiSuggestions == null) return Collections.emptyList();
        List<String> matches = new ArrayList<>(emojiSuggestions.matchText(input));
        matches.removeIf(SymbolBlocklist::blocks);
        return matches;
    }

    /**
     * Negative when first ranks before second: more learned uses, then higher weight, then shorter
     * word, then alphabetical word.
     */
    private int compareEnglishCandidate(Candidate first, Candidate second) {
        int learned = Integer.compare(learnedCount(second), learnedCount(first));
        if (learned != 0) return learned;
        if (first.weight != second.weight) return Integer.compare(second.weight, first.weight);
        int lengthDelta = Integer.compare(first.pinyin.length(), second.pinyin.length());
        return lengthDelta != 0 ? lengthDelta : first.pinyin.compareTo(second.pinyin);
    }

    /**
     * Returns up to two completions for an English prefix, never the prefix itself. Quick phrases
     * without Chinese whose code equals the lowercase input come first; the rest come from english
     * entries and personal English words starting with the input, keeping the best and the
     * runner-up by compareEnglishCandidate. matchCase shapes each result after the capitals the
     * user typed.
     */
    List<String> englishCandidates(String input) {
        String key = input.toLowerCase(Locale.ROOT);
        if (!isAsciiLower(key, 1, Integer.MAX_VALUE)) return Collections.emptyList();
        List<String> output = new ArrayList<>(2);
        Set<String> seen = new HashSet<>(4);
        for (int index = 0; index < quickPhrases.size() && output.size() < 2; index++) {
            QuickPhrases.Item item = quickPhrases.get(index);
            if (!containsChinese(item.text) && item.code.equals(key) && seen.add(item.text)) {
                output.add(item.text);
            }
        }
        if (output.size() >= 2) return output;

        int remaining = 2 - output.size();
        Candidate best = null;
        Candidate fallback = null;
        // english is sorted by lowercase word, so words starting with key form one run from
        // englishStart, and the scan stops at the first word outside it. The exact word is skipped
        // here because englishFullMatches adds it on its own.
        for (int index = englishStart(key); index < english.size(); index++) {
            Candidate candidate = english.get(index);
            if (!candidate.pinyin.startsWith(key)) break;
            if (candidate.pinyin.equals(key) || seen.contains(candidate.pinyin)) continue;
            // best and fallback track the top two; a new best pushes the old best down to
            // fallback. A fallback is only tracked when two results are still wanted.
            if (best == null || compareEnglishCandidate(candidate, best) < 0) {
                fallback = best;
                best = candidate;
            } else if (remaining > 1 && !candidate.pinyin.equals(best.pinyin)
                    && (fallback == null || compareEnglishCandidate(candidate, fallback) < 0)) {
                fallback = candidate;
            }
        }

        for (int index = 0; index < personalEnglish.size(); index++) {
            Candidate candidate = personalEnglish.get(index);
            if (!candidate.pinyin.startsWith(key) || candidate.pinyin.equals(key)
                    || seen.contains(candidate.pinyin)) continue;
            // A personal word equal to best replaces it only if it ranks higher, and then without
            // pushing the old best to fallback, so one word never fills both places. A personal
            // word ranking below best can still take fallback; one ranking above becomes best and
            // pushes the old best down unless fallback already holds that word.
            if (best != null && candidate.pinyin.equals(best.pinyin)) {
                if (compareEnglishCandidate(candidate, best) >= 0) continue;
            } else if (best != null && compareEnglishCandidate(candidate, best) >= 0) {
                if (remaining > 1 && (fallback == null
                        || compareEnglishCandidate(candidate, fallback) < 0)) {
                    fallback = candidate;
                }
                continue;
            } else if (best != null && (fallback == null
                    || !best.pinyin.equals(fallback.pinyin))) {
                fallback = best;
            }
            best = candidate;
        }

        // seen holds quick-phrase texts and is compared with the lowercase word, so a word already
        // offered as a lowercase quick phrase is not offered twice.
        if (best != null && seen.add(best.pinyin)) {
            output.add(EnglishInput.matchCase(input, best.text));
        }
        if (output.size() < 2 && fallback != null && seen.add(fallback.pinyin)) {
            output.add(EnglishInput.matchCase(input, fallback.text));
        }
        return output;
    }

    private static boolean containsHan(String text) {
        if (text == null) return false;
        for (int offset = 0; offset < text.length();) {
            int value = text.codePointAt(offset);
            if (Character.UnicodeScript.of(value) == Character.UnicodeScript.HAN) return true;
            offset += Character.charCount(value);
        }
        return false;
    }

    /**
     * Counts Han characters, CJK Symbols and Punctuation (U+3000–303F) and Halfwidth and Fullwidth
     * Forms (U+FF00–FFEF), so a quick phrase of full-width punctuation is not offered as English.
     */
    private static boolean containsChinese(String text) {
        if (text == null) return false;
        for (int offset = 0; offset < text.length();) {
            int value = text.codePointAt(offset);
            if (Character.UnicodeScript.of(value) == Character.UnicodeScript.HAN
                    || (value >= 0x3000 && value <= 0x303f)
                    || (value >= 0xff00 && value <= 0xffef)) return true;
            offset += Character.charCount(value);
        }
        return false;
    }

    /**
     * Lower bound in english by lowercase word: the index of the first word not less than input,
     * or english.size() if there is none.
     */
    private int englishStart(String input) {
        int low = 0;
        int high = english.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (english.get(middle).pinyin.compareTo(input) < 0) {
                low = middle + 1;
            } else high = middle;
        }
        return low;
    }

    /**
     * Returns at most two English rows for 2 or more letters: the exact dictionary word, exact
     * personal words and the completions from englishCandidates. Exact matches sort first, then by
     * learned count and weight; the sort is stable, so equal rows keep insertion order, and
     * case-insensitive duplicates after the first are dropped.
     */
    private List<Candidate> englishFullMatches(String input) {
        List<Candidate> output = new ArrayList<>();
        if (!isAsciiLower(input, 2, Integer.MAX_VALUE)) return output;
        int start = englishStart(input);
        if (start < english.size() && english.get(start).pinyin.equals(input)) {
            Candidate candidate = english.get(start);
            output.add(new Candidate(input, candidate.text, candidate.weight, input.length()));
        }
        for (Candidate candidate : personalEnglish) {
            if (candidate.pinyin.equals(input)) {
                output.add(new Candidate(input, candidate.text, 1, input.length()));
            }
        }
        for (String text : englishCandidates(input)) {
            output.add(new Candidate(text.toLowerCase(Locale.ROOT), text, 1, input.length()));
        }
        output.sort(Comparator.<Candidate>comparingInt(candidate -> candidate.pinyin.equals(input) ? 0 : 1)
                .thenComparing(Comparator.<Candidate>comparingInt(candidate -> learnedCount(candidate)).reversed())
                .thenComparing(Comparator.<Candidate>comparingInt(candidate -> candidate.weight).reversed()));
        Set<String> visible = new HashSet<>();
        output.removeIf(candidate -> !visible.add(candidate.text.toLowerCase(Locale.ROOT)));
        if (output.size() > 2) output.subList(2, output.size()).clear();
        return output;
    }

    /**
     * Copies both levels and wraps them unmodifiable, so later changes to the caller's maps do not
     * reach the engine; setPersonalPredictionsImmutable skips the copy and uses the caller's map
     * as given, with null read as empty.
     */
    void setPersonalPredictions(Map<String, Map<String, Integer>> predictions) {
        Map<String, Map<String, Integer>> copy = new HashMap<>();
        predictions.forEach((context, values) -> copy.put(context,
                Collections.unmodifiableMap(new HashMap<>(values))));
        personalPredictions = Collections.unmodifiableMap(copy);
    }

    void setPersonalPredictionsImmutable(
            Map<String, Map<String, Integer>> predictions) {
        personalPredictions = predictions == null
                ? Collections.emptyMap() : predictions;
    }

    /**
     * Rebuilds personal initials from personalFull. Codes already in personalInitialCodes are
     * reused; others come from initialsFor, which depends on pronunciations, so installDictionary
     * empties personalInitialCodes before calling this. The code map is rebuilt from current
     * entries only, so removed words lose their stored codes.
     */
    private void buildPersonalInitials() {
        Map<String, List<Candidate>> merged = new HashMap<>();
        Map<String, Set<String>> codes = new HashMap<>();
        for (List<Candidate> candidates : personalFull.values()) {
            for (Candidate candidate : candidates) {
                String key = candidate.pinyin + "\t" + candidate.text;
                Set<String> baseCodes = personalInitialCodes.get(key);
                if (baseCodes == null) {
                    baseCodes = Collections.unmodifiableSet(new HashSet<>(initialsFor(candidate)));
                }
                codes.put(key, baseCodes);
                for (String initial : baseCodes) {
                    merged.computeIfAbsent(initial, ignored -> new ArrayList<>()).add(candidate);
                }
            }
        }
        personalInitialCodes = Collections.unmodifiableMap(codes);
        for (Map.Entry<String, List<Candidate>> entry : merged.entrySet()) {
            entry.getValue().sort(Comparator.<Candidate>comparingInt(this::learnedCount).reversed()
                    .thenComparing(candidate -> candidate.text).thenComparing(candidate -> candidate.pinyin));
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        Map<String, List<String>> byDigits = new HashMap<>();
        for (String code : merged.keySet()) {
            byDigits.computeIfAbsent(digits(code), ignored -> new ArrayList<>()).add(code);
        }
        for (Map.Entry<String, List<String>> entry : byDigits.entrySet()) {
            Collections.sort(entry.getValue());
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        personalInitials = Collections.unmodifiableMap(merged);
        personalNumericInitials = Collections.unmodifiableMap(byDigits);
    }

    /**
     * Splits the lexicon: texts of ASCII letters become personal English grouped by the keypad
     * digits of their spelling; all-Han texts go into personalFull and personalNine; any other
     * text only gives a learned count. Every row gets weight 1 and consumes its whole spelling.
     * The maps are fully built before being published, then personal initials are rebuilt.
     */
    void setPersonal(List<PersonalLexicon.Entry> entries) {
        personal = Collections.unmodifiableList(new ArrayList<>(entries));
        cachedInput = null;
        Map<String, Integer> counts = new HashMap<>(entries.size() * 2);
        Map<String, List<Candidate>> full = new HashMap<>();
        Map<String, List<Candidate>> nine = new HashMap<>();
        List<Candidate> english = new ArrayList<>();
        Map<String, List<Candidate>> englishNine = new HashMap<>();
        for (PersonalLexicon.Entry entry : entries) {
            counts.put(entry.pinyin + "\t" + entry.text, entry.count);
            if (isAsciiLetters(entry.text)) {
                Candidate candidate = new Candidate(entry.pinyin, entry.text, 1, entry.pinyin.length());
                english.add(candidate);
                englishNine.computeIfAbsent(candidate.nineCode, ignored -> new ArrayList<>()).add(candidate);
                continue;
            }
            if (!isAllHan(entry.text)) continue;
            Candidate candidate = new Candidate(entry.pinyin, entry.text, 1, entry.pinyin.length());
            full.computeIfAbsent(candidate.pinyin, ignored -> new ArrayList<>()).add(candidate);
            nine.computeIfAbsent(candidate.nineCode, ignored -> new ArrayList<>()).add(candidate);
        }
        personalCounts = Collections.unmodifiableMap(counts);
        personalEnglish = Collections.unmodifiableList(english);
        for (Map.Entry<String, List<Candidate>> entry : englishNine.entrySet()) {
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        personalEnglishNine = Collections.unmodifiableMap(englishNine);
        for (Map.Entry<String, List<Candidate>> entry : full.entrySet()) {
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        for (Map.Entry<String, List<Candidate>> entry : nine.entrySet()) {
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        personalFull = Collections.unmodifiableMap(full);
        personalNine = Collections.unmodifiableMap(nine);
        buildPersonalInitials();
    }

    private static boolean isAllHan(String text) {
        if (text == null || text.isEmpty()) return false;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            if (Character.UnicodeScript.of(codePoint) != Character.UnicodeScript.HAN) return false;
            offset += Character.charCount(codePoint);
        }
        return true;
    }

    /**
     * Zero for anything not in the personal lexicon, including a learned text offered under a
     * different reading.
     */
    private int learnedCount(Candidate candidate) {
        return personalCounts.getOrDefault(candidate.pinyin + "\t" + candidate.text, 0);
    }

    /**
     * Null or empty input clears every quick-phrase table. Otherwise each item's code is
     * normalized and its text trimmed, items left with an empty code or text are dropped, and the
     * rest keep their order, keyed by code and by the code's keypad digits, where non-letters are
     * dropped, e.g. "abc" under "222".
     */
    void setQuickPhrases(List<QuickPhrases.Item> items) {
        if (items == null || items.isEmpty()) {
            quickPhrases = Collections.emptyList();
            quickFull = Collections.emptyMap();
            quickNine = Collections.emptyMap();
            cachedInput = null;
            return;
        }
        List<QuickPhrases.Item> all = new ArrayList<>();
        Map<String, List<QuickPhrases.Item>> full = new HashMap<>();
        Map<String, List<QuickPhrases.Item>> nine = new HashMap<>();
        for (QuickPhrases.Item item : items) {
            if (item == null) continue;
            String code = QuickPhrases.normalizeCode(item.code);
            String text = item.text == null ? "" : item.text.trim();
            if (code.isEmpty() || text.isEmpty()) continue;
            QuickPhrases.Item normalized = new QuickPhrases.Item(code, text);
            all.add(normalized);
            full.computeIfAbsent(code, ignored -> new ArrayList<>()).add(normalized);
            nine.computeIfAbsent(digits(code), ignored -> new ArrayList<>()).add(normalized);
        }
        for (Map.Entry<String, List<QuickPhrases.Item>> entry : full.entrySet()) {
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        for (Map.Entry<String, List<QuickPhrases.Item>> entry : nine.entrySet()) {
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        quickPhrases = Collections.unmodifiableList(all);
        quickFull = Collections.unmodifiableMap(full);
        quickNine = Collections.unmodifiableMap(nine);
        cachedInput = null;
    }

    /**
     * Three lookups: nine-key digits find phrases whose code has those digits; fullMode letters
     * find phrases whose code equals the input; otherwise, for 2 or more letters, phrases whose
     * code extends the input. Exact rows weigh 1,000,000 and prefix rows 900,000; every row
     * consumes the whole input and is marked userSelected. Prefix rows carry the typed input as
     * inputCode, exact rows their own code.
     */
    private List<Candidate> quickPhraseCandidates(String input, boolean nine, boolean fullMode) {
        if (input.isEmpty() || zhuyin || quickPhrases.isEmpty()) return Collections.emptyList();
        List<Candidate> output = new ArrayList<>();
        if (nine) {
            // A chosen syllable switches quick phrases off for nine-key input.
            if (!selectedSyllable.isEmpty() || !input.matches("[2-9]+")) return output;
            for (QuickPhrases.Item item : quickNine.getOrDefault(input, Collections.emptyList())) {
                Candidate candidate = new Candidate(item.code, item.text, 1_000_000, input.length(),
                        item.code);
                candidate.userSelected = true;
                output.add(candidate);
            }
            return output;
        }
        if (!input.matches("[a-z]+")) return output;
        if (fullMode) {
            for (QuickPhrases.Item item : quickFull.getOrDefault(input, Collections.emptyList())) {
                Candidate candidate = new Candidate(item.code, item.text, 1_000_000, input.length(),
                        item.code);
                candidate.userSelected = true;
                output.add(candidate);
            }
            return output;
        }
        if (input.length() < 2) return output;
        for (QuickPhrases.Item item : quickPhrases) {
            if (item.code.length() <= input.length() || !item.code.startsWith(input)) continue;
            Candidate candidate = new Candidate(item.code, item.text, 900_000, input.length(), input);
            candidate.userSelected = true;
            output.add(candidate);
        }
        return output;
    }

    /**
     * Order: exact quick phrases, the first normal candidate, prefix quick phrases, then the
     * remaining normal candidates; e.g. normal [A, B], exact [Q] and prefix [P] give [Q, A, P, B].
     * Duplicates by text and consumed length keep their first place.
     */
    private List<Candidate> withQuickPhrases(String input, boolean nine, List<Candidate> normal) {
        if (quickPhrases.isEmpty() || input.isEmpty() || zhuyin) return normal;
        List<Candidate> full = quickPhraseCandidates(input, nine, true);
        List<Candidate> prefix = nine ? Collections.emptyList()
                : quickPhraseCandidates(input, false, false);
        if (full.isEmpty() && prefix.isEmpty()) return normal;
        List<Candidate> output = new ArrayList<>(full.size() + prefix.size() + normal.size());
        output.addAll(full);
        if (!normal.isEmpty()) {
            output.add(normal.get(0));
            output.addAll(prefix);
            if (normal.size() > 1) output.addAll(normal.subList(1, normal.size()));
        } else {
            output.addAll(prefix);
        }
        Set<String> seen = new HashSet<>();
        output.removeIf(candidate -> !seen.add(candidate.text + ":" + candidate.consumed));
        return output;
    }

    void rememberNinePrediction(String readable, String digits) {
        originalNineReading = readable;
        originalNineDigits = digits;
    }

    /**
     * Without a chosen syllable the argument comes back unchanged. With one, the reading saved by
     * rememberNinePrediction is returned only while the keypad digits of composing still equal the
     * saved digits, else an empty string.
     */
    String ninePrediction(String readable) {
        if (selectedSyllable.isEmpty()) return readable;
        return originalNineDigits.equals(InputQuality.nineDigits(composing))
                ? originalNineReading : "";
    }

    /**
     * Each mode setter returns early when nothing changes, so the candidate cache survives
     * repeated calls with the same value.
     */
    void setDoublePinyin(boolean enabled) {
        if (doublePinyin == enabled) return;
        doublePinyin = enabled;
        cachedInput = null;
    }

    void setPinyinCorrection(boolean enabled) {
        if (pinyinCorrection == enabled) return;
        pinyinCorrection = enabled;
        cachedInput = null;
    }

    void setFuzzyMask(int mask) {
        if (fuzzyMask == mask) return;
        fuzzyMask = mask;
        cachedInput = null;
    }

    int fuzzyMask() { return fuzzyMask; }

    /**
     * The value is normalized first, so two spellings of one scheme do not reset anything; on a
     * real change both the candidate and the pinyin-choice caches are cleared.
     */
    void setDoublePinyinScheme(String value) {
        String next = DoublePinyinSchemes.normalize(value);
        if (doublePinyinScheme.equals(next)) return;
        doublePinyinScheme = next;
        cachedInput = null;
        cachedChoicesInput = null;
    }

    String doublePinyinScheme() { return doublePinyinScheme; }

    Set<String> syllableSpellings() { return syllables.keySet(); }

    void setZhuyin(boolean enabled) {
        if (zhuyin == enabled) return;
        zhuyin = enabled;
        cachedInput = null;
    }

    Map<String, List<String>> zhuyinIndex() { return zhuyinSyllables; }

    /**
     * tones maps "codePoint:pinyin", with the code point in decimal, to a bit mask where bit n
     * means tone n; e.g. mask 5 (binary 101) answers true for tones 0 and 2. A missing key reads
     * as 0, so no tone matches.
     */
    boolean hasTone(int codePoint, String pinyin, int tone) {
        return (tones.getOrDefault(codePoint + ":" + pinyin, 0) & 1 << tone) != 0;
    }

    /**
     * Rows of three tab-separated fields: decimal code point, pinyin, bit mask. Rows with another
     * field count or a mask parseInt rejects are skipped; the map replaces the old one only after
     * the whole read.
     */
    void loadTones(Reader source) {
        Map<String, Integer> parsed = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(source)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                if (fields.length != 3) continue;
                try { parsed.put(fields[0] + ":" + fields[1], Integer.parseInt(fields[2])); }
                catch (NumberFormatException ignored) { /* Rows with a malformed mask are skipped. */ }
            }
        } catch (IOException error) { throw new IllegalStateException(error); }
        tones = Collections.unmodifiableMap(parsed);
    }

    /**
     * Starts the full runtime load once and hands back the same future while it is running or
     * after it succeeded, starting again only after failure or cancellation; synchronized keeps
     * two callers from starting two loads. The starter tables are published before the slower
     * supplements, so an engine can be set up while the rest loads.
     */
    static synchronized CompletableFuture<PinyinEngine> preloadRuntime(Context context) {
        if (runtime != null && !runtime.isCompletedExceptionally()
                && !runtime.isCancelled()) return runtime;
        Context appContext = context.getApplicationContext();
        // Runs on the common pool at background priority; the task captures only the application
        // context.
        runtime = CompletableFuture.supplyAsync(() -> {
            long started = DiagnosticLog.start();
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            PinyinEngine built = starter(appContext);
            // starterReady keeps only its first value; after a retry starterTemplate is replaced
            // but starterReady still holds the earlier snapshot.
            starterTemplate = built.snapshot();
            starterReady.complete(starterTemplate);
            try {
                // From here on, any failure closes the prediction index and fails the runtime
                // future, while starterReady stays complete.
                built.predictionIndex = PredictionIndex.open(appContext);
                // Runtime spellings are added with weight 1 only where the dictionary lacks them;
                // the display table and zhuyin index are then rebuilt from the merged table.
                Map<String, Integer> merged = new HashMap<>(built.syllables);
                try (BufferedReader syllableReader = new BufferedReader(new InputStreamReader(
                        appContext.getAssets().open("runtime-syllables.txt"), StandardCharsets.UTF_8))) {
                    String line; while ((line = syllableReader.readLine()) != null) {
                        if (!line.isEmpty()) merged.putIfAbsent(line, 1);
                    }
                }
                built.syllables = Collections.unmodifiableMap(merged);
                built.nineDisplay = new NinePreedit(built.syllables);
                built.zhuyinSyllables = Collections.unmodifiableMap(
                        ZhuyinInput.index(merged.keySet()));
                // loadEnglish merges into the english list already filled from english-words.txt,
                // and this file's rows replace the same words.
                built.loadEnglish(new InputStreamReader(appContext.getAssets().open(
                        "english-expanded.tsv"), StandardCharsets.UTF_8));
                built.loadContinuations(new InputStreamReader(
                        appContext.getAssets().open("brand-continuations.tsv"),
                        StandardCharsets.UTF_8));
                built.loadEmojiKeywords(new InputStreamReader(
                        appContext.getAssets().open("emoji-keywords.tsv"),
                        StandardCharsets.UTF_8));
                built.loadEmojiLabels(new InputStreamReader(
                        appContext.getAssets().open("emoji.tsv"), StandardCharsets.UTF_8));
                built.loadChineseEmojiLabels(new InputStreamReader(
                        appContext.getAssets().open("emoji-zh.tsv"), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException error) {
                PredictionIndex index = built.predictionIndex;
                if (index != null) index.close();
                throw new IllegalStateException("Missing runtime supplements", error);
            }
            DiagnosticLog.finish("runtime_dictionary_load", started);
            return built;
        });
        return runtime;
    }

    /**
     * Makes a new Rime-backed engine sharing the published starter tables; before preloadRuntime
     * publishes them, the engine starts with empty tables.
     */
    static PinyinEngine starterForService(Context context) {
        PinyinEngine ready = starterTemplate;
        PinyinEngine engine = new PinyinEngine();
        if (ready != null) engine.installDictionary(ready);
        return engine;
    }

    /**
     * Builds a small engine from pinyin-starter.tsv plus everyday vocabulary, common English
     * (which also fills the english list) and tones; any missing asset fails with
     * IllegalStateException.
     */
    static PinyinEngine starter(Context context) {
        try {
            PinyinEngine engine = new PinyinEngine(
                    new InputStreamReader(context.getAssets().open("pinyin-starter.tsv"),
                    StandardCharsets.UTF_8));
            engine.loadEverydayVocabulary(new InputStreamReader(
                    context.getAssets().open("everyday-vocabulary.tsv"), StandardCharsets.UTF_8));
            engine.loadCommonEnglish(new InputStreamReader(
                    context.getAssets().open("english-words.txt"), StandardCharsets.UTF_8));
            engine.loadTones(new InputStreamReader(
                    context.getAssets().open("zhuyin-tones.tsv"), StandardCharsets.UTF_8));
            return engine;
        } catch (IOException error) {
            throw new IllegalStateException("Missing starter dictionary", error);
        }
    }

    /** Share another engine's dictionary tables with this one. */
    void installDictionary(PinyinEngine source) {
        // References are copied, not contents, so engines share these tables and must treat them
        // as read-only. Personal lexicon, quick phrases, composing state and settings stay as they
        // are; only the candidate and choice caches are cleared, and personal initials are
        // recomputed against the new pronunciations.
        full = source.full; numeric = source.numeric; textIndex = source.textIndex;
        predictionIndex = source.predictionIndex;
        initials = source.initials; numericInitials = source.numericInitials;
        pronunciations = source.pronunciations;
        singleFull = source.singleFull; singleNine = source.singleNine;
        english = source.english; englishNine = source.englishNine;
        commonEnglish = source.commonEnglish; continuations = source.continuations;
        emojiSuggestions = source.emojiSuggestions;
        everydayVocabulary = source.everydayVocabulary;
        syllables = source.syllables; nineDisplay = source.nineDisplay;
        pairWeights = source.pairWeights; precedingWeights = source.precedingWeights;
        zhuyinSyllables = source.zhuyinSyllables; tones = source.tones;
        cachedInput = null; cachedChoicesInput = null;
        personalInitialCodes = Collections.emptyMap(); buildPersonalInitials();
    }

    /** Share immutable lexical tables while isolating one keyboard session. */
    PinyinEngine snapshot() {
        // Built without Rime, so usingRime is always false and edits go to the snapshot's own
        // composing buffer. Personal tables and quick phrases are shared by reference; composing
        // text, selection and settings are copied, while caches and nine-key pick history start
        // empty.
        PinyinEngine snapshot = new PinyinEngine(false);
        snapshot.installDictionary(this);
        snapshot.personal = personal;
        snapshot.personalCounts = personalCounts;
        snapshot.personalPredictions = personalPredictions;
        snapshot.personalFull = personalFull;
        snapshot.personalNine = personalNine;
        snapshot.personalInitials = personalInitials;
        snapshot.personalNumericInitials = personalNumericInitials;
        snapshot.personalInitialCodes = personalInitialCodes;
        snapshot.quickPhrases = quickPhrases;
        snapshot.quickFull = quickFull;
        snapshot.quickNine = quickNine;
        snapshot.composing.append(composing);
        snapshot.selectedSyllable = selectedSyllable;
        snapshot.zhuyin = zhuyin;
        snapshot.doublePinyin = doublePinyin;
        snapshot.doublePinyinScheme = doublePinyinScheme;
        snapshot.pinyinCorrection = pinyinCorrection;
        snapshot.fuzzyMask = fuzzyMask;
        return snapshot;
    }

    /**
     * Stores a list ranked outside candidates() as the cache for the current composing text, so
     * candidates(), immediateComposition and exactText all see the order that is shown.
     */
    void acceptCandidates(boolean nineMode, List<Candidate> ranked) {
        cachedInput = composing.toString();
        cachedNine = nineMode;
        cached = new ArrayList<>(ranked);
    }

    /**
     * Needs rime to be non-null; the display table is passed so Rime can format pending keys.
     */
    String rawLetters() {
        return rime.rawLetters(nineDisplay);
    }

    /**
     * Builds the preedit. In nine-key mode with a valid cache, the top candidate shapes it: if it
     * is not a correction, fits within composing, has a code of letters or apostrophes and agrees
     * with the chosen syllable, its code shows for the consumed keys and the rest as readable
     * digits. E.g. composing "64426" with top pinyin "ni" consuming 2 shows "ni" plus
     * readableDigits("426"). Otherwise the chosen syllable is followed by the remaining keys.
     */
    String immediateComposition(boolean nineMode) {
        boolean hasNativeCandidate = nineMode
                && cachedNine && cached != null && !cached.isEmpty()
                && composing.toString().equals(cachedInput);
        if (usingRime()) return rime.preedit(
                hasNativeCandidate ? cached.get(0) : null, nineDisplay);
        if (!nineMode) return composing.toString();
        if (composing.length() == 0) return "";
        if (hasNativeCandidate) {
            Candidate selected = cached.get(0);
            // Without an inputCode, the code is the first consumed letters of pinyin, clamped to
            // its length.
            String selectedCode = selected.inputCode != null ? selected.inputCode
                    : selected.pinyin.substring(0, Math.min(selected.pinyin.length(),
                    selected.consumed));
            if (!selected.corrected && selected.consumed > 0
                    && selected.consumed <= composing.length()
                    && isLowerOrApos(selectedCode)
                    && selected.pinyin.startsWith(selectedSyllable)) {
                return selectedCode + readableDigits(composing.substring(selected.consumed));
            }
        }
        return selectedSyllable + readableDigits(composing.substring(
                Math.min(selectedSyllable.length(), composing.length())));
    }

    /**
     * NinePreedit turns digits into spellings where it can; any digit it leaves becomes a fixed
     * letter from "aehjoptw", indexed by digit minus '2', e.g. '2' gives 'a' and '9' gives 'w'.
     */
    private String readableDigits(String digits) {
        String readable = nineDisplay.format(digits, "").replace(" ", "");
        StringBuilder output = new StringBuilder(readable);
        for (int index = 0; index < output.length(); index++) {
            char value = output.charAt(index);
            if (value >= '2' && value <= '9') {
                output.setCharAt(index, "aehjoptw".charAt(value - '2'));
            }
        }
        return output.toString();
    }

    /**
     * Rejects text FontSettings cannot show and text holding any code point in U+2E80–2FFF, the
     * Bopomofo blocks U+3100–312F and U+31A0–31BF, the CJK Strokes block U+31C0–31EF, or
     * RADICAL_COMPONENTS. The Reader constructor uses it to drop whole dictionary rows.
     */
    static boolean validText(String candidate) {
        if (!FontSettings.hasVisibleText(candidate)) return false;
        for (int offset = 0, codePoint; offset < candidate.length();
             offset += Character.charCount(codePoint)) {
            codePoint = candidate.codePointAt(offset);
            if ((codePoint >= 0x2e80 && codePoint <= 0x2fff)
                    || (codePoint >= 0x3100 && codePoint <= 0x312f)
                    || (codePoint >= 0x31a0 && codePoint <= 0x31bf)
                    || (codePoint >= 0x31c0 && codePoint <= 0x31ef)
                    || (codePoint < 0x10000
                    && RADICAL_COMPONENTS.indexOf(codePoint) >= 0)) return false;
        }
        return true;
    }

    /**
     * Scores how well next follows previous from the pair of last and first code points: 0 if
     * either is empty or the pair is unseen, else 0.8·ln(1+count)/ln(1+leftTotal). leftTotal is
     * the heaviest pair starting with the same character, so the ratio is at most 1; e.g. count 99
     * and leftTotal 9999 give 0.8·ln 100 / ln 10000 = 0.4.
     */
    private double connectionScore(String previous, String next) {
        if (previous.isEmpty() || next.isEmpty()) return 0.0;
        int left = previous.codePointBefore(previous.length());
        long pair = ((long) left << 32) | next.codePointAt(0);
        int count = pairWeights.getOrDefault(pair, 0);
        if (count == 0) return 0.0;
        int leftTotal = precedingWeights.get(left);
        return 0.8 * Math.log1p(count) / Math.log1p(leftTotal);
    }

    /**
     * Depth-first enumeration of syllable splits, trying longer syllables first and joining them
     * with apostrophes. reachable[offset] says a split from offset can reach the end, so dead
     * branches are never entered; the search stops after 12 paths or on interrupt.
     */
    private void spellingPaths(String letters, int offset, String pinyin, List<String> output, boolean[] reachable) {
        if (output.size() >= 12 || !reachable[offset] || Thread.currentThread().isInterrupted()) {
            return;
        }
        if (offset == letters.length()) {
            output.add(pinyin);
            return;
        }
        for (int end = Math.min(letters.length(), offset + 6); end > offset; end--) {
            String spelling = letters.substring(offset, end);
            if (!reachable[end] || !syllables.containsKey(spelling)) continue;
            spellingPaths(letters, end, pinyin.isEmpty() ? spelling : pinyin + "'" + spelling,
                    output, reachable);
        }
    }

    /**
     * Builds syllable and keypad-digit pairs once per syllables map; when the map is replaced, as
     * preloadRuntime does, the identity check notices and the table is rebuilt.
     */
    private String[][] syllableDigitPairs() {
        if (syllables == cachedSyllableDigitsSource && cachedSyllableDigits != null) {
            return cachedSyllableDigits;
        }
        String[][] pairs = new String[syllables.size()][2];
        int index = 0;
        for (String syllable : syllables.keySet()) {
            pairs[index][0] = syllable;
            pairs[index][1] = digits(syllable);
            index++;
        }
        cachedSyllableDigits = pairs;
        cachedSyllableDigitsSource = syllables;
        return pairs;
    }

    /**
     * Lists spellings the pending input could stand for. In digit modes every syllable is compared
     * over the shared length, a position matching when the key equals the syllable's digit or its
     * letter; e.g. keys "94" take "zh" from "zhang" and "xi" from "xi", sorted longest first, then
     * alphabetically. For full-keyboard letters it lists whole segmentations instead, e.g. "xian"
     * may give "xian" and "xi'an"; a single segmentation gives an empty list.
     */
    List<String> pinyinChoices() {
        if (zhuyin || doublePinyin || (usingRime() && rime.nineMode()) || !isLowerOrApos(composing)) {
            // With Rime the pending keys come from it; locally they are composing after the chosen
            // syllable.
            String digits = usingRime() ? rime.pendingNineKeys()
                    : composing.substring(Math.min(selectedSyllable.length(), composing.length()));
            if (digits.equals(cachedChoicesInput)) return cachedChoices;
            Set<String> exactChoices = new TreeSet<>(Comparator
                    .comparingInt(String::length).reversed()
                    .thenComparing(Comparator.naturalOrder()));
            if (!digits.isEmpty()) {
                String[][] pairs = syllableDigitPairs();
                for (int index = 0; index < pairs.length; index++) {
                    if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
                    String[] pair = pairs[index];
                    String spelling = pair[0];
                    String value = pair[1];
                    int shared = Math.min(digits.length(), value.length());
                    int matched = 0;
                    while (matched < shared && (digits.charAt(matched) == value.charAt(matched)
                            || digits.charAt(matched) == spelling.charAt(matched))) matched++;
                    // A syllable shorter than the keys is offered whole; a longer one is offered
                    // only up to the key count.
                    if (matched == shared) exactChoices.add(spelling.substring(0, shared));
                }
            }
            cachedChoicesInput = digits;
            return cachedChoices = Collections.unmodifiableList(new ArrayList<>(exactChoices));
        }
        String letters = composing.toString().replace("'", "");
        String composingKey = "full:" + letters;
        if (composingKey.equals(cachedChoicesInput)) return cachedChoices;
        // reachable[i] is true when the letters from i to the end split into known syllables of 1
        // to 6 letters; filled from the end backwards, so spellingPaths never explores a split
        // that cannot finish.
        boolean[] reachable = new boolean[letters.length() + 1];
        reachable[letters.length()] = true;
        for (int offset = letters.length() - 1; offset >= 0; offset--) {
            for (int end = offset + 1; end <= Math.min(letters.length(), offset + 6); end++) {
                if (reachable[end] && syllables.containsKey(letters.substring(offset, end))) {
                    reachable[offset] = true;
                    break;
                }
            }
        }
        List<String> paths = new ArrayList<>();
        spellingPaths(letters, 0, "", paths, reachable);
        cachedChoicesInput = composingKey;
        return cachedChoices = paths.size() > 1
                ? Collections.unmodifiableList(paths) : Collections.emptyList();
    }

    /**
     * Returns false only when Rime refuses a nine-key pick. An empty spelling clears the selection
     * and the pick stack. On full-keyboard letters, a listed segmentation replaces the composing
     * text, e.g. "xian" becomes "xi'an", and becomes the whole selection. Otherwise the spelling
     * is a nine-key pick, pushed on the stack and appended to selectedSyllable. Both caches are
     * cleared on success.
     */
    boolean selectSyllable(String spelling) {
        if (spelling.isEmpty()) {
            selectedSyllable = "";
            originalNineReading = originalNineDigits = "";
            if (nineSyllables != null) nineSyllables.clear();
        } else if (!zhuyin && !doublePinyin && (!usingRime() || !rime.nineMode())
                && isLowerOrApos(composing) && pinyinChoices().contains(spelling)) {
            if (usingRime()) rime.setSpelling(spelling);
            else { composing.setLength(0); composing.append(spelling); }
            selectedSyllable = spelling;
        } else {
            RimeEngine.NineSyllable nativeEdit = null;
            if (usingRime()) {
                nativeEdit = rime.selectSyllable(spelling);
                if (nativeEdit == null) return false;
            }
            if (nineSyllables == null) nineSyllables = new ArrayDeque<>();
            nineSyllables.addLast(new NineSyllableSelection(spelling, nativeEdit));
            selectedSyllable += spelling;
        }
        cachedInput = null;
        cachedChoicesInput = null;
        return true;
    }

    /** Undo the most recently selected nine-key syllable. */
    boolean undoNineSyllable() {
        // With Rime, the native undo must succeed before local state changes, so both stay in
        // step; a pick recorded without a native edit cannot be undone while Rime is active.
        if (nineSyllables == null || nineSyllables.isEmpty()) return false;
        NineSyllableSelection edit = nineSyllables.peekLast();
        if (usingRime() && (edit.nativeEdit == null
                || !rime.undoSyllable(edit.nativeEdit))) return false;
        nineSyllables.removeLast();
        selectedSyllable = selectedSyllable.substring(
                0, selectedSyllable.length() - edit.spelling.length());
        cachedInput = null; cachedChoicesInput = null;
        return true;
    }

    String selectedSyllable() { return selectedSyllable; }

    /**
     * Selects the first path only if it is still a current choice; returns 0 on success and -1 for
     * no paths, a stale path or a refused pick.
     */
    int cycleSyllable(List<String> paths) {
        if (paths.isEmpty()) return -1;
        if (!pinyinChoices().contains(paths.get(0))) return -1;
        return selectSyllable(paths.get(0)) ? 0 : -1;
    }

    /**
     * Builds an empty engine, then installs the bundled dictionary from cache or asset. Everyday
     * vocabulary and tones are required and throw when missing; English, continuations and emoji
     * only log a warning. Common English loads before the expanded file, so the expanded rows win
     * for the same word, and emoji labels sit in one try block with their keywords so they only
     * load after them.
     */
    PinyinEngine(Context context) {
        this(new StringReader(""));
        installDictionary(loadBundledDictionary(context));
        try {
            loadEverydayVocabulary(new InputStreamReader(context.getAssets().open("everyday-vocabulary.tsv"),
                    StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new IllegalStateException("Missing everyday vocabulary", error);
        }
        try {
            loadTones(new InputStreamReader(context.getAssets().open("zhuyin-tones.tsv"), StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new IllegalStateException("Missing pronunciation tones", error);
        }
        try {
            loadCommonEnglish(new InputStreamReader(context.getAssets().open("english-words.txt"),
                    StandardCharsets.UTF_8));
        } catch (IOException error) {
            Log.w("SoldaLia", "English dictionary unavailable", error);
        }
        try {
            loadEnglish(new InputStreamReader(context.getAssets().open("english-expanded.tsv"),
                    StandardCharsets.UTF_8));
        } catch (IOException error) {
            Log.w("SoldaLia", "Expanded English dictionary unavailable", error);
        }
        try {
            loadContinuations(new InputStreamReader(context.getAssets().open("brand-continuations.tsv"),
                    StandardCharsets.UTF_8));
        } catch (IOException error) {
            Log.w("SoldaLia", "Brand continuations unavailable", error);
        }
        try {
            loadEmojiKeywords(new InputStreamReader(context.getAssets().open("emoji-keywords.tsv"),
                    StandardCharsets.UTF_8));
            loadEmojiLabels(new InputStreamReader(context.getAssets().open("emoji.tsv"), StandardCharsets.UTF_8));
            loadChineseEmojiLabels(new InputStreamReader(context.getAssets().open("emoji-zh.tsv"),
                    StandardCharsets.UTF_8));
        } catch (IOException error) {
            Log.w("SoldaLia", "Emoji keywords unavailable", error);
        }
    }

    /**
     * Adds the lowercase word before any tab of each row, 2 to 32 letters, to the existing set,
     * then feeds every row to loadEnglish, so the same file fills both commonEnglish and the
     * english list. The rows are held in memory for that second pass.
     */
    void loadCommonEnglish(Reader source) {
        try (BufferedReader reader = new BufferedReader(source)) {
            StringBuilder rows = new StringBuilder();
            Set<String> words = new HashSet<>(commonEnglish);
            String line;
            while ((line = reader.readLine()) != null) {
                rows.append(line).append('\n');
                String value = line.trim();
                // Only the word before any tab counts.
                int tab = value.indexOf('\t');
                if (tab >= 0) value = value.substring(0, tab);
                String word = value.toLowerCase(Locale.ROOT);
                if (isAsciiLower(word, 2, 32)) words.add(word);
            }
            commonEnglish = Collections.unmodifiableSet(words);
            loadEnglish(new StringReader(rows.toString()));
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * A word is recommended when it is common, weighs at least 10,000 or has been learned.
     */
    private boolean recommendEnglish(Candidate candidate) {
        return commonEnglish.contains(candidate.pinyin) || candidate.weight >= 10000
                || learnedCount(candidate) > 0;
    }

    /**
     * Works in place: keeps recommended words, orders them by learned count, weight and text,
     * drops case-insensitive duplicates and keeps two.
     */
    private void filterEnglishMatches(List<Candidate> words) {
        words.removeIf(candidate -> !recommendEnglish(candidate));
        words.sort(Comparator.<Candidate>comparingInt(this::learnedCount).reversed()
                .thenComparing(Comparator.<Candidate>comparingInt(candidate -> candidate.weight).reversed())
                .thenComparing(candidate -> candidate.text));
        Set<String> seen = new HashSet<>();
        words.removeIf(candidate -> !seen.add(candidate.text.toLowerCase(Locale.ROOT)));
        if (words.size() > 2) words.subList(2, words.size()).clear();
    }

    /**
     * Rows are "Word<TAB>weight..."; the part before the first tab is the display form and its
     * lowercase form the key, which must be 2 to 32 letters. Within one source the first row of a
     * word wins; against earlier loads the new row replaces the old. A weight of 1 to 9 digits is
     * used, else 1; e.g. "Hello\t500" gives key "hello", display "Hello", weight 500 and digits
     * "43556".
     */
    void loadEnglish(Reader source) {
        Map<String, Candidate> merged = new LinkedHashMap<>();
        for (Candidate starter : english) merged.put(starter.pinyin, starter);
        Set<String> seenDisplay = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(source, 32_768)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String value = line.trim();
                if (value.isEmpty()) continue;
                int tab = value.indexOf('\t');
                String display = tab < 0 ? value : value.substring(0, tab);
                String word = display.toLowerCase(Locale.ROOT);
                if (!isAsciiLower(word, 2, 32) || !seenDisplay.add(word)) continue;
                int weight = 1;
                if (tab >= 0 && tab + 1 < value.length()) {
                    int next = value.indexOf('\t', tab + 1);
                    String token = next < 0 ? value.substring(tab + 1)
                            : value.substring(tab + 1, next);
                    if (isAsciiDigits(token, 1, 9)) weight = Integer.parseInt(token);
                }
                merged.put(word, new Candidate(word, display, weight, word.length()));
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        List<Candidate> parsed = new ArrayList<>(merged.values());
        parsed.sort(Comparator.comparing(candidate -> candidate.pinyin));
        Map<String, List<Candidate>> byNine = new HashMap<>();
        for (Candidate candidate : parsed) {
            byNine.computeIfAbsent(candidate.nineCode, key -> new ArrayList<>()).add(candidate);
        }
        english = Collections.unmodifiableList(parsed);
        englishNine = byNine; cachedInput = null;
    }

    /**
     * Uses the cached index in the no-backup directory when readDictionaryCache accepts it; any
     * failure, from a missing file to a bad checksum, parses pinyin.tsv instead and tries to
     * rewrite the cache. A cache is accepted whenever its format and this source string match, so
     * the string must change whenever pinyin.tsv changes.
     */
    private static PinyinEngine loadBundledDictionary(Context context) {
        File cache = new File(context.getNoBackupFilesDir(), "pinyin-index.bin");
        try {
            return readDictionaryCache(cache,
                    BuildConfig.DICTIONARY_SHA256);
        } catch (IOException | RuntimeException ignored) {
            Log.i("SoldaLia", "Preparing dictionary index");
        }
        PinyinEngine built = new PinyinEngine(open(context));
        try {
            built.writeDictionaryCache(cache,
                    BuildConfig.DICTIONARY_SHA256);
        } catch (IOException | RuntimeException error) {
            // The parsed dictionary stays usable without a cache.
            Log.w("SoldaLia", "Dictionary cache unavailable", error);
        }
        return built;
    }

    /**
     * Writes to a .tmp file, syncs it and renames it over the destination, so readers never see a
     * half-written cache. Layout: format, source string, entries, four index lists as positions in
     * the entries, syllables, pair weights, preceding weights, end marker, then the CRC32 of all
     * earlier bytes. After a successful move the finally finds nothing to delete.
     */
    void writeDictionaryCache(File destination, String expectedSource) throws IOException {
        File temporary = new File(destination.getPath() + ".tmp");
        CRC32 checksum = new CRC32();
        try {
            try (FileOutputStream file = new FileOutputStream(temporary);
                 DataOutputStream output = new DataOutputStream(
                         new CheckedOutputStream(new BufferedOutputStream(file, 65_536), checksum))) {
                output.writeInt(CACHE_FORMAT);
                output.writeUTF(expectedSource);
                output.writeInt(full.size());
                // Index lists are stored as positions in full, found by object identity, so every
                // entry of numeric, textIndex, singleFull and singleNine must be one of the
                // objects in full; an object missing from full has no position and the write
                // throws.
                IdentityHashMap<Candidate, Integer> ordinals = new IdentityHashMap<>(full.size());
                for (int index = 0; index < full.size(); index++) {
                    Candidate entry = full.get(index);
                    ordinals.put(entry, index);
                    output.writeUTF(entry.pinyin); output.writeUTF(entry.text);
                    output.writeInt(entry.weight);
                }
                writeIndex(output, numeric, ordinals); writeIndex(output, textIndex, ordinals);
                writeIndex(output, singleFull, ordinals); writeIndex(output, singleNine, ordinals);
                output.writeInt(syllables.size());
                for (Map.Entry<String, Integer> entry : syllables.entrySet()) {
                    output.writeUTF(entry.getKey()); output.writeInt(entry.getValue());
                }
                output.writeInt(pairWeights.size());
                for (Map.Entry<Long, Integer> entry : pairWeights.entrySet()) {
                    output.writeLong(entry.getKey()); output.writeInt(entry.getValue());
                }
                output.writeInt(precedingWeights.size());
                for (Map.Entry<Integer, Integer> entry : precedingWeights.entrySet()) {
                    output.writeInt(entry.getKey()); output.writeInt(entry.getValue());
                }
                // The checksum is taken after the marker has passed through the checked stream, so
                // it covers every byte up to and including the marker, matching what
                // readDictionaryCache computes.
                output.writeInt(0x474b494d); output.writeLong(checksum.getValue());
                output.flush(); file.getFD().sync();
            }
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    private static void writeIndex(DataOutputStream output, List<Candidate> values,
                                   IdentityHashMap<Candidate, Integer> ordinals) throws IOException {
        output.writeInt(values.size());
        for (Candidate value : values) output.writeInt(ordinals.get(value));
    }

    /**
     * Reads the layout written by writeDictionaryCache and throws IOException on a format or
     * source mismatch, an empty pinyin or text, a weight below 1, a count over 4,000,000, an
     * out-of-range position, numeric or textIndex not covering every entry, a wrong end marker or
     * checksum, or trailing bytes. Index lists resolve to the same entry objects, and initials are
     * rebuilt rather than stored.
     */
    static PinyinEngine readDictionaryCache(File source, String expectedSource) throws IOException {
        CRC32 checksum = new CRC32();
        PinyinEngine loaded;
        try (DataInputStream input = new DataInputStream(new CheckedInputStream(
                new BufferedInputStream(new FileInputStream(source), 65_536), checksum))) {
            if (input.readInt() != CACHE_FORMAT || !input.readUTF().equals(expectedSource)) {
                throw new IOException("Dictionary cache version mismatch");
            }
            // Made from an empty reader, so it starts with empty tables and its own RimeEngine;
            // every table is replaced below.
            loaded = new PinyinEngine(new StringReader(""));
            int entryCount = cacheSize(input);
            List<Candidate> entries = new ArrayList<>(entryCount);
            for (int index = 0; index < entryCount; index++) {
                String pinyin = input.readUTF(); String text = input.readUTF();
                int weight = input.readInt();
                if (pinyin.isEmpty() || text.isEmpty() || weight < 1) {
                    throw new IOException("Invalid dictionary entry");
                }
                entries.add(new Candidate(pinyin, text, weight, 0));
            }
            loaded.full = Collections.unmodifiableList(entries);
            loaded.numeric = readIndex(input, entries);
            loaded.textIndex = readIndex(input, entries);
            loaded.singleFull = readIndex(input, entries);
            loaded.singleNine = readIndex(input, entries);
            if (loaded.numeric.size() != entryCount
                    || loaded.textIndex.size() != entryCount) {
                throw new IOException("Incomplete dictionary index");
            }
            Map<String, Integer> loadedSyllables = new HashMap<>();
            for (int count = cacheSize(input); count > 0; count--) {
                loadedSyllables.put(input.readUTF(), input.readInt());
            }
            loaded.syllables = Collections.unmodifiableMap(loadedSyllables);
            loaded.nineDisplay = new NinePreedit(loaded.syllables);
            loaded.zhuyinSyllables = Collections.unmodifiableMap(
                    ZhuyinInput.index(loadedSyllables.keySet()));
            Map<Long, Integer> pairs = new HashMap<>();
            for (int count = cacheSize(input); count > 0; count--) {
                pairs.put(input.readLong(), input.readInt());
            }
            loaded.pairWeights = Collections.unmodifiableMap(pairs);
            Map<Integer, Integer> preceding = new HashMap<>();
            for (int count = cacheSize(input); count > 0; count--) {
                preceding.put(input.readInt(), input.readInt());
            }
            loaded.precedingWeights = Collections.unmodifiableMap(preceding);
            if (input.readInt() != 0x474b494d) throw new IOException("Invalid dictionary cache ending");
            // Taken before the stored checksum is read, so it covers exactly the bytes the writer
            // checksummed.
            long expectedChecksum = checksum.getValue();
            // read() returning -1 proves nothing follows the checksum.
            if (input.readLong() != expectedChecksum || input.read() != -1) {
                throw new IOException("Dictionary cache checksum mismatch");
            }
            loaded.buildInitials();
        }
        return loaded;
    }

    /**
     * Counts above 4,000,000 or below zero fail at once, so a corrupt size cannot size huge
     * collections.
     */
    private static int cacheSize(DataInputStream input) throws IOException {
        int size = input.readInt();
        if (size < 0 || size > 4_000_000) throw new IOException("Invalid dictionary cache size");
        return size;
    }

    /**
     * Each position must point into entries, and a list cannot be longer than entries.
     */
    private static List<Candidate> readIndex(DataInputStream input, List<Candidate> entries)
            throws IOException {
        int size = cacheSize(input);
        if (size > entries.size()) throw new IOException("Invalid dictionary index size");
        List<Candidate> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            int ordinal = input.readInt();
            if (ordinal < 0 || ordinal >= entries.size()) {
                throw new IOException("Invalid dictionary index reference");
            }
            result.add(entries.get(ordinal));
        }
        return Collections.unmodifiableList(result);
    }

    private static Reader open(Context context) {
        try {
            return new InputStreamReader(context.getAssets().open("pinyin.tsv"),
                    StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalStateException("Missing dictionary", error);
        }
    }

    private PinyinEngine() { this(true); }

    /**
     * Parses "pinyin<TAB>text[<TAB>weight]" rows; rows with fewer fields or text validText rejects
     * are skipped, and a missing or unparsable weight becomes 1. Every copy of a text then takes
     * the text's heaviest weight, e.g. rows "a\tW\t10" and "b\tW\t300" both end with 300. full and
     * numeric are sorted stably by code then descending weight, so equal rows keep file order, and
     * buildInitials runs last because it reads singleFull and full.
     */
    PinyinEngine(Reader source) {
        this(true);
        Map<String, Integer> first = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(source)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                if (fields.length < 2 || !validText(fields[1])) continue;
                int weight;
                if (fields.length >= 3) {
                    try {
                        weight = Integer.parseInt(fields[2]);
                    } catch (NumberFormatException error) {
                        weight = 1;
                    }
                } else {
                    weight = 1;
                }
                Candidate candidate = new Candidate(fields[0], fields[1], Math.max(1, weight), 0);
                full.add(candidate);
                // Single-character rows with pinyin of at most 6 characters define the syllable
                // table, which keeps the raw parsed weight from before the clamp to at least 1.
                if (fields[1].codePointCount(0, fields[1].length()) == 1 && fields[0].length() <= 6) {
                    syllables.merge(fields[0], weight, Math::max);
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        for (Candidate candidate : full) first.merge(candidate.text, candidate.weight, Math::max);
        Set<String> seenFirst = new HashSet<>();
        for (int index = 0; index < full.size(); index++) {
            Candidate candidate = full.get(index);
            int weight = first.get(candidate.text);
            full.set(index, new Candidate(candidate.pinyin, candidate.text, weight, 0));
            // Only a text's first row adds pair weights; every copy now carries the same weight
            // and the merge keeps the maximum, so later rows would change nothing.
            if (!seenFirst.add(candidate.text)) continue;
            int[] codePoints = candidate.text.codePoints().toArray();
            for (int valueIndex = 1; valueIndex < codePoints.length; valueIndex++) {
                long key = ((long) codePoints[valueIndex - 1] << 32) | codePoints[valueIndex];
                pairWeights.merge(key, weight, Math::max);
                precedingWeights.merge(codePoints[valueIndex - 1], weight, Math::max);
            }
        }
        // textIndex and numeric take the objects already in full, which writeDictionaryCache
        // relies on when it stores them as positions.
        textIndex = new ArrayList<>(full);
        textIndex.sort(Comparator.comparing(candidate -> candidate.text));
        textIndex = Collections.unmodifiableList(textIndex);
        numeric.addAll(full);
        full.sort(Comparator.comparing((Candidate lhs) -> lhs.pinyin)
                .thenComparing((lhs, rhs) -> Integer.compare(rhs.weight, lhs.weight)));
        numeric.sort(Comparator.comparing((Candidate lhs) -> lhs.nineCode)
                .thenComparing((lhs, rhs) -> Integer.compare(rhs.weight, lhs.weight)));
        List<Candidate> singles = new ArrayList<>();
        List<Candidate> numericSingles = new ArrayList<>();
        for (Candidate candidate : full) {
            if (candidate.text.codePointCount(0, candidate.text.length()) == 1) {
                singles.add(candidate);
            }
        }
        for (Candidate candidate : numeric) {
            if (candidate.text.codePointCount(0, candidate.text.length()) == 1) {
                numericSingles.add(candidate);
            }
        }
        singleFull = Collections.unmodifiableList(singles);
        singleNine = Collections.unmodifiableList(numericSingles);
        full = Collections.unmodifiableList(full);
        numeric = Collections.unmodifiableList(numeric);
        syllables = Collections.unmodifiableMap(syllables);
        nineDisplay = new NinePreedit(syllables);
        zhuyinSyllables = Collections.unmodifiableMap(ZhuyinInput.index(syllables.keySet()));
        pairWeights = Collections.unmodifiableMap(pairWeights);
        precedingWeights = Collections.unmodifiableMap(precedingWeights);
        buildInitials();
    }

    /**
     * Anything outside a–z passes through unchanged, e.g. an apostrophe stays an apostrophe and
     * 'k' gives '5'.
     */
    static char digitOf(char letter) {
        return letter < 'a' || letter > 'z' ? letter : DIGIT_GROUPS.charAt(letter - 'a');
    }

    /**
     * Drops every non-letter, so "xi'an" gives "9426"; null or empty gives an empty string.
     */
    static String digits(String pinyin) {
        if (pinyin == null || pinyin.isEmpty()) return "";
        StringBuilder output = new StringBuilder(pinyin.length());
        for (int index = 0; index < pinyin.length(); index++) {
            char value = pinyin.charAt(index);
            if (value >= 'a' && value <= 'z') output.append(DIGIT_GROUPS.charAt(value - 'a'));
        }
        return output.toString();
    }

    /**
     * Unlike digits, keeps non-letters in place, so nine-key input mixing chosen letters and keys
     * keeps its length: "x4" becomes "94".
     */
    private static String nineLookupCode(String input) {
        StringBuilder output = new StringBuilder(input.length());
        for (int index = 0; index < input.length(); index++) {
            char value = input.charAt(index);
            output.append(value < 'a' || value > 'z' ? value : digitOf(value));
        }
        return output.toString();
    }

    /**
     * Compares position by position: where input has a key 2–9, the code's letter must sit on that
     * key; anywhere else the characters must be equal. E.g. input "x4" accepts "xi" and rejects
     * "yi". With prefix the code may be longer than the input.
     */
    private static boolean matchesNineSpelling(String code, String input, boolean prefix) {
        if (prefix ? code.length() < input.length() : code.length() != input.length()) {
            return false;
        }
        String displayCode = nineLookupCode(code);
        for (int index = 0; index < input.length(); index++) {
            char expected = input.charAt(index);
            char actual = expected >= '2' && expected <= '9'
                    ? displayCode.charAt(index) : code.charAt(index);
            if (expected != actual) return false;
        }
        return true;
    }

    /**
     * Lower-bound search by code(nine); values must be sorted by that code, which holds for full
     * by pinyin and for numeric and singleNine by nineCode as long as their entries carry no
     * inputCode.
     */
    private int lower(List<Candidate> values, String input, boolean nine) {
        int begin = 0, end = values.size();
        while (begin < end) {
            int middle = (begin + end) >>> 1;
            if (values.get(middle).code(nine).compareTo(input) < 0) begin = middle + 1; else end = middle;
        }
        return begin;
    }

    private List<Candidate> matches(String input, boolean nine, int limit) {
        return matches(input, nine, limit, true);
    }

    private static boolean hasLowerAscii(String input) {
        for (int index = 0; index < input.length(); index++) {
            char value = input.charAt(index);
            if (value >= 'a' && value <= 'z') return true;
        }
        return false;
    }

    /**
     * Two paths. Nine-key input holding chosen letters searches numeric by its digit form, keeps
     * rows whose spelling fits the letters and scans the whole personal lexicon the same way.
     * Otherwise the run of rows with exactly this code is read from full or numeric, then personal
     * words with the same code are added. Both paths sort by learned count then weight and cut to
     * limit, so a learned personal word can push out a dictionary row.
     */
    private List<Candidate> matches(String input, boolean nine, int limit, boolean enforceSelection) {
        if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
        if (nine && hasLowerAscii(input)) {
            List<Candidate> output = new ArrayList<>();
            String lookupCode = nineLookupCode(input);
            for (int index = lower(numeric, lookupCode, true); index < numeric.size(); index++) {
                if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
                Candidate candidate = numeric.get(index);
                if (!candidate.nineCode.equals(lookupCode)) break;
                if (matchesNineSpelling(candidate.pinyin, input, false)
                        && (!enforceSelection || selectedSyllable.isEmpty()
                        || candidate.pinyin.startsWith(selectedSyllable))) output.add(candidate);
            }
            for (PersonalLexicon.Entry entry : personal) {
                if (matchesNineSpelling(entry.pinyin, input, false)
                        && (!enforceSelection || selectedSyllable.isEmpty()
                        || entry.pinyin.startsWith(selectedSyllable))) {
                    // Personal rows get weight 1 and consume their whole pinyin.
                    output.add(new Candidate(entry.pinyin, entry.text, 1, entry.pinyin.length()));
                }
            }
            output.sort(Comparator.<Candidate>comparingInt(this::learnedCount).reversed()
                    .thenComparing(Comparator.<Candidate>comparingInt(candidate -> candidate.weight).reversed()));
            return output.size() > limit ? new ArrayList<>(output.subList(0, limit)) : output;
        }
        List<Candidate> dictionary = nine ? numeric : full;
        List<Candidate> output = new ArrayList<>();
        // Nine-key separators are looked up without, then a reading must break at each.
        String code = nine ? input.replace("'", "") : input;
        // The scan stops after limit rows, before personal words and the learned-count sort; rows
        // of one code are already heaviest first, so these are the heaviest limit rows.
        for (int index = lower(dictionary, code, nine); index < dictionary.size() && output.size() < limit; index++) {
            Candidate candidate = dictionary.get(index);
            if (!candidate.code(nine).equals(code)) break;
            if (code.length() < input.length() && !fitsSeparators(candidate, input)) continue;
            // With a syllable chosen on the nine-key pad, keep only readings that begin with it.
            if (!nine || !enforceSelection || selectedSyllable.isEmpty()
                    || candidate.pinyin.startsWith(selectedSyllable)) {
                output.add(candidate);
            }
        }
        for (Candidate candidate : (nine ? personalNine : personalFull).getOrDefault(code, Collections.emptyList())) {
            if (nine && enforceSelection && !selectedSyllable.isEmpty()
                    && !candidate.pinyin.startsWith(selectedSyllable)) continue;
            if (code.length() < input.length() && !fitsSeparators(candidate, input)) continue;
            // Skip personal entries already listed with the same reading and text.
            boolean duplicate = output.stream().anyMatch(entry ->
                    entry.pinyin.equals(candidate.pinyin) && entry.text.equals(candidate.text));
            if (!duplicate) output.add(candidate);
        }
        output.sort((left, right) -> {
            int learned = Integer.compare(learnedCount(right), learnedCount(left));
            return learned == 0 ? Integer.compare(right.weight, left.weight) : learned;
        });
        if (output.size() > limit) output.subList(limit, output.size()).clear();
        return output;
    }

    private boolean fitsSeparators(Candidate candidate, String input) {
        return breaksAtSeparators(candidate.pinyin.replace("'", ""),
                candidate.text.codePointCount(0, candidate.text.length()), input);
    }

    /**
     * Whether pinyin splits into count syllables with a break at each separator of the nine-key
     * input: "xian" of 西安 fits "94'26", "xian" of 先 does not.
     */
    private boolean breaksAtSeparators(String pinyin, int count, String input) {
        if (pinyin.isEmpty() || count == 0) return pinyin.isEmpty() && count == 0;
        String keys = input.startsWith("'") ? input.substring(1) : input;
        int separator = keys.indexOf('\'');
        for (int end = Math.min(6, pinyin.length()); end > 0; end--) {
            if ((separator < 0 || separator >= end) && syllables.containsKey(pinyin.substring(0, end))
                    && breaksAtSeparators(pinyin.substring(end), count - 1, keys.substring(end))) return true;
        }
        return false;
    }

    /**
     * Segments input into dictionary words with a chart: chart[i] holds the 16 best-scoring texts
     * covering input up to i, and every reachable start tries pieces up to 32 characters. A piece
     * scores ln(weight+1) − 22 + 1.2·min(6, length) + connectionScore + 2·ln(1+learned count); the
     * −22 per piece favours fewer, longer words, e.g. a two-character word of weight 999 adds
     * about −12.7. Only paths covering the whole input are returned.
     */
    private List<Candidate> sentences(String input, boolean nine) {
        List<List<Path>> chart = new ArrayList<>();
        for (int index = 0; index <= input.length(); index++) chart.add(new ArrayList<>());
        chart.get(0).add(new Path("", "", 0));
        for (int start = 0; start < input.length(); start++) {
            if (Thread.currentThread().isInterrupted()) return new ArrayList<>();
            if (chart.get(start).isEmpty()) continue;
            int maximum = Math.min(input.length(), start + 32);
            for (int end = start + 1; end <= maximum; end++) {
                if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
                // Selection is not enforced inside matches here, because it is applied per piece
                // just below.
                List<Candidate> found = matches(input.substring(start, end), nine, 16, false);
                // A chosen nine-key syllable constrains pieces starting inside it: the piece's
                // pinyin must begin with the chosen letters over the same span, e.g. with
                // selection "xi" a piece from 0 must start with "xi".
                if (nine && start < selectedSyllable.length()) {
                    String selected = selectedSyllable.substring(start,
                            Math.min(end, selectedSyllable.length()));
                    found.removeIf(candidate -> !candidate.pinyin.startsWith(selected));
                }
                if (found.isEmpty()) continue;
                List<Path> target = chart.get(end);
                for (Path source : chart.get(start)) {
                    for (Candidate candidate : found) {
                        // On the full keyboard a one-letter reading is kept only for a, e or o,
                        // and readings "m" and "n" only once learned, so other single letters
                        // never become pieces.
                        if (!nine && candidate.pinyin.length() == 1 && "aeo".indexOf(candidate.pinyin.charAt(0)) < 0) continue;
                        if ((candidate.pinyin.equals("m") || candidate.pinyin.equals("n"))
                                && learnedCount(candidate) == 0) continue;
                        double score = source.score
                                + Math.log(candidate.weight + 1.0) - 22.0
                                + Math.min(6, candidate.text.length()) * 1.2
                                + connectionScore(source.text, candidate.text)
                                + 2.0 * Math.log1p(learnedCount(candidate));
                        target.add(new Path(source.text + candidate.text,
                                source.pinyin + candidate.pinyin, score));
                    }
                }
                // Each chart cell is sorted, cut to its best path per text and then to 16, so the
                // work per cell stays bounded.
                target.sort((lhs, rhs) -> Double.compare(rhs.score, lhs.score));
                Set<String> seen = new HashSet<>();
                target.removeIf(candidate -> !seen.add(candidate.text));
                if (target.size() > 16) target.subList(16, target.size()).clear();
            }
        }
        List<Candidate> result = new ArrayList<>();
        for (Path path : chart.get(input.length())) {
            Candidate candidate = new Candidate(path.pinyin, path.text, 1, input.length());
            candidate.score = path.score;
            result.add(candidate);
        }
        return result;
    }

    /**
     * Returns up to limit fuzzy spellings of a 2 to 24 letter input, none equal to the input:
     * first whole-input variants that are syllables, then segmentations where each piece may be
     * replaced by a fuzzy variant. Empty when fuzzyMask is 0.
     */
    private List<String> fuzzyVariantsForInput(String input, int limit) {
        if (fuzzyMask == 0 || !isAsciiLower(input, 2, 24)) return Collections.emptyList();
        LinkedHashSet<String> output = new LinkedHashSet<>();
        for (String variant : InputAssistSettings.expandFuzzySyllable(input, fuzzyMask)) {
            if (syllables.containsKey(variant)) {
                output.add(variant);
                if (output.size() >= limit) return new ArrayList<>(output);
            }
        }
        collectFuzzyPaths(input, 0, 0, new StringBuilder(), output, limit,
                new int[input.length() + 1]);
        output.remove(input);
        return new ArrayList<>(output);
    }

    /**
     * Depth-first search over pieces of 1 to 6 letters, longest first, each kept or replaced by a
     * fuzzy variant that is a syllable. depth counts pieces, so a path of more than 5 fails.
     * deadEnds[offset] records the smallest depth + 1 at which offset failed; a later visit with
     * as many pieces or more has no more room and is skipped. Returns whether any path from here
     * reached the end.
     */
    private boolean collectFuzzyPaths(
            String input, int offset, int depth, StringBuilder path,
            LinkedHashSet<String> output, int limit, int[] deadEnds) {
        if (output.size() >= limit) return true;
        if (depth > 5) return false;
        if (offset == input.length()) {
            String variant = path.toString();
            if (!variant.equals(input)) output.add(variant);
            return true;
        }
        if (deadEnds[offset] != 0 && depth + 1 >= deadEnds[offset]) return false;
        boolean found = false;
        for (int length = Math.min(6, input.length() - offset); length >= 1; length--) {
            String raw = input.substring(offset, offset + length);
            List<String> spellings = null;
            if (syllables.containsKey(raw)) {
                spellings = new ArrayList<>(4);
                spellings.add(raw);
            }
            if (length >= 2) {
                for (String variant : InputAssistSettings.expandFuzzySyllable(raw, fuzzyMask)) {
                    if (syllables.containsKey(variant)
                            && (spellings == null || !spellings.contains(variant))) {
                        if (spellings == null) spellings = new ArrayList<>(4);
                        spellings.add(variant);
                    }
                }
            }
            if (spellings == null) continue;
            for (int spellingIndex = 0; spellingIndex < spellings.size(); spellingIndex++) {
                int mark = path.length();
                path.append(spellings.get(spellingIndex));
                found |= collectFuzzyPaths(
                        input, offset + length, depth + 1, path, output, limit, deadEnds);
                path.setLength(mark);
                if (output.size() >= limit) return true;
            }
        }
        // A branch cut short by the limit is not recorded as a dead end.
        if (!found && output.size() < limit) {
            int nextDepth = depth + 1;
            if (deadEnds[offset] == 0 || nextDepth < deadEnds[offset]) {
                deadEnds[offset] = nextDepth;
            }
        }
        return found;
    }

    /**
     * Builds Han candidates for mistyped input of 4 to 48 letters. Every edit at distance one is
     * tried: deletion, swap of neighbours, insertion and substitution of any letter; six letters
     * give 6 + 5 + 182 + 150 = 343 variants before duplicates merge. Inputs of 8 to 16 letters
     * also try two substitutions by keys PinyinCorrection.adjacent accepts, and fuzzy settings add
     * more. Each variant's top 3 matches become corrections scored by weight and edit cost; at
     * most 16 all-Han texts remain, one row per text.
     */
    private List<Candidate> corrections(String input) {
        if (!isAsciiLower(input, 4, 48)) return Collections.emptyList();
        List<Candidate> corrected = new ArrayList<>();
        Set<String> variants = new HashSet<>();
        // With fuzzy on and at most 16 letters, deletions, swaps and adjacent-key substitutions
        // are also kept here for fuzzy expansion later; insertions and other substitutions are
        // left out.
        List<String> adjacentCodes = fuzzyMask != 0 && input.length() <= 16
                ? new ArrayList<>(input.length() * 6) : null;

        for (int offset = 0; offset <= input.length(); offset++) {
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            if (offset < input.length()) {
                String deleted = input.substring(0, offset) + input.substring(offset + 1);
                variants.add(deleted);
                if (adjacentCodes != null) adjacentCodes.add(deleted);
                if (offset + 1 < input.length()) {
                    String swapped = input.substring(0, offset) + input.charAt(offset + 1)
                            + input.charAt(offset) + input.substring(offset + 2);
                    variants.add(swapped);
                    if (adjacentCodes != null) adjacentCodes.add(swapped);
                }
            }
            for (int value = 'a'; value <= 'z'; value++) {
                variants.add(input.substring(0, offset) + (char) value + input.substring(offset));
                if (offset < input.length() && value != input.charAt(offset)) {
                    String substituted = input.substring(0, offset) + (char) value
                            + input.substring(offset + 1);
                    variants.add(substituted);
                    if (adjacentCodes != null
                            && PinyinCorrection.adjacent((char) value, input.charAt(offset))) {
                        adjacentCodes.add(substituted);
                    }
                }
            }
        }

        // For medium-length input, also try two simultaneous adjacent-key substitutions.
        if (input.length() >= 8 && input.length() <= 16) {
            char[] variant = input.toCharArray();
            for (int first = 0; first < variant.length; first++) {
                if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
                for (int value = 'a'; value <= 'z'; value++) {
                    if (value == input.charAt(first)
                            || !PinyinCorrection.adjacent((char) value, input.charAt(first))) continue;
                    variant[first] = (char) value;
                    for (int second = first + 1; second < variant.length; second++) {
                        for (int other = 'a'; other <= 'z'; other++) {
                            if (other == input.charAt(second)
                                    || !PinyinCorrection.adjacent((char) other, input.charAt(second))) continue;
                            variant[second] = (char) other;
                            // Pairs are looked up straight away rather than added to variants;
                            // each position is reset after its loop so variant matches input
                            // again.
                            for (Candidate candidate : matches(new String(variant), false, 3)) {
                                corrected.add(candidate.correctedFor(input.length()));
                            }
                        }
                        variant[second] = input.charAt(second);
                    }
                }
                variant[first] = input.charAt(first);
            }
        }
        variants.remove(input);
        if (fuzzyMask != 0) {
            // Each fuzzy spelling is added and also gets one more edit: deletion, swap or
            // adjacent-key substitution.
            for (String original : fuzzyVariantsForInput(input, 8)) {
                if (!original.equals(input)) variants.add(original);
                // Allow one further edit on each fuzzy variant.
                for (int offset = 0; offset <= original.length(); offset++) {
                    if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
                    if (offset < original.length()) {
                        variants.add(original.substring(0, offset)
                                + original.substring(offset + 1));
                        if (offset + 1 < original.length()) {
                            variants.add(original.substring(0, offset)
                                    + original.charAt(offset + 1)
                                    + original.charAt(offset) + original.substring(offset + 2));
                        }
                    }
                    for (int value = 'a'; value <= 'z'; value++) {
                        if (offset < original.length() && value != original.charAt(offset)
                                && PinyinCorrection.adjacent(
                                (char) value, original.charAt(offset))) {
                            variants.add(original.substring(0, offset) + (char) value
                                    + original.substring(offset + 1));
                        }
                    }
                }
            }
            if (adjacentCodes != null) {
                for (int index = 0; index < adjacentCodes.size(); index++) {
                    if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
                    variants.addAll(fuzzyVariantsForInput(adjacentCodes.get(index), 4));
                }
            }
            variants.remove(input);
        }
        for (String variant : variants) {
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            for (Candidate candidate : matches(variant, false, 3)) {
                corrected.add(candidate.correctedFor(input.length()));
            }
        }
        corrected.sort(Comparator
                .<Candidate>comparingInt(this::learnedCount).reversed()
                .thenComparing(Comparator.<Candidate>comparingInt(candidate -> candidate.weight).reversed())
                .thenComparing(candidate -> candidate.pinyin)
                .thenComparing(candidate -> candidate.text));
        // The edit-based corrections are cut to 12 before spelling-based ones are added, so those
        // are not crowded out at this stage.
        if (corrected.size() > 12) corrected.subList(12, corrected.size()).clear();

        int sentenceWork = 0;
        // PinyinCorrection.spellings gives re-spelled forms of the input over the syllable table;
        // each is looked up directly and through fuzzy variants, and the first 24 are also
        // segmented into sentences whose two best are kept.
        for (PinyinCorrection.Spelling spelling : PinyinCorrection.spellings(input, syllables.keySet())) {
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            for (Candidate candidate : matches(spelling.value, false, 3)) {
                corrected.add(candidate.correctedFor(input.length()));
            }
            if (fuzzyMask != 0) {
                for (String variant : fuzzyVariantsForInput(spelling.value, 6)) {
                    for (Candidate candidate : matches(variant, false, 3)) {
                        corrected.add(candidate.correctedFor(input.length()));
                    }
                }
            }
            if (sentenceWork >= 24) continue; // Segment at most 24 spellings into sentences.
            List<Candidate> recovered = sentences(spelling.value, false);
            for (int index = 0; index < Math.min(2, recovered.size()); index++) {
                corrected.add(recovered.get(index).correctedFor(input.length()));
            }
            sentenceWork++;
        }

        // Score unscored corrections, then penalize each by its edit distance from the input.
        for (Candidate candidate : corrected) {
            if (Double.isNaN(candidate.score)) {
                candidate.score = Math.log(candidate.weight + 1.0)
                        - 22.0 + Math.min(6, candidate.text.length()) * 1.2
                        + 2.0 * Math.log1p(learnedCount(candidate));
            }
            // The penalty is 0.09 per unit of PinyinCorrection.editCost from the input to the
            // candidate's pinyin; a fuzzy spelling of that pinyin may count instead at its own
            // cost plus 15. E.g. a cost of 10 lowers the score by 0.9.
            int distance = PinyinCorrection.editCost(input, candidate.pinyin);
            if (fuzzyMask != 0) {
                for (String option : fuzzyVariantsForInput(candidate.pinyin, 8)) {
                    distance = Math.min(distance,
                            PinyinCorrection.editCost(input, option) + 15);
                }
            }
            candidate.score -= distance * 0.09;
        }
        corrected.removeIf(candidate -> !candidate.text.codePoints().allMatch(
                value -> Character.UnicodeScript.of(value)
                        == Character.UnicodeScript.HAN));
        corrected.sort(Comparator.<Candidate>comparingDouble(candidate -> candidate.score).reversed()
                .thenComparing(candidate -> candidate.pinyin)
                .thenComparing(candidate -> candidate.text));
        Set<String> seen = new HashSet<>();
        corrected.removeIf(candidate -> !seen.add(candidate.text));
        if (corrected.size() > 16) corrected.subList(16, corrected.size()).clear();
        return corrected;
    }

    /**
     * Lower rank sorts first: 0 code equals input; 1 nine-key row with an inputCode; 2 consumes
     * all input; 3 one key short and a prefix of the input; 4 correction; 5 everything else, and
     * on the full keyboard also non-Han rows covering more than 3 letters when nothing matches the
     * input exactly.
     */
    private int candidateRank(
            Candidate candidate, String input, boolean nine, boolean unmatchedInput) {
        if (candidate.corrected) return 4;
        if (!nine && candidate.consumed == input.length() && input.length() > 3
                && !isAllHan(candidate.text) && unmatchedInput) {
            return 5;
        }
        if (nine && candidate.inputCode != null) return 1;
        if (candidate.code(nine).equals(input)) return 0;
        if (candidate.consumed == input.length()) return 2;
        if (input.length() - candidate.consumed == 1
                && input.startsWith(candidate.code(nine))) return 3;
        return 5;
    }

    /**
     * Builds the ranked list for the composing text. Double pinyin, zhuyin and tone-marked input
     * go to their own builders and are cached as they come; non-canonical spellings are solved on
     * a snapshot and mapped back. Otherwise exact, fuzzy, sentence, initials, correction, prefix
     * and single-character matches are merged and ranked by candidateRank, then English, emoji,
     * everyday vocabulary and quick phrases are placed, and the list is cut to 48 and cached.
     */
    List<Candidate> candidates(boolean nine) {
        if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
        String input = composing.toString();
        // A copy of the cache is returned, so callers cannot alter it.
        if (input.equals(cachedInput) && cachedNine == nine) return new ArrayList<>(cached);
        if (doublePinyin && !nine) {
            List<Candidate> candidates = withQuickPhrases(input, false,
                    DoublePinyin.candidates(this, false));
            acceptCandidates(false, candidates); return candidates;
        }
        if (zhuyin && !nine) {
            List<Candidate> candidates = ZhuyinInput.candidates(this, false);
            acceptCandidates(false, candidates); return candidates;
        }
        if (!nine && PinyinTones.marked(input)) {
            List<Candidate> candidates = PinyinTones.candidates(this, false);
            acceptCandidates(false, candidates); return candidates;
        }
        String canonicalInput = nine ? input : PinyinSpelling.canonical(input);
        if (!canonicalInput.equals(input)) {
            // A snapshot keeps this engine's cache and composing untouched. Each result's consumed
            // length is clamped to the original input and that part of the original becomes its
            // inputCode, so display and consume still work on what was typed.
            PinyinEngine alternate = snapshot(); alternate.clear();
            alternate.composing.append(canonicalInput);
            List<Candidate> translated = new ArrayList<>();
            for (Candidate result : alternate.candidates(false)) {
                int consumed = Math.min(input.length(), result.consumed);
                Candidate value = new Candidate(result.pinyin, result.text, result.weight,
                        consumed, input.substring(0, consumed), result.corrected);
                value.score = result.score; translated.add(value);
            }
            acceptCandidates(false, translated); return translated;
        }
        List<Candidate> output = new ArrayList<>();
        // Matching runs only for 1 to 128 characters; longer input gets just the later English,
        // emoji, vocabulary and quick-phrase steps.
        boolean withinMatchLength = !input.isEmpty() && input.length() <= 128;
        if (withinMatchLength) {
            for (Candidate candidate : matches(input, nine, 24)) {
                output.add(new Candidate(candidate.pinyin, candidate.text,
                        candidate.weight, input.length()));
            }
            // Fuzzy spellings of the whole input join at 85% weight, at least 1; e.g. 1000 becomes
            // 850 and 1 stays 1.
            if (!nine && fuzzyMask != 0 && LETTER_CODE.matcher(input).matches()) {
                for (String variant : fuzzyVariantsForInput(input, 16)) {
                    for (Candidate candidate : matches(variant, false, 12)) {
                        output.add(new Candidate(candidate.pinyin, candidate.text,
                                Math.max(1, (int) (candidate.weight * 0.85)), input.length()));
                    }
                }
            }
            // Sentence segmentation is skipped once an exact match that fits any chosen syllable
            // has weight above 1 or a learned count; weight 1 is what rows without a given weight
            // receive.
            boolean confidentExact = output.stream().anyMatch(candidate ->
                    (candidate.weight > 1 || learnedCount(candidate) > 0)
                            && (!nine || selectedSyllable.isEmpty()
                            || candidate.pinyin.startsWith(selectedSyllable)));
            if (!confidentExact) output.addAll(sentences(input, nine));
            if (!nine && fuzzyMask != 0 && !confidentExact
                    && LETTER_CODE.matcher(input).matches()) {
                int variants = 0;
                for (String variant : fuzzyVariantsForInput(input, 8)) {
                    if (variants++ >= 6) break;
                    for (Candidate candidate : sentences(variant, false)) {
                        output.add(new Candidate(candidate.pinyin, candidate.text,
                                candidate.weight, input.length()));
                    }
                }
            }
            output.addAll(initialMatches(input, nine));
            // Corrections run on the full keyboard only when no row uses the input itself as its
            // code, as initials rows do when the input is a known first-letter code.
            if (pinyinCorrection && !nine && output.stream().noneMatch(candidate ->
                    candidate.inputCode != null && candidate.inputCode.equals(input))) {
                output.addAll(corrections(input));
            }
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            // Prefixes from longest down add three rows each, consuming only the prefix, until 40
            // rows are collected.
            for (int prefixLength = Math.min(32, input.length() - 1);
                 prefixLength > 0 && output.size() < 40; prefixLength--) {
                for (Candidate prefix : matches(input.substring(0, prefixLength), nine, 3)) {
                    output.add(new Candidate(prefix.pinyin, prefix.text, prefix.weight,
                            prefixLength));
                }
            }
            // Keeps the best 24 single characters whose code starts with the input. The heap's
            // head is the weakest row, with exact-code rows outranking all others, so a stronger
            // row replaces it.
            Comparator<Candidate> order = Comparator.<Candidate>comparingInt(
                    candidate -> candidate.code(nine).equals(input) ? 1 : 0)
                    .thenComparingInt(candidate -> candidate.weight);
            PriorityQueue<Candidate> queue = new PriorityQueue<>(order);
            List<Candidate> singleEntries = nine ? singleNine : singleFull;
            String queryCode = nine ? nineLookupCode(input) : input;
            for (int index = lower(singleEntries, queryCode, nine);
                 index < singleEntries.size(); index++) {
                if (Thread.currentThread().isInterrupted()) return new ArrayList<>();
                Candidate candidate = singleEntries.get(index);
                if (!candidate.code(nine).startsWith(queryCode)) break;
                if ((!nine || matchesNineSpelling(candidate.pinyin, input, true))
                        && (!nine || selectedSyllable.isEmpty()
                        || candidate.pinyin.startsWith(selectedSyllable))) {
                    if (queue.size() < 24) queue.add(candidate);
                    else if (order.compare(candidate, queue.peek()) > 0) {
                        queue.poll(); queue.add(candidate);
                    }
                }
            }
            List<Candidate> singles = new ArrayList<>(queue);
            // Singles are then ordered by weight alone and consume the whole input.
            singles.sort((lhs, rhs) -> Integer.compare(rhs.weight, lhs.weight));
            for (Candidate candidate : singles) {
                output.add(new Candidate(candidate.pinyin, candidate.text, candidate.weight,
                        input.length()));
            }
        }
        if (nine && !selectedSyllable.isEmpty()) {
            output.removeIf(candidate -> !candidate.pinyin.startsWith(selectedSyllable));
        }
        Set<String> seen = new HashSet<>();
        // Same text with a different consumed length stays, so a word offered for the whole input
        // and for a prefix keeps both rows.
        output.removeIf(candidate -> !seen.add(candidate.text + ":" + candidate.consumed));
        List<Candidate> english = !nine && !doublePinyin && !zhuyin
                ? englishFullMatches(input) : new ArrayList<>();
        if (nine && selectedSyllable.isEmpty()
                && input.length() >= 2) {
            english.addAll(englishNine.getOrDefault(input, Collections.emptyList()));
            english.addAll(personalEnglishNine.getOrDefault(input, Collections.emptyList()));
        }
        // True when more than 3 letters have no exact dictionary or personal match; candidateRank
        // then sends non-Han whole-input rows to the end.
        boolean unmatchedKeyword = !nine && input.length() > 3
                && matches(input, false, 1).isEmpty();
        // List.sort is stable, so rows of equal rank and learned count keep the order the steps
        // above added them in.
        output.sort((left, right) -> {
            int leftRank = candidateRank(left, input, nine, unmatchedKeyword);
            int rightRank = candidateRank(right, input, nine, unmatchedKeyword);
            if (leftRank != rightRank) return Integer.compare(leftRank, rightRank);
            return Integer.compare(learnedCount(right), learnedCount(left));
        });
        if (!nine) {
            // Place the best-scoring correction right after the candidates that rank above corrections.
            List<Candidate> corrections = new ArrayList<>();
            for (Candidate candidate : output) {
                if (candidate.corrected) corrections.add(candidate);
            }
            corrections.sort(Comparator.<Candidate>comparingDouble(candidate -> candidate.score).reversed());
            if (!corrections.isEmpty()) {
                Candidate best = corrections.get(0); output.remove(best);
                int insertionIndex = 0;
                while (insertionIndex < output.size()
                        && candidateRank(output.get(insertionIndex), input, false, unmatchedKeyword) < 4) {
                    insertionIndex++;
                }
                output.add(insertionIndex, best);
            }
        }
        // Nine-key English is filtered to two recommended words; full-keyboard English from
        // englishFullMatches is already two at most. Either way it goes in at the fourth place, or
        // at the end of a shorter list.
        if (nine) filterEnglishMatches(english);
        if (!english.isEmpty()) output.addAll(Math.min(3, output.size()), english);
        if (emojiSuggestions != null) {
            output = emojiSuggestions.interleave(input, nine, selectedSyllable, output);
        }
        if (!doublePinyin && !zhuyin) {
            // Each new vocabulary match is inserted at index 1, after the top row, so later
            // matches end up ahead of earlier ones; texts already listed are skipped.
            for (Candidate candidate : everydayVocabulary.matches(
                    input, nine, selectedSyllable)) {
                if (output.stream().noneMatch(existing ->
                        existing.text.equals(candidate.text))) {
                    output.add(Math.min(1, output.size()), candidate);
                }
            }
        }
        // Quick phrases are placed last so exact codes end up ahead of everything, including the
        // top row.
        output = withQuickPhrases(input, nine, output);
        // The cache stores its own copy, so the caller may change the returned list.
        if (output.size() > 48) output.subList(48, output.size()).clear();
        cachedInput = input; cachedNine = nine; cached = new ArrayList<>(output);
        return output;
    }

    /**
     * Indexes hot phrases by their double-pinyin keys: for each character the longest known
     * reading that continues the pinyin at the current point is encoded with
     * DoublePinyinSchemes.code, and the codes are joined. A phrase is left out if any character
     * has no fitting reading or code, or the readings do not cover its pinyin exactly. Input must
     * have even length, two keys per syllable; the index is built per scheme on first use and
     * dropped when full changes.
     */
    private List<Candidate> doublePinyinHotMatches(String input, String scheme) {
        if (input.isEmpty() || input.length() % 2 != 0) return Collections.emptyList();
        if (full != cachedHotFullSource) {
            cachedDoublePinyinHot.clear(); cachedHotFullSource = full;
        }
        return cachedDoublePinyinHot.computeIfAbsent(scheme, ignored -> {
            Map<String, List<Candidate>> index = new HashMap<>();
            for (int entryIndex = 0, entryCount = full.size(); entryIndex < entryCount; entryIndex++) {
                Candidate candidate = full.get(entryIndex);
                if (!HOT_PHRASES.contains(candidate.text)) continue;
                int[] codePoints = candidate.text.codePoints().toArray();
                StringBuilder output = new StringBuilder(codePoints.length * 2);
                int pinyinIndex = 0; boolean coverable = true;
                for (int codePoint : codePoints) {
                    String spelling = null;
                    List<String> known = pronunciations.get(codePoint);
                    if (known != null) {
                        for (int readingIndex = 0; readingIndex < known.size(); readingIndex++) {
                            String reading = known.get(readingIndex);
                            if (candidate.pinyin.startsWith(reading, pinyinIndex)
                                    && (spelling == null || reading.length() > spelling.length())) {
                                spelling = reading;
                            }
                        }
                    }
                    String encoding = spelling == null ? "" : DoublePinyinSchemes.code(spelling, scheme);
                    if (encoding.isEmpty()) { coverable = false; break; }
                    output.append(encoding);
                    pinyinIndex += spelling.length();
                }
                if (coverable && pinyinIndex == candidate.pinyin.length()) {
                    index.computeIfAbsent(output.toString(), key -> new ArrayList<>(2)).add(candidate);
                }
            }
            for (Map.Entry<String, List<Candidate>> entry : index.entrySet()) {
                entry.getValue().sort(Comparator.<Candidate>comparingInt(
                        candidate -> candidate.weight).reversed());
                entry.setValue(Collections.unmodifiableList(entry.getValue()));
            }
            return Collections.unmodifiableMap(index);
        }).getOrDefault(input, Collections.emptyList());
    }

    /**
     * Merge local supplements (quick phrases, everyday vocabulary, hot phrases,
     * English and emoji) into the native candidate list.
     */
    List<Candidate> supplementCandidates(List<Candidate> nativeCandidates, boolean nine) {
        // Adds local rows around a native list. Exact quick phrases and exact hot phrases go
        // first, except that hot phrases join the second group when the native top row covers the
        // whole input and has nativeRankingSafe set. The second group, vocabulary, prefix quick
        // phrases, other hot phrases and English, follows the first group or the first native row;
        // English letter rows move to the fourth place. Duplicate texts keep their first place.
        String input = composing.toString();
        List<Candidate> secondGroup = new ArrayList<>();
        List<Candidate> firstGroup = new ArrayList<>();
        if (input.isEmpty()) return new ArrayList<>(nativeCandidates);
        if (!doublePinyin && !zhuyin) {
            secondGroup.addAll(everydayVocabulary.matches(input, nine, selectedSyllable));
        }
        if (!zhuyin) {
            // Exact quick-phrase codes go to the front of the list.
            firstGroup.addAll(quickPhraseCandidates(input, nine, true));
            // Quick-phrase prefix matches follow the first native candidate.
            if (!nine) secondGroup.addAll(quickPhraseCandidates(input, false, false));
            // Hot-phrase lookup needs more than 1,000 dictionary entries; a smaller dictionary
            // skips it.
            if (full.size() > 1_000) {
                List<Candidate> hotLookup;
                if (doublePinyin && !nine) {
                    hotLookup = doublePinyinHotMatches(
                            input, doublePinyinScheme);
                } else {
                    hotLookup = new ArrayList<>(matches(input, nine, 8));
                    if (input.length() >= 3) {
                        List<Candidate> acronyms =
                                initialMatches(input, nine);
                        for (int index = 0; index < Math.min(6, acronyms.size());
                             index++) hotLookup.add(acronyms.get(index));
                    }
                }
                for (Candidate candidate : hotLookup) {
                    if (!HOT_PHRASES.contains(candidate.text)) continue;
                    Candidate hot = new Candidate(candidate.pinyin,
                            candidate.text, candidate.weight, input.length(),
                            candidate.inputCode);
                    hot.userSelected = true;
                    // Only an exact full-code match can go to the front.
                    boolean exactInput = candidate.inputCode == null
                            && (doublePinyin && !nine
                            || candidate.code(nine).equals(input));
                    // A safe native candidate covering the whole input keeps its first place.
                    boolean nativeTopSafe = !nativeCandidates.isEmpty()
                            && nativeCandidates.get(0).consumed >= input.length()
                            && nativeCandidates.get(0).nativeRankingSafe;
                    if (exactInput && !nativeTopSafe) firstGroup.add(hot);
                    else secondGroup.add(hot);
                }
            }
        }
        if (!nine && !doublePinyin && !zhuyin) secondGroup.addAll(englishFullMatches(input));
        if (emojiSuggestions != null) {
            nativeCandidates = emojiSuggestions.interleave(input, nine, selectedSyllable, nativeCandidates);
        }
        // Pure keypad input also gets English words by their digits, including native rows whose
        // lowercase letters map to the same keys, filtered to two recommended words.
        if (nine && selectedSyllable.isEmpty() && isNineDigits(input, 2, Integer.MAX_VALUE)) {
            List<Candidate> digitEnglish = new ArrayList<>(
                    englishNine.getOrDefault(input, Collections.emptyList()));
            digitEnglish.addAll(personalEnglishNine.getOrDefault(
                    input, Collections.emptyList()));
            // Also take native English words whose key digits match the input.
            for (Candidate candidate : nativeCandidates) {
                if (isAsciiLetters(candidate.text) && digits(
                        candidate.text.toLowerCase(Locale.ROOT)).equals(input)) {
                    digitEnglish.add(candidate);
                }
            }
            filterEnglishMatches(digitEnglish);
            secondGroup.addAll(digitEnglish);
        }
        List<Candidate> combined = new ArrayList<>(nativeCandidates);
        if (nine && isNineDigits(input, 1, Integer.MAX_VALUE)) {
            // Letter-only native words are replaced by the filtered English matches above.
            combined.removeIf(candidate -> isAsciiLetters(candidate.text));
        }
        List<Candidate> englishLetters = new ArrayList<>();
        secondGroup.removeIf(candidate -> {
            if (!isAsciiLetters(candidate.text)) return false;
            englishLetters.add(candidate); return true;
        });
        combined.addAll(0, firstGroup);
        // The second group goes after the first group, or after the first native row when the
        // first group is empty; both indices are clamped to the list size.
        combined.addAll(Math.min(Math.max(1, firstGroup.size()), combined.size()), secondGroup);
        combined.addAll(Math.min(3, combined.size()), englishLetters);
        Set<String> seen = new HashSet<>();
        combined.removeIf(candidate -> !seen.add(candidate.text));
        return combined;
    }

    /**
     * Builds the short-mode list: symbols, rows with an inputCode of up to 3 code points and, on
     * the nine-key pad, English of up to 3 letters from the full list, then dictionary words of at
     * most 3 code points for every prefix from 18 characters down. Rows of weight 1 with no
     * learned count go after the rest, and the list stops at 64.
     */
    List<Candidate> shortCandidates(boolean nine) {
        if (doublePinyin && !nine) return DoublePinyin.candidates(this, true);
        if (zhuyin && !nine) return ZhuyinInput.candidates(this, true);
        if (!nine && PinyinTones.marked(composing.toString())) {
            return PinyinTones.candidates(this, true);
        }
        String input = composing.toString();
        List<Candidate> output = new ArrayList<>(), lowPriority = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Candidate candidate : candidates(nine)) {
            boolean english = isAsciiLetters(candidate.text);
            boolean symbol = !english && !containsHan(candidate.text);
            boolean shortInputCode = candidate.inputCode != null
                    && candidate.text.codePointCount(0, candidate.text.length()) <= 3;
            if ((symbol || shortInputCode || (nine && english && candidate.text.length() <= 3))
                    && seen.add(candidate.text)) output.add(candidate);
        }
        for (int consumed = Math.min(18, input.length()); consumed > 0; consumed--) {
            for (Candidate candidate : matches(input.substring(0, consumed), nine, 64)) {
                if (candidate.text.codePointCount(0, candidate.text.length()) > 3
                        || (nine && !selectedSyllable.isEmpty()
                        && !candidate.pinyin.startsWith(selectedSyllable))
                        || !seen.add(candidate.text)) continue;
                Candidate translated = new Candidate(candidate.pinyin, candidate.text,
                        candidate.weight, consumed);
                (candidate.weight <= 1 && learnedCount(candidate) <= 0
                        ? lowPriority : output).add(translated);
            }
        }
        output.addAll(lowPriority);
        if (nine) {
            // Rows with an explicit input code go after the others.
            output.sort(Comparator.comparingInt(
                    candidate -> candidate.inputCode == null ? 0 : 1));
        }
        if (output.size() > 64) output.subList(64, output.size()).clear();
        return output;
    }

    /**
     * Nine-key display needs the cache filled for the current input, so candidates(true) runs
     * first for that effect.
     */
    String displayComposition(boolean nine) {
        // On Rime, words picked from the composition show before the letters still pending.
        if (!nine) return usingRime() ? rime.confirmedText() + rime.pendingLetters() : composing.toString();
        candidates(true);
        return immediateComposition(true);
    }

    /**
     * Returns the text of the first uncorrected row that covers the whole input with exactly its
     * code, or null. On the full keyboard it is null when corrections exist and no all-Han row
     * matches the input literally. With a chosen nine-key syllable, codes are compared through
     * matchesNineSpelling on a fresh list.
     */
    String exactText(boolean nine) {
        String input = composing.toString();
        if (!nine) {
            List<Candidate> all = candidates(false);
            boolean correction = all.stream().anyMatch(candidate -> candidate.corrected);
            boolean literal = all.stream().anyMatch(candidate ->
                    !candidate.corrected && candidate.consumed == input.length()
                            && candidate.code(false).equals(input)
                            && candidate.text.codePoints().allMatch(value ->
                            Character.UnicodeScript.of(value) == Character.UnicodeScript.HAN));
            if (correction && !literal) return null;
        }
        if (nine && !selectedSyllable.isEmpty()) {
            for (Candidate candidate : candidates(true)) {
                String code = candidate.inputCode != null ? candidate.inputCode : candidate.pinyin;
                if (!candidate.corrected && candidate.consumed == input.length()
                        && matchesNineSpelling(code, input, false)) return candidate.text;
            }
            return null;
        }
        // Prefer the cached candidate list so the text matches what is shown.
        if (input.equals(cachedInput) && cachedNine == nine && cached != null) {
            for (Candidate candidate : cached) {
                if (!candidate.corrected && candidate.consumed == input.length()
                        && (nine ? matchesNineSpelling(
                        candidate.inputCode != null ? candidate.inputCode : candidate.pinyin,
                        input, false) : candidate.code(false).equals(input))) {
                    return candidate.text;
                }
            }
            return null;
        }

        for (Candidate candidate : candidates(nine)) {
            if (!candidate.corrected && candidate.consumed == input.length()
                    && (nine ? matchesNineSpelling(candidate.inputCode != null
                    ? candidate.inputCode : candidate.pinyin, input, false)
                    : candidate.code(false).equals(input))) return candidate.text;
        }
        return null;
    }

    /**
     * Rime is used unless this composition started in the local buffer, there is no RimeEngine, or
     * Rime is not ready.
     */
    boolean usingRime() { return !fallbackComposition && rime != null && rime.ready(); }

    boolean fallbackActive() { return fallbackComposition && composing.length() > 0; }

    /**
     * Moves a composition typed locally over to Rime once Rime accepts the deferred input; refused
     * in double pinyin, zhuyin or while a syllable is chosen. Both caches are cleared on success.
     */
    boolean adoptReadyRime() {
        if (!fallbackComposition || rime == null || doublePinyin || zhuyin
                || !selectedSyllable.isEmpty() || !rime.adoptDeferredInput()) {
            return false;
        }
        fallbackComposition = false;
        cachedInput = null; cachedChoicesInput = null;
        return true;
    }

    void append(String digit) { append(digit, null); }

    /**
     * The first key of a composition fixes its mode: local buffer if Rime is not ready, and it
     * stays local until the buffer empties or adoptReadyRime moves it. Local input is normalized
     * by PinyinTones except in zhuyin.
     */
    void append(String digit, String sourceDigits) {
        adoptReadyRime();
        if (composing.length() == 0) fallbackComposition = rime != null && !rime.ready();
        if (usingRime()) rime.append(digit, sourceDigits);
        else { composing.append(zhuyin ? digit : PinyinTones.normalize(digit)); cachedInput = null; cachedChoicesInput = null; }
    }

    /**
     * With Rime, a supplement must consume the whole input, since Rime is only cleared; anything
     * less throws IllegalArgumentException. Locally the consumed prefix is removed. Either way the
     * syllable selection is cleared.
     */
    void consume(Candidate candidate) {
        if (usingRime()) {
            if (candidate.consumed != composing.length()) {
                throw new IllegalArgumentException("Supplement must consume the entire Rime input");
            }
            rime.clear();
        } else composing.delete(0, Math.min(composing.length(), candidate.consumed));
        if (composing.length() == 0) fallbackComposition = false;
        selectSyllable("");
    }

    void clear() {
        if (usingRime()) rime.clear(); else composing.setLength(0);
        fallbackComposition = false;
        selectSyllable("");
    }

    /**
     * Any deletion drops the whole syllable selection, not just the last pick; undoNineSyllable
     * removes one pick at a time.
     */
    void delete() {
        if (usingRime()) rime.delete();
        else if (composing.length() > 0) composing.deleteCharAt(composing.length() - 1);
        if (composing.length() == 0) fallbackComposition = false;
        selectSyllable("");
    }

    /**
     * A candidate row. pinyin, text, weight, consumed, inputCode and corrected are fixed at
     * construction and nineCode is derived from pinyin; score, predictionPriority, userSelected
     * and the native fields are annotations set by later steps.
     */
    static final class Candidate {
        final String pinyin;
        final String text;
        final int weight;
        final int consumed;
        final String inputCode;
        final String nineCode;
        final boolean corrected;
        /**
         * NaN until scored; corrections scores the rows still NaN from weight and learned count.
         */
        double score = Double.NaN;
        /**
         * Tie-break after weight when nextCandidates ranks predictions.
         */
        int predictionPriority;
        /** Set for quick phrases, hot phrases and learned predictions. */
        boolean userSelected;
        int nativeIndex = -1;
        String nativeSpelling;
        long nativeRevision;
        RimeEngine nativeOwner;
        boolean nativeRankingSafe;
        boolean nativeRankingKnown;

        Candidate(String pinyin, String text) { this(pinyin, text, 1, 0); }

        Candidate(String pinyin, String text, int weight, int consumed) {
            this(pinyin, text, weight, consumed, null);
        }

        Candidate(String pinyin, String text, int weight, int consumed, String inputCode) {
            this(pinyin, text, weight, consumed, inputCode, false);
        }

        private Candidate(String pinyin, String text, int weight, int consumed,
                          String inputCode, boolean corrected) {
            this.pinyin = pinyin; this.text = text; this.weight = weight;
            this.consumed = consumed; this.inputCode = inputCode; this.corrected = corrected;
            // Empty pinyin gives an empty nineCode.
            this.nineCode = pinyin.isEmpty() ? "" : PinyinEngine.digits(pinyin);
        }

        /**
         * A copy marked corrected, with the new consumed length, no inputCode and the same score.
         */
        Candidate correctedFor(int consumed) {
            Candidate corrected = new Candidate(pinyin, text, weight, consumed, null, true);
            corrected.score = score;
            return corrected;
        }

        /**
         * inputCode wins over pinyin when set; nine-key mode asks for digits, e.g. inputCode "nh"
         * gives "64".
         */
        String code(boolean nine) {
            return inputCode != null ? (nine ? PinyinEngine.digits(inputCode) : inputCode)
                    : (nine ? nineCode : pinyin);
        }
    }

    /**
     * One partial segmentation in the chart of sentences: joined text, joined pinyin and the
     * summed score.
     */
    private static final class Path {
        final String text;
        final String pinyin;
        final double score;
        Path(String text, String pinyin, double score) {
            this.text = text; this.pinyin = pinyin; this.score = score;
        }
    }
}
