/*
 * Recognises one handwritten input, given as strokes of flat x,y arrays, by matching it against
 * templates loaded from binary assets, and returns ranked candidate strings. The ink is filtered
 * and normalised into a unit box, then ranked by two matchers whose shortlists are merged. One
 * compares stroke shapes, with stroke merges and an optimal stroke assignment; the other runs a
 * banded time warp over the whole trajectory, pruned by a lower bound and a max-heap. Wide ink is
 * also cut into character cells that go through the same ranking and are combined by a beam
 * search, and separated stroke groups are read one Latin character each and reconciled between
 * digits and letters. Template arrays, scratch buffers and the cell cache are shared state, so the
 * entry points synchronise on the instance and every template edit clears the cache.
 */
package com.soldalia.ime;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Template-based recognition of handwritten Han characters, Latin letters, digits and punctuation.
 * A whole-ink ranking gives single-character candidates, a phrase pass splits wide ink into several
 * characters, and a grouped pass reads separated stroke groups as a Latin or digit string.
 */
final class HandwritingRecognizer {

    /** Samples per resampled stroke. */
    private static final int POINTS = 8;
    /** Digits and the letters they are confused with, position by position. */
    private static final String DIGIT_LIKE = "0125";
    /**
     * Index i here pairs with index i of DIGIT_LIKE, so uniform maps 0 to O, 1 to l, 2 to Z and 5
     * to S and back; the two strings must keep equal length and matching order.
     */
    private static final String LETTER_LIKE = "OlZS";
    /** Letters whose upper and lower case share one shape. */
    private static final String CASELESS = "COSVWXZ";
    /** ASCII punctuation and its full-width forms, position by position. */
    private static final String NARROW = "?!:;()";
    /**
     * Must stay the same length as NARROW, since wide looks a character up in NARROW and returns
     * the character at the same index here.
     */
    private static final String WIDE = "？！：；（）";
    /** Han templates. */
    static final String ASSET = "handwriting-zh.bin";
    /** Latin letter, digit and punctuation templates. */
    static final String LATIN_ASSET = "handwriting-latin.bin";
    /** Bundled writing samples, added after the other templates. */
    static final String SAMPLES_ASSET = "handwriting-samples.bin";

    /**
     * Latin templates whose character is listed here take TWIN_PENALTY instead of LATIN_PENALTY in
     * prior when the text before is not Latin, which pushes them further below Han candidates.
     */
    private static final String TWINS = "Z";
    /**
     * Divisor that maps ln(rank + 1) onto 0..1 over the first 8000 ranks; in prior, rank 7999
     * costs exactly PRIOR_WEIGHT and rank 0 costs nothing.
     */
    private static final float LOG_RANK_SCALE = (float) Math.log(8000.0);

    /** Radical components, penalised as standalone candidates. */
    private static final String RADICALS = "\u5f73\u5202\u56d7\u6535\u4ebb\u4ea0\u5c22\u4e36\u4e28\u4e2c\u4e3f\u5182\u5196\u51ab\u51f5\u52f9\u531a\u5369\u53b6\u5902\u5b80\u5c6e\u5ddb\u5ef4\u5efe\u5f50\u5f61\u5fc4\u624c\u6c35\u706c\u72ad\u7592\u793b\u7e9f\u8279\u8864\u8ba0\u8fb6\u9485\u961d\u9963";

    // ---- tuning ----
    /** Points of the resampled whole-ink trajectory. */
    static int TRACE = 48;
    /** Sakoe-Chiba half-width of the exact warp, in trajectory points. */
    static int BAND = 12;
    /** Templates taken from the cursive warp into the final candidate union. */
    static int CURSIVE_LIST = 60;
    /** Sub-sampling step and band of the coarse warp. */
    static int COARSE_STEP = 2;
    /**
     * With COARSE_STEP 2 the coarse warp compares TRACE / 2 = 24 points and lets each match at
     * most 2 sub-sampled points away, against BAND 12 over all 48 points in the exact warp.
     */
    static int COARSE_BAND = 2;
    /** Templates kept by the coarse warp for the exact warp. */
    static int PRESELECT = 250;
    /** Weight of the direction difference against the point distance in the warp. */
    static float DIR_WEIGHT = 0.6f;
    /**
     * Scale and shift applied to a template's exact warp cost before it competes with the
     * stroke-shape score in rank; the smaller of the two becomes the template's match cost.
     */
    static float CURSIVE_WEIGHT = 0.8f;
    static float CURSIVE_OFFSET = -0.03f;
    /** Weight of the per-character context bonus. */
    static float CONTEXT_WEIGHT = 0.06f;
    /** Bonus for Latin templates after Latin text. */
    static float LATIN_BONUS = 0.065f;
    /** Ink taller than this share of the pad height reads as upper case. */
    static float CASE_SPLIT = 0.33f;
    /** Ink smaller than this share of the pad height reads as punctuation. */
    static float TINY = 0.10f;
    /**
     * Han prior weights used by prior: a log-frequency cost, an extra linear cost past rank 3000,
     * and a flat penalty for characters listed in RADICALS.
     */
    static float PRIOR_WEIGHT = 0.04f;
    static float RARE_WEIGHT = 0.03f;
    static float RADICAL_PENALTY = 0.10f;
    /** Penalty on Latin letters and digits outside Latin text. */
    static float LATIN_PENALTY = 0.065f;
    /** Penalty on Latin-asset symbols outside Latin text. */
    static float SYMBOL_PENALTY = 0.14f;
    /** Penalty on letters listed in TWINS outside Latin text. */
    static float TWIN_PENALTY = 0.18f;
    /**
     * Weight of the L1 grid-feature gap in the final composite score, much smaller than
     * FEATURE_WEIGHT, which applies the same gap to the coarse stroke-set shortlist.
     */
    static float FINAL_FEATURE_WEIGHT = 0.025f;
    /** Penalty per merged stroke joint. */
    static float MERGE_PENALTY = 0.010f;
    /** Strokes whose end and next start are closer than this may be merged. */
    static float MERGE_GAP = 0.12f;
    /**
     * Cap on merge variants built by variants; with MAX_JOINTS 5 there are 26 masks of at most
     * three joints, of which the first 12 in merge order are kept.
     */
    static int MAX_VARIANTS = 12;
    static int MAX_JOINTS = 5;
    /**
     * Per template, only this many variants with the cheapest row/column minima get the full
     * stroke assignment in score.
     */
    static int EXACT_VARIANTS = 3;
    /**
     * Number of best coarse stroke-set scores taken into the candidate union.
     */
    static int SHORTLIST = 80;
    /** Weight of the centroid distance in stroke distances. */
    static float POSITION_WEIGHT = 0.7f;
    /**
     * describe produces GRID * GRID * DIRS = 144 values; the direction bins fold opposite
     * directions together, so 4 bins lie 45 degrees apart.
     */
    static int GRID = 6;
    static int DIRS = 4;
    static float FEATURE_WEIGHT = 0.50f;
    /** Bonus for templates added after the bundled set. */
    static float PERSONAL_BONUS = 0.020f;
    /** Which rankers feed the candidate union: 0 both, 1 cursive only, 2 stroke shapes only. */
    static int MODE = 0;
    /** Penalty per stroke join when template and ink stroke counts differ. */
    static float JOIN_PENALTY = 0.010f;
    /** Widest phrase cell, in ink heights. */
    static float CHAR_WIDTH = 1.35f;
    /** Expected cell width, in ink heights. */
    static float CHAR_ASPECT = 0.85f;
    /** Weight of the partition geometry in phrase scores. */
    static float GEO_WEIGHT = 0.030f;
    /**
     * Base margin by which a phrase mean may exceed the best whole-ink score and still lead;
     * recognise adds WIDE_BONUS for each ink height of width beyond LINE_RATIO.
     */
    static float PHRASE_MARGIN = -0.020f;
    /** Ink at least this many ink heights wide may be a phrase. */
    static float LINE_RATIO = 1.30f;
    /** Stroke overlap, in ink heights, that still allows a cut between characters. */
    static float CUT_OVERLAP = 0.08f;
    static float WIDE_BONUS = 0.20f;
    /**
     * A cell's alternative characters enter the phrase beam only while they stay within this score
     * of that cell's best.
     */
    static float PHRASE_WINDOW = 0.15f;
    /** Ink wider than this many cells skips the whole-ink ranking when a phrase exists. */
    static float WHOLE_SKIP = 2.1f;
    /**
     * Partitions with the lowest geometry cost that get their cells recognised; the rest are
     * dropped before any template matching.
     */
    static int GEO_KEEP = 3;
    /**
     * Most candidates per cell that the phrase beam search considers.
     */
    static int PHRASE_CHOICES = 6;
    /** Units beyond this are merged before partitioning; the partition scan is exponential. */
    static int MAX_UNITS = 10;
    /** Minimum stroke-length threshold for a flick, relative to the pad height. */
    static float FLICK = 0.025f;
    /** Worst mean group score for a grouped reading to be offered. */
    static float SEG_LIMIT = 0.23f;
    /**
     * How far a grouped reading must beat the rival score to keep the lead; the Latin variant
     * applies after Latin text.
     */
    static float SEG_MARGIN = 0.015f;
    static float SEG_MARGIN_LATIN = 0.065f;
    /** Strokes closer than this, in cell units, belong to one group. */
    static float SEG_GAP = 0.03f;
    /** Position of a grouped reading that did not beat the whole-ink candidates. */
    static int SEG_RANK = 4;
    /**
     * After Latin text a grouped reading that does not win is still placed at index 1, right
     * behind the leader.
     */
    static int SEG_RANK_LATIN = 1;
    /** Language-model rerank over candidates within this score window of the best. */
    static float LM_WEIGHT = 0.012f;
    /**
     * Only candidates within this score of the best are sent to the scorer.
     */
    static float LM_WINDOW = 0.10f;
    /**
     * Largest score gap charged per candidate, so a cost rises by at most LM_WEIGHT * LM_CAP =
     * 0.096; a NaN score is charged the full cap.
     */
    static float LM_CAP = 8f;
    /**
     * At most this many Han candidates from the top of the ranking are rescored.
     */
    static int LM_TOP = 8;

    /** Optional next-text scorer used to rerank candidates. */
    interface Scorer {
        /** Scores of each candidate after {@code before}, higher is better; null for none. */
        double[] score(String before, String[] candidates);
    }

    /** Per-request context for recognition. */
    static final class Hint {
        /** Text already typed before the ink. */
        String before;
        /** Per-character context bonus. */
        Map<Character, Float> contextBonus;
        /** Height of the writing pad in ink units; 0 when unknown. */
        float padHeight;
        /** Whether the text before the ink is Latin. */
        boolean latinBefore;
        /** Optional scorer; null disables reranking. */
        Scorer lm;
        /**
         * Polled during ranking and the phrase search; once it returns true, rank yields an empty
         * Ranking, phrase yields null, and partial cell rankings are not cached.
         */
        BooleanSupplier cancelled;
    }

    /**
     * False when there is no hint or no supplier, so work without a supplier runs to the end.
     */
    private static boolean cancelled(Hint hint) {
        return hint != null && hint.cancelled != null && hint.cancelled.getAsBoolean();
    }

    /** Distance between unit directions whose dot product is {@code i / 127.5 - 1}. */
    private static final float[] TURN = new float[256];

    static {
        // Index i stands for the dot product d = i / 127.5 - 1, and sqrt(2 - 2d) is the length of
        // the difference of two unit vectors: index 255 (d = 1) gives 0, index 0 (d = -1) gives 2,
        // and the middle gives about sqrt 2. warp looks values up here instead of taking a root
        // per cell.
        for (int i = 0; i < 256; i++) {
            TURN[i] = (float) Math.sqrt(Math.max(0.0, 2.0 - (i / 127.5 - 1.0) * 2.0));
        }
    }

    /** Template characters: Han first, then Latin, then added templates. */
    private char[] values;
    /** Each template's strokes as flat x,y arrays. */
    private float[][][] lines;
    /**
     * Number of templates read from the Han asset; indices below it are Han, and the Latin asset's
     * templates start here.
     */
    private final int hanCount;
    /** End of the bundled templates; later ones were added at runtime. */
    private int bundledEnd;
    /** End of the Han and Latin asset templates; bundled samples follow. */
    private int latinEnd;
    /**
     * Per template, each stroke resampled by resample; built in prepare and compared stroke to
     * stroke through distance.
     */
    private float[][][] shapes;
    /**
     * Per template, the 144-value grid-direction histogram from describe, compared with the ink's
     * histogram by gap.
     */
    private float[][] features;
    /**
     * Per template, the 48-point trajectory from trace, four floats per point, matched against the
     * ink's trajectory by warp.
     */
    private float[][] paths;
    /** Frequency rank of each Han template; -1 for Latin. */
    private int[] ranks;
    /** Reused ranking buffers. */
    private int[] scratchIds = new int[0];
    /**
     * Sized by ensureRankScratch to at least the template count; rank writes coarse scores by
     * shortlist position and cursive warp costs by template id.
     */
    private float[] scratchCoarse = new float[0];
    private float[] scratchCursive = new float[0];
    private long[] scratchByBound = new long[0];
    /**
     * Marks templates already in the candidate union, so the cursive list adds each template only
     * once.
     */
    private boolean[] scratchListed = new boolean[0];
    /**
     * Column minima over template strokes; the 64 slots cover the at most 42 template strokes that
     * rank admits for 40-stroke ink.
     */
    private final float[] scratchColumns = new float[POINTS * POINTS];
    /**
     * Two time-warp rows for warp, TRACE + 1 slots each, because entry j + 1 holds column j and
     * entry 0 holds the start cell.
     */
    private final float[] scratchPrev = new float[TRACE + 1];
    private final float[] scratchCur = new float[TRACE + 1];
    /**
     * Built on the first addTemplates call; maps each Han character to its first template index,
     * so an added template of that character takes the same frequency rank.
     */
    private Map<Character, Integer> hanIndex;
    /** Phase breakdown of the most recent ranking. */
    volatile String lastTiming = "";
    /** Recent phrase-cell rankings keyed by stroke identity. */
    private final Map<String, Ranking> segmentCache =
            new LinkedHashMap<String, Ranking>(64, 0.75f, true) {
                // The access-ordered map works as an LRU cache: after each insertion, the least
                // recently used entry is dropped once more than 48 remain.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Ranking> eldest) { return size() > 48; }
            };
    /** Phrase alternatives and grouped reading of the most recent request, for traces. */
    volatile String lastPhrase = "";
    /**
     * Holds the grouped text followed by its mean and the rival score to three decimals, or stays
     * empty when no grouped reading was composed.
     */
    volatile String lastSegments = "";

    /**
     * Takes the arrays over and normalises each template in place. Both bundledEnd and latinEnd
     * start at the full count, Han templates get their index as frequency rank, and Latin ones get
     * -1, which latin() reads as the Latin marker.
     */
    private HandwritingRecognizer(char[] values, float[][][] lines, int hanCount) {
        this.values = values; this.lines = lines; this.hanCount = hanCount;
        bundledEnd = latinEnd = values.length;
        shapes = new float[values.length][][];
        features = new float[values.length][];
        paths = new float[values.length][];
        ranks = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // Some stored stroke orders differ from the usual writing order.
            if (i < hanCount) lines[i] = normalizeTomoeOrder(values[i], lines[i]);
            // prepare must run after the reordering, because shapes and paths depend on stroke
            // order.
            prepare(i); ranks[i] = i < hanCount ? i : -1;
        }
    }

    /** Moves template strokes of a few enclosing structures into writing order. */
    private static float[][] normalizeTomoeOrder(char ch, float[][] ink) {
        // Fewer than three strokes come back unchanged. The tests read raw asset coordinates in
        // 0..1, before prepare normalises them, and each matching rule returns a new array that
        // only reorders the same stroke arrays.
        if (ink == null || ink.length < 3) return ink;
        // For characters in this code range with at least four strokes: when the first stroke
        // stays in the upper left and the third runs right by over 0.35 with its top below 0.45,
        // the first three strokes move to the end in their order, so A B C D E F becomes D E F A B
        // C.
        if (ch >= '\u8fb6' && ch <= '\u9090' && ink.length >= 4) {
            float[] first = bounds(new float[][] { ink[0] });
            float[] thirdBox = bounds(new float[][] { ink[2] });
            float[] thirdStroke = ink[2];
            // A compact top-left start followed by a long rightward stroke low in the box.
            if (first[2] < 0.50f && first[3] < 0.58f && thirdStroke[thirdStroke.length - 2] - thirdStroke[0] > 0.35f
                    && thirdBox[1] > 0.45f) {
                float[][] rearranged = new float[ink.length][];
                System.arraycopy(ink, 3, rearranged, 0, ink.length - 3);
                System.arraycopy(ink, 0, rearranged, ink.length - 3, 3);
                return rearranged;
            }
        }
        // For the three listed characters, when the first stroke is narrow and the second runs
        // right by over 0.45 with its top below 0.45, the first two strokes move to the end: A B C
        // D becomes C D A B.
        if ((ch == '建' || ch == '延' || ch == '廷') && ink.length >= 4) {
            float[] entrance = bounds(new float[][] { ink[0] });
            float[] lowerForm = bounds(new float[][] { ink[1] });
            float[] bottom = ink[1];
            if (entrance[2] < 0.45f && bottom[bottom.length - 2] - bottom[0] > 0.45f && lowerForm[1] > 0.45f) {
                float[][] rearranged = new float[ink.length][];
                System.arraycopy(ink, 2, rearranged, 0, ink.length - 2);
                System.arraycopy(ink, 0, rearranged, ink.length - 2, 2);
                return rearranged;
            }
        }
        // For characters in this set, a second stroke that runs over 0.35 both right and down
        // moves to the end while the first stroke stays in front: A B C D becomes A C D B.
        if ("\u533a\u533b\u5de8\u5339\u5320\u532a\u5323\u533e\u533f\u532e\u5326".indexOf(ch) >= 0 && ink.length >= 3) {
            float[] mouth = ink[1];
            if (mouth[mouth.length - 2] - mouth[0] > 0.35f && mouth[mouth.length - 1] - mouth[1] > 0.35f) {
                float[][] rearranged = new float[ink.length][];
                rearranged[0] = ink[0];
                System.arraycopy(ink, 2, rearranged, 1, ink.length - 2);
                rearranged[ink.length - 1] = ink[1];
                return rearranged;
            }
        }
        // For this character with exactly four strokes, a first stroke that runs right by over
        // 0.35 moves to third place: A B C D becomes B C A D.
        if (ch == '凶' && ink.length == 4) {
            float[] bar = ink[0];
            if (bar[bar.length - 2] - bar[0] > 0.35f) {
                return new float[][] { ink[1], ink[2], bar, ink[3] };
            }
        }
        return ink;
    }

    /**
     * Normalises template i in place, then derives shapes, features and paths from the normalised
     * strokes; all four arrays must already have slot i.
     */
    private void prepare(int i) {
        normalise(lines[i]);
        shapes[i] = new float[lines[i].length][];
        for (int s = 0; s < lines[i].length; s++) shapes[i][s] = resample(lines[i][s]);
        features[i] = describe(lines[i]);
        paths[i] = trace(lines[i]);
    }

    /**
     * A negative rank marks a Latin template, which covers the Latin asset and added ASCII
     * templates.
     */
    private boolean latin(int id) { return ranks[id] < 0; }

    /** Appends templates of 1 to 40 strokes and returns how many were added. */
    synchronized int addTemplates(List<Character> chars, List<float[][]> entries) {
        segmentCache.clear();
        if (hanIndex == null) {
            hanIndex = new HashMap<>();
            for (int i = 0; i < hanCount; i++) hanIndex.putIfAbsent(values[i], i);
        }
        int base = values.length, added = 0;
        values = Arrays.copyOf(values, base + entries.size());
        lines = Arrays.copyOf(lines, base + entries.size());
        shapes = Arrays.copyOf(shapes, base + entries.size());
        features = Arrays.copyOf(features, base + entries.size());
        paths = Arrays.copyOf(paths, base + entries.size());
        ranks = Arrays.copyOf(ranks, base + entries.size());
        for (int e = 0; e < entries.size(); e++) {
            float[][] source = entries.get(e); int strokes = 0;
            for (float[] stroke : source) if (stroke != null && stroke.length >= 2) strokes++;
            if (strokes == 0 || strokes > 40) continue;
            float[][] copy = new float[strokes][]; int out = 0;
            for (float[] stroke : source) if (stroke != null && stroke.length >= 2) copy[out++] = stroke.clone();
            int id = base + added++;
            char ch = chars.get(e); values[id] = ch; lines[id] = copy;
            Integer han = hanIndex.get(ch);
            // An added template takes the rank of the matching Han template, -1 when it is ASCII
            // (treated as Latin), and otherwise hanCount, which ranks behind every bundled Han
            // character. Example: an added template for the character at Han index 120 gets rank
            // 120 and the same prior.
            ranks[id] = han != null ? han : (ch < 0x80 ? -1 : hanCount);
            prepare(id);
        }
        values = Arrays.copyOf(values, base + added);
        lines = Arrays.copyOf(lines, base + added);
        shapes = Arrays.copyOf(shapes, base + added);
        features = Arrays.copyOf(features, base + added);
        paths = Arrays.copyOf(paths, base + added);
        ranks = Arrays.copyOf(ranks, base + added);
        return added;
    }

    /** Removes templates added after the bundled set. */
    synchronized void clearTemplates() {
        segmentCache.clear();
        values = Arrays.copyOf(values, bundledEnd); lines = Arrays.copyOf(lines, bundledEnd);
        shapes = Arrays.copyOf(shapes, bundledEnd); features = Arrays.copyOf(features, bundledEnd);
        paths = Arrays.copyOf(paths, bundledEnd); ranks = Arrays.copyOf(ranks, bundledEnd);
    }

    /**
     * Counts runtime additions beyond bundledEnd, and bundled samples between the end of the Latin
     * asset and bundledEnd.
     */
    synchronized int extraTemplates() { return values.length - bundledEnd; }
    synchronized int sampleTemplates() { return bundledEnd - latinEnd; }

    /**
     * Overloads pass null for a missing Latin or sample asset; without a Latin asset hasLatin is
     * false, and the punctuation and grouped paths are skipped.
     */
    static HandwritingRecognizer load(InputStream in) throws IOException { return load(in, null, null); }
    static HandwritingRecognizer load(InputStream in, InputStream latin) throws IOException {
        return load(in, latin, null);
    }
    /**
     * Han asset entries are read first, and their count becomes hanCount; Latin entries follow in
     * the same lists. Samples go through addTemplates, then bundledEnd moves past them, so they
     * count as bundled: they get no PERSONAL_BONUS and clearTemplates keeps them.
     */
    static HandwritingRecognizer load(InputStream in, InputStream latin, InputStream samples)
            throws IOException {
        List<Character> chars = new ArrayList<>(); List<float[][]> entries = new ArrayList<>();
        read(in, chars, entries);
        int hanCount = chars.size();
        if (latin != null) read(latin, chars, entries);
        float[][][] lines = new float[chars.size()][][];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = entries.get(i);
        }
        char[] values = new char[chars.size()];
        for (int i = 0; i < values.length; i++) values[i] = chars.get(i);
        HandwritingRecognizer recognizer = new HandwritingRecognizer(values, lines, hanCount);
        if (samples != null) {
            List<Character> sampleChars = new ArrayList<>(); List<float[][]> sampleEntries = new ArrayList<>();
            read(samples, sampleChars, sampleEntries);
            recognizer.addTemplates(sampleChars, sampleEntries);
            recognizer.bundledEnd = recognizer.values.length;
        }
        return recognizer;
    }

    /**
     * Format: a four-byte tag and a version byte of 1, a big-endian int entry count, then per
     * entry a two-byte char and a stroke-count byte, and per stroke a point-count byte followed by
     * one byte per coordinate. A coordinate byte divided by 255 gives 0..1, so 51 becomes 0.2.
     * Entries are appended to the given lists, so several assets can share them.
     */
    private static void read(InputStream in, List<Character> chars, List<float[][]> entries)
            throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        byte[] magic = new byte[4];
        data.readFully(magic);
        if (magic[0] != 'G' || magic[1] != 'K' || magic[2] != 'H' || magic[3] != 'W'
                || data.readUnsignedByte() != 1) {
            throw new IOException("handwriting data format");
        }
        int count = data.readInt();
        for (int e = 0; e < count; e++) {
            chars.add(data.readChar());
            int strokes = data.readUnsignedByte();
            float[][] ink = new float[strokes][];
            for (int s = 0; s < strokes; s++) {
                // The byte counts points, so 10 points give 20 floats.
                int values = data.readUnsignedByte() * 2;
                float[] stroke = new float[values];
                for (int i = 0; i < values; i++) stroke[i] = data.readUnsignedByte() / 255f;
                ink[s] = stroke;
            }
            entries.add(ink);
        }
    }

    /**
     * Counts Han templates only.
     */
    int size() { return hanCount; }

    /** @return top candidates in score order, at most {@code max}. */
    List<String> recognise(List<float[]> strokes, int max) { return recognise(strokes, max, (Hint) null); }

    /** Recognition with a per-character context bonus. */
    List<String> recognise(List<float[]> strokes, int max, Map<Character, Float> context) {
        // Wraps the bonus map in a fresh Hint with no pad height, so case, punctuation and cell
        // size fall back to the rules that use the ink alone.
        Hint hint = new Hint(); hint.contextBonus = context; return recognise(strokes, max, hint);
    }

    /** Full recognition with writing context. */
    synchronized List<String> recognise(List<float[]> strokes, int max, Hint hint) {
        if (hint == null) hint = new Hint();
        List<String> out = new ArrayList<>();
        int count = 0;
        // A stroke counts when it has at least one x,y pair; shorter or null entries are ignored
        // in every step below.
        for (float[] stroke : strokes) if (stroke != null && stroke.length >= 2) count++;
        if (count == 0 || count > 40 || max <= 0) return out;

        // raw keeps the caller's arrays, whose identities key the cell cache; normalised holds
        // clones that later steps change in place.
        float[][] raw = new float[count][];
        float[][] normalised = new float[count][];
        int filled = 0;
        for (float[] stroke : strokes) if (stroke != null && stroke.length >= 2) {
            raw[filled] = stroke;
            normalised[filled++] = stroke.clone();
        }
        // Drop isolated taps far from the rest of the ink.
        int kept = count;
        // Stray taps are judged only when there are three or more strokes. If every stroke or no
        // stroke would be dropped, kept falls back to count and the arrays stay as they were.
        if (count >= 3) {
            kept = 0;
            for (int i = 0; i < count; i++) {
                if (isStrayTap(normalised, i)) continue;
                raw[kept] = raw[i]; normalised[kept++] = normalised[i];
            }
            if (kept > 0 && kept < count) {
                normalised = Arrays.copyOf(normalised, kept);
                raw = Arrays.copyOf(raw, kept);
            } else kept = count;
        }
        // The box, width and height are still in the caller's ink units, before normalisation, so
        // they can be compared with padHeight.
        float[] box = bounds(normalised);
        float width = box[2] - box[0], height = box[3] - box[1];
        // One or two strokes that are tiny against the pad are read as punctuation.
        if (hint.padHeight > 0 && hasLatin() && kept <= 2
                && Math.max(width, height) < TINY * hint.padHeight) {
            // With pad height 200 and TINY 0.10, ink under 20 units in both directions takes this
            // path and gets punctuation candidates only.
            return punctuation(normalised, hint.latinBefore, hint.padHeight, max);
        }
        // Ink at least CASE_SPLIT of the pad height reads as upper case.
        boolean upper = hint.padHeight > 0 && height >= CASE_SPLIT * hint.padHeight;
        // pristine keeps the geometry before normalisation, for cell cuts and groups that need
        // real widths; normalised is then scaled into the unit box for whole-ink ranking.
        float[][] pristine = new float[kept][];
        for (int i = 0; i < kept; i++) pristine[i] = normalised[i].clone();
        normalise(normalised);

        lastPhrase = "";
        // The phrase pass runs first, needs Han templates, and sets lastPhrase when it finds
        // readings.
        Phrase phrase = hasHan() ? phrase(pristine, raw, hint) : null;

        // cell estimates one character's size: the ink height, but at least 12 percent of the pad
        // height and 12 percent of the width. Example: ink 300 wide and 100 high on a pad of 200
        // gives cell 100.
        float cell = Math.max(height,
                Math.max(hint.padHeight > 0 ? hint.padHeight * 0.12f : 0, 0.12f * width));
        // Ink spread over several cells is left to the phrase reading.
        Ranking whole = phrase != null && width > WHOLE_SKIP * cell ? new Ranking()
                : rank(normalised, hint, 0, values.length, true, false, false);
        // Reranking happens before the phrase comparison, so scorer adjustments affect whether the
        // phrase leads; an empty skip ranking simply contributes no whole-ink candidates.
        rerank(whole, hint);
        // aspect is the width in cells, capped at 4. In the example above, 300 / 100 gives 3, and
        // with a phrase present 300 > 2.1 * 100 skips the whole-ink ranking.
        float aspect = Math.min(4f, width / Math.max(cell, 0.001f));
        // phraseMargin grows with aspect: at aspect 3 it is -0.02 + 0.20 * (3 - 1.30) = 0.32, so
        // wide ink lets the phrase lead even when its mean is well above the best single
        // character.
        float phraseMargin = phrase == null ? 0 : PHRASE_MARGIN + WIDE_BONUS * (aspect - LINE_RATIO);
        // The phrase leads only when it wins this comparison or the whole-ink ranking is empty;
        // its texts go first, up to max of them.
        if (phrase != null && (whole.size == 0 || phrase.mean <= whole.scores[0] + phraseMargin)) {
            for (String text : phrase.texts) if (out.size() < max) add(out, text);
        }
        // Whole-ink candidates follow in score order, and add skips strings already present. A
        // Latin template outside CASELESS appears as stored after Latin text; otherwise it goes
        // through wide, which changes only NARROW punctuation to its full-width form.
        for (int r = 0; r < whole.size && out.size() < max; r++) {
            int id = whole.ids[r];
            if (!latin(id)) add(out, String.valueOf(values[id]));
            else {
                // Letters with one shape for both cases: lead with the case the ink height suggests.
                char value = values[id];
                if (CASELESS.indexOf(value) >= 0) {
                    String as = String.valueOf(value), other = as.toLowerCase(Locale.ROOT);
                    add(out, upper ? as : other);
                    if (out.size() < max) add(out, upper ? other : as);
                } else add(out, hint.latinBefore ? String.valueOf(value) : wide(value));
            }
        }
        // Phrase readings that lost to the whole-ink ranking still get a place in the list.
        if (phrase != null && !phrase.texts.isEmpty() && !out.contains(phrase.texts.get(0))) {
            // Missing phrase texts are inserted one after another from index SEG_RANK (4), or at
            // the end of a shorter list, in phrase order; the trim then applies max again.
            int rank = Math.min(SEG_RANK, out.size());
            for (String text : phrase.texts) {
                if (!out.contains(text)) { out.add(Math.min(rank, out.size()), text); rank++; }
            }
            while (out.size() > max) out.remove(out.size() - 1);
        }
        // Records whether the phrase's best text ended up first, before the grouped reading can
        // move it.
        boolean phraseLead = phrase != null && !out.isEmpty() && out.get(0).equals(phrase.texts.get(0));
        lastSegments = "";
        lastTiming = whole.timing;
        // A grouped reading needs Latin templates, at least two kept strokes, and some candidate
        // from either ranking.
        if (!hasLatin() || kept < 2 || (whole.size == 0 && phrase == null)) return out;
        // Separated stroke groups, left to right, each read as one Latin character.
        List<float[][]> cells = groups(pristine, cell);
        // A single group adds nothing beyond the whole-ink reading, and more than eight groups are
        // not read.
        if (cells.size() < 2 || cells.size() > 8) return out;

        StringBuilder built = new StringBuilder();
        float sum = 0; boolean composed = true;
        for (float[][] group : cells) {
            // On cancellation, or when a group has no Latin match, the grouped reading is
            // abandoned: composed becomes false, its mean infinite, and the method returns early.
            if (cancelled(hint)) { composed = false; break; }
            // Each group's case follows its own height.
            float[] groupBox = bounds(group);
            // Without a pad height every group takes the whole ink's case; with one, each group's
            // own height decides, so the box is measured before normalise rescales the group.
            boolean capital = hint.padHeight > 0
                    ? groupBox[3] - groupBox[1] >= CASE_SPLIT * hint.padHeight : upper;
            normalise(group);
            // Each group is ranked against templates from hanCount to the end, limited to Latin
            // ones, and only its best template is used.
            Ranking part = rank(group, hint, hanCount, values.length, false, true, false);
            if (part.size == 0) { composed = false; break; }
            char value = values[part.ids[0]];
            if (CASELESS.indexOf(value) >= 0 && !capital) value = Character.toLowerCase(value);
            built.append(value); sum += part.scores[0];
        }
        // Mean of the group winners' scores. Example: three groups scoring 0.12, 0.18 and 0.15
        // give 0.15, which is under SEG_LIMIT 0.23.
        float segmentMean = composed ? sum / cells.size() : Float.POSITIVE_INFINITY;
        // The rival is the best whole-ink score, or the phrase mean when that ranking was skipped
        // or is empty.
        float rivalMean = whole.size > 0 ? whole.scores[0]
                : phrase != null ? phrase.mean : Float.POSITIVE_INFINITY;
        lastSegments = composed ? built + String.format(Locale.ROOT,
                " %.3f vs %.3f", segmentMean, rivalMean) : "";
        // The negated comparison also rejects a NaN mean.
        if (!composed || !(segmentMean <= SEG_LIMIT)) return out;
        // aligned is the reading after uniform has reconciled digits and letters; grouped is the
        // reading as matched.
        String grouped = built.toString(), aligned = uniform(grouped);
        // Many groups in little width, not mostly thin strokes, are kept behind the whole-ink candidates.
        boolean crowded = !hint.latinBefore && whole.size > 0 && cells.size() >= 3
                && aspect < cells.size() * 0.42f && !isThinRun(aligned);
        // Crowding example: four groups in ink only 1.5 cells wide give 1.5 < 4 * 0.42 = 1.68, so
        // unless more than half are thin verticals the reading is held back to index 8.
        float segmentMargin = hint.latinBefore ? SEG_MARGIN_LATIN : SEG_MARGIN;
        int rank = hint.latinBefore ? SEG_RANK_LATIN
                : crowded ? Math.max(SEG_RANK + 4, 8) : SEG_RANK;
        // position 0 means the grouped reading leads. It drops to rank, bounded by the list size,
        // when crowded or when its mean plus margin does not beat the rival; rank is 1 after Latin
        // text, otherwise 4, or 8 when crowded.
        int position = 0;
        if (crowded || !(segmentMean + segmentMargin < rivalMean)) position = Math.min(rank, out.size());
        // A leading phrase stays ahead unless the grouped reading clearly beats it.
        if (phraseLead && !hint.latinBefore
                && !(segmentMean + segmentMargin < phrase.mean)) {
            // Moving past all phrase texts keeps them ahead, bounded by the list size.
            position = Math.max(position, Math.min(out.size(), phrase.texts.size()));
        }
        // Removing the string first keeps it unique; it is then inserted at position, clamped to
        // the list size.
        out.remove(aligned); out.add(Math.min(position, out.size()), aligned);
        // When uniform changed the reading, the reading as matched is inserted as well.
        if (!aligned.equals(grouped)) {
            int second;
            // The unreconciled reading follows the reconciled one.
            if (position == 0 && (isAllDigits(aligned) || isAllLetters(aligned))) {
                // max(4, size) is never below size, so second is always out.size(): the raw
                // reading is appended last, and the trim below drops it when the list is already
                // full.
                second = Math.min(Math.max(4, out.size()), out.size());
            } else {
                // Otherwise it goes directly after the reconciled reading.
                position++;
                second = Math.min(position, out.size());
            }
            out.remove(grouped); out.add(Math.min(second, out.size()), grouped);
        }
        while (out.size() > max) out.remove(out.size() - 1);
        return out;
    }

    private boolean hasHan() { return hanCount > 0; }

    /**
     * Adds a language cost to the Han candidates near the top and re-sorts. It needs a scorer,
     * non-empty preceding text and at least two candidates. The walk stops at the first candidate
     * outside LM_WINDOW of the best or after LM_TOP Han entries, and Latin entries along the way
     * are passed over.
     */
    private void rerank(Ranking ranking, Hint hint) {
        if (hint.lm == null || hint.before == null || hint.before.isEmpty() || ranking.size < 2) return;
        int[] eligible = new int[LM_TOP]; int count = 0;
        for (int i = 0; i < ranking.size && count < LM_TOP; i++) {
            if (!(ranking.scores[i] <= ranking.scores[0] + LM_WINDOW)) break;
            if (!latin(ranking.ids[i])) eligible[count++] = i;
        }
        // With fewer than two Han candidates there is nothing to compare.
        if (count < 2) return;
        String[] candidates = new String[count];
        for (int i = 0; i < count; i++) candidates[i] = String.valueOf(values[ranking.ids[eligible[i]]]);
        double[] scores;
        // A throwing scorer leaves the ranking as it was.
        try { scores = hint.lm.score(hint.before, candidates); }
        catch (RuntimeException ignored) { return; }
        // No information for any candidate leaves the order untouched.
        if (scores == null || scores.length != count) return;
        // Costs are relative to the best non-NaN score; when every score is NaN, best stays
        // negative infinity and nothing changes.
        double best = Double.NEGATIVE_INFINITY;
        for (double score : scores) if (!Double.isNaN(score)) best = Math.max(best, score);
        if (Double.isInfinite(best)) return;
        // Example: scores -1.0 and -4.0 add 0 and 0.012 * 3 = 0.036. A gap above 8 is capped at
        // 0.096, and a NaN is charged that cap.
        for (int i = 0; i < count; i++) {
            ranking.scores[eligible[i]] += LM_WEIGHT
                    * (float) Math.min(LM_CAP, Double.isNaN(scores[i]) ? LM_CAP : best - scores[i]);
        }
        // Restore score order.
        for (int i = 1; i < ranking.size; i++) {
            // A stable insertion sort over the whole ranking: only the adjusted entries move, and
            // equal scores keep their previous order.
            float moved = ranking.scores[i];
            int id = ranking.ids[i];
            int j = i - 1;
            while (j >= 0 && ranking.scores[j] > moved) {
                ranking.scores[j + 1] = ranking.scores[j];
                ranking.ids[j + 1] = ranking.ids[j];
                j--;
            }
            ranking.scores[j + 1] = moved;
            ranking.ids[j + 1] = id;
        }
    }

    /** Splits wide ink at horizontal cuts into several characters and ranks the readings. */
    private Phrase phrase(float[][] strokes, float[][] sourceStrokes, Hint hint) {
        // Needs two strokes and ink at least LINE_RATIO cells wide. cell follows the rule in
        // recognise, with a 0.001 floor so that divisions by it stay finite.
        int count = strokes.length;
        if (count < 2) return null;
        float[] source = bounds(strokes);
        float width = source[2] - source[0];
        float cell = Math.max(source[3] - source[1],
                Math.max(hint.padHeight > 0 ? hint.padHeight * 0.12f : 0, Math.max(width * 0.12f, 0.001f)));
        if (width < LINE_RATIO * cell) return null;

        // Per-stroke boxes in the caller's units; strokes are taken in writing order, and cuts
        // fall only between consecutive strokes.
        float[] left = new float[count], top = new float[count];
        float[] right = new float[count], bottom = new float[count];
        for (int s = 0; s < count; s++) {
            float[] b = bounds(new float[][] { strokes[s] });
            left[s] = b[0]; top[s] = b[1]; right[s] = b[2]; bottom[s] = b[3];
        }
        // A cut goes before a stroke when no later stroke reaches back into the ink before it.
        float[] laterLeft = new float[count + 1];
        // laterLeft[s] is the leftmost edge of stroke s and every later stroke; the infinite
        // sentinel starts the suffix minimum.
        laterLeft[count] = Float.POSITIVE_INFINITY;
        for (int s = count - 1; s >= 0; s--) laterLeft[s] = Math.min(laterLeft[s + 1], left[s]);
        List<Integer> order = new ArrayList<>();
        order.add(0);
        float highest = Float.NEGATIVE_INFINITY;
        // highest is the furthest right edge of all strokes before s. Example with cell 100:
        // earlier strokes ending at x 90 and later strokes starting no further left than 82 allow
        // a cut, since 82 >= 90 - 8.
        for (int s = 1; s < count; s++) {
            highest = Math.max(highest, right[s - 1]);
            if (laterLeft[s] >= highest - CUT_OVERLAP * cell) order.add(s);
        }
        order.add(count);
        // order holds cut indices with 0 and count at the ends, so unit u covers strokes order[u]
        // to order[u + 1] - 1; fewer than two units leaves nothing to split.
        int units = order.size() - 1;
        if (units < 2) return null;
        float[] ux0 = new float[units], ux1 = new float[units];
        float[] uy0 = new float[units], uy1 = new float[units];
        // Each unit's box is the union of its strokes' boxes.
        for (int u = 0; u < units; u++) {
            ux0[u] = uy0[u] = Float.POSITIVE_INFINITY;
            ux1[u] = uy1[u] = Float.NEGATIVE_INFINITY;
            for (int s = order.get(u); s < order.get(u + 1); s++) {
                ux0[u] = Math.min(ux0[u], left[s]); ux1[u] = Math.max(ux1[u], right[s]);
                uy0[u] = Math.min(uy0[u], top[s]); uy1[u] = Math.max(uy1[u], bottom[s]);
            }
        }
        // Merge the closest neighbouring units until MAX_UNITS remain.
        while (units > MAX_UNITS) {
            // pair is the neighbouring pair with the smallest horizontal gap, negative when the
            // two overlap. The right unit's box folds into the left one, later boxes shift down,
            // and its start index leaves order.
            int pair = 0;
            for (int u = 1; u + 1 < units; u++) if (ux0[u + 1] - ux1[u] < ux0[pair + 1] - ux1[pair]) pair = u;
            ux1[pair] = Math.max(ux1[pair], ux1[pair + 1]);
            uy0[pair] = Math.min(uy0[pair], uy0[pair + 1]);
            uy1[pair] = Math.max(uy1[pair], uy1[pair + 1]);
            for (int u = pair + 1; u + 1 < units; u++) {
                ux0[u] = ux0[u + 1]; ux1[u] = ux1[u + 1];
                uy0[u] = uy0[u + 1]; uy1[u] = uy1[u + 1];
            }
            order.remove(pair + 1); units--;
        }

        List<int[]> candidates = new ArrayList<>();
        List<Float> geometryCosts = new ArrayList<>();
        // Bit b of split means a cut after unit b, so units - 1 boundaries give 2^(units - 1)
        // partitions, 512 at MAX_UNITS 10. cut holds each cell's end unit, and the last is always
        // units; split 0 is a single cell and is skipped.
        for (int split = 0; split < (1 << (units - 1)); split++) {
            int cells = Integer.bitCount(split) + 1;
            int[] cut = new int[cells]; int fill = 0;
            for (int b = 0; b < units - 1; b++) if (((split >> b) & 1) != 0) cut[fill++] = b + 1;
            cut[fill] = units;
            if (cells < 2) continue;
            // extra accumulates the geometry cost; previous holds the right edge of the previous
            // cell.
            int start = 0; boolean ok = true; float extra = 0, previous = 0;
            for (int c = 0; c < cells && ok; c++) {
                float ink0 = Float.POSITIVE_INFINITY, ink1 = Float.NEGATIVE_INFINITY;
                float cellTop = Float.POSITIVE_INFINITY, cellBottom = Float.NEGATIVE_INFINITY;
                for (int u = start; u < cut[c]; u++) {
                    ink0 = Math.min(ink0, ux0[u]); ink1 = Math.max(ink1, ux1[u]);
                    cellTop = Math.min(cellTop, uy0[u]); cellBottom = Math.max(cellBottom, uy1[u]);
                }
                // strokeSpan counts the strokes in the cell through order, since a unit can hold
                // several strokes.
                int strokeSpan = order.get(cut[c]) - order.get(start);
                float charWidth = ink1 - ink0, charHeight = cellBottom - cellTop;
                // A cell wider than CHAR_WIDTH cells rejects the partition, and so does a
                // one-stroke cell under 0.16 cells in both directions.
                if (charWidth > CHAR_WIDTH * cell) ok = false;
                if (strokeSpan == 1 && charWidth < 0.16f * cell && charHeight < 0.16f * cell) ok = false;
                // Example with cell 100: cells 90 and 80 wide with a gap of 20 cost |0.9 - 0.85| +
                // |0.8 - 0.85| - 0.2 * 0.5 = 0.0.
                extra += Math.abs(charWidth / cell - CHAR_ASPECT);
                // A single small stroke is an unlikely character on its own.
                if (strokeSpan == 1 && charWidth < 0.22f * cell && charHeight < 0.52f * cell) extra += 0.65f;
                // Wide gaps between cells make the split more likely.
                if (c > 0) extra -= Math.max(0, Math.min(1f, (ink0 - previous) / cell)) * 0.5f;
                previous = ink1;
                start = cut[c];
            }
            if (ok) { candidates.add(cut); geometryCosts.add(extra); }
        }
        if (candidates.isEmpty()) return null;
        // Partitions are sorted by geometry cost, so only the GEO_KEEP cheapest are recognised.
        Integer[] ranked = new Integer[candidates.size()];
        for (int i = 0; i < ranked.length; i++) ranked[i] = i;
        Arrays.sort(ranked, (a, b) -> Float.compare(geometryCosts.get(a), geometryCosts.get(b)));

        int kept = Math.min(GEO_KEEP, ranked.length);
        Ranking[][] cells = new Ranking[kept][];
        float[] cost = new float[kept];
        float[] total = new float[kept];
        Arrays.fill(total, Float.POSITIVE_INFINITY);
        float best = Float.POSITIVE_INFINITY;
        // A kept partition scores the mean of its cells' best template scores plus GEO_WEIGHT
        // times its geometry cost per cell. A cell with no match makes the score infinite, and
        // that partition is skipped.
        for (int i = 0; i < kept; i++) {
            if (cancelled(hint)) return null;
            int[] cut = candidates.get(ranked[i]);
            Ranking[] parts = new Ranking[cut.length]; int last = 0; float score = 0;
            for (int c = 0; c < cut.length; c++) {
                if (cancelled(hint)) return null;
                // Cells are cut by stroke index through order, so a cell shared by several
                // partitions hits the segment cache.
                parts[c] = segment(strokes, sourceStrokes, order.get(last), order.get(cut[c]), hint);
                if (parts[c].size == 0) { score = Float.POSITIVE_INFINITY; break; }
                score += parts[c].scores[0]; last = cut[c];
            }
            // Example: geometry cost 0.3 over 2 cells adds 0.030 * 0.3 / 2 = 0.0045.
            float penalty = GEO_WEIGHT * geometryCosts.get(ranked[i]) / cut.length;
            float geometric = score / cut.length + penalty;
            if (Float.isInfinite(geometric)) continue;
            cells[i] = parts; cost[i] = penalty; total[i] = geometric;
            if (geometric < best) best = geometric;
        }
        // best is the lowest partition score; it becomes the phrase mean that recognise compares
        // with the whole-ink ranking.
        if (Float.isInfinite(best) || cancelled(hint)) return null;
        Phrase result = new Phrase();
        result.mean = best;
        Map<String, Float> pool = new HashMap<>();
        for (int i = 0; i < kept; i++) {
            // Only partitions within 0.06 of the best feed the text pool.
            if (cells[i] == null || total[i] > 0.06f + best) continue;
            // Beam search over the per-cell candidates.
            List<String> prefix = new ArrayList<>(); List<Float> prefixScore = new ArrayList<>();
            prefix.add(""); prefixScore.add(0f);
            // The beam goes over cells left to right. Each prefix extends by up to PHRASE_CHOICES
            // cell candidates within PHRASE_WINDOW of that cell's best, equal texts keep their
            // lower sum, and the 20 lowest sums survive.
            for (Ranking part : cells[i]) {
                Map<String, Float> next = new HashMap<>();
                for (int p = 0; p < prefix.size(); p++) {
                    for (int k = 0; k < Math.min(PHRASE_CHOICES, part.size); k++) {
                        if (k > 0 && part.scores[k] > part.scores[0] + PHRASE_WINDOW) break;
                        String text = prefix.get(p) + values[part.ids[k]];
                        float score = prefixScore.get(p) + part.scores[k];
                        Float old = next.get(text);
                        if (old == null || score < old) next.put(text, score);
                    }
                }
                List<Map.Entry<String, Float>> beam = new ArrayList<>(next.entrySet());
                beam.sort((a, b) -> Float.compare(a.getValue(), b.getValue()));
                prefix = new ArrayList<>(Math.min(20, beam.size()));
                prefixScore = new ArrayList<>(Math.min(20, beam.size()));
                for (int k = 0; k < Math.min(20, beam.size()); k++) {
                    prefix.add(beam.get(k).getKey()); prefixScore.add(beam.get(k).getValue());
                }
            }
            for (int p = 0; p < prefix.size(); p++) {
                // A text's pool cost is its mean cell score plus the partition's geometry penalty;
                // a text reached through several partitions keeps the lowest.
                float score = prefixScore.get(p) / cells[i].length + cost[i];
                Float old = pool.get(prefix.get(p));
                if (old == null || score < old) pool.put(prefix.get(p), score);
            }
        }
        List<Map.Entry<String, Float>> byCost = new ArrayList<>(pool.entrySet());
        byCost.sort((a, b) -> Float.compare(a.getValue(), b.getValue()));
        // The 24 cheapest texts are scored together by the scorer, with empty preceding text when
        // none is given.
        int shown = Math.min(24, byCost.size());
        String[] texts = new String[shown]; float[] costs = new float[shown];
        for (int i = 0; i < shown; i++) {
            texts[i] = byCost.get(i).getKey(); costs[i] = byCost.get(i).getValue();
        }
        if (hint.lm != null && shown > 1) {
            double[] scores = null;
            try { scores = hint.lm.score(hint.before != null ? hint.before : "", texts); }
            catch (RuntimeException ignored) { /* a failing scorer leaves the order as it is */ }
            if (scores != null && scores.length == shown) {
                double high = Double.NEGATIVE_INFINITY;
                for (double score : scores) if (!Double.isNaN(score)) high = Math.max(high, score);
                // Same adjustment as in rerank: LM_WEIGHT times the gap to the best score, capped
                // at LM_CAP, with NaN charged the cap; nothing changes when every score is NaN.
                if (!Double.isInfinite(high)) for (int i = 0; i < shown; i++) {
                    costs[i] += LM_WEIGHT
                            * (float) Math.min(LM_CAP, Double.isNaN(scores[i]) ? LM_CAP : high - scores[i]);
                }
            }
        }
        Integer[] display = new Integer[shown];
        for (int i = 0; i < shown; i++) display[i] = i;
        Arrays.sort(display, (a, b) -> Float.compare(costs[a], costs[b]));
        // At most five texts are kept, and the phrase mean does not include the scorer's
        // adjustment.
        for (int i = 0; i < Math.min(5, shown); i++) result.texts.add(texts[display[i]]);
        lastPhrase = String.join("|", result.texts) + String.format(Locale.ROOT, " %.3f", best);
        return result;
    }

    /**
     * Ranks strokes from..to-1 as one character, through a cache. The key combines the Latin flag
     * with each raw stroke's identity hash, length, and the bits of its first x and last y, so the
     * same stroke arrays over the same range hit the cache across requests while the caller keeps
     * reusing them.
     */
    private Ranking segment(float[][] strokes, float[][] raw, int from, int to, Hint hint) {
        StringBuilder key = new StringBuilder(hint.latinBefore ? "L" : "C");
        for (int i = from; i < to; i++) {
            float[] stroke = raw[i];
            key.append(':').append(System.identityHashCode(stroke))
                    .append('/').append(stroke.length).append('/')
                    .append(Float.floatToIntBits(stroke[0]) ^
                            (Float.floatToIntBits(stroke[stroke.length - 1]) * 31));
        }
        String id = key.toString();
        Ranking cached = segmentCache.get(id);
        if (cached != null) return cached;
        // The cell is cloned from the pristine strokes and normalised on its own, so it fills the
        // unit box the way a template does.
        float[][] copy = new float[to - from][];
        for (int i = from; i < to; i++) copy[i - from] = strokes[i].clone();
        normalise(copy);
        // Phrase cells are matched against the Han templates only.
        Hint segmentHint = new Hint();
        // The cell hint carries only the Latin flag and cancellation, so no context bonus applies.
        // hanOnly excludes negative-rank templates, while added non-ASCII templates still take
        // part.
        segmentHint.latinBefore = hint.latinBefore;
        segmentHint.cancelled = hint.cancelled;
        Ranking ranking = rank(copy, segmentHint, 0, values.length, false, false, true);
        // A cancelled run may return an empty ranking, which is kept out of the cache.
        if (!cancelled(hint)) segmentCache.put(id, ranking);
        return ranking;
    }

    /**
     * Groups strokes whose horizontal extents overlap or lie within {@link #SEG_GAP} cells of each
     * other, and orders the groups left to right.
     */
    static List<float[][]> groups(float[][] strokes, float cell) {
        // Only horizontal extents count, so strokes stacked vertically end up in one group.
        int count = strokes.length;
        float[] lft = new float[count], rgt = new float[count];
        for (int i = 0; i < count; i++) {
            float[] b = bounds(new float[][] { strokes[i] });
            lft[i] = b[0]; rgt[i] = b[2];
        }
        // Union-find over strokes: every pair whose extents come within gap of each other is
        // united, so a chain of touching strokes forms one group.
        int[] parent = new int[count];
        for (int i = 0; i < count; i++) parent[i] = i;
        float gap = SEG_GAP * cell;
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                // Example with cell 100: gap is 3, so a stroke spanning 10..40 joins one spanning
                // 42..60, but not one starting at 44.
                if (lft[i] < rgt[j] + gap && lft[j] < rgt[i] + gap) {
                    parent[find(parent, i)] = find(parent, j);
                }
            }
        }
        // Buckets keep strokes in input order within a group. Groups are then sorted by their
        // leftmost x and returned as cloned strokes, which the caller may normalise.
        Map<Integer, List<float[]>> buckets = new TreeMap<>();
        Map<Integer, Float> start = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int root = find(parent, i);
            buckets.computeIfAbsent(root, key -> new ArrayList<>()).add(strokes[i]);
            start.merge(root, lft[i], Math::min);
        }
        List<Integer> roots = new ArrayList<>(buckets.keySet());
        roots.sort((a, b) -> Float.compare(start.get(a), start.get(b)));
        List<float[][]> groups = new ArrayList<>();
        for (Integer root : roots) groups.add(copy(buckets.get(root)));
        return groups;
    }

    /**
     * Path halving: each node visited on the walk to the root is pointed at its grandparent.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) i = parent[i] = parent[parent[i]];
        return i;
    }

    /** Whether stroke {@code index} is a tiny tap far outside the box of the other strokes. */
    private static boolean isStrayTap(float[][] strokes, int index) {
        // The box of the other strokes is the reference, and its larger side sets the scale.
        float[] b = bounds(new float[][] { strokes[index] });
        float w = b[2] - b[0], h = b[3] - b[1];
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int s = 0; s < strokes.length; s++) {
            if (s == index) continue;
            for (int i = 0; i + 1 < strokes[s].length; i += 2) {
                float x = strokes[s][i], y = strokes[s][i + 1];
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
        }
        float reference = Math.max(x1 - x0, y1 - y0);
        // A zero-sized reference, such as every other stroke being a single point at one place,
        // never counts as stray.
        if (reference <= 0.001f) return false;
        // Only a one-point stroke, or one no larger than 2 percent of the reference, can be a tap.
        if (strokes[index].length > 2 && Math.max(w, h) > 0.02f * reference) return false;
        float cx = (b[0] + b[2]) * 0.5f, cy = (b[1] + b[3]) * 0.5f;
        float dx = cx < x0 ? x0 - cx : cx > x1 ? cx - x1 : 0;
        float dy = cy < y0 ? y0 - cy : cy > y1 ? cy - y1 : 0;
        // The tap's centre must lie more than 0.45 reference from the box, measured to the nearest
        // edge. Example: with reference 100, a dot 50 units right of the box is stray and one 40
        // units away is not.
        return Math.sqrt(dx * dx + dy * dy) > reference * 0.45f;
    }

    /** Whether every character of {@code text} is an ASCII digit. */
    private static boolean isAllDigits(String text) {
        // Empty text counts as neither all digits nor all letters.
        if (text.isEmpty()) return false;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) < '0' || text.charAt(i) > '9') return false;
        return true;
    }

    /** Whether every character of {@code text} is an ASCII letter. */
    private static boolean isAllLetters(String text) {
        if (text.isEmpty()) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z')) return false;
        }
        return true;
    }

    /** Whether thin verticals (1/I/l/i) make up more than half of {@code text}. */
    private static boolean isThinRun(String text) {
        // Example: "1il" is a thin run; "1ab" has one thin character of three and is not.
        int thin = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '1' || c == 'I' || c == 'l' || c == 'i') thin++;
        }
        return thin * 2 > text.length();
    }

    /**
     * Reconciles digit/letter look-alikes (0/O, 1/l, 2/Z, 5/S) across one grouped reading, towards
     * whichever kind the unambiguous characters favour.
     */
    static String uniform(String reading) {
        // Counts every digit and letter, and separately the reliable ones. A reliable character is
        // not in DIGIT_LIKE, is not a look-alike letter in either case (L and l both count as
        // look-alikes), and is not I. lower and upper count reliable letters by case.
        int digits = 0, letters = 0, reliableDigits = 0, reliableLetters = 0;
        int lower = 0, upper = 0;
        for (int i = 0; i < reading.length(); i++) {
            char c = reading.charAt(i);
            if (Character.isDigit(c)) digits++; else if (Character.isLetter(c)) letters++;
            if (DIGIT_LIKE.indexOf(c) < 0 && LETTER_LIKE.indexOf(Character.toUpperCase(c) == 'L'
                    ? 'l' : Character.toUpperCase(c)) < 0
                    && c != 'I') {
                if (Character.isDigit(c)) reliableDigits++;
                else if (Character.isLetter(c)) {
                    reliableLetters++;
                    if (Character.isLowerCase(c)) lower++;
                    else if (Character.isUpperCase(c)) upper++;
                }
            }
        }
        boolean replaceDigits, replaceLetters;
        // Reliable counts decide first. On a tie, raw digit and letter counts decide for readings
        // of two or more characters; otherwise the reading comes back unchanged. Example: "2ab"
        // has two reliable letters, so digits become letters, and since all reliable letters are
        // lower case, 2 becomes z, giving "zab".
        if (reliableLetters != reliableDigits) {
            replaceDigits = reliableLetters > reliableDigits;
            replaceLetters = reliableDigits > reliableLetters;
        } else if (reading.length() >= 2 && digits > 0 && letters > 0 && digits != letters) {
            replaceDigits = letters > digits;
            replaceLetters = digits > letters;
        } else return reading;
        boolean small = replaceDigits && lower > 0 && upper == 0;
        StringBuilder out = new StringBuilder(reading.length());
        for (int i = 0; i < reading.length(); i++) {
            char c = reading.charAt(i);
            if (replaceDigits) {
                int glyph = DIGIT_LIKE.indexOf(c);
                if (glyph >= 0) {
                    char letter = LETTER_LIKE.charAt(glyph);
                    out.append(small ? Character.toLowerCase(letter) : letter);
                } else out.append(c);
            } else if (replaceLetters) {
                int letter = c == 'I' || c == 'l' ? 1
                        : LETTER_LIKE.indexOf(Character.toUpperCase(c));
                out.append(letter >= 0 ? DIGIT_LIKE.charAt(letter) : c);
            } else out.append(c);
        }
        return out.toString();
    }

    /**
     * Clones each stroke, so the returned groups do not share arrays with the caller's strokes.
     */
    private static float[][] copy(List<float[]> strokes) {
        float[][] copy = new float[strokes.size()][];
        for (int i = 0; i < copy.length; i++) copy[i] = strokes.get(i).clone();
        return copy;
    }

    /**
     * Buffers only grow, so after templates are removed they keep their larger size; rank needs
     * them to hold at least the template count and the bounded range.
     */
    private void ensureRankScratch(int templates, int bounded) {
        if (scratchIds.length < templates) {
            scratchIds = new int[templates];
            scratchCoarse = new float[templates];
            scratchCursive = new float[templates];
            scratchListed = new boolean[templates];
        }
        if (scratchByBound.length < bounded) scratchByBound = new long[bounded];
    }

    /**
     * mean is the best partition score; texts holds up to five readings in display order.
     */
    private static final class Phrase {
        float mean;
        final List<String> texts = new ArrayList<>();
    }

    /**
     * ids and scores are parallel arrays in ascending score order, valid up to size; an empty
     * Ranking has size 0 and stands for no match or cancellation.
     */
    private static final class Ranking {
        int size;
        int[] ids = new int[0];
        float[] scores = new float[0];
        String timing = "";
    }

    /** Caches resampled runs of joined strokes. */
    private static final class Ink {
        private final float[][] strokes;
        private final Map<Integer, float[]> pieces = new HashMap<>();
        Ink(float[][] strokes) { this.strokes = strokes; }
        float[] piece(int start, int end) {
            // start * 64 + end stays unique while stroke indices are under 64, which the 40-stroke
            // limit in recognise ensures.
            int key = start * 64 + end;
            float[] piece = pieces.get(key);
            if (piece == null) {
                // The strokes in start..end are concatenated, pen-up jump included, then
                // resampled. The result is cached, so variants sharing a run share one array,
                // which rank relies on for identity.
                piece = strokes[start];
                for (int i = start + 1; i <= end; i++) piece = join(piece, strokes[i]);
                piece = resample(piece);
                pieces.put(key, piece);
            }
            return piece;
        }
    }

    /**
     * One reading of the ink as pieces: piece p covers strokes starts[p] to ends[p] inclusive.
     * pieces indexes the shared piece list in rank, shapes holds the resampled runs, and penalty
     * charges MERGE_PENALTY per joint.
     */
    private static final class Variant {
        final int[] starts, ends;
        int[] pieces;
        float[][] shapes;
        final float penalty;

        Variant(int[] starts, int[] ends, float penalty) {
            this.starts = starts; this.ends = ends; this.penalty = penalty;
        }

        int count() { return starts.length; }
    }

    /**
     * Scores templates from..to-1 against normalised ink and returns each character's best
     * template in score order. First, stroke sets are scored against shapes to build a shortlist.
     * Next, templates are ordered by a warp lower bound, the best PRESELECT coarse warps are kept
     * in a heap, and those are warped exactly. Then both lists are merged and given a composite
     * cost, and finally one template per character is kept. latinOnly and hanOnly filter by the
     * sign of the rank.
     */
    private Ranking rank(float[][] normalised, Hint hint, int from, int to,
                         boolean timed, boolean latinOnly, boolean hanOnly) {
        long started = System.nanoTime();
        Map<Character, Float> context = hint.contextBonus;
        int strokeCount = normalised.length;
        float[] coarseFeatures = describe(normalised);
        Ink ink = new Ink(normalised);
        List<Variant> variants = variants(normalised);
        // Distinct pieces get dense ids keyed by array identity, so the distance table is computed
        // once per piece; the Ink cache makes identical runs the same array.
        List<float[]> pieces = new ArrayList<>(); Map<float[], Integer> pieceIds = new IdentityHashMap<>();
        // minPieces is the fewest pieces of any variant, which sets the lowest template stroke
        // count worth scoring.
        int minPieces = strokeCount;
        for (Variant variant : variants) {
            variant.shapes = new float[variant.count()][]; variant.pieces = new int[variant.count()];
            for (int p = 0; p < variant.count(); p++) {
                float[] shape = ink.piece(variant.starts[p], variant.ends[p]);
                Integer id = pieceIds.get(shape);
                if (id == null) { id = pieces.size(); pieces.add(shape); pieceIds.put(shape, id); }
                variant.shapes[p] = shape; variant.pieces[p] = id;
            }
            minPieces = Math.min(minPieces, variant.count());
        }
        // The distance table is laid out as piece * 64 + template stroke; rank admits only
        // templates of at most strokeCount + 2 strokes, 42 at most, so 64 slots per piece suffice.
        float[] distances = new float[pieces.size() * POINTS * POINTS];
        float[] columns = scratchColumns;

        // A cheap stroke-set comparison shortlists templates before exact scoring.
        ensureRankScratch(values.length, to - from);
        int[] ids = scratchIds;
        float[] coarse = scratchCoarse;
        int coarseCount = 0;
        for (int i = from; i < to; i++) {
            // Cancellation is checked once every 256 templates.
            if ((i & 255) == 0 && cancelled(hint)) return new Ranking();
            int templateStrokes = shapes[i].length;
            // Templates outside minPieces - 1 to strokeCount + 2 strokes cannot fit any variant.
            // Example: 5 strokes with one possible merge give minPieces 4, so templates of 3 to 7
            // strokes pass.
            if (templateStrokes < minPieces - 1 || templateStrokes > strokeCount + 2) continue;
            if ((latinOnly && !latin(i)) || (hanOnly && latin(i))) continue;
            float[][] target = shapes[i];
            for (int p = 0; p < pieces.size(); p++) {
                for (int s = 0; s < templateStrokes; s++) {
                    distances[p * POINTS * POINTS + s] = distance(pieces.get(p), target[s]);
                }
            }
            float best = Float.POSITIVE_INFINITY;
            for (Variant variant : variants) {
                int pieceCount = variant.count();
                if (templateStrokes < pieceCount - 1 || templateStrokes > pieceCount + 2) continue;
                // Stroke-set cost per variant: the mean of each piece's nearest template stroke
                // plus the mean of each template stroke's nearest piece, plus the merge penalty.
                // Several pieces may share a stroke here, which makes it a cheap estimate of the
                // assignment.
                Arrays.fill(columns, 0, templateStrokes, Float.MAX_VALUE);
                float cost = 0;
                for (int p = 0; p < pieceCount; p++) {
                    int base = variant.pieces[p] * POINTS * POINTS; float row = Float.MAX_VALUE;
                    for (int s = 0; s < templateStrokes; s++) {
                        float distance = distances[base + s];
                        if (distance < row) row = distance;
                        if (distance < columns[s]) columns[s] = distance;
                    }
                    cost += row;
                }
                float columnSum = 0;
                for (int s = 0; s < templateStrokes; s++) columnSum += columns[s];
                best = Math.min(best, cost / pieceCount + columnSum / templateStrokes + variant.penalty);
            }
            if (!Float.isInfinite(best)) {
                // The grid-feature gap is added with FEATURE_WEIGHT, and ids keeps the template id
                // at the same position as its coarse score.
                coarse[coarseCount] = best + FEATURE_WEIGHT * gap(coarseFeatures, features[i]);
                ids[coarseCount++] = i;
            }
        }
        int shortlist = Math.min(coarseCount, SHORTLIST);
        long[] byCoarse = new long[coarseCount];
        // key packs the score and the position into one long, so a plain sort orders by score and
        // the low 32 bits give the position back.
        for (int i = 0; i < coarseCount; i++) byCoarse[i] = key(coarse[i], i);
        Arrays.sort(byCoarse);
        long tCandidate = System.nanoTime();

        float[] trace = trace(normalised);
        float[] cursive = scratchCursive, prev = scratchPrev, cur = scratchCur;
        // The envelope is built once on the ink trace; bound then measures each template path
        // against it.
        float[] traceEnvelope = envelope(trace, COARSE_STEP);
        long[] byBound = scratchByBound; int boundCount = 0;
        for (int i = from; i < to; i++) {
            if ((latinOnly && !latin(i)) || (hanOnly && latin(i))) continue;
            // Every allowed template gets a lower bound of its coarse warp, and templates are then
            // visited in increasing bound.
            byBound[boundCount++] = key(bound(traceEnvelope, paths[i], COARSE_STEP), i);
        }
        Arrays.sort(byBound, 0, boundCount);
        Arrays.fill(cursive, 0, values.length, Float.POSITIVE_INFINITY);
        // Coarse warps in lower-bound order keep the best PRESELECT templates in a max-heap.
        int preselect = Math.min(PRESELECT, boundCount);
        // warpHeap is a max-heap of key entries, so heap[0] is the worst kept warp and the next to
        // be evicted.
        long[] warpHeap = new long[Math.max(1, preselect)]; int warpCount = 0, warpAttempts = 0;
        for (int sorted = 0; sorted < boundCount; sorted++) {
            long candidate = byBound[sorted];
            if ((warpAttempts & 63) == 0 && cancelled(hint)) return new Ranking();
            // Once the heap is full, a bound no better than its worst entry means neither this
            // template nor any later one can enter, since a warp is never below its bound, so the
            // scan stops; an infinite bound stops it too.
            if ((warpCount == preselect && value(candidate) >= value(warpHeap[0]))
                    || Float.isInfinite(value(candidate))) break;
            // After 4000 warps the scan also stops once CURSIVE_LIST templates are kept.
            if (warpAttempts++ >= 4000 && warpCount >= CURSIVE_LIST) break;
            int i = (int) candidate;
            // With a full heap its worst value is passed in for early abandoning; an abandoned
            // warp returns infinity and is skipped.
            float warp = warp(trace, paths[i], prev, cur, COARSE_STEP,
                    warpCount == preselect ? value(warpHeap[0]) : Float.POSITIVE_INFINITY);
            if (Float.isInfinite(warp)) continue;
            long entry = key(warp, i);
            if (warpCount < preselect) { warpHeap[warpCount] = entry; siftUpLong(warpHeap, warpCount++); }
            else if (warp < value(warpHeap[0])) { warpHeap[0] = entry; siftDownLong(warpHeap, preselect); }
        }
        long tCursivePrep = System.nanoTime();
        // Sorting the longs orders the kept templates by coarse warp; only these are warped at
        // full resolution, without abandoning.
        Arrays.sort(warpHeap, 0, warpCount);
        int warpScored = Math.min(preselect, warpCount); long[] byCursive = new long[warpScored];
        for (int i = 0; i < warpScored; i++) {
            if ((i & 31) == 0 && cancelled(hint)) return new Ranking();
            int id = (int) warpHeap[i];
            // cursive holds exact warp costs by template id; templates that were not warped stay
            // infinite from the fill above.
            cursive[id] = warp(trace, paths[id], prev, cur, 1, Float.POSITIVE_INFINITY);
            byCursive[i] = key(cursive[id], id);
        }
        Arrays.sort(byCursive);

        // Candidate union of the stroke-shape shortlist and the best cursive warps.
        boolean[] listed = scratchListed;
        Arrays.fill(listed, 0, values.length, false);
        // Sized for the most that both lists can add; MODE 1 drops the stroke-shape list and MODE
        // 2 the cursive list.
        int[] shown = new int[shortlist + CURSIVE_LIST]; int shownCount = 0;
        if (MODE != 1) for (int i = 0; i < shortlist; i++) {
            // byCoarse holds positions into ids, not template ids.
            int id = ids[(int) byCoarse[i]]; listed[id] = true; shown[shownCount++] = id;
        }
        if (MODE != 2) for (int i = 0; i < CURSIVE_LIST && i < warpScored; i++) {
            int id = (int) byCursive[i];
            if (!listed[id]) { listed[id] = true; shown[shownCount++] = id; }
        }

        long tUnion = System.nanoTime();
        float[] fineCost = new float[shownCount];
        int[] fineIds = new int[shownCount];
        long[] fine = new long[variants.size()];
        for (int i = 0; i < shownCount; i++) {
            if ((i & 15) == 0 && cancelled(hint)) return new Ranking();
            int id = shown[i];
            float[][] target = shapes[id];
            int templateStrokes = target.length;
            // arm is the template's match cost; it stays infinite when neither matcher applies.
            float arm = Float.POSITIVE_INFINITY;
            boolean fits = false;
            if (MODE != 1) for (Variant variant : variants) {
                int pieceCount = variant.count();
                if (templateStrokes >= pieceCount - 1 && templateStrokes <= pieceCount + 2) { fits = true; break; }
            }
            // The distance table is recomputed because it still holds the distances of whichever
            // template was scored last.
            if (fits) {
                for (int q = 0; q < pieces.size(); q++) {
                    for (int s = 0; s < templateStrokes; s++) {
                        distances[q * POINTS * POINTS + s] = distance(pieces.get(q), target[s]);
                    }
                }
                int total = 0;
                for (int q = 0; q < variants.size(); q++) {
                    Variant variant = variants.get(q); int pieceCount = variant.count();
                    if (templateStrokes < pieceCount - 1 || templateStrokes > pieceCount + 2) continue;
                    Arrays.fill(columns, 0, templateStrokes, Float.MAX_VALUE);
                    float cost = 0;
                    for (int s = 0; s < pieceCount; s++) {
                        int base = variant.pieces[s] * POINTS * POINTS; float row = Float.MAX_VALUE;
                        for (int k = 0; k < templateStrokes; k++) {
                            float distance = distances[base + k];
                            if (distance < row) row = distance;
                            if (distance < columns[k]) columns[k] = distance;
                        }
                        cost += row;
                    }
                    float columnSum = 0;
                    for (int s = 0; s < templateStrokes; s++) columnSum += columns[s];
                    // Variants are ranked by the same row/column estimate as in the shortlist,
                    // with the variant index in the key's low bits.
                    fine[total++] = key(cost / pieceCount + columnSum / templateStrokes + variant.penalty, q);
                }
                Arrays.sort(fine, 0, total);
                for (int k = 0; k < Math.min(EXACT_VARIANTS, total); k++) {
                    Variant variant = variants.get((int) fine[k]);
                    // Only the EXACT_VARIANTS best variants get the assignment-based score, which
                    // is infinite when the stroke counts cannot fit.
                    arm = Math.min(arm, score(ink, variant, id, distances) + variant.penalty);
                }
            }
            if (MODE != 2 && !Float.isInfinite(cursive[id])) {
                // Templates with several strokes fewer than the ink get a small bounded surcharge.
                float fewerStrokesCost = strokeCount >= 4 && templateStrokes <= strokeCount - 3
                        ? Math.min(3, strokeCount - 2 - templateStrokes) * 0.015f : 0;
                // Example: 7 ink strokes against a 3-stroke template add min(3, 7 - 2 - 3) * 0.015
                // = 0.03; against a 5-stroke template they add nothing.
                arm = Math.min(arm, CURSIVE_WEIGHT * cursive[id] + CURSIVE_OFFSET + fewerStrokesCost);
            }
            Float bonus = context == null || latin(id) ? null : context.get(values[id]);
            float priorCost = prior(id, hint.latinBefore);
            float featureGap = gap(coarseFeatures, features[id]);
            // Composite cost: match cost plus prior plus the weighted feature gap, minus
            // CONTEXT_WEIGHT times the caller's bonus for a Han character. Example: arm 0.20,
            // prior 0.02, gap 0.4 and bonus 1 give 0.20 + 0.02 + 0.01 - 0.06 = 0.17.
            fineCost[i] = arm + priorCost + FINAL_FEATURE_WEIGHT * featureGap - (bonus == null ? 0 : CONTEXT_WEIGHT * bonus);
            fineIds[i] = id;
        }
        long tFine = System.nanoTime();

        // Final order by composite score; each character keeps its best template only.
        long[] finalScores = new long[shownCount];
        for (int i = 0; i < shownCount; i++) finalScores[i] = key(fineCost[i], i);
        // Sorting the keys orders positions by composite cost.
        Arrays.sort(finalScores);
        Ranking result = new Ranking();
        result.ids = new int[shownCount];
        result.scores = new float[shownCount];
        HashSet<Character> emitted = new HashSet<>(Math.min(shownCount, 64) * 2);
        for (int i = 0; i < shownCount; i++) {
            int rank = (int) finalScores[i];
            // Costs sort ascending with infinity last, so the first infinite cost ends the list.
            if (Float.isInfinite(fineCost[rank])) break;
            int id = fineIds[rank];
            // A character matched by several templates keeps only the first one, which has the
            // lowest cost.
            if (emitted.add(values[id])) {
                result.ids[result.size] = id; result.scores[result.size++] = fineCost[rank];
            }
        }
        // Records milliseconds for the shortlist, the bound scan with coarse warps, the exact
        // warps with the union, and fine scoring.
        if (timed) result.timing = String.format(Locale.ROOT, "%.1f/%.1f/%.1f/%.1f",
                (tCandidate - started) / 1.0e6, (tCursivePrep - tCandidate) / 1.0e6,
                (tUnion - tCursivePrep) / 1.0e6, (tFine - tUnion) / 1.0e6);
        return result;
    }

    /**
     * True when the Latin asset contributed templates; latinEnd does not move when templates are
     * added.
     */
    private boolean hasLatin() { return hanCount < latinEnd; }

    /**
     * Appends a string only when it is not yet in the list, which keeps candidate lists free of
     * duplicates.
     */
    private static void add(List<String> values, String value) {
        if (!values.contains(value)) values.add(value);
    }

    /** The full-width form of ASCII punctuation in NARROW; other characters unchanged. */
    static String wide(char c) {
        int index = NARROW.indexOf(c);
        return String.valueOf(index >= 0 ? WIDE.charAt(index) : c);
    }

    /** Candidates for a tiny mark: full-width punctuation, or ASCII after Latin text. */
    static List<String> punctuation(float[][] strokes, boolean ascii, float padHeight, int limit) {
        // dx and dy run from the first stroke's first point to the last stroke's last point; scale
        // is the larger box side, at least 0.001.
        float[] first = strokes[0], last = strokes[strokes.length - 1], box = bounds(strokes);
        float scale = Math.max(Math.max(box[2] - box[0], box[3] - box[1]), 0.001f);
        float dx = last[last.length - 2] - first[0], dy = last[last.length - 1] - first[1];
        String period = ascii ? "." : "。", comma = ascii ? "," : "，";
        List<String> out = new ArrayList<>();
        // A single long, descending stroke is a flick rather than a dot.
        if (strokes.length == 1 && Math.hypot(dx, dy) > Math.max(scale * 0.60f, FLICK * padHeight)
                && dy > Math.abs(dx) * 0.3f) {
            // A rightward or vertical flick outside Latin text leads with the enumeration comma; a
            // leftward flick, or any flick after Latin text, leads with the comma.
            if (!(dx < 0) && !ascii) {
                out.add("、"); out.add(comma); out.add(period);
            } else {
                out.add(comma); out.add(ascii ? "、" : period); out.add(!ascii ? "、" : period);
            }
        } else {
            // Dots and other short marks lead with the full stop.
            out.add(period); out.add(comma); out.add("、");
        }
        // After Latin text the enumeration comma is removed, which leaves comma and period after a
        // flick, and period and comma otherwise.
        if (ascii) out.remove("、");
        // Returns a view of at most limit entries.
        return out.subList(0, Math.min(limit, out.size()));
    }

    /**
     * Cost added to a template's match score, where lower favours the template. Added templates
     * get PERSONAL_BONUS off; Latin ones get LATIN_BONUS off after Latin text and a penalty by
     * kind otherwise.
     */
    private float prior(int id, boolean latinBefore) {
        // Templates added after the bundled set get a small bonus.
        float personal = id >= bundledEnd ? -PERSONAL_BONUS : 0;
        if (latin(id)) {
            return personal + (latinBefore ? -LATIN_BONUS
                    : TWINS.indexOf(values[id]) >= 0 ? TWIN_PENALTY
                    : Character.isLetterOrDigit(values[id]) ? LATIN_PENALTY : SYMBOL_PENALTY);
        }
        int rank = ranks[id];
        // Example: rank 0 costs 0, rank 999 costs 0.04 * ln 1000 / ln 8000, about 0.031, and rank
        // 5000 costs about 0.038 plus 0.03 * 2000 / 3763, about 0.054 in all.
        return personal + PRIOR_WEIGHT * (float) Math.log(rank + 1) / LOG_RANK_SCALE
                + RARE_WEIGHT * Math.max(0, rank - 3000) / 3763f
                + (RADICALS.indexOf(values[id]) >= 0 ? RADICAL_PENALTY : 0);
    }

    /**
     * The same ink read with up to three joints merged, where a stroke ends close to where the next
     * one starts; fewest and closest merges first.
     */
    private static List<Variant> variants(float[][] normalised) {
        // Joints are found on normalised coordinates, so MERGE_GAP 0.12 is a share of the unit
        // box.
        int strokeCount = normalised.length;
        List<int[]> joints = new ArrayList<>();
        for (int s = 0; s + 1 < strokeCount; s++) {
            float[] previous = normalised[s], next = normalised[s + 1];
            float x = previous[previous.length - 2] - next[0], y = previous[previous.length - 1] - next[1];
            float distance = (float) Math.sqrt(x * x + y * y);
            // The distance is scaled to millionths and truncated so joints sort as ints; index s
            // means stroke s may join stroke s + 1.
            if (distance < MERGE_GAP) joints.add(new int[] { s, (int) (distance * 1_000_000f) });
        }
        joints.sort((a, b) -> Integer.compare(a[1], b[1]));
        // Only the MAX_JOINTS closest joints are kept, which bounds the mask loop at 32.
        if (joints.size() > MAX_JOINTS) joints = joints.subList(0, MAX_JOINTS);
        List<int[]> merges = new ArrayList<>();
        // Each mask of up to three joints is one merge set, sorted by fewer merges first and then
        // by smaller summed distance; mask 0 sorts first, so the unmerged ink is always the first
        // variant.
        for (int mask = 0; mask < (1 << joints.size()); mask++) {
            int count = Integer.bitCount(mask); if (count > 3) continue;
            long sum = 0;
            for (int j = 0; j < joints.size(); j++) if (((mask >> j) & 1) != 0) sum += joints.get(j)[1];
            merges.add(new int[] { mask, count, (int) Math.min(Integer.MAX_VALUE, sum) });
        }
        merges.sort((a, b) -> a[1] != b[1] ? Integer.compare(a[1], b[1]) : Integer.compare(a[2], b[2]));
        List<Variant> out = new ArrayList<>();
        for (int[] merge : merges) {
            if (out.size() >= MAX_VARIANTS) break;
            boolean[] joined = new boolean[strokeCount];
            for (int j = 0; j < joints.size(); j++) if (((merge[0] >> j) & 1) != 0) joined[joints.get(j)[0]] = true;
            int[] starts = new int[strokeCount - merge[1]], ends = new int[strokeCount - merge[1]];
            // Pieces are built left to right: a piece starts at s and extends while joined[s] is
            // set, so four strokes with joined[1] give pieces 0..0, 1..2 and 3..3. The last stroke
            // is never joined forward, so s stays in range.
            for (int s = 0, p = 0; s < strokeCount; p++) {
                starts[p] = s;
                while (joined[s]) s++;
                ends[p] = s++;
            }
            out.add(new Variant(starts, ends, MERGE_PENALTY * merge[1]));
        }
        return out;
    }

    /**
     * Exact stroke cost of one variant against template id, for a template stroke count equal to
     * the piece count or one less, one more or two more; any other difference gives infinity. Each
     * case builds a square cost matrix, solves it with assignment, divides by its size, and adds
     * JOIN_PENALTY per joined pair.
     */
    private float score(Ink rendered, Variant variant, int id, float[] distances) {
        int pieceCount = variant.count(), templateStrokes = shapes[id].length;
        float[][] pieces = variant.shapes;
        // Equal counts reuse the precomputed distance table directly.
        if (pieceCount == templateStrokes) {
            float[] assigned = new float[templateStrokes * templateStrokes];
            for (int p = 0; p < templateStrokes; p++) {
                int base = variant.pieces[p] * POINTS * POINTS;
                for (int s = 0; s < templateStrokes; s++) {
                    float distance = distances[base + s];
                    assigned[p * templateStrokes + s] = distance;
                }
            }
            return assignment(assigned, templateStrokes) / templateStrokes;
        }
        // Joins on the template side use its normalised strokes from lines, resampled after
        // concatenation.
        float[][] raw = lines[id];
        if (templateStrokes == pieceCount - 1) {
            // Join two neighbouring ink pieces; only the joined row needs new distances.
            float[] assignmentCost = new float[templateStrokes * templateStrokes];
            float best = Float.POSITIVE_INFINITY;
            for (int joint = 0; joint + 1 < pieceCount; joint++) {
                // Pieces joint and joint + 1 are replaced by one ink run covering both, resampled
                // through the Ink cache.
                float[] joinedShape = rendered.piece(variant.starts[joint], variant.ends[joint + 1]);
                float cost = 0; int row = 0;
                for (int p = 0; p < pieceCount; p++) {
                    int base = variant.pieces[p] * POINTS * POINTS; float rowBest = Float.POSITIVE_INFINITY;
                    if (p == joint) {
                        for (int s = 0; s < templateStrokes; s++) {
                            float distance = distance(joinedShape, shapes[id][s]);
                            assignmentCost[row * templateStrokes + s] = distance;
                            if (distance < rowBest) rowBest = distance;
                        }
                        // Skips the second joined piece, so the rows number templateStrokes.
                        p++;
                        row++;
                    } else {
                        for (int s = 0; s < templateStrokes; s++) {
                            float distance = distances[base + s];
                            assignmentCost[row * templateStrokes + s] = distance;
                            if (distance < rowBest) rowBest = distance;
                        }
                        row++;
                    }
                    cost += rowBest;
                }
                // The sum of row minima bounds the assignment from below.
                if (cost / templateStrokes + JOIN_PENALTY >= best) continue;
                cost = assignment(assignmentCost, templateStrokes) / templateStrokes;
                best = Math.min(best, cost + JOIN_PENALTY);
            }
            return best;
        }
        if (templateStrokes == pieceCount + 1) {
            // Join two neighbouring template strokes; only the joined column needs new distances.
            float[] assignmentCost = new float[pieceCount * pieceCount];
            float best = Float.POSITIVE_INFINITY;
            for (int join = 0; join + 1 < templateStrokes; join++) {
                // Template strokes join and join + 1 become one column, and skipping s after it
                // keeps the matrix square at pieceCount columns.
                float[] joined = resample(join(raw[join], raw[join + 1]));
                float cost = 0;
                for (int p = 0; p < pieceCount; p++) {
                    int base = variant.pieces[p] * POINTS * POINTS, row = 0; float rowBest = Float.POSITIVE_INFINITY;
                    for (int s = 0; s < templateStrokes; s++) {
                        float distance;
                        if (s == join) {
                            distance = distance(pieces[p], joined);
                            s++;
                        } else distance = distances[base + s];
                        assignmentCost[p * pieceCount + row++] = distance;
                        if (distance < rowBest) rowBest = distance;
                    }
                    cost += rowBest;
                }
                if (cost / pieceCount + JOIN_PENALTY >= best) continue;
                cost = assignment(assignmentCost, pieceCount) / pieceCount;
                best = Math.min(best, cost + JOIN_PENALTY);
            }
            return best;
        }
        if (templateStrokes == pieceCount + 2) {
            // Either two separate pairs of template strokes are joined, or three neighbours at once.
            float[][] pairs = new float[templateStrokes - 1][pieceCount];
            for (int primary = 0; primary + 1 < templateStrokes; primary++) {
                float[] joined = resample(join(raw[primary], raw[primary + 1]));
                for (int p = 0; p < pieceCount; p++) pairs[primary][p] = distance(pieces[p], joined);
            }
            float[][] triples = templateStrokes >= 3 ? new float[templateStrokes - 2][pieceCount] : null;
            for (int t = 0; triples != null && t + 2 < templateStrokes; t++) {
                float[] joined = resample(join(join(raw[t], raw[t + 1]), raw[t + 2]));
                for (int p = 0; p < pieceCount; p++) triples[t][p] = distance(pieces[p], joined);
            }
            float[] assignmentCost = new float[pieceCount * pieceCount];
            float best = Float.POSITIVE_INFINITY;
            // primary and later pick the two pairs, and later == primary + 1 instead joins the
            // three strokes from primary as one triple. Example with five template strokes and
            // three pieces: primary 0 with later 2 joins 0+1 and 2+3 and leaves 4 alone, while
            // primary 0 with later 1 joins 0, 1 and 2.
            for (int primary = 0; primary + 1 < templateStrokes; primary++) {
                for (int later = primary + 1; later + 1 < templateStrokes; later++) {
                    boolean triple = later == primary + 1;
                    if (triple && triples == null) continue;
                    float cost = 0;
                    for (int p = 0; p < pieceCount; p++) {
                        int base = variant.pieces[p] * POINTS * POINTS, row = 0; float rowBest = Float.POSITIVE_INFINITY;
                        for (int s = 0; s < templateStrokes; s++) {
                            float distance;
                            if (triple && s == primary) {
                                distance = triples[primary][p];
                                s += 2;
                            } else if (s != primary && s != later) {
                                distance = distances[base + s];
                            } else {
                                distance = pairs[s][p];
                                s++;
                            }
                            assignmentCost[p * pieceCount + row++] = distance;
                            if (distance < rowBest) rowBest = distance;
                        }
                        cost += rowBest;
                    }
                    if (cost / pieceCount + JOIN_PENALTY * 2 >= best) continue;
                    cost = assignment(assignmentCost, pieceCount) / pieceCount;
                    best = Math.min(best, cost + JOIN_PENALTY * 2);
                }
            }
            return best;
        }
        return Float.POSITIVE_INFINITY;
    }

    /** Arc-length resampled trajectory of TRACE points, each as x, y and unit direction. */
    static float[] trace(float[][] normalised) {
        // All strokes are concatenated into one polyline, so the jump from one stroke's end to the
        // next stroke's start is part of the path and stroke order matters.
        int n = 0;
        for (float[] stroke : normalised) n += stroke.length;
        float[] flat = new float[n]; int at = 0;
        for (float[] stroke : normalised) { System.arraycopy(stroke, 0, flat, at, stroke.length); at += stroke.length; }
        int points = n / 2;
        float[] length = new float[Math.max(1, points)];
        for (int i = 1; i < points; i++) length[i] = length[i - 1] + (float) Math.hypot(
                flat[i * 2] - flat[i * 2 - 2], flat[i * 2 + 1] - flat[i * 2 - 1]);
        float total = points > 0 ? length[points - 1] : 0;
        float[] sampled = new float[TRACE * 2]; int segment = 0;
        for (int i = 0; i < TRACE; i++) {
            // Target arc length of sample i; segment only moves forward, so the walk is linear
            // overall.
            float target = i * total / (TRACE - 1);
            while (segment + 1 < points && length[segment + 1] < target) segment++;
            // Past the last point, or with zero total length, the sample copies the nearest point;
            // ink with no points becomes 0.5, 0.5.
            if (segment + 1 >= points || total <= 0) {
                int clamped = Math.max(0, Math.min(segment, points - 1));
                sampled[i * 2] = points > 0 ? flat[clamped * 2] : 0.5f;
                sampled[i * 2 + 1] = points > 0 ? flat[clamped * 2 + 1] : 0.5f; continue;
            }
            float weight = length[segment + 1] - length[segment] > 0
                    ? (target - length[segment]) / (length[segment + 1] - length[segment]) : 0;
            sampled[i * 2] = flat[segment * 2] + weight * (flat[segment * 2 + 2] - flat[segment * 2]);
            sampled[i * 2 + 1] = flat[segment * 2 + 1] + weight * (flat[segment * 2 + 3] - flat[segment * 2 + 1]);
        }
        // Direction from the neighbouring samples; zero where they coincide.
        float[] point = new float[TRACE * 4];
        for (int i = 0; i < TRACE; i++) {
            // The ends use one-sided differences; the direction is a unit vector, or 0,0 where the
            // neighbours coincide, which warp treats as still.
            int previous = Math.max(0, i - 1), next = Math.min(TRACE - 1, i + 1);
            float dx = sampled[next * 2] - sampled[previous * 2];
            float dy = sampled[next * 2 + 1] - sampled[previous * 2 + 1];
            float magnitude = (float) Math.hypot(dx, dy);
            point[i * 4] = sampled[i * 2]; point[i * 4 + 1] = sampled[i * 2 + 1];
            if (magnitude > 0) { point[i * 4 + 2] = dx / magnitude; point[i * 4 + 3] = dy / magnitude; }
        }
        return point;
    }

    /**
     * Band-limited dynamic time warping of two trajectories, sampled every {@code step} points.
     * Returns infinity once a row's best cost exceeds {@code abandoning} times the normaliser.
     */
    static float warp(float[] a, float[] b, float[] previous, float[] current, int step, float abandoning) {
        // Rows step through ink points and columns through template points, both sub-sampled by
        // step with offset step * 4. Row arrays are shifted by one: entry j + 1 holds column j,
        // and entry 0 of the first row is the zero start cost.
        int tracePoints = TRACE / step; float[] p = previous, q = current;
        int window = step == 1 ? BAND : COARSE_BAND, offset = step * 4;
        float samples = tracePoints * 2;
        // limit turns the per-point threshold into a raw cost, since the result is divided by
        // samples; costs only add, so a row whose best exceeds it cannot end below abandoning.
        float limit = abandoning * samples; p[0] = 0;
        // Cells of the virtual row before the first that the band can reach start infinite, so the
        // path must begin at column 0.
        Arrays.fill(previous, 1, Math.min(tracePoints, window + 2) + 1, Float.POSITIVE_INFINITY);
        for (int i = 0; i < tracePoints; i++) {
            int from = Math.max(0, i - window), to = Math.min(tracePoints - 1, i + window);
            int base = i * offset; float xa = a[base], ya = a[base + 1], ux = a[base + 2], uy = a[base + 3];
            float rowBest = Float.POSITIVE_INFINITY, left = Float.POSITIVE_INFINITY;
            // The cell left of the band is infinite, so no path enters from outside it.
            q[from] = Float.POSITIVE_INFINITY;
            for (int j = from; j <= to; j++) {
                int templateBase = j * offset;
                float dx = xa - b[templateBase], dy = ya - b[templateBase + 1];
                float vx = b[templateBase + 2], vy = b[templateBase + 3];
                boolean stillA = ux == 0 && uy == 0, stillB = vx == 0 && vy == 0;
                // Direction term: two still points cost nothing, one still point costs the full
                // DIR_WEIGHT, and otherwise the cost is DIR_WEIGHT times the TURN distance;
                // perpendicular directions have dot 0 and cost about 0.6 * 1.41 = 0.85.
                float turn = stillA && stillB ? 0 : !stillA && !stillB
                        ? DIR_WEIGHT * TURN[(int) ((vx * ux + vy * uy + 1) * 127.5f)] : DIR_WEIGHT;
                float cost = (float) Math.sqrt(dx * dx + dy * dy) + turn;
                float diagonal = p[j], up = p[j + 1];
                // Warp step: the cheapest of diagonal, up and left, plus this cell's cost.
                float through = diagonal < up ? diagonal : up;
                if (!(left < through)) left = through;
                left = cost + left;
                q[j + 1] = left;
                if (left < rowBest) rowBest = left;
            }
            // The cell just right of the band is cleared so the next row does not read a stale
            // value from two rows back.
            if (to + 2 <= tracePoints) q[to + 2] = Float.POSITIVE_INFINITY;
            if (rowBest > limit) return Float.POSITIVE_INFINITY;
            float[] swap = p; p = q; q = swap;
        }
        // The final cell holds the full path cost, divided by twice the point count; 24 coarse
        // points divide by 48.
        return p[tracePoints] / samples;
    }

    /** Bounding box of the trajectory points inside the warp band around each sample. */
    static float[] envelope(float[] path, int step) {
        // For each sample, the box of the path points within the band around it; with step 2 that
        // is up to five points, i - 2 to i + 2.
        int tracePoints = TRACE / step;
        int window = step == 1 ? BAND : COARSE_BAND, offset = step * 4;
        float[] out = new float[tracePoints * 4];
        for (int i = 0; i < tracePoints; i++) {
            int from = Math.max(0, i - window), to = Math.min(tracePoints - 1, i + window);
            float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
            for (int j = from; j <= to; j++) {
                int base = j * offset;
                float x = path[base], y = path[base + 1];
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
            int at = i * 4; out[at] = x0; out[at + 1] = y0; out[at + 2] = x1; out[at + 3] = y1;
        }
        return out;
    }

    /** Lower bound of the warp cost: mean distance of the path points from the envelope boxes. */
    static float bound(float[] envelope, float[] path, int step) {
        // The warp matches every template point to at least one ink point within its band, and
        // each such match costs at least that point's distance to the band's box. Summing these
        // gaps and dividing by the same normaliser therefore never exceeds the warp.
        int tracePoints = TRACE / step, offset = step * 4; float distance = 0;
        for (int i = 0; i < tracePoints; i++) {
            int base = i * offset, at = i * 4;
            float x = path[base], y = path[base + 1];
            float gapX = x < envelope[at] ? envelope[at] - x : x > envelope[at + 2] ? x - envelope[at + 2] : 0;
            float gapY = y < envelope[at + 1] ? envelope[at + 1] - y
                    : y > envelope[at + 3] ? y - envelope[at + 3] : 0;
            if (gapX != 0 || gapY != 0) distance += (float) Math.sqrt(gapX * gapX + gapY * gapY);
        }
        return distance / (tracePoints * 2);
    }

    /** Sortable key: ordered by value, with the id in the low 32 bits. */
    static long key(float value, int id) {
        // & binds tighter than ^, so negative floats get every bit but the sign flipped, which
        // makes their int order follow float order: -0.5 sorts below -0.25, and both below 0 and
        // positives. The order bits go high and the id low, so sorting the longs sorts by value,
        // then by id.
        int bits = Float.floatToIntBits(value);
        return ((long) (bits ^ (bits >> 31) & Integer.MAX_VALUE) << 32) | (id & 0xFFFFFFFFL);
    }
    /**
     * Inverts key: the same xor restores the float bits, and (int) key recovers the id.
     */
    static float value(long key) {
        int bits = (int) (key >> 32); return Float.intBitsToFloat(bits ^ (bits >> 31) & Integer.MAX_VALUE);
    }
    /**
     * Max-heap: an entry moves up while its value exceeds its parent's.
     */
    private static void siftUpLong(long[] heap, int index) {
        while (index > 0) {
            int parent = (index - 1) / 2;
            if (value(heap[parent]) >= value(heap[index])) return;
            long swap = heap[parent]; heap[parent] = heap[index]; heap[index] = swap; index = parent;
        }
    }
    /**
     * Restores the max-heap after the root is replaced, moving it down toward the larger child.
     */
    private static void siftDownLong(long[] heap, int size) {
        int index = 0;
        for (;;) {
            int left = index * 2 + 1, right = left + 1, child = left < size &&
                    value(heap[left]) > value(heap[index]) ? left : index;
            if (right < size && value(heap[right]) > value(heap[child])) child = right;
            if (child == index) return;
            long swap = heap[child]; heap[child] = heap[index]; heap[index] = swap; index = child;
        }
    }

    /**
     * Concatenates two flat point arrays, a first.
     */
    static float[] join(float[] a, float[] b) {
        float[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Fit into a centered 1x1 box while preserving aspect ratio. */
    static void normalise(float[][] strokes) {
        // Scales by the larger side, which keeps the aspect ratio, and centres the shorter side.
        // Example: a box 2 wide and 1 high maps x to 0..1 and y to 0.25..0.75; a single point maps
        // to 0.5, 0.5 through the 0.001 floor.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] stroke : strokes) for (int i = 0; i + 1 < stroke.length; i += 2) {
            minX = Math.min(minX, stroke[i]); maxX = Math.max(maxX, stroke[i]);
            minY = Math.min(minY, stroke[i + 1]); maxY = Math.max(maxY, stroke[i + 1]);
        }
        float width = maxX - minX, height = maxY - minY, scale = Math.max(Math.max(width, height), 0.001f);
        float offsetX = .5f - width / scale / 2, offsetY = .5f - height / scale / 2;
        for (float[] stroke : strokes) for (int i = 0; i + 1 < stroke.length; i += 2) {
            stroke[i] = (stroke[i] - minX) / scale + offsetX;
            stroke[i + 1] = (stroke[i + 1] - minY) / scale + offsetY;
        }
    }

    /** Bounding box of all strokes as {minX, minY, maxX, maxY}. */
    static float[] bounds(float[][] strokes) {
        // With no points the box is inverted, MAX_VALUE mins against -MAX_VALUE maxes, so its
        // width is negative.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, minY = Float.MAX_VALUE;
        for (float[] stroke : strokes) for (int i = 0; i + 1 < stroke.length; i += 2) {
            minX = Math.min(minX, stroke[i]); maxX = Math.max(maxX, stroke[i]);
            minY = Math.min(minY, stroke[i + 1]); maxY = Math.max(maxY, stroke[i + 1]);
        }
        return new float[] { minX, minY, maxX, maxY };
    }

    /** Equidistant resample; vector length 18 = 8 centred points followed by centroid x,y. */
    static float[] resample(float[] stroke) {
        // The points are shifted to zero mean, so distance compares shape and position separately.
        // A stroke with no point gives zeros with centroid 0.5, 0.5; a single point or a
        // zero-length stroke repeats its point and leaves a zero shape.
        float[] out = new float[POINTS * 2 + 2];
        int count = stroke.length / 2;
        if (count == 0) { out[POINTS * 2] = out[POINTS * 2 + 1] = .5f; return out; }
        float[] length = new float[count]; for (int i = 1; i < count; i++)
            length[i] = length[i - 1] + (float) Math.hypot(stroke[i * 2] - stroke[i * 2 - 2], stroke[i * 2 + 1] - stroke[i * 2 - 1]);
        float total = length[count - 1], ratio, t; int i, at = 0;
        for (i = 0; i < POINTS; i++) {
            t = i * total / (POINTS - 1);
            while (at + 1 < count && length[at + 1] < t) at++;
            if (at + 1 >= count || total <= 0) { int clamped = Math.min(at, count - 1);
                out[i * 2] = stroke[clamped * 2]; out[i * 2 + 1] = stroke[clamped * 2 + 1]; continue; }
            ratio = length[at + 1] - length[at] > 0 ? (t - length[at]) / (length[at + 1] - length[at]) : 0;
            out[i * 2] = stroke[at * 2] + ratio * (stroke[at * 2 + 2] - stroke[at * 2]);
            out[i * 2 + 1] = stroke[at * 2 + 1] + ratio * (stroke[at * 2 + 3] - stroke[at * 2 + 1]);
        }
        float cx = 0, cy = 0; for (i = 0; i < POINTS; i++) { cx += out[i * 2]; cy += out[i * 2 + 1]; }
        cx /= POINTS; cy /= POINTS;
        for (i = 0; i < POINTS; i++) { out[i * 2] -= cx; out[i * 2 + 1] -= cy; }
        out[POINTS * 2] = cx; out[POINTS * 2 + 1] = cy;
        return out;
    }

    /** Mean point distance plus weighted centroid distance. */
    static float distance(float[] a, float[] b) {
        // Points are compared in order, so the same stroke drawn backwards scores as a different
        // shape. Example: shapes 0.1 apart at every point with centroids 0.2 apart cost 0.1 + 0.7
        // * 0.2 = 0.24.
        float cost = 0;
        for (int i = 0; i < POINTS; i++) {
            float dx = a[i * 2] - b[i * 2], dy = a[i * 2 + 1] - b[i * 2 + 1];
            cost += (float) Math.sqrt(dx * dx + dy * dy);
        }
        float dx = a[POINTS * 2] - b[POINTS * 2], dy = a[POINTS * 2 + 1] - b[POINTS * 2 + 1];
        return cost / POINTS + POSITION_WEIGHT * (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Set distance between two lists of resampled strokes: the mean, over a, of the nearest stroke
     * in b plus the mean, over b, of the nearest stroke in a. An empty list makes a division 0 /
     * 0.
     */
    private static float chamfer(float[][] a, float[][] b) {
        int first = a.length, second = b.length; float[] best = new float[second];
        Arrays.fill(best, Float.MAX_VALUE); float forward = 0, backward = 0;
        for (int i = 0; i < first; i++) {
            float row = Float.MAX_VALUE;
            for (int j = 0; j < second; j++) {
                float cost = distance(a[i], b[j]);
                if (cost < row) row = cost;
                if (cost < best[j]) best[j] = cost;
            }
            forward += row;
        }
        for (int j = 0; j < second; j++) backward += best[j];
        return forward / first + backward / second;
    }

    /** Mean stroke distance under the optimal stroke assignment; infinity for unequal counts. */
    static float compare(float[][] input, float[][] template) {
        // Zero strokes also give infinity, so the division by strokes never sees zero.
        int strokes = input.length;
        if (strokes != template.length || strokes == 0) return Float.POSITIVE_INFINITY;
        float[] costs = new float[strokes * strokes];
        for (int row = 0; row < strokes; row++)
            for (int column = 0; column < strokes; column++)
                costs[row * strokes + column] = distance(input[row], template[column]);
        return assignment(costs, strokes) / strokes;
    }

    /** Minimum-cost assignment over cost[row*n+column], by the potential-based Hungarian method. */
    static float assignment(float[] cost, int n) {
        float[] u = new float[n + 1], v = new float[n + 1], minv = new float[n + 1];
        int[] p = new int[n + 1], way = new int[n + 1]; boolean[] used = new boolean[n + 1];
        for (int i = 1; i <= n; i++) {
            p[0] = i; int j0 = 0; Arrays.fill(minv, Float.POSITIVE_INFINITY); Arrays.fill(used, false);
            do {
                used[j0] = true; int i0 = p[j0], j1 = 0; float delta = Float.POSITIVE_INFINITY;
                for (int j = 1; j <= n; j++) if (!used[j]) {
                    float current = cost[(i0 - 1) * n + j - 1] - u[i0] - v[j];
                    if (current < minv[j]) { minv[j] = current; way[j] = j0; }
                    if (minv[j] < delta) { delta = minv[j]; j1 = j; }
                }
                for (int j = 0; j <= n; j++) if (used[j]) { u[p[j]] += delta; v[j] -= delta; }
                else minv[j] -= delta;
                j0 = j1;
            } while (p[j0] != 0);
            do { int j1 = way[j0]; p[j0] = p[j1]; j0 = j1; } while (j0 != 0);
        }
        float total = 0; for (int j = 1; j <= n; j++) total += cost[(p[j] - 1) * n + j - 1];
        return total;
    }

    // ---- coarse grid-stroke features ----

    /**
     * Ink length per grid cell and stroke direction over a GRID x GRID grid, bilinearly spread and
     * normalised by the total ink length.
     */
    static float[] describe(float[][] strokes){
        // size is 144 for the default grid. A tap adds 0.02 to the length, so a one-point stroke
        // weighs the same as a segment 0.02 long.
        final int size=GRID*GRID*DIRS; float[] vector=new float[size]; float length=0;
        for(float[]stroke:strokes){
            if(stroke.length==2){
                // A single-point tap has no direction; it adds a little mass to all directions of its cell.
                int x=Math.min(GRID-1,Math.max(0,Math.round(stroke[0]*GRID-.5f))),y=Math.min(GRID-1,Math.max(0,Math.round(stroke[1]*GRID-.5f)));
                float dot=.02f/DIRS;
                for(int d=0;d<DIRS;d++)vector[(y*GRID+x)*DIRS+d]+=dot; length+=.02f; continue;
            }
            for(int i=2;i+1<stroke.length;i+=2){
                float dx=stroke[i]-stroke[i-2],dy=stroke[i+1]-stroke[i-1],segment=(float)Math.sqrt(dx*dx+dy*dy); if(segment<=0)continue;
                // Angles fold into 0..pi, so opposite directions share a bin; rounding centres the
                // bins on 0, 45, 90 and 135 degrees, and angles near 180 wrap to bin 0.
                float angle=(float)Math.atan2(dy,dx); if(angle<0)angle+=(float)Math.PI;
                int direction=Math.min(DIRS-1,(int)(angle/(float)Math.PI*DIRS+.5f)%DIRS);
                // Each segment is walked in sub-steps of about 0.02 units; each sub-step spreads
                // its share of the length over the four nearest cell centres, weighted bilinearly
                // and clamped at the grid edge.
                int steps=Math.max(1,(int)(segment/.02f));
                for(int step=0;step<steps;step++){
                    float position=(step+.5f)/steps,x=stroke[i-2]+dx*position,y=stroke[i-1]+dy*position;
                    float gridX=x*GRID-.5f,gridY=y*GRID-.5f; int x0=(int)Math.floor(gridX),y0=(int)Math.floor(gridY);
                    float rx=gridX-x0,ry=gridY-y0,amount=segment/steps;
                    for(int ox=0;ox<2;ox++)for(int oy=0;oy<2;oy++){
                        int cx=Math.min(GRID-1,Math.max(0,x0+ox)),cy=Math.min(GRID-1,Math.max(0,y0+oy));
                        vector[(cy*GRID+cx)*DIRS+direction]+=(ox==1?rx:1-rx)*amount*(oy==1?ry:1-ry);
                    }
                }
                length+=segment;
            }
        }
        // Dividing by the total length makes the vector sum to 1 for any ink of positive length,
        // so the ink's size does not change the feature.
        if(length>0)for(int i=0;i<size;i++)vector[i]/=length;
        return vector;
    }

    /**
     * L1 distance over a's length; both vectors come from describe, so their lengths match, and
     * two histograms that each sum to 1 are at most 2 apart.
     */
    private static float gap(float[] a, float[] b) {
        float sum = 0; for (int i = 0; i < a.length; i++) sum += Math.abs(a[i] - b[i]); return sum;
    }
}
