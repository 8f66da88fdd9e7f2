/*
 * Turns one nine-key button into a swipe key: a tap clicks the button, a swipe left, up, right or
 * down types one character from options, and a long press shows every choice. onTouch records the
 * down point, arms the hold timer and, on each move, maps the offset to a direction and redraws a
 * popup preview. On up it sends the chosen character to input or performs the click. The popup is
 * a 3×3 grid of key-sized cells centred on the key, and close (run on down, cancel, up and detach)
 * removes the timer, the preview and the popup.
 */
package com.soldalia.ime;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.function.Consumer;

final class NineKeyTouch implements View.OnTouchListener, View.OnAttachStateChangeListener {
  private final Button key; private final View root; private final GlassTheme theme;
  private final String options; private final Consumer<String> input; private final Runnable dismissPreview;
  /**
   * threshold is recomputed on each down from the key size; swipeThreshold, used once the hold
   * fires, is never below the system touch slop.
   */
  private final float swipeThreshold; private PopupWindow popup; private float downX, downY, threshold;
  /**
   * direction is -1 when no swipe is active, otherwise 0 for left, 1 up, 2 right and 3 down.
   */
  private boolean active, moved, held; private int direction = -1; private final int[] keyLoc = new int[2];
  /**
   * Fires after the hold delay only if the finger is still down and has not swiped; held then
   * lowers the swipe threshold and makes show draw all options.
   */
  private final Runnable hold = () -> { if (active && direction < 0 && !moved) { held = true; show(); } };
  NineKeyTouch(Button key, View root, GlassTheme theme, String options, Consumer<String> input, Runnable dismissPreview) {
    this.key = key; this.root = root; this.theme = theme; this.options = options; this.input = input;
    this.dismissPreview = dismissPreview; swipeThreshold = Math.max(theme.dp(18),
        ViewConfiguration.get(key.getContext()).getScaledTouchSlop()); key.addOnAttachStateChangeListener(this);
  }
  static int direction(float x, float y, float threshold) {
    // Offsets inside a square of half-side threshold count as no swipe; otherwise the larger axis
    // wins and ties go vertical, so (-30, 10) with threshold 20 gives 0 (left).
    if (Math.max(Math.abs(x), Math.abs(y)) < threshold) return -1;
    if (Math.abs(x) > Math.abs(y)) return x < 0 ? 0 : 2; return y < 0 ? 1 : 3;
  }
  /**
   * A three-letter key has no down character, so down falls back to the up character.
   */
  static String value(String options, int direction) { if (direction == 3 && options.length() == 3) direction = 1;
    return options.substring(direction, direction + 1); }
  /**
   * Cells sit on a 3×3 grid with gap spacing: direction 0 is the middle-left cell, 1 top-middle, 2
   * middle-right and 3 bottom-middle.
   */
  static RectF bubbleBounds(int direction, int width, int height, int gap) {
    float x = direction == 0 ? 0 : (direction == 2 ? (width + gap) * 2 : width + gap);
    float y = direction == 1 ? 0 : (direction == 3 ? (height + gap) * 2 : height + gap);
    return new RectF(x, y, x + width, y + height);
  }
  private void close() { key.removeCallbacks(hold); dismissPreview.run(); if (popup != null) {
    try { popup.dismiss(); } catch (RuntimeException ignored) {} popup = null; } }
  /**
   * Any previous popup is dismissed first, so at most one exists; nothing is shown for a down
   * swipe on a three-letter key, or when the key is neither held nor swiped.
   */
  private void show() { if (popup != null) { try { popup.dismiss(); } catch (RuntimeException ignored) {} popup = null; }
    if (!key.isAttachedToWindow() || (!held && direction < 0) || (direction == 3 && options.length() == 3)) return;
    // Cells are never smaller than theme.dp(44) by theme.dp(42), even on smaller keys.
    int width = Math.max(theme.dp(44), key.getWidth()), height = Math.max(theme.dp(42), key.getHeight()), gap = theme.dp(10);
    View bubble = new View(key.getContext()) {
      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      final Path pointer = new Path(); final RectF cellRect = new RectF();
      private void cell(Canvas canvas, int index, String value, boolean drawPointer) {
        // Uses the same grid as bubbleBounds, and index -1 lands in the centre cell.
        float x = index == 0 ? 0 : (index == 2 ? (width + gap) * 2 : width + gap);
        float y = index == 1 ? 0 : (index == 3 ? (height + gap) * 2 : height + gap);
        cellRect.set(x, y, x + width, y + height); paint.setColor(theme.key);
        canvas.drawRoundRect(cellRect, theme.dp(10), theme.dp(10), paint);
        // The pointer is a triangle reaching from the cell across the gap toward the centre cell,
        // which sits over the key.
        if (drawPointer) {
          pointer.reset();
          if (index == 0 || index == 2) {
            float edge = index == 0 ? cellRect.right : cellRect.left, tip = edge + (index == 0 ? gap : -gap);
            pointer.moveTo(edge, cellRect.centerY() - height * .15f); pointer.lineTo(tip, cellRect.centerY());
            pointer.lineTo(edge, cellRect.centerY() + height * .15f);
          } else {
            float edge = index == 1 ? cellRect.bottom : cellRect.top, tip = edge + (index == 1 ? gap : -gap);
            pointer.moveTo(cellRect.centerX() - width * .15f, edge); pointer.lineTo(cellRect.centerX(), tip);
            pointer.lineTo(cellRect.centerX() + width * .15f, edge);
          }
          pointer.close(); canvas.drawPath(pointer, paint);
        }
        paint.setColor(theme.ink); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(theme.dp(28));
        canvas.drawText(value, cellRect.centerX(), cellRect.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
      }
      @Override protected void onDraw(Canvas canvas) {
        // While swiping, only the target cell is drawn; while held, the key label sits in the
        // centre with each option around it.
        if (direction >= 0) cell(canvas, direction, value(options, direction), true);
        else { cell(canvas, -1, key.getText().toString(), false);
          for (int index = 0; index < options.length(); index++) cell(canvas, index, value(options, index), false); }
      }
    };
    popup = new PopupWindow(bubble, width * 3 + gap * 2, height * 3 + gap * 2, false);
    popup.setTouchable(false); popup.setClippingEnabled(false); key.getLocationInWindow(keyLoc);
    // The offsets place the centre cell over the key's centre, one cell plus one gap up and left
    // of the grid origin; a window token failure closes everything.
    try { popup.showAtLocation(root, Gravity.TOP | Gravity.LEFT,
        keyLoc[0] + (key.getWidth() - width) / 2 - width - gap, keyLoc[1] + (key.getHeight() - height) / 2 - height - gap);
    } catch (WindowManager.BadTokenException ignored) { close(); } }
  @Override public boolean onTouch(View view, MotionEvent event) { switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: close(); active = true; moved = false; held = false; direction = -1;
        // For example, if theme.dp(32) is 64 and the key is 100 by 80, then min(64, 36) = 36, and
        // the larger of that and swipeThreshold is used.
        threshold = Math.max(swipeThreshold, Math.min(theme.dp(32), Math.min(key.getWidth(), key.getHeight()) * 0.45f));
        downX = event.getRawX(); downY = event.getRawY(); key.setPressed(true);
        // Returning true claims the whole gesture so that later events arrive here; the hold delay
        // comes from OneHandGesture.holdDelay.
        key.postDelayed(hold, OneHandGesture.holdDelay(event)); return true;
      case MotionEvent.ACTION_MOVE: if (!active) return true;
        int next = direction(event.getRawX() - downX, event.getRawY() - downY, held ? swipeThreshold : threshold);
        // A real swipe cancels the pending hold. The popup is rebuilt only when the direction
        // changes, including back to -1, which after a hold redraws the full set and otherwise
        // just removes it.
        if (next >= 0) { moved = true; key.removeCallbacks(hold); } if (next != direction) { direction = next; show(); } return true;
      case MotionEvent.ACTION_CANCEL: active = false; key.setPressed(false); close(); return true;
      case MotionEvent.ACTION_UP: if (!active) return true;
        int chosen = direction(event.getRawX() - downX, event.getRawY() - downY, held ? swipeThreshold : threshold);
        // A tap needs no direction, no hold and no earlier swipe, so returning to the centre after
        // a swipe or a hold commits nothing.
        boolean tap = chosen < 0 && !held && !moved; active = false; key.setPressed(false); close();
        if (chosen >= 0) input.accept(value(options, chosen));
        else if (tap) key.performClick(); return true;
      default: return true; } }
  @Override public void onViewAttachedToWindow(View view) { }
  /**
   * Detaching mid-gesture drops the gesture, so later move or up events are ignored until the next
   * down.
   */
  @Override public void onViewDetachedFromWindow(View view) { active = false; key.setPressed(false); close(); }
}
