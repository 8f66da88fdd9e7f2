/*
 * Robolectric tests for the keypad layouts: nine-key pinyin typed by digits, syllable chips and
 * separators, number pages, deleting a lone letter, Traditional and zhuyin input, every
 * double-pinyin scheme, and tone marks chosen from a held vowel. Each test builds its host with
 * KeyboardHost.on and a profile name, taps keys by their tags, and reads either the composing span
 * or the candidate chips. Taps flush the engine after each key, so candidates can be read straight
 * after them.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeypadKeyboardsTest {

    @Test public void nineKeyTypesPinyinByDigitsAndNarrowsBySyllable() {
        // Five digits compose as "nihao", and "你好" must be among the candidates.
        KeyboardHost host = KeyboardHost.on("simplified-nine").tap("6", "4", "4", "2", "6");
        assertEquals("nihao", host.composing());
        assertTrue(host.candidates().toString(), host.candidates().contains("你好"));
        // The five backs clear the digits before 9 and 4 are tapped.
        host.tap("back", "back", "back", "back", "back", "9", "4");
        // Picking the zh syllable chip narrows the candidates to zh readings (这 in, 喜 out), and
        // one back undoes only that pick, so 喜 returns.
        host.tap("syllable.zh");
        assertTrue(host.candidates().toString(), host.candidates().contains("这"));
        assertFalse(host.candidates().contains("喜"));
        host.tap("back");
        assertTrue(host.candidates().toString(), host.candidates().contains("喜"));
        // Ends the composition before the host is attached for the swipe test.
        host.tap("action");
        // A left swipe on a key types its first letter.
        host.attach();
        // An 80 px left swipe from the centre of 6 composes "m" alone.
        host.swipe(host.find("6"), -80, 0);
        assertEquals("m", host.composing());
    }

    @Test public void separatorSplitsTheKeysIntoSyllables() {
        // The "'" key fixes a syllable break between 94 and 26, so "西安" is offered.
        KeyboardHost host = KeyboardHost.on("simplified-nine").tap("9", "4", "'", "2", "6");
        assertTrue(host.candidates().toString(), host.candidates().contains("西安"));
        // Action ends the first entry, then the same split on 3264'26 must offer "方案".
        host.tap("action").tap("3", "2", "6", "4", "'", "2", "6");
        assertTrue(host.candidates().toString(), host.candidates().contains("方案"));
    }

    @Test public void numberAndPhoneFieldsOpenOnTheNumbersPage() {
        KeyboardHost host = KeyboardHost.on("simplified-nine");
        // Both number and phone fields must commit the digits 5, 2, 0 directly as "520".
        for (int type : new int[]{InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE}) {
            host.field.setText("");
            host.field.setInputType(type);
            host.start();
            host.tap("5", "2", "0");
            assertEquals("520", host.text());
        }
        host.field.setText("");
        host.field.setInputType(InputType.TYPE_CLASS_TEXT);
        host.start();
        host.tap("5");
        // Back on a plain text field, 5 composes a letter, "l", rather than typing a digit.
        assertEquals("l", host.composing());
    }

    @Test public void deletingTheOnlyComposingLetterLeavesTheFieldAsItWas() {
        KeyboardHost host = KeyboardHost.on("simplified-full").type("haoshi").tap("space");
        String before = host.text();
        // The text committed by space is recorded first; one letter followed by back must restore
        // it exactly.
        host.tap("q", "back");
        assertEquals(before, host.text());
        // The same holds on the nine-key and zhuyin layouts, each host starting on an empty field.
        host = KeyboardHost.on("simplified-nine").tap("6", "back");
        assertEquals("", host.text());
        host = KeyboardHost.on("traditional-zhuyin").tap("ˋ", "back");
        assertEquals("", host.text());
    }

    @Test public void deletingIntoTheFieldClearsThePredictions() {
        KeyboardHost host = KeyboardHost.on("simplified-full").type("dajia").tap("space");
        assertFalse(host.candidates().isEmpty());
        host.tap("back");
        // After space commits "dajia", predictions fill the strip; back then deletes committed
        // text and must empty the strip.
        assertTrue(host.candidates().toString(), host.candidates().isEmpty());
    }

    @Test public void traditionalNineKeyCommitsTraditionalText() {
        // Six digits on the Traditional nine-key pad must offer "國家", and picking it commits that
        // text.
        KeyboardHost host = KeyboardHost.on("traditional-nine").tap("4", "8", "6", "5", "4", "2");
        assertTrue(host.candidates().toString(), host.candidates().contains("國家"));
        host.pick("國家");
        assertEquals("國家", host.text());
    }

    @Test public void everyDoublePinyinSchemeTypesTwoKeysPerSyllable() {
        for (String scheme : new String[]{"xiaohe", "ziranma", "microsoft", "sogou", "abc", "jiajia", "gb"}) {
            // The xiaohe scheme's profile carries no scheme name; every other scheme's does.
            String profile = scheme.equals("xiaohe") ? "double-pinyin-full" : "double-pinyin-" + scheme + "-full";
            KeyboardHost host = KeyboardHost.on(profile);
            // The keys are the scheme's codes for ni, hao and xing, joined and then tapped one tag
            // per character.
            String keys = DoublePinyinSchemes.code("ni", scheme) + DoublePinyinSchemes.code("hao", scheme)
                    + DoublePinyinSchemes.code("xing", scheme);
            for (char key : keys.toCharArray()) host.tap(String.valueOf(key));
            // The message names the scheme and keys, so a failure shows which scheme broke.
            assertTrue(scheme + " " + keys + " " + host.candidates(), host.candidates().contains("你好行"));
        }
    }

    @Test public void zhuyinGivesTraditionalCandidatesAndAPickConsumesItsSymbols() {
        KeyboardHost host = KeyboardHost.on("traditional-zhuyin").tap("ㄍ", "ㄨ", "ㄛ", "ˊ", "ㄐ", "ㄧ", "ㄚ", "ˉ");
        assertTrue(host.candidates().toString(), host.candidates().contains("國家"));
        // Picking 國 consumes its four symbols ㄍㄨㄛˊ, so ㄐㄧㄚˉ stays composing and space then commits
        // the rest, leaving "國家".
        host.pick("國");
        assertEquals("ㄐㄧㄚˉ", host.composing());
        host.tap("space");
        assertEquals("國家", host.text());
    }

    @Test public void aHeldVowelOffersToneMarksThatFilterCandidates() {
        // "m" is composed first so that the tone choice on "a" can be checked against the
        // candidates.
        KeyboardHost host = KeyboardHost.on("simplified-full").attach().tap("m");
        View a = host.find("a");
        long time = android.os.SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, a.getWidth() / 2f, a.getHeight() / 2f, 0));
        // Holding past the long-press timeout opens the tone-mark popup.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View menu = popup.getContentView();
        int[] menuAt = new int[2], keyAt = new int[2];
        menu.getLocationOnScreen(menuAt);
        a.getLocationOnScreen(keyAt);
        // The fourth of "aāáǎà" is the third tone.
        float x = menuAt[0] + menu.getWidth() * 3.5f / 5f - keyAt[0];
        a.dispatchTouchEvent(MotionEvent.obtain(time, time + 600, MotionEvent.ACTION_MOVE, x, a.getHeight() / 2f, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, x, a.getHeight() / 2f, 0));
        host.flush();
        // Lifting over the third tone composes "mǎ", which keeps 马 and drops 妈.
        assertEquals("mǎ", host.composing());
        assertTrue(host.candidates().toString(), host.candidates().contains("马"));
        assertFalse(host.candidates().toString(), host.candidates().contains("妈"));
    }
}
