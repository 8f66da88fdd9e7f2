/*
 * Builds a color-picker panel for a settings sheet with three tabs: a preset grid from
 * CandidateAppearance, an RGB editor with a slider and a numeric field per channel, and a shade
 * grid for one color family. Each path that picks a new color ends in choose. choose stores the
 * value in rgb, re-marks the affected swatches, refreshes the sample chip and hex readout, and
 * passes a token from CandidateAppearance.tokenForColor to onColor. The tab and family live in a
 * BrowseState the caller supplies, so a later picker built with the same object reopens where the
 * user left off. showTab rebuilds the content area from scratch on every switch, so swatches,
 * fields and sliders only ever refer to views of the visible tab.
 */
package com.soldalia.ime;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

final class KeyboardColorPicker extends LinearLayout {
    /**
     * Array position is the tab index read by showTab: 1 opens the RGB panel, 2 the shade grid,
     * and any other value the presets.
     */
    private static final String[] TABS = {"预设", "RGB", "精选"};
    /**
     * Positions here line up with the rows of SHADES, because browse.family picks both the
     * dropdown label and the shade row; the two arrays must keep the same length and order.
     */
    private static final String[] FAMILIES = {
            "灰色", "红色", "橙色", "琥珀色", "绿色", "青色",
            "蓝色", "靛蓝", "紫色", "粉色", "棕色", "黄色"};
    /** Shades per family, lightest to darkest. */
    private static final int[][] SHADES = {
            {-328966, -723723, -1776409, -2829096, -6184534, -9342598, -11382181,
                    -12632250, -14211286, -15198181, -16185077},
            {-68878, -72990, -79158, -219739, -495247, -1096636,
                    -2349530, -4645860, -6743269, -8446691, -12252662},
            {-2067, -4651, -75862, -148876, -290244, -429290,
                    -1419252, -4046580, -6671342, -8639214, -12381177},
            {-1045, -68665, -137590, -208051, -278748, -680437,
                    -2525434, -4959479, -7192562, -8899313, -12248573},
            {-983564, -2294553, -4458544, -7934036, -11870592, -14498466,
                    -15293622, -15368131, -15309516, -15445203, -16437738},
            {-1245441, -3147010, -5901316, -9967367, -14494738, -16337196,
                    -16215630, -15829872, -15376779, -15315357, -16239804},
            {-1050881, -2364674, -4203522, -7092739, -10443270, -12877066,
                    -14326805, -14856488, -14794577, -14796150, -15260332},
            {-1117441, -2037761, -3681538, -5917444, -8286984, -10262799,
                    -11581723, -12371766, -13160285, -13554047, -14804149},
            {-330241, -792321, -1452545, -2575106, -4160260, -5745161,
                    -7130134, -8510770, -9756248, -11002745, -12908700},
            {-134408, -202765, -274456, -415532, -757066, -1292135,
                    -2414729, -4319139, -6482099, -8185789, -11532508},
            {-1806, -726562, -1518401, -2574437, -4417415, -5931941,
                    -7839162, -9548488, -11125717, -12505822, -14083051},
            {-66328, -67133, -69494, -139193, -340971, -1395960,
                    -3503612, -6200825, -8041202, -9355502, -12443642}
    };

    /** Browsing position (tab and shade family) kept between pickers. */
    static final class BrowseState {
        /**
         * Defaults to 0, so a fresh BrowseState opens on the preset tab.
         */
        int tab;
        /**
         * Selects the seventh entry of both FAMILIES and SHADES by default, and must stay below
         * FAMILIES.length.
         */
        int family = 6;
    }

    private final SetupActivity activity;
    private final SettingsPalette palette;
    private final boolean editingDark;
    private final String presetTag;
    private final BrowseState browse;
    private final IntConsumer onColor;

    /**
     * Every Swatch on the visible panel, kept so choose can re-mark them; showTab clears it before
     * building a new panel.
     */
    private final ArrayList<Swatch> swatches = new ArrayList<>();
    private final TextView[] tabs = new TextView[TABS.length];
    private final View sample;
    private final TextView hex;
    private final LinearLayout content;
    /**
     * sliders and fields are filled only while the RGB tab is built and are nulled by showTab
     * otherwise; setComponent indexes them and is reached only from listeners on those same views.
     */
    private final SeekBar[] sliders = new SeekBar[3];
    private final EditText[] fields = new EditText[3];
    /**
     * Kept opaque: the constructor forces alpha to 0xFF and setComponent replaces only one color
     * byte, so the alpha byte survives.
     */
    private int rgb;
    /**
     * True only while setComponent mirrors a value into the other control, so the field's text
     * watcher does not call setComponent a second time.
     */
    private boolean syncing;

    KeyboardColorPicker(SetupActivity activity, boolean editingDark, int initialRgb,
                        String presetTag, BrowseState browse, IntConsumer onColor) {
        super(activity);
        this.activity = activity;
        palette = SettingsPalette.of(activity);
        this.editingDark = editingDark;
        this.presetTag = presetTag;
        this.browse = browse;
        this.onColor = onColor;
        // Forcing full alpha, e.g. 0x00336699 becomes 0xFF336699, so swatch equality checks and
        // the hex readout work on opaque values.
        rgb = initialRgb | 0xFF000000;
        setOrientation(VERTICAL);
        // Lets showTab call requestFocus on the picker itself to pull focus away from an RGB field
        // before that field is removed.
        setFocusableInTouchMode(true);
        setPadding(dp(14), dp(8), dp(14), dp(10));
        setTag("tour.palette");

        // Equal-width tabs filling the sheet width.
        LinearLayout switcher = new LinearLayout(activity);
        switcher.setPadding(dp(3), dp(3), dp(3), dp(3));
        switcher.setBackground(shape(palette.backdrop, 11));
        addView(switcher);
        for (int i = 0; i < TABS.length; i++) {
            tabs[i] = label(TABS[i], 14, palette.ink);
            tabs[i].setFocusable(true);
            tabs[i].setMinHeight(dp(36));
            tabs[i].setTag("palette.tab." + i);
            // Zero width with weight 1 splits the switcher evenly among the tabs.
            switcher.addView(tabs[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            int tab = i;
            tabs[i].setOnClickListener(view -> {
                // Tapping the tab already shown does nothing, so the panel and any field focus are
                // not rebuilt.
                if (browse.tab != tab) {
                    browse.tab = tab;
                    showTab();
                }
            });
        }
        LinearLayout readout = new LinearLayout(activity);
        readout.setGravity(Gravity.CENTER_VERTICAL);
        readout.setPadding(0, dp(10), 0, dp(8));
        sample = new View(activity);
        readout.addView(sample, new LayoutParams(dp(20), dp(20)));
        hex = label("", 13, palette.muted);
        hex.setTypeface(Typeface.MONOSPACE);
        hex.setPadding(dp(8), 0, 0, 0);
        hex.setTag("palette.hex");
        readout.addView(hex);
        addView(readout);
        content = new LinearLayout(activity);
        content.setOrientation(VERTICAL);
        addView(content);
        // The readout is filled before the first panel so the chip and hex show the initial color
        // at once.
        updateReadout();
        showTab();
    }

    /**
     * Swap panels, first dropping the soft keyboard if one of the RGB
     * fields has focus.
     */
    private void showTab() {
        // Only fields of this picker count; hiding the soft keyboard and moving focus to the
        // picker happens before removeAllViews, so focus never stays on a field that is about to
        // be detached.
        if (activity.getCurrentFocus() instanceof EditText && indexOfField(activity.getCurrentFocus()) >= 0) {
            InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            requestFocus();
        }
        // Everything from the previous tab is dropped; nulling fields also keeps indexOfField from
        // matching stale views on later tabs.
        content.removeAllViews();
        swatches.clear();
        Arrays.fill(fields, null);
        Arrays.fill(sliders, null);
        for (int i = 0; i < tabs.length; i++) {
            boolean current = i == browse.tab;
            tabs[i].setSelected(current);
            tabs[i].setTextColor(current ? palette.ink : palette.muted);
            tabs[i].setTypeface(Typeface.DEFAULT, current ? Typeface.BOLD : Typeface.NORMAL);
            tabs[i].setBackground(current ? shape(palette.surface, 8) : null);
            tabs[i].setElevation(current ? dp(1) : 0);
        }
        if (browse.tab == 1) {
            showRgb();
        } else if (browse.tab == 2) {
            showShades();
        } else {
            showPresets();
        }
    }

    /**
     * Compares by identity and returns -1 when the view is not one of the current fields,
     * including while no RGB tab is shown and every slot is null.
     */
    private int indexOfField(View view) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == view) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lays presets out column-wise: each row holds one shade position across all groups, assuming
     * every row of CandidateAppearance.COLORS is as long as the first.
     */
    private void showPresets() {
        int groups = CandidateAppearance.COLORS.length;
        int shades = CandidateAppearance.COLORS[0].length;
        for (int shade = 0; shade < shades; shade++) {
            LinearLayout row = row(25);
            for (int group = 0; group < groups; group++) {
                // Example: with 5 shades per group, group 2 at shade 3 gives index 2 * 5 + 3 = 13.
                int index = group * shades + shade;
                swatch(row, CandidateAppearance.color(index, editingDark),
                        presetTag + index, CandidateAppearance.colorLabel(index, editingDark));
            }
        }
        // Remaining colors, eight to a line below a gap.
        spacer(8);
        // Any indices past the grouped block follow in rows of up to eight; with 10 leftovers that
        // is a row of 8 and a row of 2, and because each swatch has weight 1 the two in the short
        // row each take half the width.
        for (int start = groups * shades; start < CandidateAppearance.COLOR_COUNT; start += 8) {
            LinearLayout row = row(24);
            for (int index = start; index < Math.min(start + 8, CandidateAppearance.COLOR_COUNT); index++) {
                swatch(row, CandidateAppearance.color(index, editingDark),
                        presetTag + index, CandidateAppearance.colorLabel(index, editingDark));
            }
        }
    }

    private void showShades() {
        // The parent of the row view returned by activity.optionRow becomes the tap target;
        // picking a family in the choice dialog stores it in browse and rebuilds the tab.
        View dropdownRow = activity.optionRow(content, "主题色",
                FAMILIES[browse.family] + "  ›", null);
        View anchor = (View) dropdownRow.getParent();
        anchor.setFocusable(true);
        anchor.setOnClickListener(view -> activity.trackDialog(SettingsDialog.choice(activity,
                anchor, "主题色", FAMILIES, browse.family, family -> {
                    browse.family = family;
                    showTab();
                })));
        spacer(8);
        LinearLayout row = row(34);
        // Swatch labels use the family name plus a 1-based shade position, e.g. the first shade is
        // labeled with the family name and 1.
        int[] shades = SHADES[browse.family];
        for (int i = 0; i < shades.length; i++) {
            swatch(row, shades[i], "palette.shade." + i, FAMILIES[browse.family] + " " + (i + 1));
        }
    }

    private LinearLayout row(int heightDp) {
        LinearLayout row = new LinearLayout(activity);
        // Forced left-to-right so swatch order, such as lightest to darkest shades, stays the same
        // in right-to-left locales.
        row.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        content.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(heightDp)));
        return row;
    }

    private void spacer(int heightDp) {
        // An empty one-pixel-wide view that only adds vertical space.
        content.addView(new View(activity), new LayoutParams(1, dp(heightDp)));
    }

    /**
     * Swatches share the row evenly by weight and are registered in swatches so choose can update
     * their marks.
     */
    private void swatch(LinearLayout row, int color, String tag, String label) {
        Swatch swatch = new Swatch(color, tag, label);
        swatches.add(swatch);
        row.addView(swatch, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    private void choose(int color) {
        // Re-selecting the current color is a no-op, so onColor is not called again for an
        // unchanged value.
        if (color == rgb) {
            return;
        }
        rgb = color;
        for (Swatch swatch : swatches) {
            // isSelected still reflects the old color here, so only the previously checked swatch
            // and those equal to the new color are redrawn instead of every swatch.
            if (swatch.isSelected() || swatch.color == rgb) {
                swatch.mark();
            }
        }
        updateReadout();
        // The callback receives the token from CandidateAppearance.tokenForColor for the current
        // light or dark mode, not the raw color.
        onColor.accept(CandidateAppearance.tokenForColor(rgb, editingDark));
    }

    private void updateReadout() {
        GradientDrawable chip = shape(rgb, 5);
        // A 1dp divider-colored stroke keeps the chip visible when the color matches the sheet
        // background.
        chip.setStroke(dp(1), palette.divider);
        sample.setBackground(chip);
        hex.setText(hex(rgb));
    }

    private void showRgb() {
        String[] channelNames = {"R", "G", "B"};
        String[] channelLabels = {"红", "绿", "蓝"};
        int[] tints = {0xFFDB4F50, 0xFF258151, 0xFF2879D8};
        for (int i = 0; i < 3; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(48));
            content.addView(row);
            TextView letter = label(channelNames[i], 15, palette.ink);
            letter.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(letter, new LayoutParams(dp(24), LayoutParams.WRAP_CONTENT));
            SeekBar slider = new SeekBar(activity);
            sliders[i] = slider;
            slider.setMax(255);
            // Slider and field both start from the current channel value taken out of rgb.
            slider.setProgress(component(i));
            slider.setTag("palette.slider." + channelNames[i]);
            slider.setContentDescription(channelLabels[i] + "色通道");
            slider.setThumbTintList(ColorStateList.valueOf(tints[i]));
            slider.setProgressTintList(ColorStateList.valueOf(tints[i]));
            row.addView(slider, new LayoutParams(0, dp(46), 1));
            EditText number = new EditText(activity);
            fields[i] = number;
            number.setSingleLine(true);
            number.setGravity(Gravity.CENTER);
            number.setSelectAllOnFocus(true);
            number.setTextColor(palette.ink);
            number.setTextSize(15);
            number.setInputType(InputType.TYPE_CLASS_NUMBER);
            number.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            number.setTag("palette.value." + channelNames[i]);
            number.setContentDescription(channelLabels[i] + "色数值，0 到 255");
            // Builds the text the edit would produce and accepts it only if empty or one to three
            // digits no larger than 255; otherwise it returns the replaced span so the field keeps
            // its old text. Example: typing 6 after 25 gives 256 and is rejected, typing 5 gives
            // 255 and is kept.
            number.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
                String next = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                return next.isEmpty() || next.matches("[0-9]{1,3}")
                        && Integer.parseInt(next) <= 255 ? null : dest.subSequence(dstart, dend);
            }});
            // The initial text is set before the watcher is attached, so filling the field does
            // not trigger setComponent.
            number.setText(Integer.toString(component(i)));
            row.addView(number, new LayoutParams(dp(54), LayoutParams.WRAP_CONTENT));
            int channel = i;
            number.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text is skipped because the filter allows clearing the field; any
                    // other text is at most three digits no larger than 255, so the parse stays
                    // within range.
                    if (!syncing && s.length() > 0) {
                        setComponent(channel, Integer.parseInt(s.toString()), false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // A field left empty gets the channel's current value back once it loses focus.
            number.setOnFocusChangeListener((view, focused) -> {
                if (!focused && number.length() == 0) {
                    number.setText(Integer.toString(component(channel)));
                }
            });
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count; the programmatic setProgress in setComponent reports
                    // fromUser false, which prevents a loop.
                    if (fromUser) {
                        setComponent(channel, progress, true);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    private int component(int index) {
        // Index 0 shifts by 16 for red, 1 by 8 for green, 2 by 0 for blue; for 0xFF336699, index 1
        // gives 0x66, which is 102.
        return (rgb >> (16 - index * 8)) & 0xFF;
    }

    private void setComponent(int index, int value, boolean slider) {
        int shift = 16 - index * 8;
        // Clears the channel's byte and inserts the new value; e.g. index 0 with 255 on 0xFF336699
        // gives 0xFFFF6699, with alpha left as it was.
        choose((value << shift) | (rgb & ~(0xFF << shift)));
        // Only the control that did not originate the change is updated, with syncing raised so
        // the field watcher ignores the text set here.
        syncing = true;
        if (slider) {
            fields[index].setText(Integer.toString(value));
        } else {
            sliders[index].setProgress(value);
        }
        syncing = false;
    }

    private static String hex(int color) {
        // Drops alpha and prints six uppercase hex digits; Locale.ROOT keeps the digits ASCII in
        // every locale.
        return String.format(Locale.ROOT, "#%06X", color & 0x00FFFFFF);
    }

    private int dp(float value) {
        // Converts density-independent pixels to rounded pixels, e.g. 14dp at density 2.0 gives
        // 28px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private TextView label(String text, int sp, int color) {
        TextView label = new TextView(activity);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(sp);
        label.setTextColor(color);
        label.setText(text);
        return label;
    }

    /** One color swatch; the selected one shows a check mark and an inner stroke. */
    private final class Swatch extends FrameLayout {
        final int color;
        final TextView face;

        Swatch(int color, String tag, String description) {
            super(activity);
            this.color = color;
            setTag(tag);
            setFocusable(true);
            // The hex code is appended to the description unless the label already is exactly that
            // hex string, so screen readers do not hear it twice.
            setContentDescription(description.equals(hex(color)) ? description
                    : description + " " + hex(color));
            // The check mark's text color comes from CandidateAppearance.ink for this swatch's
            // color.
            face = label("", 13, CandidateAppearance.ink(color));
            face.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            GradientDrawable shape = shape(color, 2);
            // A thin translucent gray outline keeps swatches close to the background color
            // distinguishable.
            shape.setStroke(dp(0.5f), 0x29808080);
            face.setBackground(shape);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.setMargins(dp(1), dp(1), dp(1), dp(1));
            addView(face, lp);
            setOnClickListener(view -> choose(color));
            // Marking at build time checks a swatch that already equals the current color.
            mark();
        }

        void mark() {
            // Selection is recomputed from rgb rather than passed in, so a call on a swatch that
            // lost the match clears its check.
            boolean selected = color == rgb;
            setSelected(selected);
            face.setText(selected ? "✓" : "");
            // A fresh foreground is set on every call; when unselected it has no stroke, which
            // removes the ring left by an earlier selection.
            GradientDrawable stroke = shape(0, 2);
            if (selected) {
                stroke.setStroke(dp(2), CandidateAppearance.ink(color));
            }
            face.setForeground(stroke);
        }
    }
}
