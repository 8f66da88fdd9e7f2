/*
 * Checks the pinyin layouts against the Rime engine. The rime helper opens a profile and stops the
 * test unless Rime reports ready. Each test then types or taps keys and checks that candidates,
 * composition and text come from Rime. Settings go through the "appearance" preferences and apply
 * after start.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pinyin keyboards on Debian's librime through the project's JNI bridge. Runs in the test JVM
 * that has target/native on its library path (the pom's "rime" execution), each class in a JVM of
 * its own, as Rime starts once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class RimeKeyboardsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("appearance", 0);

    @Test public void pinyinKeyboardsComposeThroughRimeAndOpenTheirSchemas() throws Exception {
        KeyboardHost host = rime("simplified-full");
        host.type("nihao");
        assertTrue(host.ime.engine.usingRime());
        host.pick("你好");
        assertEquals("你好", host.text());

        // Fuzzy pinyin plus the first rule in InputAssistSettings.RULES lets "zongguo" reach "中国"
        // once start has applied them.
        prefs.edit().putBoolean(InputAssistSettings.KEY_FUZZY, true)
                .putBoolean(InputAssistSettings.RULES[0].prefKey, true).apply();
        host.start();
        host.type("zongguo");
        assertTrue(host.candidates().toString(), host.candidates().contains("中国"));
        host.tap("action");

        // On the nine-key layout, digits stand for letter groups. The keys 6 4 4 2 6 must yield
        // "你好", with Rime in its nine-key mode.
        host = rime("simplified-nine").tap("6", "4", "4", "2", "6");
        assertTrue(host.ime.engine.rime.nineMode() && host.ime.engine.usingRime());
        assertTrue(host.candidates().toString(), host.candidates().contains("你好"));
        // Double pinyin spells each syllable with two keys, so the four keys "nihc" give "你好".
        host = rime("double-pinyin-full").type("nihc");
        assertTrue(host.candidates().toString(), host.ime.engine.usingRime() && host.candidates().contains("你好"));
        host = rime("traditional-zhuyin").tap("ㄋ", "ㄧ", "ˇ");
        assertTrue(host.candidates().toString(), host.ime.engine.usingRime() && host.candidates().contains("你"));
    }

    @Test public void aPartialPickShowsItsWordsAndTheSeparatorSplitsTheKeys() throws Exception {
        KeyboardHost host = rime("simplified-full").type("tianqihenhao").pick("天气");
        // Under Rime a partial pick stays in the composition as "天气" ahead of the unconverted
        // letters, and space then converts the rest.
        assertEquals("天气henhao", host.composing());
        host.tap("space");
        assertEquals("天气很好", host.text());
        // The apostrophe key splits syllables. The keys 9 4 ' 2 6 read as two syllables and offer
        // "西安", and 3 2 6 4 ' 2 6 offer "方案".
        host = rime("simplified-nine").tap("9", "4", "'", "2", "6");
        assertTrue(host.candidates().toString(), host.candidates().contains("西安"));
        host.tap("action").tap("3", "2", "6", "4", "'", "2", "6");
        assertTrue(host.candidates().toString(), host.candidates().contains("方案"));
    }

    /** The keyboard on this layout, once Rime has deployed its schemas. */
    static KeyboardHost rime(String profile) throws Exception {
        KeyboardHost host = KeyboardHost.on(profile);
        // The message names the cause when the native bridge could not start Rime, rather than
        // failing later on a candidate check.
        assertTrue("Rime did not start", host.ime.engine.rime.ready());
        return host;
    }
}
