/*
 * Learns a word through Rime and exports the 本地学习 backup to a temporary zip through the document
 * picker. It then checks that the zip's luna_pinyin.userdb.txt entry holds the word as UTF-8 text,
 * restores from the same file and checks the reported message.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
        // Picking "我的" is what puts the word into Rime's user dictionary, so the export has it to
        // carry.
        host.type("wode").pick("我的");
        File backup = File.createTempFile("rime", ".gkbackup.zip");
        SettingsScreen screen = new SettingsScreen().open("本地学习");
        screen.tap("option.导出备份").pickDocument(Intent.ACTION_CREATE_DOCUMENT, backup);
        try (ZipFile zip = new ZipFile(backup)) {
            String dump = new String(zip.getInputStream(zip.getEntry("luna_pinyin.userdb.txt")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(dump, dump.contains("我的"));
        }
        screen.tap("option.恢复备份").pickDocument(Intent.ACTION_OPEN_DOCUMENT, backup);
        // The message is passed as the assertion text, so a failed restore shows what was reported
        // instead.
        assertTrue(DictionaryDocuments.message(), DictionaryDocuments.message().startsWith("已恢复设置和学习记录"));
    }
}
