/*
 * Draws and handles one key of an on-screen keyboard as a Button that paints its own content:
 * plain text (with bracket-only labels centred by glyph bounds), vector icons laid out in a
 * 24-unit box, rows of packed glyphs, a faded corner label, or a space key with an animated
 * microphone. The icon string picks the path onDraw takes. Touch dispatch runs press feedback once
 * per press, records letter taps in a LetterTapTracker, and works with beginDeferredPress,
 * hideDeferredPreview, finishDeferredReplay and endDeferredPress so that a press started ahead of
 * its real ACTION_DOWN is not fed back twice. While the microphone is not idle and the view is
 * attached, each draw posts the next animation frame.
 */
package com.soldalia.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Objects;

/**
 * A null icon leaves the label to Button's own text drawing, apart from the bracket and space-mic
 * cases; a known icon name draws that icon over the background.
 */
final class GlassKey extends Button {
    /**
     * Labels drawn for the "punctuation" icon when no glyph layers are set; the next two arrays do
     * the same for "numeric-punctuation" and "faces".
     */
    private static final String[] DEFAULT_PUNCT = {"，", "。", "？", "！"};
    private static final String[] DEFAULT_NUM_PUNCT = {".", ",", ";"};
    private static final String[] DEFAULT_FACES = {"^", "_", "^"};
    boolean actionStyleEnabled;
    GlassTheme actionStyleTheme;
    Drawable candidateStyleBackground;
    boolean candidateStylePrimary;
    int candidateStyleSelection;
    GlassTheme candidateStyleTheme;
    Rect geometryInsets;
    Rect geometrySlot;
    float geometryTextSize;
    /**
     * Null marks a text key; otherwise one of the names matched in onDraw.
     */
    private String icon;
    /**
     * When true the shift arrow is filled instead of stroked.
     */
    private boolean shiftUppercase;
    private boolean shiftLocked;
    // Small label drawn in the key's lower-right corner.
    private String cornerLabel = "";
    // Draws the back icon slightly smaller.
    private boolean compactDelete;
    /**
     * Holds the array passed to setGlyphLayers as is; null or empty falls back to the default
     * arrays.
     */
    private String[] glyphLayers;
    // Vertical shift of the icon, in px, that ImeFooterRow sets to line it up with the system buttons.
    private int footerIconOffset;
    // Clamped to 0.5..2.0.
    private float glyphScale = 1f;
    // Weight clamped to 100..900 and mapped to a stroke multiplier.
    private float glyphStroke = 1f;

    // Set when the text consists only of bracket characters; such labels are drawn centred by
    // their glyph bounds.
    private boolean bracketLabel;
    /**
     * True only if every UTF-16 char is one of the listed brackets, so "【】" qualifies, "【a】" does
     * not, and null or empty never does.
     */
    private static boolean isBracketLabel(CharSequence s) {
        if (s == null || s.length() == 0) return false;
        final String bracketChars = "【】《》〈〉「」『』〔〕［］｛｝"; // heavy, angle, corner, white, tortoise and full-width brackets
        for (int i = 0; i < s.length(); i++) {
            if (bracketChars.indexOf(s.charAt(i)) < 0) return false;
        }
        return true;
    }
    /**
     * Recomputed on every text change so onDraw never reads a stale flag.
     */
    @Override public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        bracketLabel = isBracketLabel(text);
    }

    /**
     * The early return skips the redraw when nothing changed; the other setters below follow the
     * same pattern.
     */
    void setShiftState(boolean uppercase, boolean locked) {
        if (shiftUppercase == uppercase && shiftLocked == locked) return;
        shiftUppercase = uppercase;
        shiftLocked = locked;
        invalidate();
    }
    /**
     * Null becomes the empty string, so cornerLabel is never null and onDraw can call isEmpty on
     * it.
     */
    void setCornerLabel(String label) {
        if (label == null) label = "";
        if (cornerLabel.equals(label)) return;
        cornerLabel = label;
        invalidate();
    }
    void setCompactDelete(boolean compact) {
        if (compactDelete == compact) return;
        compactDelete = compact;
        invalidate();
    }
    // Microphone drawn in the space key, animated according to the voice input state.
    private boolean spaceMic;
    private int spaceMicState = SPACE_MIC_IDLE;
    /**
     * Target level from setSpaceMicLevel; spaceMicShownLevel trails it and is what the drawing
     * uses.
     */
    private float spaceMicLevel;
    /**
     * Uptime when the current non-idle state began; the pulse, blink and ripple phases are
     * computed from the time elapsed since then.
     */
    private long spaceMicAnimStartMs;
    private float spaceMicShownLevel;
    /**
     * True while a tick is posted, so at most one frame callback is pending at a time.
     */
    private boolean spaceMicFrameScheduled;
    static final int SPACE_MIC_IDLE = 0;
    static final int SPACE_MIC_LISTENING = 1;
    static final int SPACE_MIC_SPEAKING = 2;
    static final int SPACE_MIC_RECOGNIZING = 3;
    /**
     * Periods in milliseconds of the listening pulse, the recognizing blink and the speaking
     * ripples.
     */
    private static final long SPACE_BREATH_MS = 1400L;
    private static final long SPACE_BLINK_MS = 420L;
    private static final long SPACE_RIPPLE_MS = 1050L;
    private final Paint micFxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF micArcRect = new RectF();
    /**
     * Clears the flag before invalidating so the draw that follows can post the next frame.
     */
    private final Runnable spaceMicTick = () -> { spaceMicFrameScheduled = false; invalidate(); };
    /** Last drawn mic values, exposed for tests. */
    private float lastSpaceMicAlpha;
    private float lastSpaceMicCenterX;
    /**
     * Turning the mic off also forces the idle state, which cancels any pending frame.
     */
    void setSpaceMic(boolean enabled) {
        if (spaceMic == enabled) return;
        spaceMic = enabled;
        if (!enabled) setSpaceMicState(SPACE_MIC_IDLE);
        invalidate();
    }
    boolean hasSpaceMic() { return spaceMic; }
    int spaceMicState() { return spaceMicState; }
    float spaceMicCenterXForTest() { return lastSpaceMicCenterX; }
    float spaceMicAlphaForTest() { return lastSpaceMicAlpha; }
    /**
     * Entering idle zeroes both levels and cancels the frame callback. Any other state restarts
     * the animation clock. Every state except speaking also zeroes the level, so a level set while
     * listening does not carry into recognizing.
     */
    void setSpaceMicState(int state) {
        if (spaceMicState == state) return;
        spaceMicState = state;
        if (state == SPACE_MIC_IDLE) {
            spaceMicLevel = 0f;
            spaceMicShownLevel = 0f;
            removeCallbacks(spaceMicTick);
            spaceMicFrameScheduled = false;
        } else {
            spaceMicAnimStartMs = SystemClock.uptimeMillis();
            if (state != SPACE_MIC_SPEAKING) spaceMicLevel = 0f;
            scheduleSpaceMicFrame();
        }
        invalidate();
    }
    /** Level clamped to [0,1]; smoothed per frame in drawSpaceWithMic. */
    void setSpaceMicLevel(float level) {
        // Clamped, so 1.4 becomes 1 and -0.2 becomes 0; a frame is requested only while speaking,
        // because the other states ignore the level.
        spaceMicLevel = Math.max(0f, Math.min(1f, level));
        if (spaceMic && spaceMicState == SPACE_MIC_SPEAKING) scheduleSpaceMicFrame();
    }
    private void scheduleSpaceMicFrame() {
        // No frame is posted while detached; onAttachedToWindow posts one again when needed.
        if (!spaceMic || spaceMicState == SPACE_MIC_IDLE || spaceMicFrameScheduled
                || !isAttachedToWindow()) return;
        spaceMicFrameScheduled = true;
        postOnAnimation(spaceMicTick);
    }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (spaceMic && spaceMicState != SPACE_MIC_IDLE) scheduleSpaceMicFrame();
    }
    @Override protected void onDetachedFromWindow() {
        // Cancels the pending tick and clears the flag so a later attach is free to post again.
        removeCallbacks(spaceMicTick);
        spaceMicFrameScheduled = false;
        super.onDetachedFromWindow();
    }
    void setIcon(String icon) {
        // Objects.equals accepts null on either side, so switching to or from a text key also
        // compares correctly.
        if (Objects.equals(this.icon, icon)) return;
        this.icon = icon;
        invalidate();
    }
    void setFooterIconOffset(int offset) {
        if (footerIconOffset == offset) return;
        footerIconOffset = offset;
        invalidate();
    }
    void setGlyphLayers(String... labels) {
        // Always redraws, because the array's contents may have changed even when the reference is
        // the same.
        glyphLayers = labels;
        invalidate();
    }

    void setGlyphStyle(float scale, int weight) {
        // Scale is clamped to 0.5..2; weight is clamped to 100..900 and mapped as 0.5 +
        // weight/800, so 400 gives 1.0, 100 gives 0.625 and 900 gives 1.625.
        float newScale = Math.max(0.5f, Math.min(2f, scale));
        float newStroke = (0.5f + Math.max(100, Math.min(900, weight)) / 800f);
        // A tolerance of 0.0001 keeps float noise from causing a redraw.
        if (Math.abs(glyphScale - newScale) < 0.0001f && Math.abs(glyphStroke - newStroke) < 0.0001f) return;
        glyphScale = newScale;
        glyphStroke = newStroke;
        invalidate();
    }

    float glyphScale() { return glyphScale; }
    float glyphStroke() { return glyphStroke; }
    /**
     * Scratch objects reused by every draw; each draw path first resets paint with
     * paint.set(getPaint()) or sets every field it relies on.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Rect textBounds = new Rect();
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private final RectF emojiOvalRect = new RectF();
    /**
     * Per-glyph ink offsets and widths for packed glyphs, starting with room for four; they grow
     * to fit the label count and are never shrunk.
     */
    private int[] packedLefts = new int[4];
    private int[] packedWidths = new int[4];
    /**
     * Its methods are synchronized, so it can be read and written from more than one thread.
     */
    private LetterTapTracker tapTracker;
    private Runnable pressFeedback;
    /**
     * True once pressFeedback has run for the current press; hasTouchFeedback reports it.
     */
    private boolean touchFeedbackHandled;
    /**
     * Set when performClick runs during touch dispatch, so the ACTION_UP cleanup knows the press
     * produced a click.
     */
    private boolean touchClickHandled;
    private boolean dispatchingTouch;
    private Runnable deferredPreviewShow;
    private Runnable deferredPreviewHide;
    /**
     * Down time of the press begun by beginDeferredPress, or Long.MIN_VALUE when none is pending;
     * ACTION_DOWN compares it with its own down time.
     */
    private long deferredFeedbackDown = Long.MIN_VALUE;

    /**
     * Remembers the most recent tap of each ASCII letter until it is taken; taps older than
     * three seconds are dropped when taken.
     */
    static final class LetterTapTracker {
        /**
         * One slot per letter a to z, holding the latest tap text and its uptime.
         */
        private final String[] taps = new String[26];
        private final long[] times = new long[26];
        synchronized void record(char letter, String tap, long uptime) {
            // Case-folded offset from 'a', so 'C' maps to slot 2; any char outside a to z falls
            // outside 0..25 and is ignored.
            int slot = Character.toLowerCase(letter) - 'a';
            if (slot < 0 || slot >= taps.length) return;
            taps[slot] = tap;
            times[slot] = uptime;
        }
        synchronized String take(char letter, long uptime) {
            int slot = Character.toLowerCase(letter) - 'a';
            if (slot < 0 || slot >= taps.length || taps[slot] == null) return null;
            // A tap counts only if it is at most 3000 ms old: recorded at 2000 and taken at 5000
            // returns it, taken at 5001 returns null. The slot is cleared in both cases, so each
            // tap is returned at most once.
            String tap = uptime - times[slot] <= 3_000 ? taps[slot] : null;
            taps[slot] = null;
            return tap;
        }
        synchronized void clear() {
            // Only the taps are cleared; take checks for a null tap before it reads a time.
            Arrays.fill(taps, null);
        }
    }

    /**
     * Sound effects are turned off, so performClick plays no system click sound.
     */
    GlassKey(Context context, String icon) { super(context); this.icon = icon; setSoundEffectsEnabled(false); }
    GlassKey(Context context) { this(context, null); }
    void setLetterTapTracker(LetterTapTracker value) { tapTracker = value; }
    void setPressFeedback(Runnable value) { pressFeedback = value; }
    boolean hasTouchFeedback() { return touchFeedbackHandled; }
    /**
     * Either runnable may be null; the callers check before running them.
     */
    void setDeferredPreview(Runnable show, Runnable hide) {
        deferredPreviewShow = show;
        deferredPreviewHide = hide;
    }
    /**
     * Gives press feedback, the pressed state and the preview before the real ACTION_DOWN arrives.
     * It stores that event's down time so dispatchTouchEvent can see that this press has already
     * been fed back. DiagnosticLog.touchTime holds this event's time only for the call and is
     * restored even if a callback throws.
     */
    void beginDeferredPress(MotionEvent event) {
        deferredFeedbackDown = event.getDownTime();
        // Cleared first so that a true flag left by an earlier press cannot count for this one.
        touchFeedbackHandled = false;
        long previousTouchTime = DiagnosticLog.touchTime;
        DiagnosticLog.touchTime = event.getEventTime();
        try {
            if (isEnabled() && pressFeedback != null) {
                pressFeedback.run();
                touchFeedbackHandled = true;
            }
            setPressed(true);
            if (deferredPreviewShow != null) deferredPreviewShow.run();
        } finally {
            DiagnosticLog.touchTime = previousTouchTime;
        }
    }
    void hideDeferredPreview() {
        // Leaves deferredFeedbackDown untouched, so the replayed ACTION_DOWN still matches and
        // skips repeated feedback.
        setPressed(false);
        if (deferredPreviewHide != null) deferredPreviewHide.run();
    }
    void finishDeferredReplay() {
        // Drops only the down-time marker; touchFeedbackHandled stays as is, whereas
        // endDeferredPress clears both.
        deferredFeedbackDown = Long.MIN_VALUE;
    }
    void endDeferredPress() {
        deferredFeedbackDown = Long.MIN_VALUE;
        touchFeedbackHandled = false;
    }

    @Override
    public boolean performClick() {
        // The finally block runs even if a click listener throws. A click during touch dispatch is
        // noted for the ACTION_UP cleanup; a click from anywhere else ends the press state at
        // once.
        try { return super.performClick(); }
        finally {
            if (dispatchingTouch) touchClickHandled = true;
            else touchFeedbackHandled = false;
        }
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Diagnostics during dispatch use this event's time.
        long previousTouchTime = DiagnosticLog.touchTime;
        DiagnosticLog.touchTime = event.getEventTime();
        dispatchingTouch = true;
        try {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Feedback already given by a deferred press for this down is not repeated.
            boolean alreadyFed = deferredFeedbackDown == event.getDownTime() && touchFeedbackHandled;
            // The marker is used up by the first ACTION_DOWN that sees it.
            deferredFeedbackDown = Long.MIN_VALUE;
            touchFeedbackHandled = alreadyFed;
            touchClickHandled = false;
            // String.valueOf turns a null tag into "null", whose length of 4 keeps untagged keys
            // out of tap recording.
            String tag = String.valueOf(getTag());
            // Only single ASCII letters are recorded; a tag such as "é" fails the check for values
            // below 0x80.
            if (tapTracker != null && tag.length() == 1 && Character.isLetter(tag.charAt(0)) && tag.charAt(0) < 0x80) {
                tapTracker.record(tag.charAt(0),
                        TouchTrail.format(event.getX(), event.getY(), getWidth(), getHeight()),
                        event.getEventTime());
            }
            if (!alreadyFed && isEnabled() && pressFeedback != null) {
                pressFeedback.run();
                touchFeedbackHandled = true;
            }
        }
        // Runs after the feedback, so the feedback always comes before Button's own click
        // handling.
        return super.dispatchTouchEvent(event);
        } finally {
        dispatchingTouch = false;
        // Press state ends on cancel or on an up that produced a click; after an up without a
        // click, hasTouchFeedback stays true until the next down.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                || event.getActionMasked() == MotionEvent.ACTION_UP && touchClickHandled) {
            touchFeedbackHandled = false;
        }
        DiagnosticLog.touchTime = previousTouchTime;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        // This path replaces super.onDraw and draws neither the corner label nor an icon.
        if (icon == null && bracketLabel) {
            // Center the text by its tight glyph bounds.
            paint.set(getPaint());
            paint.setColor(getCurrentTextColor());
            String text = getText().toString();
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // With width 100, padding 10 on each side and glyph bounds 20 wide starting at left 2,
            // x = 10 + (80 − 20)/2 − 2 = 38. Subtracting textBounds.top, which is negative above
            // the baseline, centres the ink vertically in the same way.
            float x = getPaddingLeft()
                    + (getWidth() - getPaddingLeft() - getPaddingRight() - textBounds.width()) / 2f
                    - textBounds.left;
            float y = getPaddingTop()
                    + (getHeight() - getPaddingTop() - getPaddingBottom() - textBounds.height()) / 2f
                    - textBounds.top;
            canvas.drawText(text, x, y, paint);
            return;
        }
        // The space-mic path also replaces super.onDraw; the key's text is drawn beside the
        // microphone.
        if (icon == null && spaceMic) {
            drawSpaceWithMic(canvas, getText().toString());
            if (!cornerLabel.isEmpty()) {
                // Keep the same low-contrast corner label as ordinary keys.
                paint.set(getPaint()); paint.setStyle(Paint.Style.FILL);
                // Keeps the text colour's RGB and replaces its alpha with 0x66, which is 102 of
                // 255.
                paint.setColor((getCurrentTextColor() & 0x00ffffff) | 0x66000000);
                paint.setTextSize(getTextSize() * 0.55f); paint.getFontMetrics(fontMetrics);
                float margin = 6f * getResources().getDisplayMetrics().density;
                canvas.drawText(cornerLabel,
                        getWidth() - getPaddingRight() - margin - paint.measureText(cornerLabel),
                        getHeight() - getPaddingBottom() - margin - fontMetrics.descent, paint);
            }
            return;
        }
        super.onDraw(canvas);
        if (!cornerLabel.isEmpty()) {
            paint.set(getPaint()); paint.setStyle(Paint.Style.FILL);
            paint.setColor((getCurrentTextColor() & 0x00ffffff) | 0x66000000);
            paint.setTextSize(getTextSize() * 0.55f); paint.getFontMetrics(fontMetrics);
            float margin = 6f * getResources().getDisplayMetrics().density;
            // Bottom-right, clear of the centered main label.
            canvas.drawText(cornerLabel,
                    getWidth() - getPaddingRight() - margin - paint.measureText(cornerLabel),
                    getHeight() - getPaddingBottom() - margin - fontMetrics.descent, paint);
        }
        // Text keys end here; only icon keys go on.
        if (icon == null) return;
        paint.set(getPaint());
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        canvas.save();
        // footerIconOffset is added to the vertical translation; the finally block restores this
        // save on every exit, including the early return below.
        canvas.translate(getPaddingLeft(), getPaddingTop() + footerIconOffset);
        try {
        // Packed-glyph icons are drawn as text and skip the stroke setup that follows.
        if (icon.equals("punctuation") || icon.equals("numeric-punctuation") || icon.equals("faces")) {
            drawPackedGlyphs(canvas, glyphLayers != null && glyphLayers.length != 0 ? glyphLayers
                    : icon.equals("faces") ? DEFAULT_FACES : icon.equals("numeric-punctuation")
                    ? DEFAULT_NUM_PUNCT : DEFAULT_PUNCT, width, height);
            return;
        }
        paint.setColor(getCurrentTextColor()); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        float density = getResources().getDisplayMetrics().density;
        // On a GeometryKeyBackground the glyph is sized from the full view rather than the padded
        // area, then capped below at 0.82 of the padded area.
        boolean geometry = getBackground() instanceof GeometryKeyBackground;
        float baseWidth = geometry ? getWidth() : width; float baseHeight = geometry ? getHeight() : height;
        // With a padded area of 60 by 40 and no geometry background, scale = 40 × 0.54 = 21.6
        // before the 28dp cap.
        float scale = Math.min(baseWidth, baseHeight) * 0.54f;
        // The emoji glyph is sized from both sides of the key.
        if (icon.equals("emoji")) scale = Math.min(Math.min(baseHeight, baseWidth * 1.18f) * 0.54f, Math.min(width, height) * 0.82f);
        else if (geometry) scale = Math.min(scale, Math.min(width, height) * 0.82f);
        else if ((icon.equals("mic") || icon.equals("expand")
                || icon.equals("layout-switch") || icon.equals("globe")) && height < 38f * density) {
            // Short keys: fit the glyph to the available height.
            scale = Math.min(height * 0.66f, Math.min(width, 38f * density) * 0.54f);
        }
        scale = Math.min(scale, 28f * density);
        if (icon.equals("back") && compactDelete) {
            // Slightly smaller back icon on compact delete keys.
            scale *= 0.94f; paint.setStrokeWidth(1.6f);
        }
        // Centres the square box of side scale inside the padded area.
        float left = (width - scale) / 2.0f; float top = (height - scale) / 2.0f;
        if (icon.equals("globe")) {
            // Dimmed, enlarged by half and with its box shifted.
            paint.setAlpha(Math.round(Color.alpha(getCurrentTextColor()) * 0.65f));
            // With scale 24: shift is 12, left moves 1.5 left, top moves 10.5 up, and the box
            // grows to 36.
            float shift = scale * 0.5f;
            left -= shift * 3f / 24f;
            top -= shift * 21f / 24f;
            scale += shift;
        }
        // Maps the 24-unit drawing space onto scale pixels; the matching restore follows drawPath.
        canvas.save(); canvas.translate(left, top); canvas.scale(scale / 24f, scale / 24f);
        // The shared path is reset for each icon; only emoji switches it to even-odd filling.
        Path shape = path; shape.reset(); shape.setFillType(Path.FillType.WINDING);
        // Icons are authored in a 24x24 box.
        switch (icon) {
            case "layout-switch":
                shape.moveTo(21f, 7f); shape.lineTo(3f, 7f); shape.moveTo(8f, 2f); shape.lineTo(3f, 7f);
                shape.lineTo(8f, 12f); shape.moveTo(3f, 17f); shape.lineTo(21f, 17f);
                shape.moveTo(16f, 12f); shape.lineTo(21f, 17f); shape.lineTo(16f, 22f); break;
            case "globe":
                // Some shapes are drawn straight onto the canvas with the current paint, and the
                // path is stroked after the switch.
                canvas.drawCircle(12f, 12f, 9f, paint);
                canvas.drawOval(7f, 3f, 17f, 21f, paint);
                shape.moveTo(3f, 12f); shape.lineTo(21f, 12f);
                shape.moveTo(5f, 7f); shape.quadTo(12f, 10f, 19f, 7f);
                shape.moveTo(5f, 17f); shape.quadTo(12f, 14f, 19f, 17f); break;
            case "mic":
                canvas.drawRoundRect(9f, 2f, 15f, 14f, 3f, 3f, paint);
                shape.moveTo(6f, 10f); shape.lineTo(6f, 12f); shape.cubicTo(6f, 20f, 18f, 20f, 18f, 12f);
                shape.lineTo(18f, 10f); shape.moveTo(12f, 18f); shape.lineTo(12f, 22f);
                shape.moveTo(8f, 22f); shape.lineTo(16f, 22f); break;
            case "back":
                shape.moveTo(9f, 5f); shape.lineTo(21f, 5f); shape.lineTo(21f, 19f); shape.lineTo(9f, 19f);
                shape.lineTo(3f, 12f); shape.close(); shape.moveTo(11.5f, 9f); shape.lineTo(17.5f, 15f);
                shape.moveTo(17.5f, 9f); shape.lineTo(11.5f, 15f); break;
            case "return":
                shape.moveTo(12f, 4f); shape.lineTo(19f, 4f); shape.quadTo(22f, 4f, 22f, 7f); shape.lineTo(22f, 13f);
                shape.quadTo(22f, 16f, 19f, 16f); shape.lineTo(2f, 16f); shape.moveTo(8f, 10f); shape.lineTo(2f, 16f);
                shape.lineTo(8f, 22f); break;
            case "send":
                shape.moveTo(12f, 22f); shape.lineTo(12f, 2f); shape.moveTo(4f, 10f); shape.lineTo(12f, 2f); shape.lineTo(20f, 10f); break;
            case "search": canvas.drawCircle(10f, 10f, 7f, paint); shape.moveTo(15f, 15f); shape.lineTo(21f, 21f); break;
            case "recent": canvas.drawCircle(12f, 12f, 9f, paint); shape.moveTo(12f, 6f); shape.lineTo(12f, 12f); shape.lineTo(8f, 14f); break;
            case "animals":
                canvas.drawOval(5f, 7f, 19f, 21f, paint); canvas.drawCircle(6f, 6f, 4f, paint);
                canvas.drawCircle(18f, 6f, 4f, paint); canvas.drawCircle(9f, 12f, 1f, paint); canvas.drawCircle(15f, 12f, 1f, paint);
                shape.moveTo(10f, 17f); shape.lineTo(14f, 17f); break;
            case "food":
                shape.moveTo(12f, 7f); shape.cubicTo(2f, 0f, 1f, 18f, 9f, 21f); shape.quadTo(12f, 19f, 15f, 21f);
                shape.cubicTo(23f, 18f, 23f, 0f, 12f, 7f); shape.moveTo(12f, 6f); shape.quadTo(12f, 1f, 17f, 2f); break;
            case "sport":
                canvas.drawCircle(12f, 12f, 10f, paint); shape.moveTo(12f, 6f); shape.lineTo(17f, 10f);
                shape.lineTo(15f, 16f); shape.lineTo(9f, 16f); shape.lineTo(7f, 10f); shape.close();
                shape.moveTo(12f, 6f); shape.lineTo(12f, 2f); shape.moveTo(17f, 10f); shape.lineTo(22f, 9f);
                shape.moveTo(7f, 10f); shape.lineTo(2f, 9f); break;
            case "travel":
                shape.moveTo(3f, 12f); shape.lineTo(6f, 5f); shape.lineTo(18f, 5f); shape.lineTo(21f, 12f); shape.lineTo(21f, 18f); shape.lineTo(3f, 18f);
                shape.close(); shape.moveTo(4f, 12f); shape.lineTo(20f, 12f); canvas.drawCircle(7f, 19f, 2f, paint); canvas.drawCircle(17f, 19f, 2f, paint); break;
            case "objects":
                canvas.drawOval(6f, 2f, 18f, 15f, paint); shape.moveTo(8f, 13f); shape.lineTo(9f, 20f);
                shape.lineTo(15f, 20f); shape.lineTo(16f, 13f); shape.moveTo(10f, 23f); shape.lineTo(14f, 23f); break;
            case "symbols-icon":
                // Heart outline.
                shape.moveTo(12f, 21f); shape.cubicTo(-4f, 10f, 6f, -3f, 12f, 6f);
                shape.cubicTo(18f, -3f, 28f, 10f, 12f, 21f); break;
            case "flags":
                // A flag on a mast.
                shape.moveTo(5f, 23f); shape.lineTo(5f, 2f);
                shape.cubicTo(10f, -1f, 16f, 7f, 22f, 3f);
                shape.lineTo(22f, 15f); shape.cubicTo(16f, 19f, 10f, 11f, 5f, 14f); break;
            case "people":
                canvas.drawCircle(12f, 7f, 4f, paint); shape.moveTo(4f, 22f); shape.cubicTo(3f, 10f, 21f, 10f, 20f, 22f); break;
            case "shift":
                // Filled when uppercase; when locked the stem is shorter and a bar is drawn below.
                if (shiftUppercase) paint.setStyle(Paint.Style.FILL);
                shape.moveTo(12f, 3f); shape.lineTo(21f, 12f); shape.lineTo(15f, 12f);
                shape.lineTo(15f, shiftLocked ? 18f : 20f); shape.lineTo(9f, shiftLocked ? 18f : 20f);
                shape.lineTo(9f, 12f); shape.lineTo(3f, 12f); shape.close();
                if (shiftLocked) canvas.drawRect(8f, 21f, 16f, 23f, paint);
                break;
            case "faces": shape.moveTo(5f, 11f); shape.lineTo(8f, 5f); shape.lineTo(11f, 11f); shape.moveTo(13f, 11f);
                shape.lineTo(16f, 5f); shape.lineTo(19f, 11f); shape.moveTo(9f, 17f); shape.lineTo(15f, 17f); break;
            case "emoji":
                // Smiley face: dark text gets a stroked outline with filled eyes and smile; light
                // text gets a filled disc with the eyes and smile cut out.
                int color = getCurrentTextColor();
                // Weighted brightness on a 0..255 scale: white gives 255 (light) and black gives 0
                // (dark).
                boolean lightIcon = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 128;
                if (!lightIcon) {
                    paint.setStrokeWidth(1.5f); canvas.drawCircle(12f, 12f, 10f, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                shape.setFillType(Path.FillType.EVEN_ODD);
                // Under even-odd filling the eye ovals and mouth inside this disc become holes;
                // without the disc they are filled shapes.
                if (lightIcon) shape.addCircle(12f, 12f, 10.6f, Path.Direction.CW);
                emojiOvalRect.set(7.55f, 7.3f, 9.75f, 10.5f); shape.addOval(emojiOvalRect, Path.Direction.CW);
                emojiOvalRect.set(14.25f, 7.3f, 16.45f, 10.5f); shape.addOval(emojiOvalRect, Path.Direction.CW);
                shape.moveTo(5.7f, 12.6f); shape.cubicTo(9.8f, 13.5f, 14.2f, 13.5f, 18.3f, 12.6f);
                shape.cubicTo(18.1f, 20.4f, 5.9f, 20.4f, 5.7f, 12.6f); shape.close();
                shape.moveTo(7.0f, 13.75f); shape.cubicTo(10.3f, 14.45f, 13.7f, 14.45f, 17.0f, 13.75f);
                shape.lineTo(16.75f, 15.2f); shape.cubicTo(13.6f, 15.95f, 10.4f, 15.95f, 7.25f, 15.2f);
                shape.close(); break;
            case "expand": shape.moveTo(6f, 9f); shape.lineTo(12f, 15f); shape.lineTo(18f, 9f); break;
            case "collapse": shape.moveTo(6f, 15f); shape.lineTo(12f, 9f); shape.lineTo(18f, 15f); break;
        }
        // The first restore undoes the icon box transform; the one in the finally undoes the
        // padding translation.
        canvas.drawPath(shape, paint); canvas.restore();
        } finally { canvas.restore(); }
    }

    /**
     * Draws the label and microphone as a centred pair, or the microphone alone, adds the effects
     * for the current state and requests the next frame while animating.
     */
    private void drawSpaceWithMic(Canvas canvas, String label) {
        int textColor = getCurrentTextColor();
        int alpha = Color.alpha(textColor);
        // Picks one of two fixed accent colours by the text colour's brightness; the idle case
        // below replaces it with the text colour.
        int color = (Color.red(textColor) * 299 + Color.green(textColor) * 587
                + Color.blue(textColor) * 114) / 1000 < 128 ? 0xff007aff : 0xff5ac8fa;
        float leftEdge = getPaddingLeft();
        float top = getPaddingTop();
        float rightInset = getPaddingRight();
        float bottomInset = getPaddingBottom();
        // Floors of one pixel keep the sizes positive when padding fills the view.
        float contentWidth = Math.max(1f, getWidth() - leftEdge - rightInset);
        float contentHeight = Math.max(1f, getHeight() - top - bottomInset);
        float density = getResources().getDisplayMetrics().density;
        boolean hasLabel = label != null && !label.isEmpty();
        float referenceText = getTextSize() > 0 ? getTextSize() : 16f * density;
        float micMax = contentHeight * 0.44f;
        // At density 2 with text size 32 and contentHeight 80: micMax 35.2, max(26, 32.64) =
        // 32.64. Without a label in a 200 by 80 area: min(43.2, 44) = 43.2.
        float micSize = hasLabel ? Math.min(micMax, Math.max(13f * density, referenceText * 1.02f))
                : Math.min(Math.min(contentWidth, contentHeight) * 0.54f, 22f * density);
        float micCenterY = top + contentHeight * 0.5f;
        float micCenterX;
        if (hasLabel) {
            paint.set(getPaint()); paint.setStyle(Paint.Style.FILL); paint.setColor(textColor);
            float labelWidth = paint.measureText(label);
            float gap = Math.max(1.5f * density, micSize * 0.12f);
            // Shrink the mic so the label, gap and mic fit; the group is laid out centered.
            micSize = Math.min(micSize, Math.max(10f * density, contentWidth - labelWidth - gap - 4f * density));
            float groupWidth = labelWidth + gap + micSize;
            // The group starts at least 2dp in from the left padding, even when it is wider than
            // the content.
            float labelLeft = Math.max(leftEdge + 2f * density, leftEdge + (contentWidth - groupWidth) * 0.5f);
            paint.getFontMetrics(fontMetrics);
            // Centres the text's ascent and descent on the microphone's centre line.
            float baseline = micCenterY - (fontMetrics.ascent + fontMetrics.descent) * 0.5f;
            canvas.drawText(label, labelLeft, baseline, paint);
            micCenterX = labelLeft + labelWidth + gap + micSize * 0.5f;
        } else micCenterX = leftEdge + contentWidth * 0.5f;

        lastSpaceMicCenterX = micCenterX;
        // Clamped at zero so the phase maths never sees a negative time.
        long elapsed = Math.max(0L, SystemClock.uptimeMillis() - spaceMicAnimStartMs);
        // Ease the shown level toward the input level each frame.
        spaceMicShownLevel += (spaceMicLevel - spaceMicShownLevel) * 0.28f;
        float micAlpha = 0.78f;
        float iconScale = 1f;
        switch (spaceMicState) {
            case SPACE_MIC_LISTENING: {
                // Raised cosine from 0 to 1 and back: 0 at elapsed 0, 1 at 700 ms, 0 again at 1400
                // ms.
                float pulse = 0.5f - (float) Math.cos(2f * Math.PI * (elapsed % SPACE_BREATH_MS)
                        / SPACE_BREATH_MS) * 0.5f;
                micAlpha = 0.42f + pulse * 0.58f;
                iconScale = 0.95f + pulse * 0.10f;
                micFxPaint.setStyle(Paint.Style.FILL); micFxPaint.setColor(color);
                micFxPaint.setAlpha(Math.round((0.08f + pulse * 0.16f) * 255));
                canvas.drawCircle(micCenterX, micCenterY, micSize * (0.62f + pulse * 0.18f), micFxPaint);
                micFxPaint.setStyle(Paint.Style.STROKE); micFxPaint.setStrokeWidth(1.35f * density);
                micFxPaint.setAlpha(Math.round((0.18f + pulse * 0.34f) * 255));
                canvas.drawCircle(micCenterX, micCenterY, micSize * (0.68f + pulse * 0.24f), micFxPaint);
                break;
            }
            case SPACE_MIC_SPEAKING: {
                // Level-driven rings expand from the glyph and fade, with two side arcs.
                float base = micSize * 0.54f;
                float maxRadius = Math.min(contentHeight * 0.52f, micSize * 1.38f);
                float energy = 0.5f + spaceMicShownLevel * 0.5f;
                iconScale = 1f + spaceMicShownLevel * 0.11f;
                micFxPaint.setStyle(Paint.Style.FILL); micFxPaint.setColor(color);
                micFxPaint.setAlpha(Math.round((0.12f + spaceMicShownLevel * 0.18f) * 255));
                canvas.drawCircle(micCenterX, micCenterY, base * (1f + spaceMicShownLevel * 0.12f), micFxPaint);
                micFxPaint.setStyle(Paint.Style.STROKE); micFxPaint.setStrokeWidth(1.4f * density);
                for (int i = 0; i < 3; i++) {
                    // Three rings a third of a period apart: at base phase 0.5 they sit at 0.5,
                    // 0.83 and 0.17; energy of 0.5 to 1 limits how far they travel toward
                    // maxRadius.
                    float phase = (elapsed % SPACE_RIPPLE_MS) / (float) SPACE_RIPPLE_MS;
                    phase = (phase + i / 3f) % 1f;
                    float radius = base + (maxRadius - base) * phase * energy;
                    // Each ring fades as it grows and is fully transparent at phase 1.
                    micFxPaint.setAlpha(Math.round((1f - phase) * 255f * (0.36f + spaceMicShownLevel * 0.54f)));
                    canvas.drawCircle(micCenterX, micCenterY, radius, micFxPaint);
                }
                float waveHalf = micSize * (0.72f + spaceMicShownLevel * 0.16f);
                micArcRect.set(micCenterX - waveHalf, micCenterY - waveHalf,
                        micCenterX + waveHalf, micCenterY + waveHalf);
                micFxPaint.setStrokeCap(Paint.Cap.ROUND);
                micFxPaint.setAlpha(Math.round((0.45f + spaceMicShownLevel * 0.5f) * 255));
                // Two 68-degree arcs centred on 0 and 180 degrees, one on each side of the
                // microphone.
                canvas.drawArc(micArcRect, -34f, 68f, false, micFxPaint);
                canvas.drawArc(micArcRect, 146f, 68f, false, micFxPaint);
                micAlpha = 1f;
                break;
            }
            case SPACE_MIC_RECOGNIZING: {
                float pulse = 0.5f - (float) Math.cos(2f * Math.PI * (elapsed % SPACE_BLINK_MS)
                        / SPACE_BLINK_MS) * 0.5f;
                micAlpha = 0.18f + pulse * 0.82f;
                iconScale = 0.94f + pulse * 0.12f;
                micFxPaint.setStyle(Paint.Style.FILL); micFxPaint.setColor(color);
                micFxPaint.setAlpha(Math.round((0.05f + pulse * 0.22f) * 255));
                canvas.drawCircle(micCenterX, micCenterY, micSize * (0.58f + pulse * 0.20f), micFxPaint);
                micFxPaint.setStyle(Paint.Style.STROKE); micFxPaint.setStrokeWidth(1.5f * density);
                micFxPaint.setAlpha(Math.round((0.14f + pulse * 0.62f) * 255));
                canvas.drawCircle(micCenterX, micCenterY, micSize * (0.64f + pulse * 0.24f), micFxPaint);
                break;
            }
            default:
                // Idle draws a still microphone in the text colour at 0.78 alpha.
                color = textColor;
                break;
        }
        lastSpaceMicAlpha = micAlpha;

        float glyphSize = micSize * iconScale;
        paint.setColor(color);
        // Combines the text colour's alpha with the state alpha and clamps the result to 0..255.
        paint.setAlpha(Math.max(0, Math.min(255, Math.round(alpha * micAlpha))));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(hasLabel ? 1.85f : 1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.save();
        canvas.translate(micCenterX - glyphSize * 0.5f, micCenterY - glyphSize * 0.5f);
        canvas.scale(glyphSize / 24f, glyphSize / 24f);
        // Same outline as the "mic" icon, scaled to glyphSize around the computed centre.
        Path shape = path; shape.reset();
        canvas.drawRoundRect(9f, 2f, 15f, 14f, 3f, 3f, paint);
        shape.moveTo(6f, 10f); shape.lineTo(6f, 12f); shape.cubicTo(6f, 20f, 18f, 20f, 18f, 12f);
        shape.lineTo(18f, 10f); shape.moveTo(12f, 18f); shape.lineTo(12f, 22f);
        shape.moveTo(8f, 22f); shape.lineTo(16f, 22f);
        canvas.drawPath(shape, paint);
        canvas.restore();
        // Keeps the animation going; scheduleSpaceMicFrame does nothing if a frame is already
        // pending or the view is detached.
        if (spaceMicState != SPACE_MIC_IDLE) scheduleSpaceMicFrame();
    }

    /**
     * Lays the labels out in one row, measured by ink bounds and centred in the padded area, and
     * shrinks the text when the row is too wide.
     */
    private void drawPackedGlyphs(Canvas canvas, String[] labels, int width, int height) {
        paint.set(getPaint()); paint.setStyle(Paint.Style.FILL); paint.setColor(getCurrentTextColor());
        float density = getResources().getDisplayMetrics().density;
        // Falls back to 15dp when the view reports no text size.
        float original = getTextSize(); if (original <= 0) original = 15f * density;
        paint.setTextSize(original);
        int count = labels.length;
        // Grows both arrays together so that every index below count is valid.
        if (packedLefts.length < count) { packedLefts = new int[count]; packedWidths = new int[count]; }
        int[] lefts = packedLefts;
        int[] widths = packedWidths;
        float gap = Math.max(1.5f * density, original * 0.13f);
        float total = measurePackedGlyphs(labels, lefts, widths, gap);
        // With total 120 and width 100 at density 2: maximum is 80 and the factor is about 0.667.
        // Text size and gap are scaled by it, then the labels are measured again because text
        // bounds do not scale exactly in step.
        float maximum = Math.max(1f, width - 10f * density);
        if (total > maximum) {
            float factor = maximum / total;
            paint.setTextSize(original * factor);
            gap *= factor;
            total = measurePackedGlyphs(labels, lefts, widths, gap);
        }

        paint.getFontMetrics(fontMetrics);
        // Centres ascent and descent about the middle of the padded height.
        float baseline = height / 2.0f - (fontMetrics.ascent + fontMetrics.descent) / 2.0f;
        float x = (width - total) / 2.0f;
        for (int i = 0; i < count; i++) {
            // Subtracting each glyph's left bearing puts its ink exactly at x.
            canvas.drawText(labels[i], x - lefts[i], baseline, paint);
            x += widths[i] + gap;
        }
    }

    private float measurePackedGlyphs(String[] labels, int[] lefts, int[] widths, float gap) {
        float total = 0f;
        for (int i = 0; i < labels.length; i++) {
            paint.getTextBounds(labels[i], 0, labels[i].length(), textBounds);
            lefts[i] = textBounds.left;
            // A glyph with empty ink bounds, such as a space, uses 45% of its advance width, and
            // at least 1 pixel.
            widths[i] = textBounds.width() > 0 ? textBounds.width()
                    : Math.max(1, Math.round(paint.measureText(labels[i]) * 0.45f));
            total += widths[i];
        }
        // Adds one gap between each pair of labels; an empty array gives a total of 0.
        return total + gap * Math.max(0, labels.length - 1);
    }
}
