/*
 * Drives the settings activity through SettingsScreen the way a user would, then checks what the
 * page shows and what is stored in the "appearance" preferences. Most tests open one page, tap
 * rows, pick dialog entries and read the stored values back. The last two then bind a KeyboardHost
 * to a field or a package, to show that the keyboard acts on what was saved. Only the tour test
 * builds screens with the first-install flag, so its saved tour progress carries over from one
 * launch to the next.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The guided tour, the search, and the pages under the 开始 tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStartTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("appearance", 0);

    @Test public void aFirstInstallWalksTheTourThatResumesEntersChildPagesSkipsAndRestarts() {
        SettingsScreen screen = new SettingsScreen(true);
        assertEquals("开始 › 我的键盘   1/4", screen.tourStep());
        screen.press("下一项");
        assertEquals("开始 › 我的键盘   2/4", screen.tourStep());
        // Leaving midway and coming back resumes at the same step.
        screen = new SettingsScreen(true);
        assertEquals("开始 › 我的键盘   2/4", screen.tourStep());
        // Starting from 2/4, one 上一项 and three 下一项 presses reach 4/4, and 下一章 then opens the next
        // chapter at its first step.
        screen.press("上一项").press("下一项").press("下一项").press("下一项").press("下一章");
        assertEquals("开始 › 辅助输入   1/4", screen.tourStep());
        // Entering a page mid-tour gives that page a one-step chapter of its own, and 上一项 returns
        // to the parent page at the step it left.
        screen.press("进入设置");
        assertEquals("个人词库", screen.title());
        assertEquals("开始 › 辅助输入 › 个人词库   1/1", screen.tourStep());
        screen.press("上一项");
        assertEquals("辅助输入", screen.title());
        assertEquals("开始 › 辅助输入   1/4", screen.tourStep());
        screen.press("下一项");
        assertEquals("开始 › 辅助输入   2/4", screen.tourStep());
        screen.press("跳过引导");
        assertFalse(screen.has("tour.overlay"));
        // A new first-install launch still shows no overlay, so the skip is stored and not held
        // only by this screen.
        assertFalse(new SettingsScreen(true).has("tour.overlay"));
        // Starting the tour again from the row on tab 1 begins at the first chapter, not at the
        // step where it was skipped.
        screen.tap("settings.tab.1").tap("option.使用引导");
        assertEquals("开始 › 我的键盘   1/4", screen.tourStep());
    }

    @Test public void searchFindsARowAndOpensItsPageThere() {
        SettingsScreen screen = new SettingsScreen().open("设置");
        ((EditText) screen.find("settings.search")).setText("模糊拼音");
        assertEquals("开始 › 辅助输入", screen.value("search.result.0"));
        screen.find("search.result.0").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("辅助输入", screen.title());
        TextView row = (TextView) SettingsSearch.findLabel(screen.find("fuzzy.toggle"), "模糊拼音");
        // After the jump, the matched row's label is left in the pressed state.
        assertTrue(row.isPressed());
    }

    @Test public void myKeyboardsAreOrderedIncludedAndTheDefaultIsSet() {
        SettingsScreen screen = new SettingsScreen().open("我的键盘");
        assertEquals("未启用", screen.value("option.系统键盘与语言设置"));
        // In a keyboard row's menu, choice 0 makes that profile the default, and the row's second
        // child then reads 默认.
        screen.tap("keyboard.row.english").choose(0);
        assertEquals("english", KeyboardProfiles.defaultProfile(app));
        assertEquals("默认", ((TextView) ((android.view.ViewGroup) screen.find("keyboard.row.english")).getChildAt(1))
                .getText().toString());
        // Choice 0 of the move menu puts the profile first in the stored order.
        screen.tap("keyboard.move.english").choose(0);
        assertEquals("english", KeyboardProfiles.IDS[KeyboardProfiles.ordered(prefs).get(0)]);
        // Choice 1 drops the profile: its row goes away and keyboard.emoji is stored as false.
        screen.tap("keyboard.row.emoji").choose(1);
        assertFalse(screen.has("keyboard.row.emoji"));
        assertFalse(prefs.getBoolean("keyboard.emoji", true));
        screen.tap("option.添加键盘").choose(0);
        assertEquals(4, KeyboardProfiles.ordered(prefs).size());
        screen.tap("option.系统键盘与语言设置");
        assertEquals(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS,
                shadowOf(screen.activity).getNextStartedActivity().getAction());
    }

    @Test public void assistSwitchesPersonalWordsQuickPhrasesAndImports() throws Exception {
        SettingsScreen screen = new SettingsScreen().open("辅助输入");
        screen.tap("fuzzy.toggle");
        assertTrue(InputAssistSettings.fuzzyEnabled(prefs));
        // Each rule row is tagged with its preference key, and one tap flips the rule away from
        // its default.
        screen.tap(InputAssistSettings.RULES[0].prefKey);
        assertEquals(!InputAssistSettings.RULES[0].defaultOn, InputAssistSettings.ruleEnabled(prefs, InputAssistSettings.RULES[0]));
        screen.tap("switch.englishCaps");
        assertTrue(prefs.getBoolean("englishCaps", false));

        screen.tap("option.个人词库").tap("option.添加个人词条");
        // The phrase fields are found in the latest dialog, because they are not among the
        // activity's views.
        dialogField("dialog.quick.code").setText("dz");
        dialogField("dialog.quick.text").setText("北京市海淀区");
        screen.choose("quick.save");
        assertEquals("dz", screen.value("quick.phrase.row.0"));
        screen.tap("quick.phrase.row.0").choose("quick.delete");
        assertFalse(screen.has("quick.phrase.row.0"));

        ((EditText) screen.find("words.input")).setText("玻璃键盘");
        // Adding a word runs as a background dictionary job, so the test waits for it before
        // looking for the row.
        screen.tap("option.添加词语").awaitDocuments();
        View word = wordRow(screen, "玻璃键盘");
        word.performClick();
        screen.choose(0);
        assertEquals(null, wordRow(screen, "玻璃键盘"));

        File list = File.createTempFile("words", ".txt");
        Files.write(list.toPath(), "透明键盘\n".getBytes(StandardCharsets.UTF_8));
        // Backs out of the personal page so that the import row on the parent page is the one
        // found.
        screen.activity.onBackPressed();
        SettingsScreen.idle();
        // The picker must have been asked for with ACTION_OPEN_DOCUMENT; the result hands it the
        // temp file and the import job is awaited.
        screen.tap("option.导入词库").pickDocument(Intent.ACTION_OPEN_DOCUMENT, list);
        screen.tap("option.个人词库");
        assertNotNull(wordRow(screen, "透明键盘"));
    }

    @Test public void functionKeyRowsSaveWhatTheKeyboardReads() throws Exception {
        SettingsScreen screen = new SettingsScreen().open("功能按键");
        String action = FunctionKeyActions.DELETE_HOLD;
        String[] choices = FunctionKeyActions.choices(action);
        // Picks the last offered choice, so the check holds however many choices the action has.
        screen.tap("function.row." + action).choose(choices.length - 1);
        assertEquals(choices[choices.length - 1], FunctionKeyActions.value(prefs, action));
        assertEquals(FunctionKeyActions.label(choices[choices.length - 1]), screen.value("function.row." + action));
        screen.tap("option.26 键顶部数字行").choose(2);
        assertEquals("all", prefs.getString("qwertyNumberRowMode", ""));
        screen.tap("switch.quickPaste");
        assertTrue(prefs.getBoolean("quickPaste", false));

        // A launcher entry registered with the package manager gives the app picker exactly one
        // app to list.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Main";
        chat.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), chat);
        screen.tap("option.回车发送").choose(2).tap("option.添加应用");
        ListView apps = null;
        // The picker's list fills in the background, so this polls up to 200 rounds, about 4 s of
        // sleeping, and looks the list up afresh each round until it holds an item.
        for (int i = 0; i < 200 && (apps == null || apps.getCount() == 0); i++) {
            Thread.sleep(20);
            SettingsScreen.idle();
            apps = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("dialog.app.list");
        }
        apps.performItemClick(null, 0, 0);
        SettingsScreen.idle();
        assertNotNull(screen.find("app.list.toggle"));
        KeyboardHost host = new KeyboardHost();
        int[] performed = {-1};
        host.field.setOnEditorActionListener((view, code, event) -> {
            performed[0] = code;
            return true;
        });
        // The host reports the picked package and a field flagged IME_FLAG_NO_ENTER_ACTION, yet
        // the action key still performs IME_ACTION_SEND, so the per-app setting wins over the
        // field's flag.
        host.info.packageName = "com.example.chat";
        host.field.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        host.start();
        host.tap("action");
        assertEquals(EditorInfo.IME_ACTION_SEND, performed[0]);
    }

    @Test public void theStartTabsFieldsTakeTheKeyboardAsTheirEditorsAsk() {
        KeyboardProfiles.setDefault(app, "simplified-full");
        SettingsScreen screen = new SettingsScreen();
        EditText tryField = screen.find("tour.try");
        // On the start tab's try field, typing nihao and picking 你好 commits it into that field.
        new KeyboardHost(tryField).ready().type("nihao").pick("你好");
        assertEquals("你好", tryField.getText().toString());

        screen.tap("option.更多测试输入框");
        assertEquals("输入体验", screen.title());
        EditText search = screen.find("tour.field.测试搜索");
        int[] performed = {-1};
        search.setOnEditorActionListener((view, code, event) -> {
            performed[0] = code;
            return true;
        });
        new KeyboardHost(search).ready().tap("action");
        assertEquals(EditorInfo.IME_ACTION_SEARCH, performed[0]);
        EditText password = screen.find("tour.field.测试密码 · 请勿输入真实密码");
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        // On the password field, typed letters go straight into the text and nothing is left
        // composing.
        KeyboardHost secret = new KeyboardHost(password).ready().type("ni");
        assertEquals("ni", secret.text());
        assertEquals("", secret.composing());
    }

    private static EditText dialogField(String tag) {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The personal word's row, or null. */
    private static View wordRow(SettingsScreen screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings regardless of case across the whole window, so the
        // word sitting in words.input also turns up; only a hit whose parent is tagged word.row.
        // is returned.
        screen.find("words.input").getRootView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // String.valueOf turns a missing tag into "null", so an untagged parent fails the
            // prefix test instead of throwing.
            if (view.getParent() instanceof View && String.valueOf(((View) view.getParent()).getTag()).startsWith("word.row.")) {
                return (View) view.getParent();
            }
        }
        return null;
    }
}
