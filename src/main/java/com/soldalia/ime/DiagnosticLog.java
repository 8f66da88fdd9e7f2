/*
 * Keeps an opt-in diagnostic trail for the keyboard, made of one-line records shaped like "wall-ms
 * process=token stage fields ms=N critical=0|1". These records cover timed stages, editor and
 * input-connection calls, errors, frame statistics and the exit reasons of earlier processes.
 * Every record passes through append, which filters it with DiagnosticPolicy, stores it in a
 * bounded deque through retain and queues it in unsaved. A single daemon worker then appends the
 * queued lines to a rotating pair of files. On first use the worker reads those files back into
 * previousEvents, and report joins both deques with environment and logcat text. Shared state is
 * guarded by the class monitor, and the disk paths take ioLock before that monitor.
 */
package com.soldalia.ime;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.FrameMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Everything is static, so there is one log per process, and the private constructor prevents
 * instances. Callers reach it only through the static entry points, and each of those returns
 * early unless collection is on.
 */
public final class DiagnosticLog {
    /**
     * Key of the boolean in the "appearance" preferences that enabledInPrefs reads and
     * setCollectionEnabled writes, so the opt-in survives restarts.
     */
    public static final String PREF_ENABLED = "diagnosticLoggingEnabled";
    // Set only when the user opts in; every capture path checks it.
    private static volatile boolean collectionEnabled;
    // Event time (uptime ms) of the touch a key is dispatching now; 0 when none.
    static volatile long touchTime;

    // At most 6,000 current plus 4,000 previous entries are retained.
    private static final int MAX_EVENTS = 6000, EVENT_BYTES = 3 * 1024 * 1024;
    /**
     * The byte caps are estimates, not encoded sizes: retain charges three bytes per character of
     * each line, whatever its real UTF-8 length.
     */
    private static final int MAX_PREVIOUS_EVENTS = 4000, PREVIOUS_BYTES = 2 * 1024 * 1024;
    /**
     * Once the current file grows past this size, persist moves it to olderFile before writing.
     * ensureDiskLoaded skips any file larger than twice EVENT_BYTES.
     */
    private static final long SEGMENT_BYTES = EVENT_BYTES;

    /**
     * Lines from this process, oldest first, bounded by retain. report prints them under
     * [current_events].
     */
    private static final ArrayDeque<String> events = new ArrayDeque<>();
    /**
     * Lines read back from the files, plus exit records of earlier processes, bounded by the
     * smaller previous limits.
     */
    private static final ArrayDeque<String> previousEvents = new ArrayDeque<>();
    /**
     * Serialises file reading, writing, rotation and deletion. ensureDiskLoaded, persist and clear
     * each take it before the class monitor, so the file work never runs while the monitor alone
     * is held.
     */
    private static final Object ioLock = new Object();
    /**
     * Lines appended since the last successful drain. persist takes the whole list in one step,
     * and append trims it so a stalled writer cannot grow it past MAX_EVENTS.
     */
    private static final ArrayList<String> unsaved = new ArrayList<>();
    /**
     * Handler on the main looper, used only by the stall probe, which measures how long a posted
     * task waits before it runs.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single daemon scheduler. It is null while collection is off, and requestPersist and Span
     * check it so they do nothing then.
     */
    private static volatile ScheduledExecutorService worker;

    private static volatile Context appContext;
    private static volatile File file, olderFile;
    private static SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private static volatile Thread.UncaughtExceptionHandler originalHandler;

    /**
     * Key latency statistics collected only from the "key_total" stage. They are reset by clear
     * and are not persisted.
     */
    private static long total, count, maximum;
    /**
     * Counts of key_total durations in the ranges <8, <16, <32, <100, <500 and >=500 ms, indexed
     * 0..5.
     */
    private static int[] buckets = new int[6];
    private static long eventBytes, previousBytes;
    /**
     * revision rises on every in-memory change. persistedRevision keeps the revision seen at the
     * last successful write, and -1 means nothing has been written yet.
     */
    private static long revision, persistedRevision = -1;
    /**
     * Set once the files have been read, or by clear. After that the files are never read again in
     * this process.
     */
    private static boolean diskLoaded;
    /**
     * Bumped by clear so that an exit collection already running stops adding records from before
     * the clear.
     */
    private static long clearGeneration;
    private static String persistenceStatus = "not_initialized";
    private static volatile boolean active;
    /**
     * Set by editor for each new field. While it is true, content, key, candidates and handwriting
     * replace typed text with placeholders.
     */
    private static volatile boolean secureInput;
    /**
     * Package names that do not fully match this pattern are logged as "unknown".
     */
    private static final Pattern SAFE_HOST = Pattern.compile("[A-Za-z0-9_.]{1,160}");
    /**
     * Backend status text must fully match this pattern, otherwise imeBackend logs
     * "status_unavailable".
     */
    private static final Pattern SAFE_STATUS = Pattern.compile("[a-zA-Z0-9_= .-]{1,180}");
    /**
     * Each character outside this set in a stack-frame name is replaced by an underscore.
     */
    private static final Pattern UNSAFE_SYMBOL = Pattern.compile("[^a-zA-Z0-9_.$<>-]");
    /**
     * The only stage names emoji accepts. They are logged with an "emoji_" prefix.
     */
    private static final Set<String> EMOJI_STAGES = new HashSet<>(Arrays.asList(
            "switch_begin", "switch_flush", "switch_blocked", "switch_render",
            "render_begin", "shell", "items", "pages_begin", "pages_end",
            "predraw", "load_queue", "load_begin", "load_end", "load_apply"));
    /**
     * Holds the marker of the stall probe currently waiting on the main thread. Because at most
     * one marker is set at a time, at most one probe is in flight.
     */
    private static final AtomicReference<Object> pendingPing =
            new AtomicReference<>();
    /**
     * Token written into each line of this process: the wall-clock start time in base 36. It tells
     * these lines apart from lines of earlier runs once they are in the files.
     */
    private static final String process = Long.toString(System.currentTimeMillis(), 36);
    private static String lastVibrationConfig = "unreported";
    private static String lastImeBackend = "unrecorded";
    private static final AtomicBoolean flushQueued = new AtomicBoolean();
    /**
     * Single-element arrays passed to retain as mutable counters of how many non-critical lines
     * each deque holds.
     */
    private static final int[] EVENT_SAMPLES = {0};
    private static final int[] PREVIOUS_SAMPLES = {0};
    /**
     * Last candidate summary logged. An identical summary that follows it is skipped.
     */
    private static String lastCandidates = "";
    /**
     * Caches the last connection wrap saw and the Recording made for it, so repeated wraps of the
     * same connection return one wrapper. The references are weak, so neither object is kept alive
     * here.
     */
    private static WeakReference<InputConnection> wrappedTarget = new WeakReference<>(null);
    private static WeakReference<InputConnection> wrappedConnection = new WeakReference<>(null);
    /**
     * Frame-metrics listener per watched window. Weak keys let a window be collected without an
     * explicit unwatch.
     */
    private static final Map<Window, Object> frameListeners = new WeakHashMap<>();
    /**
     * Accumulators per window name: [0] frames, [1] total µs, [2] max µs, [3] frames over 1.5
     * budgets, [4] frames over 100 ms, [5] dropped reports.
     */
    private static final Map<String, long[]> frameStats = new HashMap<>();
    private static Handler frameHandler;
    /**
     * Lines read from disk must start with digits, a process token and a lowercase stage, and must
     * contain "ms=". Any other line is skipped as foreign or corrupt.
     */
    private static final Pattern EVENT_LINE = Pattern.compile(
            "[0-9]+ process=[a-zA-Z0-9_-]+ [a-z_][^\\r\\n]* ms=[0-9]+.*");

    private DiagnosticLog() {}

    public static boolean isCollecting() {
        return collectionEnabled;
    }

    /**
     * With a null context this falls back to the in-memory flag instead of reading preferences.
     */
    public static boolean enabledInPrefs(Context c) {
        return c == null ? collectionEnabled : c.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getBoolean(PREF_ENABLED, false);
    }

    /**
     * Disabling stops the stall probe and pending flushes, unregisters the settings listener and
     * stores false. It then shuts the worker down, so later flushes and spans do nothing, puts
     * back the previous crash handler, and removes frame listeners and their thread. Lines already
     * in memory stay until clear is called. Enabling stores true and runs initialize.
     */
    public static synchronized void setCollectionEnabled(Context c, boolean enabled) {
        Context use = c == null ? appContext : c.getApplicationContext();
        if (use != null) appContext = use;
        collectionEnabled = enabled;
        if (!enabled) {
            active = false;
            pendingPing.set(null);
            flushQueued.set(false);
            if (use != null && prefsListener != null) {
                use.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                        .unregisterOnSharedPreferenceChangeListener(prefsListener);
                prefsListener = null;
            }
            if (use != null) use.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                    .edit().putBoolean(PREF_ENABLED, false).apply();
            ScheduledExecutorService old = worker;
            worker = null;
            if (old != null) old.shutdownNow();
            if (originalHandler != null) {
                Thread.setDefaultUncaughtExceptionHandler(originalHandler);
                originalHandler = null;
            }
            // Iterates over a copy because unwatchFrames removes entries from frameListeners.
            for (Window window : new ArrayList<>(frameListeners.keySet())) unwatchFrames(window);
            if (frameHandler != null) {
                frameHandler.getLooper().quitSafely();
                frameHandler = null;
            }
        } else {
            if (use != null) use.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                    .edit().putBoolean(PREF_ENABLED, enabled).apply();
            // initialize reads the preference again. apply updates the in-memory preferences at
            // once, so initialize sees true even before the disk write finishes.
            initialize(use);
            log("diagnostics_collection", "enabled=true");
        }
    }

    /**
     * Returns early when the context is null, when collection is off, or when the worker already
     * exists. A repeated call therefore installs no second crash handler, listener or schedule.
     */
    public static synchronized void initialize(Context context) {
        if (context == null) return;
        Context c = context.getApplicationContext();
        appContext = c;
        collectionEnabled = enabledInPrefs(c);
        if (!isCollecting()) return;
        if (worker != null) return;
        file = new File(c.getFilesDir(), "diagnostic-log.txt");
        olderFile = new File(c.getFilesDir(), "diagnostic-log.1.txt");
        // Removes two other files from the files directory each time the worker starts.
        new File(c.getFilesDir(), "diagnostic-performance.txt").delete();
        new File(c.getFilesDir(), "diagnostic-performance.tmp").delete();
        // A daemon thread, so pending diagnostics work never keeps the process alive.
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "soldalia-diagnostics");
            t.setDaemon(true);
            return t;
        });
        // Logged before anything else, so process_start and the build line come first in this
        // process's records.
        event("process_start", 0);
        log("build", "version=2.3.4.1"
                + " code=110"
                + " app=com.soldalia.ime"
                + " api=" + Build.VERSION.SDK_INT + " device="
                + Build.MANUFACTURER + "/" + Build.MODEL);
        // Records each later change to the "appearance" preferences, with the new value clipped to
        // 300 characters. A null key is logged as setting_cleared.
        c.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(prefsListener =
                        (prefs, key) -> {
                            if (!isCollecting()) return;
                            if (key == null) log("setting_cleared", "all");
                            else log("setting_changed",
                                    key + "=" + clip(String.valueOf(prefs.getAll().get(key)), 300));
                        });
        // Remembers the previous default handler, both to chain to it here and so that disabling
        // can restore it.
        Thread.UncaughtExceptionHandler handler = originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
            // When even the fallback event fails, skip persisting and go straight to the handler.
            boolean captured = true;
            try {
                error("uncaught_exception", failure);
            } catch (Throwable loggingFailure) {
                try {
                    event("uncaught_exception_capture_failed", 0);
                } catch (Throwable ignored) {
                    captured = false;
                }
            }
            // Persists synchronously on the crashing thread so the crash record reaches the file
            // before the process ends. This is skipped when even the fallback event could not be
            // recorded.
            if (captured) {
                try {
                    persist();
                } catch (Throwable ignored) {}
            }
            // Without a previous handler the process ends itself, so the crash is not swallowed.
            if (handler != null) handler.uncaughtException(thread, failure);
            else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
        // Snapshot of clearGeneration. A clear that happens before the exit collection finishes
        // makes that collection stop.
        long generation = clearGeneration;
        // The files are loaded before the exit records are added, so previousEvents holds file
        // lines first and exit records after them. The final persist then writes the lines logged
        // at startup.
        worker.execute(() -> {
            ensureDiskLoaded();
            collectPreviousExits(c, generation);
            persist();
        });
        DiagnosticPolicy.refreshAsync(c.getPackageName());
        // Runs a stall probe every second while the keyboard is open. It posts a marker to the
        // main thread, and the wait before the marker runs is the main-queue delay. For example, a
        // task posted at 1000 ms that runs at 1250 ms logs main_thread_stall with ms=250. No new
        // probe is posted while an earlier one is still pending.
        worker.scheduleWithFixedDelay(() -> {
            if (!active) return;
            DiagnosticPolicy.refreshAsync(c.getPackageName());
            long start = SystemClock.uptimeMillis();
            Object marker = new Object();
            if (!pendingPing.compareAndSet(null, marker)) return;
            main.post(() -> {
                if (!pendingPing.compareAndSet(marker, null)) return;
                long delay = SystemClock.uptimeMillis() - start;
                if (active && stalled(delay)) event("main_thread_stall", delay);
            });
        }, 1, 1, TimeUnit.SECONDS);
        // Flushes every five seconds as a backstop for lines, such as stalls and key records, that
        // never call requestPersist.
        worker.scheduleWithFixedDelay(DiagnosticLog::persist, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Clearing pendingPing makes a probe posted before the state change fail its compareAndSet, so
     * it cannot report a stall across an open or close.
     */
    public static void active(boolean state) {
        if (!isCollecting()) return;
        active = state;
        pendingPing.set(null);
        event(state ? "keyboard_open" : "keyboard_closed", 0);
    }

    /**
     * Returns 0 when collection is off. finish treats 0 as "never started" and records nothing.
     */
    public static long start() {
        return isCollecting() ? SystemClock.elapsedRealtimeNanos() : 0;
    }

    /**
     * Duration comes from the elapsedRealtimeNanos difference truncated to ms. Each key_total
     * duration updates the statistics, but a line is written only at 16 ms or more. For example,
     * 120 ms goes into bucket 4 (<500) and is logged with critical=1 because it is at least 100
     * ms.
     */
    public static void finish(String stage, long start) {
        if (!isCollecting() || start == 0 || !validStage(stage)) return;
        long now = SystemClock.elapsedRealtimeNanos();
        long ms = (now - start) / 1_000_000L;
        if (stage.equals("key_total")) synchronized (DiagnosticLog.class) {
            count++;
            total += ms;
            maximum = Math.max(maximum, ms);
            int bucket = ms < 8 ? 0 : ms < 16 ? 1 : ms < 32 ? 2 : ms < 100 ? 3 : ms < 500 ? 4 : 5;
            buckets[bucket]++;
        }
        // Checks the flag again under the lock because collection can be switched off while the
        // statistics are updated.
        if (ms >= 16 && isCollecting() && validStage(stage)) synchronized (DiagnosticLog.class) {
            append(System.currentTimeMillis() + " process=" + process + " " + stage
                    + " ms=" + Math.max(0, ms) + (ms >= 100
                    ? " critical=1" : " critical=0"));
        }
    }

    /**
     * Sends through the editor action first and falls back to a physical Enter when the action is
     * rejected.
     */
    static void send(InputConnection connection, boolean usePhysicalEnter) {
        send(connection, usePhysicalEnter, true);
    }

    /**
     * With physical Enter, the send counts as acknowledged only if both the down and up events are
     * accepted. The fallback call passes usePhysicalEnter=true, so it cannot fall back again and
     * the recursion stops after one level.
     */
    static void send(InputConnection connection, boolean usePhysicalEnter, boolean allowFallback) {
        if (usePhysicalEnter) {
            boolean down = connection.sendKeyEvent(
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            boolean up = connection.sendKeyEvent(
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            event(down && up ? "send_enter_ack" : "send_enter_rejected", 0);
        } else {
            boolean performed = connection.performEditorAction(EditorInfo.IME_ACTION_SEND);
            event(performed ? "send_action_ack" : "send_action_rejected", 0);
            if (!performed && allowFallback) send(connection, true);
        }
    }

    /**
     * Logs the editor fields that decide how a send is dispatched, with the host checked against
     * SAFE_HOST. The line is always critical and is flushed soon.
     */
    static synchronized void actionEditor(EditorInfo info, int action,
                                           boolean forceSend,
                                           boolean physicalEnter) {
        if (!isCollecting()) return;
        String host = info == null || info.packageName == null
                || !SAFE_HOST.matcher(info.packageName).matches()
                ? "unknown" : info.packageName;
        append(System.currentTimeMillis() + " process=" + process
                + " send_editor host=" + host
                + " inputType=" + (info == null ? 0 : info.inputType)
                + " imeOptions=" + (info == null ? 0 : info.imeOptions)
                + " actionId=" + (info == null ? 0 : info.actionId)
                + " selectedAction=" + action
                + " forced=" + forceSend
                + " enter=" + physicalEnter + " critical=1");
        requestPersist();
    }

    /**
     * Touch latencies under 16 ms are dropped, like the short stages in finish, so only noticeable
     * delays take space.
     */
    static void touchLatency(String stage, long milliseconds) {
        if (!isCollecting() || milliseconds < 16 || !validStage(stage)) return;
        synchronized (DiagnosticLog.class) {
            append(System.currentTimeMillis() + " process=" + process
                    + " " + stage + " ms=" + milliseconds + " critical=0");
        }
    }

    /**
     * Audio playback records are ordinary and request no flush, so they are the first to be
     * evicted and reach disk only with the periodic persist.
     */
    static synchronized void audio(String stage, long ms, int stream,
                                    int effect, float gain, int result) {
        if (!isCollecting() || !validStage(stage)) return;
        append(System.currentTimeMillis() + " process=" + process
                + " " + stage + " ms=" + Math.max(0, ms)
                + " stream=" + stream + " effect=" + effect
                + " gain=" + gain + " result=" + result
                + " critical=0");
    }

    /**
     * Keeps the latest configuration in lastVibrationConfig, so report can show it even after this
     * line has been evicted.
     */
    static synchronized void vibrationState(boolean configured, boolean custom,
                                             int strength, int hasVibrator,
                                             int amplitudeControl,
                                             int touchSetting,
                                             int keyboardSetting,
                                             boolean permission) {
        if (!isCollecting()) return;
        lastVibrationConfig = "recorded_at_ms=" + System.currentTimeMillis()
                + " enabled=" + configured
                + " mode=" + (custom ? "custom" : "default")
                + " strength=" + strength
                + " has_vibrator=" + hasVibrator
                + " amplitude_control=" + amplitudeControl
                + " system_touch=" + touchSetting
                + " system_keyboard=" + keyboardSetting
                + " permission=" + permission;
        append(System.currentTimeMillis() + " process=" + process
                + " vibration_state " + lastVibrationConfig + " critical=1");
        requestPersist();
    }

    /**
     * Logs only when the backend state changes. A repeat of the last status returns before append
     * and before revision changes.
     */
    static synchronized void imeBackend(boolean usingRime, boolean ready,
                                         String primaryStatus) {
        if (!isCollecting()) return;
        String status = "using_rime=" + (usingRime ? 1 : 0)
                + " ready=" + (ready ? 1 : 0)
                + " " + (primaryStatus == null || !SAFE_STATUS.matcher(primaryStatus)
                        .matches()
                ? "status_unavailable" : primaryStatus);
        if (status.equals(lastImeBackend)) return;
        lastImeBackend = status;
        append(System.currentTimeMillis() + " process=" + process
                + " ime_backend " + status + " critical=1");
    }

    /**
     * main_thread_stall is the only stage this method writes as ordinary and the only one that
     * requests no flush. The probe can fire every second, and those records stay evictable.
     */
    public static synchronized void event(String stage, long ms) {
        if (!isCollecting()) return;
        if (!validStage(stage)) return;
        append(System.currentTimeMillis() + " process=" + process
                + " " + stage + " ms=" + Math.max(0, ms) +
                (stage.equals("main_thread_stall")
                        ? " critical=0" : " critical=1"));
        if (!stage.equals("main_thread_stall")) requestPersist();
    }

    /**
     * Records the outcome of a delete request with the host checked against SAFE_HOST. Only
     * lengths, positions and counts are logged, never the deleted text.
     */
    public static synchronized void deletion(String target, String method,
                                              long ms, int before, int start, int end, int changed,
                                              int down, int up, boolean secure) {
        if (!isCollecting()) return;
        String host = target == null || !SAFE_HOST.matcher(target).matches()
                ? "unknown" : target;
        append(System.currentTimeMillis() + " process=" + process
                + " delete_detail host=" + host
                + " branch=" + method
                + " ms=" + Math.max(0, ms)
                + " selectedLength=" + before
                + " selectionStart=" + start
                + " selectionEnd=" + end
                + " result=" + changed
                + " delDown=" + down
                + " delUp=" + up
                + " secure=" + secure
                + " critical=1");
        requestPersist();
    }

    /**
     * Logs ms=0 when started is 0. Otherwise it measures from an elapsedRealtimeNanos value, like
     * start.
     */
    public static synchronized void emoji(String stage, long started,
                                           int operation, boolean loaded, int width) {
        if (!isCollecting() || !EMOJI_STAGES.contains(stage)) return;
        long ms = started == 0 ? 0 : (SystemClock.elapsedRealtimeNanos() - started)
                / 1_000_000L;
        append(System.currentTimeMillis() + " process=" + process
                + " emoji_" + stage + " operation=" + operation
                + " ms=" + Math.max(0, ms)
                + " ready=" + loaded
                + " width=" + Math.max(0, width) + " critical=1");
        requestPersist();
    }

    /**
     * Service create and destroy, view attach and detach, and any stage taking 100 ms or more are
     * critical. Other lifecycle lines are ordinary. A flush is requested after the lock is
     * released.
     */
    public static void lifecycle(String stage, int serviceId, long ms, int flags, int width, int height) {
        if (!isCollecting() || !validStage(stage)) return;
        synchronized (DiagnosticLog.class) {
            append(System.currentTimeMillis() + " process=" + process
                    + " " + stage + " service=" + serviceId + " pid=" + android.os.Process.myPid()
                    + " flags=" + flags + " width=" + width + " height=" + height
                    + " ms=" + Math.max(0, ms) + (stage.startsWith("service_create")
                    || stage.startsWith("service_destroy") || stage.equals("view_attached") || stage.equals("view_detached") || ms >= 100 ? " critical=1" : " critical=0"));
        }
        requestPersist();
    }

    /**
     * Coalesces flush requests: while one 200 ms flush is queued, further requests return at once.
     * The flag is cleared before persist runs, so lines appended during a write queue another
     * flush. If the executor refuses the task, the flag is reset so a later request can try again.
     */
    private static void requestPersist() {
        ScheduledExecutorService executor = worker;
        if (executor == null || !flushQueued.compareAndSet(false, true)) return;
        try {
            executor.schedule(() -> {
                flushQueued.set(false);
                persist();
            }, 200, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            flushQueued.set(false);
        }
    }

    /**
     * Returns the shared no-op Span while collection is off, so callers can use try-with-resources
     * without checking the flag.
     */
    public static Span span(String stage, int serviceId) {
        return isCollecting() ? new Span(stage, serviceId) : Span.NOOP;
    }

    /**
     * InputReports.exception is called before the collection check, so it sees every error. The
     * log line names the stage plus the kind of the root cause, followed by the exception graph
     * explored breadth first and capped at 65,536 characters.
     */
    public static void error(String stage, Throwable failure) {
        InputReports.exception(stage, failure);
        if (!isCollecting() || !validStage(stage) || failure == null) return;
        Throwable root = failure;
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Follows causes to the deepest one, stopping at a cycle. For example, with A caused by B
        // and B caused by A, it moves from A to B and then stops because A was seen, so the root
        // is B.
        while (root.getCause() != null && seen.add(root) && !seen.contains(root.getCause())) {
            root = root.getCause();
        }
        String kind = root instanceof OutOfMemoryError ? "oom"
                : root instanceof IOException ? "io"
                : root instanceof LinkageError ? "native" : "runtime";
        StringBuilder detail = new StringBuilder();
        ArrayDeque<Throwable> pending = new ArrayDeque<>();
        ArrayDeque<String> sources = new ArrayDeque<>();
        pending.add(failure);
        sources.add("root");
        // The identity set is reused for the traversal, where a second visit prints "cycle=" with
        // its relation instead of the same frames again.
        seen.clear();
        int exceptionIndex = 0;
        while (!pending.isEmpty() && detail.length() < 65536) {
            Throwable current = pending.removeFirst();
            String relation = sources.removeFirst();
            if (!seen.add(current)) {
                detail.append(" cycle=").append(relation);
                continue;
            }
            detail.append(" exception[").append(exceptionIndex++).append("]=")
                    .append(current.getClass().getName())
                    .append(" relation=").append(relation);
            StackTraceElement[] frames = current.getStackTrace();
            for (StackTraceElement frame : frames) {
                detail.append(" frame=").append(symbol(frame.getClassName())).append('.')
                        .append(symbol(frame.getMethodName())).append('(')
                        .append(symbol(frame.getFileName())).append(':')
                        .append(frame.getLineNumber()).append(')');
                // Stops adding frames mid-exception once the cap is reached. The outer loop then
                // ends, and the truncation marker is added below.
                if (detail.length() >= 65_536) break;
            }
            if (current.getCause() != null) {
                pending.add(current.getCause());
                sources.add("cause_of_" + (exceptionIndex - 1));
            }
            for (Throwable suppressed : current.getSuppressed()) {
                pending.add(suppressed);
                sources.add("suppressed_by_" + (exceptionIndex - 1));
            }
        }
        // Marks the detail as truncated when it hit the cap or when causes or suppressed
        // exceptions were left unvisited.
        if (detail.length() >= 65_536 || !pending.isEmpty()) {
            detail.setLength(Math.min(detail.length(), 65_536));
            detail.append(" stack_truncated=storage_limit");
        }
        synchronized (DiagnosticLog.class) {
            append(System.currentTimeMillis() + " process=" + process
                    + " " + stage + "_" + kind + " ms=0 critical=1" + detail);
        }
        requestPersist();
    }

    /**
     * Keeps only the part after the last '/' or '\' and replaces unsafe characters. For example,
     * "src/Foo Bar.java" becomes "Foo_Bar.java". A null name becomes "UnknownSource".
     */
    private static String symbol(String value) {
        if (value == null) return "UnknownSource";
        int lastSeparator = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        return UNSAFE_SYMBOL.matcher(value.substring(lastSeparator + 1)).replaceAll("_");
    }

    /**
     * A stage must have 1 to 40 characters, each a lowercase ASCII letter or an underscore. For
     * example, "key_total" passes while "stage2" and "Key" fail, and callers then log nothing.
     */
    private static boolean validStage(String stage) {
        if (stage == null) return false;
        int length = stage.length();
        if (length == 0 || length > 40) return false;
        for (int i = 0; i < length; i++) {
            char c = stage.charAt(i);
            if ((c < 'a' || c > 'z') && c != '_') return false;
        }
        return true;
    }

    /**
     * Only lines ending exactly in " critical=0" are ordinary. Any other ending, including "
     * truncated=1" added by append, counts as critical and is kept longer.
     */
    private static boolean critical(String line) {
        return !line.endsWith(" critical=0");
    }

    // Caller must hold DiagnosticLog.class.
    private static void append(String line) {
        // DiagnosticPolicy can veto any line before it touches the deque, unsaved or revision.
        if (!DiagnosticPolicy.allowsLine(line)) return;
        if (line.length() > 70000) {
            line = line.substring(0, 70000) + " truncated=1";
        }
        eventBytes = retain(events, EVENT_SAMPLES, eventBytes, line,
                MAX_EVENTS, EVENT_BYTES);
        unsaved.add(line);
        // If persist falls behind, only the newest MAX_EVENTS unsaved lines are kept for the file.
        if (unsaved.size() > MAX_EVENTS) unsaved.subList(0, unsaved.size() - MAX_EVENTS).clear();
        revision++;
    }

    // Caller must hold DiagnosticLog.class. Ordinary entries evict first.
    private static long retain(ArrayDeque<String> target,
                                int[] ordinarySamples,
                                long bytes, String line,
                                int maxEntries, int maxBytes) {
        // A line whose estimate alone exceeds the cap is not added to the deque. Otherwise the
        // oldest ordinary line is evicted until the count and byte limits fit, and critical lines
        // go only when no ordinary one remains. For example, a full deque of 6,000 lines holding
        // 10 ordinary ones loses the oldest ordinary line, leaving 9 ordinary before the new line
        // is added.
        long lineBytes = line.length() * 3;
        if (lineBytes > maxBytes) return bytes;
        bytes += lineBytes;
        while (target.size() >= maxEntries || bytes > maxBytes) {
            String oldest = null;
            if (ordinarySamples[0] > 0) {
                Iterator<String> iterator = target.iterator();
                while (iterator.hasNext()) {
                    String candidate = iterator.next();
                    if (critical(candidate)) continue;
                    oldest = candidate;
                    iterator.remove();
                    ordinarySamples[0]--;
                    break;
                }
                // A scan that finds no ordinary line means the counter had drifted, so it is reset
                // before oldest-first eviction.
                if (oldest == null) ordinarySamples[0] = 0;
            }
            if (oldest == null) {
                oldest = target.pollFirst();
                // An empty deque with bytes still over the cap ends the loop instead of spinning.
                if (oldest == null) break;
                if (!critical(oldest)) {
                    ordinarySamples[0] = Math.max(0, ordinarySamples[0] - 1);
                }
            }
            bytes -= oldest.length() * 3L;
        }
        target.addLast(line);
        if (!critical(line)) ordinarySamples[0]++;
        return bytes;
    }

    /**
     * Backslashes are escaped first, so the later \n and \r escapes stay unambiguous. A long value
     * is cut and tagged with its full escaped length. For example, clip("abcdef", 4) returns
     * "abcd…(6)".
     */
    static String clip(String value, int max) {
        if (value == null) return "null";
        String safe = value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
        return safe.length() > max ? safe.substring(0, max) + "…(" + safe.length() + ")"
                : safe;
    }

    /**
     * Free-form details are clipped to 4,000 characters. Each log line is critical and requests a
     * flush.
     */
    public static void log(String stage, String detail) {
        if (!isCollecting() || !validStage(stage)) return;
        synchronized (DiagnosticLog.class) {
            append(System.currentTimeMillis() + " process=" + process
                    + " " + stage + " " + clip(detail, 4000) + " ms=0 critical=1");
        }
        requestPersist();
    }

    /**
     * In secure fields only the text length is logged and the ink is hidden. Otherwise the
     * recognized text and the normalized ink are logged, clipped by log.
     */
    static void handwriting(String label, List<float[]> strokes, String text) {
        if (!isCollecting()) return;
        if (secureInput) {
            log(label, content(text) + " ink=<hidden>");
            return;
        }
        log(label, text + " ink=" + ink(strokes));
    }

    /**
     * Logs the ink bounding box in pad coordinates together with the normalized ink. Strokes are
     * flat x,y arrays, and an odd trailing value is ignored. Spaces in the label become
     * underscores because the label sits inside the detail field.
     */
    static void handwritingSample(String label, List<float[]> strokes,
                                   int width, int height) {
        if (!isCollecting() || strokes.isEmpty()) return;
        float minimumX = Float.MAX_VALUE;
        float maximumX = -Float.MAX_VALUE;
        float minimumY = Float.MAX_VALUE;
        float maximumY = -Float.MAX_VALUE;
        for (float[] stroke : strokes) {
            for (int index = 0; index + 1 < stroke.length; index += 2) {
                minimumX = Math.min(minimumX, stroke[index]);
                maximumX = Math.max(maximumX, stroke[index]);
                minimumY = Math.min(minimumY, stroke[index + 1]);
                maximumY = Math.max(maximumY, stroke[index + 1]);
            }
        }
        log("handwriting_sample", "label=" + label.replace(' ', '_')
                + " pad=" + width + "x" + height
                + " box=" + Math.round(minimumX) + "," + Math.round(minimumY)
                + "," + Math.round(maximumX) + "," + Math.round(maximumY)
                + " ink=" + ink(strokes));
    }

    // Scales ink to 0..999 on the longer axis and drops points closer than 20 units.
    private static String ink(List<float[]> strokes) {
        float minimumX = Float.MAX_VALUE;
        float maximumX = -Float.MAX_VALUE;
        float minimumY = Float.MAX_VALUE;
        float maximumY = -Float.MAX_VALUE;
        for (float[] stroke : strokes) {
            for (int index = 0; index + 1 < stroke.length; index += 2) {
                minimumX = Math.min(minimumX, stroke[index]);
                maximumX = Math.max(maximumX, stroke[index]);
                minimumY = Math.min(minimumY, stroke[index + 1]);
                maximumY = Math.max(maximumY, stroke[index + 1]);
            }
        }
        // A floor of 1 avoids division by zero when all points coincide. For example, a box 500
        // wide and 250 high gives scale 500, so the point (250,125) becomes (500,250).
        float scale = Math.max(1f, Math.max(maximumX - minimumX, maximumY - minimumY));
        StringBuilder builder = new StringBuilder();
        for (float[] stroke : strokes) {
            if (builder.length() > 0) builder.append(';');
            int points = stroke.length / 2;
            // Starting from -1000 keeps the first point, because its distance is always at least
            // 20. The same value tells the loop not to write a space before that point.
            int lastX = -1000;
            int lastY = -1000;
            for (int point = 0; point < points; point++) {
                int x = Math.round((stroke[point * 2] - minimumX) / scale * 999f);
                int y = Math.round((stroke[point * 2 + 1] - minimumY) / scale * 999f);
                // Uses Manhattan distance in scaled units, and the last point of each stroke is
                // always kept so the stroke ends where it really ended.
                if (point != points - 1 && Math.abs(x - lastX) + Math.abs(y - lastY) < 20) continue;
                if (lastX > -1000) builder.append(' ');
                builder.append(x).append(',').append(y);
                lastX = x;
                lastY = y;
            }
        }
        return builder.toString();
    }

    /**
     * Quotes and clips text to 400 characters. In secure fields only its length is shown.
     */
    static String content(CharSequence value) {
        if (value == null) return "null";
        if (secureInput) return "<hidden len=" + value.length() + ">";
        return "\"" + clip(value.toString(), 400) + "\"";
    }

    /**
     * Sets secureInput from this field's flags before any later key or candidate record, and
     * treats noLearning fields as secure as well.
     */
    static void editor(EditorInfo info, boolean secure, boolean noLearning,
                      boolean restarting) {
        if (!isCollecting()) return;
        secureInput = secure || noLearning;
        String host = info == null || info.packageName == null
                || !SAFE_HOST.matcher(info.packageName).matches()
                ? "unknown" : info.packageName;
        log("editor_start", "host=" + host + " restarting=" + restarting
                + " inputType=0x" + Integer.toHexString(info == null ? 0 : info.inputType)
                + " imeOptions=0x" + Integer.toHexString(info == null ? 0 : info.imeOptions)
                + " fieldId=" + (info == null ? 0 : info.fieldId)
                + " selection=" + (info == null ? -1 : info.initialSelStart)
                + "," + (info == null ? -1 : info.initialSelEnd)
                + " secure=" + secure + " noLearning=" + noLearning);
    }

    /**
     * Key records are ordinary and request no flush. A single-character description is shown as
     * "*" in secure fields, while longer descriptions are clipped to 40 characters.
     */
    static void key(String description, String mode, CharSequence composing, long started) {
        if (!isCollecting()) return;
        long ms = started == 0 ? 0 : (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000L;
        String eventText = description != null && description.length() == 1
                && secureInput ? "*" : clip(description, 40);
        synchronized (DiagnosticLog.class) {
            append(System.currentTimeMillis() + " process=" + process
                    + " key value=" + eventText
                    + " mode=" + mode
                    + " composing=" + content(composing)
                    + " ms=" + Math.max(0, ms) + " critical=0");
        }
    }

    /**
     * Summarizes the first eight candidates, with "~" after each corrected one. The duplicate
     * check and update are done under the lock, so two threads cannot both log the same summary.
     */
    static void candidates(CharSequence composing, List<PinyinEngine.Candidate> candidates) {
        if (!isCollecting() || candidates == null) return;
        StringBuilder candidateSummary = new StringBuilder();
        for (int index = 0; index < Math.min(8, candidates.size()); index++) {
            PinyinEngine.Candidate candidate = candidates.get(index);
            if (index > 0) candidateSummary.append(" | ");
            candidateSummary.append(secureInput ? "<hidden>" : clip(candidate.text, 40));
            if (candidate.corrected) candidateSummary.append("~");
        }
        String summary = "composing=" + content(composing)
                + " count=" + candidates.size() + " top=[" + candidateSummary + "]";
        synchronized (DiagnosticLog.class) {
            if (summary.equals(lastCandidates)) return;
            lastCandidates = summary;
            append(System.currentTimeMillis() + " process=" + process
                    + " candidates " + summary + " ms=0 critical=0");
        }
    }

    /**
     * Returns the input unchanged when collection is off, when it is null or when it is already a
     * Recording, so wrapping is never nested. Only the most recent connection is cached.
     */
    static synchronized InputConnection wrap(InputConnection connection) {
        if (!isCollecting() || connection == null || connection instanceof Recording) return connection;
        if (wrappedTarget.get() == connection) {
            InputConnection cached = wrappedConnection.get();
            if (cached != null) return cached;
        }
        Recording wrapped = new Recording(connection);
        wrappedTarget = new WeakReference<>(connection);
        wrappedConnection = new WeakReference<>(wrapped);
        return wrapped;
    }

    /**
     * Gives back the connection that a Recording delegates to. Any other connection is returned as
     * is.
     */
    static InputConnection unwrap(InputConnection connection) {
        return connection instanceof Recording ? ((Recording) connection).target : connection;
    }

    /**
     * Each override times the delegated call, records it through connection once the call returns,
     * and returns the delegate's result unchanged.
     */
    static final class Recording extends InputConnectionWrapper {
        final InputConnection target;

        Recording(InputConnection target) {
            super(target, false);
            this.target = target;
        }

        @Override public boolean commitText(CharSequence text, int cursor) {
            long start = SystemClock.elapsedRealtimeNanos();
            boolean result = super.commitText(text, cursor);
            connection("commit", "text=" + content(text) + " cursor=" + cursor, result, start);
            return result;
        }

        @Override public boolean setComposingText(CharSequence text, int cursor) {
            long start = SystemClock.elapsedRealtimeNanos();
            boolean result = super.setComposingText(text, cursor);
            connection("composing", "text=" + content(text) + " cursor=" + cursor, result, start);
            return result;
        }

        @Override public boolean finishComposingText() {
            long start = SystemClock.elapsedRealtimeNanos();
            boolean result = super.finishComposingText();
            connection("finish_composing", "", result, start);
            return result;
        }

        @Override public boolean setComposingRegion(int start, int end) {
            long started = SystemClock.elapsedRealtimeNanos();
            boolean result = super.setComposingRegion(start, end);
            connection("composing_region", "start=" + start + " end=" + end, result, started);
            return result;
        }

        @Override public boolean deleteSurroundingText(int before, int after) {
            long start = SystemClock.elapsedRealtimeNanos();
            boolean result = super.deleteSurroundingText(before, after);
            connection("delete", "before=" + before + " after=" + after, result, start);
            return result;
        }

        @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
            long start = SystemClock.elapsedRealtimeNanos();
            boolean result = super.deleteSurroundingTextInCodePoints(before, after);
            connection("delete_code_points", "before=" + before + " after=" + after, result, start);
            return result;
        }

        @Override public boolean sendKeyEvent(KeyEvent event) {
            long start = SystemClock.elapsedRealtimeNanos();
            boolean result = super.sendKeyEvent(event);
            connection("key_event", "action=" + event.getAction()
                    + " code=" + KeyEvent.keyCodeToString(event.getKeyCode()), result, start);
            return result;
        }

        @Override public boolean performEditorAction(int action) {
            long start = SystemClock.elapsedRealtimeNanos();
            boolean result = super.performEditorAction(action);
            connection("editor_action", "action=" + action, result, start);
            return result;
        }

        @Override public boolean setSelection(int start, int end) {
            long started = SystemClock.elapsedRealtimeNanos();
            boolean result = super.setSelection(start, end);
            connection("selection", "start=" + start + " end=" + end, result, started);
            return result;
        }

        @Override public boolean performContextMenuAction(int id) {
            long start = SystemClock.elapsedRealtimeNanos();
            boolean result = super.performContextMenuAction(id);
            connection("context_menu", "id=" + id, result, start);
            return result;
        }
    }

    /**
     * Latency is truncated to whole ms. A call is ordinary only if it succeeded within 100 ms, so
     * failures and slow calls are critical and survive eviction. No flush is requested.
     */
    private static void connection(String method, String detail, boolean result, long started) {
        long latency = (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000L;
        synchronized (DiagnosticLog.class) {
            append(System.currentTimeMillis() + " process=" + process
                    + " ic_" + method + " " + detail + " ok=" + result
                    + " ms=" + Math.max(0, latency)
                    + (result && latency < 100
                            ? " critical=0" : " critical=1"));
        }
    }

    /**
     * Frame reports for every watched window go to one shared background thread. The frame budget
     * comes from the display refresh rate, at least 30 Hz, or 60 Hz when no display is known. For
     * example, at 120 Hz the budget is 8,333 µs, and a frame counts as janky above 12,499 µs.
     */
    static synchronized void watchFrames(Window window, String name) {
        if (!isCollecting() || window == null || frameListeners.containsKey(window)) return;
        try {
            if (frameHandler == null) {
                HandlerThread thread = new HandlerThread("soldalia-frames");
                thread.start();
                frameHandler = new Handler(thread.getLooper());
            }
            Display display = DisplayRefresh.display(window);
            float expectedFrame = display == null ? 60f : Math.max(30f, display.getRefreshRate());
            Window.OnFrameMetricsAvailableListener listener = (target, metrics, dropped) -> {
                // TOTAL_DURATION is in nanoseconds, so this stores microseconds.
                long total = metrics.getMetric(FrameMetrics.TOTAL_DURATION) / 1_000L;
                long budget = Math.round(1_000_000f / expectedFrame);
                synchronized (DiagnosticLog.class) {
                    // Windows watched under the same name share one accumulator.
                    long[] stats = frameStats.computeIfAbsent(name, ignored -> new long[6]);
                    stats[0]++;
                    stats[1] += total;
                    stats[2] = Math.max(stats[2], total);
                    if (total > budget * 3 / 2) stats[3]++;
                    if (total > 100_000) stats[4]++;
                    stats[5] += dropped;
                }
            };
            window.addOnFrameMetricsAvailableListener(listener, frameHandler);
            frameListeners.put(window, listener);
            log("frames_watch", name + " " + DisplayRefresh.describe(window));
        } catch (RuntimeException e) {
            log("frames_unavailable", name + " " + e.getClass().getSimpleName());
        }
    }

    /**
     * Does nothing for a window that is not being watched. A failure to remove the listener is
     * ignored because the map entry is already gone.
     */
    static synchronized void unwatchFrames(Window window) {
        Object listener = window == null ? null : frameListeners.remove(window);
        if (listener == null) return;
        try {
            window.removeOnFrameMetricsAvailableListener(
                    (Window.OnFrameMetricsAvailableListener) listener);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Removes the accumulator so that each frames line covers only the frames since the previous
     * flush. For example, 50 frames totaling 600,000 µs give avg_ms=12.0.
     */
    static void flushFrames(String name, String state) {
        if (!isCollecting()) return;
        long[] stats;
        synchronized (DiagnosticLog.class) {
            stats = frameStats.remove(name);
        }
        if (stats == null || stats[0] == 0) return;
        log("frames", name + " page=" + state
                + " frames=" + stats[0]
                + " avg_ms=" + String.format(Locale.ROOT, "%.1f",
                        stats[1] / 1_000.0 / stats[0])
                + " max_ms=" + stats[2] / 1_000
                + " janky=" + stats[3]
                + " over100ms=" + stats[4]
                + " dropped_reports=" + stats[5]);
    }

    /**
     * Reads the files first, and gathers environment and logcat output before taking the lock,
     * since these call system services or start a process. The text is then built under the lock
     * so the deques and counters are consistent with each other.
     */
    public static String report() {
        if (!isCollecting()) return "Diagnostics disabled\n";
        ensureDiskLoaded();
        String environment = environment();
        String logcat = logcat();
        synchronized (DiagnosticLog.class) {
            Runtime runtime = Runtime.getRuntime();
            StringBuilder builder = new StringBuilder();
            builder.append("Glass Keys diagnostic\n");
            builder.append("application_id=").append("com.soldalia.ime")
                    .append(" emoji_revision=1").append('\n');
            builder.append("ime_backend ").append(lastImeBackend).append('\n');
            builder.append("version=").append("2.3.4.1")
                    .append(" audio_revision=4 haptic_revision=3 feedback_on=down hand_swipe_revision=138"
                            + " visibility_revision=1 max_key_streams=1 candidate_coalesce_ms=8"
                            + " candidate_ui_revision=1 candidate_view_page=12 audio_worker=1"
                            + " max_audio_wait_ms=40")
                    .append('\n');
            builder.append("android_api=").append(Build.VERSION.SDK_INT)
                    .append(" manufacturer=").append(Build.MANUFACTURER)
                    .append(" model=").append(Build.MODEL)
                    .append(" os_release=").append(Build.VERSION.RELEASE)
                    .append(" version_code=").append(110).append('\n');
            builder.append("process=").append(process).append(" statistics=current_process\n");
            builder.append(DiagnosticPolicy.summary()).append('\n');
            builder.append("report_time_ms=").append(System.currentTimeMillis())
                    .append(" log_revision=").append(revision)
                    .append(" persisted_revision=").append(persistedRevision)
                    .append(" disk_loaded=").append(diskLoaded)
                    .append(" persistence=").append(persistenceStatus).append('\n');
            builder.append("heap_used_mb=").append((runtime.totalMemory() - runtime.freeMemory()) / 1048576).append('\n');
            builder.append("heap_limit_mb=").append(runtime.maxMemory() / 1048576).append('\n');
            builder.append("native_heap_mb=").append(Debug.getNativeHeapAllocatedSize() / 1048576).append('\n');
            builder.append("keys=").append(count).append(" mean_ms=").append(count == 0 ? 0 : total / count)
                    .append(" max_ms=").append(maximum).append('\n');
            builder.append("latency_buckets=<8,<16,<32,<100,<500,>=500ms ")
                    .append(Arrays.toString(buckets)).append('\n');
            builder.append("vibration_last_config ").append(lastVibrationConfig)
                    .append('\n');
            builder.append("[environment]\n").append(environment);
            builder.append("[previous_events]\n");
            for (String line : previousEvents) builder.append(line).append('\n');
            builder.append("[current_events]\n");
            for (String line : events) builder.append(line).append('\n');
            builder.append("[logcat_own_process]\n").append(logcat);
            return builder.toString();
        }
    }

    /**
     * Any RuntimeException ends the section early. The text gathered so far is kept and followed
     * by the exception class name.
     */
    private static String environment() {
        Context c = appContext;
        if (c == null) return "context=unavailable\n";
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("appearance ").append(SettingsPalette.describe(c)).append('\n');
            DisplayManager displays = c.getSystemService(DisplayManager.class);
            Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                StringBuilder modes = new StringBuilder();
                for (Display.Mode mode : display.getSupportedModes()) {
                    modes.append(mode.getModeId()).append(':')
                            .append(mode.getPhysicalWidth()).append('x')
                            .append(mode.getPhysicalHeight()).append('@')
                            .append(Math.round(mode.getRefreshRate()))
                            .append(' ');
                }
                builder.append("display refresh_hz=").append(Math.round(display.getRefreshRate()))
                        .append(" mode=").append(display.getMode().getModeId())
                        .append(" modes=").append(modes.toString().trim()).append('\n');
            }
            DisplayMetrics metrics = c.getResources().getDisplayMetrics();
            builder.append("metrics density=").append(metrics.density)
                    .append(" font_scale=").append(c.getResources().getConfiguration().fontScale)
                    .append(" size=").append(metrics.widthPixels).append('x').append(metrics.heightPixels)
                    .append(" locale=").append(c.getResources().getConfiguration().getLocales().toLanguageTags())
                    .append('\n');
            PowerManager power = c.getSystemService(PowerManager.class);
            builder.append("power saver=").append(power != null && power.isPowerSaveMode())
                    .append(" animator_scale=").append(Settings.Global.getFloat(c.getContentResolver(),
                            Settings.Global.ANIMATOR_DURATION_SCALE, 1f)).append('\n');
            ActivityManager activity = c.getSystemService(ActivityManager.class);
            if (activity != null) {
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                activity.getMemoryInfo(memory);
                builder.append("memory avail_mb=").append(memory.availMem / 1048576)
                        .append(" total_mb=").append(memory.totalMem / 1048576)
                        .append(" low=").append(memory.lowMemory)
                        .append(" class_mb=").append(activity.getMemoryClass()).append('\n');
            }
            builder.append("default_ime ").append(clip(Settings.Secure.getString(
                    c.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD), 200)).append('\n');
            builder.append("[settings]\n");
            for (Map.Entry<String, ?> entry : new TreeMap<>(
                    c.getSharedPreferences("appearance", Context.MODE_PRIVATE).getAll()).entrySet()) {
                builder.append(entry.getKey()).append('=')
                        .append(clip(String.valueOf(entry.getValue()), 300)).append('\n');
            }
        } catch (RuntimeException e) {
            builder.append("environment_error=").append(e.getClass().getSimpleName()).append('\n');
        }
        return builder.toString();
    }

    /**
     * Captures at most 4,000 lines from this process's pid only, and stops reading once about 1.5
     * MiB has been gathered. The child process is destroyed in every case.
     */
    private static String logcat() {
        Process process = null;
        try {
            // Bounded tail of this process's own logcat output.
            process = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
                    "-t", "4000", "--pid", String.valueOf(android.os.Process.myPid()))
                    .redirectErrorStream(true).start();
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (builder.length() > 1572864) {
                        builder.append("logcat_truncated=1\n");
                        break;
                    }
                    builder.append(line).append('\n');
                }
            }
            return builder.toString();
        } catch (Exception e) {
            return "logcat_unavailable=" + e.getClass().getSimpleName() + "\n";
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * The check is repeated under ioLock so that concurrent callers read the files only once.
     * Lines are read oldest file first, and only the last 4,000 matching lines are kept.
     * diskLoaded is set even after a read failure, so a failed load is not retried.
     */
    private static void ensureDiskLoaded() {
        if (!isCollecting() || file == null) return;
        synchronized (ioLock) {
            synchronized (DiagnosticLog.class) {
                if (diskLoaded) return;
            }
            ArrayDeque<String> ordered = new ArrayDeque<>(Math.min(MAX_PREVIOUS_EVENTS, 512));
            String status = "loaded";
            for (File source : new File[]{olderFile, file}) {
                if (source == null) continue;
                try {
                    if (!source.isFile() || source.length() > EVENT_BYTES * 2L) continue;
                    try (BufferedReader reader = Files.newBufferedReader(
                            source.toPath(), StandardCharsets.UTF_8)) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (!EVENT_LINE.matcher(line).matches()) continue;
                            if (ordered.size() >= MAX_PREVIOUS_EVENTS) ordered.pollFirst();
                            ordered.addLast(line);
                        }
                    }
                } catch (Exception ignored) {
                    status = "read_failed";
                }
            }
            synchronized (DiagnosticLog.class) {
                for (String line : ordered) {
                    // Replays the file lines through retain, so the previous deque follows the
                    // same byte and critical rules as the current one.
                    previousBytes = retain(previousEvents, PREVIOUS_SAMPLES,
                            previousBytes, line,
                            MAX_PREVIOUS_EVENTS, PREVIOUS_BYTES);
                }
                diskLoaded = true;
                persistenceStatus = status;
                revision++;
            }
        }
    }

    /**
     * Needs API 30 or later and reads up to eight recent exit records. Native stack traces are
     * read only on API 31 or later, and for at most three native crashes. clearGeneration is
     * checked before and after each trace read, so a clear that happens in between discards the
     * record.
     */
    private static void collectPreviousExits(Context context, long generation) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ActivityManager activity = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activity == null) return;
            int nativeTraces = 0;
            for (ApplicationExitInfo exit : activity.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 8)) {
                synchronized (DiagnosticLog.class) {
                    if (generation != clearGeneration) return;
                }
                List<String> frames = Collections.emptyList();
                String nativeStatus = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    if (nativeTraces++ < 3) {
                        try (InputStream trace = exit.getTraceInputStream()) {
                            if (trace != null) frames = NativeCrashTrace.frames(trace);
                            nativeStatus = " native_stack=" + (frames.isEmpty()
                                    ? "unavailable" : "available");
                        } catch (IOException | RuntimeException ignored) {
                            nativeStatus = " native_stack=unreadable";
                        }
                    }
                }
                synchronized (DiagnosticLog.class) {
                    if (generation != clearGeneration) return;
                    // Uses the exit's own timestamp and process=previous, so these records sort
                    // with older runs and pass EVENT_LINE when read back.
                    String header = exit.getTimestamp() + " process=previous ";
                    previousBytes = retain(previousEvents, PREVIOUS_SAMPLES, previousBytes,
                            header + "previous_exit_reason_" + exit.getReason()
                            + "_status_" + exit.getStatus()
                            + " pid=" + exit.getPid()
                            + " importance=" + exit.getImportance()
                            + " pss_kb=" + exit.getPss()
                            + " rss_kb=" + exit.getRss()
                            + " description=" + clip(exit.getDescription(), 300)
                            + nativeStatus
                            + " ms=0 critical=1",
                            MAX_PREVIOUS_EVENTS, PREVIOUS_BYTES);
                    for (String frame : frames) {
                        previousBytes = retain(previousEvents, PREVIOUS_SAMPLES, previousBytes,
                                header + "previous_native_frame pid=" + exit.getPid()
                                + frame + " ms=0 critical=1",
                                MAX_PREVIOUS_EVENTS, PREVIOUS_BYTES);
                    }
                    revision++;
                }
            }
        } catch (Exception e) {
            event("previous_exit_unavailable", 0);
        }
    }

    /**
     * Takes the whole unsaved batch under the monitor and writes it while holding only ioLock, so
     * logging can continue during the write. An oversized file is rotated first. If the rename
     * fails, the current file is deleted instead. The write appends and syncs to the device, and a
     * failure changes only persistenceStatus.
     */
    private static void persist() {
        if (!isCollecting() || file == null) return;
        synchronized (ioLock) {
            // The files are loaded before this write, so lines from this process are not read back
            // later as previous events.
            ensureDiskLoaded();
            List<String> batch;
            long generation;
            synchronized (DiagnosticLog.class) {
                if (unsaved.isEmpty()) return;
                batch = new ArrayList<>(unsaved);
                unsaved.clear();
                generation = revision;
            }
            try {
                if (file.isFile() && file.length() > SEGMENT_BYTES) {
                    if (olderFile.exists()) olderFile.delete();
                    if (!file.renameTo(olderFile)) file.delete();
                }
                StringBuilder builder = new StringBuilder();
                for (String line : batch) builder.append(line).append('\n');
                try (FileOutputStream stream = new FileOutputStream(file, true)) {
                    stream.write(builder.toString().getBytes(StandardCharsets.UTF_8));
                    stream.getFD().sync();
                }
                synchronized (DiagnosticLog.class) {
                    persistedRevision = generation;
                    persistenceStatus = "written";
                }
            } catch (Exception e) {
                synchronized (DiagnosticLog.class) {
                    persistenceStatus = "write_failed";
                }
            }
        }
    }

    /**
     * Empties memory, counters and both files. Setting diskLoaded stops the deleted files from
     * being reloaded, and bumping clearGeneration stops an exit collection that is still running.
     */
    public static void clear() {
        synchronized (ioLock) {
            synchronized (DiagnosticLog.class) {
                events.clear();
                previousEvents.clear();
                unsaved.clear();
                previousBytes = eventBytes = 0;
                PREVIOUS_SAMPLES[0] = EVENT_SAMPLES[0] = 0;
                total = count = maximum = 0;
                buckets = new int[6];
                if (file != null) file.delete();
                if (olderFile != null) olderFile.delete();
                diskLoaded = true;
                clearGeneration++;
                revision++;
            }
        }
        if (isCollecting()) requestPersist();
    }

    /**
     * The stall probe reports a main-thread delay of 100 ms or more.
     */
    static boolean stalled(long ms) {
        return ms >= 100;
    }

    /**
     * Measures one stage with uptimeMillis. It logs "_begin" when created, "_pending" if it is
     * still open after two seconds, and "_end" with the elapsed ms when closed. The NOOP span
     * starts out completed, so closing it logs nothing.
     */
    public static final class Span implements AutoCloseable {
        private static final Span NOOP = new Span();
        private final String stage;
        private final int serviceId;
        private final long started;
        private final AtomicBoolean completed;
        private ScheduledFuture<?> timeout;

        private Span() {
            stage = "";
            serviceId = 0;
            started = 0;
            completed = new AtomicBoolean(true);
        }

        private Span(String stage, int serviceId) {
            this.stage = stage;
            this.serviceId = serviceId;
            started = SystemClock.uptimeMillis();
            completed = new AtomicBoolean();
            // lifecycle checks the flag itself, so "_begin" is logged even though the timer below
            // needs a live worker.
            lifecycle(stage + "_begin", serviceId, 0, 0, 0, 0);
            ScheduledExecutorService current = worker;
            if (isCollecting() && current != null) {
                try {
                    timeout = current.schedule(() -> {
                        if (!completed.get()) lifecycle(stage + "_pending", serviceId,
                                SystemClock.uptimeMillis() - started, 0, 0, 0);
                    }, 2, TimeUnit.SECONDS);
                } catch (RuntimeException ignored) {}
            }
        }

        @Override
        public void close() {
            // Only the first close logs "_end". Once completed is set, the pending timer also logs
            // nothing.
            if (!completed.compareAndSet(false, true)) return;
            ScheduledFuture<?> scheduled = timeout;
            // Cancels without interrupting, so a timer task that is already running simply sees
            // completed set.
            if (scheduled != null) scheduled.cancel(false);
            lifecycle(stage + "_end", serviceId, SystemClock.uptimeMillis() - started, 0, 0, 0);
        }
    }
}
