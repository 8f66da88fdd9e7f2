/*
 * Opens each page under the 设置 tab with SettingsScreen and changes a choice, switch or slider by
 * tag. It then checks the matching key in the "appearance" preferences, or the helper that reads
 * that key, and in some tests the keyboard or preview that follows. Seek bars are reached with
 * slider and the drawn keyboard panel with panel. Pages are left with onBackPressed followed by
 * idle.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The pages under the 设置 tab, each changing what the keyboard reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("appearance", 0);

    @Test public void appearanceSetsModesPerAppLooksTheGlassColoursAndSliders() {
        SettingsScreen screen = new SettingsScreen().open("外观设置");
        // Option 3 of 外观 turns on per-app appearance and brings up the option to add an app.
        screen.tap("option.外观").choose(3);
        assertTrue(prefs.getBoolean(AppPreferences.APPEARANCE, false));
        assertNotNull(screen.find("option.添加应用"));
        screen.tap("adaptiveBackdropSwitch");
        // The backdrop switch turns the feature on and sends the user to the accessibility
        // settings for the grant.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen.activity).getNextStartedActivity().getAction());
        assertTrue(AdaptiveBackdropSession.enabled(app));
        // Back without the grant, the switch goes off again.
        screen.controller.pause().resume();
        assertFalse(AdaptiveBackdropSession.enabled(app));
        screen.tap("dockGlassSwitch");
        assertTrue(prefs.getBoolean(GlassTheme.DOCK_STYLE_KEY, false));
        // setProgress on the seek bar writes the value straight to the "glass" preference.
        this.<SeekBar>slider(screen, "slider.glass").setProgress(80);
        assertEquals(80, prefs.getInt("glass", 0));

        screen.tap("option.键盘背景");
        // Swatch 3 stores CandidateAppearance.color(3, false) under the key for false, and reset
        // with confirm removes the key entirely.
        String key = ThemeColors.key(false, "background");
        screen.tap(key + ".3");
        assertEquals(CandidateAppearance.color(3, false), prefs.getInt(key, 0));
        screen.tap("reset.BACKGROUND").choose("confirm");
        assertFalse(prefs.contains(key));
        // After option 1 of 外观, the same swatch is stored under the key for true, as
        // CandidateAppearance.color(3, true).
        screen.tap("option.外观").choose(1);
        screen.tap(ThemeColors.key(true, "background") + ".3");
        assertEquals(CandidateAppearance.color(3, true), prefs.getInt(ThemeColors.key(true, "background"), 0));
        // Back on the appearance page, its preview still takes the switch.
        screen.activity.onBackPressed();
        SettingsScreen.idle();
        screen.tap("dockGlassSwitch");
        assertFalse(prefs.getBoolean(GlassTheme.DOCK_STYLE_KEY, true));
    }

    @Test public void fontAndSizeSlidersResizeThePreview() {
        SettingsScreen screen = new SettingsScreen().open("字体设置");
        // Option 1 of 字体大小 turns the system font off.
        screen.tap("size.字体大小").choose(1);
        assertFalse(prefs.getBoolean("systemFont", true));
        this.<SeekBar>slider(screen, "keyboardFontLevel").setProgress(6);
        assertEquals(6, prefs.getInt("keyboardFontLevel", 0));
        // Level 6 is labelled 超大, shown in the second child of the row.
        assertEquals("超大", ((TextView) ((ViewGroup) screen.find("keyboardFontLevel")).getChildAt(1)).getText());

        screen.activity.onBackPressed();
        screen.open("大小设置");
        // panel finds the GlassPanelView inside the preview, and its measured height is compared
        // before and after the change.
        View preview = panel(screen.find("size.preview"));
        int before = preview.getMeasuredHeight();
        this.<SeekBar>slider(screen, "size.height").setProgress(135);
        // Idling lets the preview measure again before its height is read.
        SettingsScreen.idle();
        // Height 135 is stored for the selected profile and read back through KeyboardGeometry.
        // Reset brings it back to 100.
        assertEquals(135, KeyboardGeometry.height(prefs, KeyboardProfiles.selected(app)));
        assertTrue(preview.getMeasuredHeight() > before);
        this.<SeekBar>slider(screen, "size.radius").setProgress(20);
        // The corner radius 20 is read back through KeyCorners for the selected profile, with
        // false.
        assertEquals(20, KeyCorners.value(prefs, KeyboardProfiles.selected(app), false));
        screen.tap("size.reset").choose("confirm");
        assertEquals(100, KeyboardGeometry.height(prefs, KeyboardProfiles.selected(app)));
    }

    @Test public void bottomRowKeysChangeOnTheKeyboard() {
        KeyboardProfiles.setDefault(app, "simplified-full");
        SettingsScreen screen = new SettingsScreen().open("底部显示");
        // The first bottom action for false is "switch". Option 0 on the right side shows its
        // label and puts a footer.switch key on a new keyboard.
        String[] actions = KeyboardProfiles.bottomActions(false);
        assertEquals("switch", actions[0]);
        screen.tap("option.底部右侧").choose(0);
        assertEquals(KeyboardProfiles.bottomLabels(false)[0], screen.value("option.底部右侧"));
        assertNotNull(new KeyboardHost().find("footer.switch"));
    }

    @Test public void keyFeedbackSetsBubbleSoundAndVibrationAndPreviewsWhileSliding() {
        SettingsScreen screen = new SettingsScreen().open("按键反馈");
        screen.tap("option.按键气泡").choose(0);
        // Option 0 of 按键气泡 turns bubbles off, and option 2 sets the "connected" style.
        assertFalse(prefs.getBoolean("keyBubble", true));
        screen.tap("option.按键气泡").choose(2);
        assertEquals("connected", prefs.getString("keyBubbleStyle", ""));
        screen.tap("switch.sound").tap("option.按键音效").choose(1);
        // Sound option 1 is stored as KeyFeedback.effectAtPosition(1), not as the position itself.
        assertEquals(KeyFeedback.effectAtPosition(1), prefs.getInt("soundEffect", -1));
        screen.tap("switch.vibration").tap("option.振动大小").choose(1);
        assertEquals("custom", prefs.getString("vibrationMode", ""));
        // Option 1 of 振动大小 selects "custom", and the strength slider is then found on the page.
        SeekBar strength = slider(screen, "slider.vibrationStrength");
        long now = SystemClock.uptimeMillis();
        strength.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Pressing the slider vibrates as a preview, and lifting stops it.
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        strength.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test public void learningSwitchesClearsAndMovesThroughABackup() throws Exception {
        // The quick phrase is added before the export, so its return after removal shows the
        // restore brought it back.
        QuickPhrases.addOrUpdate(app, -1, "dz", "北京市海淀区");
        // A full list of learned words, the oldest first.
        StringBuilder entries = new StringBuilder("nihao\t你好\t3\n");
        // The other 1999 entries have codes "hao" plus three letters counting i in base 26. For
        // example, i = 1 gives "haoaab" and i = 1999 gives "haocyx" (1999 / 676 = 2, 1999 / 26 %
        // 26 = 24, 1999 % 26 = 23). With "nihao" that makes 2000 distinct entries, the rest at
        // weight 1.
        for (int i = 1; i < 2000; i++) entries.append("hao").append((char) ('a' + i / 676)).append((char) ('a' + i / 26 % 26)).append((char) ('a' + i % 26)).append("\t好\t1\n");
        app.getSharedPreferences("learning", 0).edit().putString("entries", entries.toString()).commit();
        ImprovementPlan.enable(app, true);
        SettingsScreen screen = new SettingsScreen().open("本地学习");
        // Tapping tour.learning turns learning off in the preferences.
        screen.tap("tour.learning");
        assertFalse(prefs.getBoolean("learning", true));
        File backup = File.createTempFile("settings", ".gkbackup.zip");
        screen.tap("option.导出备份").pickDocument(Intent.ACTION_CREATE_DOCUMENT, backup);
        // Exporting writes the zip through the document picker and reports "备份文件已保存".
        assertEquals("备份文件已保存", DictionaryDocuments.message());

        screen.tap("option.清空学习词库与使用习惯").choose("confirm");
        // After clearing, entries is still present but empty, not removed.
        assertEquals("", app.getSharedPreferences("learning", 0).getString("entries", null));
        // The phrase and the plan are removed after the export, so their return afterwards can
        // only come from the restore.
        QuickPhrases.remove(app, 0);
        ImprovementPlan.enable(app, false);
        // 你好 and 再见 were learned here since: the merge passes the limit and drops the backup's oldest word, not 你好.
        app.getSharedPreferences("learning", 0).edit().putString("entries", "nihao\t你好\t4\nzaijian\t再见\t1\n").commit();
        screen.tap("option.恢复备份").pickDocument(Intent.ACTION_OPEN_DOCUMENT, backup);
        assertEquals("北京市海淀区", QuickPhrases.load(app).get(0).text);
        // The restored list keeps nihao at the current weight 4, not the backup's 3.
        assertTrue(app.getSharedPreferences("learning", 0).getString("entries", "").contains("nihao\t你好\t4\n"));
        // The backup had joined the improvement plan, so joining is offered again.
        screen.choose("confirm");
        assertFalse(ImprovementPlan.consent(app).isEmpty());
    }

    @Test public void advancedSetsOneHandGlideAndDictationWithItsPermission() {
        SettingsScreen screen = new SettingsScreen().open("高级输入");
        screen.tap("option.单手模式").choose(0);
        // Option 0 of 单手模式 stores "left".
        assertEquals("left", prefs.getString(OneHandMode.KEY, ""));
        screen.tap("switch.glide");
        assertTrue(prefs.getBoolean("glide", false));
        screen.tap("dictation.toggle");
        // Turning dictation on without a model shows 未下载 for the offline model.
        assertEquals("未下载", screen.value("option.离线语音模型"));
        screen.tap("option.允许使用麦克风");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is made on the shadow application and then delivered with request code 620 and
        // result 0, which is PackageManager.PERMISSION_GRANTED. Idling then lets the row show 已允许.
        screen.activity.onRequestPermissionsResult(620, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        SettingsScreen.idle();
        assertEquals("已允许", screen.value("option.允许使用麦克风"));
        screen.tap("option.中英混合输入").choose(2);
        // Option 2 of 中英混合输入 stores "zh_no_en", and option 1 of 中文 stores "words".
        assertEquals("zh_no_en", prefs.getString("dictationLangMode", ""));
        screen.tap("option.中文").choose(1);
        assertEquals("words", prefs.getString("dictationNumberZh", ""));
    }

    @Test public void translationShowsOnlyOnceTheServerGrantsIt() {
        SettingsScreen screen = new SettingsScreen().open("设置");
        assertFalse(screen.has("option.实时翻译"));
        // applyResponseJson returns true for this response, and a new screen opened afterwards
        // shows the translation option.
        assertTrue(FeatureFlags.applyResponseJson(app, "", "{\"ok\":true,\"channel\":\"all\",\"features\":{\"translation\":true}}"));
        screen = new SettingsScreen().open("设置");
        screen.tap("option.实时翻译").tap("translation.toggle");
        assertTrue(prefs.getBoolean(TranslationSettings.PREF_ENABLED, false));
        screen.tap("option.用量");
        // The usage dialog is found as the latest dialog and must hold the activation code field.
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewWithTag("dialog.activation.code"));
    }

    /** The keyboard panel that a preview draws. */
    private static View panel(View view) {
        // Searches depth first and returns the first GlassPanelView, or null when the tree has
        // none.
        if (view instanceof GlassPanelView) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = panel(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The seek bar of a slider row. */
    private <T extends View> T slider(SettingsScreen screen, String tag) {
        ViewGroup column = screen.find(tag);
        // The seek bar is the row's third child, at index 2. The cast is unchecked, so a wrong
        // type only fails where the result is used as T.
        @SuppressWarnings("unchecked") T bar = (T) column.getChildAt(2);
        return bar;
    }
}
