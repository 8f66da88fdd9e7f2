/*
 * Runs dictionary file work (adding one word, importing a word list, exporting or restoring a
 * backup) on one background thread and reports the outcome back on the main thread. pick opens the
 * system document picker with the operation constant as request code. result takes the chosen Uri
 * and passes a Job to run, which stages the data in a temporary cache file. Static fields hold the
 * busy flag, last operation, status message and restore offer across activity instances. The
 * activity registers through attach so the completion step can notify it.
 */
package com.soldalia.ime;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DictionaryDocuments {
    /**
     * IMPORT, EXPORT and RESTORE double as request codes for startActivityForResult and are
     * matched again in result; ADD only tags status messages.
     */
    static final int IMPORT = 610;
    static final int EXPORT = 611;
    static final int RESTORE = 612;
    static final int ADD = 613;

    private interface Job {
        LocalDictionaryBackup.TransferResult run(Context context) throws Exception;
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * With a single worker thread, jobs run in submission order and never overlap.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Held weakly so queued work does not keep a closed activity alive; attach replaces it, so a
     * recreated activity still receives the completion callback.
     */
    private static WeakReference<SetupActivity> host = new WeakReference<>(null);
    /**
     * Set when a job is queued and cleared only in the main-thread completion step, so a second
     * request is refused with a toast until then.
     */
    private static boolean busy;
    private static int lastOperation;
    private static String message = "";
    private static boolean offerImprovement;

    private DictionaryDocuments() {
    }

    static void attach(SetupActivity activity) {
        host = new WeakReference<>(activity);
    }

    static String message() {
        return message;
    }

    /**
     * Returns the message only for the most recently started operation, e.g. after an IMPORT,
     * status(EXPORT) returns an empty string.
     */
    static String status(int operation) {
        return lastOperation == operation ? message : "";
    }

    static String backupStatus() {
        return lastOperation == EXPORT || lastOperation == RESTORE ? message : "";
    }

    /**
     * One-shot read: the flag is cleared, so a later call returns false until another restore sets
     * it.
     */
    static boolean takeImprovementOffer() {
        boolean value = offerImprovement;
        offerImprovement = false;
        return value;
    }

    private static void run(SetupActivity activity, int operation, String before, Job job) {
        if (busy) {
            Toast.makeText(activity, "正在处理文件", Toast.LENGTH_SHORT).show();
            return;
        }
        busy = true;
        lastOperation = operation;
        message = before;
        // The job receives the application context so background work holds no reference to the
        // activity.
        Context appContext = activity.getApplicationContext();
        activity.dictionaryChanged(false);
        WORK.execute(() -> {
            LocalDictionaryBackup.TransferResult result;
            try {
                result = job.run(appContext);
            } catch (Exception ex) {
                result = new LocalDictionaryBackup.TransferResult(
                        "操作未完成" + (ex instanceof IOException && ex.getMessage() != null
                                ? " · " + ex.getMessage()
                                : "，请检查文件和可用空间"),
                        false);
            }
            LocalDictionaryBackup.TransferResult done = result;
            // The result is posted to the main looper so the shared state and the activity are
            // updated on the main thread.
            MAIN.post(() -> {
                busy = false;
                message = done.message;
                // Only a restore sets the offer; other operations leave a pending offer in place.
                if (operation == RESTORE) {
                    offerImprovement = done.confirmImprovement;
                }
                SetupActivity target = host.get();
                // The current host is used rather than the starting activity, and it is skipped if
                // it is destroyed or finishing.
                if (target != null && !target.isDestroyed() && !target.isFinishing()) {
                    target.dictionaryChanged(true);
                }
            });
        });
    }

    static void add(SetupActivity activity, String word) {
        run(activity, ADD, "正在保存词语…", context ->
                new LocalDictionaryBackup.TransferResult(
                        WordDictionary.get(context).insert(
                                sink -> sink.word(word, "", 1),
                                true).summary(),
                        false));
    }

    static void pick(SetupActivity activity, int operation) {
        if (busy) {
            Toast.makeText(activity, "正在处理文件", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(operation == EXPORT
                ? Intent.ACTION_CREATE_DOCUMENT
                : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(operation == EXPORT ? "application/zip" : "*/*");
        if (operation == EXPORT) {
            // Locale.ROOT keeps the digits ASCII, giving a suggested name like
            // SoldaLia-备份-20240101-093000.gkbackup.zip.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
            intent.putExtra(Intent.EXTRA_TITLE, "SoldaLia-备份-" + stamp + ".gkbackup.zip");
        }
        try {
            activity.startActivityForResult(intent, operation);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "系统文件选择器不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prefers the provider's display name; a null cursor, empty result, null column or provider
     * RuntimeException falls back to the Uri's last path segment, or an empty string.
     */
    private static String name(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        return uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
    }

    /**
     * Returns true for its own request codes even when the picker was cancelled or returned no
     * Uri, so the caller treats the result as handled.
     */
    static boolean result(SetupActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != IMPORT && requestCode != EXPORT && requestCode != RESTORE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return true;
        }
        Uri uri = data.getData();
        run(activity, requestCode,
                requestCode == EXPORT ? "正在导出…"
                        : requestCode == IMPORT ? "正在导入…" : "正在恢复…",
                context -> {
                    File staged = File.createTempFile("gk-dictionary-", ".tmp", context.getCacheDir());
                    try {
                        if (requestCode == EXPORT) {
                            // The backup is built in the temp file first, then copied to the Uri
                            // in "wt" (write, truncate) mode under the 256 MiB cap.
                            LocalDictionaryBackup.export(context, staged);
                            try (InputStream input = new FileInputStream(staged);
                                 OutputStream output = context.getContentResolver()
                                         .openOutputStream(uri, "wt")) {
                                LocalDictionaryBackup.copy(input, output, 268435456L);
                            }
                            return new LocalDictionaryBackup.TransferResult("备份文件已保存", false);
                        }
                        // The picked document is copied into the temp file first, so parsing or
                        // restoring reads a local file under the size limit.
                        try (InputStream input = context.getContentResolver().openInputStream(uri);
                             OutputStream output = new FileOutputStream(staged)) {
                            // Word lists are limited to 128 MiB, backups to 256 MiB.
                            long limit = requestCode == IMPORT
                                    ? 134217728L
                                    : 268435456L;
                            LocalDictionaryBackup.copy(input, output, limit);
                        }
                        if (requestCode == RESTORE) {
                            return LocalDictionaryBackup.restore(context, staged);
                        }
                        // The source's display name is passed to WordFile.read along with the
                        // staged copy.
                        String sourceName = name(context, uri);
                        return new LocalDictionaryBackup.TransferResult(
                                WordDictionary.get(context).insert(
                                        sink -> WordFile.read(staged, sourceName, sink),
                                        true).summary(),
                                false);
                    } finally {
                        // Runs on success and failure alike; the result of delete is ignored.
                        staged.delete();
                    }
                });
        return true;
    }
}
