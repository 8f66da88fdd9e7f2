/*
 * Decodes a gesture-typing swipe trail into a ranked list of dictionary words. The constructor
 * turns key centres into key-width units and caches every pairwise key distance. decode scales the
 * trail the same way and resamples it by arc length. It then uses the keys near the trail's start
 * and end to pick lexicon buckets, which are keyed by the first and last letter of each word's
 * skeleton. A cheap first pass filters and keeps a bounded shortlist of the lowest coarse costs; a
 * second pass adds banded DTW and optional extra terms, then sorts the words and drops
 * case-insensitive duplicates. The tunables are mutable statics shared by every instance, so
 * changing one affects all decoders.
 */
package com.soldalia.ime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * GlideDecoder
 *
 * Resamples a touch trail to {@value #POINTS} points, shortlists dictionary words
 * whose key skeleton (consecutive duplicates collapsed) is shape-similar to the
 * trail at a coarse point count, then ranks the shortlist with banded DTW against
 * exact key-aligned templates at full resolution.
 *
 * <p>All comparison geometry is done in key-width units (per-keyboard
 * normalisation), so candidate pruning thresholds are layout-independent.
 */
final class GlideDecoder {

    /**
     * One ranked candidate; a lower cost means a better match.
     */
    static final class Result {
        final String word; final float cost;
        Result(String w, float c) { word=w; cost=c; }
        /**
         * Uses Locale.ROOT so the cost always prints with a '.' decimal separator, e.g.
         * "hello:1.23".
         */
        public String toString() { return word + String.format(Locale.ROOT, ":%.2f", cost); }
    }

    // ---- Tunables ----
    static final int   POINTS            = 32;     // normalised trail point count
    /**
     * Sets both the coarse resample count and the size of the stage-1 key buffer; it must be at
     * least 2, because resampling divides by n - 1.
     */
    static int         COARSE            = 12;     // coarse templates for stage-1
    static int         SHORTLIST         = 60;     // stage-1 survivors
    /**
     * Bounds on (trailLength + 0.3) / (keysLength + 0.3). For example, a 3.0-unit trail against a
     * 2.0-unit skeleton gives 3.3 / 2.3 ≈ 1.43, which passes.
     */
    static float       LENGTH_LOW        = 0.55f;  // trail length / key-skeleton length
    static float       LENGTH_HIGH       = 1.90f;
    static float       END_RADIUS        = 1.25f;  // trail end must be within this of a word's first/last letter (u)
    static float       LETTER_RADIUS     = 1.05f;  // a word letter may be this far from the trail (u)
    static float       LETTER_TIGHT      = 0.35f;  // stage-2 letter distance allowed without cost (u)
    static float       MISS_PENALTY      = 0.60f;
    static float       ENDS_WEIGHT       = 0.50f;
    static float       FREQUENCY_WEIGHT  = 2.00f;
    static int         BAND              = 4;      // DTW Sakoe-Chiba band
    static float       CORNER_RADIUS     = 0.50f;  // a corner may be this far off the word's letters (u)
    static float       TURN              = 50f;    // a vertex counts as a corner at or above this turn (degrees)
    static float       SHAPE_WEIGHT      = 0.60f;
    static float       QUICK_WEIGHT      = 1.0f;   // stage-1 into stage-2
    /**
     * These three weights are never assigned here, so they default to 0f and their terms are
     * skipped in stage 2 until set.
     */
    static float       CORNER_WEIGHT;
    static float       LETTER_WEIGHT;
    static float       DIRECT_WEIGHT;

    /**
     * Key centres in key-width units, indexed by letter - 'a'; slots for absent letters stay at 0.
     */
    private final float[] keyX = new float[26], keyY = new float[26];
    private final boolean[] present = new boolean[26];
    /**
     * Symmetric cache of centre-to-centre distances; entries that involve an absent key stay 0.
     */
    private final float[][] pairDist = new float[26][26];
    private final float unit;

    /**
     * The map values are {x, y} in the caller's units, and unit is one key width in those same
     * units.
     */
    GlideDecoder(Map<Character, float[]> keys, float unit) {
        // Clamped so that a zero or negative unit cannot cause division by zero or flip the sign.
        this.unit = Math.max(0.001f, unit);
        for (Map.Entry<Character, float[]> e : keys.entrySet()) {
            // Upper- and lower-case entries share one slot, so whichever the map yields last wins;
            // non-letter keys are ignored.
            int k = Character.toLowerCase(e.getKey());
            if (k < 'a' || k > 'z') continue;
            keyX[k - 'a'] = e.getValue()[0] / this.unit;
            keyY[k - 'a'] = e.getValue()[1] / this.unit;
            present[k - 'a'] = true;
        }
        for (int i = 0; i < 26; i++) if (present[i])
            for (int j = i + 1; j < 26; j++) if (present[j]) {
                float d = dist(keyX[i], keyY[i], keyX[j], keyY[j]);
                pairDist[i][j] = d; pairDist[j][i] = d;
            }
    }

    /**
     * traceXY is alternating x,y in the same units as the key map. An odd trailing value is
     * ignored. Fewer than two points or a null lexicon gives an empty list.
     */
    List<Result> decode(float[] traceXY, Lexicon lex, int maxResults) {
        List<Result> out = new ArrayList<>();
        int n = traceXY.length / 2;
        if (n < 2 || lex == null) return out;

        float[] trail = new float[n * 2];
        // Converts the trail to key-width units, so every radius tunable is measured in keys.
        for (int i = 0; i < trail.length; i++) trail[i] = traceXY[i] / unit;
        float trailLength = length(trail);
        float[] canon = resample(trail, POINTS);
        float[] coarse = resample(trail, COARSE);
        // Centred and scaled copy that is used only for the size-independent shape term.
        float[] canonNorm = normalised(canon);

        // The distance to the closest point on the trail polyline, not just to the sampled points.
        // Absent keys get MAX_VALUE, although words using them are rejected anyway.
        float[] trailKeyDist = new float[26]; // distance from the trail to each key centre
        for (int k = 0; k < 26; k++)
            trailKeyDist[k] = present[k] ? nearest(trail, keyX[k], keyY[k]) : Float.MAX_VALUE;

        float tStartX = trail[0], tStartY = trail[1];
        float tEndX   = trail[trail.length - 2], tEndY = trail[trail.length - 1];
        float[] startDist = new float[26], endDist = new float[26];
        int[] startKeys = new int[26], endKeys = new int[26];
        int startCount = 0, endCount = 0;
        // Collects the candidate first and last keys within END_RADIUS. If no key is near either
        // end, no bucket is visited and the method returns empty.
        for (int k = 0; k < 26; k++) {
            if (!present[k]) continue;
            startDist[k] = dist(tStartX, tStartY, keyX[k], keyY[k]);
            if (startDist[k] <= END_RADIUS) { startKeys[startCount] = k; startCount++; }
            endDist[k]   = dist(tEndX,   tEndY,   keyX[k], keyY[k]);
            if (endDist[k] <= END_RADIUS) { endKeys[endCount] = k; endCount++; }
        }

        // ---- Stage 1: bounded bucket lookup, scored on coarse templates ----
        int shortlistSize = Math.max(1, SHORTLIST);
        int[]   shortIds  = new int[shortlistSize];
        float[] shortCost = new float[shortlistSize];
        int have = 0; float worst = Float.POSITIVE_INFINITY; int worstPosition = 0;
        float[] coarseKeyBuffer = new float[COARSE * 2];
        // Every (start key, end key) pair selects exactly one bucket. A word is therefore scored
        // once per pair of its own first and last letter, which in practice means once.
        for (int si = 0; si < startCount; si++) {
            int a = startKeys[si]; float endpointsA = startDist[a];
            for (int ei = 0; ei < endCount; ei++) {
                int b = endKeys[ei];
                List<Integer> bucket = lex.buckets[a * 26 + b];
                if (bucket == null) continue;
                // The half-weighted sum of how far the trail's ends sit from the bucket's first
                // and last keys; it is shared by every word in the bucket.
                float endpoints = ENDS_WEIGHT * (endpointsA + endDist[b]);
                for (int ii = 0, bn = bucket.size(); ii < bn; ii++) {
                    int id = bucket.get(ii);
                    String key = lex.keys.get(id);
                    int k = key.length();
                    int firstLetter = key.charAt(0) - 'a';
                    if (firstLetter < 0 || firstLetter >= 26 || !present[firstLetter]) continue;
                    float keysLength = 0f, missSum = 0f; boolean reject = false; int prev = firstLetter;
                    // Walks the skeleton to total its key-path length, and rejects any letter
                    // outside a-z or missing from the layout.
                    for (int pi = 1; pi < k; pi++) {
                        int letter = key.charAt(pi) - 'a';
                        if (letter < 0 || letter >= 26 || !present[letter]) { reject = true; break; }
                        keysLength += pairDist[prev][letter];
                        // The first and last letters are already bounded by END_RADIUS, so only
                        // the inner letters are checked against the trail.
                        if (pi < k - 1) { // intermediate letters must lie near the trail
                            float m = trailKeyDist[letter];
                            if (m > LETTER_RADIUS) {
                                missSum += m - LETTER_RADIUS;
                                // Overshoots accumulate, so one letter 1.6 units beyond the
                                // radius, or several smaller misses that add up past 1.5, drop the
                                // word early.
                                if (missSum > 1.5f) { reject = true; break; }
                            }
                        }
                        prev = letter;
                    }
                    if (reject) continue;
                    // The 0.3 offsets keep single-letter skeletons (keysLength 0) and very short
                    // trails from producing extreme ratios.
                    float lengthRatio = (trailLength + 0.3f) / (keysLength + 0.3f);
                    if (lengthRatio < LENGTH_LOW || lengthRatio > LENGTH_HIGH) continue;
                    // Coarse shape cost on the key skeleton (key-aligned templates).
                    resampleKeyInto(key, keysLength, COARSE, coarseKeyBuffer);
                    // The log term is symmetric, so ratios of 2.0 and 0.5 both add about 0.69.
                    // Frequency weights from read lie in [0, 1], so the bonus is at most
                    // FREQUENCY_WEIGHT.
                    float cost = mean(coarse, coarseKeyBuffer)
                        + MISS_PENALTY * missSum + endpoints
                        + Math.abs((float) Math.log(lengthRatio))
                        - FREQUENCY_WEIGHT * lex.weights.get(id);
                    // Keeps the shortlistSize lowest costs. Until the array is full, words are
                    // appended; after that, a new word replaces the current worst only when it is
                    // strictly cheaper.
                    if (have < shortlistSize) {
                        shortIds[have] = id; shortCost[have] = cost; have++;
                        // The worst entry is only needed once replacements can start, so it is
                        // found once, when the array first fills.
                        if (have == shortlistSize) { // establish worst lazily
                            worst = shortCost[0]; worstPosition = 0;
                            for (int i2 = 1; i2 < have; i2++)
                                if (shortCost[i2] > worst) { worst = shortCost[i2]; worstPosition = i2; }
                        }
                    } else if (cost < worst) {
                        shortIds[worstPosition] = id; shortCost[worstPosition] = cost;
                        // Rescans the whole array to find the new worst entry, which costs
                        // O(shortlistSize) per replacement.
                        worst = shortCost[0]; worstPosition = 0;
                        for (int i2 = 1; i2 < have; i2++)
                            if (shortCost[i2] > worst) { worst = shortCost[i2]; worstPosition = i2; }
                    }
                }
            }
        }
        if (have == 0) return out;

        // ---- Stage 2: DTW on full templates for the shortlist ----
        float[] canonicalCorners = (CORNER_WEIGHT != 0f) ? corners(canon) : null;
        List<Result> ranked = new ArrayList<>(have);
        float[] canonicalKey = new float[POINTS * 2];
        for (int i = 0; i < have; i++) {
            int id = shortIds[i];
            String key = lex.keys.get(id);
            // Every shortlisted key passed the stage-1 letter checks, so the unchecked indexing in
            // resampleKeyInto and the corner loop stays within 0..25.
            resampleKeyInto(key, keyLength(key), POINTS, canonicalKey);
            // Dividing by POINTS turns the summed path cost into a per-point scale comparable to
            // the mean-distance terms.
            float dtw = dtw(canon, canonicalKey, BAND) / POINTS;
            float shape = (SHAPE_WEIGHT != 0f) ? mean(canonNorm, normalised(canonicalKey)) : 0f;
            float direct = (DIRECT_WEIGHT != 0f) ? mean(canon, canonicalKey) : 0f;
            float cornerMiss = 0f;
            if (CORNER_WEIGHT != 0f && canonicalCorners != null) {
                // For each trail corner, finds the nearest letter of the word. Only the distance
                // beyond CORNER_RADIUS is charged, so a corner 0.8 units from its closest letter
                // adds 0.3.
                for (int ci = 0; ci + 1 < canonicalCorners.length; ci += 2) {
                    float m = Float.MAX_VALUE;
                    for (int j = 0; j < key.length(); j++) {
                        int letter = key.charAt(j) - 'a';
                        m = Math.min(m, dist(canonicalCorners[ci], canonicalCorners[ci + 1], keyX[letter], keyY[letter]));
                    }
                    cornerMiss += Math.max(0f, m - CORNER_RADIUS);
                }
            }
            float letters = 0f;
            if (LETTER_WEIGHT != 0f)
                for (int pi = 1; pi + 1 < key.length(); pi++)
                    letters += Math.max(0f, trailKeyDist[key.charAt(pi) - 'a'] - LETTER_TIGHT);
            // The stage-1 cost is carried forward through QUICK_WEIGHT, so its frequency and
            // length terms still affect the final ranking.
            float cost = dtw + DIRECT_WEIGHT * direct + SHAPE_WEIGHT * shape + shortCost[i] * QUICK_WEIGHT
                + CORNER_WEIGHT * cornerMiss + LETTER_WEIGHT * letters;
            ranked.add(new Result(lex.words.get(id), cost));
        }
        // An ascending sort means that, among words equal ignoring case, the cheaper one is met
        // first and kept by the loop below.
        ranked.sort((l, r) -> Float.compare(l.cost, r.cost));
        Set<String> seen = new HashSet<>();
        for (Result r : ranked) {
            if (out.size() >= maxResults) break;
            if (seen.add(r.word.toLowerCase(Locale.ROOT))) out.add(r);
        }
        return out;
    }

    /**
     * Sums centre-to-centre distances along the skeleton; w must be non-empty with letters in a-z.
     */
    private float keyLength(String w) {
        float total = 0f; int prev = w.charAt(0) - 'a';
        for (int i = 1; i < w.length(); i++) { int key = w.charAt(i) - 'a'; total += pairDist[prev][key]; prev = key; }
        return total;
    }

    /**
     * Places n points evenly along the polyline through the word's key centres and writes them
     * into out, which must hold n * 2 floats.
     */
    private void resampleKeyInto(String w, float totalLength, int n, float[] out) {
        int k = w.length(); int first = w.charAt(0) - 'a';
        // A single-letter or zero-length skeleton collapses to n copies of the first key centre.
        if (k == 1 || totalLength <= 1e-6f) {
            for (int i = 0; i < n; i++) { out[i*2] = keyX[first]; out[i*2+1] = keyY[first]; }
            return;
        }
        float step = totalLength / (n - 1);
        int nextIndex = 1; int previous = first; int segmentKey = w.charAt(1) - 'a'; float segmentLength = pairDist[first][segmentKey]; float segmentStart = 0f;
        for (int i = 0; i < n; i++) {
            // The clamp stops floating-point rounding in i * step from running past the end of the
            // polyline.
            float targetL = Math.min(totalLength, i * step);
            // Advances to the segment that contains targetL, but never past the last letter;
            // targets sitting exactly on a joint stay on the earlier segment, with t = 1.
            while (nextIndex < k - 1 && segmentStart + segmentLength < targetL) {
                segmentStart += segmentLength; previous = segmentKey; nextIndex++; segmentKey = w.charAt(nextIndex) - 'a'; segmentLength = pairDist[previous][segmentKey];
            }
            // A zero-length segment uses t = 0; other values of t are clamped to [0, 1].
            float t = segmentLength <= 0 ? 0 : Math.max(0, Math.min(1, (targetL - segmentStart) / segmentLength));
            out[i*2]   = keyX[previous] + (keyX[segmentKey] - keyX[previous]) * t;
            out[i*2+1] = keyY[previous] + (keyY[segmentKey] - keyY[previous]) * t;
        }
    }


    // Turn vertices of a trail: points whose turn angle reaches TURN and is a local
    // maximum, returned as alternating x,y.
    static float[] corners(float[] pts) {
        // The turn at point i is the angle between the vectors from i - 2 to i and from i to i +
        // 2. The first two and last two points get no turn value.
        int n = pts.length / 2; float[] turn = new float[n];
        for (int i = 2; i + 2 < n; i++) {
            float ax = pts[i*2] - pts[i*2-4], ay = pts[i*2+1] - pts[i*2-3], bx = pts[i*2+4] - pts[i*2], by = pts[i*2+5] - pts[i*2+1];
            double la = Math.sqrt(ax*ax + ay*ay), lb = Math.sqrt(bx*bx + by*by);
            // A near-zero vector has no direction, so that point keeps a turn of 0.
            if (la < 1e-4 || lb < 1e-4) continue;
            // The cosine is clamped to [-1, 1] before acos, so rounding cannot yield NaN; the
            // result runs from 0° for straight to 180° for a reversal.
            turn[i] = (float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, (ax*bx + ay*by) / (la*lb)))));
        }
        List<Float> out = new ArrayList<>();
        // Since the test is >= the previous turn but > the next, a run of equal peak turns reports
        // only its last point; for example, turns 60, 60, 10 select the second 60.
        for (int i = 2; i + 2 < n; i++) if (turn[i] >= TURN && turn[i] >= turn[i-1] && turn[i] > turn[i+1]) { out.add(pts[i*2]); out.add(pts[i*2+1]); }
        float[] arr = new float[out.size()]; for (int i = 0; i < arr.length; i++) arr[i] = out.get(i); return arr;
    }

    /**
     * GlideDecoder.dist
     *
     * Computes the Euclidean distance between two points.
     */
    static float dist(float ax, float ay, float bx, float by) {
        float dx = bx - ax, dy = by - ay; return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * GlideDecoder.length
     *
     * Computes the path length of a trail given as alternating x,y.
     */
    static float length(float[] p) {
        float sum = 0;
        for (int i = 2; i + 1 < p.length; i += 2) sum += dist(p[i-2], p[i-1], p[i], p[i+1]);
        return sum;
    }

    /**
     * Returns the shortest distance from (x, y) to the polyline, by projecting onto each segment
     * with the projection clamped to the segment's ends.
     */
    private static float nearest(float[] p, float x, float y) {
        // The first vertex is seeded separately, which also covers a single-point trail that has
        // no segments.
        float best = (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y);
        for (int i = 2; i + 1 < p.length; i += 2) {
            float ax = p[i-2], ay = p[i-1], bx = p[i], by = p[i+1];
            float dx = bx - ax, dy = by - ay, len2 = dx*dx + dy*dy;
            float t = len2 <= 0 ? 0 : ((x - ax) * dx + (y - ay) * dy) / len2;
            t = t < 0 ? 0 : (t > 1 ? 1 : t);
            float px = ax + dx*t - x, py = ay + dy*t - y, d2 = px*px + py*py;
            if (d2 < best) best = d2;
        }
        return (float) Math.sqrt(best);
    }

    /**
     * Returns n points spaced equally by arc length, with the first and last on the trail's
     * endpoints. n must be at least 2.
     */
    static float[] resample(float[] p, int n) {
        float[] out = new float[n * 2];
        int pointCount = p.length / 2; float total = length(p);
        // A single point or a zero-length trail yields n copies of the first point.
        if (pointCount == 1 || total <= 1e-6f) { for (int i = 0; i < n; i++) { out[i*2] = p[0]; out[i*2+1] = p[1]; } return out; }
        float step = total / (n - 1), acc = 0; float segment = dist(p[0], p[1], p[2], p[3]); int j = 1;
        for (int i = 0; i < n; i++) {
            float target = Math.min(total, i * step);
            while (j < pointCount - 1 && acc + segment < target) { acc += segment; j++; int b = j * 2; segment = dist(p[b-2], p[b-1], p[b], p[b+1]); }
            float t = segment <= 0 ? 0 : Math.max(0, Math.min(1, (target - acc) / segment));
            int a = (j - 1) * 2, b = j * 2;
            out[i*2]   = p[a]   + (p[b]   - p[a])   * t;
            out[i*2+1] = p[a+1] + (p[b+1] - p[a+1]) * t;
        }
        return out;
    }

    /** Centers a point set on its centroid and scales by the larger bbox side. */
    static float[] normalised(float[] p) {
        int n = p.length / 2; float cx = 0, cy = 0, minx = Float.MAX_VALUE, maxx = -Float.MAX_VALUE, miny = Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) { cx += p[i*2]; cy += p[i*2+1]; minx = Math.min(minx, p[i*2]); maxx = Math.max(maxx, p[i*2]); miny = Math.min(miny, p[i*2+1]); maxy = Math.max(maxy, p[i*2+1]); }
        // The 0.5 floor stops a near-stationary trail from being magnified into a large, noisy
        // shape.
        cx /= n; cy /= n; float scale = Math.max(Math.max(maxx - minx, maxy - miny), 0.5f);
        float[] out = new float[p.length];
        for (int i = 0; i < n; i++) { out[i*2] = (p[i*2] - cx) / scale; out[i*2+1] = (p[i*2+1] - cy) / scale; }
        return out;
    }

    /**
     * The average distance between corresponding points; both arrays must have the same point
     * count.
     */
    private static float mean(float[] a, float[] b) {
        int n = a.length / 2; float sum = 0;
        for (int i = 0; i < n; i++) sum += dist(a[i*2], a[i*2+1], b[i*2], b[i*2+1]);
        return sum / n;
    }

    /** Banded DTW between two equal-length point sequences; endpoints double-weighted. */
    private static float dtw(float[] a, float[] b, int band) {
        // A two-row rolling table. Cell (i, j) is reachable only when |i - j| <= band, and all
        // other cells stay infinite.
        int n = a.length / 2;
        float[] prev = new float[n + 1], cur = new float[n + 1];
        Arrays.fill(prev, Float.POSITIVE_INFINITY); prev[0] = 0;
        for (int i = 1; i <= n; i++) {
            Arrays.fill(cur, Float.POSITIVE_INFINITY);
            int j0 = Math.max(1, i - band), j1 = Math.min(n, i + band);
            for (int j = j0; j <= j1; j++) {
                float d = dist(a[i*2-2], a[i*2-1], b[j*2-2], b[j*2-1]);
                // Doubling the first and last pairings makes misaligned endpoints cost twice as
                // much as an equal offset mid-trail.
                if ((i == 1 && j == 1) || (i == n && j == n)) d *= 2;
                cur[j] = d + Math.min(prev[j-1], Math.min(prev[j], cur[j-1]));
            }
            // The rows are swapped rather than reallocated, and cur is refilled with infinity at
            // the top of the next row.
            float[] tmp = prev; prev = cur; cur = tmp;
        }
        return prev[n];
    }

    /**
     * Parallel lists indexed by word id. Each bucket at first * 26 + last holds the ids whose
     * skeleton starts and ends with those letters.
     */
    static final class Lexicon {
        final List<String> words = new ArrayList<>(), keys = new ArrayList<>();
        final List<Float> weights = new ArrayList<>();
        @SuppressWarnings("unchecked")
        final List<Integer>[] buckets = new List[26 * 26];

        /**
         * Expects one "word" or "word<TAB>frequency" per line. A frequency that is missing or
         * unparsable counts as 1, and negative frequencies are stored as 0.
         */
        static Lexicon read(Reader reader, boolean logScale) throws IOException {
            Lexicon lex = new Lexicon();
            BufferedReader br = new BufferedReader(reader);
            List<String> parsedWords = new ArrayList<>(); List<Float> parsedFrequencies = new ArrayList<>();
            String line; float max = 1;
            while ((line = br.readLine()) != null) {
                int tab = line.indexOf('\t'); String w = (tab < 0 ? line : line.substring(0, tab)).trim();
                // Keeps only ASCII-letter words of 2 to 24 characters, so the skeleton indexing in
                // add stays within the 26 * 26 buckets.
                if (w.length() < 2 || w.length() > 24 || !w.chars().allMatch(c -> (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) continue;
                float f = 1; if (tab >= 0) { try { f = Float.parseFloat(line.substring(tab + 1).trim()); } catch (NumberFormatException ignored) {} }
                parsedWords.add(w); parsedFrequencies.add(Math.max(0, f)); max = Math.max(max, f);
            }
            for (int i = 0; i < parsedWords.size(); i++) {
                float f = parsedFrequencies.get(i);
                // Divides by the largest frequency, which is at least 1. For frequencies 10 and
                // 100, the linear scale gives 0.1 and 1.0, while the log scale gives
                // log1p(10)/log1p(100) ≈ 0.52 and 1.0.
                lex.add(parsedWords.get(i), logScale ? (float) (Math.log1p(f) / Math.log1p(max)) : f / max);
            }
            return lex;
        }

        /** Adds a word, indexed by the first and last letters of its key skeleton. */
        void add(String word, float frequency) {
            // word must be non-empty ASCII letters, since the skeleton letters index the buckets
            // directly.
            String lower = word.toLowerCase(Locale.ROOT);
            StringBuilder sb = new StringBuilder();
            // Collapses runs of the same letter, so "hello" becomes "helo" and "aa" becomes the
            // single-letter skeleton "a".
            for (int i = 0; i < lower.length(); i++) if (sb.length() == 0 || sb.charAt(sb.length() - 1) != lower.charAt(i)) sb.append(lower.charAt(i));
            // For example, "helo" starts with h (7) and ends with o (14), giving bucket 7 * 26 +
            // 14 = 196.
            int k = (sb.charAt(0) - 'a') * 26 + sb.charAt(sb.length() - 1) - 'a';
            if (buckets[k] == null) buckets[k] = new ArrayList<>();
            // The id is the word's position in all four structures, so they must only ever be
            // appended together, as here.
            buckets[k].add(words.size()); words.add(word); keys.add(sb.toString()); weights.add(frequency);
        }

        int size() { return words.size(); }
    }
}
