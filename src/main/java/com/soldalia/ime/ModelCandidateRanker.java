/*
 * Reorders input-method candidates by asking a language-model Scorer to rate candidate texts
 * against the tail of the preceding text. rank handles exact matches near the top of the list, or
 * in automatic mode any eligible candidate there. rankCorrections handles candidates marked as
 * corrections and can weigh them against an uncorrected first candidate. Both collect eligible
 * indexes, score their texts in one model call, combine the model score with candidate weight and
 * fixed adjustments, then permute only the eligible slots of a copy of the list. Missing context,
 * interruption, a bad score array or a failed threshold returns the input list itself.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class ModelCandidateRanker {
  /**
   * Returns one score per option, with higher meaning better; callers reject a null result, a
   * result of the wrong length, or any non-finite value.
   */
  interface Scorer { double[] score(String before, String[] options); }
  static List<PinyinEngine.Candidate> rank(
      List<PinyinEngine.Candidate> candidates, String before, String pinyin,
      boolean automatic, Map<String, Map<String, Integer>> evidence,
      Predicate<PinyinEngine.Candidate> privacyBlocked, Scorer model) {
    // Plain-pinyin form uses neither nine-key codes nor raw fallback, so manual mode needs
    // candidate.pinyin to equal the input exactly.
    return rank(candidates, before, pinyin, false, false, automatic, evidence, privacyBlocked, model);
  }
  static List<PinyinEngine.Candidate> rank(
      List<PinyinEngine.Candidate> candidates, String before, String pinyin,
      boolean nineKey, boolean rawFallback, boolean automatic,
      Map<String, Map<String, Integer>> evidence,
      Predicate<PinyinEngine.Candidate> privacyBlocked, Scorer model) {
    String context = ContextualRanker.tail(before);
    if (context.isEmpty() || candidates.size() < 2
        || Thread.currentThread().isInterrupted()) return candidates;
    // Automatic mode looks at up to 48 leading candidates, and manual mode at up to 8.
    int limit = Math.min(automatic ? 48 : 8, candidates.size());
    List<Integer> matches = new ArrayList<>();
    for (int index = 0; index < limit; index++) {
      PinyinEngine.Candidate candidate = candidates.get(index);
      // A user-selected or privacy-blocked candidate anywhere in the window cancels all
      // reordering, not just that candidate's.
      if (candidate.userSelected || privacyBlocked.test(candidate)) return candidates;
      boolean codeMatches = nineKey ? candidate.nineCode.equals(pinyin)
          : rawFallback || candidate.pinyin.equals(pinyin);
      // Automatic ranking accepts any single-token candidate; manual ranking needs exact, native-safe matches.
      if ((automatic || (!candidate.corrected && candidate.inputCode == null
              && candidate.consumed == pinyin.length() && codeMatches
              && (candidate.nativeOwner == null || candidate.nativeRankingSafe)))
          && !candidate.text.isEmpty() && ContextualRanker.tail(candidate.text).equals(candidate.text)) {
        matches.add(index);
      }
    }
    // Manual mode also needs the current first candidate to be eligible, because its score is the
    // baseline a rival must beat.
    if (matches.size() < 2 || (!automatic && matches.get(0) != 0)) return candidates;
    String[] options = new String[matches.size()];
    for (int index = 0; index < options.length; index++)
      options[index] = candidates.get(matches.get(index)).text;
    double[] scores = model.score(context, options);
    if (scores == null || scores.length != options.length || Thread.currentThread().isInterrupted()) return candidates;
    for (double score : scores) if (!Double.isFinite(score)) return candidates;
    ContextualRanker.Evidence contextEvidence = ContextualRanker.evidence(context, evidence);
    // A trusted evidence entry adds a fixed 0.75 to the option whose text equals it.
    for (int index = 0; index < scores.length; index++)
      if (contextEvidence.trusted() && options[index].equals(contextEvidence.text))
        scores[index] += 0.75;
    if (automatic)
      for (int index = 0; index < scores.length; index++) {
        // Scales the score by length in code points and adds a small weight term, with weights
        // below 1 counting as 1: a two-character option scored -2 with weight 100 becomes -4 +
        // 0.1*ln(100) ≈ -3.54.
        scores[index] = scores[index] * options[index].codePointCount(0, options[index].length())
            + Math.log(Math.max(1, candidates.get(matches.get(index)).weight)) * 0.1;
      }
    List<Integer> order = new ArrayList<>();
    for (int index = 0; index < scores.length; index++) order.add(index);
    // Sorts indexes into options by descending score; List.sort is stable, so ties keep their
    // original order.
    order.sort((first, second) -> Double.compare(scores[second], scores[first]));
    // Automatic mode accepts any change of order; manual mode only replaces the first candidate,
    // and only when the best option beats it by at least 0.5 (for example, -1.2 against -1.8).
    if (automatic) {
      boolean unchanged = true;
      for (int index = 0; index < order.size(); index++) unchanged &= order.get(index) == index;
      if (unchanged) return candidates;
    } else if (order.get(0) == 0 || scores[order.get(0)] - scores[0] < 0.5) return candidates;
    List<PinyinEngine.Candidate> ranked = new ArrayList<>(candidates);
    // Each eligible slot receives the candidate ranked at that position, so candidates that were
    // not eligible keep their exact indexes.
    for (int index = 0; index < order.size(); index++)
      ranked.set(matches.get(index), candidates.get(matches.get(order.get(index))));
    return ranked;
  }
  static List<PinyinEngine.Candidate> rankCorrections(
      List<PinyinEngine.Candidate> candidates, String before, String pinyin,
      Scorer model) {
    String context = ContextualRanker.tail(before);
    // Inputs shorter than four characters, or a missing model, skip correction ranking.
    if (context.isEmpty() || candidates.size() < 2 || pinyin == null
        || pinyin.length() < 4 || model == null
        || Thread.currentThread().isInterrupted()) return candidates;
    PinyinEngine.Candidate first = candidates.get(0);
    // The first candidate is complete when it covers the whole input without correction.
    boolean firstComplete = !first.corrected && first.consumed == pinyin.length();
    // Only the first 16 candidates are examined for corrections.
    int limit = Math.min(16, candidates.size());
    List<Integer> corrections = new ArrayList<>();
    for (int index = 0; index < limit; index++) {
      PinyinEngine.Candidate candidate = candidates.get(index);
      if (!candidate.userSelected && candidate.corrected && !candidate.text.isEmpty()
          && ContextualRanker.tail(candidate.text).equals(candidate.text)) {
        corrections.add(index);
      }
    }
    if (corrections.isEmpty()) return candidates;
    // The uncorrected first candidate becomes a baseline option at options index 0 only when it
    // does not already cover the whole input, so a complete first candidate is never displaced
    // here.
    boolean includeBaseline = !firstComplete && !first.corrected
        && !first.text.isEmpty() && ContextualRanker.tail(first.text).equals(first.text);
    List<Integer> allOptions = new ArrayList<>();
    if (includeBaseline) allOptions.add(0);
    allOptions.addAll(corrections);
    // Reached with one correction and no baseline, which leaves nothing to compare.
    if (allOptions.size() < 2) return candidates;
    String[] options = new String[allOptions.size()];
    for (int index = 0; index < options.length; index++) {
      options[index] = candidates.get(allOptions.get(index)).text;
    }
    double[] modelScores = model.score(context, options);
    if (modelScores == null || modelScores.length != options.length
        || Thread.currentThread().isInterrupted()) return candidates;
    for (double score : modelScores) if (!Double.isFinite(score)) return candidates;
    double[] scores = new double[modelScores.length];
    for (int index = 0; index < modelScores.length; index++) {
      PinyinEngine.Candidate candidate = candidates.get(allOptions.get(index));
      // Corrected candidates pay 0.008 per unit of PinyinCorrection.editCost, but only when the
      // input is all lowercase ASCII letters and the candidate has pinyin.
      double penalty = candidate.corrected && pinyin.matches("[a-z]+")
          && candidate.pinyin != null && !candidate.pinyin.isEmpty()
          ? PinyinCorrection.editCost(pinyin, candidate.pinyin)
          * 0.008 : 0.0;
      // Weight contributes 0.06*ln(weight), for example about 0.28 for weight 100.
      scores[index] = modelScores[index]
          + Math.log(Math.max(1, candidate.weight))
          * 0.06 - penalty;
    }
    // scores holds the baseline first when it is present, so correction i sits at scores[offset +
    // i].
    int offset = includeBaseline ? 1 : 0;
    List<Integer> order = new ArrayList<>();
    for (int index = 0; index < corrections.size(); index++) order.add(index);
    order.sort((left, right) -> Double.compare(scores[offset + right], scores[offset + left]));
    List<PinyinEngine.Candidate> ranked = new ArrayList<>(candidates);
    for (int index = 0; index < corrections.size(); index++)
      ranked.set(corrections.get(index), candidates.get(corrections.get(order.get(index))));
    // Promotes the best correction, now stored at the first correction slot, to index 0 when it
    // beats the baseline by 0.45 or more. For example, -4.5 against -5.0 qualifies, and the
    // baseline and everything before that slot shift down by one.
    if (includeBaseline && !order.isEmpty()
        && scores[offset + order.get(0)] - scores[0] >= 0.45) {
      ranked.add(0, ranked.remove((int) corrections.get(0)));
    }
    return ranked;
  }
}
