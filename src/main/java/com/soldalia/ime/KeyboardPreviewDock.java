/*
 * Wraps a keyboard preview view in a vertical dock with a tappable header that hides or shows it,
 * and keeps that choice in the "settings_ui" preferences under "preview.collapsed". The
 * constructor builds the header (a drawn chevron inside a ripple circle, plus a label) and places
 * the keyboard below it. It then restores the saved state through display, which is the only
 * method that updates visibility, text, rotation and padding. A tap saves the state first and then
 * displays it. While expanded, onMeasure caps the dock's height so part of the parent's space
 * stays free.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class KeyboardPreviewDock extends LinearLayout {
    private final SharedPreferences ui;
    private final View keyboard;
    private final LinearLayout toggle;
    private final Arrow arrow;
    private final TextView label;

    private boolean collapsed;

    KeyboardPreviewDock(Context context, View keyboard) {
        super(context);
        this.keyboard = keyboard;
        ui = context.getSharedPreferences("settings_ui", Context.MODE_PRIVATE);
        SettingsPalette palette = SettingsPalette.of(context);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setTag("preview.dock");

        toggle = new LinearLayout(context);
        toggle.setTag("preview.toggle");
        toggle.setGravity(Gravity.CENTER);
        toggle.setPadding(dp(12), 0, dp(12), 0);
        toggle.setMinimumHeight(dp(44));
        toggle.setFocusable(true);
        // Each tap flips whatever state display last applied.
        toggle.setOnClickListener(ignored -> setCollapsed(!collapsed));

        arrow = new Arrow(context, palette.accent);
        GradientDrawable arrowBack = new GradientDrawable();
        arrowBack.setShape(GradientDrawable.OVAL);
        arrowBack.setColor(Color.TRANSPARENT);
        arrowBack.setStroke(dp(1), palette.divider);
        GradientDrawable arrowMask = new GradientDrawable();
        arrowMask.setShape(GradientDrawable.OVAL);
        arrowMask.setColor(Color.WHITE);
        // Lets the arrow's ripple react when the whole toggle row is pressed, not only the arrow
        // itself.
        arrow.setDuplicateParentStateEnabled(true);
        // The ripple keeps the accent's RGB with its alpha forced to 0x28, and the white oval mask
        // keeps the ripple inside the circle.
        arrow.setBackground(new RippleDrawable(ColorStateList.valueOf((palette.accent & 0x00FFFFFF) | 0x28000000), arrowBack, arrowMask));
        // The arrow and label are skipped by accessibility because the toggle carries the spoken
        // text that display sets.
        arrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        toggle.addView(arrow, new LinearLayout.LayoutParams(dp(29), dp(29)));

        label = new TextView(context);
        label.setTextSize(12);
        label.setTextColor(palette.muted);
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        label.setPadding(dp(7), 0, 0, 0);
        toggle.addView(label);

        addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(keyboard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Defaults to expanded when nothing has been saved yet.
        display(ui.getBoolean("preview.collapsed", false));
    }

    private void setCollapsed(boolean collapsed) {
        ui.edit().putBoolean("preview.collapsed", collapsed).apply();
        display(collapsed);
        // Only an expand asks for a refresh, since that is when the keyboard becomes visible
        // again.
        if (!collapsed && keyboard instanceof AppearanceKeyboardPreview) {
            ((AppearanceKeyboardPreview) keyboard).scheduleRefresh();
        }
    }

    private void display(boolean collapsed) {
        this.collapsed = collapsed;
        keyboard.setVisibility(collapsed ? GONE : VISIBLE);
        String text = collapsed ? "展开预览键盘" : "收起预览键盘";
        label.setText(text);
        toggle.setContentDescription(text);
        // The path is drawn pointing up, so collapsed shows an up chevron and expanded turns it to
        // point down.
        arrow.setRotation(collapsed ? 0f : 180f);
        setPadding(0, 0, 0, collapsed ? dp(14) : 0);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With an UNSPECIFIED height there is no size to take a share of, so the spec passes
        // through. Example at density 2.625 with 1000px available: reserve = min(431, 440) = 431,
        // so the cap is AT_MOST 569. With 300px available: reserve = min(431, 132) = 132, and the
        // cap is max(116, 168) = 168.
        if (!collapsed && MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            int available = MeasureSpec.getSize(heightSpec);
            int reserve = Math.min(dp(164), Math.round(available * 0.44f));
            heightSpec = MeasureSpec.makeMeasureSpec(Math.max(dp(44), available - reserve), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a chevron that scales with the view's size, with a stroke 6.5% of its width.
     */
    private static final class Arrow extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Arrow(Context context, int color) {
            super(context);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            paint.setStrokeWidth(width * 0.065f);
            // The path is reused on every draw, so it is cleared before the points are added
            // again.
            path.rewind();
            path.moveTo(width * 0.30f, height * 0.58f);
            path.lineTo(width * 0.50f, height * 0.38f);
            path.lineTo(width * 0.70f, height * 0.58f);
            canvas.drawPath(path, paint);
        }
    }
}
