package com.soldalia.ime;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

////////////////////////////////////////////////////////////////////////////////
// DictationPulse: the mic key animation, drawn as the key's own background.
//
//   idle         key alpha breathes 0.35 to 1.0, tinted glow barely breathes
//   streaming    rings drawn around the key, expand out and fade; radius
//                scales with smoothed audio level, alpha too, and the key
//                itself never fades in this state
//   commit wait  key alpha blinks 0.22 to 1.0 over a pulsing glow and ring
////////////////////////////////////////////////////////////////////////////////
final class DictationPulse extends Drawable implements Runnable {
    private static final long BREATH_MS = 1600;
    private static final long RIPPLE_MS = 1100;
    private static final long BLINK_MS = 420;   // commit-wait blink cycle

    /**
     * Each frame writes this view's alpha, so alpha set on the key elsewhere is overwritten while
     * the animation runs.
     */
    private final View key;
    private final int color;
    private final float density;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long start = SystemClock.uptimeMillis();
    private boolean speaking;
    private boolean recognizing;
    private boolean running = true;
    /**
     * level is the target from setLevel; shown eases toward it on each drawn frame.
     */
    private float level, shown;

    DictationPulse(View key, int color, float density) {
        this.key = key; this.color = color; this.density = density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(1.5f * density);
        ring.setColor(color);
        glow.setStyle(Paint.Style.FILL);
        glow.setColor(color);
    }

    // Streaming ring toggle.
    void setSpeaking(boolean v) {
        speaking = v;
        // Clearing the target lets the rings ease back down instead of freezing at the last level.
        if (!v) level = 0;
    }

    // Commit-wait phase: the key blinks until the recognizer answers.
    void setRecognizing(boolean v) {
        recognizing = v;
        if (v) level = 0;
    }

    // Level is clamped to 0..1.
    void setLevel(float value) {
        level = Math.max(0, Math.min(1, value));
    }

    // Stops scheduling and hands the real alpha back to the key.
    void stop() {
        running = false;
        // There is no way to set running back to true, so a stopped pulse never restarts.
        unscheduleSelf(this);
        setKeyAlpha(1f);
    }

    private void setKeyAlpha(float a) {
        // Skip writes that would not visibly change the key's alpha.
        if (Math.abs(key.getAlpha() - a) > 0.004f) key.setAlpha(a);
    }

    @Override public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            // Hidden: stop ticking and restore the key's alpha.
            unscheduleSelf(this);
            setKeyAlpha(1f);
        } else if (running && (changed || restart)) {
            invalidateSelf();
        }
        return changed;
    }

    @Override public void draw(Canvas canvas) {
        if (!running) return;
        long dt = SystemClock.uptimeMillis() - start;
        Rect b = getBounds();
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        float keyR = 11 * density;
        float reach = Math.min(b.width(), b.height()) / 2f + 4 * density;
        // Each frame closes 25% of the gap. From 0 toward 1, about 8 frames (~130 ms) reach 0.9.
        shown += (level - shown) * 0.25f; // per-frame easing toward the level
        if (recognizing) {
            // Commit wait: the key's alpha blinks over a pulsing glow and ring.
            float phase = (float) (0.5 - 0.5 * Math.cos(dt % BLINK_MS * 2 * Math.PI / BLINK_MS));
            setKeyAlpha(0.22f + 0.78f * phase);
            glow.setAlpha(Math.round((0.06f + 0.18f * phase) * 255));
            canvas.drawCircle(cx, cy, keyR + 2.5f * density * phase, glow);
            ring.setAlpha(Math.round((0.18f + 0.52f * phase) * 255));
            canvas.drawCircle(cx, cy, keyR + 4 * density * phase, ring);
        } else if (speaking) {
            // Streaming: the key stays opaque; three staggered rings expand
            // toward the view's edge and fade, scaled by the smoothed level.
            setKeyAlpha(1f);
            float scale = 0.45f + 0.55f * shown;
            for (int ri = 0; ri < 3; ri++) {
                // Each ring is offset by a third of the cycle, e.g. at 550 ms the phases are 0.5,
                // 0.83 and 0.17.
                float phase = ((dt % RIPPLE_MS) / (float) RIPPLE_MS + ri / 3f) % 1f;
                ring.setAlpha(Math.round(255 * (1 - phase) * (0.35f + 0.55f * shown)));
                // At full level a ring reaches half the shorter side plus 4 dp. At zero level it
                // stops at 45% of that span.
                canvas.drawCircle(cx, cy, keyR + (reach - keyR) * phase * scale, ring);
            }
            glow.setAlpha(Math.round((0.08f + 0.14f * shown) * 255));
            canvas.drawCircle(cx, cy, keyR, glow);
        } else {
            // Idle: the key breathes over a faint tinted glow.
            float swell = (float) (0.5 - 0.5 * Math.cos(dt % BREATH_MS * 2 * Math.PI / BREATH_MS));
            setKeyAlpha(0.35f + 0.65f * swell);
            glow.setAlpha(Math.round(0.12f * 255 * swell));
            canvas.drawCircle(cx, cy, keyR + 2 * density * swell, glow);
        }
        // Keep ticking only while the drawable is visible.
        if (running && isVisible()) {
            // A 16 ms reschedule gives roughly 60 frames per second. A hidden drawable stops here
            // and resumes through setVisible.
            scheduleSelf(this, SystemClock.uptimeMillis() + 16);
        }
    }

    @Override public void run() {
        if (!running) return;
        // A key that left the window ends the animation.
        if (!key.isAttachedToWindow()) {
            stop();
            return;
        }
        invalidateSelf();
    }

    /**
     * Alpha and color filter requests are ignored because the paints set their own alpha every
     * frame.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
