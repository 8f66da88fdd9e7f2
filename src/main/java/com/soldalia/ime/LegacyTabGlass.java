/*
 * Draws a glass capsule over a rounded rail by drawing a warped triangle mesh that samples cached
 * textures. The constructor builds one stadium-shaped ring outline and the triangle indices that
 * stitch each ring to the next. updateMesh places the rings from the capsule's edge inward and
 * gives each vertex a sample point shifted along its normal plus a magnified label sample point.
 * drawRail and draw both take their backdrop from railSurface, a downscaled bitmap of the page
 * shader with a tinted rail. That bitmap is reused while the rail, page, density, theme and
 * sampled flag are unchanged. The mesh arrays, bitmaps and paint are reused between calls, so one
 * instance must not be drawn from two threads at once.
 */
package com.soldalia.ime;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

final class LegacyTabGlass {
  private static final int ARC_STEPS = 32;
  private static final int STRAIGHT_STEPS = 6;

  private static final int CORE_STEPS = 6;
  private static final int BEVEL_STEPS = 16;

  private static final int RING_COUNT = BEVEL_STEPS + CORE_STEPS + 1;
  /**
   * Two half-circle arcs of 33 points plus two straight runs of 5 points give 76 points per ring;
   * 23 rings give 1748 vertices, within short index range.
   */
  private static final int RING_SIZE = 2 * ((ARC_STEPS + 1) + (STRAIGHT_STEPS - 1));

  private final float[] normalX = new float[RING_SIZE];
  private final float[] normalY = new float[RING_SIZE];
  private final float[] axisAnchor = new float[RING_SIZE];
  private final float[] position = new float[RING_COUNT * RING_SIZE * 2];
  private final float[] sample = new float[position.length];
  private final float[] labelSample = new float[position.length];
  private final short[] triangles = new short[(RING_COUNT - 1) * RING_SIZE * 6];
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Path clip = new Path();
  private final Matrix placement = new Matrix();
  private final RectF capturedRail = new RectF();
  private final RectF stroke = new RectF();
  private final Matrix railPlacement = new Matrix();

  private Bitmap buffer;
  private Canvas bufferCanvas;
  private BitmapShader bufferShader;
  private Bitmap railBitmap;
  private Canvas railCanvas;
  private BitmapShader railTexture;
  private Shader capturedPage;
  private float capturedDensity;
  private boolean capturedDark;
  private boolean capturedSampled;

  LegacyTabGlass() {
    int point = 0;
    // The outline runs around the right arc from top to bottom, then right to left along the
    // bottom, then around the left arc and back along the top. axisAnchor of ±1 marks where each
    // arc's centre sits on the straight core.
    for (int side = 1; side >= -1; side -= 2) {
      for (int step = 0; step <= ARC_STEPS; step++) {
        double angle = (step / (double) ARC_STEPS - .5d) * Math.PI;
        normalX[point] = (float) Math.cos(angle) * side;
        normalY[point] = (float) Math.sin(angle) * side;
        axisAnchor[point] = side;
        point++;
      }
      for (int step = 1; step < STRAIGHT_STEPS; step++) {
        normalY[point] = side;
        axisAnchor[point] = side * (1f - 2f * step / STRAIGHT_STEPS);
        point++;
      }
    }

    // Each point pairs with its neighbour and the matching points of the next ring to form two
    // triangles; the modulo closes the loop from the last point back to the first.
    for (int ring = 0, quad = 0; ring + 1 < RING_COUNT; ring++) {
      for (int i = 0; i < RING_SIZE; i++) {
        short inner = (short) (ring * RING_SIZE + i);
        short innerNext = (short) (ring * RING_SIZE + ((i + 1) % RING_SIZE));
        short outer = (short) (inner + RING_SIZE);
        short outerNext = (short) (innerNext + RING_SIZE);
        triangles[quad++] = inner;
        triangles[quad++] = innerNext;
        triangles[quad++] = outer;
        triangles[quad++] = outer;
        triangles[quad++] = innerNext;
        triangles[quad++] = outerNext;
      }
    }
  }

  void drawRail(
      Canvas canvas, RectF rail, Shader page, float density, boolean dark) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFFFFFFF);
    paint.setShader(railSurface(rail, page, density, dark, false));
    canvas.drawRoundRect(rail, rail.height() * .5f, rail.height() * .5f, paint);
    paint.setShader(null);
  }

  private BitmapShader railSurface(
      RectF rail, Shader page, float density, boolean dark, boolean sampled) {
    // There is one cache slot; drawRail asks for sampled false and draw for sampled true, so
    // calling them in turn repaints the texture each time.
    if (railTexture != null && page == capturedPage && capturedRail.equals(rail)
        && density == capturedDensity && dark == capturedDark
        && sampled == capturedSampled) return railTexture;
    // At density 3 the scale is 1.5, so the texture holds the padded rail area at two thirds of
    // its pixel size.
    float scale = Math.max(1f, density * .5f);
    float pad = 48f * density;
    float left = rail.left - pad;
    float top = rail.top - pad;
    int width = (int) Math.ceil((rail.width() + 2f * pad) / scale);
    int height = (int) Math.ceil((rail.height() + 2f * pad) / scale);
    // The bitmap only grows and is rounded up to multiples of 32, so a width of 301 becomes 320
    // and smaller rails reuse it.
    if (railBitmap == null || railBitmap.getWidth() < width || railBitmap.getHeight() < height) {
      width = (width + 31) / 32 * 32;
      height = (height + 31) / 32 * 32;
      railBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      railCanvas = new Canvas(railBitmap);
    }
    int saved = railCanvas.save();
    railCanvas.scale(1f / scale, 1f / scale);
    railCanvas.translate(-left, -top);
    paint.setColor(0xFFFFFFFF);
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(page);
    // The page shader fills the whole padded area first, so mesh samples shifted beyond the rail
    // still find page content.
    railCanvas.drawPaint(paint);
    paint.setShader(null);
    paint.setColor(dark ? 0x790E1014 : 0x80FFFFFF);
    float radius = Math.min(rail.width(), rail.height()) * .5f;
    railCanvas.drawRoundRect(rail, radius, radius, paint);
    if (sampled) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(.5f, .55f * density));
      paint.setColor(dark ? 0x10FFFFFF : 0x1014151D);
      stroke.set(rail);
      stroke.inset(.55f * density, .55f * density);
      railCanvas.drawRoundRect(stroke, radius - .55f * density, radius - .55f * density, paint);
    }
    railCanvas.restoreToCount(saved);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFFFFFFF);
    // This maps texture pixels back to view coordinates: first the downscale is undone, then the
    // padded origin is restored.
    railPlacement.setScale(scale, scale);
    railPlacement.postTranslate(left, top);
    railTexture = new BitmapShader(railBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    railTexture.setLocalMatrix(railPlacement);
    if (Build.VERSION.SDK_INT >= 33) {
      railTexture.setFilterMode(BitmapShader.FILTER_MODE_LINEAR);
    }
    capturedPage = page;
    capturedRail.set(rail);
    capturedDensity = density;
    capturedDark = dark;
    capturedSampled = sampled;
    return railTexture;
  }

  void draw(
      Canvas canvas, RectF rail, RectF bounds, Shader page, BitmapShader labels,
      float density, float morph, boolean dark, float labelLeft,
      float labelCellWidth, float labelMargin) {
    if (bounds.isEmpty()) return;
    // Half the shorter side makes the ends full half circles; for 200 by 56 bounds the radius is
    // 28.
    float cornerRadius = Math.min(bounds.width(), bounds.height()) * .5f;
    BitmapShader surface = railSurface(rail, page, density, dark, true);
    updateMesh(
        bounds, cornerRadius, morph, labelLeft, labelCellWidth, labelMargin);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFFFFFFF);
    // Android 10 and later, or a software canvas, draw straight into the clipped canvas; otherwise
    // the layers go through an offscreen buffer, drawn back as a round-rect shader.
    if (Build.VERSION.SDK_INT >= 29 || !canvas.isHardwareAccelerated()) {
      int saved = canvas.save();
      clip.rewind();
      clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
      canvas.clipPath(clip);
      drawLayers(canvas, surface, labels, bounds, morph, dark);
      canvas.restoreToCount(saved);
    } else {
      prepareBuffer(bounds);
      // The buffer is reused, so it is cleared before each draw.
      buffer.eraseColor(Color.TRANSPARENT);
      bufferCanvas.save();
      bufferCanvas.translate(-bounds.left, -bounds.top);
      drawLayers(bufferCanvas, surface, labels, bounds, morph, dark);
      bufferCanvas.restore();
      placement.setTranslate(bounds.left, bounds.top);
      bufferShader = new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      bufferShader.setLocalMatrix(placement);
      paint.setShader(bufferShader);
      canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }
    // The border is drawn last and outside any clip, so it sits on top of the layers.
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1f, .7f * density));
    paint.setColor(dark ? 0x77FFFFFF : 0xA8FFFFFF);
    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
  }

  private void updateMesh(
      RectF bounds, float outerRadius, float morph,
      float labelLeft, float labelCellWidth, float labelMargin) {
    float centerX = bounds.centerX();
    float centerY = bounds.centerY();
    // For taller bounds the normals are rotated a quarter turn and the core runs vertically; core
    // is half the straight length, 72 for 200 by 56.
    boolean horizontal = bounds.width() >= bounds.height();
    float core = Math.abs(bounds.width() - bounds.height()) * .5f;
    // At morph 1 with height 56, curveDepth is 10, shift is 14 and bevel is min(28, 10) = 10; at
    // morph 0 all three are zero and samples match positions.
    float scale = bounds.height() * morph / 56f;
    float curveDepth = 10f * scale;
    float shift = 14f * scale;
    float bevel = Math.min(outerRadius, curveDepth);
    float labelScale = 1f + .2f * morph;

    for (int ring = 0, point = 0; ring < RING_COUNT; ring++) {
      // Rings 0 to 16 step quadratically into the bevel, so ring 8 lies at 10 × 64 / 256 = 2.5.
      // Rings 17 to 22 step evenly out to the outer radius, and the last ring collapses onto the
      // core line.
      float distance = ring <= BEVEL_STEPS
          ? bevel * ring * ring / (BEVEL_STEPS * BEVEL_STEPS)
          : bevel + (outerRadius - bevel) * (ring - BEVEL_STEPS) / CORE_STEPS;
      float bevelShift = CapsuleOptics.bevelShift(distance, curveDepth, shift);
      float radius = outerRadius - distance;
      for (int index = 0; index < RING_SIZE; index++) {
        float anchor = axisAnchor[index] * core;
        float nx = horizontal ? normalX[index] : -normalY[index];
        float ny = horizontal ? normalY[index] : normalX[index];
        float x = centerX + (horizontal ? anchor : 0f) + nx * radius;
        float y = centerY + (horizontal ? 0f : anchor) + ny * radius;
        position[point] = x;
        position[point + 1] = y;
        float sampleX = x - nx * bevelShift;
        float sampleY = y - ny * bevelShift;
        sample[point] = sampleX;
        sample[point + 1] = sampleY;
        // labelLeft is the centre of cell 0; with labelLeft 20, cell width 50 and sampleX 96,
        // floor(1.52 + 0.5) = 2, giving slotCenter 120.
        int slot = labelCellWidth > 0f
            ? (int) Math.floor((sampleX - labelLeft) / labelCellWidth + .5f)
            : 0;
        float slotCenter = labelLeft + slot * labelCellWidth;
        // Cell 0 and below are shifted by -labelMargin and cell 3 and above by +labelMargin; cells
        // 1 and 2 get no shift.
        float selectionOffset = slot <= 0 ? -labelMargin
            : slot >= 3 ? labelMargin : 0f;
        // Dividing by labelScale, 1.2 at full morph, magnifies the labels about the shifted cell
        // centre and about centerY.
        labelSample[point] = slotCenter
            + (sampleX - (slotCenter + selectionOffset)) / labelScale;
        labelSample[point + 1] = centerY + (sampleY - centerY) / labelScale;
        point += 2;
      }
    }
  }

  private void drawLayers(
      Canvas canvas, Shader surface, BitmapShader labels, RectF bounds,
      float morph, boolean dark) {
    paint.setShader(surface);
    canvas.drawVertices(
        Canvas.VertexMode.TRIANGLES, position.length, position, 0, sample,
        0, null, 0, triangles, 0, triangles.length, paint);
    paint.setShader(null);
    // The tint fades as morph grows; at morph 0 in dark mode its alpha is round(0.125 × 255) = 32.
    int tintAlpha = Math.round(
        (dark ? .125f : .085f) * (1f - morph) * 255f);
    paint.setColor((tintAlpha << 24) | (dark ? 0x00E8E8E8 : 0x001A1A1A));
    canvas.drawRect(bounds, paint);
    paint.setColor(0xFFFFFFFF);
    paint.setShader(labels);
    // Labels reuse the same vertex positions, so they follow the glass outline while sampling
    // their own magnified coordinates.
    canvas.drawVertices(
        Canvas.VertexMode.TRIANGLES, position.length, position, 0,
        labelSample, 0, null, 0, triangles, 0, triangles.length, paint);
  }

  private void prepareBuffer(RectF bounds) {
    // Sizes round up to multiples of 64, so 130 by 56 bounds need a 192 by 64 buffer, and a larger
    // buffer is kept.
    int width = (int) Math.ceil(bounds.width() / 64f) * 64;
    int height = (int) Math.ceil(bounds.height() / 64f) * 64;
    if (buffer == null || buffer.getWidth() < width || buffer.getHeight() < height) {
      buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bufferCanvas = new Canvas(buffer);
    }
  }
}
