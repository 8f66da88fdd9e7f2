/*
 * Maps a stored candidate background selection to a fill and a readable text color and paints that
 * fill as a pill behind a candidate TextView. A selection indexes seven five-shade families, then
 * the ThemeColors entries, with -1 meaning no background. Selection is stored per light or dark
 * mode, tokenForColor turns an arbitrary color back into a selection, and colorLabel names one.
 */
package com.soldalia.ime;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.util.Locale;

/** Background and text colors for candidate views. */
final class CandidateAppearance {
    static final String KEY = "candidateBackground";
    static final String[] FAMILIES = {"灰色", "蓝色", "绿色", "红色", "橙色", "黄色", "主题蓝"};
    static final int[][] COLORS = {
            {0xfff0f2f5, 0xffdde2e8, 0xffbcc6d2, 0xff8795a6, 0xff536173},
            {0xffeef5ff, 0xffd6e7ff, 0xffa4c7f5, 0xff5c91d8, 0xff24569a},
            {0xffedf8f1, 0xffcfebdc, 0xff9bd3b4, 0xff5ca87e, 0xff286d49},
            {0xffffebee, 0xffffcdd2, 0xffef9a9a, 0xffef5350, 0xffc62828},
            {0xfffff3e0, 0xffffe0b2, 0xffffb74d, 0xffff9800, 0xffef6c00},
            {0xfffffde7, 0xfffff9c4, 0xfffff176, 0xffffeb3b, 0xfff9a825},
            {0xffe5f1ff, 0xffb3d5ff, 0xff66acff, 0xff3391ff, 0xff006eff}};
    /**
     * Selections 0 to 34 are the families, by family times five plus shade, and any above that are
     * ThemeColors entries in order.
     */
    static final int COLOR_COUNT = COLORS.length * 5 + ThemeColors.COLORS.length;
    static String key(boolean dark) { return KEY + (dark ? ".dark" : ".light"); }
    /**
     * The mode-specific key wins, then the unsuffixed key, then -1, and the result is clamped to
     * -1 through COLOR_COUNT - 1.
     */
    static int selection(SharedPreferences preferences, boolean dark) {
        return Math.max(-1, Math.min(COLOR_COUNT - 1,
                preferences.getInt(key(dark), preferences.getInt(KEY, -1))));
    }
    /**
     * Requires a selection of at least 0, since -1 would index shade -1; example: 7 gives family
     * 1, shade 2.
     */
    static int color(int selection) {
        return selection >= COLOR_COUNT - ThemeColors.COLORS.length
                ? ThemeColors.COLORS[selection - COLOR_COUNT + ThemeColors.COLORS.length]
                : COLORS[selection / 5][selection % 5];
    }
    /** Selection 34 follows the settings palette accent. */
    static int color(int selection, boolean dark) {
        return selection == 34 ? SettingsPalette.of(dark).accent : color(selection);
    }
    /**
     * The palette selection the colour readers store for a picked colour: the exact entry, else
     * the nearest one by RGB distance.
     */
    static int tokenForColor(int rgb, boolean dark) {
        // Squared RGB distance with a strict comparison, so ties keep the lowest selection, an
        // exact match gives distance 0, and alpha is ignored.
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int selection = 0; selection < COLOR_COUNT; selection++) {
            int color = color(selection, dark);
            long r = Color.red(color) - Color.red(rgb), g = Color.green(color) - Color.green(rgb),
                    b = Color.blue(color) - Color.blue(rgb);
            long distance = r * r + g * g + b * b;
            if (distance < bestDistance) {
                best = selection;
                bestDistance = distance;
            }
        }
        return best;
    }
    /**
     * Family entries read as name plus 1-based shade, so 7 becomes the second family name and "3";
     * theme entries show their RGB as hex with alpha masked off.
     */
    static String colorLabel(int selection, boolean dark) {
        return selection < COLOR_COUNT - ThemeColors.COLORS.length
                ? FAMILIES[selection / 5] + " " + (selection % 5 + 1)
                : String.format(Locale.ROOT, "#%06X", color(selection, dark) & 0xFFFFFF);
    }
    private static double luminance(int color) {
        double[] values = {Color.red(color) / 255.0, Color.green(color) / 255.0,
                Color.blue(color) / 255.0};
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i] <= .04045 ? values[i] / 12.92
                    : Math.pow((values[i] + .055) / 1.055, 2.4);
        }
        return 0.2126 * values[0] + 0.7152 * values[1] + 0.0722 * values[2];
    }
    static int ink(int color) {
        double l = luminance(color);
        // Picks black when its contrast ratio against the fill is at least that of white; example:
        // luminance 0.18 gives 4.6 against black versus about 4.57 against white, so black.
        return (l + .05) / .05 >= 1.05 / (l + .05) ? 0xff000000 : 0xffffffff;
    }
    static int ink(int selection, boolean dark) {
        // Selections 32 to 34 always get white text, whatever their luminance.
        return selection >= 32 && selection <= 34 ? 0xffffffff
                : ink(color(selection, dark));
    }
    static void apply(TextView view, SharedPreferences preferences, GlassTheme theme) {
        int selection = selection(preferences, theme.dark);
        // With no selection the view stays transparent and uses the theme ink.
        if (selection < 0) {
            view.setBackgroundColor(0);
            view.setTextColor(theme.ink);
            return;
        }
        int color = color(selection, theme.dark);
        view.setBackground(new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            boolean pressed;
            @Override public void draw(Canvas c) {
                Rect b = getBounds();
                paint.setColor(pressed
                        ? GlassTheme.blend(color, ink(selection, theme.dark), .12f) : color);
                // The pill hugs the text plus 12dp, is at most 26dp tall, and is capped to the
                // view bounds and centered in them.
                float w = Math.min(b.width(),
                        view.getPaint().measureText(view.getText().toString()) + theme.dp(12));
                float h = Math.min(b.height(), theme.dp(26));
                c.drawRoundRect(b.exactCenterX() - w / 2, b.exactCenterY() - h / 2,
                        b.exactCenterX() + w / 2, b.exactCenterY() + h / 2,
                        theme.dp(6), theme.dp(6), paint);
            }
            // Reports a change and redraws only when the pressed flag actually flips.
            @Override protected boolean onStateChange(int[] states) {
                boolean next = false; for (int s : states)
                    if (s == android.R.attr.state_pressed) next = true;
                if (next == pressed) return false; pressed = next; invalidateSelf(); return true;
            }
            @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            // Without this the view would never forward press states, and the pressed tint would
            // never show.
            @Override public boolean isStateful() { return true; }
        });
        view.setTextColor(ink(selection, theme.dark));
    }
    private CandidateAppearance() {}
}
