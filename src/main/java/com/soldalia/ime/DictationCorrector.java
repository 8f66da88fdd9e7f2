/*
 * Corrects four-character Han runs in dictated text in two passes. The first pass swaps known
 * misspelled idioms from a fixed table, scanning left to right so replacements never overlap. The
 * second pass runs only when a PinyinEngine is given. For each four-Han window missing from the
 * engine's lexicon, it spells the window in pinyin and gathers lexicon words with the same
 * spelling, or with near spellings when a scorer is given, that share characters with the window.
 * A scorer, when present, has the final say, judged against a prefix of earlier text. Without one,
 * only a heavy exact-spelling match sharing three characters is accepted.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DictationCorrector {
    /**
     * Must return one score per variant, index-aligned with them. Scores are read as
     * per-code-point values where higher is better, and NaN means no score.
     */
    interface Scorer {
        double[] score(String prefix, String[] variants);
    }

    private DictationCorrector() {}

    /**
     * One lexicon word found for a window. sameChars counts positions equal to the original, and
     * exact marks a word reached through the window's own readings rather than an acoustic
     * variant.
     */
    private static final class CandidateMatch {
        final String word;
        final int weight;
        final int sameChars;
        final boolean exact;

        CandidateMatch(String word, int weight, int sameChars, boolean exact) {
            this.word = word;
            this.weight = weight;
            this.sameChars = sameChars;
            this.exact = exact;
        }
    }

    /**
     * Maps each wrong four-character spelling to its idiom; every key is four Han characters, the
     * only shape the first pass looks up.
     */
    private static final Map<String, String> UNAMBIGUOUS_PHRASES = new LinkedHashMap<>();
    static {
        put("手拿把掐", "手拿把枪", "手拿大枪", "手拿把钱", "手拿把千", "手拿把签");
        put("信手拈来", "信手年来", "信手连来", "信手粘来", "信手念来", "信手链来", "信手年莱");
        put("不可思议", "不可思意", "不可私议");
        put("迫不及待", "迫不及带", "破不及待");
        put("理所当然", "理所当燃");
        put("无动于衷", "无动于中");
        put("不计其数", "不计其树");
        put("莫名其妙", "莫名奇妙");
        put("一举两得", "一举两德");
        put("轻而易举", "轻而一举", "青而易举");
        put("顺理成章", "顺里成章");
        put("实事求是", "实事求事");
        put("自以为是", "自以为事");
        put("名副其实", "名副其时", "名符其实");
        put("走投无路", "走投无陆");
        put("按部就班", "按部就搬");
        put("再接再厉", "再接再励");
        put("墨守成规", "默守成规");
        put("事半功倍", "事半公倍");
        put("脱颖而出", "脱影而出");
        put("潜移默化", "前移默化");
        put("司空见惯", "司空见贯");
        put("如出一辙", "如出一折");
        put("一如既往", "一如既望", "一如继往");
        put("耳濡目染", "耳熟目染", "耳儒目染");
        put("川流不息", "穿流不息");
        put("相得益彰", "相得益章");
        put("变本加厉", "变本加利");
        put("金榜题名", "金榜提名");
        put("一筹莫展", "一愁莫展");
        put("甘拜下风", "甘败下风");
        put("既往不咎", "既往不究");
        put("出其不意", "出奇不意");
        put("以身作则", "以身作责");
        put("循序渐进", "循序渐近");
        put("一诺千金", "一诺千斤");
        put("心旷神怡", "心旷神宜");
        put("兴高采烈", "兴高采列");
        put("恰如其分", "恰如其份");
        put("声名狼藉", "声名狼籍");
        put("寥寥无几", "了了无几");
        put("滥竽充数", "烂竽充数", "滥鱼充数");
        put("一蹴而就", "一促而就");
        put("拭目以待", "饰目以待", "事目以待");
    }
    /**
     * If a wrong form were registered twice, the later correct form would win.
     */
    private static void put(String correct, String... wrongForms) {
        for (String wrong : wrongForms) UNAMBIGUOUS_PHRASES.put(wrong, correct);
    }

    /**
     * Text shorter than four characters, including null, comes back as the same reference; a null
     * context is treated as empty.
     */
    static String correct(String text, String context, PinyinEngine engine, Scorer scorer) {
        if (text == null || text.length() < 4) return text;
        String out = applyUnambiguous(text);
        if (engine == null) return out;
        return applyLexiconHomophones(out, context == null ? "" : context, engine, scorer);
    }

    /**
     * The builder is created only at the first hit, so text with no match is returned as the same
     * instance. For example, "好a不可思意x" skips "好a", replaces "不可思意" with "不可思议" and copies the
     * trailing "x".
     */
    private static String applyUnambiguous(String text) {
        StringBuilder out = null;
        int n = text.length();
        int i = 0;
        while (i + 4 <= n) {
            if (!isHan(text.charAt(i))) {
                if (out != null) out.append(text.charAt(i));
                i++;
                continue;
            }
            // No four-Han window can cover a non-Han character at i+1, so both characters are
            // copied and the scan resumes past it; the next two branches do the same for i+2 and
            // i+3.
            if (i + 1 >= n || !isHan(text.charAt(i + 1))) { if (out != null) out.append(text, i, i + 2); i += 2; continue; }
            if (i + 2 >= n || !isHan(text.charAt(i + 2))) { if (out != null) out.append(text, i, i + 3); i += 3; continue; }
            if (i + 3 >= n || !isHan(text.charAt(i + 3))) {
                if (out != null) out.append(text, i, i + 4);
                i += 4;
                continue;
            }
            String word = text.substring(i, i + 4);
            String correct = UNAMBIGUOUS_PHRASES.get(word);
            if (correct != null) {
                // On the first match, the untouched text before it is copied.
                if (out == null) { out = new StringBuilder(n); out.append(text, 0, i); }
                out.append(correct);
                i += 4;
            } else {
                if (out != null) out.append(text.charAt(i));
                i++;
            }
        }
        if (out == null) return text;
        // The leftover tail, shorter than four characters, is copied unchanged.
        if (i < n) out.append(text, i, n);
        return out.toString();
    }

    /**
     * Later windows see earlier replacements, so the scorer's prefix includes corrected text.
     */
    private static String applyLexiconHomophones(String text, String context, PinyinEngine engine, Scorer scorer) {
        int n = text.length();
        for (int i = 0; i + 4 <= n; i++) {
            if (!isHan(text.charAt(i)) || !isHan(text.charAt(i + 1))
                    || !isHan(text.charAt(i + 2)) || !isHan(text.charAt(i + 3))) continue;
            String word = text.substring(i, i + 4);
            if (engine.hasLexiconWord(word)) continue;
            String replacement = bestFourCharReplacement(text, i, word, context, engine, scorer);
            if (replacement == null || replacement.equals(word)) continue;
            text = text.substring(0, i) + replacement + text.substring(i + 4);
            // With the loop increment, this moves past the replaced word so none of its characters
            // start a new window.
            i += 3;
        }
        return text;
    }

    private static String bestFourCharReplacement(String text, int start, String word, String context,
            PinyinEngine engine, Scorer scorer) {
        // When both halves are lexicon words, the window may be two valid words. Without a scorer
        // it is left alone, and the final fallback also declines it.
        boolean splitActual = engine.hasLexiconWord(word.substring(0, 2))
                && engine.hasLexiconWord(word.substring(2, 4));
        if (scorer == null && splitActual) return null;
        // Up to two readings per character are kept. With two each that makes 16 spellings, but
        // the cap of 8 in depth-first order keeps only those using the first reading of the first
        // character.
        List<String>[] syllables = new List[4];
        for (int i = 0; i < 4; i++) {
            List<String> values = engine.charReadings(word.charAt(i));
            // A character with no reading ends the search.
            if (values.isEmpty()) return null;
            syllables[i] = values.size() > 2 ? values.subList(0, 2) : values;
        }
        Set<String> actualPinyins = new LinkedHashSet<>();
        collectPinyins(syllables, 0, new StringBuilder(), actualPinyins, 8);
        Map<String, CandidateMatch> found = new LinkedHashMap<>();
        collectMatches(word, actualPinyins, true, engine, found);
        // Acoustic near-miss spellings are only tried when a scorer can vet them.
        if (scorer != null) {
            Set<String> variants = new LinkedHashSet<>();
            // Variants use each character's first reading with exactly one syllable swapped, skip
            // spellings already tried, and stop at 24.
            String[] actual = {syllables[0].get(0), syllables[1].get(0), syllables[2].get(0),
                    syllables[3].get(0)};
            outer:
            for (int i = 0; i < 4; i++) {
                for (String replacement : acousticNeighbors(actual[i])) {
                    StringBuilder variant = new StringBuilder();
                    for (int j = 0; j < 4; j++) variant.append(j == i ? replacement : actual[j]);
                    String pinyin = variant.toString();
                    if (!actualPinyins.contains(pinyin)) {
                        variants.add(pinyin);
                        if (variants.size() >= 24) break outer;
                    }
                }
            }
            collectMatches(word, variants, false, engine, found);
        }
        if (found.isEmpty()) return null;

        List<CandidateMatch> matches = new ArrayList<>(found.values());
        // More shared characters rank first, then higher weight; only the top four go on.
        matches.sort((a, b) -> {
            int sameCharsCompare = Integer.compare(b.sameChars, a.sameChars);
            if (sameCharsCompare != 0) return sameCharsCompare;
            return Integer.compare(b.weight, a.weight);
        });
        if (matches.size() > 4) matches = matches.subList(0, 4);
        if (scorer != null) {
            // The prefix is the up-to-six characters before the window. Context is prepended only
            // when that reaches the start of the text: start=2 gives context+text[0,2], while
            // start=10 gives text[4,10] alone.
            int left = Math.max(0, start - 6);
            String prefix = (left == 0 ? context : "") + text.substring(left, start);
            // Up to two following Han characters are appended to every variant so all scores cover
            // the same continuation.
            int sharedEnd = start + 4;
            int limit = Math.min(text.length(), start + 6);
            while (sharedEnd < limit && isHan(text.charAt(sharedEnd))) sharedEnd++;
            String shared = text.substring(start + 4, sharedEnd);
            String[] variants = new String[1 + matches.size()];
            variants[0] = word + shared;
            for (int i = 0; i < matches.size(); i++) variants[i + 1] = matches.get(i).word + shared;
            double[] scores = null;
            try {
                scores = scorer.score(prefix, variants);
            } catch (RuntimeException ignored) {
                // Keep the local lexicon policy as the portable fallback.
            }
            // A mismatched score count or an unscored original drops through to the lexicon policy
            // below. Otherwise the scorer's choice, possibly null, is final.
            if (scores != null && scores.length == variants.length && !Double.isNaN(scores[0])) {
                // Per-code-point scores are scaled to totals. For example, scores[0]=-2.0 and
                // scores[1]=-1.4 over 6 code points give a gain of -8.4+12=3.6.
                int trailingCodePoints = variants[0].codePointCount(0, variants[0].length());
                double currentScore = scores[0] * trailingCodePoints;
                String best = null;
                double bestGain = 0.0;
                for (int i = 0; i < matches.size(); i++) {
                    double score = scores[i + 1];
                    if (Double.isNaN(score)) continue;
                    CandidateMatch match = matches.get(i);
                    // Acoustic matches need a gain of 3.4, exact matches sharing three characters
                    // need 2.4, and exact matches sharing two need 4.8. Since bestGain starts at
                    // 0, a gain must also be positive.
                    double threshold = !match.exact ? 3.4
                            : match.sameChars >= 3 ? 2.4 : 4.8;
                    double gain = score * trailingCodePoints - currentScore;
                    if (gain >= threshold && gain > bestGain) {
                        best = match.word;
                        bestGain = gain;
                    }
                }
                return best;
            }
        }
        if (splitActual) return null;
        CandidateMatch best = matches.get(0);
        // For example, an exact match sharing three characters is taken at weight 3200 but refused
        // at 2900.
        return best.exact && best.sameChars >= 3 && best.weight >= 3000 ? best.word : null;
    }

    /**
     * Adds lexicon words spelled by any of the pinyins into found, keyed by text and skipping the
     * original word. The acoustic pass sets a higher bar, with weight 2500 and three shared
     * characters against 1500 and two.
     */
    private static void collectMatches(String actual, Set<String> pinyins, boolean exact,
            PinyinEngine engine, Map<String, CandidateMatch> found) {
        int minWeight = exact ? 1500 : 2500;
        int minSame = exact ? 2 : 3;
        for (String pinyin : pinyins) {
            for (PinyinEngine.Candidate candidate : engine.exactPinyinWords(pinyin, 4)) {
                if (candidate.weight < minWeight || candidate.text.equals(actual)) continue;
                int same = 0;
                for (int j = 0; j < 4; j++) if (candidate.text.charAt(j) == actual.charAt(j)) same++;
                if (same < minSame) continue;
                CandidateMatch old = found.get(candidate.text);
                // An existing entry is replaced only by a heavier one or by an exact hit over an
                // acoustic one. Once a word is exact, it stays exact.
                if (old != null && (!exact || old.exact) && candidate.weight <= old.weight) continue;
                found.put(candidate.text, new CandidateMatch(
                        candidate.text, candidate.weight, same, exact || (old != null && old.exact)));
            }
        }
    }

    /**
     * Builds spellings depth-first in one shared buffer, trimming it back to its earlier length
     * between branches. It stops as soon as out holds limit entries.
     */
    private static void collectPinyins(List<String>[] syllables, int index, StringBuilder value,
            Set<String> out, int limit) {
        if (out.size() >= limit) return;
        if (index == syllables.length) {
            out.add(value.toString());
            return;
        }
        int length = value.length();
        for (String syllable : syllables[index]) {
            value.setLength(length);
            value.append(syllable);
            collectPinyins(syllables, index + 1, value, out, limit);
            if (out.size() >= limit) break;
        }
        value.setLength(length);
    }

    /**
     * Gives at most one initial swap and one or two final swaps; for example, "zhang" yields
     * "zang" and "zhan".
     */
    private static List<String> acousticNeighbors(String syllable) {
        List<String> out = new ArrayList<>(4);
        if (syllable == null || syllable.isEmpty()) return out;
        // Two-letter initials are tested before their one-letter prefixes, so zh, ch and sh swap
        // to z, c and s rather than gaining another h.
        if (syllable.startsWith("n")) out.add("l" + syllable.substring(1));
        else if (syllable.startsWith("l")) out.add("n" + syllable.substring(1));
        else if (syllable.startsWith("zh")) out.add("z" + syllable.substring(2));
        else if (syllable.startsWith("z")) out.add("zh" + syllable.substring(1));
        else if (syllable.startsWith("ch")) out.add("c" + syllable.substring(2));
        else if (syllable.startsWith("c")) out.add("ch" + syllable.substring(1));
        else if (syllable.startsWith("sh")) out.add("s" + syllable.substring(2));
        else if (syllable.startsWith("s")) out.add("sh" + syllable.substring(1));

        // Each -ng final is tested before its shorter form, so "ang" never also yields "angg".
        if (syllable.endsWith("ang")) {
            out.add(syllable.substring(0, syllable.length() - 1));            // -ang -> -an
            if (syllable.endsWith("iang") && syllable.length() > 4)
                out.add(syllable.substring(0, syllable.length() - 2));        // -iang -> -ian
        } else if (syllable.endsWith("an")) out.add(syllable + "g");          // -an  -> -ang
          else if (syllable.endsWith("eng")) out.add(syllable.substring(0, syllable.length() - 1));
          else if (syllable.endsWith("en")) out.add(syllable + "g");
          else if (syllable.endsWith("ing")) out.add(syllable.substring(0, syllable.length() - 1));
          else if (syllable.endsWith("in")) out.add(syllable + "g");          // -in  -> -ing
          else if (syllable.endsWith("ia") && syllable.length() > 2)
              out.add(syllable + "ng");                                       // -ia  -> -iang
        return out;
    }

    /**
     * Covers only the basic CJK Unified Ideographs block; extension characters and surrogate
     * halves count as non-Han.
     */
    private static boolean isHan(char c) {
        return c >= '\u4e00' && c <= '\u9fff';
    }

}
