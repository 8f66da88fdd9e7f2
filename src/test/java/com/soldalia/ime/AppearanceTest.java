/*
 * Checks that the keyboard rebuilds its colours, font size and key height from the "appearance"
 * SharedPreferences each time it is started, and that the settings preview draws a given profile
 * and reacts to a slider change. Each test records a value, writes prefs, then restarts or
 * refreshes and compares the new value with the old.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests edit this prefs file by name; the keyboard and preview are expected to pick the
     * edits up after a restart or refresh.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("appearance", 0);

    @Test public void theKeyboardTakesItsLookFromThePrefsEachTimeItShows() {
        KeyboardProfiles.setDefault(app, "simplified-full");
        KeyboardHost host = new KeyboardHost().ready();
        host.layout(320, 1000);
        TextView key = host.find("q");
        // Baseline text size and height are measured at the same 320 by 1000 layout used after the
        // edit, so the larger-than checks compare like with like.
        float size = key.getTextSize();
        int height = key.getHeight();
        prefs.edit().putInt(ThemeColors.key(false, "text"), 0xFF336699).putBoolean("systemFont", false)
                .putInt("keyboardFontLevel", 6).putInt("height", 130).apply();
        // The edited colour, font and height are checked only after start() and a fresh layout.
        host.start();
        host.layout(320, 1000);
        key = host.find("q");
        assertEquals(0xFF336699, key.getCurrentTextColor());
        assertTrue(key.getTextSize() > size);
        assertTrue(key.getHeight() > height);
        prefs.edit().putBoolean("dark", true).apply();
        host.start();
        // The expected colour is the ink of a dark GlassTheme built with these arguments, so the
        // keyboard's dark theme must match it.
        assertEquals(new GlassTheme(true, 50, 1f).ink, ((TextView) host.find("q")).getCurrentTextColor());
    }

    @Test public void thePreviewDrawsTheProfileItIsGivenAndFollowsASlider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppearanceKeyboardPreview preview = new AppearanceKeyboardPreview(activity, "english", false, false, true);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(preview, new FrameLayout.LayoutParams(-1, -2));
        activity.setContentView(frame);
        // Runs the main looper's posted work so the preview's panel is built before its tags are
        // looked up.
        ShadowLooper.idleMainLooper();
        GlassPanelView panel = preview.panelForTest();
        assertNull(panel.findViewWithTag("pinyin-select"));
        assertNotNull(panel.findViewWithTag("shift"));
        assertTrue(((TextView) panel.findViewWithTag("q")).isPressed());
        // The "english" profile has no "pinyin-select" key; switching to "simplified-nine" must
        // add it and show the bubble.
        preview.previewBubble("simplified-nine");
        ShadowLooper.idleMainLooper();
        assertNotNull(panel.findViewWithTag("pinyin-select"));
        assertTrue(preview.keyboardServiceForTest().bubble.isShowing());
        int before = panel.getMeasuredHeight();
        prefs.edit().putInt("height", 140).apply();
        preview.refreshSlider("height", 140);
        // Waits 100 ms of looper time, so the height may change through delayed work rather than
        // at once.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertTrue(panel.getMeasuredHeight() > before);
        // Closing the preview must also dismiss the bubble it showed.
        preview.close();
        assertFalse(preview.keyboardServiceForTest().bubble.isShowing());
    }
}
