/*
 * Shared styling helpers for settings pages: animation timing, scroll view setup, a rounded group
 * background, and a navigation header with a title, back button and page icon. Colors come from
 * the SettingsPalette passed in, and sizes are given in dp and scaled by the display density at
 * each call. The header calls pageIcon with its title to choose the trailing icon.
 */
package com.soldalia.ime;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

final class SettingsPageStyle {
    static final float PARALLAX = 0.25f;

    /**
     * Corner radius is 23% of the view's height, so a 48px-tall icon gets about an 11px radius;
     * the 0.38 alpha only weakens the shadow the outline casts.
     */
    static final ViewOutlineProvider ICON_OUTLINE = new ViewOutlineProvider() {
        @Override public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() * 0.23f);
            outline.setAlpha(0.38f);
        }
    };

    private SettingsPageStyle() {}

    /**
     * Read from the integer resource on every call, so changing the resource changes all settings
     * page animations together.
     */
    static long duration(Context context) {
        return context.getResources().getInteger(R.integer.settings_page_duration);
    }

    /**
     * A new interpolator is returned on each call rather than one shared instance.
     */
    static Interpolator interpolator() {
        return new PathInterpolator(0.2f, 0f, 0f, 1f);
    }

    static void configureScroll(ScrollView scrollView) {
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(true);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollView.setSmoothScrollingEnabled(true);
        // With state saving off, the scroll position is not restored when the view hierarchy's
        // saved state is restored.
        scrollView.setSaveEnabled(false);
    }

    /**
     * Titles must match exactly, and the checks run in order; a title that matches none of them,
     * and for which AppearanceColor.page returns null, falls back to the generic edit icon.
     */
    static int pageIcon(String title) {
        if ("大小设置".equals(title)) return R.drawable.settings_size;
        if ("字体设置".equals(title) || "字体颜色".equals(title)) return R.drawable.settings_type;
        if ("底部显示".equals(title)) return R.drawable.settings_bottom;
        if ("本地学习".equals(title) || "个人词库".equals(title)) return R.drawable.settings_learning;
        if ("功能按键".equals(title)) return R.drawable.settings_keys;
        if ("实时翻译".equals(title)) return R.drawable.settings_language;
        if ("我的键盘".equals(title)) return R.drawable.settings_keyboard;
        if ("辅助输入".equals(title) || "高级输入".equals(title)) return R.drawable.settings_switches;
        if ("输入体验".equals(title)) return R.drawable.settings_test_input;
        if ("按键反馈".equals(title)) return R.drawable.settings_feedback;
        if ("输入改进计划协议".equals(title) || "隐私协议".equals(title)) return R.drawable.settings_privacy;
        if ("开源组件与授权".equals(title)) return R.drawable.settings_system;
        if ("检测更新".equals(title)) return R.drawable.settings_update;
        if ("打赏作者".equals(title)) return R.drawable.settings_donate;
        if ("诊断服务".equals(title)) return R.drawable.settings_diagnosis;
        // AppearanceColor.page is consulted only after every fixed title has failed to match.
        if (AppearanceColor.page(title) != null || "外观设置".equals(title)) return R.drawable.settings_appearance;
        return R.drawable.settings_edit;
    }

    static GradientDrawable group(Context context, SettingsPalette palette) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(palette.surface);
        // A 16dp radius, so at density 2.0 the corners are 32px.
        drawable.setCornerRadius(16f * context.getResources().getDisplayMetrics().density);
        return drawable;
    }

    static FrameLayout navigationHeader(Context context, String title, SettingsPalette palette, Runnable back) {
        float density = context.getResources().getDisplayMetrics().density;
        // hit is the 48dp touch target used for the back button and the label's minimum height; at
        // density 2.75 hit is 132px and inset rounds 13.75 to 14px.
        int hit = Math.round(48f * density), inset = Math.round(5f * density);
        FrameLayout header = new FrameLayout(context);
        TextView label = new TextView(context);
        // The tag lets other code find this label with findViewWithTag.
        label.setTag("settings.title");
        label.setText(title);
        label.setTextColor(palette.ink);
        label.setTextSize(22f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setMinimumHeight(hit);
        // setAccessibilityHeading exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 28) label.setAccessibilityHeading(true);
        // Full width and wrap-content height; the equal start and end margins of hit plus inset
        // keep the text clear of the back button on one side and the icon on the other.
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        labelParams.setMarginStart(hit + inset);
        labelParams.setMarginEnd(hit + inset);
        header.addView(label, labelParams);
        SettingsBackButton backButton = new SettingsBackButton(context, palette.accent, palette.dark);
        // The caller's Runnable decides what going back means; the header only forwards the click.
        backButton.setOnClickListener(view -> back.run());
        header.addView(backButton, new FrameLayout.LayoutParams(hit, hit, Gravity.START | Gravity.CENTER_VERTICAL));
        ImageView icon = new ImageView(context);
        icon.setImageResource(pageIcon(title));
        // The icon only repeats the title, so screen readers skip it.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // 32dp plus its 4dp end margin is 36dp, which fits inside the 53dp end margin reserved
        // beside the label.
        int iconSize = Math.round(32f * density);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.END | Gravity.CENTER_VERTICAL);
        iconParams.setMarginEnd(Math.round(4f * density));
        header.addView(icon, iconParams);
        return header;
    }
}
