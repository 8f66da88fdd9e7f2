/*
 * Deletes text in the host field through an InputConnection in one of two modes. In count mode it
 * sends DEL key events one at a time until a count, the start of a line or a time limit is
 * reached. In clear mode it selects the whole field, sends a single DEL and then checks until the
 * field reads empty. Each step is a delayed post of the same Runnable on the given Handler, so
 * every step reads the host again before acting. The valid supplier is checked before each step,
 * and finish() stops further steps before reporting true or false to the complete callback.
 */
package com.soldalia.ime;

import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class HostDeleteSession {
    /**
     * Largest number of characters read before the cursor in one step; the line-start search and
     * the wait check only see this window.
     */
    private static final int CHUNK = 8192;
    /**
     * Delay between steps, which gives the host time to apply the previous key event before the
     * next read.
     */
    private static final int STEP_MS = 32;
    /**
     * Time budget for one chunk() run, in uptime milliseconds from its start.
     */
    private static final int LINE_MS = 1600;
    /**
     * Time budget for one clear() run; reaching it while clearing reports false.
     */
    private static final int ALL_MS = 2000;

    private final Handler handler;
    private final InputConnection connection;
    private final BooleanSupplier valid;
    private final Consumer<Boolean> complete;
    /**
     * One shared Runnable instance, so removeCallbacks in cancel() removes every pending step this
     * session posted.
     */
    private final Runnable advance = this::advance;
    private int remaining;
    /**
     * Length of the before-cursor window at which line deletion stops; -1 means there is no line
     * limit.
     */
    private int targetLength = -1;
    /**
     * Window length read just before the last DEL, or -1 before the first one; it is used to tell
     * whether the host has applied that DEL.
     */
    private int previousLength = -1;
    private long deadline;
    private boolean clearing;
    /**
     * Set once the single DEL of a clear has been sent; after that the steps only check for an
     * empty field.
     */
    private boolean sentDelete;
    private boolean cancelled;

    HostDeleteSession(Handler handler, InputConnection connection,
            BooleanSupplier valid, Consumer<Boolean> complete) {
        this.handler = handler;
        this.connection = connection;
        this.valid = valid;
        this.complete = complete;
    }

    /**
     * Stops future steps without calling complete; cancelled is never reset, so advance() returns
     * at once from then on, even after a later chunk() or clear().
     */
    void cancel() {
        cancelled = true;
        handler.removeCallbacks(advance);
    }

    /**
     * Ends the composition first, then selects all text. It uses exact offsets when the extracted
     * text covers the whole field and the host's select-all action otherwise; advance() later
     * confirms that the selection took effect.
     */
    void clear() {
        clearing = true;
        deadline = SystemClock.uptimeMillis() + ALL_MS;
        try {
            connection.finishComposingText();
            ExtractedText snapshot = snapshot();
            if (full(snapshot)) {
                connection.setSelection(0, snapshot.text.length());
            } else {
                connection.performContextMenuAction(android.R.id.selectAll);
            }
            DiagnosticLog.event("delete_all_requested", 0L);
            // The first check runs one step later rather than at once, so the selection request
            // has time to take effect.
            handler.postDelayed(advance, STEP_MS);
        } catch (RuntimeException error) {
            fail(error);
        }
    }

    /**
     * Sends up to `deletions` DELs. With stopAtLineStart, the stop point is the start of the
     * current line instead, and remaining is set to the code points before the cursor back to it,
     * which also ends the loop when the CHUNK window stays full.
     * Example: "ab\ncd" before the cursor gives cursor 4 and newline 2, so targetLength is 3 and
     * "cd" is deleted. For "ab\n" there is no earlier break, so targetLength is 0.
     */
    void chunk(int deletions, boolean stopAtLineStart) {
        remaining = deletions;
        deadline = SystemClock.uptimeMillis() + LINE_MS;
        try {
            if (stopAtLineStart) {
                CharSequence before = connection.getTextBeforeCursor(CHUNK, 0);
                // With no readable text before the cursor, the caller's count is kept and
                // targetLength keeps its value.
                if (before != null && before.length() > 0) {
                    String value = before.toString();
                    // Skip a trailing line break so deletion stops at the start of the previous line.
                    int cursor = value.length();
                    if (value.endsWith("\n")) {
                        cursor -= 2;
                    } else {
                        cursor -= 1;
                    }
                    // A CRLF ending is skipped as one break. Example: "x\nab\r\n" has length 6,
                    // cursor goes to 4 (the '\r') and then to 3, and the newline is found at 1.
                    // That makes targetLength 2 and remaining 4, so "ab\r\n" is deleted.
                    if (cursor >= 0 && value.charAt(cursor) == '\r') {
                        cursor -= 1;
                    }
                    int newline = value.lastIndexOf('\n', cursor);
                    targetLength = newline + 1;
                    // remaining counts code points, so a character outside the BMP counts as one
                    // deletion.
                    remaining = value.codePointCount(targetLength, value.length());
                }
            }
            // The first DEL is sent synchronously; later ones follow through the handler.
            advance();
        } catch (RuntimeException error) {
            fail(error);
        }
    }

    private ExtractedText snapshot() {
        return connection.getExtractedText(new ExtractedTextRequest(), 0);
    }

    /**
     * Extracted text counts as the whole field only when it starts at offset 0 and is not a
     * partial-change report, meaning both partial offsets are negative. Only then are its length
     * and selection offsets used as field positions.
     */
    private static boolean full(ExtractedText value) {
        return value != null && value.text != null && value.startOffset == 0
                && value.partialStartOffset < 0 && value.partialEndOffset < 0;
    }

    /**
     * Runs one step of whichever mode is active, then either reposts itself or ends. An invalid
     * host cancels the run without reporting a result.
     */
    private void advance() {
        if (cancelled) {
            return;
        }
        if (!valid.getAsBoolean()) {
            cancel();
            return;
        }
        try {
            if (clearing) {
                ExtractedText snapshot = snapshot();
                // An empty full snapshot is the success case for a clear, whether or not a DEL was
                // needed.
                if (full(snapshot) && snapshot.text.length() == 0) {
                    finish(true);
                    return;
                }
                // When the host returns no extracted text after the DEL, the field counts as empty
                // only if all three reads succeed and return nothing.
                if (sentDelete && snapshot == null) {
                    CharSequence before = connection.getTextBeforeCursor(1, 0);
                    CharSequence after = connection.getTextAfterCursor(1, 0);
                    CharSequence selected = connection.getSelectedText(0);
                    if (before != null && after != null && selected != null
                            && before.length() == 0 && after.length() == 0 && selected.length() == 0) {
                        finish(true);
                        return;
                    }
                }
                if (SystemClock.uptimeMillis() >= deadline) {
                    finish(false);
                    return;
                }
                // Before the DEL, the code must see the whole field selected. With a full
                // snapshot, the selection offsets must span 0 to the text length. Without one, the
                // selection must be non-empty and both one-character reads around the cursor must
                // be empty. Otherwise a full snapshot gets its selection requested again, and the
                // step repeats until the deadline.
                if (!sentDelete) {
                    CharSequence selected = connection.getSelectedText(0);
                    boolean confirmed = full(snapshot)
                            && Math.min(snapshot.selectionStart, snapshot.selectionEnd) == 0
                            && Math.max(snapshot.selectionStart, snapshot.selectionEnd) == snapshot.text.length();
                    if (!full(snapshot) && selected != null && selected.length() > 0) {
                        CharSequence before = connection.getTextBeforeCursor(1, 0);
                        CharSequence after = connection.getTextAfterCursor(1, 0);
                        confirmed = before != null && after != null
                                && before.length() == 0 && after.length() == 0;
                    }
                    if (confirmed) {
                        DiagnosticLog.event("delete_all_selection_confirmed", 0L);
                        sendDelete();
                        sentDelete = true;
                    } else if (full(snapshot)) {
                        connection.setSelection(0, snapshot.text.length());
                    }
                }
                handler.postDelayed(advance, STEP_MS);
                return;
            }
            // In count mode, using up the count and reaching the deadline both end the run with
            // true.
            if (remaining <= 0 || SystemClock.uptimeMillis() >= deadline) {
                finish(true);
                return;
            }
            CharSequence before = connection.getTextBeforeCursor(CHUNK, 0);
            // A null read means the host gave no text, and the run reports false.
            if (before == null) {
                finish(false);
                return;
            }
            // Wait until the host has applied the previous delete. A read that filled the whole
            // CHUNK window cannot show one character fewer, so past it each step just follows
            // STEP_MS after the last.
            if (previousLength >= 0 && previousLength < CHUNK && before.length() >= previousLength) {
                handler.postDelayed(advance, STEP_MS);
                return;
            }
            // Stops once the window is empty or has shrunk to the line start. Example: with
            // targetLength 3 and "ab\nc" before the cursor (length 4), one more DEL is sent. The
            // next read is "ab\n" with length 3, which ends the run.
            if (before.length() == 0 || (targetLength >= 0 && before.length() <= targetLength)) {
                finish(true);
                return;
            }
            // Recorded before sending, so the next step can compare its read against it.
            previousLength = before.length();
            sendDelete();
            remaining -= 1;
            handler.postDelayed(advance, STEP_MS);
        } catch (RuntimeException error) {
            fail(error);
        }
    }

    private void sendDelete() {
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    private void fail(RuntimeException error) {
        DiagnosticLog.error("host_delete_error", error);
        finish(false);
    }

    /**
     * Cancels first so that no posted step runs after the result is reported.
     */
    private void finish(boolean verified) {
        cancel();
        if (clearing) {
            DiagnosticLog.event(verified ? "delete_all_verified" : "delete_all_unverified", 0L);
        }
        complete.accept(verified);
    }
}
