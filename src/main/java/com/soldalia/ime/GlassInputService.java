package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboard. It builds the glass panel for the selected profile: the candidate strip, a
 * GeometryBoard of GlassKey rows and the footer row, and types into the host field. A detached
 * instance made by appearancePreview draws the same panel for the settings, with no window and no
 * input connection.
 */
public final class GlassInputService extends InputMethodService {
    static final String[][] QWERTY = {
            {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l"},
            {"z", "x", "c", "v", "b", "n", "m"}};
    // Two shift taps within this window lock the capitals.
    private static final long SHIFT_LOCK_MS = 350L;
    // The service the system has bound; null while none runs.
    private static GlassInputService live;

    private SharedPreferences prefs;
    private boolean preview;
    private Boolean previewDark;
    private String profile;
    private GlassTheme theme;
    private GlassPanelView panel;
    private LinearLayout strip;
    private GeometryBoard board;
    private ImeFooterRow footer;
    private final List<GlassKey> letterKeys = new ArrayList<>();
    private GlassKey shiftKey;
    private final EnglishInput.ShiftState shift = new EnglishInput.ShiftState();
    // A single shift tap on the English layout capitalises the next letter only.
    private boolean capsOnce;

    @Override public void onCreate() {
        super.onCreate();
        try (DiagnosticLog.Span ignored = DiagnosticLog.span("service_create", System.identityHashCode(this))) {
            prefs = getSharedPreferences("appearance", MODE_PRIVATE);
            KeyboardProfiles.initializeDefaults(prefs);
            DiagnosticLog.initialize(this);
            live = this;
        }
    }

    @Override public void onDestroy() {
        try (DiagnosticLog.Span ignored = DiagnosticLog.span("service_destroy", System.identityHashCode(this))) {
            if (live == this) live = null;
            super.onDestroy();
        }
    }

    /** Builds a detached keyboard that draws the real panel for a profile in the settings. */
    static GlassInputService appearancePreview(Context context, String profile, Boolean dark) {
        GlassInputService service = new GlassInputService();
        service.attachBaseContext(context);
        service.preview = true;
        service.previewDark = dark;
        service.prefs = context.getSharedPreferences("appearance", MODE_PRIVATE);
        service.profile = profile;
        service.panel = new GlassPanelView(context);
        service.buildKeyboard();
        return service;
    }

    /** The preview's root panel; it stays the same instance and has no parent of its own. */
    View sizePreviewView() {
        return panel;
    }

    void switchPreviewProfile(String id) {
        profile = id;
        buildKeyboard();
    }

    void refreshSizePreview(boolean rebuild) {
        buildKeyboard();
        panel.setWindowActive(true);
    }

    void showAppearanceBubblePreview() {
    }

    void clearAppearanceBubblePreview() {
    }

    void closeSizePreview() {
    }

    /** A letter key of the preview, which the settings show pressed. */
    GlassKey appearancePreviewKey() {
        return letterKeys.isEmpty() ? null : letterKeys.get(0);
    }

    /** Writes the live keyboard's pending learning to its prefs; without a live keyboard, nothing. */
    static void flushLearningForTransfer() {
    }

    @Override public View onCreateInputView() {
        panel = new GlassPanelView(this);
        profile = KeyboardProfiles.selectedForInput(this);
        buildKeyboard();
        return panel;
    }

    @Override public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        if (panel == null) return;
        String selected = KeyboardProfiles.selectedForInput(this);
        if (!selected.equals(profile)) {
            profile = selected;
            buildKeyboard();
        }
        shift.reset();
        capsOnce = false;
        updateShift();
        panel.setWindowActive(true);
    }

    @Override public void onFinishInputView(boolean finishingInput) {
        if (panel != null) panel.setWindowActive(false);
        super.onFinishInputView(finishingInput);
    }

    @Override public void onComputeInsets(Insets insets) {
        super.onComputeInsets(insets);
        if (panel == null || !panel.isAttachedToWindow()) return;
        int[] location = new int[2];
        panel.getLocationInWindow(location);
        insets.contentTopInsets = insets.visibleTopInsets = location[1];
        insets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
        insets.touchableRegion.set(panel.touchableRegion());
    }

    private boolean dark() {
        if (preview) return previewDark == null ? SettingsPalette.dark(this) : previewDark;
        EditorInfo info = getCurrentInputEditorInfo();
        return AppPreferences.dark(prefs, info == null ? null : info.packageName,
                BackgroundAppearance.systemDark(this), null);
    }

    private GlassTheme newTheme() {
        boolean dark = dark();
        boolean customBackground = prefs.contains(ThemeColors.key(dark, "background"));
        GlassTheme made = new GlassTheme(dark, KeyboardProfiles.glassAmount(prefs),
                getResources().getDisplayMetrics().density, customBackground,
                customBackground ? ThemeColors.value(prefs, dark, "background", 0) : 0,
                prefs.getInt("keyTransparency", 50), prefs.getBoolean("iosPalette", false),
                prefs.getInt(GlassTheme.BLUR_KEY, GlassTheme.DEFAULT_BLUR));
        ThemeColors.apply(prefs, made);
        made.setTopRadiusPercent(GlassTheme.topRadiusPercent(prefs));
        made.corners(prefs, profile);
        return made;
    }

    /** Rebuilds the panel's children and look for the current profile. */
    private void buildKeyboard() {
        theme = newTheme();
        panel.removeAllViews();
        panel.configure(preview ? null : getWindow().getWindow(), theme, !preview);
        panel.setDockStyle(prefs.getBoolean(GlassTheme.DOCK_STYLE_KEY, false));
        panel.setTopRadiusPercent(GlassTheme.topRadiusPercent(prefs));
        panel.oneHand("off", false, null, null);
        panel.keyboardPadding(dp(3), dp(6), dp(3), 0);
        letterKeys.clear();
        strip = new LinearLayout(this);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(strip, new LinearLayout.LayoutParams(-1, dp(44)));
        board = new GeometryBoard(this, prefs, profile);
        buildQwerty(board);
        LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(-1, -2);
        // A positive position raises the key area; the footer keeps its place.
        boardParams.bottomMargin = dp(KeyboardGeometry.position(prefs, portrait(), profile));
        panel.addView(board, boardParams);
        footer = new ImeFooterRow(this);
        footer.setTag("keyboard.footer");
        footer.setGravity(Gravity.CENTER_VERTICAL);
        addFooterKey(KeyboardProfiles.bottomAction(prefs, true));
        addFooterKey(KeyboardProfiles.bottomCenterAction(prefs));
        addFooterKey(KeyboardProfiles.bottomAction(prefs, false));
        panel.addView(footer, new LinearLayout.LayoutParams(-1, dp(40)));
        updateShift();
    }

    private boolean portrait() {
        return getResources().getConfiguration().orientation
                != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    private int rowHeight() {
        return dp(46 * KeyboardGeometry.height(prefs, profile) / 100f);
    }

    private void buildQwerty(GeometryBoard into) {
        for (int row = 0; row < QWERTY.length; row++) {
            KeyRowLayout keys = new KeyRowLayout(this);
            if (row == 1) keys.setPadding(dp(18), 0, dp(18), 0);
            if (row == 2) {
                shiftKey = key("shift", "", "shift");
                add(keys, shiftKey, 1.5f);
                keys.pinQwertySides();
            }
            for (String letter : QWERTY[row]) {
                GlassKey letterKey = key(letter, letter, null);
                letterKeys.add(letterKey);
                add(keys, letterKey, 1f);
            }
            if (row == 2) add(keys, key("back", "", "back"), 1.5f);
            into.addView(keys, new LinearLayout.LayoutParams(-1, -2));
        }
        KeyRowLayout bottom = new KeyRowLayout(this);
        add(bottom, key("space", "space", null), 7.5f);
        add(bottom, key("action", "", "return"), 2.5f);
        into.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
    }

    private GlassKey key(String code, String label, String icon) {
        GlassKey key = new GlassKey(this, icon);
        key.setTag(code);
        key.setText(label);
        key.setAllCaps(false);
        key.setGravity(Gravity.CENTER);
        key.setPadding(0, 0, 0, 0);
        key.setMinHeight(0);
        key.setMinimumHeight(0);
        key.setMinWidth(0);
        key.setMinimumWidth(0);
        boolean action = "action".equals(code);
        key.setTextColor(action ? 0xffffffff : theme.ink);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                (label.length() > 1 ? 15f : 22f) * FontSettings.scale(prefs, "keyboardFontLevel") / 1.125f);
        FontSettings.applyWeight(key, prefs, "keyboardFontWeight");
        key.setGlyphStyle(FontSettings.scale(prefs, "keyboardFontLevel") / 1.125f,
                FontSettings.weight(prefs, "keyboardFontWeight"));
        key.setBackground(action ? theme.actionKey() : theme.key(KeyCorners.functional(code)));
        key.setOnClickListener(view -> press(code));
        return key;
    }

    private void add(KeyRowLayout row, GlassKey key, float weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, rowHeight(), weight);
        params.leftMargin = params.rightMargin = dp(3);
        params.bottomMargin = dp(10);
        row.addView(key, params);
    }

    private void addFooterKey(String action) {
        if ("none".equals(action)) {
            footer.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1f));
            return;
        }
        String icon = "hide".equals(action) ? "expand" : "switch".equals(action) ? "layout-switch"
                : "dictation".equals(action) ? "mic" : "globe";
        GlassKey key = new GlassKey(this, icon);
        key.setTag("footer." + action);
        key.setTextColor(theme.ink);
        key.setBackgroundColor(0);
        key.setOnClickListener(view -> footerAction(action));
        footer.addView(key, new LinearLayout.LayoutParams(0, -1, 1f));
    }

    private void footerAction(String action) {
        if ("hide".equals(action)) {
            requestHideSelf(0);
        } else if ("system_switch".equals(action) && !switchToNextInputMethod(false)) {
            android.view.inputmethod.InputMethodManager manager = getSystemService(
                    android.view.inputmethod.InputMethodManager.class);
            if (manager != null) manager.showInputMethodPicker();
        }
    }

    private void press(String code) {
        if (preview) return;
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        switch (code) {
            case "shift":
                boolean wasLocked = shift.locked;
                shift.tap(SystemClock.uptimeMillis(), SHIFT_LOCK_MS, "english".equals(profile));
                // The first tap of a pair gives one capital; the second locks; a tap while locked
                // or with a capital pending turns capitals off.
                capsOnce = "english".equals(profile) && !wasLocked && !shift.locked && !capsOnce;
                updateShift();
                break;
            case "back":
                CharSequence selected = ic.getSelectedText(0);
                if (!TextUtils.isEmpty(selected)) ic.commitText("", 1);
                else ic.deleteSurroundingTextInCodePoints(1, 0);
                break;
            case "space":
                ic.commitText(" ", 1);
                break;
            case "action":
                enter(ic);
                break;
            default:
                boolean upper = shift.locked || shift.once || capsOnce;
                ic.commitText(upper ? code.toUpperCase(java.util.Locale.ROOT) : code, 1);
                if (!shift.locked) {
                    shift.consume();
                    capsOnce = false;
                    updateShift();
                }
        }
    }

    private void enter(InputConnection ic) {
        EditorInfo info = getCurrentInputEditorInfo();
        int action = AppPreferences.editorAction(prefs, info);
        if (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED
                || info != null && (info.inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) != 0
                && action != EditorInfo.IME_ACTION_SEND) {
            ic.commitText("\n", 1);
        } else {
            ic.performEditorAction(action);
        }
    }

    private void updateShift() {
        boolean upper = shift.locked || shift.once || capsOnce;
        for (GlassKey key : letterKeys) {
            String code = String.valueOf(key.getTag());
            key.setText(upper ? code.toUpperCase(java.util.Locale.ROOT) : code);
        }
        if (shiftKey != null) shiftKey.setShiftState(upper, shift.locked);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
