/*
 * Collects anonymous error reports and typing-quality counters in the keyboard process and posts
 * them over HTTPS as JSON. initialize reads package and build data, chains a default
 * uncaught-exception handler, and starts two single-thread daemon workers. The diagnostics worker
 * drains crash, exception and system-exit reports that writeDiagnostic queues as files. The
 * quality worker handles counters that counted gathers in memory, persistCounters moves into
 * shared preferences, and qualityBatch turns into at most one report per day. counted, exception,
 * wake and diagnosticsSettingChanged do nothing until initialize has set app, and failed sends
 * push nextDiagnostics or nextQuality forward and reschedule on the same worker.
 */
package com.soldalia.ime;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static; initialize assigns the volatile app after state, queue, version, channel
 * and build, so a thread that reads app as non-null also sees those fields.
 */
final class InputReports {
    private static final String DIAGNOSTICS_URL =
            "https://reports.example/api/logs/diagnostics";
    private static final String QUALITY_URL =
            "https://reports.example/api/logs/anonymous";
    /**
     * Backoff after a failed diagnostics send is 60,000 ms (one minute); quality retries wait 15 ×
     * 60,000 = 900,000 ms (fifteen minutes).
     */
    private static final long DIAGNOSTICS_RETRY_MS = 60_000L;
    private static final long QUALITY_RETRY_MS = 15 * 60_000L;
    private static final long DUPLICATE_WINDOW_MS = 10_000L;
    /**
     * writeDiagnostic prunes the oldest files so the queue never exceeds this count: with 48
     * queued it deletes one, then adds the new report, leaving 48.
     */
    private static final int MAX_QUEUE = 48;
    private static final String LEGACY_UPLOAD = "anonymousReportsUpload";
    /**
     * Read from the "appearance" preferences; LEGACY_UPLOAD only supplies the default when this
     * key is absent.
     */
    static final String PREF_DIAGNOSTICS = "automaticDiagnosticsUpload";
    /**
     * Order is significant: counted and persistCounters index live by position, and each name
     * becomes a "local_" and "pending_" preference key and a field of the quality report.
     */
    private static final String[] COUNTS = {
            "first_hits", "candidate_count", "rewrites",
            "commit_count", "nine_hits", "nine_samples",
    };

    /**
     * Only stack frames whose top-level class short name is listed here are reported, so a new
     * class must be added to appear in frames.
     */
    private static final Set<String> FRAMES = new HashSet<>(Arrays.asList(
            "GlassApplication", "GlassInputService", "SetupActivity", "KeyboardSizeActivity",
            "SettingsTabBar", "DiagnosticLog", "PinyinEngine", "RimeEngine", "RimeSession",
            "StrokeEngine", "ManualUpdater", "Dictation", "GeometryBoard", "GlassKey",
            "GlassPanelView", "SettingsGlass", "TranslationService", "HandwritingRecognizer",
            "KeyboardResources", "KeyboardProfiles", "KeyFeedback", "UsageStats",
            "AdaptiveBackdropSession"));
    /**
     * Simple class names outside this set are reported as "other" by errorName.
     */
    private static final Set<String> ERROR_NAMES = new HashSet<>(Arrays.asList(
            "NullPointerException", "IllegalStateException", "IllegalArgumentException",
            "SecurityException", "IndexOutOfBoundsException", "ArrayIndexOutOfBoundsException",
            "ClassCastException", "UnsupportedOperationException", "NumberFormatException",
            "OutOfMemoryError", "StackOverflowError", "UnsatisfiedLinkError",
            "NoClassDefFoundError", "IOException", "FileNotFoundException",
            "SocketTimeoutException", "DeadObjectException", "RemoteException",
            "SQLiteException", "TransactionTooLargeException", "RuntimeException"));
    /**
     * Frames whose method name fails this pattern (an identifier of at most 64 characters, or a
     * constructor or static initializer) are skipped.
     */
    private static final Pattern METHOD =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]{0,63}|<init>|<clinit>");
    /**
     * Maps a dedupe key to the elapsedRealtime of its last report; guarded by its own monitor and
     * held below 128 entries.
     */
    private static final Map<String, Long> exceptionTimes = new HashMap<>();

    private static final ScheduledExecutorService diagnosticsWorker = worker(
            "soldalia-diagnostics-upload");
    private static final ScheduledExecutorService qualityWorker = worker(
            "soldalia-quality-upload");

    private static volatile Context app;
    private static SharedPreferences state;
    private static File queue;
    private static String version;
    private static String channel;
    private static int build;
    private static long installedAt;
    /**
     * Bumped on every setting change so exception tasks queued before the change discard their
     * reports.
     */
    private static volatile boolean diagnosticsEnabled;
    private static volatile int diagnosticsGeneration;
    /**
     * Deadlines in elapsedRealtime milliseconds; zero means an upload may run now.
     */
    private static volatile long nextDiagnostics;
    private static volatile long nextQuality;
    /**
     * Guarded by the live lock; true while a persistCounters run is pending on the quality worker.
     */
    private static boolean flushScheduled;

    // Unflushed counters, indexed like COUNTS.
    private final static long[] live = new long[COUNTS.length];

    private InputReports() { }

    /**
     * Daemon threads, so an idle worker does not hold up runtime shutdown.
     */
    private static ScheduledExecutorService worker(String name) {
        return Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The synchronized app check makes repeat calls no-ops, and under Robolectric nothing starts.
     * If the package lookup fails it returns with app still null, leaving the whole class
     * inactive.
     */
    static synchronized void initialize(Context context) {
        if (app != null || "robolectric".equals(Build.FINGERPRINT)) return;
        Context appContext = context.getApplicationContext();
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0);
            version = info.versionName;
            // getLongVersionCode exists from API 28; the cast keeps only its low 32 bits.
            build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) info.getLongVersionCode() : info.versionCode;
            installedAt = info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        String packageName = appContext.getPackageName();
        // Chosen by package suffix, e.g. a name ending ".diagnostic" gives "diagnostic"; anything
        // else is "stable".
        channel = packageName.endsWith(".test") ? "test"
                : packageName.endsWith(".diagnostic") ? "diagnostic" : "stable";
        state = appContext.getSharedPreferences("anonymous_reports", Context.MODE_PRIVATE);
        queue = new File(appContext.getNoBackupFilesDir(), "anonymous-reports");
        diagnosticsEnabled = diagnosticsEnabled(appContext);
        app = appContext;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The crash report is written to disk on the crashing thread because the process is about
        // to end; the next initialize uploads it. The previous handler runs in finally even if
        // writing throws, and without one the process is killed.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                if (diagnosticsEnabled) {
                    writeDiagnostic(errorReport("crash", "process", error, 0));
                }
            } catch (Throwable ignored) {
            } finally {
                if (previous != null) previous.uncaughtException(thread, error);
                else android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // Exits since the last run are queued before the upload, so they go out in the same pass.
        diagnosticsWorker.execute(() -> {
            collectSystemExits();
            uploadDiagnosticsIfDue();
        });
        qualityWorker.execute(InputReports::uploadQualityIfDue);
    }

    /**
     * The new key wins; with neither key stored, diagnostics default to enabled.
     */
    static boolean diagnosticsEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appearance",
                Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_DIAGNOSTICS,
                preferences.getBoolean(LEGACY_UPLOAD, true));
    }

    /**
     * Re-reads the setting and bumps the generation at once; the worker then moves last_exit to
     * the wall time of this call, so exits before the toggle are never reported. Disabling deletes
     * every queued file; enabling clears the backoff and uploads.
     */
    static void diagnosticsSettingChanged() {
        Context context = app;
        if (context == null) return;
        boolean enabled = diagnosticsEnabled(context);
        diagnosticsEnabled = enabled;
        diagnosticsGeneration++;
        long now = System.currentTimeMillis();
        diagnosticsWorker.execute(() -> {
            state.edit().putLong("last_exit", now).apply();
            if (!enabled) {
                for (File file : queuedFiles()) new AtomicFile(file).delete();
            } else {
                nextDiagnostics = 0L;
                uploadDiagnosticsIfDue();
            }
        });
    }

    /**
     * Queues an upload only when its deadline has passed, so calls during a backoff add no work.
     */
    static void wake() {
        if (app == null) return;
        ImprovementPlan.wake(app);
        long now = SystemClock.elapsedRealtime();
        if (diagnosticsEnabled && now >= nextDiagnostics) {
            diagnosticsWorker.execute(InputReports::uploadDiagnosticsIfDue);
        }
        if (now >= nextQuality) qualityWorker.execute(InputReports::uploadQualityIfDue);
    }

    /**
     * The report is built on the caller's thread; the generation is captured first, so a setting
     * change before the worker runs makes the task drop it.
     */
    static void exception(String area, Throwable error) {
        if (app == null || error == null || "uncaught_exception".equals(area)
                || !diagnosticsEnabled) return;
        int generation = diagnosticsGeneration;
        final JSONObject report;
        try { report = errorReport("exception", site(area), error, 0); }
        catch (JSONException | RuntimeException ignored) { return; }
        try {
            // Site, error name and frame text together form the key, so the same exception type
            // from two code paths counts as two reports.
            String key = report.getString("site") + "/" + report.getString("error") + "/"
                    + report.getJSONArray("frames");
            long now = SystemClock.elapsedRealtime();
            // Drop repeats of the same report within the duplicate window.
            synchronized (exceptionTimes) {
                Long recent = exceptionTimes.get(key);
                if (recent != null && now - recent < DUPLICATE_WINDOW_MS) return;
                // When 128 keys are held, expired ones are pruned; if all are still recent the map
                // is cleared, so a burst of distinct failures can let a repeat through early.
                if (exceptionTimes.size() >= 128) {
                    exceptionTimes.entrySet().removeIf(entry ->
                            now - entry.getValue() >= DUPLICATE_WINDOW_MS);
                }
                if (exceptionTimes.size() >= 128) exceptionTimes.clear();
                exceptionTimes.put(key, now);
            }
            diagnosticsWorker.execute(() -> {
                // Re-checked on the worker because the setting may have changed since the report
                // was built.
                if (!diagnosticsEnabled || generation != diagnosticsGeneration) return;
                writeDiagnostic(report);
                uploadDiagnosticsIfDue();
            });
        } catch (JSONException | RuntimeException ignored) { }
    }

    /**
     * Maps a free-form area into fixed buckets; checks run in order, so "rime_delete" becomes
     * "candidate" and "settings_editor" becomes "editor" before the settings check is reached.
     */
    private static String site(String area) {
        if (area == null) return "other";
        if (area.startsWith("candidate") || area.startsWith("rime"))
            return "candidate";
        if (area.startsWith("dictionary")) return "dictionary";
        if (area.startsWith("handwriting")) return "handwriting";
        if (area.startsWith("emoji")) return "emoji";
        if (area.contains("delete") || area.contains("editor")
                || area.contains("context")) return "editor";
        if (area.startsWith("vibration") || area.startsWith("feedback"))
            return "feedback";
        if (area.startsWith("translation")) return "translation";
        if (area.startsWith("settings")) return "settings";
        if (area.startsWith("update")) return "update";
        if (area.startsWith("input") || area.startsWith("service")
                || area.startsWith("view") || area.startsWith("glide"))
            return "input";
        return "other";
    }

    static JSONArray safeFrames(Throwable error) {
        JSONArray frames = new JSONArray();
        if (error == null) return frames;
        appendFrames(frames, error);
        return frames;
    }

    /**
     * Adds at most 12 entries across calls and only frames from this package. Inner classes
     * collapse to the outer name, e.g. "GlassKey$1" becomes "GlassKey". Line numbers outside
     * 1–100,000, such as the negative values of unknown or native frames, are dropped.
     */
    private static void appendFrames(JSONArray frames, Throwable error) {
        for (StackTraceElement frame : error.getStackTrace()) {
            if (frames.length() >= 12) break;
            String className = frame.getClassName();
            if (!className.startsWith("com.soldalia.ime.")) continue;
            String shortName = className.substring("com.soldalia.ime.".length());
            int inner = shortName.indexOf('$');
            if (inner >= 0) shortName = shortName.substring(0, inner);
            int line = frame.getLineNumber();
            String method = frame.getMethodName();
            if (FRAMES.contains(shortName) && line > 0 && line <= 100_000
                    && METHOD.matcher(method).matches()) {
                frames.put(new JSONArray().put(shortName).put(method).put(line));
            }
        }
    }

    static String errorName(Throwable error) {
        if (error == null) return "system";
        String name = error.getClass().getSimpleName();
        return ERROR_NAMES.contains(name) ? name : "other";
    }

    /**
     * A null error is "system", which is what exit reports built without a throwable get.
     */
    private static String group(Throwable error) {
        if (error == null) return "system";
        if (error instanceof OutOfMemoryError) return "oom";
        if (error instanceof LinkageError) return "linkage";
        if (error instanceof IOException) return "io";
        return "runtime";
    }

    /**
     * The id is a random UUID without dashes; writeDiagnostic also uses it as the file name.
     * Schema 2 marks diagnostics and schema 1 quality, and uploadDiagnosticsIfDue routes queued
     * files by it.
     */
    static JSONObject envelope(String type, int schema) throws JSONException {
        return new JSONObject()
                .put("schema", schema)
                .put("id", UUID.randomUUID().toString().replace("-", ""))
                .put("version", version)
                .put("build", build)
                .put("channel", channel)
                .put("edition", "cn")
                .put("type", type);
    }

    private static JSONObject errorReport(String type, String site, Throwable error,
            int exitStatus) throws JSONException {
        Throwable root = error;
        // Follows getCause at most four steps, stopping on a self-cause or a cycle back to error.
        // For A caused by B caused by C the root is C: group and error describe C, and A's frames
        // are appended after C's until 12 are held.
        for (int depth = 0; root != null && depth < 4; depth++) {
            Throwable cause = root.getCause();
            if (cause == null || cause == root || cause == error) break;
            root = cause;
        }
        JSONArray frames = safeFrames(root);
        if (error != null && error != root) appendFrames(frames, error);
        return envelope(type, 2)
                .put("site", site)
                .put("group", group(root))
                .put("error", errorName(root))
                .put("frames", frames)
                .put("status", exitStatus)
                .put("device", deviceBuild());
    }

    /**
     * Carries no device id; uploadDiagnosticsIfDue adds one when a schema 2 report is sent.
     */
    private static JSONObject deviceBuild() throws JSONException {
        return new JSONObject()
                .put("manufacturer", buildField(Build.MANUFACTURER))
                .put("model", buildField(Build.MODEL))
                .put("android", buildField(Build.VERSION.RELEASE))
                .put("api", Build.VERSION.SDK_INT)
                .put("abi", buildField(Build.SUPPORTED_ABIS.length > 0
                        ? Build.SUPPORTED_ABIS[0] : ""));
    }

    private static String buildField(String value) {
        if (value == null) return "";
        // Removes every character outside the allowed set, trims, then caps the result at 80
        // characters.
        String sanitized = value.replaceAll("[^A-Za-z0-9 ._()+/-]", "").trim();
        return sanitized.substring(0, Math.min(80, sanitized.length()));
    }

    /**
     * Needs API 30 for exit history. While disabled, the marker moves to now so exits from that
     * time are never reported later.
     */
    private static void collectSystemExits() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        if (!diagnosticsEnabled) {
            state.edit().putLong("last_exit", System.currentTimeMillis()).apply();
            return;
        }
        try {
            // Exits before the last install or update, or at or before the saved marker, are
            // skipped.
            long since = Math.max(installedAt, state.getLong("last_exit", 0L));
            ActivityManager activityManager = app.getSystemService(ActivityManager.class);
            if (activityManager == null) return;
            // Reads at most 12 recent exit records for this package.
            List<ApplicationExitInfo> exits = activityManager
                    .getHistoricalProcessExitReasons(null, 0, 12);
            long newest = since;
            for (ApplicationExitInfo exit : exits) {
                long timestamp = exit.getTimestamp();
                if (timestamp <= since) continue;
                int reason = exit.getReason();
                String type = reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "native_crash"
                        : reason == ApplicationExitInfo.REASON_ANR ? "anr" : null;
                // Only native crashes and ANRs produce reports; other exit reasons still advance
                // the marker.
                if (type != null) {
                    JSONObject report = errorReport(type, "process", null,
                            exit.getStatus());
                    // If a write fails, the marker is left unchanged and the remaining exits are
                    // looked at again on the next run.
                    if (!writeDiagnostic(report)) return;
                }
                newest = Math.max(newest, timestamp);
            }
            state.edit().putLong("last_exit", newest).apply();
        } catch (RuntimeException | JSONException ignored) { }
    }

    /**
     * Oldest first by modification time; a missing directory yields an empty array.
     */
    private static File[] queuedFiles() {
        File[] files = queue.listFiles((directory, name) -> name.endsWith(".json"));
        if (files == null) return new File[0];
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        return files;
    }

    /**
     * Synchronized on the class because both the diagnostics worker and a crashing thread call it.
     * isDirectory is checked again after mkdirs in case the directory appeared in between.
     */
    private static synchronized boolean writeDiagnostic(JSONObject report) {
        if (!queue.isDirectory() && !queue.mkdirs() && !queue.isDirectory()) return false;
        File[] existing = queuedFiles();
        for (int index = 0; index <= existing.length - MAX_QUEUE; index++) {
            new AtomicFile(existing[index]).delete();
        }
        AtomicFile file = new AtomicFile(new File(queue, report.optString("id") + ".json"));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(report.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
            return true;
        } catch (IOException | RuntimeException ignored) {
            // failWrite discards the partial file, so no half-written report is queued.
            if (output != null) file.failWrite(output);
            return false;
        }
    }

    /**
     * Sends queued files oldest first, one per request, stopping at the first send failure. Files
     * over 4,096 bytes are dropped unsent, unparseable JSON is deleted, and files without schema 2
     * go to the quality endpoint. After a full pass the deadline is cleared.
     */
    private static void uploadDiagnosticsIfDue() {
        if (!diagnosticsEnabled || SystemClock.elapsedRealtime() < nextDiagnostics) return;
        File[] files = queuedFiles();
        if (files.length == 0) return;
        for (File file : files) {
            if (!diagnosticsEnabled) return;
            AtomicFile atomicFile = new AtomicFile(file);
            JSONObject report;
            try {
                if (file.length() > 4096L) {
                    atomicFile.delete();
                    continue;
                }
                report = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8));
                boolean diagnostic = report.optInt("schema") == 2;
                if (diagnostic) report.getJSONObject("device").put("id", DeviceId.get(app));
                // Checked again after fetching the device id and before any network traffic.
                if (!diagnosticsEnabled) return;
                if (!send(diagnostic ? DIAGNOSTICS_URL : QUALITY_URL, report.toString())) {
                    retryDiagnostics();
                    return;
                }
                atomicFile.delete();
            } catch (JSONException ignored) {
                atomicFile.delete();
            } catch (IOException | RuntimeException ignored) {
                // If the file disappeared in the meantime the loop simply continues; otherwise it
                // backs off.
                if (file.exists()) {
                    retryDiagnostics();
                    return;
                }
            }
        }
        nextDiagnostics = 0L;
    }

    /**
     * Sets the deadline and schedules a run one minute later; until then wake ignores diagnostics.
     */
    private static void retryDiagnostics() {
        nextDiagnostics = SystemClock.elapsedRealtime() + DIAGNOSTICS_RETRY_MS;
        diagnosticsWorker.schedule(InputReports::uploadDiagnosticsIfDue,
                DIAGNOSTICS_RETRY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Increments live by position: 1 for accepted, 0 for accepted first hits, 2 for rewrites, 3 on
     * every call, 5 when nineRank ≥ 0 and 4 when it is 1. For example, counted(true, true, false,
     * 1) adds one to indexes 0, 1, 3, 4 and 5. Only the first call after a flush schedules
     * persistCounters, two seconds later.
     */
    static void counted(boolean accepted, boolean firstHit, boolean rewritten,
            int nineRank) {
        if (app == null) return;
        synchronized (live) {
            if (accepted) live[1]++;
            if (accepted && firstHit) live[0]++;
            if (rewritten) live[2]++;
            live[3]++;
            if (nineRank >= 0) live[5]++;
            if (nineRank == 1) live[4]++;
            if (flushScheduled) return;
            flushScheduled = true;
        }
        qualityWorker.schedule(() -> {
            persistCounters();
            uploadQualityIfDue();
        }, 2L, TimeUnit.SECONDS);
    }

    /**
     * Needs no initialize: it reads the persisted local_ totals directly and adds the unflushed
     * live values under the same lock.
     */
    static long[] localTotals(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("anonymous_reports",
                Context.MODE_PRIVATE);
        synchronized (live) {
            long[] result = new long[COUNTS.length];
            for (int index = 0; index < result.length; index++) {
                result[index] = preferences.getLong("local_" + COUNTS[index], 0L)
                        + live[index];
            }
            return result;
        }
    }

    private static void persistCounters() {
        synchronized (live) {
            // live[3] counts every call, so zero means nothing was counted since the last flush.
            if (live[3] == 0L) return;
            // local_ totals accumulate across builds, while pending_ counts restart when the
            // stored build differs from the running one.
            boolean sameBuild = state.getInt("pending_build", -1) == build;
            SharedPreferences.Editor editor = state.edit().putInt("pending_build", build);
            for (int index = 0; index < COUNTS.length; index++) {
                String key = COUNTS[index];
                editor.putLong("local_" + key,
                        state.getLong("local_" + key, 0L) + live[index]);
                // Pending counts restart when the build changes.
                editor.putLong("pending_" + key,
                        (sameBuild ? state.getLong("pending_" + key, 0L) : 0L)
                                + live[index]);
            }
            editor.apply();
            // live and the flag are cleared under the same lock, so the next counted call
            // schedules a fresh flush.
            java.util.Arrays.fill(live, 0L);
            flushScheduled = false;
        }
    }

    /**
     * An unsent batch is returned unchanged, so a retry resends the same report and id. A new
     * batch is built only if none was built today, the pending counts belong to this build, and at
     * least one commit was counted. Each value is capped at 1,000,000.
     */
    private static String qualityBatch() throws JSONException {
        String existing = state.getString("quality_batch", "");
        if (!existing.isEmpty()) return existing;
        if (state.getInt("quality_day", 0) == UsageStats.today()
                || state.getInt("pending_build", -1) != build
                || state.getLong("pending_commit_count", 0L) == 0L) return "";
        JSONObject report = envelope("quality", 1);
        SharedPreferences.Editor editor = state.edit()
                .putInt("quality_day", UsageStats.today());
        for (String key : COUNTS) {
            report.put(key, Math.min(1_000_000L,
                    state.getLong("pending_" + key, 0L)));
            editor.remove("pending_" + key);
        }
        String serialized = report.toString();
        // commit is synchronous, so the batch, the day mark and the removed pending counts are
        // stored before anything is sent; if it fails, nothing is sent.
        return editor.putString("quality_batch", serialized).commit() ? serialized : "";
    }

    /**
     * An empty batch returns without scheduling. Success removes the stored batch; a false send or
     * any exception falls through to the fifteen-minute retry.
     */
    private static void uploadQualityIfDue() {
        if (SystemClock.elapsedRealtime() < nextQuality) return;
        try {
            String report = qualityBatch();
            if (report.isEmpty()) return;
            if (send(QUALITY_URL, report)) {
                state.edit().remove("quality_batch").apply();
                nextQuality = 0L;
                return;
            }
        } catch (IOException | JSONException | RuntimeException ignored) { }
        nextQuality = SystemClock.elapsedRealtime() + QUALITY_RETRY_MS;
        qualityWorker.schedule(InputReports::uploadQualityIfDue,
                QUALITY_RETRY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Goes through the same send, so the same status rules apply, and an IOException reaches the
     * caller.
     */
    static boolean sendImprovement(String report) throws IOException {
        return send("https://reports.example/api/logs/improvement", report);
    }

    /**
     * Redirects are not followed, so a 3xx response counts as failure. Any status other than 200,
     * 400 or 413 returns false and the caller retries later; connect and read each time out after
     * 5 seconds.
     */
    private static boolean send(String url, String report) throws IOException {
        byte[] body = report.getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "SoldaLia-Reports");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // Rejected or oversized reports count as done so they are not retried.
            return status == HttpURLConnection.HTTP_OK
                    || status == HttpURLConnection.HTTP_BAD_REQUEST
                    || status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE;
        } finally {
            connection.disconnect();
        }
    }
}
