/*
 * Drives KeyboardHost through the English, emoji, symbol and number keyboards. It covers typing,
 * shift and back taps, candidate picks, a glide and a two-finger swipe built from raw
 * MotionEvents, a long-press width menu and the punctuation cycling key. Results are read from
 * host.text(), host.candidates() and, for the hand choice and recent emoji, saved prefs. Prefs
 * that must hold from the first key are written before the host is built; the one-hand test calls
 * host.start() after its pref change.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnglishAndPanelsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("appearance", 0);


    @Test public void englishCapitalisesContractsCompletesAndPredicts() {
        // With englishCaps on, the first letter of the field is capitalised, so "hi" becomes "Hi".
        prefs.edit().putBoolean("englishCaps", true).apply();
        KeyboardHost host = KeyboardHost.on("english");
        host.type("hi");
        assertEquals("Hi", host.text());
        // Trace: two shift taps lock capitals for "OK", one more tap releases them, and "x" is
        // lower case, giving "HiOKx".
        host.tap("shift", "shift").type("ok").tap("shift").type("x");
        assertEquals("HiOKx", host.text());
        host.tap("back", "back", "back", "back", "back").type("i dont");
        host.tap("space");
        assertEquals("I don't ", host.text());
        host.type("wor");
        assertTrue(host.candidates().toString(), host.candidates().contains("world"));
        // Picking the completion replaces the partial "wor" and adds a space.
        host.pick("world");
        assertEquals("I don't world ", host.text());
        // After "thank" is committed by space, the candidates are predictions for the next word
        // rather than completions.
        host.type("thank").tap("space");
        assertTrue(host.candidates().toString(), host.candidates().contains("you"));
        host.pick("you");
        assertTrue(host.text().endsWith("thank you "));
    }

    @Test public void englishOffersEmojiBesideItsCompletionsUnlessThePrefIsOff() {
        KeyboardHost host = KeyboardHost.on("english").type("pizza");
        assertTrue(host.candidates().toString(), host.candidates().contains("🍕"));
        host.pick("🍕");
        // The emoji replaces the typed "pizza" and is followed by a space, as a word would be.
        assertEquals("🍕 ", host.text());
        // The pref is changed without restarting the host, and the next "pizza" must offer no
        // emoji.
        prefs.edit().putBoolean("emojiSuggestions", false).apply();
        host.type("pizza");
        assertFalse(host.candidates().toString(), host.candidates().contains("🍕"));
    }

    /** Moves one finger over the given keys' centres on the board, as a glide does. */
    private static void glide(KeyboardHost host, String keys) {
        // A key's grandparent is the board, with a row between them. Events go to the board so one
        // touch can cross several keys.
        View board = KeyboardHost.parent(KeyboardHost.parent(host.find("h")));
        List<float[]> points = new ArrayList<>();
        int[] boardAt = new int[2], keyAt = new int[2];
        board.getLocationInWindow(boardAt);
        for (char letter : keys.toCharArray()) {
            View key = host.find(String.valueOf(letter));
            key.getLocationInWindow(keyAt);
            // Each key centre in board coordinates: the key's window offset from the board plus
            // half its size.
            points.add(new float[]{keyAt[0] - boardAt[0] + key.getWidth() / 2f, keyAt[1] - boardAt[1] + key.getHeight() / 2f});
        }
        long time = android.os.SystemClock.uptimeMillis();
        float[] at = points.get(0);
        board.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        long t = time;
        for (int i = 1; i < points.size(); i++) {
            float[] from = points.get(i - 1), to = points.get(i);
            // Each segment is split into eight moves 8 ms apart. The down time stays fixed while t
            // advances, so the gesture is one continuous touch.
            for (int step = 1; step <= 8; step++) {
                float x = from[0] + (to[0] - from[0]) * step / 8f, y = from[1] + (to[1] - from[1]) * step / 8f;
                board.dispatchTouchEvent(MotionEvent.obtain(time, t += 8, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        at = points.get(points.size() - 1);
        // Lift at the last key's centre 8 ms after the final move.
        board.dispatchTouchEvent(MotionEvent.obtain(time, t + 8, MotionEvent.ACTION_UP, at[0], at[1], 0));
        host.flush();
    }

    @Test public void glideTypesTheBestWordAndTwoFingersPickAHand() {
        prefs.edit().putBoolean("glide", true).apply();
        KeyboardHost host = KeyboardHost.on("english").attach();
        // The path through h, e, l and o must commit "hello" with a trailing space and keep it in
        // the candidates.
        glide(host, "helo");
        assertEquals("hello ", host.text());
        assertTrue(host.candidates().contains("hello"));
        // A slow slide of four fifths of a key toward h, in steps under 2dp, is a key touch.
        View board = KeyboardHost.parent(KeyboardHost.parent(host.find("h"))), g = host.find("g");
        int[] boardAt = new int[2], keyAt = new int[2];
        board.getLocationInWindow(boardAt);
        g.getLocationInWindow(keyAt);
        float x = keyAt[0] - boardAt[0] + g.getWidth() / 2f, y = keyAt[1] - boardAt[1] + g.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        // Moves one pixel per event. Integer division makes the event time advance 1 ms every
        // eight moves, so the slide takes slide / 8 ms before the up at 100 ms.
        int slide = g.getWidth() * 4 / 5;
        board.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= slide; step++)
            board.dispatchTouchEvent(MotionEvent.obtain(time, time + step / 8, MotionEvent.ACTION_MOVE, x + step, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x + slide, y, 0));
        host.flush();
        // The slide ends as a tap of g appended after "hello ", not as a glide.
        assertEquals("hello g", host.text());
        // In one-hand swipe mode with glide on, two fingers swiping sideways choose the hand.
        prefs.edit().putString("oneHandMode", "swipe").apply();
        host.start();
        board = KeyboardHost.parent(KeyboardHost.parent(host.find("h")));
        y = board.getHeight() / 2f;
        float width = app.getResources().getDisplayMetrics().widthPixels;
        time = android.os.SystemClock.uptimeMillis();
        // The multi-pointer obtain overload needs explicit pointer ids; 0 and 1 match the two
        // fingers.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        board.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        for (int step = 0; step <= 10; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // Both fingers move left by 6% of the screen width per step and stay 0.1 width apart.
            // After ten steps they go from 0.9 and 0.8 to 0.3 and 0.2.
            at[0].x = width * (0.9f - 0.06f * step);
            at[1].x = width * (0.8f - 0.06f * step);
            at[0].y = at[1].y = y;
            // Step 0 sends the second finger's pointer-down, with pointer index 1 encoded through
            // ACTION_POINTER_INDEX_SHIFT; later steps are plain moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // Arguments after the coords: meta state 0, button state 0, x and y precision 1,
            // device id 0, edge flags 0, source 0 and flags 0.
            board.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 + step * 10, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        host.flush();
        // The leftward two-finger swipe must save "left" as the one-hand side.
        assertEquals("left", prefs.getString("oneHandSide", "off"));
    }

    @Test public void emojiPagesRecentKaomojiAndSearch() {
        KeyboardHost host = KeyboardHost.on("emoji");
        assertNotNull(host.find("emoji.tab.Smileys & Emotion"));
        assertNotNull(host.find("emoji.tab.Flags"));
        // Emoji tabs are tagged by category name and emoji keys by "emoji." plus the emoji.
        host.tap("emoji.tab.Smileys & Emotion", "emoji.😀");
        assertEquals("😀", host.text());
        // The recent tab must now list the emoji just typed.
        host.tap("emoji.tab.recent");
        assertNotNull(host.find("emoji.😀"));
        host.tap("emoji.tab.Flags");
        // Looks the tag up on host.input directly and expects no view for this flag on the Flags
        // page.
        assertEquals(null, host.input.findViewWithTag("emoji.\uD83C\uDDF9\uD83C\uDDFC"));
        host.tap("emoji.tab.kaomoji");
        assertNotNull(host.find("emoji." + KaomojiData.TOP[0]));
        // Typing into emoji search turns the typed letters into emoji candidates.
        host.tap("emoji.search").type("xiao");
        assertTrue(host.candidates().toString(), host.candidates().contains("😄"));
        // Four backs clear the four-letter query before "heart" is typed.
        host.tap("back", "back", "back", "back").type("heart");
        assertTrue(host.candidates().toString(), host.candidates().contains("❤️"));
        host.pick("❤️");
        assertEquals("😀❤️", host.text());
        // Flushes pending learning so the recent list is written before the prefs are read.
        GlassInputService.flushLearningForTransfer();
        // Recent emoji are stored newest first and separated by tabs: the picked heart, then the
        // earlier smiley.
        assertEquals("❤️\t😀", app.getSharedPreferences("emoji", 0).getString("recent", ""));
    }

    @Test public void symbolAndNumberPanelsWithWidthVariants() {
        KeyboardHost host = KeyboardHost.on("simplified-full");
        // On the number page, "1" and the full-width stop are typed directly.
        host.tap("numbers", "1", "。");
        assertEquals("1。", host.text());
        // The page key moves to a page holding "【"; page, then symbols, opens the symbols panel.
        host.tap("page");
        assertNotNull(host.find("【"));
        host.tap("page", "symbols");
        assertNotNull(host.find("symbols.panel"));
        host.tap("《》");
        assertEquals("1。《》", host.text());
        host.tap("return-layout");
        assertNotNull(host.find("q"));
        // Holding "?" on the number page offers its full- and half-width forms.
        host.tap("numbers");
        // Attaching gives the views window positions, which the popup and getLocationOnScreen
        // need.
        host.attach();
        View question = host.find("？");
        long time = android.os.SystemClock.uptimeMillis();
        question.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding past the long-press timeout opens the width menu as a popup.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup menu = (ViewGroup) popup.getContentView();
        assertTrue(menu.getChildCount() > 1);
        int[] menuAt = new int[2], keyAt = new int[2];
        menu.getLocationOnScreen(menuAt);
        question.getLocationOnScreen(keyAt);
        // Aims at the middle of the menu's second cell, 1.5 cell widths from its left edge,
        // relative to the key, because the events are in the key's coordinates. For example, a 300
        // px menu with three cells puts the target 150 px from the menu's left.
        float x = menuAt[0] + menu.getWidth() * 1.5f / menu.getChildCount() - keyAt[0];
        question.dispatchTouchEvent(MotionEvent.obtain(time, time + 600, MotionEvent.ACTION_MOVE, x, 5, 0));
        question.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, x, 5, 0));
        host.flush();
        // Releasing there must insert option index 1 of the full- and half-width forms.
        assertEquals("1。《》" + SymbolData.widthOptions("？", false)[1], host.text());
    }

    @Test public void thePunctuationKeyCyclesItsMarkInPlace() {
        KeyboardHost host = KeyboardHost.on("simplified-full");
        // Quick repeated taps replace the mark in place, cycling from "，" to "。" to "？".
        host.tap("punctuation");
        assertEquals("，", host.text());
        host.tap("punctuation");
        assertEquals("。", host.text());
        host.tap("punctuation");
        assertEquals("？", host.text());
        // After a second has passed, the next tap starts a new mark instead of cycling the last
        // one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        host.tap("punctuation");
        assertEquals("？，", host.text());
        // Picking "！" from the candidates replaces the just-typed "，".
        host.pick("！");
        assertEquals("？！", host.text());
    }
}
