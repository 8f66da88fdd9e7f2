/*
 * Declares the AI correction and prediction entry points the input method calls, but every call
 * here is inert. The async methods return without invoking their callbacks, and the cached lookups
 * return null. shouldRequestCorrection always answers false, and each merge method hands back the
 * local list it was given unchanged.
 */
package com.soldalia.ime;

import java.util.List;
import java.util.function.Consumer;

final class AiInputAssist {
    void correctAsync(String input, String context, String app, String ime, Consumer<List<String>> onResult) {}

    List<String> getCachedCorrect(String input, String context, String app) { return null; }

    void cancelPending() {}

    void shutdown() {}

    void predictAsync(String text, String context, String app, Consumer<List<String>> onResult) {}

    List<String> getCachedPredict(String input, String context) { return null; }

    static boolean shouldRequestCorrection(List<PinyinEngine.Candidate> local, String key_buffer, boolean is_online) { return false; }

    static List<PinyinEngine.Candidate> mergePredictions(List<PinyinEngine.Candidate> local, List<String> predictions) { return local; }

    static List<PinyinEngine.Candidate> mergeCorrections(List<PinyinEngine.Candidate> local, List<String> corrections, String input, String context, ModelCandidateRanker.Scorer scorer) { return local; }
    static List<String> mergeEnglishWords(List<String> local, List<String> model, String input) { return local; }
}
