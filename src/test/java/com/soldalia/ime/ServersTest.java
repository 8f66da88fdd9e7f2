/*
 * Runs the jobs that use the network against a StandIn server, opened in try-with-resources so it
 * closes at the end of each test. A test writes the files the server hands out with write, drives
 * the keyboard or settings, waits on a condition with StandIn.await, and uses received to check
 * how many requests reached a path. To show that something is not sent, a test sleeps a fixed time
 * and then expects the count to be unchanged.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

/** The jobs that talk to the code's servers, each against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("appearance", 0);

    @Test public void featureFlagsFromTheServerGateTheSettingsButNeverGrantTranslation() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // Only the "all" channel is given: dictation off, glide and translation on.
            standIn.write("features.json", "{\"all\":{\"dictation\":false,\"glide\":true,\"translation\":true}}");
            SettingsScreen screen = new SettingsScreen();
            // Once the dictation flag is stored, the response has been applied, and by then the
            // server must have counted exactly one features.jsonl request.
            StandIn.await(() -> prefs.contains("featureAllowed.dictation"));
            assertEquals(1, standIn.received("features.jsonl"));
            screen.open("高级输入");
            assertNotNull(screen.find("switch.glide"));
            // Glide shows and the dictation toggle does not, as the flags say. Translation stays
            // hidden on 设置 even though the server set it true.
            assertFalse(screen.has("dictation.toggle"));
            screen.open("设置");
            assertFalse(screen.has("option.实时翻译"));
        }
    }

    @Test public void usageIsPingedOnceADay() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // Opening the keyboard alone starts the usage ping, and the "day" in usage_stats
            // turning to today marks it done.
            new KeyboardHost();
            SharedPreferences state = app.getSharedPreferences("usage_stats", 0);
            StandIn.await(() -> state.getInt("day", 0) == UsageStats.today());
            new SettingsScreen();
            // The settings screen opens within the same day, and after 300 ms the server must
            // still count a single ping.
            Thread.sleep(300);
            assertEquals(1, standIn.received("ping.jsonl"));
        }
    }

    @Test public void queuedReportsAreUploadedAndRemovedUnlessAutomaticReportsAreOff() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // onCreate is called again so that the application's start-up runs inside this test
            // while the server is up.
            app.onCreate();
            try {
                DiagnosticLog.error("input_view", new IllegalStateException("stand-in"));
                File queue = new File(app.getNoBackupFilesDir(), "anonymous-reports");
                // The error is queued as a file in anonymous-reports. The wait ends once the
                // server has one diagnostics upload and the folder is empty, which shows the
                // upload also removed the file.
                StandIn.await(() -> count(standIn, "logs/diagnostics") == 1 && queue.list().length == 0);
                KeyboardProfiles.setDefault(app, "simplified-full");
                KeyboardHost host = new KeyboardHost().ready().type("ni");
                host.pick(host.candidates().get(0));
                SharedPreferences reports = app.getSharedPreferences("anonymous_reports", 0);
                // Committing a candidate fills the quality batch, which must be uploaded once and
                // leave "quality_batch" empty.
                StandIn.await(() -> count(standIn, "logs/anonymous") == 1 && reports.getString("quality_batch", "").isEmpty());

                // This tap turns automatic upload off, so the next error is not sent, and after
                // 500 ms the diagnostics count is still 1.
                new SettingsScreen().open("诊断服务").tap("diagnostics.automatic_upload");
                DiagnosticLog.error("input_view", new IllegalArgumentException("after"));
                Thread.sleep(500);
                assertEquals(1, standIn.received("logs/diagnostics"));
            } finally {
                // The next test's application starts its process afresh.
                java.lang.reflect.Field started = InputReports.class.getDeclaredField("app");
                started.setAccessible(true);
                started.set(null, null);
            }
        }
    }

    @Test public void improvementSamplesAreUploadedOnlyWithConsent() throws Exception {
        try (StandIn standIn = new StandIn()) {
            KeyboardProfiles.setDefault(app, "simplified-full");
            KeyboardHost host = new KeyboardHost().ready().type("shi");
            // Picking the third candidate of "shi" yields a sample, yet without consent nothing
            // reaches logs/improvement within 300 ms.
            host.pick(host.candidates().get(2));
            Thread.sleep(300);
            assertEquals(0, standIn.received("logs/improvement"));
            // Consent needs both the switch and the confirm choice. start then opens a fresh
            // session, and repeating the same pick must upload exactly once.
            new SettingsScreen().open("统计").tap("improvement.switch").choose("confirm");
            host.start();
            host.type("shi").pick(host.candidates().get(2));
            StandIn.await(() -> count(standIn, "logs/improvement") == 1);
        }
    }

    @Test public void aNewerReleaseIsFoundDownloadedAndCheckedBeforeInstalling() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // The APK on the server is built at version code 111, and release.json announces the
            // same code.
            byte[] apk = apk(111);
            standIn.write("updates/stable/latest/release.json",
                    "{\"name\":\"2.3.5.0\",\"versionCode\":111,\"body\":\"修复崩溃。优化速度；\"}");
            standIn.write("updates/stable/latest/soldalia.apk", apk);
            SettingsScreen screen = new SettingsScreen().open("关于");
            View badge = ((ViewGroup) screen.find("option.检测更新")).getChildAt(1);
            // The update badge is the second child of the 检测更新 row and must turn visible once the
            // check finds the newer release.
            StandIn.await(() -> badge.getVisibility() == View.VISIBLE);

            screen.tap("option.检测更新").tap("update.action");
            StandIn.await(() -> "可以下载新版本".equals(text(screen, "update.status")));
            // Here the body "修复崩溃。优化速度；" is shown as two bullet lines, one for each sentence
            // ending in 。 or ；.
            assertEquals("• 修复崩溃。\n• 优化速度；", text(screen, "update.notes"));
            // The device's package parser would read the downloaded APK's manifest; Robolectric
            // has none, so it is told what the manifest says.
            File part = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "SoldaLia-update.part");
            PackageInfo archive = new PackageInfo();
            archive.packageName = "com.soldalia.ime";
            archive.setLongVersionCode(111);
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(part.getPath(), archive);
            // The second tap downloads. It ends with the signature message checked below, while
            // the .part file keeps every byte the server sent.
            screen.tap("update.action");
            StandIn.await(() -> text(screen, "update.status").startsWith("下载失败"));
            assertEquals("下载失败：安装包签名不同，不能覆盖当前正式版；不会卸载或清除学习记录", text(screen, "update.status"));
            assertTrue(Arrays.equals(apk, Files.readAllBytes(part.toPath())));

            // The release is now announced at code 110, which the screen must report as already
            // the latest.
            standIn.write("updates/stable/latest/release.json",
                    "{\"name\":\"2.3.4.1\",\"versionCode\":110,\"body\":\"当前版本。\"}");
            // Going back and idling the main looper leaves the update page, so reopening it runs a
            // fresh check.
            screen.activity.onBackPressed();
            SettingsScreen.idle();
            screen.tap("option.检测更新").tap("update.action");
            StandIn.await(() -> "已是最新版本".equals(text(screen, "update.status")));
        }
    }

    @Test public void theModelDownloadResumesItsSegmentsAndItsCheckRefusesTheStandInsFiles() throws Exception {
        try (StandIn standIn = new StandIn()) {
            Dictation.Part decoder = Dictation.PARTS[1];
            // storedGzip makes the served file exactly decoder.packed bytes long, with zeros as
            // its content.
            byte[] served = storedGzip(decoder.packed);
            standIn.write("models/xasr-zh-en-punct-20260603/decoder.onnx.gz", served);
            // The real encoder can't be had: it stands at its size. The decoder's first segment
            // broke off after 1 MB.
            File directory = new File(app.getFilesDir(), "dictation/xasr-zh-en-punct-20260603");
            assertTrue(directory.mkdirs());
            try (RandomAccessFile encoder = new RandomAccessFile(new File(directory, Dictation.PARTS[0].name), "rw")) {
                // setLength gives the encoder file its full byte count without writing any
                // content.
                encoder.setLength(Dictation.PARTS[0].bytes);
            }
            // Segment 0 holds the first 1 << 20 = 1,048,576 bytes of the served file, so the
            // download has to carry on from there.
            Files.write(ChunkedModelDownloader.segment(directory, decoder, 0).toPath(), Arrays.copyOf(served, 1 << 20));
            prefs.edit().putBoolean(Dictation.PREF_ENABLED, true).apply();
            SettingsScreen screen = new SettingsScreen().open("高级输入");
            screen.tap("option.下载语音模型");
            // The wait ends when the model state turns FAILED, and idle then lets the screen show
            // the result.
            StandIn.await(() -> Dictation.state(app) == Dictation.State.FAILED);
            SettingsScreen.idle();
            // Intact segments make a whole gzip stream, which is not the model.
            assertEquals("模型校验失败，请重试", screen.value("option.离线语音模型"));
            // The model files are deleted so they do not outlast the test.
            Dictation.deleteModel(app);
        }
    }

    /**
     * Turns an IOException from received into an AssertionError, so a failed read fails the test
     * even from inside an await condition.
     */
    private static int count(StandIn standIn, String what) {
        try {
            return standIn.received(what);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(SettingsScreen screen, String tag) {
        // The view under the tag must be a TextView, and its current text is returned as a String.
        return ((TextView) screen.find(tag)).getText().toString();
    }

    /** An APK of this package at a version code, packed by aapt. */
    private static byte[] apk(int versionCode) throws Exception {
        // aapt must be on the PATH and the framework resources at the fixed path below. The
        // manifest declares only the package, the given versionCode and an empty application.
        File folder = Files.createTempDirectory("release").toFile();
        File manifest = new File(folder, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.soldalia.ime\" android:versionCode=\"" + versionCode + "\"><application /></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(folder, "release.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // inheritIO sends aapt's output to the test console, and any nonzero exit fails the test
        // before the file is read.
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(apk.toPath());
    }

    /** A gzip stream of zeros in stored blocks, exactly this long. */
    private static byte[] storedGzip(long size) {
        // The gzip header is 10 bytes and the trailer 8 (CRC-32 and length), 18 in all. Each
        // stored block adds 5 header bytes to at most 65535 data bytes, so blocks is the ceiling
        // of (size − 18) / 65540. For size 100: blocks = (82 + 65539) / 65540 = 1 and data = 82 −
        // 5 = 77, and 10 + 5 + 77 + 8 = 100.
        int blocks = (int) ((size - 18 + 65539) / 65540);
        int data = (int) (size - 18 - 5L * blocks);
        // Sizes below 23 leave no room for one block header and make the data length negative.
        ByteBuffer out = ByteBuffer.allocate((int) size).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds the magic bytes 1f 8b, method 8 for deflate, no flags, zero time and
        // extra flags, and OS 0xff for unknown.
        out.put(new byte[]{0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff});
        for (int block = 0, left = data; block < blocks; block++) {
            int length = Math.min(65535, left);
            // The first header byte sets BFINAL only on the last block and leaves block type 0 for
            // stored. LEN and its one's complement NLEN follow, little-endian as the buffer is
            // set.
            out.put((byte) (block == blocks - 1 ? 1 : 0)).putShort((short) length).putShort((short) ~length);
            // Skipping ahead leaves the data as the zeros the buffer was allocated with.
            out.position(out.position() + length);
            left -= length;
        }
        CRC32 crc = new CRC32();
        // The CRC-32 is taken over as many zero bytes as the blocks hold, and the trailer ends
        // with that count as ISIZE.
        crc.update(new byte[data]);
        out.putInt((int) crc.getValue()).putInt(data);
        return out.array();
    }
}
