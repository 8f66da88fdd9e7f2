package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.SurroundingText;

/** Resolves Space multi-tap from the original arm and the current Editor state. */
final class SpaceTapSequence {
    /**
     * These fields describe the editor after the last successful tap; a new tap continues only
     * while the editor still matches them.
     */
    private InputConnection owner;
    private int count;
    private int cursor = -1;
    private long time;
    private String token = "";

    void reset() {
        owner = null;
        count = 0;
        cursor = -1;
        time = 0;
        token = "";
    }

    /**
     * Reads only as much text before the cursor as the expected token needs;
     * the platform requires a nonzero length.
     */
    private PunctuationEditor.Snapshot snapshot(
        InputConnection input, int fallbackStart, int fallbackEnd, String expected
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SurroundingText st = input.getSurroundingText(
                Math.max(1, expected.length()), 0, 0
            );
            CharSequence beforeCursor;
            // Falls back to PunctuationEditor.snapshot when the result is missing or its selection
            // lies outside the returned text.
            if (st != null && st.getText() != null && st.getOffset() >= 0
                && st.getSelectionStart() >= 0
                && st.getSelectionStart() <= st.getText().length()
            ) {
                int local = st.getSelectionStart();
                beforeCursor = st.getText().subSequence(
                    Math.max(0, local - expected.length()), local
                );
                // The absolute cursor is offset plus the local selection start.
                return new PunctuationEditor.Snapshot(
                    st.getOffset() + local,
                    local == st.getSelectionEnd(), beforeCursor
                );
            }
        }
        return PunctuationEditor.snapshot(input, fallbackStart, fallbackEnd, expected);
    }

    /**
     * A tap continues the sequence only on the same connection, within the
     * double-tap timeout, with a collapsed selection right after the last
     * inserted delimiter; otherwise a fresh sequence starts.
     */
    boolean tap(
        Context context, InputConnection input,
        int selectionStart, int selectionEnd,
        boolean halfWidth, Runnable space
    ) {
        if (input == null) {
            reset();
            return false;
        }
        long now = SystemClock.uptimeMillis();
        PunctuationEditor.Snapshot before = snapshot(
            input, selectionStart, selectionEnd, token
        );
        // Only subsequent taps inside one three-tap sequence may revise. The
        // start of the next sequence must remain an ordinary insertion even if
        // it lands within the platform double-tap interval of a finished one.
        boolean contiguous = this.owner == input && this.count > 0
            && this.count < 3
            && (now - this.time) <= ViewConfiguration.getDoubleTapTimeout()
            && before.collapsed
            && before.cursor == cursor && before.before != null
            && token.contentEquals(before.before);
        // Taps count 1, 2, 3; a further tap within the timeout restarts at 1 because count < 3
        // fails.
        int next = contiguous ? count + 1 : 1;
        SharedPreferences preferences =
            context.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        String mappedAction = "none";
        if (next == 2) {
            mappedAction = FunctionKeyActions.value(preferences, "space.double");
        } else if (next == 3) {
            mappedAction = FunctionKeyActions.value(preferences, "space.triple");
        }

        String repeat = null;
        if (mappedAction.equals("comma")) {
            repeat = halfWidth ? "," : "，";
        } else if (mappedAction.equals("period")) {
            repeat = halfWidth ? "." : "。";
        }
        // A live sequence is capped at three taps, so no fourth action exists.
        String delimiter;
        // Replaces the previous delimiter, token.length characters, with the mapped punctuation.
        // With no mapping, another space is appended, so the token grows from " " to two spaces.
        if (contiguous && repeat != null) {
            if (!PunctuationEditor.apply(input, new QuickPunctuation.Edit(
                repeat, token.length()
            ), token)) {
                reset();
                // The tap is still reported handled; only the sequence state is dropped.
                return true;
            }
            delimiter = repeat;
        } else {
            space.run();
            delimiter = contiguous ? token + " " : " ";
        }
        PunctuationEditor.Snapshot after = snapshot(
            input, selectionStart, selectionEnd, delimiter
        );
        // State is kept only if the text now ends with exactly the delimiter at a collapsed
        // cursor, so an editor that rewrote the text breaks the sequence.
        if (!before.collapsed || !after.collapsed || after.before == null
            || !delimiter.contentEquals(after.before)
        ) {
            reset();
            return true;
        }
        owner = input;
        count = next;
        cursor = after.cursor;
        time = now;
        token = delimiter;
        return true;
    }
}
