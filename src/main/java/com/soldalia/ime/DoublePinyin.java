/*
 * Builds double-pinyin candidates by reading the composing keys two at a time and expanding each
 * pair into full-pinyin spellings. Each combination of spellings so far is queried on a copy of
 * the engine with double pinyin and correction switched off. Matches are relabelled with the count
 * of keys they cover, deduplicated, then sorted and trimmed.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.List;

/** 双拼模式候选构建：每两键展开为候选音节组合后统一查词。 */
final class DoublePinyin {

  /**
   * Uses the default scheme id; the overload below passes the id straight to
   * DoublePinyinSchemes.code.
   */
  static String code(String key) { return code(key, DoublePinyinSchemes.DEFAULT); }

  static String code(String key, String schemeId) { return DoublePinyinSchemes.code(key, schemeId); }

  /**
   * Returns an empty list for empty input; otherwise it returns at most 64 candidates in short
   * mode and 160 otherwise.
   */
  static List<PinyinEngine.Candidate> candidates(PinyinEngine engine, boolean shortMode) {
    String qwerty = engine.composing.toString();
    List<PinyinEngine.Candidate> out = new ArrayList<>();
    if (qwerty.isEmpty()) return out;

    // 每两键展开为可能的全拼音节，组合数上限 128；逐组合用全拼引擎精确查词，只保留完整消耗的候选。
    java.util.List<String> variants = new java.util.ArrayList<>();
    variants.add("");
    java.util.Set<String> seen = new java.util.HashSet<>();
    // Queries run on a snapshot so clearing and refilling its composing text leaves the live
    // engine's input untouched.
    PinyinEngine shadow = engine.snapshot();
    shadow.setDoublePinyin(false);
    shadow.setPinyinCorrection(false);
    String scheme = engine.doublePinyinScheme();
    int boundary = 0;
    // An odd-length input ends with a one-key chunk; for example, "abc" is read as "ab" then "c",
    // with boundaries 2 and 3.
    for (int j = 0; j < qwerty.length(); j += 2) {
      String chunk = qwerty.substring(j, Math.min(qwerty.length(), j + 2));
      java.util.List<String> spellings =
          DoublePinyinSchemes.matchSyllables(chunk, scheme, engine.syllableSpellings());
      java.util.List<String> next = new java.util.ArrayList<>();
      // Forms the product of earlier prefixes and this chunk's spellings, keeping only the first
      // 128 combinations in loop order.
      for (String v : variants)
        for (String spelling : spellings)
          if (next.size() < 128) next.add(v + spelling);
      // The boundary counts keys, not spelling letters: after the second chunk of "abcd" it is 4
      // whatever the spellings' lengths.
      boundary += chunk.length();
      for (String v : next) {
        if (Thread.currentThread().isInterrupted()) return out;
        shadow.clear();
        shadow.composing.append(v);
        for (PinyinEngine.Candidate c :
            shortMode ? shadow.shortCandidates(false) : shadow.candidates(false)) {
          // Keeps only uncorrected candidates that use the whole spelling string, so each one
          // matches every chunk up to the boundary.
          if (c.corrected || c.consumed != v.length()) continue;
          // Keys on text and boundary, so the same word reached through different spellings for
          // the same keys is added once.
          if (seen.add(c.text + ":" + boundary))
            out.add(new PinyinEngine.Candidate(c.pinyin, c.text, c.weight, boundary, qwerty.substring(0, boundary)));
        }
      }
      // When a chunk has no spellings, expansion stops; candidates already found for earlier
      // chunks stay in the list.
      if (next.isEmpty()) break;
      variants = next;
    }

    // Longest key coverage comes first, then higher weight, so candidates using all the keys rank
    // above shorter prefix matches.
    out.sort(
        java.util.Comparator.comparingInt((PinyinEngine.Candidate c) -> c.consumed).reversed()
            .thenComparing(java.util.Comparator.comparingInt((PinyinEngine.Candidate c) -> c.weight).reversed()));
    return new java.util.ArrayList<>(out.subList(0, Math.min(shortMode ? 64 : 160, out.size())));
  }
}
