/*
 * Opens SettingsScreen on the 统计 and 关于 tabs and their pages, taps views by tag, and checks what
 * lands in shared preferences, the clipboard, started activities, dialogs, toasts and the gallery.
 * Robolectric shadows supply the device side: the clipboard service, the next started activity,
 * the content resolver with a local MediaStore provider, and ShadowToast.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** The 统计 and 关于 tabs and the pages under them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void statsShowTheLocalRatesAndJoinTheImprovementPlanOnlyAfterConsent() {
        // commit writes synchronously, so the counts are in place before the screen reads them.
        app.getSharedPreferences("anonymous_reports", 0).edit().putLong("local_first_hits", 3)
                .putLong("local_candidate_count", 4).commit();
        SettingsScreen screen = new SettingsScreen().open("统计");
        // The first-candidate hit rate is 3 hits over 4 candidates, shown as "75%". The nine-key
        // metric has no data and shows "—".
        assertEquals("75%", screen.value("metric.候选词首字命中率"));
        assertEquals("—", screen.value("metric.九宫格拼音正确率"));
        // The switch alone only asks, and consent is recorded only after confirm is chosen.
        // Turning the switch off clears consent at once.
        screen.tap("improvement.switch");
        assertTrue(ImprovementPlan.consent(app).isEmpty());
        screen.choose("confirm");
        assertFalse(ImprovementPlan.consent(app).isEmpty());
        screen.tap("improvement.switch");
        assertTrue(ImprovementPlan.consent(app).isEmpty());
        screen.tap("improvement.agreement");
        assertEquals(ImprovementPlan.AGREEMENT, screen.title());
        assertNotNull(screen.find("tour.agreement"));
    }

    @Test public void aboutGreetsOncePerVersionAndCopiesOpensAndShowsItsDocuments() throws Exception {
        SettingsScreen screen = new SettingsScreen().open("关于");
        // The greeting is found by walking the whole window from the root view of the copy button.
        assertTrue(hasGreeting(screen.find("about.copy_id").getRootView()));
        screen.tap("about.copy_id");
        assertEquals(DeviceId.display(app), clipboard());
        screen.tap("about.dictionary");
        // The dictionary link opens an activity whose data is SettingsDocuments.DICTIONARY.
        assertEquals(SettingsDocuments.DICTIONARY, shadowOf(screen.activity).getNextStartedActivity().getDataString());
        // A second opening of 关于 within the same version shows no greeting.
        assertFalse(hasGreeting(new SettingsScreen().open("关于").find("about.copy_id").getRootView()));

        screen.tap("option.隐私协议");
        assertNotNull(screen.find("tour.privacy"));
        screen.tap("contact.copy");
        assertEquals(SettingsDocuments.CONTACT_EMAIL, clipboard());
        screen.activity.onBackPressed();
        SettingsScreen.idle();

        screen.tap("about.licenses");
        // The license list has one row per entry of SettingsDocuments.FILES, counted as the
        // children of the first row's parent.
        assertEquals(SettingsDocuments.FILES.size(), ((ViewGroup) screen.find("tour.license.first").getParent()).getChildCount());
        screen.tap("license." + SettingsDocuments.FILES.get(1));
        // The license page for the second file must show more than 200 characters of text.
        assertTrue(((TextView) screen.find("license.text")).getText().length() > 200);

        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The Gallery provider answers MediaStore inserts with id 1, and that URI's output stream
        // is the ByteArrayOutputStream, so the saved image's bytes can be measured.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());
        shadowOf(app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
        ShadowToast.reset();
        screen.open("打赏作者").tap("donation.save.wechat");
        // The toast may come later, so the loop polls up to 100 times with 20 ms sleeps, about 2
        // s, idling the main looper each time until a toast appears.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            SettingsScreen.idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存到相册"));
        assertTrue(gallery.size() > 0);

        screen.open("检测更新");
        assertTrue(((TextView) screen.find("update.version")).getText().toString().contains(BuildConfig.VERSION_NAME));
    }

    @Test public void diagnosticsCollectSendsSamplesAndClears() {
        SettingsScreen screen = new SettingsScreen().open("诊断服务");
        // The diagnostics toggle turns logging on, and automatic_upload turns automatic reports
        // off.
        screen.tap("diagnostics.toggle");
        assertTrue(DiagnosticLog.enabledInPrefs(app));
        screen.tap("diagnostics.automatic_upload");
        assertFalse(InputReports.diagnosticsEnabled(app));
        screen.tap("option.推送诊断日志").choose("confirm");
        // Pushing the log opens a chooser that wraps the send intent, addressed to the contact
        // email and carrying body text.
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(SettingsDocuments.CONTACT_EMAIL, send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNotNull(send.getStringExtra(Intent.EXTRA_TEXT));

        screen.tap("option.手写采样");
        String prompt = ((TextView) screen.find("handwriting.prompt")).getText().toString();
        View pad = screen.find("handwriting.pad");
        long now = SystemClock.uptimeMillis();
        // One stroke from (20, 20) through (120, 90) to (160, 160) over 60 ms is drawn on the pad
        // before submitting.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, 120, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 160, 160, 0));
        screen.tap("option.提交并写下一个字");
        // Submitting moves to a new prompt character and records a handwriting sample in the
        // diagnostic report, which clearing then removes.
        assertNotEquals(prompt, ((TextView) screen.find("handwriting.prompt")).getText().toString());
        assertTrue(DiagnosticLog.report().contains("handwriting"));
        screen.activity.onBackPressed();
        SettingsScreen.idle();
        screen.tap("option.清空诊断日志").choose("confirm");
        assertFalse(DiagnosticLog.report().contains("handwriting"));
    }

    /** The device's gallery, which files each new image as its first. */
    private static final class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert gets id 1 whatever its values, matching the output stream the test
         * registers for that URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public int delete(Uri uri, String where, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    private String clipboard() {
        // Reads the text of the first item in the current primary clip.
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static boolean hasGreeting(View view) {
        // Searches depth first: it returns true at the first SettingsSupportGreeting and false at
        // any other leaf view, and otherwise searches the children in order.
        if (view instanceof SettingsSupportGreeting) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasGreeting(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }
}
