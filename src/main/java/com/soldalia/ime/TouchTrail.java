/*
 * Keeps one tap-position string per letter of the composition. It resyncs to the given composition
 * text whenever typed or deleted finds its record out of step, padding the resynced letters with
 * empty taps. encode lists the taps for the prefix that still matches, and format builds a tap
 * string from a touch point. The public methods share one lock.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.List;

/** Memory of the taps that produced the letters of the current composition. */
final class TouchTrail {
    private final StringBuilder letters = new StringBuilder();
    private final List<String> taps = new ArrayList<>();

    synchronized void typed(String before, char letter, String tap) {
        // Something else changed the composition, so the earlier taps are unknown.
        if (!letters.toString().equals(before)) reset(before);
        letters.append(letter);
        taps.add(tap == null ? "" : tap);
    }

    synchronized void deleted(String before) {
        if (letters.length() > 0 && letters.toString().equals(before)) {
            letters.setLength(letters.length() - 1);
            taps.remove(taps.size() - 1);
        } else {
            reset(before.isEmpty() ? "" : before.substring(0, before.length() - 1));
        }
    }

    synchronized void clear() {
        letters.setLength(0);
        taps.clear();
    }

    /** Encodes the recorded taps for the prefix shared with the given composition. */
    synchronized String encode(String rawComposition) {
        if (rawComposition == null || rawComposition.isEmpty()) return "";
        int shared = 0;
        while (shared < rawComposition.length() && shared < letters.length()
                && rawComposition.charAt(shared) == letters.charAt(shared)) shared++;
        StringBuilder encoded = new StringBuilder();
        boolean any = false;
        for (int i = 0; i < rawComposition.length(); i++) {
            if (i > 0) encoded.append(';');
            // One field per character, empty past the shared prefix. For example, letters "ab"
            // with taps "10,-5" and "" against "abc" give "10,-5;;".
            if (i >= shared || taps.get(i).isEmpty()) continue;
            encoded.append(taps.get(i));
            any = true;
        }
        return any ? encoded.toString() : "";
    }

    static String format(float x, float y, float width, float height) {
        // Also rejects NaN sizes.
        if (!(width > 0 && height > 0)) return null;
        // Percent offset from the key's center; for example, x 75 of width 100 gives 25, clamped
        // to ±150.
        int nx = Math.round(((x / width) - 0.5f) * 100f);
        int ny = Math.round(((y / height) - 0.5f) * 100f);
        return clamp(nx) + "," + clamp(ny);
    }

    private static int clamp(int value) {
        return Math.max(-150, Math.min(150, value));
    }

    private void reset(String composition) {
        letters.setLength(0);
        taps.clear();
        letters.append(composition);
        for (int i = 0; i < composition.length(); i++) taps.add("");
    }

}
