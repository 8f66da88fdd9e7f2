/*
 * Moves the editor caret in response to cumulative trackpad displacement. start() snapshots the
 * editor text, the caret and a local StaticLayout, and asks the editor for cursor-anchor updates.
 * updateGeometry() turns the reported character bounds into candidate caret stops. The first time
 * the current caret appears among those stops, it also fixes a base point and an inverse matrix.
 * move() maps the displacement either through that geometry or through the local layout, then
 * applies the result with setSelection. move() needs a successful start() first; after close()
 * clears state, both updateGeometry and move do nothing.
 */
package com.soldalia.ime;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Maps trackpad finger displacement to a caret position, using editor-reported character bounds
 * when available and a local text layout otherwise.
 */
final class CursorTrackpad {
  /**
   * Used both as the extraction hint and as a hard cap: start() rejects any extracted text longer
   * than this.
   */
  private static final int MAX_CHARACTERS = 100_000;
  private static final int MAX_LINES = 2_000;

  private final InputConnection connection;
  private final float density;
  private final int width;
  private final float[] moveVec = new float[2];
  private final List<Caret> carets = new ArrayList<>();
  private String text;
  private int startOffset;
  /**
   * Absolute editor offset of the caret, while startOffset is where the extracted text begins in
   * the editor; their difference indexes text and layout.
   */
  private int selected;
  /**
   * Caret position in the local layout at gesture start; the fallback path in move() adds the
   * finger displacement to it.
   */
  private float originX;
  private float originY;
  /**
   * Base point in editor-local coordinates taken from the first reported caret bounds, paired with
   * geometryDeltaX/Y, the finger displacement at that moment, so later moves are measured from
   * when geometry became available.
   */
  private float geometryX;
  private float geometryY;
  private float deltaX;
  private float deltaY;
  private float geometryDeltaX;
  private float geometryDeltaY;
  private boolean monitoring;
  private StaticLayout layout;
  /**
   * Inverse of the anchor matrix, set once by updateGeometry; it maps screen-space displacement
   * back into the editor's local coordinates.
   */
  private Matrix inverse;
  private BreakIterator boundaries;

  CursorTrackpad(InputConnection connection, float density, int width) {
    this.connection = connection;
    this.density = density;
    this.width = Math.max(1, width);
  }

  boolean start() {
    ExtractedTextRequest request = new ExtractedTextRequest();
    request.hintMaxChars = MAX_CHARACTERS;
    request.hintMaxLines = MAX_LINES;
    ExtractedText extracted = connection.getExtractedText(request, 0);
    // Partial extractions, negative offsets and a selection end outside the text are refused, so
    // every later relative offset lies within 0..text.length().
    if (extracted == null
        || extracted.text == null
        || extracted.text.length() > MAX_CHARACTERS
        || extracted.startOffset < 0
        || extracted.partialStartOffset >= 0
        || extracted.selectionEnd < 0
        || extracted.selectionEnd > extracted.text.length()) {
      return false;
    }

    text = extracted.text.toString();
    startOffset = extracted.startOffset;
    // Only the selection end is tracked; move() collapses any selection onto a single caret.
    selected = startOffset + extracted.selectionEnd;
    // Grapheme boundaries keep the caret from landing inside a multi-char cluster such as a
    // surrogate pair.
    boundaries = BreakIterator.getCharacterInstance(Locale.ROOT);
    boundaries.setText(text);

    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(18f * density);
    boolean singleLine = (extracted.flags & ExtractedText.FLAG_SINGLE_LINE) != 0;
    int layoutWidth = width;
    // A single-line field is widened to the text's full desired width plus one pixel so the local
    // layout never wraps it onto a second line.
    if (singleLine) {
      layoutWidth =
          Math.max(layoutWidth, (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + 1);
    }
    layout =
        StaticLayout.Builder.obtain(text, 0, text.length(), paint, layoutWidth)
            .setIncludePad(false)
            .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
            .build();
    int relative = selected - startOffset;
    int line = layout.getLineForOffset(relative);
    originX = layout.getPrimaryHorizontal(relative);
    // The vertical midpoint of the caret's line is used, so small vertical drift stays on the same
    // line in the fallback path.
    originY = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
    try {
      // On API 33+ updates are filtered to editor, character and insertion-marker bounds; if that
      // is refused, or below API 33, an unfiltered monitoring request is tried.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        monitoring =
            connection.requestCursorUpdates(
                InputConnection.CURSOR_UPDATE_IMMEDIATE | InputConnection.CURSOR_UPDATE_MONITOR,
                InputConnection.CURSOR_UPDATE_FILTER_EDITOR_BOUNDS
                    | InputConnection.CURSOR_UPDATE_FILTER_CHARACTER_BOUNDS
                    | InputConnection.CURSOR_UPDATE_FILTER_INSERTION_MARKER);
      }
      if (!monitoring)
        monitoring =
            connection.requestCursorUpdates(
                InputConnection.CURSOR_UPDATE_IMMEDIATE | InputConnection.CURSOR_UPDATE_MONITOR);
    } catch (RuntimeException ignored) {
      // Offset-oriented geometry remains available; anchor monitoring is optional.
    }
    // Success does not depend on monitoring; without anchor info move() uses the local layout.
    return true;
  }

  void updateGeometry(CursorAnchorInfo anchor) {
    if (text == null || anchor == null) return;
    // selected may have moved since start(), so the relative offset is clamped into the extracted
    // text before building the window.
    int relative = Math.max(0, Math.min(text.length(), selected - startOffset));
    // Bound the scan to a window of characters around the caret.
    int windowStart = Math.max(0, relative - 2000);
    int windowEnd = Math.min(text.length(), relative + 2000);
    List<Caret> next = new ArrayList<>();
    // Each character with usable bounds contributes its leading edge as a stop at offset i and its
    // trailing edge at i + 1, but only where those offsets are grapheme boundaries; for
    // right-to-left characters the leading edge is the right side. Adjacent characters can both
    // add a stop at the same offset, and move() picks the nearer.
    for (int i = windowStart; i < windowEnd; i++) {
      RectF bounds = anchor.getCharacterBounds(startOffset + i);
      if (bounds == null || bounds.height() <= 0f
          || !Float.isFinite(bounds.left) || !Float.isFinite(bounds.right)
          || !Float.isFinite(bounds.top) || !Float.isFinite(bounds.bottom)) continue;
      boolean rtl = (anchor.getCharacterBoundsFlags(startOffset + i)
          & CursorAnchorInfo.FLAG_IS_RTL) != 0;
      if (boundaries.isBoundary(i)) {
        next.add(new Caret(startOffset + i, rtl ? bounds.right : bounds.left, bounds.top, bounds.bottom));
      }
      if (boundaries.isBoundary(i + 1)) {
        next.add(new Caret(startOffset + i + 1, rtl ? bounds.left : bounds.right, bounds.top, bounds.bottom));
      }
    }
    if (next.isEmpty()) return;
    Matrix matrix = new Matrix();
    // The matrix maps local bounds to screen; if it cannot be inverted, this whole update is
    // dropped, carets included.
    if (!anchor.getMatrix().invert(matrix)) return;
    // Base point and inverse are captured only on the first update that contains a stop at the
    // current caret; later updates just replace the stop list.
    if (inverse == null) {
      Caret base = null;
      for (Caret caret : next) {
        if (caret.offset == selected) {
          base = caret;
          break;
        }
      }
      if (base == null) return;
      geometryX = base.x;
      geometryY = (base.top + base.bottom) / 2f;
      // Recording the displacement already applied lets move() subtract it, so switching from the
      // layout path to geometry does not jump the caret.
      geometryDeltaX = deltaX;
      geometryDeltaY = deltaY;
      inverse = matrix;
    }
    carets.clear();
    carets.addAll(next);
  }

  /** Applies cumulative finger displacement from the gesture start. */
  boolean move(float x, float y) {
    if (layout == null || !Float.isFinite(x) || !Float.isFinite(y)) return false;
    deltaX = x;
    deltaY = y;
    int target;
    if (inverse != null && !carets.isEmpty()) {
      moveVec[0] = x - geometryDeltaX;
      moveVec[1] = y - geometryDeltaY;
      // mapVectors ignores translation, so only scale, rotation and skew convert the screen
      // displacement into local units.
      inverse.mapVectors(moveVec);
      float movedX = geometryX + moveVec[0];
      float movedY = geometryY + moveVec[1];
      target = -1;
      double best = Double.POSITIVE_INFINITY;
      for (Caret caret : carets) {
        // Vertical distance is zero inside a stop's top..bottom span and is weighted sixteen times
        // when squared, four times linearly. Example: a point 5 px above a line scores 25 × 16 =
        // 400, the same as a stop 20 px away horizontally on its own line. On equal scores the
        // earlier stop is kept.
        float dy = movedY < caret.top
            ? caret.top - movedY
            : movedY > caret.bottom ? movedY - caret.bottom : 0f;
        double distance = dy * dy * 16d + (movedX - caret.x) * (movedX - caret.x);
        if (distance < best) {
          best = distance;
          target = caret.offset;
        }
      }
    } else {
      // Fallback: the displacement is applied to the start origin in local layout units, without
      // any matrix.
      int line = layout.getLineForVertical(Math.round(originY + y));
      int offset = layout.getOffsetForHorizontal(line, originX + x);
      if (!boundaries.isBoundary(offset)) {
        int previous = boundaries.preceding(offset);
        int next = boundaries.following(offset);
        if (previous == BreakIterator.DONE) previous = 0;
        if (next == BreakIterator.DONE) next = text.length();
        // Snaps to the nearer grapheme boundary, ties going backwards. Example: offset 5 between
        // boundaries 4 and 7 gives 1 <= 2, so 4.
        offset = offset - previous <= next - offset ? previous : next;
      }
      target = startOffset + offset;
    }
    if (target == selected) return true;
    // If the editor refuses the selection, selected keeps its old value and the caller sees false.
    if (!connection.setSelection(target, target)) return false;
    selected = target;
    return true;
  }

  void close() {
    // Cursor updates are switched off only if a monitoring request had succeeded.
    if (monitoring) {
      try {
        connection.requestCursorUpdates(0);
      } catch (RuntimeException ignored) {
        // The connection may already be closing.
      }
    }
    monitoring = false;
    layout = null;
    text = null;
    carets.clear();
    inverse = null;
  }

  /**
   * A candidate caret stop: absolute editor offset, edge x and the vertical span of its character,
   * in editor-local coordinates.
   */
  private static final class Caret {
    final int offset;
    final float x;
    final float top;
    final float bottom;
    Caret(int offset, float x, float top, float bottom) {
      this.offset = offset;
      this.x = x;
      this.top = top;
      this.bottom = bottom;
    }
  }
}
