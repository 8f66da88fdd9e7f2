/*
 * Drives a key that acts on touch and, when held, shows a row of alternative characters above it
 * that the finger slides across to pick one. onTouch records the down point and posts show after a
 * hold delay. show builds a non-touchable popup of SymbolOptionView cells placed so the current
 * choice sits over the key. Later moves update selected and the cancel flag, and highlight
 * repaints only the cells that changed. On release the choice goes to input or replace, and close
 * resets the popup state on every down, release, cancel and detach so each gesture starts clean.
 */
package com.soldalia.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class ToneKeyTouch implements View.OnTouchListener, View.OnAttachStateChangeListener {
    private final Button key;
    private final View root;
    private final GlassTheme theme;
    /**
     * Copied in the constructor so later changes to the caller's array do not alter the popup
     * cells.
     */
    private final String[] options;
    /**
     * True only for the String[] constructor. Then nothing is typed on down, and release either
     * inputs the picked option or performs the key's click. When false, the key's tag is typed on
     * down and a popup pick replaces it.
     */
    private final boolean deferredInput;
    private final Consumer<String> input;
    private final Consumer<String> replace;
    private final Supplier<String> composition;
    private final Runnable preview;
    private final Runnable dismissPreview;
    /**
     * Platform minimum drag distance in pixels; the popup selection moves only once the finger has
     * gone this far sideways from the down point.
     */
    private final int touchSlop;
    /**
     * Composition captured at down; release commits a popup pick only if the composition still
     * equals this, so an edit made meanwhile voids the pick.
     */
    private String compositionAtDown = "";
    /**
     * Posted on down with the hold delay and removed by close or by an early drag, so the popup
     * appears only for a hold that stays near the key.
     */
    private final Runnable hold = this::show;
    private PopupWindow popup;
    private LinearLayout menu;
    private Drawable highlightBg;
    /**
     * Index last painted as selected, or -1, meaning no cell has been painted yet and highlight
     * must paint all of them.
     */
    private int lastHighlighted = -1;
    private boolean active;
    /**
     * Set by a drag away before the popup shows or by leaving the popup band afterwards; a
     * cancelled release commits nothing and performs no click.
     */
    private boolean cancelled;
    /**
     * Down point in screen pixels (key origin plus event offset), so it stays comparable with
     * later move points once the popup shows.
     */
    private float downX, downY;
    /**
     * Index into options of the cell under the finger. It stays 0 from the down until a popup
     * shows.
     */
    private int selected;

    private ToneKeyTouch(Button key, View root, GlassTheme theme, String[] options,
                         Consumer<String> input, Consumer<String> replace,
                         Supplier<String> composition, Runnable preview,
                         Runnable dismissPreview, boolean deferredInput) {
        this.key = key;
        this.root = root;
        this.theme = theme;
        this.options = options.clone();
        this.deferredInput = deferredInput;
        this.input = input;
        this.replace = replace;
        this.composition = composition;
        this.preview = preview;
        this.dismissPreview = dismissPreview;
        this.touchSlop = ViewConfiguration.get(key.getContext()).getScaledTouchSlop();
        key.addOnAttachStateChangeListener(this);
    }

    ToneKeyTouch(Button key, View root, GlassTheme theme, String options,
                 Consumer<String> input, Consumer<String> replace,
                 Supplier<String> composition, Runnable preview,
                 Runnable dismissPreview) {
        // Splits by code point rather than char, so a surrogate pair stays one option instead of
        // two broken halves.
        this(key, root, theme, options.codePoints()
                        .mapToObj(codePoint -> new String(Character.toChars(codePoint)))
                        .toArray(String[]::new),
                input, replace, composition, preview, dismissPreview, false);
    }

    ToneKeyTouch(Button key, View root, GlassTheme theme, String[] options,
                 Consumer<String> input, Consumer<String> replace,
                 Supplier<String> composition, Runnable preview,
                 Runnable dismissPreview) {
        this(key, root, theme, options, input, replace, composition, preview,
                dismissPreview, true);
    }

    /**
     * Read only by show, so enabling it after construction takes effect at the next popup.
     */
    private boolean widthHints;

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    ToneKeyTouch withWidthHints(boolean enabled) {
        this.widthHints = enabled;
        return this;
    }

    /**
     * Runs from the hold callback and returns early if the gesture ended or the key left its
     * window in the meantime, since placing the popup needs the key's position and window.
     */
    private void show() {
        if (!active || !key.isAttachedToWindow()) return;
        dismissPreview.run();
        menu = new LinearLayout(key.getContext());
        int pad = theme.dp(2);
        menu.setPadding(pad, pad, pad, pad);
        menu.setBackground(theme.solid(theme.key, 8));
        // Falls back to fixed sizes when the key has not been laid out yet and reports zero size.
        int cellWidth = key.getWidth() > 0 ? key.getWidth() : theme.dp(30);
        int cellHeight = key.getHeight() > 0 ? key.getHeight() : theme.dp(40);
        // Deferred popups use shorter cells: 72% of the key height, but never less than the key's
        // text height plus dp(4). For example, a key 100 px tall with 40 px text and dp(4)=8 gives
        // max(48, 72) = 72.
        if (deferredInput) {
            Paint.FontMetrics keyMetrics = key.getPaint().getFontMetrics();
            int keyTextHeight = (int) Math.ceil(keyMetrics.descent - keyMetrics.ascent);
            cellHeight = Math.max(keyTextHeight + theme.dp(4),
                    Math.round(cellHeight * 0.72f));
        }
        float hintTextSize = Math.min(theme.dp(10), key.getTextSize() * 0.36f);
        // When any option has a width hint to show, cells grow so that the main text, the small
        // hint row and dp(6) all fit.
        if (deferredInput && widthHints
                && Arrays.stream(options).anyMatch(option -> !SymbolData.widthHint(
                option, false).isEmpty())) {
            Paint hintPaint = new Paint();
            hintPaint.setTextSize(hintTextSize);
            Paint.FontMetrics hintMetrics = hintPaint.getFontMetrics();
            Paint.FontMetrics keyMetrics = key.getPaint().getFontMetrics();
            int mainTextHeight = (int) Math.ceil(
                    keyMetrics.descent - keyMetrics.ascent);
            int hintRowHeight = (int) Math.ceil(
                    hintMetrics.descent - hintMetrics.ascent);
            cellHeight = Math.max(cellHeight, mainTextHeight + hintRowHeight
                    + theme.dp(6));
        }
        // One cell per option plus padding, capped at the root's width but never narrower than one
        // cell. For example, 80 px cells, 5 options, pad 4 and a 1000 px root give min(1000, 408)
        // = 408.
        int width = Math.min(Math.max(cellWidth, root.getWidth()),
                cellWidth * options.length + pad * 2);
        int height = cellHeight + pad * 2;
        Paint hintPaint = new Paint();
        hintPaint.setTextSize(hintTextSize);
        Paint.FontMetrics optionMetrics = hintPaint.getFontMetrics();
        int hintTextHeight = (int) Math.ceil(
                optionMetrics.descent - optionMetrics.ascent);
        boolean usesHintRow = deferredInput && widthHints
                && Arrays.stream(options).anyMatch(option -> !SymbolData
                .widthHint(option, false).isEmpty());
        // Top padding that pushes each option's main text below the hint row; it is zero when no
        // hint row is drawn.
        int hintRowHeight = usesHintRow ? hintTextHeight + theme.dp(3) : 0;
        for (int i = 0; i < options.length; i++) {
            TextView option = new SymbolOptionView(key.getContext(),
                    SymbolData.widthHint(options[i], !(deferredInput && widthHints)),
                    theme.dp(3), hintTextSize);
            option.setText(options[i]);
            option.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, key.getTextSize());
            option.setTypeface(Typeface.DEFAULT);
            option.setGravity(Gravity.CENTER);
            option.setPadding(0, hintRowHeight, 0, 0);
            // Zero width with weight 1 splits the menu width equally, which the move handler
            // relies on when it maps x to an index.
            menu.addView(option, new LinearLayout.LayoutParams(0, cellHeight, 1));
        }
        // Starts on the option that matches the key's current label, or on the first option if
        // none matches.
        selected = Math.max(0, Arrays.asList(options).indexOf(key.getText().toString()));
        highlightBg = theme.actionKey();
        lastHighlighted = -1;
        highlight();
        popup = new PopupWindow(menu, width, height, false);
        // Not touchable, so the gesture keeps arriving at this listener on the key; the popup only
        // displays.
        popup.setTouchable(false);
        popup.setClippingEnabled(true);
        popup.setElevation(theme.dp(3));
        // Window coordinates here, to match showAtLocation on root. This overwrites keyLoc, which
        // onTouch refills with screen coordinates before each use.
        key.getLocationInWindow(keyLoc);
        float cellFull = (width - pad * 2f) / options.length;
        float keyCenter = keyLoc[0] + key.getWidth() / 2f;
        // Place the popup so the currently selected option sits over the key.
        float gridLeft = keyCenter - (pad + selected * cellFull + cellFull / 2f);
        // For example, a key center at 500 with pad 4, 80 px cells and selected 2 gives 500 - (4 +
        // 160 + 40) = 296, which is then kept within the screen width.
        int maxX = key.getResources().getDisplayMetrics().widthPixels - width;
        int x = Math.max(0, Math.min(Math.round(gridLeft), maxX));
        // Sits directly above the key, pinned to the top edge when there is not enough room.
        int y = Math.max(0, keyLoc[1] - height);
        try {
            popup.showAtLocation(root, Gravity.TOP | Gravity.LEFT, x, y);
        } catch (WindowManager.BadTokenException tokenLost) {
            // The window token is no longer valid; drop the popup and cancel the gesture.
            close();
            cancelled = true;
        }
    }

    /**
     * Moves the highlight to selected and touches at most two cells after the first call. It does
     * nothing without a menu or when the selection has not changed.
     */
    private void highlight() {
        if (menu == null || selected == lastHighlighted) return;
        int count = menu.getChildCount();
        if (lastHighlighted < 0) {
            // Initial paint: walk everything once, then settle into diffs only.
            for (int i = 0; i < count; i++) {
                TextView option = (TextView) menu.getChildAt(i);
                option.setTextColor(i == selected ? 0xFFFFFFFF : theme.ink);
                option.setBackground(i == selected ? highlightBg : null);
            }
        } else {
            if (lastHighlighted < count) {
                TextView previous = (TextView) menu.getChildAt(lastHighlighted);
                previous.setTextColor(theme.ink);
                previous.setBackground(null);
            }
            if (selected >= 0 && selected < count) {
                TextView current = (TextView) menu.getChildAt(selected);
                current.setTextColor(0xFFFFFFFF);
                current.setBackground(highlightBg);
            }
        }
        lastHighlighted = selected;
    }

    private final int[] keyLoc = new int[2];
    private final int[] menuLoc = new int[2];

    /**
     * Cancels a pending hold, hides the preview and popup, and resets highlight state so the next
     * show starts with a full repaint. It leaves active, cancelled and selected to its callers.
     */
    private void close() {
        key.removeCallbacks(hold);
        dismissPreview.run();
        if (popup != null) {
            try {
                popup.dismiss();
            } catch (RuntimeException ignored) {
                // The popup may already be gone; cleanup is complete either way.
            }
            popup = null;
        }
        menu = null;
        highlightBg = null;
        lastHighlighted = -1;
    }

    /**
     * Event coordinates are relative to the key, so adding this screen position makes them
     * screen-absolute.
     */
    private void readScreenPos(MotionEvent event) {
        key.getLocationOnScreen(keyLoc);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // With no options there is no popup or choice, so the touch is left to the key's default
        // handling.
        if (options.length == 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears any popup or pending hold left from a previous gesture before starting a
                // new one.
                close();
                active = true;
                cancelled = false;
                selected = 0;
                readScreenPos(event);
                downX = keyLoc[0] + event.getX();
                downY = keyLoc[1] + event.getY();
                key.setPressed(true);
                preview.run();
                if (!deferredInput) {
                    // Non-deferred keys type their tag at once, and a later popup pick replaces
                    // that text.
                    input.accept(key.getTag().toString());
                }
                // Taken after the immediate input so the typed tag is part of the baseline that
                // release compares against.
                compositionAtDown = composition.get();
                key.postDelayed(hold, OneHandGesture.holdDelay(event));
                return true;
            case MotionEvent.ACTION_MOVE:
                readScreenPos(event);
                float x = keyLoc[0] + event.getX(), y = keyLoc[1] + event.getY();
                if (menu == null) {
                    // Before the popup shows, a drag more than a key's width or height away
                    // abandons the hold, so the popup never appears for this gesture.
                    if (Math.abs(x - downX) > key.getWidth() || Math.abs(y - downY) > key.getHeight()) {
                        cancelled = true;
                        key.removeCallbacks(hold);
                    }
                } else {
                    menu.getLocationOnScreen(menuLoc);
                    // Only a horizontal move beyond the touch slop changes the
                    // initially selected option.
                    if (Math.abs(x - downX) > touchSlop) {
                        // Maps x across the popup's inner width to a cell index, clamped to the
                        // ends. For example, a menu at 296 with dp(2)=4, inner width 400 and 5
                        // options, at x=420, gives (120*5)/400 = 1.5, so index 1.
                        selected = Math.max(0, Math.min(options.length - 1, (int)
                                (((x - menuLoc[0] - theme.dp(2)) * options.length)
                                        / Math.max(1, menu.getWidth() - theme.dp(4)))));
                    }
                    // Recomputed on every move, so sliding back into the band un-cancels. The
                    // gesture counts as cancelled when the finger is more than dp(48) above the
                    // menu or more than dp(64) below the down point.
                    cancelled = y < menuLoc[1] - theme.dp(48) || y > downY + theme.dp(64);
                    highlight();
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean hadPopup = menu != null;
                // A plain tap: the gesture ended before any popup showed.
                boolean typedNow = active && !cancelled && menu == null;
                String choice = options[selected];
                boolean committed = active && !cancelled && hadPopup
                        && compositionAtDown.equals(composition.get());
                active = false;
                key.setPressed(false);
                // The popup and preview close before the callbacks run, so the chosen text lands
                // after the popup is gone.
                close();
                // Deferred keys typed nothing on down, so the pick is input; the others replace
                // the tag typed on down.
                if (committed) (deferredInput ? input : replace).accept(choice);
                else if (typedNow && deferredInput) key.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Ends the gesture without typing or clicking.
                active = false;
                key.setPressed(false);
                close();
                return true;
        }
        return true;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // A popup or pending hold must not outlive the key's window, so detaching ends any gesture
        // in progress.
        active = false;
        key.setPressed(false);
        close();
    }

    /**
     * Option cell that draws its own text, shrunk to fit, and a faded hint in the top-right
     * corner. onDraw reads the TextView's text and color but does not call super, so the normal
     * text rendering is skipped.
     */
    static final class SymbolOptionView extends TextView {
        private final Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint.FontMetrics metrics = new Paint.FontMetrics();
        private final Paint.FontMetrics hintMetrics = new Paint.FontMetrics();
        final String widthHint;
        private final int inset;

        SymbolOptionView(Context context, String widthHint, int inset, float hintTextSize) {
            super(context);
            this.widthHint = widthHint;
            this.inset = inset;
            hintPaint.setTypeface(Typeface.DEFAULT);
            hintPaint.setTextSize(hintTextSize);
            hintPaint.setTextAlign(Paint.Align.RIGHT);
            hintPaint.getFontMetrics(hintMetrics);
            if (!widthHint.isEmpty()) {
                // Only cells that carry a hint get an accessibility description.
                setContentDescription(widthHint + "角符号");
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mainPaint.set(getPaint());
            mainPaint.setColor(getCurrentTextColor());
            mainPaint.setTextAlign(Paint.Align.CENTER);
            CharSequence text = getText();
            int length = text.length();
            // Text wider than the cell minus both insets shrinks proportionally. For example,
            // width 80 and inset 6 leave 68, so text 85 px wide is scaled by 68/85 = 0.8.
            float maxWidth = Math.max(1f, getWidth() - inset * 2f);
            float measuredWidth = mainPaint.measureText(text, 0, length);
            if (measuredWidth > maxWidth) {
                mainPaint.setTextSize(mainPaint.getTextSize() * maxWidth / measuredWidth);
            }
            mainPaint.getFontMetrics(metrics);
            // The free area starts below the top padding, so the hint row reserved in show is kept
            // clear.
            float top = getPaddingTop() + inset;
            float bottom = getHeight() - inset;
            float measuredHeight = metrics.descent - metrics.ascent;
            float availableHeight = bottom - top;
            if (measuredHeight > availableHeight) {
                mainPaint.setTextSize(mainPaint.getTextSize()
                        * Math.max(1f, availableHeight) / measuredHeight);
                mainPaint.getFontMetrics(metrics);
            }
            int save = canvas.save();
            canvas.clipRect(0, 0, getWidth(), getHeight());
            // Puts the middle of the ascent-to-descent box at the middle of the free area.
            float baseline = (top + bottom - metrics.ascent - metrics.descent) / 2f;
            canvas.drawText(text, 0, length, getWidth() / 2f, baseline, mainPaint);
            canvas.restoreToCount(save);
            if (widthHint.isEmpty()) return;
            hintPaint.setColor(getCurrentTextColor());
            // The hint is drawn at 65% of the text color's alpha, so it follows the switch to
            // white when the cell is highlighted.
            hintPaint.setAlpha(Math.round(Color.alpha(getCurrentTextColor()) * 0.65f));
            // With right-aligned paint, the hint's right edge sits inset from the cell's right
            // side and its top sits at the inset.
            canvas.drawText(widthHint, getWidth() - inset,
                    inset - hintMetrics.ascent, hintPaint);
        }
    }
}
