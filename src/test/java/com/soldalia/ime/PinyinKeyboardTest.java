/*
 * Drives the pinyin keyboard under Robolectric on the Java path. Each test opens a profile with
 * KeyboardHost.on, feeds letters with type, presses keys by tag with tap or takes a candidate with
 * pick, and then checks the composing string, the candidate list and the committed text. Settings
 * reach the keyboard through the "appearance" shared preferences, which Robolectric resets between
 * tests. A test that changes one calls start before typing again.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinyinKeyboardTest {

    /**
     * This is a whole-word pick: after "你好" the composition must be empty, so the pick used up all
     * five letters.
     */
    @Test public void picksNihaoAndCommitsIt() {
        KeyboardHost host = KeyboardHost.on("simplified-full").type("nihao");
        assertEquals("nihao", host.composing());
        assertTrue(host.candidates().toString(), host.candidates().contains("你好"));
        host.pick("你好");
        assertEquals("你好", host.text());
        assertEquals("", host.composing());
    }

    @Test public void withoutTheRimeBridgeTheJavaTablesCompose() {
        // The engine's start of Rime has ended, and failed: this JVM can't load the JNI bridge.
        KeyboardHost host = KeyboardHost.on("simplified-full");
        // Rime is known to be unavailable before any key is typed, so none of the typing below can
        // go through it.
        assertFalse(host.ime.engine.rime.ready());
        host.type("nihao");
        assertFalse(host.ime.engine.usingRime());
        host.pick("你好");
        assertEquals("你好", host.text());
    }

    @Test public void partialPickLeavesTheRestComposing() {
        // Picking "你" covers only "ni". Its character goes straight into the text and the
        // remaining syllable "hao" stays composing, unlike the Rime path, where picked words stay
        // in the composition.
        KeyboardHost host = KeyboardHost.on("simplified-full").type("nihao").pick("你");
        assertEquals("你hao", host.text());
        assertEquals("hao", host.composing());
        // Space commits the top candidate for "hao" rather than the letters, so "hao" never
        // reaches the text.
        host.tap("space");
        assertFalse(host.text().contains("hao"));
        assertEquals("", host.composing());
    }

    @Test public void spaceReturnAndDeleteWorkOnTheComposition() {
        // Space on "nihao" commits the first candidate, which must be "你好".
        KeyboardHost host = KeyboardHost.on("simplified-full").type("nihao").tap("space");
        assertEquals("你好", host.text());
        // Back inside a composition removes its last letter, turning "zhong" into "zhon", and
        // leaves the text alone.
        host.type("zhong").tap("back");
        assertEquals("zhon", host.composing());
        // The action key commits the raw letters, so the text now ends with "zhon".
        host.tap("action");
        assertEquals("zhon", host.text().substring(host.text().length() - 4));
        assertEquals("", host.composing());
        int before = host.text().length();
        // With nothing composing, back deletes one character from the text itself.
        host.tap("back");
        assertEquals(before - 1, host.text().length());
    }

    @Test public void traditionalKeyboardCommitsTraditionalText() {
        KeyboardHost host = KeyboardHost.on("traditional-full").type("guojia");
        assertTrue(host.candidates().toString(), host.candidates().contains("國家"));
        host.pick("國家");
        assertEquals("國家", host.text());
    }

    @Test public void stripExpandsIntoTheGridAndBack() {
        KeyboardHost host = KeyboardHost.on("simplified-full").type("shi");
        assertTrue(host.candidates().size() > 8);
        // The first candidate sits two levels under a HorizontalScrollView, which marks the strip
        // form. The letter board is taken the same way, as the grandparent of the "q" key.
        assertTrue(KeyboardHost.parent(KeyboardHost.parent(host.find("candidate.0")))
                instanceof android.widget.HorizontalScrollView);
        View board = KeyboardHost.parent(KeyboardHost.parent(host.find("q")));
        host.tap("candidates.expand");
        View grid = host.find("candidates.grid");
        // The grid holds one child per candidate, and the board is hidden while the grid shows.
        assertEquals(host.candidates().size(), ((android.view.ViewGroup) grid).getChildCount());
        assertEquals(View.GONE, board.getVisibility());
        host.tap("candidates.grid.0");
        assertFalse(host.text().isEmpty());
        // Expanding twice on a fresh composition opens and then closes the grid, after which the
        // "q" key is visible again.
        host.type("shi").tap("candidates.expand", "candidates.expand");
        assertEquals(View.VISIBLE, host.find("q").getVisibility());
    }

    @Test public void predictionsEnglishAndEmojiAppear() {
        KeyboardHost host = KeyboardHost.on("simplified-full").type("nihao");
        host.pick("你好");
        assertFalse("predictions after a commit", host.candidates().isEmpty());
        host.type("hello");
        assertTrue(host.candidates().toString(), host.candidates().contains("hello"));
        host.tap("action");
        host.type("xiao");
        // Code points above 0x1F000 are counted as emoji here, and "xiao" must bring at least one.
        assertTrue(host.candidates().toString(), host.candidates().stream().anyMatch(c -> c.codePointAt(0) > 0x1F000));
        RuntimeEnvironment.getApplication().getSharedPreferences("appearance", 0).edit()
                .putBoolean("emojiSuggestions", false).apply();
        // Once the preference is off, a new composition of "xiao" must bring no emoji at all.
        host.tap("action").type("xiao");
        assertTrue(host.candidates().stream().noneMatch(c -> c.codePointAt(0) > 0x1F000));
    }

    @Test public void fuzzyAndCorrectionSettingsReachTheEngine() {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("appearance", 0);
        // With correction off and fuzzy pinyin not set, "zongguo" must not reach "中国".
        prefs.edit().putBoolean("pinyinCorrection", false).apply();
        KeyboardHost host = KeyboardHost.on("simplified-full").type("zongguo");
        assertFalse(host.candidates().toString(), host.candidates().contains("中国"));
        host.tap("action");
        prefs.edit().putBoolean("fuzzyPinyin", true).apply();
        host.start();
        host.type("zongguo");
        assertTrue(host.candidates().toString(), host.candidates().contains("中国"));
        host.tap("action");
        // Either setting alone is enough for "zongguo" to reach "中国": fuzzy pinyin alone first,
        // then correction alone.
        prefs.edit().putBoolean("fuzzyPinyin", false).putBoolean("pinyinCorrection", true).apply();
        host.start();
        host.type("zongguo");
        assertTrue(host.candidates().toString(), host.candidates().contains("中国"));
    }
}
