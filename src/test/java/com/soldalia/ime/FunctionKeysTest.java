/*
 * Robolectric tests that drive the keyboard's function keys (delete, space, shift, return, the
 * number row, quick paste and the footer switch) along with layout choice, one-hand mode, key
 * feedback and the diagnostic trace, each through a KeyboardHost bound to an EditText. Options are
 * written to the shared "appearance" preferences either before the host is built or between calls
 * to start(), which rebinds the field before the effect is checked. Touches are built by hand as
 * MotionEvents, and the main looper is advanced with ShadowLooper so that long-press timeouts and
 * delayed work fire. The host's flush() then lets the engine thread finish before assertions read
 * the field.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FunctionKeysTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same "appearance" store that KeyboardHost.on writes its layout flags to; every option
     * these tests toggle is read from here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("appearance", 0);


    /** Holds a key down for the given time, then lets go. */
    private static void hold(View key, long millis, float dy) {
        // All events share this down time, so the view treats them as one gesture; the looper runs
        // for millis between down and up, so a hold longer than the long-press timeout fires its
        // delayed handlers while the finger is still down.
        long time = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(millis));
        long now = SystemClock.uptimeMillis();
        // A nonzero dy adds a single move before the lift, so the hold ends as a vertical swipe (y
        // grows downward, so positive dy is down); with dy 0 the finger lifts where it landed, at
        // (5, 5).
        if (dy != 0) key.dispatchTouchEvent(MotionEvent.obtain(time, now, MotionEvent.ACTION_MOVE, 5, 5 + dy, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(time, now, MotionEvent.ACTION_UP, 5, 5 + dy, 0));
        // This runs only what the lift posted to the main thread; callers that need the engine's
        // results call host.flush() afterwards.
        ShadowLooper.idleMainLooper();
    }

    @Test public void deleteTapsHoldsAndSwipes() {
        KeyboardHost host = KeyboardHost.on("simplified-full").attach();
        // The cursor sits after 9000 characters, so one tap of back must leave 8999.
        host.field.setText("x".repeat(9000));
        host.field.setSelection(9000);
        // Input is restarted so that the keyboard binds to the new text and selection.
        host.start();
        host.tap("back");
        assertEquals(8999, host.text().length());
        // A progressive hold deletes more the longer it lasts, even with over 8192 characters
        // before the cursor.
        prefs.edit().putString("functionKey.delete.hold", "progressive").apply();
        hold(host.find("back"), ViewConfiguration.getLongPressTimeout() + 1500, 0);
        int left = host.text().length();
        // left < 8969 means more than 30 characters went during a hold of 1.5 s past the
        // long-press timeout.
        assertTrue("held delete left " + left, left < 8999 - 30);
        // delete.down drops the composition; delete.up empties the field.
        host.type("nihao");
        // A downward swipe of 80 px: the composing "nihao" is dropped, and the committed length is
        // still exactly left.
        hold(host.find("back"), 50, 80);
        host.flush();
        assertEquals("", host.composing());
        assertEquals(left, host.text().length());
        // An upward swipe of 80 px; the looper then runs 3 s more before the field is checked for
        // emptiness.
        hold(host.find("back"), 50, -80);
        host.flush();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(3));
        assertEquals("", host.text());
    }

    @Test public void spaceTapsHoldsAndSwipes() {
        KeyboardHost host = KeyboardHost.on("simplified-full").attach();
        // With nothing composed, two spaces leave "，" as the whole text, and a third leaves "。" in
        // its place.
        host.tap("space", "space");
        assertEquals("，", host.text());
        host.tap("space");
        assertEquals("。", host.text());
        // A held space is the cursor trackpad: dragging moves the caret.
        host.field.setText("hello world");
        host.field.setSelection(11);
        host.start();
        View space = host.find("space");
        long time = SystemClock.uptimeMillis();
        // The finger lands at x=200, is held past the long-press timeout, then is dragged 180 px
        // left to x=20; the caret must end before 11, the end of "hello world".
        space.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 5, 0));
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        space.dispatchTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_MOVE, 20, 5, 0));
        space.dispatchTouchEvent(MotionEvent.obtain(time, time + 950, MotionEvent.ACTION_UP, 20, 5, 0));
        host.flush();
        assertTrue(host.field.getSelectionStart() < 11);
        // A long left drag switches to English; an up-swipe there goes to the nine-key pad.
        host.swipe(host.find("space"), -300, 0);
        assertNotNull(host.find("shift"));
        assertEquals("space", ((TextView) host.find("space")).getText().toString());
        host.swipe(host.find("space"), 0, -80);
        assertNotNull(host.find("pinyin-select"));
    }

    /**
     * With both translation preferences on, a long press on shift sets the paused flag only once
     * featureAllowed.translationGranted is true; before that, the same hold leaves the flag false.
     */
    @Test public void translationShortcutsStayGatedWithoutAGrant() {
        prefs.edit().putBoolean(TranslationSettings.PREF_SHIFT_TOGGLE, true)
                .putBoolean(TranslationSettings.PREF_ENABLED, true).apply();
        KeyboardHost host = KeyboardHost.on("english").attach();
        hold(host.find("shift"), ViewConfiguration.getLongPressTimeout() + 50, 0);
        assertFalse(prefs.getBoolean(TranslationSettings.PREF_PAUSED, false));
        prefs.edit().putBoolean("featureAllowed.translationGranted", true).apply();
        hold(host.find("shift"), ViewConfiguration.getLongPressTimeout() + 50, 0);
        assertTrue(prefs.getBoolean(TranslationSettings.PREF_PAUSED, false));
    }

    @Test public void numberRowShowsForTheFieldsItsModeSelects() {
        KeyboardHost host = KeyboardHost.on("simplified-full");
        // findViewWithTag is used for absence checks because host.find throws when no view carries
        // the tag.
        assertNull(host.input.findViewWithTag("1"));
        prefs.edit().putString("qwertyNumberRowMode", "direct").apply();
        host.start();
        // In "direct" mode a plain text field still gets no number row, while the password field
        // below does, and its 1 key types "1".
        assertNull(host.input.findViewWithTag("1"));
        host.field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        host.start();
        host.tap("1");
        assertEquals("1", host.text());
        prefs.edit().putString("qwertyNumberRowMode", "all").apply();
        host.field.setInputType(InputType.TYPE_CLASS_TEXT);
        host.start();
        // In "all" mode the row appears on the plain text field as well.
        assertNotNull(host.find("1"));
    }

    @Test public void quickPasteInsertsTheCopiedText() {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "copied text"));
        KeyboardHost host = KeyboardHost.on("simplified-full");
        // Without the quickPaste preference the key is absent; with it, a tap inserts the clip
        // exactly, and after a second start the key is absent again although the preference stays
        // on.
        assertNull(host.input.findViewWithTag("quick.paste"));
        prefs.edit().putBoolean("quickPaste", true).apply();
        host.start();
        host.tap("quick.paste");
        assertEquals("copied text", host.text());
        host.start();
        assertNull(host.input.findViewWithTag("quick.paste"));
    }

    @Test public void returnCarriesOutTheFieldsActionOrSendsWhereTheRulesSay() {
        // A one-slot array lets the lambda record the action it receives; -1 means the listener
        // was never called.
        int[] performed = {-1};
        KeyboardHost host = KeyboardHost.on("english");
        host.field.setOnEditorActionListener((view, action, event) -> {
            performed[0] = action;
            return true;
        });
        host.field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        host.start();
        host.tap("action");
        assertEquals(EditorInfo.IME_ACTION_SEARCH, performed[0]);
        // setImeOptions replaces the options, so the search action is gone and only the
        // no-enter-action flag remains; return then inserts a newline.
        host.field.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        host.start();
        host.tap("action");
        assertEquals("\n", host.text());
        // Send mode 1 on the same flagged field makes return hand the listener IME_ACTION_SEND
        // instead of a newline.
        AppPreferences.setSendMode(prefs, 1);
        host.start();
        host.tap("action");
        assertEquals(EditorInfo.IME_ACTION_SEND, performed[0]);
    }

    @Test public void footerKeysSwitchLayoutsAndHide() {
        // bottomLeft "switch" puts the switch key in the footer, and enabling keyboard.english
        // gives the popup an English entry to choose.
        prefs.edit().putString("bottomLeft", "switch").putInt("bottomConfigVersion", 2)
                .putBoolean("keyboard.english", true).apply();
        KeyboardHost host = KeyboardHost.on("simplified-full").attach();
        host.tap("footer.switch");
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The entry is found by its label, and the helper climbs to the clickable row that holds
        // it, so that performClick reaches the row's listener.
        View english = find(popup.getContentView(), "English · 全键盘");
        english.performClick();
        host.flush();
        assertFalse(popup.isShowing());
        // Choosing the entry closes the popup, records "english" as the selected profile and
        // rebuilds the keys, so a shift key now exists.
        assertEquals("english", KeyboardProfiles.selected(app));
        assertNotNull(host.find("shift"));
    }

    /**
     * A depth-first search for the first TextView whose text equals the given string, returning
     * null when there is none. A match found under a child is swapped for its parent when that
     * parent has click listeners; a match at the root itself is returned as is.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found instanceof TextView && found.getParent() instanceof View
                        && ((View) found.getParent()).hasOnClickListeners() ? (View) found.getParent() : found;
            }
        }
        return null;
    }

    @Test public void theLayoutFollowsSubtypeFieldAndDefault() {
        prefs.edit().putBoolean("keyboard.english", true).apply();
        KeyboardHost host = KeyboardHost.on("simplified-nine");
        assertNotNull(host.find("pinyin-select"));
        // The first subtype binds the layout chosen on the keyboard; a change of subtype then wins.
        for (String id : new String[]{"simplified-nine", "english"}) {
            host.ime.onCurrentInputMethodSubtypeChanged(new InputMethodSubtype.InputMethodSubtypeBuilder()
                    .setSubtypeExtraValue("profile=" + id).build());
        }
        host.flush();
        // After the two subtype changes, the second one (english) decides the layout.
        assertNotNull(host.find("shift"));
        host.field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        KeyboardProfiles.setDefault(app, "simplified-nine");
        host.start();
        // The email field keeps the English layout although simplified-nine is now the default; a
        // plain text field after it gets the nine-key pad.
        assertNotNull(host.find("shift"));
        host.field.setInputType(InputType.TYPE_CLASS_TEXT);
        host.start();
        assertNotNull(host.find("pinyin-select"));
    }

    @Test public void oneHandModeAndItsRestoreControl() {
        prefs.edit().putString("oneHandMode", "left").apply();
        KeyboardHost host = KeyboardHost.on("simplified-full").attach();
        GlassPanelView panel = (GlassPanelView) host.input;
        // In left mode the key area ends short of the panel's right edge, leaving a strip there.
        assertTrue(panel.previewRight() < panel.getWidth());
        // A tap 10 px inside the right edge, at mid height, lands in that strip and sets
        // oneHandMode back to "off".
        float y = panel.getHeight() / 2f, x = panel.getWidth() - 10;
        long time = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.flush();
        assertEquals("off", prefs.getString("oneHandMode", ""));
    }

    @Test public void keysVibrateAndShowTheirBubble() {
        prefs.edit().putBoolean("vibration", true).putString("vibrationMode", "custom")
                .putString("keyBubbleStyle", "connected").apply();
        KeyboardHost host = KeyboardHost.on("english").attach();
        View key = host.find("q");
        long time = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The down alone, with no lift or flush yet, must start the vibration and show the bubble
        // in the "connected" style.
        ShadowLooper.idleMainLooper();
        assertTrue(Shadows.shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
        KeyPreviewLayer bubble = host.ime.bubble;
        assertTrue(bubble.isShowing());
        assertEquals("connected", ((KeyBubbleDrawable) bubble.contentView().getBackground()).style());
        key.dispatchTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        // The lift hides the bubble and commits "q".
        assertFalse(bubble.isShowing());
        assertEquals("q", host.text());
    }

    @Test public void theWindowFeedsTheInteractionTrace() {
        DiagnosticLog.setCollectionEnabled(app, true);
        KeyboardHost host = KeyboardHost.on("english").attach();
        // With no offsets, swipe is a down and an up at the view's centre.
        host.swipe(host.input);
        // The input view is finished before the report is read.
        host.ime.onFinishInputView(true);
        String report = DiagnosticLog.report();
        // Collection is turned off before the assertions, so a failing check does not leave it on
        // for later tests.
        DiagnosticLog.setCollectionEnabled(app, false);
        assertTrue(report.contains("keyboard_touch lastAction"));
        // touchAction=1 is MotionEvent.ACTION_UP, the last event of the swipe.
        assertTrue(report.contains("touchAction=1"));
    }
}
