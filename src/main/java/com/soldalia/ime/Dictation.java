/*
 * Provides offline speech dictation for the keyboard. It downloads a three-part transducer model
 * as gzip files into app storage and reports download state and progress to listeners on the main
 * thread. It loads a sherpa-onnx OfflineRecognizer lazily. Each Session runs a microphone thread
 * that feeds a bounded queue and a decode thread whose Segmenter uses chunk energy to decide when
 * speech starts, when to preview and when to commit text. The recognizer's lifetime is shared
 * static state guarded by the class monitor: it is prewarmed when memory allows, kept alive for a
 * memory-scaled delay, and its release is deferred while any session is counted active.
 */
package com.soldalia.ime;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.LongConsumer;

final class Dictation {
    /**
     * Adds nothing to the downloader's part type; bytes is the exact unpacked size that modelReady
     * checks, and packed is the gzip size used for progress.
     */
    static final class Part extends ChunkedModelDownloader.Part {
        Part(String name, long bytes, String sha256, long packed) {
            super(name, bytes, sha256, packed);
        }
    }

    /**
     * IDLE until ensureModel runs, DOWNLOADING while the worker thread runs, READY after download
     * or when state() finds all files, FAILED after any download exception; deleteModel returns to
     * IDLE.
     */
    enum State { IDLE, DOWNLOADING, READY, FAILED }

    static final String PREF_ENABLED = "dictation";
    /**
     * Base for every part URL; fetch appends the part name and ".gz".
     */
    static final String MODEL_BASE = "https://downloads.example/models/xasr-zh-en-punct-20260603/";
    static final int SAMPLE_RATE = 16000;
    /**
     * Order matters: recognizer() wires index 0 as encoder, 1 as decoder and 2 as joiner, and the
     * byte totals below sum exactly these three.
     */
    static final Part[] PARTS = {
            new Part("encoder.int8.onnx", 161015713L, "7f6aa62056efd8af9da13e0faa81cd3f284d2fb2e3b63de56fd2dfd3450910dc", 119948777L),
            new Part("decoder.onnx", 11309084L, "72f47405d3c1033bebccbef82f90071e7b4ba3e71b9c986f2b74244b25723aed", 10497157L),
            new Part("joiner.int8.onnx", 2581422L, "aedb7fa697b2ab43f20499826fff7c997eea7d67db77be97769aeeeb726e63b3", 2031983L),
    };
    /**
     * Sum of unpacked sizes, 174906219 bytes, which modelMegabytes rounds to 175.
     */
    static final long MODEL_BYTES = PARTS[0].bytes + PARTS[1].bytes + PARTS[2].bytes;
    /**
     * Sum of gzip sizes, 132477917 bytes; the denominator for percent() and the download megabyte
     * figure.
     */
    static final long DOWNLOAD_BYTES = PARTS[0].packed + PARTS[1].packed + PARTS[2].packed;
    static final long SPLIT_BYTES = 8000000L;
    static final int SEGMENTS = 4;
    static final int ATTEMPTS = 6;
    /**
     * These three are non-final statics passed to ChunkedModelDownloader.fetchSegments on every
     * fetch, so a changed value applies to the next download.
     */
    static int connectTimeout = 15000;
    static int readTimeout = 30000;
    static long retryDelayMs = 2000L;
    /**
     * Recognizer keep-alive after use: 5 minutes, 2 minutes or 30 seconds, chosen by
     * keepAliveDelayMs from free memory.
     */
    static final long KEEP_ALIVE_HIGH_MEM_MS = 300000L;
    static final long KEEP_ALIVE_MID_MEM_MS = 120000L;
    static final long KEEP_ALIVE_LOW_MEM_MS = 30000L;
    /**
     * 800 MiB and 400 MiB of available memory separate the high, middle and low keep-alive tiers.
     */
    private static final long HIGH_MEM_AVAIL_BYTES = 838860800L;
    private static final long MID_MEM_AVAIL_BYTES = 419430400L;
    /**
     * Prewarm waits 600 ms, then needs 5 GiB total and 900 MiB free; use within the last 30
     * minutes lowers this to 450 MiB free with no total requirement.
     */
    private static final long PREWARM_DELAY_MS = 600L;
    private static final long PREWARM_MIN_TOTAL_BYTES = 5368709120L;
    private static final long PREWARM_MIN_AVAIL_BYTES = 943718400L;
    private static final long PREWARM_RECENT_USE_MS = 1800000L;
    private static final long PREWARM_RECENT_AVAIL_BYTES = 471859200L;
    /**
     * Removed from the dictation directory (not the model subdirectory) each time a download
     * starts.
     */
    private static final String[] LEGACY = {
            "model.int8.onnx", "model.onnx.gz.part", "model.tmp", "tokens.txt",
    };
    /**
     * All listener callbacks, session callbacks, the delayed RELEASE and the delayed prewarm run
     * on the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners be added or removed while a posted notification is iterating.
     */
    private static final CopyOnWriteArrayList<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Written by the download thread and read from the UI, hence volatile.
     */
    private static volatile State state = State.IDLE;
    private static volatile String error = "";
    private static volatile long received;
    /**
     * Only touched inside synchronized notifyListeners.
     */
    private static long lastNotify;
    /**
     * These three are read and written only in synchronized static methods, so the class monitor
     * guards them.
     */
    private static int activeSessions;
    private static boolean releasePending;
    private static OfflineRecognizer recognizer;
    /**
     * Zero means the thread count is not computed yet; cachedBigCores stays -1 when no fast/slow
     * core split was found and is only logged.
     */
    private static volatile int cachedThreads;
    private static volatile int cachedBigCores = -1;
    /**
     * Volatile mirror of recognizer != null, so isLoaded and prewarmAsync can check it without
     * taking the class lock.
     */
    private static volatile boolean recognizerLoaded;
    /**
     * prewarming is true while a prewarm thread runs; lastUsedUptimeMs is set at session start and
     * end and read by canPrewarm; pendingPrewarm holds the not-yet-run delayed prewarm.
     */
    private static volatile boolean prewarming;
    private static volatile long lastUsedUptimeMs;
    private static Runnable pendingPrewarm;
    // Only arm64 devices are supported.
    static boolean supported() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equals(abi)) return true;
        }
        return false;
    }
    /**
     * Needs both the preference, default off, and the feature flag for the same key.
     */
    static boolean enabled(SharedPreferences prefs) { return prefs.getBoolean(PREF_ENABLED, false) && FeatureFlags.available(prefs, PREF_ENABLED); }
    /**
     * True only when dictation is enabled and bound to at least one entry point: the space-hold
     * action, either bottomAction variant or the bottom centre action.
     */
    static boolean hasEnabledShortcut(SharedPreferences prefs) {
        return enabled(prefs) && (FunctionKeyActions.isDictation(FunctionKeyActions.value(prefs, "space.hold"))
                || PREF_ENABLED.equals(KeyboardProfiles.bottomAction(prefs, true))
                || PREF_ENABLED.equals(KeyboardProfiles.bottomCenterAction(prefs))
                || PREF_ENABLED.equals(KeyboardProfiles.bottomAction(prefs, false)));
    }

    /**
     * Layout is filesDir/dictation/<model subdirectory>/<part name>, always resolved through the
     * application context.
     */
    private static File directory(Context context) { return new File(context.getApplicationContext().getFilesDir(), "dictation"); }
    private static File modelDirectory(Context context) { return new File(directory(context), "xasr-zh-en-punct-20260603"); }
    private static File file(Context context, Part part) { return new File(modelDirectory(context), part.name); }

    /**
     * Ready only when every part's file length equals its exact unpacked size; a missing file
     * reports length 0 and a partially unpacked file is short, so both fail.
     */
    static boolean modelReady(Context context) {
        for (Part part : PARTS) {if (file(context, part).length() != part.bytes) return false; }
        return true;
    }

    /**
     * Promotes to READY when the files are complete and no download is running; otherwise returns
     * the stored state unchanged.
     */
    static State state(Context context) {
        if (state != State.DOWNLOADING && modelReady(context)) state = State.READY;
        return state;
    }
    static String error() { return error; }
    /**
     * For example received 66238958 gives 66238958 * 100 / 132477917 = 50; the product fits in a
     * long and the result is capped at 100.
     */
    static int percent() { return (int) Math.min(100L, received * 100L / DOWNLOAD_BYTES); }
    /**
     * For example 132477917 / 1e6 = 132.48 rounds to 132.
     */
    static int downloadMegabytes() { return (int) Math.round(DOWNLOAD_BYTES / 1_000_000.0); }
    static int modelMegabytes() { return (int) Math.round(MODEL_BYTES / 1_000_000.0); }
    static void addListener(Runnable listener) { LISTENERS.addIfAbsent(listener); }
    static void removeListener(Runnable listener) { LISTENERS.remove(listener); }

    /**
     * Non-forced calls post at most once per 250 ms and skipped ones are dropped, so callers end
     * with a forced call to deliver the final state; forced calls always post and restart the
     * window.
     */
    private static synchronized void notifyListeners(boolean force) {
        long now = SystemClock.uptimeMillis();
        if (!force && now - lastNotify < 250L) return;
        lastNotify = now;
        MAIN.post(() -> { for (Runnable l : LISTENERS) l.run(); });
    }

    /**
     * Synchronized so two callers cannot both start a worker; state(app) may promote to READY
     * first, and received starts from bytes already on disk so progress resumes instead of
     * restarting at zero.
     */
    static synchronized void ensureModel(Context context) {
        Context app = context.getApplicationContext();
        if (state == State.DOWNLOADING || state(app) == State.READY) return;
        state = State.DOWNLOADING;
        error = ""; received = downloaded(app); notifyListeners(true);
        Thread t = new Thread(() -> download(app), "SoldaLiaDictationModel");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Counts a finished part at its full packed size and an unfinished one by its partial segment
     * bytes capped at packed, so the total stays comparable with DOWNLOAD_BYTES.
     */
    private static long downloaded(Context context) {
        long total = 0;
        for (Part part : PARTS) total += file(context, part).length() == part.bytes
                ? part.packed : Math.min(part.packed, partial(modelDirectory(context), part));
        return total;
    }

    /**
     * These four delegates expose the downloader's segment helpers with this class's Part type.
     */
    static int segments(Part part) { return ChunkedModelDownloader.segments(part); }

    static long segmentStart(Part part, int index) { return ChunkedModelDownloader.segmentStart(part, index); }

    static File segment(File directory, Part part, int index) { return ChunkedModelDownloader.segment(directory, part, index); }

    static long partial(File directory, Part part) { return ChunkedModelDownloader.partial(directory, part); }

    /**
     * Silently does nothing while a download or any session is running. Cancelling prewarm and the
     * pending RELEASE first keeps either from reloading or touching the recognizer; with no active
     * session releaseRecognizer closes it at once, before the files are deleted.
     */
    static synchronized void deleteModel(Context context) {
        if (state == State.DOWNLOADING || activeSessions > 0) return;
        cancelPrewarm();
        MAIN.removeCallbacks(RELEASE);
        releaseRecognizer();
        ChunkedModelDownloader.deleteTree(directory(context));
        state = State.IDLE;
        received = 0;
        error = "";
        notifyListeners(true);
    }

    static void deleteModelAsync(Context context) {
        deleteModelAsync(context, null);
    }

    /**
     * Runs the file deletion off the caller's thread; after is posted to the main thread even when
     * deleteModel declined to delete.
     */
    static void deleteModelAsync(Context context, Runnable after) {
        Context app = context.getApplicationContext();
        Thread t = new Thread(() -> {
            deleteModel(app);
            if (after != null) MAIN.post(after);
        }, "SoldaLiaDictationDelete");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Runs on the worker thread started by ensureModel; begin records bytes already present so the
     * logged throughput counts only this run's transfer.
     */
    private static void download(Context context) {
        File dir = modelDirectory(context);
        long start = SystemClock.uptimeMillis();
        long begin = downloaded(context);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建模型目录");
            for (String name : LEGACY) new File(directory(context), name).delete();
            // Complete parts are skipped, so a retry after FAILED only fetches what is missing.
            for (Part part : PARTS) {if (file(context, part).length() != part.bytes) fetch(context, part); }
            state = State.READY;
            error = "";
            // Clamped to 1 ms to avoid division by zero; bytes * 8 / ms is kilobits per second,
            // e.g. 132477917 bytes in 60000 ms logs 17663.
            long elapsedMs = Math.max(1, SystemClock.uptimeMillis() - start);
            DiagnosticLog.log("dictation_download", "done ms=" + elapsedMs
                    + " kbps=" + (DOWNLOAD_BYTES - begin) * 8 / elapsedMs);
        } catch (Exception e) {
            DiagnosticLog.log("dictation_download", "failed received=" + received
                    + " error=" + e);
            String message = e.getMessage();
            // Only I/O messages starting in the CJK range are shown as they are; others get the generic text.
            error = e instanceof IOException && message != null && !message.isEmpty()
                    && message.codePointAt(0) > 0x2e80 ? message : "网络连接失败，请稍后重试";
            // FAILED does not block ensureModel, so the user can start the download again.
            state = State.FAILED;
        }
        // Forced so listeners always see the final READY or FAILED state.
        notifyListeners(true);
    }

    /**
     * base is every other part's contribution to the download total, so adding the progress value
     * for this part keeps received cumulative, e.g. base 12529140 and 1000 bytes gives 12530140.
     * Unpacking then writes the final file whose exact length modelReady checks.
     */
    private static void fetch(Context context, Part part) throws Exception {
        File directory = modelDirectory(context);
        ChunkedModelDownloader.adoptLegacy(directory, part);
        long base = downloaded(context) - Math.min(part.packed, partial(directory, part));
        String url = MODEL_BASE + part.name + ".gz";
        fetchSegments(url, directory, part, current -> {
            received = base + current;
            notifyListeners(false);
        });
        unpack(directory, part, file(context, part));
    }

    /**
     * Passes the current timeout and retry values plus the log tag used for download diagnostics.
     */
    static void fetchSegments(String url, File directory, Part part, LongConsumer progress) throws Exception {
        ChunkedModelDownloader.fetchSegments(url, directory, part, connectTimeout, readTimeout,
                retryDelayMs, "dictation_download", progress);
    }

    static void unpack(File directory, Part part, File target) throws Exception {
        ChunkedModelDownloader.unpack(directory, part, target);
    }

    /** A recognizer is currently loaded. */
    static boolean isLoaded() { return recognizerLoaded; }

    /**
     * record() holds this lock for the whole capture, including releasing the AudioRecord, so a
     * second session's microphone thread blocks until the first has let go.
     */
    private static final Object MIC_LOCK = new Object();

    /**
     * Energy-based endpointing for one decode thread: each feed updates the noise floor, detects
     * speech start and end, asks for previews and commits segments to the sink; it has no locking.
     */
    static final class Segmenter {
        /**
         * 1600 samples is 100 ms at 16 kHz; the session reads at most this many per chunk.
         */
        static final int CHUNK = 1600;
        /**
         * Up to 400 ms of audio before speech onset is kept and prepended to the segment.
         */
        private static final int PREROLL_CHUNKS = 4;
        /**
         * A segment ends after 800 ms of silence, or 1500 ms when less than 1800 ms of it came
         * before the silence; 20 s forces a cut regardless.
         */
        static final int END_SILENCE_MS = 800;
        static final int SHORT_END_SILENCE_MS = 1500;
        static final int MAX_SEGMENT_MS = 20000;
        static final int SHORT_SEGMENT_MS = 1800;
        /**
         * Energy is measured in 20 ms windows (320 samples) to tell steady noise from varying
         * sound within a chunk.
         */
        private static final int LEVEL_WINDOW = 320;
        /**
         * 6400 samples (400 ms) is the smallest amount of new audio between previews.
         */
        private static final int MIN_PREVIEW = 6400;
        static final int TAIL_KEEP_MS = 500;
        /**
         * 500 ms * 16000 / 1000 = 8000 samples kept after the last voiced chunk when decoding.
         */
        static final int TAIL_KEEP_SAMPLES = TAIL_KEEP_MS * SAMPLE_RATE / 1000;
        /**
         * After 10 s without speech, feed returns false so the session stops listening.
         */
        static final int IDLE_STOP_MS = 10000;
        /**
         * Levels are RMS on the [-1, 1) sample scale.
         */
        private static final float MIN_NOISE_RMS = 0.00025F;
        static final float WEAK_CONTINUE_RMS = 0.0012F;
        private static final float WEAK_START_RMS = 0.0016F;

        /**
         * Receives the shared growing buffer, the count of valid samples to decode and the mean
         * RMS of the segment's voiced chunks.
         */
        interface Decoder { String decode(float[] samples, int length, float rms); }
        /**
         * The default overloads forward the richer calls to the basic ones, so a sink may
         * implement either.
         */
        interface Sink {
            void segment(String text, int pauseMs);
            default void segment(String text, int pauseMs, boolean endedBySilence) { segment(text, pauseMs); }
            default void partial(String text, int audioMs) { partial(text); }
            void partial(String text);
            void status(boolean speaking);
            default void level(float normalized) {}
            default void quiet(int silenceMs) {}
        }

        private final Decoder decoder;
        private final Sink sink;
        /**
         * Starts at 4 s of audio and grows in append; samples beyond length are stale.
         */
        private float[] segment = new float[64000];
        /**
         * Holds references to the caller's chunk arrays, not copies.
         */
        private final float[][] preroll = new float[PREROLL_CHUNKS][];
        /**
         * length counts valid samples; silenceMs is unvoiced time since the last voiced chunk;
         * lastPreview is the length at the last preview and previewGap the new samples required
         * before another.
         */
        private int length;
        private int silenceMs;
        private int lastPreview;
        private int previewGap = MIN_PREVIEW;
        private boolean speaking;
        private int prerollCount;
        /**
         * pauseMs is the silence after the last committed segment (-1 before any); quietMs counts
         * consecutive unvoiced idle time; idleMs counts time since speaking stopped; segmentPause
         * is the pause reported with the current segment.
         */
        private int pauseMs = -1;
        private int quietMs;
        private int idleMs;
        private int segmentPause = -1;
        /**
         * said turns true after the first non-empty segment; voicedRun is a 3-bit history of
         * voiced flags; noise stays -1 until the first chunk seeds it.
         */
        private boolean said;
        private int voicedRun;
        private float noise = -1f;
        /**
         * These track the voiced extent and length the last preview covered, so a final decode can
         * reuse that preview text.
         */
        private int lastVoicedLength;
        private int lastPreviewVoicedLength = -1;
        private int lastPreviewDecodedLength;
        private String lastPreviewText;
        /**
         * These counters and sums feed diagnostics and the voiced-RMS estimate passed to the
         * decoder.
         */
        private int startedSegments, reusedFinals, chunks;
        private long detectedSamples;
        private double segmentVoicedEnergy;
        private int segmentVoicedSamples;
        private boolean previews = true;

        Segmenter(Decoder decoder, Sink sink) {
            this.decoder = decoder;
            this.sink = sink;
        }

        void previews(boolean enabled) { previews = enabled; }

        /** Endpoint checks that reused their preview instead of decoding a tail again. */
        int reusedFinalCount() { return reusedFinals; }

        /** Lowest level that extends current speech into endpoint silence. */
        float minimumContinuationRms() {
            // For example noise 0.002 gives max(0.00256, 0.0012) = 0.00256; the session also uses
            // this value as its quiet-stop level for the record thread.
            return Math.max(Math.max(noise, MIN_NOISE_RMS)
                    * 1.28f, WEAK_CONTINUE_RMS);
        }

        /** Feeds one chunk; returns false once idle listening has timed out. */
        boolean feed(float[] chunk) {
            // An empty chunk is ignored and counts no time.
            if (chunk.length == 0) return true;
            // windowEnergy / count below is a mean square, not an RMS; a trailing short window
            // only enters min and max when it is the only window, e.g. a 1600-sample chunk gives
            // five full windows.
            double sum = 0, minWindow = Double.POSITIVE_INFINITY, maxWindow = 0;
            for (int offset = 0; offset < chunk.length; offset += LEVEL_WINDOW) {
                int end = Math.min(offset + LEVEL_WINDOW, chunk.length);
                double windowEnergy = 0;
                for (int i = offset; i < end; i++) {
                    float v = chunk[i];
                    windowEnergy += v * v;
                }
                sum += windowEnergy;
                if (end - offset == LEVEL_WINDOW || offset == 0) {
                    double windowRms = windowEnergy / (end - offset);
                    minWindow = Math.min(minWindow, windowRms);
                    maxWindow = Math.max(maxWindow, windowRms);
                }
            }
            // RMS over the whole chunk, used for every threshold below.
            float rms = (float) Math.sqrt(sum / chunk.length);
            chunks++;
            // The first chunk seeds the floor from its quietest window rather than its mean.
            if (noise < 0) noise = (float) Math.sqrt(minWindow);
            float noiseRms = Math.max(noise, MIN_NOISE_RMS);
            // The ratio compares mean squares, so 2.25 means the loudest window's RMS is over 1.5
            // times the quietest's.
            boolean tonal = maxWindow > minWindow * 2.25;
            // Hysteresis: starting needs 2.5 times the floor and at least 0.004, continuing only
            // 1.55 times and 0.0024; with noise 0.001 these are 0.004 and 0.0024.
            float threshold = Math.max(
                    speaking ? noiseRms * 1.55f
                            : noiseRms * 2.5f,
                    speaking ? 0.0024f : 0.004f);
            // Varying chunks count as speech at a lower level: the continuation floor while
            // speaking, otherwise max(1.8 times the floor, 0.0016).
            boolean weakSpeech = tonal && rms > (speaking
                    ? minimumContinuationRms() : Math.max(
                            noiseRms * 1.8f, WEAK_START_RMS));
            boolean voiced = rms > threshold || weakSpeech;
            // Keep ambient floor separate from speech onset; melodic noise must not become floor.
            if (!voiced || !tonal) {
                // A falling level replaces the floor outright during the first three chunks and is
                // then smoothed 60/40; a rising level may lift it by at most 2% per chunk, e.g.
                // floor 0.001 and rms 0.003 gives 0.00102.
                if (rms < noise) noise = chunks <= 3
                        ? rms : noise * 0.6f + 0.4f * rms;
                else noise = Math.min(rms, noiseRms * 1.02f);
            }
            if (voiced) detectedSamples += chunk.length;
            // Maps 0 to 30 dB above the floor onto 0 to 1, e.g. rms ten times the floor is 20 dB
            // and gives 0.667; unvoiced chunks report 0.
            sink.level(voiced ? Math.max(0, Math.min(1,
                    (float) (Math.log10(rms / noiseRms) * 20) / 30f)) : 0);
            // Integer duration, 100 ms for a full chunk; short chunks truncate, e.g. 100 samples
            // give 6 ms.
            int ms = chunk.length * 1000 / SAMPLE_RATE;
            if (!speaking) {
                // Keeps the last three voiced flags; speech starts when this chunk is voiced and
                // at least two of the three are, e.g. voiced, unvoiced, voiced (101).
                voicedRun = ((voicedRun << 1) | (voiced ? 1 : 0))
                        & 7;
                boolean speechStarted = voiced && Integer.bitCount(voicedRun)
                        >= 2;
                // Resets per-segment state; the voiced energy is seeded from this chunk only, so
                // preroll audio lengthens the segment but does not affect the decode RMS.
                if (speechStarted) {
                    speaking = true;
                    silenceMs = 0;
                    lastPreview = 0;
                    length = 0;
                    previewGap = MIN_PREVIEW;
                    startedSegments++;
                    segmentVoicedEnergy = sum;
                    segmentVoicedSamples = chunk.length;
                    lastPreviewVoicedLength = -1;
                    lastPreviewDecodedLength = 0;
                    lastPreviewText = null;
                    // Pause before this segment: the pause carried so far plus the idle time since.
                    segmentPause = said ? pauseMs + idleMs : -1;
                    for (int i = 0; i < prerollCount; i++) append(preroll[i]);
                    append(chunk);
                    lastVoicedLength = length;
                    prerollCount = 0;
                    sink.status(true);
                    return true;
                }
                // When full, the oldest preroll chunk is shifted out so only the latest four
                // remain.
                if (prerollCount == PREROLL_CHUNKS) {
                    System.arraycopy(preroll, 1, preroll, 0, PREROLL_CHUNKS - 1);
                    prerollCount--;
                }
                preroll[prerollCount++] = chunk;
                idleMs += ms;
                quietMs = voiced ? 0 : quietMs + ms;
                // Quiet time is reported only after something was said, and only when this chunk
                // and the two before it were unvoiced.
                if (!voiced && voicedRun == 0 && said && pauseMs >= 0) sink.quiet(quietMs);
                // idleMs resets only in resetSpeaking, so 100 idle chunks of 100 ms end listening.
                return idleMs < IDLE_STOP_MS;
            }
            // While speaking, silent chunks are kept too, so silenceMs matches trailing audio in
            // the buffer.
            append(chunk);
            if (voiced) {
                silenceMs = 0;
                lastVoicedLength = length;
                segmentVoicedEnergy += sum;
                segmentVoicedSamples += chunk.length;
            } else silenceMs += ms;
            // For example 1200 ms of audio with 400 ms trailing silence leaves 800 ms, below 1800,
            // so 1500 ms of silence are needed to end it.
            int currentMs = (int) ((long) length * 1000 / SAMPLE_RATE);
            boolean shortUtterance = currentMs - silenceMs < SHORT_SEGMENT_MS;
            int endSilenceMs = shortUtterance ? SHORT_END_SILENCE_MS : END_SILENCE_MS;
            // The length cut fires at 20 s * 16000 = 320000 samples.
            boolean finalizeSegment = silenceMs >= endSilenceMs || length >= MAX_SEGMENT_MS * SAMPLE_RATE / 1000;
            if (!finalizeSegment) {
                if (previews) {
                    // Previews decode the trimmed audio. During speech they wait for new voiced
                    // audio and previewGap new samples. During silence they wait for 500 ms of it,
                    // then fire once as the 500 ms mark is crossed (if decoding is fast enough
                    // that previewGap is at most one second and 200 ms are new) or on the usual
                    // gap.
                    int previewLength = trimmedLength();
                    boolean voicedAdvanced = lastVoicedLength > lastPreviewVoicedLength;
                    boolean trimmedAdvanced = previewLength > lastPreviewDecodedLength;
                    boolean decodeTrim = silenceMs >= TAIL_KEEP_MS
                            && silenceMs - ms < TAIL_KEEP_MS && previewGap
                            <= SAMPLE_RATE && length - lastPreview >= 3200;
                    boolean decodeDue = voiced ? voicedAdvanced && previewLength > lastPreviewDecodedLength
                            && length - lastPreview >= previewGap
                            : silenceMs >= TAIL_KEEP_MS && trimmedAdvanced && (decodeTrim
                            || length - lastPreview >= previewGap);
                    if (!decodeDue) return true;
                    // previewGap becomes 1.5 times the decode time in samples, at least 6400; e.g.
                    // a 500 ms decode gives 500 * 16000 / 1000 * 3 / 2 = 12000 samples.
                    lastPreview = length;
                    long start = System.nanoTime();
                    String text = decodeSegment(previewLength);
                    lastPreviewVoicedLength = lastVoicedLength;
                    lastPreviewDecodedLength = previewLength;
                    lastPreviewText = text;
                    sink.partial(text, (int) ((long) previewLength * 1000 / SAMPLE_RATE));
                    previewGap = (int) Math.max(MIN_PREVIEW, (System.nanoTime() - start) / 1_000_000
                            * SAMPLE_RATE / 1000 * 3
                            / 2);
                }
                return true;
            }
            // The segment ended by silence or length: decode and commit it.
            String finalText = decodeFinal();
            // The third argument is true when silence ended the segment and false when the 20 s
            // cap cut it.
            sink.segment(finalText, segmentPause, silenceMs >= endSilenceMs);
            sink.status(false);
            // After a non-empty segment its trailing silence becomes the pause carried to the next
            // segment.
            if (!finalText.isEmpty()) {
                said = true;
                pauseMs = silenceMs;
            } else if (said) {
                // An empty segment adds its length to the pause carried from before it.
                pauseMs = segmentPause >= 0 ? segmentPause + (int) ((long) length * 1000 / SAMPLE_RATE)
                        : silenceMs;
            } else pauseMs = silenceMs;
            // Quiet reporting continues from the trailing silence already heard.
            quietMs = silenceMs;
            resetSpeaking();
            return true;
        }

        /**
         * Flushes a segment still open when input ends, without waiting for an endpoint.
         */
        void finish() {
            if (speaking && length > 0) sink.segment(decodeFinal(), segmentPause);
            resetSpeaking();
        }

        /**
         * Drops silence beyond 500 ms after the last voiced chunk, e.g. length 40000 with last
         * voiced at 24000 decodes 32000 samples.
         */
        private int trimmedLength() {
            if (lastVoicedLength <= 0) return length;
            return Math.min(length, lastVoicedLength + TAIL_KEEP_SAMPLES);
        }

        private String decodeFinal() {
            int finalLength = trimmedLength();
            // The preview must also have seen the same last voiced chunk, so no newer speech is
            // missed.
            if (lastPreviewText != null && lastPreviewVoicedLength == lastVoicedLength
                    // Reuse the preview only if it already covered the final audio.
                    && lastPreviewDecodedLength >= finalLength) {
                reusedFinals++;
                return lastPreviewText;
            }
            return decodeSegment(finalLength);
        }

        /**
         * Only voiced chunks contribute to this RMS; speech start sets a non-zero sample count, so
         * the division is defined.
         */
        private String decodeSegment(int measuredLength) {
            float rms = (float) Math.sqrt(segmentVoicedEnergy / segmentVoicedSamples);
            return decoder.decode(segment, measuredLength, rms);
        }

        /**
         * The noise floor, said, pauseMs, quietMs and counters survive, so pauses and the floor
         * carry across segments.
         */
        private void resetSpeaking() {
            speaking = false;
            length = 0;
            voicedRun = 0;
            idleMs = 0;
            lastVoicedLength = 0;
            lastPreviewVoicedLength = -1;
            lastPreviewDecodedLength = 0;
            lastPreviewText = null;
        }

        /**
         * Grows to double the capacity, or to the exact need if that is larger, then copies the
         * chunk in.
         */
        private void append(float[] chunk) {
            if (length + chunk.length > segment.length) segment = Arrays.copyOf(segment,
                    Math.max(segment.length * 2, length + chunk.length));
            System.arraycopy(chunk, 0, segment, length, chunk.length);
            length += chunk.length;
        }
    }

    /**
     * Mirrors Segmenter.Sink with onEnd and model-loading callbacks added; a Session delivers
     * every call on the main thread.
     */
    interface Listener {
        void onSegment(String text, int pauseMs);
        default void onSegment(String text, int pauseMs, boolean endedBySilence) {
            onSegment(text, pauseMs);
        }
        default void onPartial(String text, int audioMs) { onPartial(text); }
        void onPartial(String text);
        void onStatus(boolean speaking);
        default void onModelLoading(boolean loading) {}
        void onEnd(String error);
        void onLevel(float normalized);
    }

    /**
     * A microphone thread feeds a bounded queue and a decode thread drains it through a Segmenter;
     * both threads stop on the END sentinel, running or cancelled.
     */
    static final class Session {
        /**
         * 120 chunks of up to 100 ms cap the backlog at about 12 s of audio.
         */
        private static final int MAX_AUDIO_CHUNKS = 120;
        private static final long STOP_TAIL_MS = 320L;
        private final Context context;
        private final Listener listener;
        /**
         * Compared by identity, so the queue can carry it alongside real chunks; zero-length reads
         * are never enqueued.
         */
        private static final float[] END = new float[0];
        private final LinkedBlockingQueue<float[]> audio = new LinkedBlockingQueue<>(
                MAX_AUDIO_CHUNKS);
        private volatile boolean running = true;
        private volatile boolean cancelled;
        private volatile String error;
        private volatile AudioRecord activeRecord;
        /**
         * Read only after running turns false; it stays 0 unless stop() set it, so the record loop
         * then exits at its next check.
         */
        private volatile long tailUntil;
        /**
         * Starts at the continuation floor's minimum and is updated by the decode thread after
         * each chunk.
         */
        private volatile float quietStopRms = 0.0012f;

        Session(Context context, Listener listener) {
            this.context = context.getApplicationContext();
            this.listener = listener;
        }

        /**
         * A pending prewarm is dropped because the session loads the recognizer itself; the
         * recorder gets higher priority than the decoder.
         */
        void start() {
            cancelPrewarm();
            lastUsedUptimeMs = SystemClock.uptimeMillis();
            Thread record = new Thread(this::record, "SoldaLiaDictationMic");
            record.setPriority(Thread.MAX_PRIORITY - 1);
            record.start();
            Thread decode = new Thread(this::recognize, "SoldaLiaDictation");
            decode.setPriority(Thread.NORM_PRIORITY + 1);
            decode.start();
        }

        void stop() {
            // Keep recording a short tail after release.
            tailUntil = SystemClock.uptimeMillis() + STOP_TAIL_MS;
            // Written after tailUntil, so the record loop never sees running false with a stale
            // deadline from this call.
            running = false;
        }

        /**
         * Stopping the active recorder unblocks a pending read; clearing the queue before offering
         * END guarantees room for it so the decode thread wakes.
         */
        void cancel() {
            cancelled = true;
            running = false;
            AudioRecord record = activeRecord;
            if (record != null) { try { record.stop(); } catch (RuntimeException stopped) {} }
            audio.clear();
            audio.offer(END);
        }

        private void post(Runnable action) {
            // Once cancelled, queued callbacks, onEnd included, are dropped.
            MAIN.post(() -> { if (!cancelled) action.run(); });
        }

        private void enqueueAudio(float[] chunk) {
            // offer never blocks, so the microphone thread never waits on a slow decoder.
            if (!audio.offer(chunk)) {
                // Queue full: drop the oldest chunk to keep the newest.
                audio.poll();
                audio.offer(chunk);
            }
        }

        private void record() {
            // One capture at a time: a new session waits until the previous one has released the microphone.
            synchronized (MIC_LOCK) {
                if (cancelled || !running) {
                    enqueueAudio(END);
                    return;
                }
                AudioRecord record = null;
                long acceptedSamples = 0;
                float maxChunkRms = 0;
                try {
                    // The buffer is at least 64000 bytes, i.e. 32000 16-bit samples or 2 s at 16
                    // kHz.
                    int min = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(min, 64000));
                    if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("无法打开麦克风");
                    // Published before the cancel check so cancel() can stop it; the early return
                    // still runs the finally block.
                    activeRecord = record;
                    if (cancelled || !running) return;
                    record.startRecording();
                    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                        throw new IllegalStateException("麦克风被占用");
                    short[] raw = new short[Segmenter.CHUNK];
                    int quiet = 0;
                    while (true) {
                        // After stop, reading continues until the tail deadline or three
                        // consecutive quiet chunks, unless an error or cancel ends it sooner.
                        if (!running) {
                            boolean silentTail = quiet >= 3;
                            if (cancelled || error != null || silentTail || SystemClock.uptimeMillis()
                                    >= tailUntil) break;
                        }
                        int read = record.read(raw, 0, raw.length);
                        if (cancelled) break;
                        if (read < 0) throw new IllegalStateException("麦克风读取失败");
                        // A zero read loops without enqueueing, so END is never confused with
                        // data.
                        if (read == 0) continue;
                        float[] chunk = new float[read];
                        double sum = 0;
                        for (int i = 0; i < read; i++) {
                            // Scales 16-bit samples to [-1, 1).
                            float v = raw[i] / 32768.0f;
                            chunk[i] = v;
                            sum += v * v;
                        }
                        float chunkRms = (float) Math.sqrt(sum / read);
                        acceptedSamples += read;
                        maxChunkRms = Math.max(maxChunkRms, chunkRms);
                        // Capped at 10 so the counter cannot overflow during long silence.
                        if (chunkRms < quietStopRms) quiet = Math.min(
                                10, quiet + 1);
                        else quiet = 0;
                        enqueueAudio(chunk);
                    }
                } catch (IllegalStateException e) {
                    // Expected start and read failures end the session with their message.
                    if (!cancelled) {
                        error = e.getMessage();
                        running = false;
                    }
                } catch (RuntimeException e) {
                    if (!cancelled) {
                        error = "无法打开麦克风";
                        running = false;
                    }
                } finally {
                    // Always release the recorder and end the queue.
                    activeRecord = null;
                    if (record != null) {
                        try { record.stop(); } catch (RuntimeException ignored) {}
                        record.release();
                    }
                    // END is always enqueued, so the decode loop terminates even after a failure.
                    enqueueAudio(END);
                    if (DiagnosticLog.isCollecting()) DiagnosticLog.log("dictation_audio",
                            "audioMs=" + acceptedSamples * 1000L / SAMPLE_RATE
                            + " maxChunkDbfs=" + dbfs(maxChunkRms)
                            + " cancelled=" + cancelled
                            + " failed=" + (error != null));
                }
            }
        }

        private void recognize() {
            long queued = SystemClock.uptimeMillis();
            // Counting the session before loading defers any concurrent releaseRecognizer until
            // this session ends.
            sessionStarted();
            boolean loadingShown = false;
            Segmenter segmenter = null;
            try {
                if (cancelled) return;
                // The loading indicator is shown only if no recognizer was loaded at this moment.
                if (!isLoaded()) {
                    loadingShown = true;
                    post(() -> listener.onModelLoading(true));
                }
                OfflineRecognizer active;
                try {
                    // Any load failure, including native errors, becomes the user-facing
                    // model-load message.
                    active = recognizer(context, false);
                } catch (Throwable loadFailed) {
                    throw new IllegalStateException("语音模型加载失败");
                }
                if (DiagnosticLog.isCollecting()) DiagnosticLog.log("dictation_engine",
                        "waitMs=" + (SystemClock.uptimeMillis() - queued));
                if (loadingShown) {
                    loadingShown = false;
                    post(() -> listener.onModelLoading(false));
                }
                if (cancelled) return;
                // Decoding goes through synchronized decode, which rejects the recognizer if it
                // was released meanwhile.
                segmenter = new Segmenter(
                        (chunk, length, rms) -> decode(active, chunk, length, rms),
                        new Segmenter.Sink() {
                            @Override public void segment(String text, int pauseMs) { post(() -> listener.onSegment(text, pauseMs)); }
                            @Override public void segment(String text, int pauseMs, boolean endedBySilence) { post(() -> listener.onSegment(text, pauseMs, endedBySilence)); }
                            @Override public void status(boolean speaking) { post(() -> listener.onStatus(speaking)); }
                            @Override public void level(float normalized) { post(() -> listener.onLevel(normalized)); }
                            @Override public void partial(String text) { post(() -> listener.onPartial(text)); }
                            @Override public void partial(String text, int audioMs) { post(() -> listener.onPartial(text, audioMs)); }
                        });
                while (true) {
                    // Blocks until the recorder delivers audio or END.
                    float[] chunk = audio.take();
                    if (chunk == END) break;
                    if (cancelled) break;
                    // Skip previews once recording has stopped or audio is backing up.
                    segmenter.previews(running && audio.size() <= 1);
                    // An idle timeout stops the recorder too; with tailUntil still 0 its loop
                    // exits at once.
                    if (!segmenter.feed(chunk)) running = false;
                    // Gives the record thread the current continuation floor for its quiet-tail
                    // check.
                    quietStopRms = segmenter.minimumContinuationRms();
                }
                if (!cancelled) segmenter.finish();
            } catch (IllegalStateException e) {
                // The first error wins; a microphone error recorded earlier is kept.
                if (error == null) error = e.getMessage();
                running = false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                if (error == null) error = "听写出错，请重试";
                running = false;
            } finally {
                if (DiagnosticLog.isCollecting() && segmenter != null)
                    DiagnosticLog.log("dictation_vad", "voicedMs="
                            + segmenter.detectedSamples * 1000L / SAMPLE_RATE
                            + " segments=" + segmenter.startedSegments
                            + " noiseDbfs=" + dbfs(segmenter.noise));
                // Clears the loading indicator if loading ended by an exception.
                if (loadingShown) post(() -> listener.onModelLoading(false));
                lastUsedUptimeMs = SystemClock.uptimeMillis();
                // Releases at once when a release was requested during the session, otherwise
                // restarts the keep-alive timer.
                boolean releaseNow = sessionEnded();
                if (releaseNow) {
                    MAIN.removeCallbacks(RELEASE);
                    releaseRecognizer();
                } else releaseLater(context);
            }
            // onEnd gets null on success.
            String failure = error;
            post(() -> listener.onEnd(failure));
        }
    }

    /** Loaded once, kept warm briefly for repeated use, then released to reclaim native memory. */
    private static final Runnable RELEASE = () -> {
        // RELEASE is posted on the main handler, so it hands the native close to a background
        // thread; releaseRecognizer still defers if a session is active.
        Thread releaser = new Thread(
                Dictation::releaseRecognizer, "SoldaLiaDictationRelease");
        releaser.setPriority(Thread.MIN_PRIORITY);
        releaser.start();
    };

    /**
     * Copies the tokens asset beside the model and records a version string in a stamp file; a
     * missing, empty or mismatched pair is copied again. The stamp is written only after the copy
     * completes, and a failed stamp write just causes a recopy next time.
     */
    private static File ensureTokensFile(Context context) throws IOException {
        File dir = modelDirectory(context);
        File tokens = new File(dir, "tokens.txt");
        File stamp = new File(dir, "tokens.stamp");
        String version = String.valueOf(110);
        if (tokens.isFile() && tokens.length() > 0 && stamp.isFile()) {
            // Reuse the copied tokens while the stamp matches.
            try (BufferedReader reader = new BufferedReader(new FileReader(stamp))) {
                if (version.equals(reader.readLine())) return tokens;
            } catch (IOException ignored) {}
        }
        try (InputStream input = context.getAssets().open("dictation/tokens.txt");
             OutputStream output = new FileOutputStream(tokens)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        try (OutputStream output = new FileOutputStream(stamp)) {
            output.write(version.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
        return tokens;
    }

    /**
     * Creates the recognizer once and returns the same instance until released; removing RELEASE
     * first keeps a scheduled release from closing what is being handed out. It throws if the
     * model files are incomplete.
     */
    private static synchronized OfflineRecognizer recognizer(Context context, boolean prewarm) throws IOException {
        MAIN.removeCallbacks(RELEASE);
        if (recognizer != null) return recognizer;
        if (!modelReady(context)) throw new IOException("语音模型尚未就绪");
        final long start = SystemClock.uptimeMillis();
        File tokens = ensureTokensFile(context);
        OfflineRecognizerConfig config = new OfflineRecognizerConfig();
        // Beam search keeps four active paths.
        config.decodingMethod = "modified_beam_search";
        config.maxActivePaths = 4;
        config.modelConfig.transducer.encoder = file(context, PARTS[0]).getAbsolutePath();
        config.modelConfig.transducer.decoder = file(context, PARTS[1]).getAbsolutePath();
        config.modelConfig.transducer.joiner = file(context, PARTS[2]).getAbsolutePath();
        config.modelConfig.tokens = tokens.getAbsolutePath();
        config.modelConfig.numThreads = optimalThreads();
        recognizer = new OfflineRecognizer(config);
        recognizerLoaded = true;
        DiagnosticLog.log("dictation_load", "ms=" + (SystemClock.uptimeMillis() - start)
                + " threads=" + config.modelConfig.numThreads
                + " bigCores=" + cachedBigCores
                + " method=" + config.decodingMethod
                + " paths=" + config.maxActivePaths
                + " prewarm=" + prewarm);
        return recognizer;
    }

    /** Decoder thread count for this device, computed once. */
    static int optimalThreads() {
        // Concurrent first calls may both compute, but they store the same value.
        int cached = cachedThreads;
        if (cached > 0) return cached;
        int cpus = Math.max(1, Runtime.getRuntime().availableProcessors());
        int computed = optimalThreads(
                readCpuMaxFreqKhz(cpus), cpus);
        cachedThreads = computed;
        return computed;
    }

    /** Picks the decoder thread count from per-core maximum frequencies. */
    static int optimalThreads(int[] maxFreqKhz, int availableProcessors) {
        // Half the processors, from 1 to 4, e.g. 8 give 4, 6 give 3, 1 gives 1.
        int defaultThreads = Math.max(1, Math.min(
                4, availableProcessors / 2));
        if (maxFreqKhz == null || maxFreqKhz.length < 2) {
            cachedBigCores = -1;
            return defaultThreads;
        }
        int minFreq = Integer.MAX_VALUE;
        int maxFreq = 0;
        int valid = 0;
        for (int f : maxFreqKhz) {
            // Zero marks an unreadable core and is skipped.
            if (f <= 0) continue;
            valid++;
            minFreq = Math.min(minFreq, f);
            maxFreq = Math.max(maxFreq, f);
        }
        // Fewer than two readable cores or equal frequencies: use the default.
        if (valid < 2 || maxFreq <= minFreq) {
            cachedBigCores = -1;
            return defaultThreads;
        }
        // Every readable core is fast: use half of them.
        if (minFreq >= 2500000) {
            cachedBigCores = valid;
            return Math.max(1, Math.min(4, valid / 2));
        }
        // Big cores are those above the slowest frequency, e.g. six at 1.8 GHz and two at 2.8 GHz
        // give big 2 and 2 threads; seven slow and one fast give big 1, raised to 2 by the floor
        // below.
        int big = 0;
        for (int f : maxFreqKhz) if (f > minFreq) big++;
        cachedBigCores = big;
        if (big <= 0) return defaultThreads;
        int preferBig = Math.min(4, big);
        // One worker per big core, at most four, and at least two when two cores are readable.
        int minVoiceThreads = Math.min(2, valid);
        return Math.max(minVoiceThreads, preferBig);
    }

    private static int[] readCpuMaxFreqKhz(int availableProcessors) {
        // Reads at most 32 cores, preferring cpuinfo_max_freq and falling back to
        // scaling_max_freq; unreadable or unparsable entries stay 0.
        int cpus = Math.max(1, Math.min(32, availableProcessors));
        int[] frequencies = new int[cpus];
        for (int i = 0; i < frequencies.length; i++) {
            File path = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (!path.isFile()) path = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_max_freq");
            if (!path.isFile()) continue;
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line = reader.readLine();
                if (line != null) frequencies[i] = Integer.parseInt(line.trim());
            } catch (IOException | NumberFormatException ignored) {}
        }
        return frequencies;
    }

    /** How long the loaded recognizer is kept after use, scaled by free memory. */
    static long keepAliveDelayMs(Context context) {
        // A null context, a missing service or a service exception all fall back to the middle
        // delay.
        if (context == null) return KEEP_ALIVE_MID_MEM_MS;
        try {
            ActivityManager manager = (ActivityManager)
                    context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return KEEP_ALIVE_MID_MEM_MS;
            ActivityManager.MemoryInfo info =
                    new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            return keepAliveDelayMs(info.lowMemory, info.availMem);
        } catch (RuntimeException serviceUnavailable) {
            return KEEP_ALIVE_MID_MEM_MS;
        }
    }

    /**
     * Any failure to read memory info means no prewarm; recent use within 30 minutes relaxes the
     * memory bar.
     */
    private static boolean canPrewarm(Context context) {
        try {
            ActivityManager manager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return false;
            ActivityManager.MemoryInfo info =
                    new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            long lastUsed = lastUsedUptimeMs;
            boolean recent = lastUsed > 0
                    && SystemClock.uptimeMillis() - lastUsed <= PREWARM_RECENT_USE_MS;
            return shouldPrewarm(info.lowMemory, info.availMem, info.totalMem, recent);
        } catch (RuntimeException serviceUnavailable) {
            return false;
        }
    }

    /** Loads the recognizer in the background after a short delay when memory allows. */
    static void prewarmAsync(Context context) {
        // Skipped when a recognizer is loaded, a prewarm thread is running or one is already
        // scheduled.
        if (context == null || !supported() || recognizerLoaded
                || prewarming || pendingPrewarm != null) return;
        Context app = context.getApplicationContext();
        // Runs on the main thread after the delay and rechecks, since a session may have loaded
        // the recognizer meanwhile.
        Runnable run = pendingPrewarm = () -> {
            pendingPrewarm = null;
            if (recognizerLoaded || prewarming) return;
            prewarming = true;
            Thread thread = new Thread(() -> {
                try {
                    // Memory is checked in the thread just before loading; releaseLater then
                    // schedules a release so an unused prewarm does not stay resident.
                    if (canPrewarm(app)) {
                        recognizer(app, true);
                        releaseLater(app);
                    }
                } catch (Throwable transientLowMemory) {
                    // Prewarming is best effort.
                } finally {
                    prewarming = false;
                }
            }, "SoldaLiaDictationPrewarm");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        };
        MAIN.postDelayed(run, PREWARM_DELAY_MS);
    }

    /**
     * Only removes a prewarm that has not run yet; a prewarm thread already started continues.
     */
    static void cancelPrewarm() {
        Runnable pending = pendingPrewarm;
        if (pending != null) {
            MAIN.removeCallbacks(pending);
            pendingPrewarm = null;
        }
    }

    static void onTrimMemory(int level) {
        // Releases for background levels from MODERATE up, and for RUNNING_LOW and
        // RUNNING_CRITICAL while the UI is visible; RUNNING_MODERATE, UI_HIDDEN and BACKGROUND
        // keep the recognizer.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE
                || (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                    && level < android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)) {
            cancelPrewarm();
            releaseNow();
        }
    }

    static void releaseLater() {
        // A null context yields the middle keep-alive of 2 minutes.
        releaseLater(null);
    }

    static void releaseLater(Context context) {
        // Removing first makes each call restart the timer instead of adding a second release.
        MAIN.removeCallbacks(RELEASE);
        MAIN.postDelayed(RELEASE, keepAliveDelayMs(context));
    }

    static long keepAliveDelayMs(boolean lowMemory, long availableBytes) {
        // For example 600 MiB free gives 2 minutes, 300 MiB gives 30 s, and the low-memory flag
        // forces 30 s regardless.
        if (lowMemory || availableBytes < MID_MEM_AVAIL_BYTES) return KEEP_ALIVE_LOW_MEM_MS;
        if (availableBytes >= HIGH_MEM_AVAIL_BYTES) return KEEP_ALIVE_HIGH_MEM_MS;
        return KEEP_ALIVE_MID_MEM_MS;
    }

    /** Prewarm trades one bounded native allocation for lower first-use latency, so it must not run at a memory edge. */
    static boolean shouldPrewarm(boolean lowMemory, long availableBytes, long totalBytes,
            boolean recentlyUsed) {
        // For example 8 GiB total with 1 GiB free passes, a 4 GiB device does not, and recent use
        // with 500 MiB free passes whatever the total.
        if (lowMemory) return false;
        // Recent use lowers the free-memory bar.
        if (recentlyUsed) return availableBytes >= PREWARM_RECENT_AVAIL_BYTES;
        return availableBytes >= PREWARM_MIN_AVAIL_BYTES
                && totalBytes >= PREWARM_MIN_TOTAL_BYTES;
    }

    /** Releases the recognizer now, or as soon as no session uses it. */
    static void releaseNow() {
        cancelPrewarm();
        MAIN.removeCallbacks(RELEASE);
        // Runs the release thread directly instead of waiting for the handler.
        RELEASE.run();
    }

    private static synchronized void sessionStarted() {
        activeSessions++;
        // A new session supersedes a deferred release request.
        releasePending = false;
    }

    private static synchronized boolean sessionEnded() {
        // Clamped at zero; only the last ending session sees true, and only if a release was
        // requested while sessions ran.
        activeSessions = Math.max(0, activeSessions - 1);
        return activeSessions == 0 && releasePending;
    }

    static synchronized void releaseRecognizer() {
        // While a session uses the recognizer, defer the release until that session ends.
        if (activeSessions > 0) { releasePending = true; return; }
        releasePending = false;
        // Clearing both fields lets recognizer() and prewarmAsync load again.
        if (recognizer != null) { recognizer.close(); recognizer = null; recognizerLoaded = false; }
    }

    /**
     * Synchronized on the class, so decodes from any session, loading and releasing never overlap.
     */
    private static synchronized String decode(OfflineRecognizer active, float[] samples, int length, float speechRms) {
        // The recognizer may have been released since the caller fetched it.
        if (active != recognizer) throw new IllegalStateException("语音模型已释放，请重试");
        // A new array keeps the gain from altering the segment buffer and appends 6400 zero
        // samples, 400 ms of silence.
        float[] padded = new float[length + 6400];   // trailing silence padding
        float gain = decodingGain(samples, length, speechRms);
        if (gain > 1f) for (int i = 0; i < length; i++) padded[i] = samples[i] * gain;
        else System.arraycopy(samples, 0, padded, 0, length);
        long start = System.nanoTime();
        // The stream is closed by try-with-resources even if decoding throws.
        try (OfflineStream stream = active.createStream()) {
            stream.acceptWaveform(padded, SAMPLE_RATE);
            active.decode(stream);
            // The raw result passes through DictationPunctuation.clean before use and logging.
            String text = DictationPunctuation.clean(active.getResult(stream).text);
            if (DiagnosticLog.isCollecting()) DiagnosticLog.log("dictation_decode",
                    "audioMs=" + length * 1000L / SAMPLE_RATE
                    + " ms=" + (System.nanoTime() - start) / 1_000_000
                    + " speechDbfs=" + dbfs(speechRms)
                    + " gainDb=" + dbfs(gain)
                    + " chars=" + text.length());
            return text;
        }
    }

    /** Boost only the decoder copy. The UI already shows the speaker's true voice level. */
    static float decodingGain(float[] samples, int sampleCount, float speechRms) {
        // No boost for zero RMS or speech already at the target.
        if (speechRms <= 0f || speechRms >= DECODE_TARGET_RMS) return 1f;
        // Capped at four times, then limited so the peak stays at 0.95; e.g. speechRms 0.01 asks
        // 2.5 but a 0.5 peak allows 1.9. A zero peak divides to infinity, leaving the RMS gain.
        float rmsGain = Math.min(4f,
                DECODE_TARGET_RMS / speechRms);
        float peak = 0f;
        for (int i = 0; i < sampleCount; i++) peak = Math.max(peak, Math.abs(samples[i]));
        return Math.max(1f, Math.min(rmsGain, 0.95f / peak));
    }

    private static int dbfs(float amplitude) {
        // Amplitudes are floored at 1e-5, so silence logs -100; a gain of 2 logs 6.
        return Math.round((float) (20 * Math.log10(Math.max(amplitude, 1e-5f))));
    }

    /**
     * About -32 dBFS; quieter speech is boosted toward it, at most fourfold.
     */
    private static final float DECODE_TARGET_RMS = 0.025f;

}
