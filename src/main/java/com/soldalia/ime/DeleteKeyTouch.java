/*
 * Handles touches on a delete key. A press posts a hold runnable that keeps calling holdAction
 * with a growing count until it returns false or the press ends. Moving past a 24 dp threshold in
 * any direction stops the repeat, and a mostly vertical move of that size runs upSwipe or
 * downSwipe once per press. Releasing the tracked finger with no movement, swipe or hold firing
 * performs a click. cancel() clears the press on a new press, on cancel events and on detach;
 * clearEditor is a separate static helper that empties the editor through an InputConnection.
 */
package com.soldalia.ime;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.util.function.IntPredicate;

/**
 * Delete-key touch handling. A hold repeats the hold action, a vertical swipe runs the up or down
 * action, and a plain tap clicks the view.
 */
final class DeleteKeyTouch implements View.OnTouchListener, View.OnAttachStateChangeListener {
  /**
   * One main-thread handler shared by every instance; removeCallbacks(hold) removes only this
   * instance's runnable.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private final IntPredicate holdAction;
  private final Runnable upSwipe;
  private final Runnable downSwipe;
  private final float threshold;
  private int activePointerId = MotionEvent.INVALID_POINTER_ID;
  private View pressedView;
  private float x, y;
  /**
   * moved: the finger passed the threshold; consumed: a swipe action ran; held: the hold runnable
   * fired. Any of them turns a release into a non-tap.
   */
  private boolean consumed, moved, held;
  private int holdStep;
  private long holdStarted;
  private final Runnable hold =
      new Runnable() {
        @Override
        public void run() {
          // The press may have ended or turned into a move after this run was posted.
          if (pressedView == null || moved || consumed) return;
          held = true;
          long now = SystemClock.uptimeMillis();
          if (holdStep == 0) {
            DiagnosticLog.event("delete_hold_started", 0L);
            holdStarted = now;
          }
          // The first run passes 0; later runs pass the elapsed hold time in 120 ms steps, at
          // least 1. Example: 600 ms after the first run, 600 / 120 = 5.
          int count =
              holdStep == 0
                  ? 0
                  : Math.max(1, legacyStep(now - holdStarted));
          ++holdStep;
          // State is checked again after the action, since the action may have ended the press; a
          // false result stops the repeat.
          if (!holdAction.test(count)
              || pressedView == null
              || moved
              || consumed) {
            return;
          }
          // holdStep has already been incremented, so after the first run the delay is
          // repeatInterval(1) = 100 ms.
          MAIN.postDelayed(this, repeatInterval(holdStep));
        }
      };

  DeleteKeyTouch(
      View view, IntPredicate holdAction, Runnable upSwipe, Runnable downSwipe) {
    this.holdAction = holdAction;
    this.upSwipe = upSwipe;
    this.downSwipe = downSwipe;
    // 24 dp in pixels, used both to detect movement and to recognise a swipe.
    threshold = view.getResources().getDisplayMetrics().density * 24f;
    view.addOnAttachStateChangeListener(this);
  }

  static int legacyStep(long heldMs) {
    return (int) (heldMs / 120L);
  }

  @Override
  public boolean onTouch(View target, MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Clear any state stranded by a cancelled pointer before accepting the new finger.
        cancel();
        activePointerId = event.getPointerId(0);
        pressedView = target;
        consumed = moved = held = false;
        holdStep = 0;
        x = pointerRawX(event, 0);
        y = pointerRawY(event, 0);
        target.setPressed(true);
        MAIN.postDelayed(hold, OneHandGesture.holdDelay(event));
        return true;
      case MotionEvent.ACTION_MOVE:
        // Events arriving on a view other than the pressed one are consumed but ignored.
        if (pressedView != target) return true;
        trackMovement(target, event);
        return true;
      case MotionEvent.ACTION_POINTER_UP:
        // A secondary finger lifting is ignored; only the pointer recorded on ACTION_DOWN ends the
        // press.
        if (pressedView != target || event.getPointerId(event.getActionIndex()) != activePointerId) {
          return true;
        }
        // Lifting the tracked pointer ends the press like ACTION_UP.
      case MotionEvent.ACTION_UP:
        if (pressedView != target) return true;
        // A final movement check lets a quick swipe that first crosses the threshold in the
        // release event still count.
        trackMovement(target, event);
        boolean tap = !moved && !consumed && !held;
        // Cancelling before performClick clears the pressed state and any pending hold first.
        cancel();
        if (tap) target.performClick();
        return true;
      case MotionEvent.ACTION_CANCEL:
        cancel();
        return true;
      default:
        return true;
    }
  }

  /** Raw screen coordinates, so tracking is unaffected by the key view moving. */
  private static float pointerRawX(MotionEvent event, int pointer) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return event.getRawX(pointer);
    // Before API 29 getRawX has no pointer argument, so the raw-minus-local offset of the primary
    // pointer is added to this pointer's local X.
    return event.getX(pointer) + (event.getRawX() - event.getX());
  }

  private static float pointerRawY(MotionEvent event, int pointer) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return event.getRawY(pointer);
    return event.getY(pointer) + (event.getRawY() - event.getY());
  }

  private void trackMovement(View target, MotionEvent event) {
    // With no tracked pointer the first index is used; a tracked pointer missing from this event
    // is skipped.
    int pointer =
        activePointerId == MotionEvent.INVALID_POINTER_ID
            ? 0
            : event.findPointerIndex(activePointerId);
    if (pointer < 0) return;
    float dx = pointerRawX(event, pointer) - x;
    float dy = pointerRawY(event, pointer) - y;
    if (Math.abs(dx) >= threshold || Math.abs(dy) >= threshold) {
      moved = true;
      held = false;
      MAIN.removeCallbacks(hold);
    }
    // Upward is negative dy because screen y grows downwards. Example with a 24 px threshold: dx =
    // 10, dy = -30 runs upSwipe; dx = 40, dy = -30 only marks moved. consumed limits this to one
    // swipe per press.
    if (!consumed && Math.abs(dy) >= threshold && Math.abs(dy) > Math.abs(dx)) {
      consumed = true;
      target.setPressed(false);
      DiagnosticLog.event(dy < 0f ? "delete_swipe_up" : "delete_swipe_down", 0L);
      (dy < 0f ? upSwipe : downSwipe).run();
    }
  }

  /**
   * Resets the per-press tracking; the moved, consumed and held flags stay as they are until the
   * next ACTION_DOWN.
   */
  void cancel() {
    MAIN.removeCallbacks(hold);
    if (pressedView != null) pressedView.setPressed(false);
    pressedView = null;
    activePointerId = MotionEvent.INVALID_POINTER_ID;
  }

  @Override
  public void onViewAttachedToWindow(android.view.View view) {}

  @Override
  public void onViewDetachedFromWindow(android.view.View view) {
    cancel();
  }

  /**
   * Clears by selecting all, then committing empty text. If select-all is rejected, an extracted
   * text that covers the whole editor is selected directly. When the commit fails after a
   * selection, the previous selection is restored.
   */
  static boolean clearEditor(InputConnection connection) {
    boolean selectedAll = false;
    boolean committed = false;
    int previousStart = -1;
    int previousEnd = -1;
    boolean batching = false;
    try {
      // A null connection returns before any flag is set, so the finally block does nothing.
      if (connection == null) return false;
      // The prior selection is kept in absolute editor offsets so it can be restored if the clear
      // fails.
      ExtractedText before = connection.getExtractedText(new ExtractedTextRequest(), 0);
      if (before != null) {
        previousStart = before.startOffset + before.selectionStart;
        previousEnd = before.startOffset + before.selectionEnd;
      }
      connection.beginBatchEdit();
      batching = true;
      // Pending composition is committed first so select-all and the empty commit act on the
      // editor's committed text.
      connection.finishComposingText();
      selectedAll = connection.performContextMenuAction(android.R.id.selectAll);
      // Direct selection is used only when the snapshot is complete and starts at offset 0, so
      // 0..length covers the whole editor.
      if (!selectedAll
          && before != null
          && before.text != null
          && before.startOffset == 0
          && before.partialStartOffset < 0
          && before.partialEndOffset < 0) {
        selectedAll = connection.setSelection(0, before.text.length());
      }

      DiagnosticLog.event(
          selectedAll ? "delete_all_selected" : "delete_all_select_rejected", 0L);
      // Committing empty text replaces the selection; it is not attempted without one.
      committed =
          selectedAll && connection.commitText("", 1);
      DiagnosticLog.event(
              committed ? "delete_all_ack" : "delete_all_rejected", 0L);
      return committed;
    } catch (RuntimeException exception) {
      DiagnosticLog.error("clear_editor_error", exception);
      return false;
    } finally {
      // Runs on both a refused commit and an exception after selecting. Without a before snapshot
      // the caret is collapsed to the current selection end instead.
      if (selectedAll && !committed) {
        try {
          if (previousStart >= 0 && previousEnd >= 0) {
            connection.setSelection(previousStart, previousEnd);
          } else {
            ExtractedText after = connection.getExtractedText(new ExtractedTextRequest(), 0);
            if (after != null) {
              int caret = after.startOffset + after.selectionEnd;
              connection.setSelection(caret, caret);
            }
          }
        } catch (RuntimeException selectionException) {
          DiagnosticLog.error("clear_editor_selection_error", selectionException);
        }
      }
      // endBatchEdit is paired with every beginBatchEdit that ran, including the exception path.
      if (batching) {
        try {
          connection.endBatchEdit();
        } catch (RuntimeException exception) {
          DiagnosticLog.error("clear_editor_end_error", exception);
        }
      }
    }
  }

  /**
   * Delay after a given hold step: 100 ms for steps 1 to 3, 75 ms for 4 to 11, then 55 ms.
   */
  static long repeatInterval(int count) {
    return count < 4 ? 100L : count < 12 ? 75L : 55L;
  }
}
