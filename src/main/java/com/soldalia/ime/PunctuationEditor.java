/*
 * Applies a punctuation Edit to the host editor through an InputConnection, either inserting a
 * symbol or replacing the symbol just before the cursor. snapshot reads the cursor position,
 * whether the selection is collapsed and the text just before the cursor. apply rejects a
 * replacement unless that text still equals expectedOldText. On API 34+ a replacement is one
 * replaceText call. Other replacements use deleteSurroundingText followed by commitText, with the
 * old text put back if the commit fails. When SymbolData.isPair accepts the inserted text, the
 * cursor is moved back inside it. verify only logs what the editor currently shows.
 */
package com.soldalia.ime;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.SurroundingText;

final class PunctuationEditor {
  /**
   * Editor state read by snapshot. cursor is -1 whenever collapsed is false. before holds up to
   * expectedOldText.length() characters ending at the cursor and may be null.
   */
  static final class Snapshot {
    final int cursor;
    final boolean collapsed;
    final CharSequence before;

    Snapshot(int cursor, boolean collapsed, CharSequence before) {
      this.cursor = cursor;
      this.collapsed = collapsed;
      this.before = before;
    }
  }

  // Reads the cursor and the text before it. On Android 12+ getSurroundingText
  // is used only when it agrees with getTextBeforeCursor; otherwise the
  // snapshot reports no cursor.
  static Snapshot snapshot(
      InputConnection ic, int fallbackStart, int fallbackEnd,
      String expectedOldText) {
    String old = expectedOldText;
    ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
    int start = fallbackStart;
    int end = fallbackEnd;
    if (extracted != null && extracted.startOffset >= 0
        && extracted.selectionStart >= 0 && extracted.selectionEnd >= 0) {
      // ExtractedText selection offsets are relative to startOffset, so they are made absolute
      // here: startOffset 100 and selectionStart 5 give 105.
      start = extracted.startOffset + extracted.selectionStart;
      end = extracted.startOffset + extracted.selectionEnd;
    }
    // An empty expected text skips the read, so before becomes "" and the surrounding-text
    // mismatch check below can never reject the snapshot.
    CharSequence before = old.isEmpty() ? "" : ic.getTextBeforeCursor(old.length(), 0);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Asks for at least one character before the cursor even when old is empty, and none after
      // it.
      SurroundingText surrounding = ic.getSurroundingText(Math.max(1, old.length()), 0, 0);
      if (surrounding != null && surrounding.getOffset() >= 0
          && surrounding.getText() != null
          && surrounding.getSelectionStart() >= 0
          && surrounding.getSelectionEnd() >= 0
          && surrounding.getSelectionStart() <= surrounding.getText().length()
          && surrounding.getSelectionEnd() <= surrounding.getText().length()) {
        int localCursor = surrounding.getSelectionStart();
        // Clamped at 0 for a cursor near the start of the text: with old length 2 and localCursor
        // 1, localStart is 0 and localBefore holds one character.
        int localStart = Math.max(0, localCursor - old.length());
        CharSequence localBefore = surrounding.getText()
            .subSequence(localStart, localCursor);
        // Trust the surrounding snapshot only when its text before the cursor
        // matches what getTextBeforeCursor returned.
        if (before != null && before.length() > 0 && !before.toString().contentEquals(localBefore)) {
          // A cursor of -1 makes collapsed false below, so callers treat the position as unknown.
          start = -1;
          end = -1;
        } else {
          // SurroundingText selection is relative to its own text; adding getOffset gives the
          // absolute editor position.
          start = localCursor + surrounding.getOffset();
          end = surrounding.getSelectionEnd() + surrounding.getOffset();
          if (before == null || before.length() == 0) {
            before = localBefore;
          }
        }
      }
    }
    CharSequence selected = ic.getSelectedText(0);
    // Collapsed needs a known, zero-width range and no selected text reported by the editor.
    boolean collapsed = start >= 0 && start == end
        && (selected == null || selected.length() == 0);
    return new Snapshot(collapsed ? start : -1, collapsed, before);
  }

  static boolean apply(
      InputConnection ic, QuickPunctuation.Edit edit, String expectedOldText) {
    if (edit.text.isEmpty()) {
      return false;
    }
    long operation = SystemClock.uptimeMillis();
    // Only pure inserts are batched; the finally block ends the batch on every return path,
    // including the early false returns.
    boolean ordinaryInsert = edit.deleteLength == 0;
    if (ordinaryInsert) {
      ic.beginBatchEdit();
    }
    try {
      // A fresh snapshot must show a collapsed cursor with at least deleteLength characters before
      // it, deleteLength equal to the expected text's length, and exactly that text before the
      // cursor. Otherwise nothing is changed. With cursor 10 and deleteLength 1, replaceText swaps
      // the range from 9 to 10.
      if (edit.deleteLength > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        Snapshot operationSnapshot =
            snapshot(ic, -1, -1, expectedOldText);
        if (!operationSnapshot.collapsed || operationSnapshot.cursor < edit.deleteLength
            || expectedOldText.isEmpty() || edit.deleteLength != expectedOldText.length()
            || operationSnapshot.before == null
            || !expectedOldText.contentEquals(operationSnapshot.before)) {
          return false;
        }
        boolean ok = ic.replaceText(operationSnapshot.cursor - edit.deleteLength, operationSnapshot.cursor, edit.text, 1, null);
        if (ok && SymbolData.isPair(edit.text)) {
          // Puts the cursor one character past the start of the inserted text: cursor 10 and
          // deleteLength 1 give 10.
          ic.setSelection(
              operationSnapshot.cursor - edit.deleteLength + 1,
              operationSnapshot.cursor - edit.deleteLength + 1);
        }
        return ok;
      }
      if (edit.deleteLength > 0) {
        // Without replaceText, the characters before the cursor must still match the expected old
        // text before anything is deleted.
        CharSequence current = ic.getTextBeforeCursor(edit.deleteLength, 0);
        if (current == null || !expectedOldText.contentEquals(current)) {
          return false;
        }
      }
      // A failed delete returns before any text is committed, so the editor keeps the old symbol.
      if (edit.deleteLength != 0 && !ic.deleteSurroundingText(edit.deleteLength, 0)) {
        return false;
      }
      boolean ok = ic.commitText(edit.text, 1);
      if (!ok && edit.deleteLength > 0) {
        // Restore the deleted text when the commit failed.
        ic.commitText(expectedOldText, 1);
      }
      if (ok && SymbolData.isPair(edit.text)) {
        // Place the cursor inside the pair using a fresh editor snapshot, or
        // fall back to a left-arrow key event when no cursor data is available.
        Snapshot after = snapshot(ic, -1, -1, edit.text);
        if (after.collapsed && after.cursor > 0
            && edit.text.contentEquals(after.before)) {
          ic.setSelection(after.cursor - 1, after.cursor - 1);
        } else {
          // A left-arrow press and release moves the cursor one position without needing its
          // absolute offset.
          ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
          ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        }
      }
      return ok;
    } finally {
      if (ordinaryInsert) {
        ic.endBatchEdit();
      }
    }
  }

  private static void verifyLater(
      final InputConnection ic, final long operation,
      final QuickPunctuation.Edit edit, final String expectedOldText) {
    verify(ic, operation, "after100ms", edit.text, expectedOldText);
  }

  /**
   * Logs whether the text before the cursor ends with the expected or the old text. It reads as
   * many characters as the longer of the two. Editor exceptions are caught and reduced to their
   * class name.
   */
  private static void verify(
      InputConnection ic, long operation, String phase, String expected, String old) {
    try {
      CharSequence before = ic.getTextBeforeCursor(Math.max(expected.length(), old.length()), 0);
      ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
      boolean expectedSeen = before != null && before.toString().endsWith(expected);
      boolean oldSeen = !old.isEmpty() && before != null && before.toString().endsWith(old);
      Log.d("PunctuationEditor",
          "verify operation=" + operation + " phase=" + phase
              + " beforeAvailable=" + (before != null)
              + " beforeLength=" + (before == null ? -1 : before.length())
              + " targetMatch=" + expectedSeen
              + " oldMatch=" + oldSeen
              + " extractedStart=" + (extracted == null ? -1 : extracted.selectionStart)
              + " extractedEnd=" + (extracted == null ? -1 : extracted.selectionEnd));
    } catch (RuntimeException e) {
      Log.d("PunctuationEditor",
          "verify operation=" + operation + " phase=" + phase
              + " unavailable=" + e.getClass().getSimpleName());
    }
  }
}
