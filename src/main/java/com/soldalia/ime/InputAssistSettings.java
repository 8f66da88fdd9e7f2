/*
 * Reads the keyboard's input-assist preferences and applies fuzzy pinyin matching with them.
 * Booleans from SharedPreferences, where each getter tolerates null prefs, are folded by fuzzyMask
 * into one int of FUZZY_* bits. That mask is what the matching helpers take, so callers read
 * preferences once and pass the mask down. expandFuzzySyllable produces near-sound variants of one
 * syllable; matchesFuzzySingle uses it to compare one typed chunk with one syllable, and
 * matchesFuzzyFull splits a pinyin string into syllables and uses it in a memoized backtracking
 * match of the whole typed string. A mask of 0 makes every matcher return false or an empty list.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * 输入辅助开关。
 *
 * <ul>
 *   <li>拼音纠错 {@link #KEY_CORRECTION}（默认开）。</li>
 *   <li>模糊拼音 {@link #KEY_FUZZY}（默认关）：按 {@link #RULES} 中启用的细粒度规则做
 *       声母（z↔zh、c↔ch、s↔sh、l↔n、f↔h、r↔l）与韵母（an↔ang、en↔eng、in↔ing、
 *       ian↔iang、uan↔uang）的近音互换。</li>
 *   <li>AI 输入辅助 {@link #KEY_AI_ASSIST}（默认关）：保留设置项位，始终不生效。</li>
 * </ul>
 */
final class InputAssistSettings {
    /**
     * Preference keys for the three booleans; in the getters below a missing correction key reads
     * as true and a missing fuzzy key as false.
     */
    static final String KEY_CORRECTION = "pinyinCorrection";
    static final String KEY_FUZZY = "fuzzyPinyin";
    static final String KEY_AI_ASSIST = "aiInputAssist";

    static final String OPTION_CORRECTION_OFF = "glass_correction_off";

    /**
     * Each rule has a distinct power-of-two bit, so enabled rules OR into one mask without
     * collisions; the highest, 1024, keeps the mask within the low 11 bits.
     */
    static final int FUZZY_Z_ZH = 1;
    static final int FUZZY_C_CH = 2;
    static final int FUZZY_S_SH = 4;
    static final int FUZZY_L_N = 8;
    static final int FUZZY_F_H = 16;
    static final int FUZZY_R_L = 32;
    static final int FUZZY_AN_ANG = 64;
    static final int FUZZY_EN_ENG = 128;
    static final int FUZZY_IN_ING = 256;
    static final int FUZZY_IAN_IANG = 512;
    static final int FUZZY_UAN_UANG = 1024;

    /** 单条模糊音规则：偏好键 / rime 选项名 / 列表标签 / 是否声母 / 位掩码 / 默认开。 */
    static final class FuzzyRule {
        final String prefKey;
        final String rimeOption;
        final String label;
        final boolean initial;
        /**
         * One of the FUZZY_* constants; fuzzyMask ORs it in when ruleEnabled reports the rule as
         * on.
         */
        final int bit;
        final boolean defaultOn;

        FuzzyRule(
                String prefKey,
                String rimeOption,
                String label,
                boolean initial,
                int bit,
                boolean defaultOn
        ) {
            this.prefKey = prefKey;
            this.rimeOption = rimeOption;
            this.label = label;
            this.initial = initial;
            this.bit = bit;
            this.defaultOn = defaultOn;
        }
    }

    /** 11 条细粒度规则。z/c/s 与 an/en/in 默认开，其余默认关。 */
    static final FuzzyRule[] RULES = new FuzzyRule[] {
            new FuzzyRule("fuzzy.z_zh", "glass_fuzzy_z_zh", "z = zh", true, FUZZY_Z_ZH, true),
            new FuzzyRule("fuzzy.c_ch", "glass_fuzzy_c_ch", "c = ch", true, FUZZY_C_CH, true),
            new FuzzyRule("fuzzy.s_sh", "glass_fuzzy_s_sh", "s = sh", true, FUZZY_S_SH, true),
            new FuzzyRule("fuzzy.l_n", "glass_fuzzy_l_n", "l = n", true, FUZZY_L_N, false),
            new FuzzyRule("fuzzy.f_h", "glass_fuzzy_f_h", "f = h", true, FUZZY_F_H, false),
            new FuzzyRule("fuzzy.r_l", "glass_fuzzy_r_l", "r = l", true, FUZZY_R_L, false),
            new FuzzyRule("fuzzy.an_ang", "glass_fuzzy_an_ang", "an = ang", false, FUZZY_AN_ANG, true),
            new FuzzyRule("fuzzy.en_eng", "glass_fuzzy_en_eng", "en = eng", false, FUZZY_EN_ENG, true),
            new FuzzyRule("fuzzy.in_ing", "glass_fuzzy_in_ing", "in = ing", false, FUZZY_IN_ING, true),
            new FuzzyRule("fuzzy.ian_iang", "glass_fuzzy_ian_iang", "ian = iang", false, FUZZY_IAN_IANG, false),
            new FuzzyRule("fuzzy.uan_uang", "glass_fuzzy_uan_uang", "uan = uang", false, FUZZY_UAN_UANG, false)
    };

    private InputAssistSettings() {
    }

    /**
     * Null prefs count as enabled, matching the default of true used for a missing key.
     */
    static boolean correctionEnabled(SharedPreferences prefs) {
        return prefs == null || prefs.getBoolean(KEY_CORRECTION, true);
    }

    /**
     * Null prefs or a missing key mean off; this is the master switch that fuzzyMask checks before
     * it reads any per-rule key.
     */
    static boolean fuzzyEnabled(SharedPreferences prefs) {
        return prefs != null && prefs.getBoolean(KEY_FUZZY, false);
    }

    /** 单条规则是否启用；没有偏好时取规则默认值。 */
    static boolean ruleEnabled(SharedPreferences prefs, FuzzyRule rule) {
        if (prefs == null) {
            return rule.defaultOn;
        }
        return prefs.getBoolean(rule.prefKey, rule.defaultOn);
    }

    /** 生效位掩码 = 总开关 ? OR(各启用细粒度位) : 0。 */
    static int fuzzyMask(SharedPreferences prefs) {
        // With the master switch on and no per-rule keys stored, the defaults give z/c/s (1+2+4)
        // plus an/en/in (64+128+256), a mask of 455. With the switch off, stored rule choices are
        // ignored and the result is 0.
        if (!fuzzyEnabled(prefs)) {
            return 0;
        }
        int mask = 0;
        for (FuzzyRule rule : RULES) {
            if (ruleEnabled(prefs, rule)) {
                mask |= rule.bit;
            }
        }
        return mask;
    }

    /** AI 输入辅助始终关闭。 */
    static boolean aiAssistEnabled(SharedPreferences prefs) {
        // Ignores prefs entirely, so a stored KEY_AI_ASSIST value has no effect.
        return false;
    }

    /** 供偏好列表副文案：拼音纠错（默认）/ 模糊拼音 · 纠错 / 个人词库 · 纠错。 */
    static String summary(SharedPreferences prefs, Context context) {
        // The checks run in priority order: fuzzy outranks the phrase count, so with fuzzy on the
        // personal phrase list is never mentioned. The phrase list is still loaded on every call,
        // even when a fuzzy branch returns first; a null context counts as zero phrases.
        boolean fuzzy = fuzzyMask(prefs) != 0;
        boolean correction = correctionEnabled(prefs);
        int phrases = context == null ? 0 : QuickPhrases.load(context).size();
        if (fuzzy && correction) {
            return "模糊拼音 · 纠错";
        }
        if (fuzzy) {
            return "模糊拼音";
        }
        if (phrases > 0 && correction) {
            return "个人词库 · 纠错";
        }
        if (correction) {
            return "拼音纠错";
        }
        if (phrases > 0) {
            return "个人词库";
        }
        return "已关闭";
    }

    /**
     * 把一个音节按**已启用**的细粒度规则展开成近音音节（不含自身）。
     *
     * <p>音节为空、短于两个字母或掩码为 0 时返回空列表。
     */
    static List<String> expandFuzzySyllable(String fullSyllable, int mask) {
        if (fullSyllable == null || fullSyllable.length() < 2 || mask == 0) {
            return Collections.emptyList();
        }
        // The syllable itself goes in first so the final-swap loop below also produces final
        // variants of the unchanged syllable; it is removed again before returning.
        ArrayList<String> out = new ArrayList<>(4);
        out.add(fullSyllable);
        // The length check above guarantees that index 1 exists. A second letter h marks zh/ch/sh,
        // which the first three swaps shorten to z/c/s; any other second letter makes them insert
        // an h.
        char initial = fullSyllable.charAt(0);
        char second = fullSyllable.charAt(1);
        boolean zhLike = second == 'h';

        // 声母互换（一轮，不级联）。互为反操作，从任一端都能召回。
        if ((mask & FUZZY_Z_ZH) != 0 && initial == 'z') {
            out.add(zhLike ? "z" + fullSyllable.substring(2) : "zh" + fullSyllable.substring(1));
        } else if ((mask & FUZZY_C_CH) != 0 && initial == 'c') {
            out.add(zhLike ? "c" + fullSyllable.substring(2) : "ch" + fullSyllable.substring(1));
        } else if ((mask & FUZZY_S_SH) != 0 && initial == 's') {
            out.add(zhLike ? "s" + fullSyllable.substring(2) : "sh" + fullSyllable.substring(1));
        }

        // The l/n, f/h and r/l swaps each test the original initial, not earlier variants, so they
        // never chain. An initial l with both L_N and R_L enabled yields both an n variant and an
        // r variant.
        if ((mask & FUZZY_L_N) != 0) {
            if (initial == 'l') {
                out.add("n" + fullSyllable.substring(1));
            } else if (initial == 'n') {
                out.add("l" + fullSyllable.substring(1));
            }
        }
        if ((mask & FUZZY_F_H) != 0) {
            if (initial == 'f') {
                out.add("h" + fullSyllable.substring(1));
            } else if (initial == 'h') {
                out.add("f" + fullSyllable.substring(1));
            }
        }
        if ((mask & FUZZY_R_L) != 0) {
            if (initial == 'r') {
                out.add("l" + fullSyllable.substring(1));
            } else if (initial == 'l') {
                out.add("r" + fullSyllable.substring(1));
            }
        }

        // 韵母互换：每个音节只按最先匹配的韵尾切换一次；
        // ian/uan 优先于 an，不再叠加 an↔ang。
        LinkedHashSet<String> finalOut = new LinkedHashSet<>();
        // Example: zhang with Z_ZH and AN_ANG gives out = [zhang, zang]; zhang adds zhan, zang
        // adds itself and zan, so the result is [zhan, zang, zan]. Longer endings are tested
        // before their suffixes (iang before ang, ian before an). Each branch continues even when
        // its bit is off, so xian with only AN_ANG yields nothing.
        for (String syllable : out) {
            if (!syllable.equals(fullSyllable)) {
                finalOut.add(syllable);
            }
            if (syllable.endsWith("iang")) {
                if ((mask & FUZZY_IAN_IANG) != 0) {
                    finalOut.add(syllable.substring(0, syllable.length() - 1));
                }
                continue;
            }
            if (syllable.endsWith("ian")) {
                if ((mask & FUZZY_IAN_IANG) != 0) {
                    finalOut.add(syllable + "g");
                }
                continue;
            }
            if (syllable.endsWith("uang")) {
                if ((mask & FUZZY_UAN_UANG) != 0) {
                    finalOut.add(syllable.substring(0, syllable.length() - 1));
                }
                continue;
            }
            if (syllable.endsWith("uan")) {
                if ((mask & FUZZY_UAN_UANG) != 0) {
                    finalOut.add(syllable + "g");
                }
                continue;
            }
            if (syllable.endsWith("ang")) {
                if ((mask & FUZZY_AN_ANG) != 0) {
                    finalOut.add(syllable.substring(0, syllable.length() - 1));
                }
                continue;
            }
            if (syllable.endsWith("an")) {
                if ((mask & FUZZY_AN_ANG) != 0) {
                    finalOut.add(syllable + "g");
                }
                continue;
            }
            if (syllable.endsWith("eng")) {
                if ((mask & FUZZY_EN_ENG) != 0) {
                    finalOut.add(syllable.substring(0, syllable.length() - 1));
                }
                continue;
            }
            if (syllable.endsWith("en")) {
                if ((mask & FUZZY_EN_ENG) != 0) {
                    finalOut.add(syllable + "g");
                }
                continue;
            }
            if (syllable.endsWith("ing")) {
                if ((mask & FUZZY_IN_ING) != 0) {
                    finalOut.add(syllable.substring(0, syllable.length() - 1));
                }
                continue;
            }
            if (syllable.endsWith("in")) {
                if ((mask & FUZZY_IN_ING) != 0) {
                    finalOut.add(syllable + "g");
                }
            }
        }
        // The LinkedHashSet drops duplicates while keeping insertion order; removing the original
        // here keeps it out of the result even if some swap path produced it again.
        finalOut.remove(fullSyllable);
        return new ArrayList<>(finalOut);
    }

    /**
     * 一个字母块 {@code typed} 是否按用户当前启用的模糊音可匹配音节 {@code candidate}。
     * 两者本身或任一方的模糊展开与另一方互为前缀即算匹配。
     */
    static boolean matchesFuzzySingle(String typed, String candidate, int mask) {
        // Returns false for a zero mask even when the strings match plainly, so callers must
        // handle non-fuzzy matching themselves.
        if (mask == 0 || typed == null || candidate == null || typed.isEmpty() || candidate.isEmpty()) {
            return false;
        }
        if (candidate.startsWith(typed) || typed.startsWith(candidate)) {
            return true;
        }

        // A single letter is too short for expandFuzzySyllable, which returns nothing below two
        // letters, so these initial swaps are checked directly here. z, c and s need no case of
        // their own, because z already prefixes zh.
        if (typed.length() == 1) {
            char a = typed.charAt(0);
            char b = candidate.charAt(0);
            if ((mask & FUZZY_L_N) != 0 && ((a == 'l' && b == 'n') || (a == 'n' && b == 'l'))) {
                return true;
            }
            if ((mask & FUZZY_F_H) != 0 && ((a == 'f' && b == 'h') || (a == 'h' && b == 'f'))) {
                return true;
            }
            if ((mask & FUZZY_R_L) != 0 && ((a == 'r' && b == 'l') || (a == 'l' && b == 'r'))) {
                return true;
            }
        }

        // Both directions are tried. Typed zan against zhang with Z_ZH and AN_ANG matches here,
        // because the candidate's variant zang starts with zan.
        for (String variant : expandFuzzySyllable(candidate, mask)) {
            if (variant.startsWith(typed) || typed.startsWith(variant)) {
                return true;
            }
        }
        for (String variant : expandFuzzySyllable(typed, mask)) {
            if (candidate.startsWith(variant) || variant.startsWith(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 一整串字母块 {@code typed} 是否按模糊音**整串**匹配拼音串 {@code pinyin}：把
     * pinyin 按非字母切成若干标准音节，对 typed 做带回溯的分段匹配——每段要么原样、
     * 要么其某个模糊展开是 typed 在当前位置的前缀，且必须恰好用完 typed。
     */
    static boolean matchesFuzzyFull(String typed, String pinyin, int mask) {
        if (mask == 0 || typed == null || pinyin == null || typed.isEmpty() || pinyin.isEmpty()) {
            return false;
        }
        // Splits pinyin into runs of ASCII letters. Anything else, including spaces, apostrophes
        // and non-ASCII letters such as ü, acts as a separator. Each run is lowercased with the
        // root locale and passed through PinyinSpelling.canonical before it is used as a segment.
        int n = pinyin.length();
        ArrayList<String> segments = new ArrayList<>(6);
        int i = 0;
        while (i < n) {
            while (i < n && !isAsciiLetter(pinyin.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < n && isAsciiLetter(pinyin.charAt(i))) {
                i++;
            }
            if (i > start) {
                segments.add(PinyinSpelling.canonical(pinyin.substring(start, i).toLowerCase(Locale.ROOT)));
            }
        }
        if (segments.isEmpty()) {
            return false;
        }
        // Positions run from 0 to typed.length(), hence one extra slot per segment. The table
        // holds one failure flag per (segment, position) pair and is built fresh for each call.
        int stride = typed.length() + 1;
        return matchFuzzySegments(typed, 0, segments, 0, mask, new boolean[segments.size() * stride], stride);
    }

    /**
     * Consumes typed from position using the segments from index on, each segment in full, either
     * as written or as one of its fuzzy variants. Example with segments zhong and guo, Z_ZH set,
     * and typed zongguo: zhong does not fit at 0, but its variant zong does, moving to 4. There
     * guo fits and ends at 7, the full length.
     */
    private static boolean matchFuzzySegments(
            String typed,
            int position,
            List<String> segments,
            int index,
            int mask,
            boolean[] failed,
            int stride
    ) {
        // All segments are used: success only if typed is used up too, so leftover letters fail
        // the match.
        if (index == segments.size()) {
            return position == typed.length();
        }
        // Typed ran out while segments remain. Segments and variants are never empty, so this also
        // keeps position below typed.length() when the key is computed.
        if (position >= typed.length()) {
            return false;
        }
        // 记忆已失败的 (段序号, 位置) 组合，避免重复回溯。
        int key = index * stride + position;
        // Within one call the outcome depends only on index and position, so a pair that failed
        // once fails for every path that reaches it.
        if (failed[key]) {
            return false;
        }
        String segment = segments.get(index);
        if (typed.startsWith(segment, position)
                && matchFuzzySegments(typed, position + segment.length(), segments, index + 1, mask, failed, stride)) {
            return true;
        }
        for (String variant : expandFuzzySyllable(segment, mask)) {
            if (typed.startsWith(variant, position)
                    && matchFuzzySegments(typed, position + variant.length(), segments, index + 1, mask, failed, stride)) {
                return true;
            }
        }
        // Every option from this pair failed; record it so that other backtracking paths skip it.
        failed[key] = true;
        return false;
    }

    private static boolean isAsciiLetter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

}
