package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.text.InputType;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The keyboard. It builds the glass panel for the selected profile: the candidate strip, a
 * GeometryBoard of GlassKey rows and the footer row, and types into the host field. Composition
 * runs on the engine's own thread, since PinyinEngine is not thread-safe; each result is posted
 * back and shown only if no newer input has come since. A detached instance made by
 * appearancePreview draws the same panel for the settings, with no window and no input
 * connection.
 */
public final class GlassInputService extends InputMethodService implements InputMethodPicker.Selection {
    static final String[][] QWERTY = {
            {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l"},
            {"z", "x", "c", "v", "b", "n", "m"}};
    // The stroke keys' codes and the strokes they show.
    static final String STROKE_CODES = "hspnz*";
    static final String STROKE_LABELS = "一丨丿丶乛＊";
    // Emoji pages: each emoji.tsv group with the GlassKey icon of its tab.
    static final String[][] EMOJI_TABS = {{"Smileys & Emotion", "emoji"}, {"People & Body", "people"},
            {"Animals & Nature", "animals"}, {"Food & Drink", "food"}, {"Activities", "sport"},
            {"Travel & Places", "travel"}, {"Objects", "objects"}, {"Symbols", "symbols-icon"},
            {"Flags", "flags"}};
    // The glide lexicon, read once per process from the English word list.
    private static GlideDecoder.Lexicon glideLexicon;
    // The keypad: the separator key, then the digits 2-9 with their letters.
    static final String[] NINE_CODES = {"'", "2", "3", "4", "5", "6", "7", "8", "9"};
    static final String[] NINE_LETTERS = {"", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
    // Two shift taps within this window lock the capitals.
    private static final long SHIFT_LOCK_MS = 350L;
    // The service the system has bound; null while none runs.
    private static GlassInputService live;

    // Every PinyinEngine call runs here, in order.
    final ExecutorService engineThread = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    // Counts inputs; a candidate list computed for an older count is dropped.
    private final AtomicInteger generation = new AtomicInteger();
    PinyinEngine engine;
    // Done once the full runtime tables are installed in the engine.
    CompletableFuture<Void> dictionary;
    private CompletableFuture<KeyboardResources> resources;

    private SharedPreferences prefs;
    private boolean preview;
    private Boolean previewDark;
    private String profile;
    private GlassTheme theme;
    private GlassPanelView panel;
    private LinearLayout strip;
    private LinearLayout chips;
    private GlassKey expandKey;
    private GeometryBoard board;
    // The nine-key column that lists syllables while composing and punctuation otherwise.
    private LinearLayout syllables;
    // The stroke keyboard's code, and the handwriting pad's strokes with the request counter
    // that drops stale recognitions.
    private final StringBuilder strokeCode = new StringBuilder();
    private final StrokeEngine strokes = new StrokeEngine();
    private HandwritingPad pad;
    private final List<float[]> ink = new ArrayList<>();
    private final AtomicInteger inkRequest = new AtomicInteger();
    private CompletableFuture<HandwritingRecognizer> recognizer;
    private long handwritingVersion = -1;
    private final ExecutorService handwritingThread = Executors.newSingleThreadExecutor();
    private ScrollView grid;
    private ImeFooterRow footer;
    private final List<GlassKey> letterKeys = new ArrayList<>();
    private GlassKey shiftKey;
    private final EnglishInput.ShiftState shift = new EnglishInput.ShiftState();
    // A single shift tap on the English layout capitalises the next letter only.
    private boolean capsOnce;
    // A layer over the profile's own keys: "numbers", "extra", "symbols" or "emoji"; null for none.
    private String layer;
    private boolean numericSymbols;
    private final QuickPunctuation quickPunctuation = new QuickPunctuation();
    // Recent emoji, newest first, and the emoji page's state: its group and, while searching,
    // the query typed on the keyboard's own keys.
    private final List<String> recentEmoji = new ArrayList<>();
    private boolean recentDirty;
    private String emojiGroup = "recent";
    private StringBuilder emojiQuery;
    // The partial English word the strip completes.
    private String completing = "";
    // The profile of the field being edited: the session's, or the Latin layout for a password,
    // e-mail or account field.
    private String sessionProfile;
    private KeyFeedback feedback;
    private final SharedPreferences.OnSharedPreferenceChangeListener feedbackPrefs = (changed, key) -> {
        if (feedback != null && KeyFeedback.feedbackPreference(key)) feedback.configure(changed);
    };
    KeyPreviewLayer bubble;
    private GlassTheme bubbleTheme;
    private final SpaceTapSequence spaceTaps = new SpaceTapSequence();
    private CursorTrackpad trackpad;
    // Dictation: the running session, the key that shows its state, whether it outlives the
    // space key's release, and the last sentence it committed.
    private Dictation.Session dictation;
    private GlassKey dictationKey;
    private DictationPulse pulse;
    private boolean dictationKeep;
    private DictationPunctuation.Sentence dictated;
    private HostDeleteSession hostDelete, holdDelete;
    FoldKeyboardWindow fold;
    private final ImeInteractionTrace trace = new ImeInteractionTrace();
    private final Runnable toneCorrected = this::buildKeyboard;
    private PopupWindow picker;
    // The clip the quick-paste button has already inserted.
    private String pastedClip;
    // What the strip shows now, and whether it belongs to a composition.
    private List<PinyinEngine.Candidate> shown = Collections.emptyList();
    // What the strip holds: "composition", "prediction", "completion" and "next" (English words),
    // "punctuation" or "symbols" (quick strips), or "" for nothing.
    private String stripKind = "";
    private boolean composing;
    private String preedit = "";
    // The text before the composition, read at each composing key for the rankers.
    private String precedingText = "";

    // Learning: the lexicon is changed on the engine thread under its own lock and saved on the
    // main thread a moment later, or at once by flushLearningForTransfer.
    private PersonalLexicon lexicon;
    private boolean learningAllowed;
    private boolean learningDirty;
    private long learnedGeneration = -1, wordsRevision = -1;
    private final Runnable saveLearning = this::saveLearning;
    // The parts that count the keyboard's work.
    private final ImprovementPlan.Composition improvement = new ImprovementPlan.Composition();
    private final InputQuality quality = new InputQuality();
    private int selectionStart = -1, selectionEnd = -1, composingStart = -1;

    @Override public void onCreate() {
        super.onCreate();
        try (DiagnosticLog.Span ignored = DiagnosticLog.span("service_create", System.identityHashCode(this))) {
            prefs = getSharedPreferences("appearance", MODE_PRIVATE);
            KeyboardProfiles.initializeDefaults(prefs);
            DiagnosticLog.initialize(this);
            FeatureFlags.refreshAsync(this, false);
            UsageStats.daily(this);
            live = this;
            engine = PinyinEngine.starterForService(this);
            PinyinEngine owner = engine;
            // The starter tables first, then the full runtime ones, each installed on the engine's
            // thread.
            PinyinEngine.starterReady.thenAcceptAsync(owner::installDictionary, engineThread);
            dictionary = PinyinEngine.preloadRuntime(this)
                    .thenAcceptAsync(owner::installDictionary, engineThread);
            dictionary.exceptionally(error -> {
                Log.w("SoldaLia", "Runtime dictionary unavailable", error);
                return null;
            });
            owner.rime.enableDeferredInput();
            Context app = getApplicationContext();
            RimeEngine.executeBootstrap(() -> {
                try {
                    owner.rime.initialize(app);
                } catch (IOException | RuntimeException | LinkageError error) {
                    // Without the native engine the composition stays on the Java tables.
                    Log.w("SoldaLia", "Rime unavailable", error);
                }
            });
            resources = KeyboardResources.load(this);
            feedback = new KeyFeedback(this);
            feedback.configure(prefs);
            prefs.registerOnSharedPreferenceChangeListener(feedbackPrefs);
        }
    }

    @Override public void onDestroy() {
        try (DiagnosticLog.Span ignored = DiagnosticLog.span("service_destroy", System.identityHashCode(this))) {
            if (live == this) live = null;
            saveLearning();
            prefs.unregisterOnSharedPreferenceChangeListener(feedbackPrefs);
            feedback.close();
            AdaptiveBackdropSession.detachToneCallback(toneCorrected);
            if (fold != null) fold.detach();
            if (hostDelete != null) hostDelete.cancel();
            cancelDictation();
            Dictation.releaseNow();
            engine.rime.closeAsync();
            engineThread.shutdown();
            super.onDestroy();
        }
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Dictation.onTrimMemory(level);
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

    /** Shows the key bubble over the preview's letter key, as the bubble settings now say. */
    void showAppearanceBubblePreview() {
        GlassKey key = appearancePreviewKey();
        if (key == null) return;
        key.setPressed(true);
        showBubble(key);
    }

    void clearAppearanceBubblePreview() {
        dismissBubble();
        GlassKey key = appearancePreviewKey();
        if (key != null) key.setPressed(false);
    }

    /** Releases what the preview made: its bubble and its threads. */
    void closeSizePreview() {
        dismissBubble();
        engineThread.shutdown();
        handwritingThread.shutdown();
    }

    /** A typing key of the preview, which the settings show pressed; null on a layout without one. */
    GlassKey appearancePreviewKey() {
        for (String tag : new String[]{"q", "5", "h", "ㄅ"}) {
            View key = panel.findViewWithTag(tag);
            if (key instanceof GlassKey) return (GlassKey) key;
        }
        return null;
    }

    /** Writes the live keyboard's pending learning to its prefs; without a live keyboard, nothing. */
    static void flushLearningForTransfer() {
        GlassInputService service = live;
        if (service != null) service.saveLearning();
    }

    @Override public View onCreateInputView() {
        panel = new GlassPanelView(this);
        panel.touchObserver = trace::touch;
        if (sessionProfile == null) sessionProfile = KeyboardProfiles.selectedForInput(this);
        profile = sessionProfile;
        android.view.Window window = getWindow().getWindow();
        DisplayRefresh.prefer(window);
        DisplayRefresh.noForceDark(window);
        fold = new FoldKeyboardWindow(panel, this::buildKeyboard);
        fold.attach(this);
        buildKeyboard();
        configureEngine();
        return panel;
    }

    /** The system switched subtype: its profile becomes the keyboard. */
    @Override protected void onCurrentInputMethodSubtypeChanged(android.view.inputmethod.InputMethodSubtype subtype) {
        super.onCurrentInputMethodSubtypeChanged(subtype);
        sessionProfile = KeyboardProfiles.resolveForInput(this, subtype);
        if (panel != null) switchProfile(sessionProfile);
    }

    /** A layout chosen on the keyboard itself. */
    private void switchProfile(String id) {
        sessionProfile = id;
        profile = id;
        layer = null;
        emojiQuery = null;
        configureEngine();
        buildKeyboard();
    }

    @Override public void select(String imeId, android.view.inputmethod.InputMethodSubtype subtype, String profileId) {
        if (picker != null) picker.dismiss();
        if (profileId != null) {
            KeyboardProfiles.selectLayout(this, profileId);
            switchProfile(KeyboardProfiles.selected(this));
        } else if (subtype != null) {
            switchInputMethod(imeId, subtype);
        } else if (imeId != null) {
            switchInputMethod(imeId);
        }
    }

    @Override public void onUpdateCursorAnchorInfo(CursorAnchorInfo info) {
        if (trackpad != null) trackpad.updateGeometry(info);
    }

    @Override public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        if (panel == null) return;
        // Each new field gets a keyboard built afresh, so changed prefs show at once. Password,
        // e-mail and account fields get the Latin layout; number, phone and date fields the numbers page.
        if (sessionProfile == null) sessionProfile = KeyboardProfiles.selectedForInput(this);
        profile = DirectEntryPolicy.matches(info) ? "english" : sessionProfile;
        int inputClass = info.inputType & InputType.TYPE_MASK_CLASS;
        layer = inputClass == InputType.TYPE_CLASS_NUMBER || inputClass == InputType.TYPE_CLASS_PHONE
                || inputClass == InputType.TYPE_CLASS_DATETIME ? "numbers" : null;
        emojiQuery = null;
        boolean secure = secure(info);
        boolean noLearning = (info.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0;
        learningAllowed = prefs.getBoolean("learning", true) && !secure && !noLearning;
        DiagnosticLog.editor(info, secure, noLearning, restarting);
        reloadLearning();
        configureEngine();
        shift.reset();
        capsOnce = false;
        buildKeyboard();
        autoCaps();
        updateShift();
        panel.setWindowActive(true);
        DiagnosticLog.active(true);
        InputReports.wake();
        AdaptiveBackdropSession.keyboardWillShow(info.packageName, toneCorrected);
        offerPaste();
        if (Dictation.hasEnabledShortcut(prefs) && Dictation.modelReady(this)) Dictation.prewarmAsync(this);
    }

    @Override public void onStartInput(EditorInfo info, boolean restarting) {
        super.onStartInput(info, restarting);
        // A new field opens the default keyboard, unless the system switched subtype meanwhile.
        if (!restarting) sessionProfile = KeyboardProfiles.startInputSession(this);
        spaceTaps.reset();
        if (hostDelete != null) hostDelete.cancel();
        quickPunctuation.reset();
        quality.reset();
        improvement.reset();
        selectionStart = info.initialSelStart;
        selectionEnd = info.initialSelEnd;
        composingStart = -1;
    }

    @Override public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart,
            int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart,
                candidatesEnd);
        selectionStart = newSelStart;
        selectionEnd = newSelEnd;
        composingStart = candidatesStart;
        quality.selection(newSelStart, newSelEnd, SystemClock.uptimeMillis());
        // A cursor moved elsewhere than the quick punctuation's own edit ends its cycle.
        if (newSelStart != oldSelStart + quickPunctuation.previous().length()) quickPunctuation.reset();
    }

    /** Every connection the keyboard writes through is the diagnostic log's recording one. */
    @Override public InputConnection getCurrentInputConnection() {
        return DiagnosticLog.wrap(super.getCurrentInputConnection());
    }

    private static boolean secure(EditorInfo info) {
        int variation = info.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * Loads the learned entries, quick phrases and personal words again when a restore, a clear or
     * the settings changed them, so that the next save does not overwrite that change.
     */
    private void reloadLearning() {
        SharedPreferences learning = getSharedPreferences("learning", MODE_PRIVATE);
        long generation = learning.getLong("generation", 0L);
        long revision = learning.getLong("dictionaryRevision", 0L);
        if (generation == learnedGeneration && revision == wordsRevision) return;
        learnedGeneration = generation;
        wordsRevision = revision;
        main.removeCallbacks(saveLearning);
        learningDirty = false;
        PersonalLexicon loaded = new PersonalLexicon(learning.getString("entries", ""));
        List<QuickPhrases.Item> phrases = QuickPhrases.load(this);
        lexicon = loaded;
        recentEmoji.clear();
        recentDirty = false;
        for (String emoji : getSharedPreferences("emoji", MODE_PRIVATE).getString("recent", "").split("\t")) {
            if (!emoji.isEmpty()) recentEmoji.add(emoji);
        }
        engineThread.execute(() -> {
            synchronized (loaded) {
                engine.setPersonal(loaded.snapshot());
                engine.setPersonalPredictions(loaded.predictions());
            }
            engine.setQuickPhrases(phrases);
        });
    }

    /** Writes pending learning to the prefs, bumping the generation that marks a change. */
    private void saveLearning() {
        main.removeCallbacks(saveLearning);
        if (recentDirty) {
            recentDirty = false;
            getSharedPreferences("emoji", MODE_PRIVATE).edit()
                    .putString("recent", String.join("\t", recentEmoji)).apply();
        }
        if (!learningDirty) return;
        learningDirty = false;
        SharedPreferences learning = getSharedPreferences("learning", MODE_PRIVATE);
        String entries;
        synchronized (lexicon) {
            entries = lexicon.serialize();
        }
        learnedGeneration = learning.getLong("generation", 0L) + 1;
        learning.edit().putString("entries", entries).putLong("generation", learnedGeneration).apply();
    }

    @Override public void onFinishInputView(boolean finishingInput) {
        if (panel != null) panel.setWindowActive(false);
        if (bubble != null) bubble.dismiss();
        if (picker != null) picker.dismiss();
        endTrackpad();
        cancelDictation();
        Dictation.releaseLater(this);
        AdaptiveBackdropSession.keyboardHidden();
        DiagnosticLog.log("keyboard_touch", trace.snapshot());
        DiagnosticLog.active(false);
        improvement.reset();
        dropComposition();
        super.onFinishInputView(finishingInput);
    }

    /** Clears the engine's composition and the strip; results already on their way are dropped. */
    private void dropComposition() {
        generation.incrementAndGet();
        engineThread.execute(engine::clear);
        showCandidates(Collections.emptyList(), "");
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

    /** Pinyin, nine-key, double-pinyin and zhuyin profiles compose through the engine. */
    private boolean chinese() {
        return !"english".equals(profile) && KeyboardProfiles.isQwerty(profile) || nine()
                || "traditional-zhuyin".equals(profile);
    }

    private boolean nine() {
        return profile.endsWith("-nine");
    }

    private boolean traditional() {
        return profile.startsWith("traditional-");
    }

    /** The profile's modes and the assist settings, passed to the engine and to Rime. */
    private void configureEngine() {
        String id = profile;
        boolean doublePinyin = id.startsWith("double-pinyin-");
        String scheme = KeyboardProfiles.doublePinyinScheme(id);
        String mode = id.endsWith("-nine") ? "nine" : doublePinyin ? "double_" + scheme
                : "traditional-zhuyin".equals(id) ? "zhuyin" : "pinyin";
        boolean correction = InputAssistSettings.correctionEnabled(prefs);
        int fuzzy = InputAssistSettings.fuzzyMask(prefs);
        boolean learning = learningAllowed;
        generation.incrementAndGet();
        engineThread.execute(() -> {
            engine.clear();
            engine.setDoublePinyin(doublePinyin);
            engine.setDoublePinyinScheme(scheme);
            engine.setZhuyin("zhuyin".equals(mode));
            engine.setPinyinCorrection(correction);
            engine.setFuzzyMask(fuzzy);
            engine.rime.configureAssist(correction, fuzzy);
            try {
                engine.rime.configure(mode, learning);
            } catch (IllegalStateException | LinkageError error) {
                Log.w("SoldaLia", "Rime schema unavailable", error);
            }
        });
        showCandidates(Collections.emptyList(), "");
    }

    /**
     * The user's choice or the per-app rule, else the adaptive backdrop's tone; following the
     * system means the host app's own background where it declares one, else the system's mode.
     */
    private boolean dark() {
        if (preview) return previewDark == null ? SettingsPalette.dark(this) : previewDark;
        EditorInfo info = getCurrentInputEditorInfo();
        String host = info == null ? null : info.packageName;
        Integer declared = BackgroundAppearance.declaredColor(this, host);
        boolean system = declared != null ? BackgroundAppearance.darkColor(declared)
                : BackgroundAppearance.systemDark(this);
        return AppPreferences.dark(prefs, host, system, AdaptiveBackdropSession.lockedDark());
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
        made.keyTouchColor = CandidateAppearance.color(KeyTouchAppearance.selection(prefs, dark), dark);
        made.keyTouchInk = CandidateAppearance.ink(made.keyTouchColor);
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
        // One-hand mode: the side is chosen in the settings, by a swipe, and undone by the
        // restore control. With glide on, the swipe takes two fingers on the keys instead.
        String handMode = prefs.getString(OneHandMode.KEY, "off");
        boolean glideOn = prefs.getBoolean("glide", false) && FeatureFlags.available(prefs, "glide");
        panel.oneHand(preview ? "off" : OneHandMode.side(prefs), "swipe".equals(handMode) && !glideOn,
                this::chooseHand, this::restoreHand);
        panel.keyboardPadding(dp(3), dp(6), dp(3), 0);
        letterKeys.clear();
        buildStrip();
        board = new GeometryBoard(this, prefs, profile);
        board.glide = glide();
        board.selectHand = this::chooseHand;
        if ("swipe".equals(handMode) && glideOn && !preview) board.hands = new GlideHandGesture(board);
        syllables = null;
        pad = null;
        if ("emoji".equals(profile) || "emoji".equals(layer)) buildEmoji(board);
        else if ("numbers".equals(layer) || "extra".equals(layer)) buildNumbers(board);
        else if ("symbols".equals(layer)) buildSymbols(board);
        else if (nine()) buildNine(board);
        else if ("traditional-zhuyin".equals(profile)) buildZhuyin(board);
        else if ("stroke".equals(profile)) buildStroke(board);
        else if ("handwriting".equals(profile)) buildHandwriting(board);
        else buildQwerty(board);
        LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(-1, -2);
        // A positive position raises the key area; the footer keeps its place.
        boardParams.bottomMargin = dp(KeyboardGeometry.position(prefs, portrait(), profile));
        panel.addView(board, boardParams);
        if (fold != null) foldLayout();
        grid = new ScrollView(this);
        grid.setVisibility(View.GONE);
        panel.addView(grid, new LinearLayout.LayoutParams(-1, 0));
        footer = new ImeFooterRow(this);
        footer.setTag("keyboard.footer");
        footer.setGravity(Gravity.CENTER_VERTICAL);
        addFooterKey(KeyboardProfiles.bottomAction(prefs, true));
        addFooterKey(KeyboardProfiles.bottomCenterAction(prefs));
        addFooterKey(KeyboardProfiles.bottomAction(prefs, false));
        panel.addView(footer, new LinearLayout.LayoutParams(-1, dp(40)));
        updateShift();
        showCandidates(shown, stripKind);
    }

    /**
     * Across a separating hinge the keys keep to one pane, on the one-hand side; otherwise the
     * rows leave the thumb gap that folds or a wide screen give.
     */
    private void foldLayout() {
        int width = panel.getWidth() > 0 ? panel.getWidth() : getResources().getDisplayMetrics().widthPixels;
        String side = OneHandMode.side(prefs);
        // The board's span in the panel: inside its padding and beside the one-hand strip.
        int hand = GlassPanelView.handInset(side, width);
        int left = panel.getPaddingLeft() + ("right".equals(side) ? hand : 0);
        int right = width - panel.getPaddingRight() - ("left".equals(side) ? hand : 0);
        Rect pane = new Rect(), gap = new Rect();
        fold.visiblePane(width, side, pane);
        board.setPadding(Math.max(0, pane.left - left), 0, Math.max(0, right - pane.right), 0);
        List<KeyRowLayout> rows = new ArrayList<>();
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof KeyRowLayout) rows.add((KeyRowLayout) board.getChildAt(i));
        }
        if (pane.width() == width) fold.thumbGap(left, right - left, getResources().getConfiguration().screenHeightDp,
                getResources().getDisplayMetrics().density, rows.size(), gap);
        for (KeyRowLayout row : rows) row.gap.set(gap);
    }

    /** The candidate strip: a scrolling row of chips and the key that expands it into a grid. */
    private void buildStrip() {
        strip = new LinearLayout(this);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(chips, new HorizontalScrollView.LayoutParams(-2, -1));
        strip.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1f));
        expandKey = new GlassKey(this, "expand");
        expandKey.setTag("candidates.expand");
        expandKey.setTextColor(theme.ink);
        expandKey.setBackgroundColor(0);
        expandKey.setOnClickListener(view -> expand(grid.getVisibility() != View.VISIBLE));
        strip.addView(expandKey, new LinearLayout.LayoutParams(dp(44), -1));
        panel.addView(strip, new LinearLayout.LayoutParams(-1, dp(44)));
        // A touch that starts on the strip scrolls it rather than starting the one-hand swipe.
        panel.candidateTouchStart = event -> event.getY() < strip.getBottom();
    }

    /** A side chosen by a swipe: kept for the next keyboards. */
    private void chooseHand(String side) {
        prefs.edit().putString("oneHandSide", side).apply();
        buildKeyboard();
    }

    /** The restore control: one-hand mode ends until the settings or a swipe choose a side. */
    private void restoreHand() {
        String mode = prefs.getString(OneHandMode.KEY, "off");
        prefs.edit().putString(mode.equals("swipe") ? "oneHandSide" : OneHandMode.KEY, "off").apply();
        buildKeyboard();
    }

    private boolean portrait() {
        return getResources().getConfiguration().orientation
                != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The height setting's row, a quarter shorter where compactRows says so, and small enough for
     * four rows, the strip and the footer below a horizontal fold.
     */
    private int rowHeight() {
        android.content.res.Configuration configuration = getResources().getConfiguration();
        float row = 46 * KeyboardGeometry.height(prefs, profile) / 100f
                * (FoldKeyboardWindow.compactRows(configuration, configuration.screenHeightDp) ? .75f : 1f);
        int panelDp = Math.round(row * 4) + 84;
        return dp(fold == null ? row : Math.max(1, fold.lowerPaneHeightDp(panelDp) - 84) / 4f);
    }

    private void buildQwerty(GeometryBoard into) {
        // Double-pinyin schemes that give a final to ';' get that key after l.
        boolean semicolon = profile.startsWith("double-pinyin-")
                && DoublePinyinSchemes.code("bing", KeyboardProfiles.doublePinyinScheme(profile)).contains(";");
        if (numberRow()) {
            KeyRowLayout digits = new KeyRowLayout(this);
            for (String digit : SymbolData.NUMBERS[0]) add(digits, key(digit, digit, null), 1f);
            into.addView(digits, new LinearLayout.LayoutParams(-1, -2));
        }
        for (int row = 0; row < QWERTY.length; row++) {
            KeyRowLayout keys = new KeyRowLayout(this);
            if (row == 1 && !semicolon) keys.setPadding(dp(18), 0, dp(18), 0);
            if (row == 2) {
                shiftKey = key("shift", "", "shift");
                add(keys, shiftKey, 1.5f);
                keys.pinQwertySides();
            }
            for (String letter : QWERTY[row]) {
                GlassKey letterKey = key(letter, letter, null);
                letterKeys.add(letterKey);
                add(keys, letterKey, 1f);
                toneKey(letterKey, letter);
            }
            if (row == 1 && semicolon) add(keys, key(";", ";", null), 1f);
            if (row == 2) add(keys, key("back", "", "back"), 1.5f);
            into.addView(keys, new LinearLayout.LayoutParams(-1, -2));
        }
        KeyRowLayout bottom = new KeyRowLayout(this);
        add(bottom, key("numbers", "123", null), 1.5f);
        add(bottom, key("emoji", "", "emoji"), 1.25f);
        if (chinese()) add(bottom, punctuationKey(), 1.25f);
        add(bottom, key("space", chinese() ? "空格" : "space", null), chinese() ? 4f : 5.25f);
        add(bottom, key("action", "", "return"), 2f);
        into.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
    }

    private GlassKey punctuationKey() {
        GlassKey key = key("punctuation", "", "punctuation");
        key.setGlyphLayers("，", "。", "？", "！");
        return key;
    }

    /**
     * The digits above the letters: for every field, or for the password, e-mail and account
     * fields, as qwertyNumberRowMode says; the older qwertyNumberRow switch means every field.
     */
    private boolean numberRow() {
        String mode = prefs.getString("qwertyNumberRowMode",
                prefs.getBoolean("qwertyNumberRow", false) ? "all" : "off");
        return !preview && ("all".equals(mode)
                || "direct".equals(mode) && DirectEntryPolicy.matches(getCurrentInputEditorInfo()));
    }

    /**
     * On the full-pinyin keyboards a held vowel offers its tone-marked forms: the plain vowel is
     * typed at once, and a chosen mark replaces it in the composition.
     */
    private void toneKey(GlassKey key, String letter) {
        String options = PinyinTones.options(letter);
        if (options.isEmpty() || !("simplified-full".equals(profile) || "traditional-full".equals(profile))) return;
        touch(key, new ToneKeyTouch(key, panel, theme, options, this::press, this::markTone,
                () -> String.valueOf(generation.get()), () -> showBubble(key), this::dismissBubble));
    }

    /** Replaces the vowel just typed with its tone-marked form, in a composition on the Java tables. */
    private void markTone(String marked) {
        int input = generation.incrementAndGet();
        engineThread.execute(() -> {
            int last = engine.composing.length() - 1;
            if (engine.usingRime() || last < 0) return;
            engine.composing.setCharAt(last, marked.charAt(0));
            refresh(input);
        });
    }

    /** The keypad: a syllable column, the digit keys with their letters, and the function column. */
    private void buildNine(GeometryBoard into) {
        int gap = dp(6);
        FiveColumnLayout keypad = new FiveColumnLayout(this, rowHeight(), gap);
        ScrollView column = new ScrollView(this);
        column.setVerticalScrollBarEnabled(false);
        column.setTag("nine.syllables");
        syllables = new LinearLayout(this);
        syllables.setOrientation(LinearLayout.VERTICAL);
        column.addView(syllables, new ScrollView.LayoutParams(-1, -2));
        column.setBackground(theme.key(true));
        keypad.addView(column, new FiveColumnLayout.Cell(0, 0, 1, 3));
        for (int i = 0; i < NINE_CODES.length; i++) {
            String letters = NINE_LETTERS[i];
            GlassKey key = key(NINE_CODES[i], i == 0 ? "分词" : letters.toUpperCase(Locale.ROOT), null);
            if (i > 0) {
                key.setCornerLabel(NINE_CODES[i]);
                touch(key, new NineKeyTouch(key, panel, theme, letters,
                        letter -> press(letter), this::dismissBubble));
            }
            keypad.addView(key, new FiveColumnLayout.Cell(1 + i % 3, i / 3, 1, 1));
        }
        keypad.addView(key("back", "", "back"), new FiveColumnLayout.Cell(4, 0, 1, 1));
        keypad.addView(key("pinyin-select", "选拼音", null), new FiveColumnLayout.Cell(4, 1, 1, 1));
        keypad.addView(key("action", "", "return"), new FiveColumnLayout.Cell(4, 2, 1, 2));
        keypad.addView(key("numbers", "123", null), new FiveColumnLayout.Cell(0, 3, 1, 1));
        keypad.addView(key("space", "空格", null), new FiveColumnLayout.Cell(1, 3, 3, 1));
        into.addView(keypad, new LinearLayout.LayoutParams(-1, -2));
        showSyllables(Collections.emptyList());
    }

    /** The syllable column: the spellings the pending keys may stand for, or punctuation. */
    private void showSyllables(List<String> choices) {
        if (syllables == null) return;
        syllables.removeAllViews();
        List<String> shownChoices = choices.isEmpty() ? List.of("，", "。", "？", "！") : choices;
        for (String choice : shownChoices) {
            GlassKey item = new GlassKey(this);
            item.setTag("syllable." + choice);
            item.setText(choice);
            item.setAllCaps(false);
            item.setTextColor(theme.ink);
            item.setBackgroundColor(0);
            item.setMinHeight(0);
            item.setMinimumHeight(0);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            item.setOnClickListener(view -> {
                if (choices.isEmpty()) press(choice);
                else chooseSyllable(choice);
            });
            syllables.addView(item, new LinearLayout.LayoutParams(-1, dp(40)));
        }
    }

    /** Locks the pending keys to a syllable from the column. */
    private void chooseSyllable(String spelling) {
        int input = generation.incrementAndGet();
        engineThread.execute(() -> {
            engine.selectSyllable(spelling);
            refresh(input);
        });
    }

    /** The stroke keyboard: the five strokes and the wildcard. */
    private void buildStroke(GeometryBoard into) {
        if (!preview && !strokes.isLoaded()) {
            Context app = getApplicationContext();
            CompletableFuture.runAsync(() -> {
                try {
                    strokes.load(app);
                } catch (IOException error) {
                    Log.w("SoldaLia", "Stroke dictionary unavailable", error);
                }
            });
        }
        KeyRowLayout row = new KeyRowLayout(this);
        for (int i = 0; i < 5; i++) add(row, key(STROKE_CODES.substring(i, i + 1), STROKE_LABELS.substring(i, i + 1), null), 1f);
        into.addView(row, new LinearLayout.LayoutParams(-1, -2));
        KeyRowLayout second = new KeyRowLayout(this);
        add(second, key("*", "＊", null), 3f);
        add(second, key("back", "", "back"), 2f);
        into.addView(second, new LinearLayout.LayoutParams(-1, -2));
        KeyRowLayout bottom = new KeyRowLayout(this);
        add(bottom, key("numbers", "123", null), 1.5f);
        add(bottom, key("space", "空格", null), 6f);
        add(bottom, key("action", "", "return"), 2.5f);
        into.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
    }

    /** A stroke key, space, delete or return on the stroke keyboard. */
    private void stroke(InputConnection ic, String code) {
        boolean active = strokeCode.length() > 0;
        if (STROKE_CODES.contains(code)) {
            strokeCode.append(code);
        } else if ("back".equals(code) && active) {
            strokeCode.setLength(strokeCode.length() - 1);
        } else if ("space".equals(code) && active) {
            String first = strokes.firstCandidate(strokeCode.toString());
            if (first != null) finishStroke(first);
            return;
        } else if ("action".equals(code) && active) {
            finishStroke(StrokeEngine.preedit(strokeCode));
            return;
        } else {
            typeDirect(ic, code, false);
            return;
        }
        if (strokeCode.length() == 0) {
            ic.commitText("", 1);
            showCandidates(Collections.emptyList(), "");
            return;
        }
        ic.setComposingText(StrokeEngine.preedit(strokeCode), 1);
        List<PinyinEngine.Candidate> found = new ArrayList<>();
        for (String text : strokes.query(strokeCode.toString(), 48)) found.add(new PinyinEngine.Candidate("", text, 0, 0));
        showCandidates(found, "composition");
    }

    private void finishStroke(String text) {
        strokeCode.setLength(0);
        commit(text, true);
    }

    /** The handwriting keyboard: a pad over the key area, and a row of function keys. */
    private void buildHandwriting(GeometryBoard into) {
        ink.clear();
        int extra = prefs.getInt(portrait() ? "handwritingExtra" : "handwritingExtraLand", 0);
        pad = new HandwritingPad(this, ink, theme.ink, dp(5), new HandwritingPad.Listener() {
            @Override public void strokeStarted() {
                inkRequest.incrementAndGet();
            }

            @Override public void strokeFinished(float[] points) {
                ink.add(points);
                recognise();
            }
        });
        pad.setTag("handwriting.pad");
        pad.setBackground(theme.key(true));
        LinearLayout.LayoutParams padParams = new LinearLayout.LayoutParams(-1, rowHeight() * 3 + dp(20 + extra));
        padParams.leftMargin = padParams.rightMargin = dp(3);
        padParams.bottomMargin = dp(10);
        into.addView(pad, padParams);
        KeyRowLayout bottom = new KeyRowLayout(this);
        add(bottom, key("numbers", "123", null), 1.5f);
        add(bottom, key("back", "", "back"), 1.5f);
        add(bottom, key("space", "空格", null), 4.5f);
        add(bottom, key("action", "", "return"), 2.5f);
        into.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
        if (preview || recognizer != null) return;
        Context app = getApplicationContext();
        recognizer = CompletableFuture.supplyAsync(() -> {
            try (java.io.InputStream zh = app.getAssets().open(HandwritingRecognizer.ASSET);
                 java.io.InputStream latin = app.getAssets().open(HandwritingRecognizer.LATIN_ASSET);
                 java.io.InputStream samples = app.getAssets().open(HandwritingRecognizer.SAMPLES_ASSET)) {
                return HandwritingRecognizer.load(zh, latin, samples);
            } catch (IOException error) {
                throw new java.util.concurrent.CompletionException(error);
            }
        }, handwritingThread);
    }

    /** Feeds the learned ink back as templates, again whenever a restore or a clear changed it. */
    private void personalTemplates(HandwritingRecognizer loaded) {
        long version = HandwritingMemory.version(this);
        if (version == handwritingVersion) return;
        handwritingVersion = version;
        List<Character> values = new ArrayList<>();
        List<float[][]> entries = new ArrayList<>();
        for (HandwritingMemory.Entry entry : HandwritingMemory.read(this)) {
            values.add(entry.value);
            entries.add(entry.strokes);
        }
        loaded.clearTemplates();
        loaded.addTemplates(values, entries);
    }

    /** Recognises the ink so far, off the main thread; a newer stroke cancels the request. */
    private void recognise() {
        int request = inkRequest.incrementAndGet();
        List<float[]> strokesSoFar = new ArrayList<>(ink);
        InputConnection ic = getCurrentInputConnection();
        CharSequence preceding = ic == null ? null : ic.getTextBeforeCursor(16, 0);
        HandwritingRecognizer.Hint hint = new HandwritingRecognizer.Hint();
        hint.before = preceding == null ? "" : preceding.toString();
        hint.latinBefore = !hint.before.isEmpty() && hint.before.charAt(hint.before.length() - 1) < 0x80
                && Character.isLetterOrDigit(hint.before.charAt(hint.before.length() - 1));
        hint.padHeight = pad.getHeight();
        hint.cancelled = () -> request != inkRequest.get();
        recognizer.thenAcceptAsync(loaded -> {
            personalTemplates(loaded);
            List<String> found = loaded.recognise(strokesSoFar, 24, hint);
            onMain(() -> {
                if (request != inkRequest.get()) return;
                List<PinyinEngine.Candidate> list = new ArrayList<>();
                for (String text : found) list.add(new PinyinEngine.Candidate("", text, 0, 0));
                showCandidates(list, "composition");
            });
        }, handwritingThread);
    }

    /** Commits a recognised text, learns its ink, and fades the ink away. */
    private void finishInk(String text) {
        List<float[]> written = new ArrayList<>(ink);
        inkRequest.incrementAndGet();
        ink.clear();
        if (pad != null) pad.fadeOutCurrentInk();
        if (learningAllowed && HandwritingMemory.learnable(text)) {
            Context app = getApplicationContext();
            handwritingThread.execute(() -> HandwritingMemory.add(app, text, written));
        }
        commit(text, true);
    }


    /** English layouts write symbols in their English forms. */
    private boolean englishSymbols() {
        return "english".equals(profile);
    }

    /** A symbol key: a tap types it; a hold offers its full- and half-width forms. */
    private GlassKey symbolKey(String symbol) {
        GlassKey key = key(symbol, symbol, null);
        String[] options = SymbolData.widthOptions(symbol, englishSymbols());
        if (options.length > 1) {
            touch(key, new ToneKeyTouch(key, panel, theme, options, this::press, text -> { },
                    () -> String.valueOf(generation.get()), () -> showBubble(key), this::dismissBubble)
                    .withWidthHints(true));
        }
        return key;
    }

    /** The iOS-style number and extra-symbol pages; the last row's outer keys flip the page. */
    private void buildNumbers(GeometryBoard into) {
        String[][] rows = "extra".equals(layer) ? SymbolData.EXTRA : SymbolData.NUMBERS;
        for (int row = 0; row < rows.length; row++) {
            KeyRowLayout keys = new KeyRowLayout(this);
            for (int i = 0; i < rows[row].length; i++) {
                String label = rows[row][i];
                boolean last = row == rows.length - 1;
                if (last && i == 0) add(keys, key("page", label, null), 1.5f);
                else if (last && i == rows[row].length - 1) add(keys, key("back", "", "back"), 1.5f);
                else add(keys, symbolKey(SymbolData.symbolDefault(label, englishSymbols())), 1f);
            }
            into.addView(keys, new LinearLayout.LayoutParams(-1, -2));
        }
        KeyRowLayout bottom = new KeyRowLayout(this);
        add(bottom, key("return-layout", englishSymbols() ? "ABC" : "中", null), 1.5f);
        add(bottom, key("symbols", "符", null), 1.25f);
        add(bottom, key("space", englishSymbols() ? "space" : "空格", null), 5f);
        add(bottom, key("action", "", "return"), 2f);
        into.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
        showCandidates(quickStrip(SymbolData.NUMERIC_QUICK), "symbols");
    }

    /** The full symbol panel in rows of six, or the numeric panel after the page key. */
    private void buildSymbols(GeometryBoard into) {
        ScrollView scroll = new ScrollView(this);
        scroll.setTag("symbols.panel");
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (SymbolData.Symbol[] symbols : SymbolData.panelRows(numericSymbols, Collections.emptySet())) {
            LinearLayout row = new LinearLayout(this);
            for (SymbolData.Symbol symbol : symbols) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, rowHeight(), 1f);
                params.setMargins(dp(3), 0, dp(3), dp(8));
                row.addView(symbolKey(symbol.text), params);
            }
            for (int i = symbols.length; i < 6; i++) row.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1f));
            rows.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        scroll.addView(rows, new ScrollView.LayoutParams(-1, -2));
        // Scrolling pages sit above the key area, which places only keys.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, rowHeight() * 3 + dp(24)));
        KeyRowLayout bottom = new KeyRowLayout(this);
        add(bottom, key("return-layout", englishSymbols() ? "ABC" : "中", null), 1.5f);
        add(bottom, key("page", numericSymbols ? "符" : "数", null), 1.25f);
        add(bottom, key("back", "", "back"), 1.5f);
        add(bottom, key("space", englishSymbols() ? "space" : "空格", null), 3.75f);
        add(bottom, key("action", "", "return"), 2f);
        into.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
        showCandidates(quickStrip(numericSymbols ? SymbolData.NUMERIC_QUICK : SymbolData.PUNCTUATION_QUICK),
                "symbols");
    }

    private static List<PinyinEngine.Candidate> quickStrip(String[] symbols) {
        List<PinyinEngine.Candidate> shownCandidates = new ArrayList<>();
        for (String symbol : symbols) shownCandidates.add(new PinyinEngine.Candidate("", symbol, 0, 0));
        return shownCandidates;
    }

    /** Types a symbol; a pair puts the caret between its halves. */
    private void typeSymbol(InputConnection ic, String symbol) {
        quickPunctuation.reset();
        PunctuationEditor.apply(ic, new QuickPunctuation.Edit(symbol, 0), "");
    }

    /**
     * The punctuation key: pressed again within its window it cycles the mark it just typed, and
     * the strip offers the other marks in its place.
     */
    private void quickPunctuation(InputConnection ic, String picked) {
        long now = SystemClock.uptimeMillis();
        PunctuationEditor.Snapshot before = PunctuationEditor.snapshot(ic, selectionStart, selectionEnd,
                quickPunctuation.previous());
        QuickPunctuation.Edit edit = picked == null
                ? quickPunctuation.next(now, before.cursor, before.collapsed, before.before)
                : quickPunctuation.select(picked, before.cursor, before.collapsed, before.before);
        boolean applied = PunctuationEditor.apply(ic, edit, quickPunctuation.previous());
        quickPunctuation.applied(now, before.cursor, edit, applied);
        showCandidates(quickStrip(SymbolData.PUNCTUATION_QUICK), "punctuation");
    }

    /** The emoji pages: a tab per group, recent first and kaomoji last, a grid, and a search field. */
    private void buildEmoji(GeometryBoard into) {
        KeyboardResources loaded = resources == null ? null : resources.getNow(null);
        Map<String, List<String[]>> groups = loaded == null ? Collections.emptyMap() : loaded.emojis;
        GlassKey search = new GlassKey(this);
        search.setTag("emoji.search");
        search.setAllCaps(false);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(dp(36), 0, dp(12), 0);
        search.setTextColor(theme.ink);
        search.setHintTextColor(theme.ink & 0x99FFFFFF);
        search.setHint("搜索表情");
        search.setText(emojiQuery == null ? "" : emojiQuery);
        GlassInputDrawable field = new GlassInputDrawable(theme.dark, theme.density, emojiQuery != null);
        android.graphics.drawable.Drawable icon = GlassInputDrawable.searchIcon(theme.ink, theme.density);
        icon.setBounds(0, 0, dp(15), dp(15));
        search.setCompoundDrawablesRelative(icon, null, null, null);
        search.setCompoundDrawablePadding(dp(6));
        search.setBackground(field);
        search.setOnClickListener(view -> {
            emojiQuery = emojiQuery == null ? new StringBuilder() : null;
            buildKeyboard();
        });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dp(38));
        searchParams.setMargins(dp(6), 0, dp(6), dp(6));
        // The field, the tabs and the scrolling page sit above the key area, which places only keys.
        panel.addView(search, searchParams);
        if (emojiQuery != null) {
            // Searching: the matches, then the keys that type the query.
            showCandidates(emojiMatches(emojiQuery.toString(), loaded), "emoji");
            for (int row = 0; row < QWERTY.length; row++) {
                KeyRowLayout keys = new KeyRowLayout(this);
                for (String letter : QWERTY[row]) add(keys, key(letter, letter, null), 1f);
                if (row == 2) add(keys, key("back", "", "back"), 1.5f);
                into.addView(keys, new LinearLayout.LayoutParams(-1, -2));
            }
            return;
        }
        LinearLayout tabs = new LinearLayout(this);
        List<String> pages = new ArrayList<>();
        pages.add("recent");
        for (String[] tab : EMOJI_TABS) if (groups.containsKey(tab[0])) pages.add(tab[0]);
        pages.add("kaomoji");
        for (String page : pages) {
            String tabIcon = "recent".equals(page) ? "recent" : "kaomoji".equals(page) ? "faces" : tabIcon(page);
            GlassKey tab = new GlassKey(this, tabIcon);
            tab.setTag("emoji.tab." + page);
            tab.setTextColor(page.equals(emojiGroup) ? theme.ink : theme.ink & 0x88FFFFFF);
            tab.setBackgroundColor(0);
            tab.setOnClickListener(view -> {
                emojiGroup = page;
                buildKeyboard();
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, dp(34), 1f));
        }
        panel.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        List<String> shownEmoji = new ArrayList<>();
        if ("recent".equals(emojiGroup)) {
            shownEmoji.addAll(recentEmoji);
        } else if ("kaomoji".equals(emojiGroup)) {
            shownEmoji.addAll(java.util.Arrays.asList(KaomojiData.TOP));
            for (String[] row : KaomojiData.ROWS) shownEmoji.addAll(java.util.Arrays.asList(row));
        } else if (groups.containsKey(emojiGroup)) {
            for (String[] row : SymbolBlocklist.filterEmojis(groups.get(emojiGroup))) shownEmoji.add(row[0]);
        }
        int columns = "kaomoji".equals(emojiGroup) ? 3 : 8;
        ScrollView scroll = new ScrollView(this);
        scroll.setTag("emoji.page");
        LinearLayout emojiGrid = new LinearLayout(this);
        emojiGrid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < shownEmoji.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(this);
                emojiGrid.addView(row, new LinearLayout.LayoutParams(-1, dp(44)));
            }
            String emoji = shownEmoji.get(i);
            GlassKey cell = new GlassKey(this);
            cell.setTag("emoji." + emoji);
            cell.setText(emoji);
            cell.setAllCaps(false);
            cell.setMaxLines(1);
            cell.setTextColor(theme.ink);
            cell.setBackgroundColor(0);
            cell.setPadding(0, 0, 0, 0);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, columns == 8 ? 24f : 15f);
            cell.setOnClickListener(view -> typeEmoji(emoji));
            row.addView(cell, new LinearLayout.LayoutParams(0, -1, 1f));
        }
        if (row != null) for (int i = shownEmoji.size() % columns; i > 0 && i < columns; i++) {
            row.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1f));
        }
        scroll.addView(emojiGrid, new ScrollView.LayoutParams(-1, -2));
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, rowHeight() * 3 + dp(6)));
        KeyRowLayout bottom = new KeyRowLayout(this);
        if (!"emoji".equals(profile)) add(bottom, key("return-layout", chinese() ? "中" : "ABC", null), 1.5f);
        add(bottom, key("space", chinese() ? "空格" : "space", null), 5f);
        add(bottom, key("back", "", "back"), 1.5f);
        add(bottom, key("action", "", "return"), 2f);
        into.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
    }

    private static String tabIcon(String group) {
        for (String[] tab : EMOJI_TABS) if (tab[0].equals(group)) return tab[1];
        return "emoji";
    }

    /** Emoji whose Chinese keyword or pinyin, or English label, contains the query. */
    private List<PinyinEngine.Candidate> emojiMatches(String query, KeyboardResources loaded) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        String lower = query.toLowerCase(Locale.ROOT);
        if (loaded != null && !lower.isEmpty()) {
            for (String[] alias : loaded.aliases) {
                if (alias[0].startsWith(lower) || alias[1].contains(query)) found.add(alias[2]);
            }
            for (List<String[]> group : loaded.emojis.values()) {
                for (String[] row : SymbolBlocklist.filterEmojis(group)) {
                    if (row[1].toLowerCase(Locale.ROOT).contains(lower)) found.add(row[0]);
                }
            }
        }
        List<PinyinEngine.Candidate> matches = new ArrayList<>();
        for (String emoji : found) {
            if (!SymbolBlocklist.blocks(emoji)) matches.add(new PinyinEngine.Candidate("", emoji, 0, 0));
        }
        return matches;
    }

    /** Types an emoji and puts it first among the recent ones. */
    private void typeEmoji(String emoji) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        ic.commitText(emoji, 1);
        recentEmoji.remove(emoji);
        recentEmoji.add(0, emoji);
        while (recentEmoji.size() > 56) recentEmoji.remove(recentEmoji.size() - 1);
        recentDirty = true;
        main.removeCallbacks(saveLearning);
        main.postDelayed(saveLearning, 2000L);
    }

    /**
     * Keys that change the layer, and keys that belong to one: they never reach the profile's own
     * handling. Returns false for the others.
     */
    private boolean layerKey(InputConnection ic, String code) {
        switch (code) {
            case "numbers":
            case "symbols":
            case "emoji":
                numericSymbols = false;
                emojiQuery = null;
                layer = code;
                showCandidates(Collections.emptyList(), "");
                buildKeyboard();
                return true;
            case "return-layout":
                layer = null;
                emojiQuery = null;
                showCandidates(Collections.emptyList(), "");
                buildKeyboard();
                return true;
            case "page":
                if ("symbols".equals(layer)) numericSymbols = !numericSymbols;
                else layer = "extra".equals(layer) ? "numbers" : "extra";
                buildKeyboard();
                return true;
            case "punctuation":
                if (chinese()) compose("punctuation", false);
                else quickPunctuation(ic, null);
                return true;
            default:
                break;
        }
        if (emojiQuery != null) {
            // The letters type the search, not the host field.
            if ("back".equals(code)) {
                if (emojiQuery.length() > 0) emojiQuery.setLength(emojiQuery.length() - 1);
            } else if (code.length() == 1) {
                emojiQuery.append(code);
            } else {
                return false;
            }
            buildKeyboard();
            return true;
        }
        return false;
    }

    /** Glide typing over the letter keys, decoded against the English word list. */
    private GeometryBoard.Glide glide() {
        return new GeometryBoard.Glide() {
            @Override public boolean enabled() {
                return !preview && layer == null && prefs.getBoolean("glide", false)
                        && FeatureFlags.available(prefs, "glide")
                        && ("english".equals(profile) || "simplified-full".equals(profile)
                        || "traditional-full".equals(profile));
            }

            @Override public void begin(String startTag) {
                generation.incrementAndGet();
            }

            @Override public void finish(float[] trail, Map<Character, float[]> centres, float radius) {
                int input = generation.incrementAndGet();
                Context app = getApplicationContext();
                engineThread.execute(() -> {
                    List<GlideDecoder.Result> results = new GlideDecoder(centres, radius)
                            .decode(trail, lexicon(app), 8);
                    if (results.isEmpty()) return;
                    List<PinyinEngine.Candidate> words = new ArrayList<>();
                    for (GlideDecoder.Result result : results) words.add(new PinyinEngine.Candidate("", result.word, 0, 0));
                    onMain(() -> {
                        if (input != generation.get()) return;
                        InputConnection ic = getCurrentInputConnection();
                        if (ic == null) return;
                        // The best word is typed with a space; the others can replace it.
                        completing = "";
                        typeWord(ic, words.get(0).text);
                        showCandidates(words, "glide");
                    });
                });
            }

            @Override public void abandon() {
                generation.incrementAndGet();
            }
        };
    }

    private static synchronized GlideDecoder.Lexicon lexicon(Context context) {
        if (glideLexicon == null) {
            try (InputStreamReader reader = new InputStreamReader(
                    context.getAssets().open("english-expanded.tsv"), StandardCharsets.UTF_8)) {
                glideLexicon = GlideDecoder.Lexicon.read(reader, true);
            } catch (IOException error) {
                Log.w("SoldaLia", "Glide lexicon unavailable", error);
                return null;
            }
        }
        return glideLexicon;
    }

    /** Types an English word and a space, replacing the partial word being completed. */
    private void typeWord(InputConnection ic, String word) {
        if (!completing.isEmpty()) ic.deleteSurroundingText(completing.length(), 0);
        ic.commitText(word + " ", 1);
        if (learningAllowed && lexicon != null) {
            CharSequence preceding = ic.getTextBeforeCursor(64, 0);
            String before = preceding == null ? "" : preceding.toString();
            before = before.length() > word.length() + 1 ? before.substring(0, before.length() - word.length() - 1) : "";
            synchronized (lexicon) {
                if (lexicon.englishNext.remember(before, word)) learned();
            }
        }
        completing = "";
        nextWords(ic);
    }

    /** After a space, the strip offers the words that usually follow. */
    private void nextWords(InputConnection ic) {
        CharSequence before = ic.getTextBeforeCursor(64, 0);
        List<PinyinEngine.Candidate> words = new ArrayList<>();
        if (lexicon != null) {
            synchronized (lexicon) {
                for (String word : lexicon.englishNext.suggestions(before, learningAllowed)) {
                    words.add(new PinyinEngine.Candidate("", word, 0, 0));
                }
            }
        }
        showCandidates(words, "next");
        autoCaps();
    }

    /** The English letters before the cursor, and the strip's completions for them. */
    private void complete(InputConnection ic) {
        CharSequence before = ic.getTextBeforeCursor(32, 0);
        int start = before == null ? 0 : before.length();
        while (start > 0 && Character.isLetter(before.charAt(start - 1)) && before.charAt(start - 1) < 0x80) start--;
        String word = before == null ? "" : before.subSequence(start, before.length()).toString();
        completing = word;
        if (word.isEmpty()) {
            showCandidates(Collections.emptyList(), "");
            return;
        }
        int input = generation.incrementAndGet();
        engineThread.execute(() -> {
            List<PinyinEngine.Candidate> found = new ArrayList<>();
            for (String text : engine.englishCandidates(word)) found.add(new PinyinEngine.Candidate("", text, 0, 0));
            if (prefs.getBoolean("emojiSuggestions", true)) {
                for (String text : engine.englishEmojiCandidates(word)) found.add(new PinyinEngine.Candidate("", text, 0, 0));
            }
            onMain(() -> {
                if (input == generation.get() && word.equals(completing)) showCandidates(found, "completion");
            });
        });
    }

    /** Capitals at a sentence start on the English keyboard, when the englishCaps pref asks. */
    private void autoCaps() {
        if (!"english".equals(profile) || preview || !prefs.getBoolean("englishCaps", false)) return;
        InputConnection ic = getCurrentInputConnection();
        CharSequence before = ic == null ? null : ic.getTextBeforeCursor(64, 0);
        boolean start = EnglishInput.sentenceStart(before, true);
        if (start != capsOnce && !shift.locked) {
            capsOnce = start;
            updateShift();
        }
    }

    /** A space on the English keyboard: "dont" becomes "don't", then the next words show. */
    private void englishSpace(InputConnection ic) {
        CharSequence before = ic.getTextBeforeCursor(32, 0);
        int start = before == null ? 0 : before.length();
        while (start > 0 && Character.isLetter(before.charAt(start - 1))) start--;
        String word = before == null ? "" : before.subSequence(start, before.length()).toString();
        String contracted = EnglishInput.autoContraction(word);
        if (contracted != null) {
            ic.deleteSurroundingText(word.length(), 0);
            ic.commitText(contracted, 1);
        }
        ic.commitText(" ", 1);
        completing = "";
        nextWords(ic);
    }

    /** The zhuyin keyboard: ZhuyinInput's rows, with the first tone beside the space. */
    private void buildZhuyin(GeometryBoard into) {
        for (int row = 0; row < ZhuyinInput.ROWS.length; row++) {
            KeyRowLayout keys = new KeyRowLayout(this);
            String symbols = ZhuyinInput.ROWS[row];
            for (int i = 0; i < symbols.length(); i++) {
                String symbol = symbols.substring(i, i + 1);
                add(keys, key(symbol, symbol, null), 1f);
            }
            if (row == ZhuyinInput.ROWS.length - 1) add(keys, key("back", "", "back"), 2f);
            into.addView(keys, new LinearLayout.LayoutParams(-1, -2));
        }
        KeyRowLayout bottom = new KeyRowLayout(this);
        add(bottom, key("numbers", "123", null), 1.5f);
        add(bottom, key("ˉ", "ˉ", null), 1.5f);
        add(bottom, key("space", "空格", null), 4.5f);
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
        if (feedback != null) key.setPressFeedback(() -> feedback.press(key));
        touch(key, null);
        if ("back".equals(code)) {
            touch(key, new DeleteKeyTouch(key, this::deleteHold, () -> deleteSwipe("delete.up"),
                    () -> deleteSwipe("delete.down")));
        } else if ("space".equals(code)) {
            key.setSpaceMic(spaceMic());
            touch(key, new SpaceKeyTouch(key, theme.density, "english".equals(profile), this::spaceHold,
                    this::sendDownUpKeyEvents, (dx, dy) -> trackpad == null || trackpad.move(dx, dy),
                    this::spaceRelease, this::spaceUpSwipe, () -> layer == null, this::toggleLayout));
        } else if ("shift".equals(code) || "pinyin-select".equals(code)) {
            // A hold toggles live translation where the settings and the server allow it.
            touch(key, new ShiftTranslationTouch(key));
            String toggle = "shift".equals(code) ? TranslationSettings.PREF_SHIFT_TOGGLE
                    : TranslationSettings.PREF_NINE_TOGGLE;
            key.setOnLongClickListener(view -> toggleTranslation(toggle));
        }
        return key;
    }

    /** Pauses or resumes live translation, only where it is granted and its shortcut is on. */
    private boolean toggleTranslation(String shortcut) {
        if (!prefs.getBoolean(shortcut, false) || !TranslationSettings.masterEnabled(prefs)) return false;
        prefs.edit().putBoolean(TranslationSettings.PREF_PAUSED,
                !prefs.getBoolean(TranslationSettings.PREF_PAUSED, false)).apply();
        return true;
    }

    /** A held delete key, as functionKey.delete.hold says; false ends the repeat. */
    private boolean deleteHold(int step) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return false;
        switch (FunctionKeyActions.value(prefs, "delete.hold")) {
            case "clearAll":
                if (step == 0) deleteSwipeAction("clearAll");
                return false;
            case "progressive":
                // The longer the hold, the more each run deletes: one character at first, then
                // as many as the hold's step count, run after run until the key is released.
                if (composing || strokeCode.length() > 0) press("back");
                else if (holdDelete == null) {
                    holdDelete = new HostDeleteSession(main, ic, () -> getCurrentInputConnection() == ic,
                            done -> holdDelete = null);
                    holdDelete.chunk(Math.max(1, step), false);
                }
                return true;
            default:
                press("back");
                return true;
        }
    }

    private void deleteSwipe(String gesture) {
        deleteSwipeAction(FunctionKeyActions.value(prefs, gesture));
    }

    /** clearAll empties the field, clearPinyin drops the composition, none does nothing. */
    private void deleteSwipeAction(String action) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        if ("clearPinyin".equals(action) || "clearAll".equals(action)) {
            dropComposition();
            strokeCode.setLength(0);
            ic.setComposingText("", 1);
            ic.finishComposingText();
        }
        if ("clearAll".equals(action) && !DeleteKeyTouch.clearEditor(ic)) {
            if (hostDelete != null) hostDelete.cancel();
            hostDelete = new HostDeleteSession(main, ic, () -> getCurrentInputConnection() == ic, done -> { });
            hostDelete.clear();
        }
    }

    /** A held space: the cursor trackpad, or dictation as functionKey.space.hold says. */
    private boolean spaceHold() {
        String hold = FunctionKeyActions.value(prefs, "space.hold");
        if (FunctionKeyActions.isDictation(hold) && Dictation.enabled(prefs)) {
            dictationKeep = FunctionKeyActions.DICTATION_KEEP.equals(hold);
            return startDictation(panel.findViewWithTag("space"));
        }
        if (!"cursor".equals(hold)) return false;
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return false;
        trackpad = new CursorTrackpad(ic, theme.density, panel.getWidth());
        if (!trackpad.start()) {
            trackpad = null;
            return false;
        }
        panel.setTrackpadBoard(board);
        return true;
    }

    private void spaceRelease() {
        endTrackpad();
        if (dictation != null && !dictationKeep) stopDictation();
    }

    private void endTrackpad() {
        if (trackpad == null) return;
        trackpad.close();
        trackpad = null;
        if (panel != null) panel.setTrackpadBoard(null);
    }

    /**
     * Starts dictation into the field, its state shown on the key: the space key's microphone or
     * the footer key's pulse. Without the microphone permission or the model, the key says where
     * in the settings to get them. True when the hold was taken.
     */
    private boolean startDictation(GlassKey key) {
        if (key == null || dictation != null) return false;
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请在设置 › 高级输入里允许使用麦克风", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!Dictation.modelReady(this)) {
            Toast.makeText(this, "请先在设置 › 高级输入里下载离线语音模型", Toast.LENGTH_SHORT).show();
            return false;
        }
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return false;
        // What is being composed stays as typed.
        if (composing) {
            dropComposition();
            ic.finishComposingText();
        }
        dictated = null;
        dictationKey = key;
        if ("space".equals(key.getTag())) {
            key.setSpaceMic(true);
            key.setSpaceMicState(GlassKey.SPACE_MIC_LISTENING);
        } else {
            pulse = new DictationPulse(key, theme.ink, theme.density);
            key.setBackground(pulse);
        }
        dictation = new Dictation.Session(this, dictationListener);
        dictation.start();
        return true;
    }

    /** Ends the recording; the last words are still recognised and committed. */
    private void stopDictation() {
        dictation.stop();
        if (pulse != null) pulse.setRecognizing(true);
        else if (dictationKey != null) dictationKey.setSpaceMicState(GlassKey.SPACE_MIC_RECOGNIZING);
    }

    /** Drops the session without further results, as when the field or the keyboard goes. */
    private void cancelDictation() {
        if (dictation == null) return;
        dictation.cancel();
        endDictation();
    }

    private void endDictation() {
        dictation = null;
        if (pulse != null) {
            pulse.stop();
            dictationKey.setBackgroundColor(0);
        } else if (dictationKey != null) {
            dictationKey.setSpaceMic(spaceMic());
        }
        pulse = null;
        dictationKey = null;
    }

    /** The space key shows a microphone when holding it dictates. */
    private boolean spaceMic() {
        return Dictation.enabled(prefs) && FunctionKeyActions.isDictation(FunctionKeyActions.value(prefs, "space.hold"));
    }

    /**
     * Dictated text: the preview as composing text, each segment committed with the punctuation
     * its pause and tone call for, and the session's end on the same order as the commits.
     */
    private final Dictation.Listener dictationListener = new Dictation.Listener() {
        @Override public void onPartial(String text) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null && dictation != null) ic.setComposingText(text, 1);
        }

        @Override public void onSegment(String text, int pauseMs) {
            InputConnection ic = getCurrentInputConnection();
            if (ic == null) return;
            ic.setComposingText("", 1);
            DictationPunctuation.Sentence said = DictationPunctuation.parse(text);
            String body = DictationPunctuation.filterLanguage(said.body, "english".equals(profile),
                    prefs.getString("dictationLangMode", "mixed"));
            if (body.isEmpty()) return;
            CharSequence before = ic.getTextBeforeCursor(64, 0);
            String context = before == null ? "" : before.toString();
            boolean zh = !"english".equals(profile);
            String numbers = prefs.getString(zh ? "dictationNumberZh" : "dictationNumberEn", "digits");
            engineThread.execute(() -> {
                String corrected = DictationCorrector.correct(body, context, engine, engine.rime::scoreTexts);
                String formatted = DictationPunctuation.numbers(corrected, zh, "digits".equals(numbers));
                onMain(() -> {
                    InputConnection current = getCurrentInputConnection();
                    if (current == null) return;
                    String separator = DictationPunctuation.separator(dictated, current.getTextBeforeCursor(256, 0), pauseMs);
                    String out = DictationPunctuation.continuation(separator, formatted);
                    current.commitText(separator + out, 1);
                    dictated = new DictationPunctuation.Sentence(out, said.tone);
                });
            });
        }

        @Override public void onStatus(boolean speaking) {
            if (pulse != null) pulse.setSpeaking(speaking);
            else if (dictationKey != null && dictation != null) dictationKey.setSpaceMicState(
                    speaking ? GlassKey.SPACE_MIC_SPEAKING : GlassKey.SPACE_MIC_LISTENING);
        }

        @Override public void onLevel(float normalized) {
            if (pulse != null) pulse.setLevel(normalized);
            else if (dictationKey != null) dictationKey.setSpaceMicLevel(normalized);
        }

        @Override public void onEnd(String error) {
            engineThread.execute(() -> onMain(() -> {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    ic.finishComposingText();
                    String ending = DictationPunctuation.ending(dictated, ic.getTextBeforeCursor(256, 0));
                    if (!ending.isEmpty()) ic.commitText(ending, 1);
                }
                if (error != null) Toast.makeText(GlassInputService.this, error, Toast.LENGTH_SHORT).show();
                endDictation();
            }));
        }
    };

    /** An up-swipe on the English space goes to the Chinese layout englishSpace.shortUp names. */
    private void spaceUpSwipe() {
        String target = FunctionKeyActions.value(prefs, "englishSpace.shortUp");
        if ("nine".equals(target)) switchProfile("simplified-nine");
        else if ("full".equals(target)) switchProfile(KeyboardProfiles.IDS[KeyboardProfiles.preferredQwertyIndex(prefs)]);
    }

    /** A long left drag on the space: English and back to the layout before it. */
    private void toggleLayout() {
        if (!"english".equals(profile)) {
            KeyboardProfiles.selectLayout(this, "english");
            switchProfile("english");
        } else {
            KeyboardProfiles.selectLayout(this, KeyboardProfiles.defaultProfile(this));
            switchProfile(KeyboardProfiles.selected(this));
        }
    }

    /** With quickPaste on, the strip offers a new copied text as a button that inserts it. */
    private void offerPaste() {
        if (!prefs.getBoolean("quickPaste", false) || composing) return;
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (TextUtils.isEmpty(text) || text.toString().equals(pastedClip)) return;
        String copied = text.toString();
        GlassKey paste = new GlassKey(this);
        paste.setTag("quick.paste");
        paste.setAllCaps(false);
        paste.setMaxLines(1);
        paste.setEllipsize(TextUtils.TruncateAt.END);
        paste.setText(copied);
        paste.setTextColor(theme.ink);
        paste.setBackground(theme.key(true));
        android.graphics.drawable.Drawable icon = getDrawable(R.drawable.ic_keyboard_clipboard);
        icon.setBounds(0, 0, dp(18), dp(18));
        paste.setCompoundDrawablesRelative(icon, null, null, null);
        paste.setCompoundDrawablePadding(dp(6));
        paste.setPadding(dp(10), 0, dp(10), 0);
        paste.setOnClickListener(view -> {
            pastedClip = copied;
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) ic.commitText(copied, 1);
            chips.removeView(paste);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(34));
        params.setMarginStart(dp(4));
        params.gravity = Gravity.CENTER_VERTICAL;
        chips.addView(paste, 0, params);
    }

    /**
     * A key's touch handling: the key bubble over typing keys while pressed, then the key's own
     * gesture handler, if any.
     */
    private void touch(GlassKey key, View.OnTouchListener handler) {
        boolean typing = !KeyCorners.functional(String.valueOf(key.getTag()))
                && !"space".equals(key.getTag()) && key.getText().length() > 0;
        key.setOnTouchListener((view, event) -> {
            if (typing) bubble(key, event);
            int action = event.getActionMasked();
            // Releasing delete ends its held deletion.
            if (holdDelete != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                holdDelete.cancel();
                holdDelete = null;
            }
            return handler != null && handler.onTouch(view, event);
        });
    }

    /** Shows the key bubble over a pressed typing key, in the style and size from the settings. */
    private void bubble(GlassKey key, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (bubble != null) bubble.dismiss();
            return;
        }
        if (action == MotionEvent.ACTION_DOWN && !preview) showBubble(key);
    }

    private void dismissBubble() {
        if (bubble != null) bubble.dismiss();
    }

    private void showBubble(GlassKey key) {
        if (!preview && !prefs.getBoolean("keyBubble", true)) return;
        float size = Math.max(60, Math.min(160, prefs.getInt("keyBubbleSize", 100))) / 100f;
        int width = Math.round(key.getWidth() * 1.3f * size), height = Math.round(key.getHeight() * 2.1f * size);
        float corner = dp(theme.keyCornerRadius());
        boolean connected = "connected".equals(prefs.getString("keyBubbleStyle", "droplet"));
        TextView content = bubble == null ? new TextView(this) : (TextView) bubble.contentView();
        content.setText(key.getText());
        content.setTextColor(theme.ink);
        content.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        content.setPadding(0, Math.round(height * 0.12f), 0, 0);
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX, key.getTextSize() * 1.4f);
        KeyBubbleDrawable drawable = connected
                ? KeyBubbleDrawable.connected(theme.key, theme.dark, theme.density, corner, corner,
                height * 0.55f, height * 0.1f)
                : KeyBubbleDrawable.droplet(theme.key, theme.dark, theme.density, corner);
        // The drawable is replaced only when the style or the theme changed.
        if (bubbleTheme != theme || !(content.getBackground() instanceof KeyBubbleDrawable)
                || !((KeyBubbleDrawable) content.getBackground()).style().equals(drawable.style())) {
            content.setBackground(drawable);
            bubbleTheme = theme;
        }
        if (bubble == null) bubble = new KeyPreviewLayer(panel, content);
        bubble.show(key, width, height, (key.getWidth() - width) / 2, connected ? key.getHeight() : key.getHeight() / 3);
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
        } else if ("switch".equals(action)) {
            // The picker lists this keyboard's layouts and the other input methods.
            if (picker != null) picker.dismiss();
            picker = InputMethodPicker.create(this, theme, this);
            View anchor = footer.findViewWithTag("footer.switch");
            ImePopupGlass.apply(picker, anchor, theme, 18);
            if (panel.isAttachedToWindow()) picker.showAtLocation(panel, Gravity.BOTTOM | Gravity.START, dp(8), footer.getHeight());
        } else if ("dictation".equals(action)) {
            if (dictation != null) stopDictation();
            else {
                dictationKeep = true;
                startDictation(footer.findViewWithTag("footer.dictation"));
            }
        } else if ("system_switch".equals(action) && !switchToNextInputMethod(false)) {
            InputMethodManager manager = getSystemService(InputMethodManager.class);
            if (manager != null) manager.showInputMethodPicker();
        }
    }

    private void press(String code) {
        if (preview) return;
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // A session kept past the space key's release ends at the next tap.
        if (dictation != null) {
            stopDictation();
            return;
        }
        long started = DiagnosticLog.start();
        try {
            type(ic, code);
        } finally {
            DiagnosticLog.key(code, profile, preedit, started);
            DiagnosticLog.finish("key_total", started);
        }
    }

    private void type(InputConnection ic, String code) {
        if (layerKey(ic, code)) return;
        if (layer != null && code.length() > 0 && !"back".equals(code) && !"space".equals(code)
                && !"action".equals(code)) {
            // A symbol from a layer: a composition first gives up its first candidate.
            if (chinese()) compose(code, false);
            else typeSymbol(ic, code);
            return;
        }
        if ("shift".equals(code)) {
            boolean wasLocked = shift.locked;
            shift.tap(SystemClock.uptimeMillis(), SHIFT_LOCK_MS, "english".equals(profile));
            // The first English tap gives one capital and the second locks; a tap while locked or
            // with a capital pending turns capitals off.
            capsOnce = "english".equals(profile) && !wasLocked && !shift.locked && !capsOnce;
            updateShift();
            return;
        }
        boolean upper = shift.locked || shift.once || capsOnce;
        if (code.length() == 1 && !shift.locked) {
            shift.consume();
            capsOnce = false;
            updateShift();
        }
        if (chinese()) {
            compose(code, upper);
            return;
        }
        if ("stroke".equals(profile)) {
            stroke(ic, code);
            return;
        }
        if (pad != null && !ink.isEmpty() && ("space".equals(code) || "back".equals(code))) {
            // Space takes the first recognised text; delete wipes the ink.
            if ("space".equals(code) && !shown.isEmpty()) finishInk(shown.get(0).text);
            else {
                inkRequest.incrementAndGet();
                ink.clear();
                pad.clearInkImmediately();
                showCandidates(Collections.emptyList(), "");
            }
            return;
        }
        typeDirect(ic, code, upper);
    }

    /** A key that writes straight into the host field. */
    private void typeDirect(InputConnection ic, String code, boolean upper) {
        switch (code) {
            case "back":
                deleteInHost(ic);
                break;
            case "space":
                // A double or triple tap turns the spaces into the marks functionKey.space.* name.
                spaceTaps.tap(this, ic, selectionStart, selectionEnd, englishSymbols(),
                        () -> {
                            if ("english".equals(profile)) englishSpace(ic);
                            else ic.commitText(" ", 1);
                        });
                return;
            case "action":
                enter(ic);
                break;
            default:
                ic.commitText(upper ? code.toUpperCase(Locale.ROOT) : code, 1);
        }
        if ("english".equals(profile)) {
            complete(ic);
            autoCaps();
        }
    }

    /** A key on a composing profile; the engine thread carries it out in order. */
    private void compose(String code, boolean upper) {
        int input = generation.incrementAndGet();
        InputConnection ic = getCurrentInputConnection();
        CharSequence before = ic == null ? null : ic.getTextBeforeCursor(24 + preedit.length(), 0);
        precedingText = before == null ? "" : before.subSequence(0, Math.max(0, before.length() - preedit.length())).toString();
        engineThread.execute(() -> {
            boolean active = engine.composing.length() > 0;
            switch (code) {
                case "back":
                    if (!active) {
                        onMain(() -> deleteInHost(getCurrentInputConnection()));
                        return;
                    }
                    onMain(improvement::backspace);
                    // A nine-key syllable pick is undone before any key is deleted.
                    if (!engine.undoNineSyllable()) engine.delete();
                    break;
                case "pinyin-select":
                    if (!active) return;
                    engine.cycleSyllable(engine.pinyinChoices());
                    break;
                case "punctuation":
                    // The composition's first candidate goes first; the mark follows in order.
                    if (active && !ranked().isEmpty()) pickOnEngine(ranked().get(0));
                    onMain(() -> quickPunctuation(getCurrentInputConnection(), null));
                    return;
                case "space":
                    if (!active) {
                        onMain(() -> spaceTaps.tap(this, getCurrentInputConnection(), selectionStart,
                                selectionEnd, false, () -> commit(" ", false)));
                        return;
                    }
                    List<PinyinEngine.Candidate> ranked = ranked();
                    if (ranked.isEmpty()) break;
                    pickOnEngine(ranked.get(0));
                    if (engine.composing.length() == 0) return;
                    break;
                case "action":
                    if (!active) {
                        onMain(() -> enter(getCurrentInputConnection()));
                        return;
                    }
                    String raw = engine.usingRime() ? engine.rawLetters() : engine.composing.toString();
                    engine.clear();
                    onMain(() -> commit(raw, false));
                    return;
                default:
                    if (!composable(code) || upper && !active) {
                        // Punctuation and capitals are typed as they are, after the composition's
                        // first candidate.
                        if (active && !ranked().isEmpty()) pickOnEngine(ranked().get(0));
                        String typed = upper ? code.toUpperCase(Locale.ROOT) : code;
                        onMain(() -> commit(typed, false));
                        return;
                    }
                    engine.append(code);
            }
            refresh(input);
        });
    }

    /** Keys that go into the composition: letters, the separator, keypad digits and zhuyin. */
    private boolean composable(String code) {
        return layer == null && code.length() == 1 && (code.charAt(0) >= 'a' && code.charAt(0) <= 'z' || code.equals("'")
                || nine() && code.charAt(0) >= '2' && code.charAt(0) <= '9'
                || code.equals(";") && profile.startsWith("double-pinyin-")
                || "traditional-zhuyin".equals(profile) && ZhuyinInput.isKey(code));
    }

    /** On the engine thread: ranks the composition and posts it with its preedit. */
    private void refresh(int input) {
        if (engine.composing.length() == 0) {
            onMain(() -> {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) ic.commitText("", 1);
                if (input == generation.get()) showCandidates(Collections.emptyList(), "");
                showSyllables(Collections.emptyList());
            });
            return;
        }
        List<PinyinEngine.Candidate> ranked = ranked();
        String preedit = engine.displayComposition(nine());
        List<String> choices = nine() ? engine.pinyinChoices() : Collections.emptyList();
        onMain(() -> {
            if (input != generation.get()) return;
            showSyllables(choices);
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) ic.setComposingText(preedit, 1);
            this.preedit = preedit;
            showCandidates(ranked, "composition");
        });
    }

    /** On the engine thread: the candidates for the composition, as the strip shows them. */
    private List<PinyinEngine.Candidate> ranked() {
        boolean nine = nine();
        List<PinyinEngine.Candidate> list = engine.usingRime()
                ? engine.supplementCandidates(engine.rime.candidates(false), nine)
                : engine.candidates(nine);
        list = engine.modelCandidates(engine.contextualCandidates(list, precedingText, false),
                precedingText, nine, false, engine.rime::scoreTexts);
        if (getSharedPreferences("learning", MODE_PRIVATE).getBoolean("hasCustomWords", false)) {
            // Personal words come first; a word the engine also offers keeps one place.
            List<PinyinEngine.Candidate> words = WordDictionary.get(this)
                    .matches(engine.composing.toString(), nine, engine.selectedSyllable());
            List<PinyinEngine.Candidate> merged = new ArrayList<>(words);
            for (PinyinEngine.Candidate candidate : list) {
                if (words.stream().noneMatch(word -> word.text.equals(candidate.text))) merged.add(candidate);
            }
            list = merged;
        }
        list = SymbolBlocklist.filterCandidates(list);
        if (!prefs.getBoolean("emojiSuggestions", true)) list.removeIf(c -> emoji(c.text));
        engine.acceptCandidates(nine, list);
        DiagnosticLog.candidates(engine.composing, list);
        DiagnosticLog.imeBackend(engine.usingRime(), engine.rime.ready(), engine.rime.runtimeStatus());
        return list;
    }

    private static boolean emoji(String text) {
        return text.codePoints().noneMatch(Character::isLetterOrDigit)
                && text.codePoints().anyMatch(c -> Character.getType(c) == Character.OTHER_SYMBOL);
    }

    /** A tap on a candidate chip. */
    private void pick(PinyinEngine.Candidate candidate) {
        if (composing && "stroke".equals(profile)) {
            finishStroke(candidate.text);
            return;
        }
        if (composing && pad != null) {
            finishInk(candidate.text);
            return;
        }
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        switch (stripKind) {
            case "completion":
            case "next":
                typeWord(ic, candidate.text);
                return;
            case "glide":
                // Another reading of the glide replaces the word typed for it.
                ic.deleteSurroundingText(shown.get(0).text.length() + 1, 0);
                typeWord(ic, candidate.text);
                return;
            case "punctuation":
                quickPunctuation(ic, candidate.text);
                return;
            case "symbols":
                typeSymbol(ic, candidate.text);
                return;
            case "emoji":
                typeEmoji(candidate.text);
                return;
            default:
                break;
        }
        int input = generation.incrementAndGet();
        if (!composing) {
            // A prediction: nothing composes, so the engine is not involved.
            commit(output(candidate.text), true);
            return;
        }
        engineThread.execute(() -> {
            pickOnEngine(candidate);
            if (engine.composing.length() > 0) refresh(input);
        });
    }

    /** On the engine thread: takes a candidate out of the composition and commits its text. */
    private void pickOnEngine(PinyinEngine.Candidate candidate) {
        boolean nine = nine();
        String raw = engine.composing.toString();
        List<PinyinEngine.Candidate> offered = engine.candidates(nine);
        int rank = Math.max(1, offered.indexOf(candidate) + 1);
        String top = offered.isEmpty() ? "" : offered.get(0).text;
        String text;
        if (candidate.nativeOwner != null && candidate.nativeOwner == engine.rime) {
            try {
                engine.rime.select(candidate);
            } catch (IllegalStateException | IllegalArgumentException stale) {
                return;
            }
            text = engine.rime.takeCommit();
        } else {
            text = candidate.text;
            engine.consume(candidate);
        }
        boolean done = engine.composing.length() == 0;
        if (learningAllowed && lexicon != null) {
            PersonalLexicon learner = lexicon;
            synchronized (learner) {
                learner.selected(candidate, raw, nine, done);
                engine.setPersonal(learner.snapshot());
            }
            onMain(this::learned);
        }
        List<String[]> options = new ArrayList<>();
        for (PinyinEngine.Candidate offer : offered) options.add(new String[]{offer.text, offer.code(nine)});
        // Samples are taken only with the improvement plan's consent.
        String consent = ImprovementPlan.consent(this);
        ImprovementPlan.Step step = offered.isEmpty() || consent.isEmpty() ? null : new ImprovementPlan.Step(
                consent, profile, raw, engine.selectedSyllable(), "", options, options, rank, candidate.corrected);
        String remaining = engine.composing.toString();
        int nineRank = -1;
        if (nine) {
            String reading = InputQuality.nineReading(candidate, InputQuality.nineDigits(raw));
            if (!reading.isEmpty()) nineRank = reading.equals(InputQuality.nineReading(
                    offered.get(0), InputQuality.nineDigits(raw))) ? 1 : 2;
        }
        int sampledRank = nineRank;
        boolean firstHit = InputQuality.leadingHan(text) >= 0
                && InputQuality.leadingHan(text) == InputQuality.leadingHan(top);
        onMain(() -> {
            improvement.accept(this, step, remaining, text);
            counted(text, firstHit, sampledRank);
        });
        // Traditional output waits for the converter's tables; a failed load leaves the text.
        if (traditional()) resources.handle((loaded, error) -> loaded).join();
        String output = output(text);
        // What follows a partial pick is ranked against the text that now stands before it.
        precedingText += output;
        onMain(() -> commit(output, done));
    }

    /** Marks learning to be saved shortly, on the main thread. */
    private void learned() {
        learningDirty = true;
        main.removeCallbacks(saveLearning);
        main.postDelayed(saveLearning, 2000L);
    }

    /** Reports a candidate commit to the quality counters. */
    private void counted(String text, boolean firstHit, int nineRank) {
        InputReports.counted(InputQuality.leadingHan(text) >= 0, firstHit, improvement.rewrote, nineRank);
    }

    /** Commits text on the main thread; after a finished composition, predictions follow. */
    private void commit(String text, boolean predict) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        if (predict) showSyllables(Collections.emptyList());
        int start = composingStart >= 0 ? composingStart : Math.min(selectionStart, selectionEnd);
        improvement.commitAnchor = start;
        improvement.rewrote = quality.committed(start, text.length(), SystemClock.uptimeMillis());
        ic.commitText(text, 1);
        if (learningAllowed && predict && lexicon != null) {
            CharSequence preceding = ic.getTextBeforeCursor(24 + text.length(), 0);
            String before = preceding == null || preceding.length() < text.length() ? ""
                    : preceding.subSequence(0, preceding.length() - text.length()).toString();
            PersonalLexicon learner = lexicon;
            engineThread.execute(() -> {
                synchronized (learner) {
                    if (!learner.rememberCommitted(before, text)) return;
                    engine.setPersonalPredictions(learner.predictions());
                }
                onMain(this::learned);
            });
        }
        if (!predict) {
            showCandidates(Collections.emptyList(), "");
            return;
        }
        CharSequence before = ic.getTextBeforeCursor(24, 0);
        String context = before == null ? "" : before.toString();
        int input = generation.incrementAndGet();
        engineThread.execute(() -> {
            List<PinyinEngine.Candidate> next = engine.nextCandidates(context);
            onMain(() -> {
                if (input == generation.get()) showCandidates(next, "prediction");
            });
        });
    }

    /** Fills the strip, or the expanded grid, with candidate chips. */
    private void showCandidates(List<PinyinEngine.Candidate> list, String kind) {
        shown = list;
        stripKind = kind;
        composing = "composition".equals(kind);
        if (!composing) preedit = "";
        if (chips == null) return;
        chips.removeAllViews();
        for (int i = 0; i < list.size(); i++) chips.addView(chip(list.get(i), i),
                new LinearLayout.LayoutParams(-2, -1));
        expandKey.setVisibility(list.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        if (grid.getVisibility() == View.VISIBLE) {
            if (list.isEmpty()) expand(false);
            else fillGrid();
        }
    }

    private GlassKey chip(PinyinEngine.Candidate candidate, int index) {
        GlassKey chip = new GlassKey(this);
        chip.setTag("candidate." + index);
        chip.setAllCaps(false);
        chip.setMaxLines(1);
        chip.setMinWidth(dp(40));
        chip.setMinimumWidth(dp(40));
        chip.setMinHeight(0);
        chip.setMinimumHeight(0);
        chip.setPadding(dp(10), 0, dp(10), 0);
        chip.setText(output(candidate.text));
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSettings.candidateSize(candidate.text,
                16f * FontSettings.scale(prefs, "candidateFontLevel"), false));
        FontSettings.applyWeight(chip, prefs, "candidateFontWeight");
        FontSettings.ensureCandidateGlyphs(chip);
        CandidateAppearance.apply(chip, prefs, theme);
        chip.setOnClickListener(view -> pick(candidate));
        return chip;
    }

    /** Swaps the key area for a grid of every candidate, or back. */
    private void expand(boolean open) {
        if (open) fillGrid();
        grid.getLayoutParams().height = open ? board.getHeight() : 0;
        grid.setVisibility(open ? View.VISIBLE : View.GONE);
        board.setVisibility(open ? View.GONE : View.VISIBLE);
        expandKey.setIcon(open ? "collapse" : "expand");
        grid.requestLayout();
    }

    private void fillGrid() {
        CandidateFlowLayout flow = new CandidateFlowLayout(this);
        flow.setTag("candidates.grid");
        for (int i = 0; i < shown.size(); i++) {
            GlassKey chip = chip(shown.get(i), i);
            chip.setTag("candidates.grid." + i);
            flow.addView(chip, new LinearLayout.LayoutParams(-2, dp(48)));
        }
        grid.removeAllViews();
        grid.addView(flow, new ScrollView.LayoutParams(-1, -2));
    }

    /** Text as a profile writes it: Traditional profiles convert, once the tables have loaded. */
    private String output(String text) {
        return traditional() && resources.isDone() && !resources.isCompletedExceptionally()
                ? resources.join().converter.convert(text) : text;
    }

    private void onMain(Runnable task) {
        main.post(task);
    }

    private void deleteInHost(InputConnection ic) {
        if (ic == null) return;
        quality.deleted(selectionStart, SystemClock.uptimeMillis());
        improvement.deleted(selectionStart);
        improvement.backspace();
        if ("prediction".equals(stripKind)) showCandidates(Collections.emptyList(), "");
        CharSequence selected = ic.getSelectedText(0);
        if (!TextUtils.isEmpty(selected)) ic.commitText("", 1);
        else ic.deleteSurroundingTextInCodePoints(1, 0);
    }

    /**
     * Return: the field's action, or send where the per-app rules force it, carried out through
     * the diagnostic log's send; without an action it breaks the line.
     */
    private void enter(InputConnection ic) {
        if (ic == null) return;
        EditorInfo info = getCurrentInputEditorInfo();
        int action = AppPreferences.editorAction(prefs, info);
        trace.action("enter");
        if (action == EditorInfo.IME_ACTION_SEND) {
            boolean physical = AppPreferences.sendWithEnter(prefs, info);
            DiagnosticLog.send(ic, physical, !AppPreferences.sendWithoutEnterFallback(prefs, info));
            DiagnosticLog.actionEditor(info, action, AppPreferences.forceSend(prefs, info), physical);
        } else if (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            ic.commitText("\n", 1);
        } else {
            ic.performEditorAction(action);
            DiagnosticLog.actionEditor(info, action, false, false);
        }
    }

    private void updateShift() {
        boolean upper = shift.locked || shift.once || capsOnce;
        for (GlassKey key : letterKeys) {
            String code = String.valueOf(key.getTag());
            key.setText(upper ? code.toUpperCase(Locale.ROOT) : code);
        }
        if (shiftKey != null) shiftKey.setShiftState(upper, shift.locked);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
