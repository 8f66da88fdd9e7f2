/*
 * Suggests up to three next words for the last English word before the cursor. previousWord pulls
 * that word out of the text, and remember counts each word the user types after it, keyed
 * "previous\tnext". suggestions lists learned pairs seen at least twice, then fills the rest from
 * a two-word context table, a one-word table or a fixed fallback. restore and serialize move the
 * counts in and out as text lines. The count map is per-instance state that both remember and
 * restore cap at 2000 entries.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lightweight English next-word predictions. User counts come first for the
 * currently typed word; the static tables fill the remaining slots.
 */
final class EnglishNextWords {
    /**
     * Captures the last word of the text when it starts the text or follows whitespace, and only
     * spaces or tabs come after it. A trailing newline or punctuation gives no match, so "Thank
     * you " yields "you" while "you," yields nothing. A curly or straight apostrophe may join two
     * letter runs.
     */
    private static final Pattern LAST = Pattern.compile("(?:\\A|[ \\t\\r\\n])([A-Za-z]{1,32}(?:['’][A-Za-z]{1,32})?)[ \\t]*\\z");
    /**
     * Checked after normalizing, so only lowercase letters with a straight apostrophe pass; this
     * also keeps the tab and newline used by serialize out of stored keys.
     */
    private static final Pattern WORD = Pattern.compile("[a-z]{1,32}(?:'[a-z]{1,32})?");
    private static final Pattern WHITESPACE = Pattern.compile("[ \\t\\r\\n]+");
    /**
     * One-word table mapping a previous word to its three suggestions, filled by the puts below
     * and then the seed string.
     */
    private static final Map<String, List<String>> DEFAULTS = new LinkedHashMap<>();
    /**
     * Two-word table keyed "context previous", consulted before DEFAULTS.
     */
    private static final Map<String, List<String>> CONTEXT = new LinkedHashMap<>();

    static {
        DEFAULTS.put("you", Arrays.asList("are", "can", "know"));
        DEFAULTS.put("i", Arrays.asList("am", "do", "have"));
        DEFAULTS.put("we", Arrays.asList("are", "can", "have"));
        DEFAULTS.put("they", Arrays.asList("are", "have", "can"));
        DEFAULTS.put("he", Arrays.asList("is", "has", "can"));
        DEFAULTS.put("she", Arrays.asList("is", "has", "can"));
        DEFAULTS.put("it", Arrays.asList("is", "was", "can"));
        DEFAULTS.put("thank", Arrays.asList("you", "them", "everyone"));
        DEFAULTS.put("how", Arrays.asList("are", "do", "can"));
        DEFAULTS.put("good", Arrays.asList("morning", "night", "luck"));
        DEFAULTS.put("please", Arrays.asList("let", "send", "help"));
        // Each entry: a word followed by its three suggested next words.
        final String[] seed = ("are ready going doing|am happy going ready|is a the not|was a really very|were going very at|can you help do|could you please help|would you like be|should be have we|will be have do|do you not it|does it not that|did you not it|don't know think have|doesn't matter mean work|didn't know have see|can't wait do find|won't be work have|have a to been|has a been to|had a been to|know that you how|think about it that|believe you it that|understand the that you|want to a some|need to a help|like to the it|love you to the|hope you to that|let me us it|help you me with|send me the it|get the a it|got it a the|make sure a it|take care a the|give me you it|tell me us you|ask you for me|see you the it|look at for forward|find the a out|come to back with|go to ahead home|going to home out|doing well a the|been a working here|being a so very|to the be you|a good new great|an email update idea|the best new same|this is time one|that is you was|these are things days|those are who things|my friend work phone|your help time message|our next first team|their work time own|its own first new|me know a the|us know a the|them know to a|everyone is can has|someone is who can|something to new else|anything else to you|what is do you|when you are is|where is are do|why not do are|which one is do|who is are can|how are do can|about the it you|with you the a|for the you a|from the a my|of the course a|in the a my|on the a time|at the a home|by the tomorrow then|as soon a well|if you it we|because of it you|and I the you|but I you it|or a the you|not sure a the|no problem worries one|yes please I it|thanks for again a|sorry for about I|hello there how everyone|hi there how everyone|morning everyone how to|night and everyone to|luck with to tomorrow|great idea to work|nice to work and|happy to with about|ready to for and|sure that to I|very good much nice|really good want like|so much that happy|too much late many|much appreciated better more|more time than about|some time of more|any time questions other|all the of right|time to for is|day is to off|today is and at|tomorrow morning at is|now I is that|later today this on|soon as I and|back to home in|home and now at|out of the to|up to the and|down to the and|off the to and|here is are you|there is are you|well and done I|work on with for|working on with from|meeting at with tomorrow|message me to and|email me to and|phone number is and|number is of for|friend is and of|first time thing one|next week time step|week is and at|new one version message|best way wishes to|same time as thing|good morning night luck|forward to with and|care of and about|please let send help|thank you them everyone"
                .replace('|', ' ')).split(" ");
        // The seed splits into groups of four tokens, e.g. "are ready going doing" maps "are" to
        // ready, going, doing. putIfAbsent leaves the entries put above unchanged when a word
        // repeats.
        int index = 0;
        while (index < seed.length) {
            DEFAULTS.putIfAbsent(seed[index], Arrays.asList(seed[index + 1], seed[index + 2], seed[index + 3]));
            index += 4;
        }
        // Each entry: two context words followed by three suggested next words.
        final String[] context = ("how are|you things we|you are|welcome right ready|we are|going ready here|they are|here ready going|i am|going happy ready|i have|a been to|you have|a to been|i do|not have know|do you|want have know|can you|help please send|could you|please help send|would you|like mind please|thank you|for so very|thanks for|your the helping|you for|your the helping|for your|help time message|your help|with and today|i don't|know think have|don't know|how what if|know how|to much you|i want|to a some|want to|know see go|need to|be know go|going to|be the work|like to|know see meet|happy to|help see hear|ready to|go start help|let me|know see help|me know|if when what|know if|you it we|if you|have need want|to help|you with me|help you|with find get|with the|new next first|the new|version message one|look forward|to the a|forward to|seeing your the|to seeing|you the it|see you|soon tomorrow later|as soon|as you I|soon as|possible you I|as possible|and please today"
                .replace('|', ' ')).split(" ");
        // Groups of five tokens: two context words, then three suggestions. For example, "thank
        // you|for so very" keys "thank you" to for, so, very.
        index = 0;
        while (index < context.length) {
            CONTEXT.put(context[index] + " " + context[index + 1],
                    Arrays.asList(context[index + 2], context[index + 3], context[index + 4]));
            index += 5;
        }
    }

    /**
     * Learned pair counts keyed "previous\tnext"; insertion order doubles as eviction order,
     * oldest first.
     */
    private final LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();

    /**
     * Returns "" for null text, text over 256 chars or no match, so callers treat an empty result
     * as "no previous word".
     */
    static String previousWord(CharSequence text) {
        if (text == null || text.length() > 256) return "";
        final Matcher m = LAST.matcher(text);
        return m.find() ? normalize(m.group(1)) : "";
    }

    /**
     * Returns false without recording when the text has no previous word or the typed word is not
     * a plain word after normalizing.
     */
    boolean remember(CharSequence before, String word) {
        final String previous = previousWord(before);
        final String next = normalize(word);
        if (!WORD.matcher(previous).matches() || !WORD.matcher(next).matches()) return false;
        final String key = previous + "\t" + next;
        final int count = counts.getOrDefault(key, 0);
        // Removing before the put moves the key to the end of the insertion order, so the pair
        // touched longest ago is evicted first; counts stop at 10000.
        counts.remove(key);
        counts.put(key, Math.min(10000, count + 1));
        while (counts.size() > 2000) counts.remove(counts.keySet().iterator().next());
        return true;
    }

    /**
     * Unlike remember, a plain put keeps an existing key's position and replaces its count instead
     * of adding. Zero or negative counts and non-words are dropped, and entries beyond 2000 are
     * evicted from the front.
     */
    void restore(String previous, String next, int count) {
        final String key = normalize(previous);
        final String value = normalize(next);
        if (count <= 0 || !WORD.matcher(key).matches() || !WORD.matcher(value).matches()) return;
        counts.put(key + "\t" + value, Math.min(10000, count));
        while (counts.size() > 2000) counts.remove(counts.keySet().iterator().next());
    }

    /**
     * Returns an empty list when no previous word is found; otherwise the list is filled to three.
     */
    List<String> suggestions(CharSequence before, boolean localLearningAllowed) {
        final String previous = previousWord(before);
        if (previous.isEmpty()) return Collections.emptyList();
        final List<String> out = new ArrayList<>(3);
        // Only pairs seen at least twice count, sorted by count descending and then
        // alphabetically. With "you\tare"=5 and "you\tcan"=2, this gives "are" then "can", each
        // taken as the key text after the tab.
        if (localLearningAllowed && !counts.isEmpty()) {
            final String key = previous + "\t";
            final List<Map.Entry<String, Integer>> learned = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                if (entry.getValue() >= 2 && entry.getKey().startsWith(key)) learned.add(entry);
            }
            if (!learned.isEmpty()) {
                learned.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()));
                for (int i = 0; i < learned.size() && out.size() < 3; i++) {
                    out.add(learned.get(i).getKey().substring(key.length()));
                }
            }
        }
        // Finds the second-to-last word: the text is lowercased, whitespace runs become single
        // spaces and the result is trimmed, then previousWord runs on what precedes the last
        // space. "Thank you " gives "thank you", cut 5, context "thank", so CONTEXT "thank you"
        // supplies for, so, very. With one word, cut is -1 and the context "" matches no CONTEXT
        // key.
        String context = "";
        if (before != null) {
            final String normalized = WHITESPACE.matcher(normalize(before.toString())).replaceAll(" ").trim();
            final int cut = normalized.lastIndexOf(' ');
            context = cut >= 0 ? previousWord(normalized.substring(0, cut)) : "";
        }
        // Table words already in the list are skipped, so learned entries are never duplicated.
        // Since each table list holds three distinct words, the list always reaches three.
        for (String value : CONTEXT.getOrDefault(context + " " + previous, DEFAULTS.getOrDefault(previous,
                Arrays.asList("and", "is", "to")))) {
            if (out.size() == 3) break;
            if (!out.contains(value)) out.add(value);
        }
        return Collections.unmodifiableList(out);
    }

    String serialize() {
        final StringBuilder builder = new StringBuilder();
        counts.forEach((key, value) -> builder.append("@englishNext\t")
                .append(key).append('\t').append(value).append('\n'));
        return builder.toString();
    }

    /**
     * Lowercases with the root locale so results don't depend on the device language. The curly
     * apostrophe becomes a straight one so both spellings share a key.
     */
    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replace('’', '\'');
    }
}
