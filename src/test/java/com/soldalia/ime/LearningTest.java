/*
 * Robolectric tests for what the keyboard learns from picks, stored in the "learning" preferences
 * as an "entries" string and a "generation" count. They also cover the learning switches, quick
 * phrases and personal words as candidates, restored entries, and the counters and diagnostic log.
 * Each test builds a simplified-full host with keyboard(), types pinyin and picks candidates.
 * GlassInputService.flushLearningForTransfer() is called before the preferences are read, so that
 * pending learning is written to them first.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LearningTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences learning = app.getSharedPreferences("learning", 0);

    /**
     * Unlike KeyboardHost.on, this only sets the default profile; it does not set a keyboard.*
     * flag.
     */
    private KeyboardHost keyboard() {
        KeyboardProfiles.setDefault(app, "simplified-full");
        return new KeyboardHost().ready();
    }

    /** A Han candidate below the third place. */
    private static String lower(KeyboardHost host, int from) {
        // Skips the first from candidates and returns the first remaining one whose first code
        // point is Han; orElseThrow fails the test when there is none.
        return host.candidates().stream().skip(from)
                .filter(c -> Character.UnicodeScript.of(c.codePointAt(0)) == Character.UnicodeScript.HAN)
                .findFirst().orElseThrow();
    }

    @Test public void aPickedLowerCandidateRanksFirstNextTime() {
        KeyboardHost host = keyboard().type("shi");
        String lower = lower(host, 3);
        host.pick(lower);
        host.type("shi");
        // One pick of a lower Han candidate puts it first the next time shi is typed.
        assertEquals(lower, host.candidates().get(0));
        GlassInputService.flushLearningForTransfer();
        // Each entry begins with the pinyin, a tab and the word, and the generation must have
        // moved above 0.
        assertTrue(learning.getString("entries", "").contains("shi\t" + lower));
        assertTrue(learning.getLong("generation", 0) > 0);
    }

    @Test public void aWordPickedEightTimesAfterTheSameTextComesFirstAfterIt() {
        KeyboardHost host = keyboard();
        // Each time 事 is picked from the predictions that follow 故, so it is never learned as shi.
        for (int i = 0; i < 8; i++) host.type("gu").pick("故").pick("事").tap("space");
        host.type("gu").pick("故").type("shi");
        assertEquals("事", host.candidates().get(0));
        // After 故 is picked out of gushi in an empty field, the rest is ranked against 故.
        host.tap("action").field.setText("");
        host.type("gushi").pick("故");
        assertEquals("事", host.candidates().get(0));
    }

    @Test public void nothingIsLearnedWhenLearningIsOffOrInAnIncognitoField() {
        app.getSharedPreferences("appearance", 0).edit().putBoolean("learning", false).apply();
        // With the learning preference off, a pick of a lower candidate writes nothing.
        KeyboardHost host = keyboard().type("shi");
        host.pick(lower(host, 3));
        GlassInputService.flushLearningForTransfer();
        assertEquals("", learning.getString("entries", ""));
        app.getSharedPreferences("appearance", 0).edit().putBoolean("learning", true).apply();
        // Learning is switched back on, but the field now asks for no personalised learning, so
        // the entries must stay empty.
        host.field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        host.start();
        host.type("shi");
        host.pick(lower(host, 3));
        GlassInputService.flushLearningForTransfer();
        assertEquals("", learning.getString("entries", ""));
    }

    @Test public void quickPhrasesAndPersonalWordsAppearAsCandidates() throws Exception {
        KeyboardHost host = keyboard();
        // Adds a quick phrase, with -1 and a code of "wdyx", and a personal word whose reading is
        // "da da" with the value 5; start() is then called before typing.
        assertTrue(QuickPhrases.addOrUpdate(app, -1, "wdyx", "me@example.com"));
        WordDictionary.get(app).insert(sink -> sink.word("龘龘", "da da", 5), true);
        host.start();
        host.type("wdyx");
        assertTrue(host.candidates().toString(), host.candidates().contains("me@example.com"));
        host.tap("action").type("dada");
        assertTrue(host.candidates().toString(), host.candidates().contains("龘龘"));
    }

    @Test public void transferSeesPendingLearningAndRestoresAreReloaded() {
        GlassInputService.flushLearningForTransfer();
        // A flush with nothing learned leaves the entries empty.
        assertEquals("", learning.getString("entries", ""));
        KeyboardHost host = keyboard().type("shi");
        String lower = lower(host, 4);
        host.pick(lower);
        GlassInputService.flushLearningForTransfer();
        String entries = learning.getString("entries", "");
        assertTrue(entries.contains(lower));
        // A restore writes other entries and bumps the generation; the keyboard takes them.
        learning.edit().putString("entries", "shi\t是\t9\n")
                .putLong("generation", learning.getLong("generation", 0) + 1).apply();
        host.start();
        host.type("shi");
        assertEquals("是", host.candidates().get(0));
        host.pick(lower(host, 5));
        GlassInputService.flushLearningForTransfer();
        // A later pick and flush must keep the restored entry in the stored string.
        assertTrue(learning.getString("entries", "").contains("shi\t是\t9"));
    }

    @Test public void theKeyboardFeedsItsCountersAndLog() {
        // The fingerprint is set before InputReports.initialize.
        ShadowBuild.setFingerprint("test/keyboard");
        InputReports.initialize(app);
        DiagnosticLog.setCollectionEnabled(app, true);
        long[] before = InputReports.localTotals(app);
        KeyboardHost host = keyboard().type("nihao");
        host.pick("你好");
        long[] after = InputReports.localTotals(app);
        // One typed and picked word raises totals 3, 1 and 0 by exactly 1 each; index 2 is not
        // checked.
        assertEquals(before[3] + 1, after[3]);
        assertEquals(before[1] + 1, after[1]);
        assertEquals(before[0] + 1, after[0]);
        String report = DiagnosticLog.report();
        DiagnosticLog.setCollectionEnabled(app, false);
        assertTrue(report.contains("editor_start"));
        assertTrue(report.contains("candidates"));
        assertTrue(report.contains("ime_backend"));
    }
}
