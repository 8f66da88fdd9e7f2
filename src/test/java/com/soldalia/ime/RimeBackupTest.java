package com.soldalia.ime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/** The 本地学习 backup with Rime's user dictionaries, in a JVM of its own like RimeKeyboardsTest. */
@RunWith(RobolectricTestRunner.class)
public class RimeBackupTest {
    @Test public void theBackupCarriesTheRimeUserDictionaries() throws Exception {
        KeyboardHost host = RimeKeyboardsTest.rime("simplified-full");
        host.type("wode").pick("我的");
        File backup = File.createTempFile("rime", ".gkbackup.zip");
        SettingsScreen screen = new SettingsScreen().open("本地学习");
        screen.tap("option.导出备份");
        answer(screen, backup);
        try (ZipFile zip = new ZipFile(backup)) {
            String dump = new String(zip.getInputStream(zip.getEntry("luna_pinyin.userdb.txt")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(dump, dump.contains("我的"));
        }
        screen.tap("option.恢复备份");
        answer(screen, backup);
        assertTrue(DictionaryDocuments.message(), DictionaryDocuments.message().startsWith("已恢复设置和学习记录"));
    }

    /** Answers the document picker that the row opened, and waits for the job. */
    private static void answer(SettingsScreen screen, File file) throws Exception {
        Intent pick = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        for (int i = 0; i < 600 && DictionaryDocuments.message().startsWith("正在"); i++) {
            Thread.sleep(50);
            SettingsScreen.idle();
        }
    }
}
