/*
 * Turns pinyin syllables into two-key double-pinyin codes under seven named layouts, and answers
 * lookups in both directions. Each layout is a Scheme built once in the static block from the keys
 * for zh, ch and sh, a rule for syllables without an initial, and a table from finals to keys;
 * encode joins a left key with a right key. code and matches go from syllable to code, and matches
 * also accepts the alternate spellings that collectCodes lists. matchSyllables goes from code to
 * syllables through a reverse index for every scheme, built from the caller's syllable set and
 * kept in volatile static fields until a different set object arrives.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DoublePinyinSchemes {
    /**
     * Used whenever a requested name is not registered; normalize relies on the static block
     * adding this key.
     */
    static final String DEFAULT = "xiaohe";
    /**
     * Filled only during class initialisation and only read afterwards; insertion order is kept,
     * so indexing walks schemes in static-block order.
     */
    private static final Map<String, Scheme> SCHEMES = new LinkedHashMap<>();
    /**
     * Compared by identity with !=, so changing a set's contents in place does not trigger a
     * re-index; a new set object is needed.
     */
    private static volatile Set<String> cachedSyllableSet;
    /**
     * Replaced as a whole and never mutated, so a reader sees either the old index or the new one.
     */
    private static volatile Map<String, Map<String, List<String>>> cachedReverseIndex = Collections.emptyMap();

    static {
        // Arguments are the zh, ch and sh keys, the zero-initial rule, then space-separated
        // "key:final,final" groups; in xiaohe "zhuang" takes zh's "v" and uang's "l", giving "vl".
        add("xiaohe", "v", "i", "u", "*", "a:a o:o,uo e:e i:i u:u v:v,ui b:in c:ao d:ai f:en g:eng h:ang j:an k:ing,uai l:iang,uang m:ian n:iao p:ie q:iu r:uan,van s:ong,iong t:ue,ve w:ei x:ia,ua y:un,vn z:ou");
        add("ziranma", "v", "i", "u", "*o", "a:a o:o,uo e:e i:i u:u v:v,ui q:iu w:ia,ua r:uan,van t:ue,ve y:ing,uai p:un,vn s:ong,iong d:iang,uang f:en g:eng h:ang m:ian j:an c:iao k:ao l:ai z:ei x:ie b:ou n:in");
        add("microsoft", "v", "i", "u", "=o", "a:a o:o,uo e:e i:i u:u y:v,uai q:iu w:ia,ua r:er,uan,van t:ue,ve p:un,vn s:ong,iong d:iang,uang f:en g:eng h:ang m:ian j:an c:iao k:ao l:ai z:ei x:ie v:ui b:ou n:in ;:ing");
        add("sogou", "v", "i", "u", "=o", "a:a o:o,uo e:e i:i u:u y:v,uai q:iu w:ia,ua r:er,uan,van t:ue,ve p:un,vn s:ong,iong d:iang,uang f:en g:eng h:ang m:ian j:an c:iao k:ao l:ai z:ei x:ie v:ui b:ou n:in ;:ing");
        add("abc", "a", "e", "v", "o", "a:a o:o,uo e:e i:i u:u v:v q:ei w:ian r:er,iu t:iang,uang y:ing p:uan,van s:ong,iong d:ia,ua f:en g:eng h:ang j:an z:iao k:ao c:in,uai l:ai x:ie b:ou n:un,vn m:ue,ve,ui");
        add("jiajia", "v", "u", "i", "=o", "a:a o:o,uo e:e i:i u:u v:v,ui n:iu b:ia,ua q:er,ing c:uan,van x:ue,ve,uai z:un,vn y:ong,iong h:iang,uang r:en t:eng g:ang j:ian f:an k:iao d:ao s:ai w:ei m:ie p:ou l:in");
        add("gb", "v", "i", "u", "a", "a:a o:o,uo e:e i:i u:u v:v,ui k:ai f:an g:ang c:ao b:ei r:en h:eng l:er,in q:ia,ua d:ian n:iang,uang m:iao t:ie j:ing s:iong,ong y:iu,uai p:ou w:uan,van x:ue,ve z:un,vn");
    }

    /**
     * Rejects null, empty and anything outside a to z, which guarantees that the charAt(0) calls
     * and letter tests below can't fail.
     */
    private static boolean isLowerAscii(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 'a' || c > 'z') return false;
        }
        return true;
    }

    private DoublePinyinSchemes() {
    }

    private static void add(String name, String zh, String ch, String sh, String zero, String finals) {
        SCHEMES.put(name, new Scheme(zh, ch, sh, zero, finals));
    }

    /**
     * Any name not spelled exactly as registered becomes DEFAULT, so every entry point finds a
     * Scheme.
     */
    static String normalize(String scheme) {
        return SCHEMES.containsKey(scheme) ? scheme : DEFAULT;
    }

    /**
     * Returns "" for syllables that are not plain lowercase letters or whose final has no key;
     * callers treat "" as no code.
     */
    static String code(String syllable, String scheme) {
        if (!isLowerAscii(syllable)) return "";
        return SCHEMES.get(normalize(scheme)).encode(syllable, false);
    }

    // A full two-key query must match exactly; a shorter one matches as a prefix.
    private static boolean encodedMatches(String encoded, String query) {
        if (encoded.isEmpty()) return false;
        if (query.length() == 2) return encoded.equals(query);
        return encoded.startsWith(query);
    }

    /**
     * Appends every code a syllable can be typed with in one scheme, skipping empties and repeats;
     * the tests must stay in step with matches, and schemeName and s must name the same scheme
     * because base is looked up by name.
     */
    private static void collectCodes(String syllable, String schemeName, Scheme s, List<String> out) {
        String base = code(syllable, schemeName);
        if (!base.isEmpty()) out.add(base);
        char first = syllable.charAt(0);
        // Schemes whose zero rule ends in "o" also accept the "o"-led form: in ziranma "ang" is
        // "ah" by default and "oh" in full form.
        if ((first == 'a' || first == 'e' || first == 'o') && s.zero.endsWith("o")) {
            String tail = s.encode(syllable, true);
            if (!tail.isEmpty() && !tail.equals(base)) out.add(tail);
        }
        // ju, qu, xu and yu are also typed with v, so in xiaohe "xu" gets "xv" besides "xu".
        if (syllable.length() == 2 && syllable.charAt(1) == 'u'
                && (first == 'j' || first == 'q' || first == 'x' || first == 'y')) {
            String alt = code(first + "v", schemeName);
            if (!alt.isEmpty() && !out.contains(alt)) out.add(alt);
        }
        // Under microsoft only, a final ue or ve also takes the v key after the initial's key:
        // "lue" is "lt" by base and "lv" by this rule.
        if (schemeName.equals("microsoft") && syllable.length() >= 2) {
            char last = syllable.charAt(syllable.length() - 1);
            char prev = syllable.charAt(syllable.length() - 2);
            if (last == 'e' && (prev == 'u' || prev == 'v') && !base.isEmpty()) {
                String alt = base.substring(0, 1) + "v";
                if (!out.contains(alt)) out.add(alt);
            }
        }
    }

    /**
     * Checks the same variants as collectCodes without the index and stops at the first hit; a
     * one-key query matches as a prefix, and a query longer than the code can never match.
     */
    static boolean matches(String syllable, String queryCode, String scheme) {
        if (!isLowerAscii(syllable) || queryCode == null || queryCode.isEmpty()) return false;
        String target = normalize(scheme);
        String base = code(syllable, target);
        if (encodedMatches(base, queryCode)) return true;
        Scheme s = SCHEMES.get(target);
        char first = syllable.charAt(0);
        if ((first == 'a' || first == 'e' || first == 'o') && s.zero.endsWith("o")) {
            if (encodedMatches(s.encode(syllable, true), queryCode)) return true;
        }
        if (syllable.length() == 2 && syllable.charAt(1) == 'u'
                && (first == 'j' || first == 'q' || first == 'x' || first == 'y')) {
            if (encodedMatches(code(first + "v", target), queryCode)) return true;
        }
        if (target.equals("microsoft") && syllable.length() >= 2) {
            char last = syllable.charAt(syllable.length() - 1);
            char prev = syllable.charAt(syllable.length() - 2);
            if (last == 'e' && (prev == 'u' || prev == 'v') && !base.isEmpty()) {
                if (encodedMatches(base.substring(0, 1) + "v", queryCode)) return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty list for null or empty input, otherwise the stored sorted unmodifiable
     * list. Only one syllable set is cached, so alternating between two sets rebuilds every
     * scheme's index on each switch.
     */
    static List<String> matchSyllables(String queryCode, String scheme, Set<String> syllableSet) {
        if (queryCode == null || queryCode.isEmpty() || syllableSet == null || syllableSet.isEmpty()) {
            return Collections.emptyList();
        }
        String key = normalize(scheme);
        // Rebuild the per-scheme code -> syllables index whenever a different syllable set is passed in.
        if (syllableSet != cachedSyllableSet) {
            // Checked again under the lock so a thread that waited sees the set another thread
            // just indexed and skips the rebuild.
            synchronized (DoublePinyinSchemes.class) {
                if (syllableSet != cachedSyllableSet) {
                    Map<String, Map<String, List<String>>> byScheme = new HashMap<>();
                    // One buffer reused for every syllable and cleared before each collectCodes
                    // call.
                    List<String> tmp = new ArrayList<>(4);
                    for (Map.Entry<String, Scheme> entry : SCHEMES.entrySet()) {
                        String schemeName = entry.getKey();
                        Scheme s = entry.getValue();
                        Map<String, Set<String>> accum = new HashMap<>();
                        for (String syllable : syllableSet) {
                            if (!isLowerAscii(syllable)) continue;
                            tmp.clear();
                            collectCodes(syllable, schemeName, s, tmp);
                            for (int i = 0; i < tmp.size(); i++) {
                                String code = tmp.get(i);
                                accum.computeIfAbsent(code, k -> new HashSet<>()).add(syllable);
                                // Each syllable is also filed under its code's first key so a
                                // one-key query is a plain lookup; xiaohe "zhuang" lands under
                                // both "vl" and "v", and the set drops repeats when variants share
                                // a key.
                                accum.computeIfAbsent(code.substring(0, 1), k -> new HashSet<>()).add(syllable);
                            }
                        }
                        Map<String, List<String>> finalized = new HashMap<>(accum.size() * 2);
                        for (Map.Entry<String, Set<String>> e : accum.entrySet()) {
                            List<String> list = new ArrayList<>(e.getValue());
                            // Sorting gives alphabetical results regardless of HashSet iteration
                            // order.
                            Collections.sort(list);
                            finalized.put(e.getKey(), Collections.unmodifiableList(list));
                        }
                        byScheme.put(schemeName, Collections.unmodifiableMap(finalized));
                    }
                    // The index is written before the set, so a reader whose volatile read sees
                    // the new set also sees the index built for it.
                    cachedReverseIndex = Collections.unmodifiableMap(byScheme);
                    cachedSyllableSet = syllableSet;
                }
            }
        }
        Map<String, List<String>> idx = cachedReverseIndex.get(key);
        if (idx == null) return Collections.emptyList();
        // Only full codes and single first keys are stored, so any other query yields the empty
        // list.
        return idx.getOrDefault(queryCode, Collections.emptyList());
    }

    /**
     * Holds one layout: the keys typed for zh, ch and sh, the zero-initial rule, and a table from
     * final to right-hand key.
     */
    private static final class Scheme {
        final String zh;
        final String ch;
        final String sh;
        /**
         * A leading "*" types zero-initial syllables with their own letters, a leading "=" uses
         * the first letter as left key, and any other value is itself the left key; a trailing "o"
         * also allows the "o"-led full form.
         */
        final String zero;
        final Map<String, String> finals;

        Scheme(String zh, String ch, String sh, String zero, String finals) {
            this.zh = zh;
            this.ch = ch;
            this.sh = sh;
            this.zero = zero;
            Map<String, String> map = new HashMap<>();
            // Each group "k:f1,f2" maps every listed final to key k; a final listed twice keeps
            // the later group's key.
            for (String item : finals.split(" ")) {
                String[] parts = item.split(":");
                for (String key : parts[1].split(",")) {
                    map.put(key, parts[0]);
                }
            }
            this.finals = Collections.unmodifiableMap(map);
        }

        /**
         * Returns left key plus right key, or "" when the final has no key; full asks for the
         * "o"-led form of a zero-initial syllable.
         */
        String encode(String syllable, boolean full) {
            boolean vowelStart = syllable.charAt(0) == 'a' || syllable.charAt(0) == 'e' || syllable.charAt(0) == 'o';
            // Zero-initial syllables keep their whole spelling as the final; any other syllable
            // not starting with zh, ch or sh takes its first letter as initial, so y and w act as
            // initials.
            String initial = vowelStart ? "" : syllable.startsWith("zh") ? "zh" : syllable.startsWith("ch") ? "ch" : syllable.startsWith("sh") ? "sh" : syllable.substring(0, 1);
            String finalKey = syllable.substring(initial.length());
            // Schemes marked "*" type zero-initial syllables with their first letter.
            if (vowelStart && zero.startsWith("*") && !full) {
                // "a" becomes "aa", and two-letter syllables such as "ai" are typed as written,
                // without the finals table.
                if (syllable.length() == 1) return syllable + syllable;
                if (syllable.length() == 2) return syllable;
                // Longer ones use the first letter plus the final's key: "ang" in xiaohe is "a" +
                // "h" = "ah".
                String tail = finals.get(finalKey);
                return tail != null ? syllable.substring(0, 1) + tail : "";
            }
            String value = finals.get(finalKey);
            if (value == null) return "";
            // For abc, whose rule is "o", "ai" gives "o" + "l" = "ol"; under microsoft's "=o" it
            // gives "a" + "l" = "al".
            String left = vowelStart
                ? (full ? "o" : (zero.startsWith("=") ? syllable.substring(0, 1) : zero))
                : initial.equals("zh") ? zh : initial.equals("ch") ? ch : initial.equals("sh") ? sh : initial;
            return left + value;
        }
    }

}
