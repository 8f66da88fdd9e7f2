package com.soldalia.ime;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Accessibility service that samples the screen's brightness so the keyboard can pick a
 * light or dark face matching the backdrop it floats over.
 *
 * <p>Screenshots (API 30+) are downscaled to a small software Bitmap on a single background
 * worker and reduced to an average luma and a dark-pixel ratio. While the keyboard is open the
 * tone is locked for the session; a settle check may correct the lock once from a fresh sample
 * of the upper part of the screen. The lock is released shortly after the keyboard hides.
 */
public final class AdaptiveBackdropSession extends AccessibilityService {

    static final String ENABLED = "adaptiveBackdrop";

    private static final int SAMPLE_WIDTH = 64;
    private static final int SAMPLE_HEIGHT = 128;
    /**
     * Delay after a keyboard show before the lock is checked against a fresh upper sample.
     */
    private static final long SETTLE_CHECK_DELAY_MS = 260;
    private static final long UNLOCK_AFTER_HIDE_MS = 320;
    /**
     * Minimum spacing between screenshot attempts.
     */
    private static final long MIN_SCREENSHOT_INTERVAL_MS = 450;
    private static final String EXTRA_FRAGMENT_ARG_KEY = ":settings:fragment_args_key";
    private static final String EXTRA_SHOW_FRAGMENT_ARGS = ":settings:show_fragment_args";

    /**
     * averageLuma and darkRatio both range from 0 to 1.
     */
    record Tone(float averageLuma, float darkRatio, boolean dark) {
    }

    private static volatile AdaptiveBackdropSession current;
    private static volatile boolean pendingAccessibilityGrant;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService sampleExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SoldaLia-AdaptiveLuma");
        thread.setDaemon(true);
        // Runs below normal thread priority (5) so sampling yields to other work.
        thread.setPriority(2);
        return thread;
    });
    private final AtomicBoolean screenshotInFlight = new AtomicBoolean(false);

    /** Latest full-screen sample, written from the sample worker and read on the main thread. */
    private volatile Boolean latestScreenDark;
    /**
     * -1 means no sample has been taken yet.
     */
    private volatile float latestLuma = -1f;
    private volatile long latestSampleMs;
    private volatile long lastScreenshotAttemptMs;
    /** Latest sample of the upper part of the screen, taken while the keyboard opens or hides. */
    private volatile Boolean latestUpperDark;
    private volatile float latestUpperLuma = -1f;
    private volatile long latestUpperSampleMs;
    /** Tone locked for the current keyboard session; null when nothing is known yet. */
    private volatile Boolean lockedDark;
    private volatile long openStartedMs;
    private volatile String lockedHost = "";
    private Runnable onToneCorrected;
    private final Runnable deferredFullSample = () -> requestSample(false);
    private final Runnable deferredUpperSample = () -> requestSample(true);

    private final Runnable unlockSampling = () -> {
        keyboardOpen = false;
        hiding = false;
        lockedDark = null;
        // After the unlock a full-screen sample refreshes the unlocked tone.
        if (enabled(this)) {
            requestSample(false);
        }
    };
    private final Runnable settleCheck = this::verifySettledTone;

    static boolean enabled(Context context) {
        if (context == null) return false;
        // A wrapper without a base context cannot read preferences.
        if (context instanceof ContextWrapper
                && ((ContextWrapper) context).getBaseContext() == null) return false;
        return context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getBoolean(ENABLED, false);
    }

    static boolean active() {
        AdaptiveBackdropSession session = current;
        return session != null && !session.stopped;
    }

    /** Whether the feature is switched on and the service is running, granted, or awaiting a grant. */
    static boolean active(Context context) {
        // A null context falls back to checking the live instance only.
        if (context == null) return active();
        return enabled(context) && (active() || pendingAccessibilityGrant
                || isAccessibilityServiceEnabled(context));
    }

    /** Checks the system's list of enabled accessibility services for this component. */
    static boolean isAccessibilityServiceEnabled(Context context) {
        if (context == null) return false;
        AdaptiveBackdropSession session = current;
        // A live instance counts as granted without reading the settings.
        if (session != null && !session.stopped) return true;
        try {
            String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (TextUtils.isEmpty(enabledServices)) return false;
            ComponentName target = new ComponentName(context, AdaptiveBackdropSession.class);
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
            splitter.setString(enabledServices);
            while (splitter.hasNext()) {
                // Entries are flattened component names separated by ':'; an entry that does not
                // parse yields null and never matches.
                if (target.equals(ComponentName.unflattenFromString(splitter.next()))) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Turns the feature on, sending the user to the accessibility settings if the service is not granted. */
    static void start(Activity activity) {
        if (activity == null) return;
        // Screenshots from an accessibility service need API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            setEnabled(activity, false);
            Toast.makeText(activity, "无障碍自适应背景需要 Android 11 及以上系统",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (isAccessibilityServiceEnabled(activity)) {
            pendingAccessibilityGrant = false;
            setEnabled(activity, true);
            AdaptiveBackdropSession session = current;
            if (session != null) session.requestSample(false);
            return;
        }
        // Not granted yet: remember the request and open the system settings.
        pendingAccessibilityGrant = true;
        setEnabled(activity, true);
        try {
            activity.startActivity(createAccessibilitySettingsIntent(activity));
            Toast.makeText(activity, "请在无障碍中开启「Glass Keys 自适应背景」，清理后台后权限持久保留",
                    Toast.LENGTH_LONG).show();
        } catch (RuntimeException ignored) {
            // If the settings screen cannot be opened, the pending request and the preference are
            // rolled back.
            pendingAccessibilityGrant = false;
            setEnabled(activity, false);
            Toast.makeText(activity, "无法打开系统无障碍设置", Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the accessibility settings, passing this service's component as the fragment argument key. */
    static Intent createAccessibilitySettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        String componentName = new ComponentName(context, AdaptiveBackdropSession.class)
                .flattenToString();
        intent.putExtra(EXTRA_FRAGMENT_ARG_KEY, componentName);
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putString(EXTRA_FRAGMENT_ARG_KEY, componentName);
        intent.putExtra(EXTRA_SHOW_FRAGMENT_ARGS, fragmentBundle);
        // Starting an activity from a context that is not an Activity needs a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    static void reconcileOnResume(Context context) {
        if (context == null) return;
        boolean grantedNow = isAccessibilityServiceEnabled(context);
        // A pending request is settled on resume: the preference follows whether the grant
        // arrived.
        if (pendingAccessibilityGrant) {
            pendingAccessibilityGrant = false;
            if (!grantedNow) {
                setEnabled(context, false);
            } else {
                setEnabled(context, true);
                AdaptiveBackdropSession session = current;
                if (session != null) session.requestSample(false);
            }
        } else if (enabled(context) && !grantedNow) {
            // The service is no longer granted; turn the preference off to match.
            setEnabled(context, false);
        }
    }

    /** Clears the live service's sampling state without touching the preference. */
    static void stop() {
        pendingAccessibilityGrant = false;
        AdaptiveBackdropSession session = current;
        if (session != null) session.clearSamplingState();
    }

    /** Explicit disable path: also turns the preference off. */
    static void stop(Context context) {
        pendingAccessibilityGrant = false;
        if (context != null) setEnabled(context, false);
        stop();
    }

    /** Forwarded to the live service instance, if any. */
    static void keyboardWillShow() {
        keyboardWillShow(null, null);
    }

    static void keyboardWillShow(String host, Runnable onToneCorrected) {
        AdaptiveBackdropSession session = current;
        if (session != null) session.onKeyboardOpening(host, onToneCorrected);
    }

    static void keyboardHidden() {
        AdaptiveBackdropSession session = current;
        if (session != null) session.onKeyboardHidden();
    }

    /** Drops the tone-correction callback; a null argument drops whatever is registered. */
    static void detachToneCallback(Runnable callback) {
        AdaptiveBackdropSession session = current;
        // Only the callback passed in is dropped, so a stale caller cannot clear a newer
        // registration.
        if (session != null && (callback == null || session.onToneCorrected == callback)) {
            session.onToneCorrected = null;
        }
    }

    /** The locked session tone, else the latest full-screen tone; null when unknown or disabled. */
    static Boolean lockedDark() {
        AdaptiveBackdropSession session = current;
        if (session == null || session.stopped) return null;
        try {
            // Without a base context the preference cannot be read, so the enabled check is
            // skipped rather than treated as off.
            if (session.getBaseContext() != null && !enabled(session)) return null;
        } catch (RuntimeException ignored) {
        }
        Boolean locked = session.lockedDark;
        return locked != null ? locked : session.latestScreenDark;
    }

    private static void setEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putBoolean(ENABLED, enabled).apply();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        stopped = false;
        // The static instance is what the keyboard-side static methods forward to.
        current = this;
        // A grant that arrives while a request is pending turns the preference on.
        if (pendingAccessibilityGrant) {
            pendingAccessibilityGrant = false;
            setEnabled(this, true);
        }
        DiagnosticLog.log("adaptive_backdrop", "accessibility_connected enabled=" + enabled(this));
        // Sample right away so a tone is known before the next keyboard show.
        if (enabled(this)) requestSample(false);
    }

    /** Resamples on window state changes from other packages; only the upper part while the keyboard is shown or hiding. */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (stopped || event == null || !enabled(this)) return;
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence eventPackage = event.getPackageName();
        String self = getPackageName();
        // Skips events from this package and from any package whose name begins with it.
        if (eventPackage != null && eventPackage.toString().startsWith(self)) return;
        // Only the upper part is sampled while the keyboard is shown or hiding.
        requestSample(keyboardOpen || hiding);
    }

    void onKeyboardOpening() {
        onKeyboardOpening(null, null);
    }

    /** Locks the latest known tone for a new keyboard session (or a new host), then requests an
     * upper sample and, when a callback is registered, schedules a settle check. */
    void onKeyboardOpening(String host, Runnable onToneCorrected) {
        if (stopped) return;
        try {
            if (getBaseContext() != null && !enabled(this)) return;
        } catch (RuntimeException ignored) {
        }
        // A reopen cancels any pending unlock and settle check.
        main.removeCallbacks(unlockSampling);
        main.removeCallbacks(settleCheck);
        // A null callback keeps the one already registered.
        if (onToneCorrected != null) this.onToneCorrected = onToneCorrected;
        // A repeat show while open and not hiding is ignored unless it brings a non-empty host
        // that differs from the locked one, which re-locks.
        boolean newHost = host != null && !host.isEmpty() && !host.equals(lockedHost);
        if (keyboardOpen && !hiding && !newHost) return;
        keyboardOpen = true;
        hiding = false;
        lockedHost = host != null ? host : "";
        openStartedMs = SystemClock.uptimeMillis();
        // The upper sample is preferred only when it is newer than the last full-screen sample.
        boolean upperFresh = latestUpperDark != null && latestUpperSampleMs > latestSampleMs;
        Boolean newestDark = upperFresh ? latestUpperDark : latestScreenDark;
        float newestLuma = upperFresh ? latestUpperLuma : latestLuma;
        // Lock the most recent sample immediately, even when it is light.
        lockedDark = newestDark;
        DiagnosticLog.log("adaptive_backdrop", "lock dark=" + newestDark
                + " luma=" + Math.round(newestLuma * 100f)
                + (lockedHost.isEmpty() ? "" : " host=" + lockedHost));
        requestSample(true);
        // The settle check is scheduled only when a correction callback is registered.
        if (this.onToneCorrected != null) {
            main.postDelayed(settleCheck, SETTLE_CHECK_DELAY_MS);
        }
    }

    /** Checks the upper sample taken since the keyboard opened and corrects the lock when it
     * disagrees clearly, notifying the tone-correction callback. Without such a sample yet,
     * requests one. */
    private void verifySettledTone() {
        if (stopped || !keyboardOpen || hiding) return;
        Boolean upperNow = latestUpperDark;
        float upperLuma = latestUpperLuma;
        // The upper sample must be taken at least 50 ms after the keyboard opened to count as
        // settled; an older one triggers a new request and the check ends here.
        if (upperNow == null || latestUpperSampleMs < openStartedMs + 50L) {
            requestSample(true);
            return;
        }
        // A settled read overrides an existing lock only when it is clear: dark needs upper luma
        // under 0.42, light needs it above 0.50, so a luma of 0.46 read as dark leaves the lock
        // alone.
        boolean readClean = upperNow ? upperLuma < 0.42f : upperLuma > 0.50f;
        // With no lock yet, any upper read is taken, since equals(null) is false; otherwise the
        // lock changes only on a clear read that disagrees with it.
        if (lockedDark != null && (!readClean || upperNow.equals(lockedDark))) return;
        if (!upperNow.equals(lockedDark)) {
            lockedDark = upperNow;
            // Publish the settled read as the latest full-screen sample too.
            latestScreenDark = upperNow;
            latestLuma = upperLuma;
            latestSampleMs = latestUpperSampleMs;
            DiagnosticLog.log("adaptive_backdrop", "settle_correct dark=" + upperNow
                    + " luma=" + Math.round(upperLuma * 100f)
                    + (lockedHost.isEmpty() ? "" : " host=" + lockedHost));
            Runnable corrected = onToneCorrected;
            if (corrected != null) main.post(corrected);
        }
    }

    /** Releases the lock a short while after the keyboard hides. */
    void onKeyboardHidden() {
        if (stopped) return;
        main.removeCallbacks(settleCheck);
        main.removeCallbacks(unlockSampling);
        hiding = true;
        // The lock is kept for 320 ms after the hide so the tone does not flip while the keyboard
        // leaves.
        main.postDelayed(unlockSampling, UNLOCK_AFTER_HIDE_MS);
    }

    private void requestSample(boolean upperOnly) {
        if (stopped || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        try {
            // Here a missing base context stops the request.
            if (getBaseContext() == null || !enabled(this)) {
                return;
            }
        } catch (RuntimeException ignored) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Spaces screenshot attempts by at least 450 ms; for example, a last attempt at 1000 ms
        // and now 1200 ms gives a wait of 250 ms, so the request is reposted after 270 ms.
        long wait = MIN_SCREENSHOT_INTERVAL_MS - (now - lastScreenshotAttemptMs);
        if (wait > 0L) {
            Runnable deferred = upperOnly ? deferredUpperSample : deferredFullSample;
            // Only one deferred request per kind is kept pending.
            main.removeCallbacks(deferred);
            main.postDelayed(deferred, wait + 20L);
            return;
        }
        // Only one screenshot runs at a time; a request arriving while one is in flight is
        // dropped, not queued.
        if (!screenshotInFlight.compareAndSet(false, true)) return;
        lastScreenshotAttemptMs = now;
        try {
            takeScreenshot(Display.DEFAULT_DISPLAY, sampleExecutor,
                    new TakeScreenshotCallback() {
                        @Override
                        public void onSuccess(ScreenshotResult result) {
                            try {
                                processScreenshot(result, upperOnly);
                            } finally {
                                screenshotInFlight.set(false);
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            screenshotInFlight.set(false);
                            // Screenshots were requested too often; retry later.
                            if (errorCode == ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT
                                    && !stopped) {
                                Runnable deferred = upperOnly ? deferredUpperSample
                                        : deferredFullSample;
                                main.removeCallbacks(deferred);
                                main.postDelayed(deferred, 520L);
                            }
                        }
                    });
        } catch (RuntimeException ignored) {
            // A failed request must not leave the in-flight flag set.
            screenshotInFlight.set(false);
        }
    }

    private void processScreenshot(ScreenshotResult result, boolean upperOnly) {
        if (result == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        HardwareBuffer buffer = result.getHardwareBuffer();
        Bitmap hardware = null;
        Bitmap reduced = null;
        Bitmap copy = null;
        if (buffer == null) return;
        try {
            // The wrapped Bitmap is hardware-backed, so it is scaled and then copied into a
            // software ARGB_8888 Bitmap before any pixel is read.
            hardware = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
            if (hardware == null) return;
            DisplayMetrics metrics = getResources() != null
                    ? getResources().getDisplayMetrics() : null;
            int sampleHeight = SAMPLE_HEIGHT;
            if (metrics != null) {
                // Follow the screen's aspect ratio, clamped to 64..128 rows.
                sampleHeight = Math.max(SAMPLE_WIDTH, Math.min(SAMPLE_HEIGHT,
                        Math.round(SAMPLE_WIDTH * (metrics.heightPixels
                                / (float) Math.max(1, metrics.widthPixels)))));
            }
            reduced = Bitmap.createScaledBitmap(hardware, SAMPLE_WIDTH, sampleHeight, true);
            copy = reduced.copy(Bitmap.Config.ARGB_8888, false);
            if (copy == null) return;
            // Pixels are read from the software copy, not the hardware Bitmap.
            Tone tone = analyze(copy, upperOnly);
            if (tone == null) return;
            long now = SystemClock.uptimeMillis();
            if (upperOnly) {
                latestUpperLuma = tone.averageLuma;
                latestUpperDark = tone.dark;
                latestUpperSampleMs = now;
                // Only upper samples are taken while the keyboard is shown or hiding.
                if (hiding) {
                    // While hiding, the upper sample also counts as the latest full-screen one.
                    latestLuma = tone.averageLuma;
                    latestScreenDark = tone.dark;
                    latestSampleMs = now;
                }
                if (keyboardOpen && !hiding) {
                    // The settle check reads and writes the lock on the main thread.
                    main.post(this::verifySettledTone);
                }
            } else {
                latestLuma = tone.averageLuma;
                latestScreenDark = tone.dark;
                latestSampleMs = now;
            }
        } catch (RuntimeException ignored) {
            // A failed sample is dropped silently.
        } finally {
            if (copy != null) copy.recycle();
            // createScaledBitmap may return its source when the size already matches, so the
            // hardware Bitmap is not recycled twice.
            if (reduced != null && reduced != hardware) reduced.recycle();
            if (hardware != null) hardware.recycle();
            // The buffer is always closed after its Bitmaps are recycled, including on early
            // returns.
            buffer.close();
        }
    }

    private void clearSamplingState() {
        // Drops every pending runnable on the main handler: deferred samples, settle checks and
        // the unlock.
        main.removeCallbacksAndMessages(null);
        keyboardOpen = false;
        hiding = false;
        latestScreenDark = null;
        latestUpperDark = null;
        lockedDark = null;
        lockedHost = "";
        onToneCorrected = null;
    }

    /** Full-frame analysis of an image. */
    static Tone analyze(Image image) {
        return analyze(image, false);
    }

    /** Analyzes rows 8%..46% of the first plane when {@code upperOnly}, else rows 6%..94%. */
    static Tone analyze(Image image, boolean upperOnly) {
        if (image == null) return null;
        int width = image.getWidth();
        int height = image.getHeight();
        if (width < 2 || height < 2) return null;
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // For a 128-row sample the upper band is rows 10..58 and the full band rows 8..119; the
        // outer bands are left out of the average.
        int top = Math.max(0, Math.round(height * (upperOnly ? 0.08f : 0.06f)));
        int bottom = Math.min(height, Math.round(height * (upperOnly ? 0.46f : 0.94f)));
        // An empty band falls back to the whole image.
        if (bottom <= top) {
            top = 0;
            bottom = height;
        }
        double luminance = 0;
        int dark = 0;
        int samples = 0;
        for (int row = top; row < bottom; row++) {
            int offset = row * rowStride;
            for (int column = 0; column < width; column++, offset += pixelStride) {
                // The first three bytes of each pixel are read as red, green and blue, using the
                // row and pixel strides of the first plane.
                float red = buffer.get(offset) & 0xff;
                float green = buffer.get(offset + 1) & 0xff;
                float blue = buffer.get(offset + 2) & 0xff;
                // Rec. 709 weights give a luma from 0 to 1; a pixel under 0.42 counts as dark.
                float value = (red * 0.2126f + green * 0.7152f + blue * 0.0722f) / 255f;
                luminance += value;
                if (value < 0.42f) dark++;
                samples++;
            }
        }
        return finishTone(luminance, dark, samples);
    }

    /** Same bands as the Image variant; the rows are read in one getPixels call. */
    static Tone analyze(Bitmap bitmap, boolean upperOnly) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width < 2 || height < 2) return null;
        int top = Math.max(0, Math.round(height * (upperOnly ? 0.08f : 0.06f)));
        int bottom = Math.min(height, Math.round(height * (upperOnly ? 0.46f : 0.94f)));
        if (bottom <= top) {
            top = 0;
            bottom = height;
        }
        // One int per pixel in the band, for example 64 * 49 = 3136 for the upper band of a
        // 128-row sample.
        int[] pixels = new int[width * (bottom - top)];
        bitmap.getPixels(pixels, 0, width, 0, top, width, bottom - top);
        double luminance = 0;
        int dark = 0;
        for (int pixel : pixels) {
            float red = (pixel >> 16) & 0xff;
            float green = (pixel >> 8) & 0xff;
            float blue = pixel & 0xff;
            float value = (red * 0.2126f + green * 0.7152f + blue * 0.0722f) / 255f;
            luminance += value;
            if (value < 0.42f) dark++;
        }
        return finishTone(luminance, dark, pixels.length);
    }

    private static Tone finishTone(double luminance, int dark, int samples) {
        // No samples means no tone.
        if (samples <= 0) return null;
        float averageLuma = (float) (luminance / samples);
        float darkRatio = (float) dark / samples;
        // Dark when the average is under 0.45, or under 0.50 with more than 58% dark pixels; an
        // average of 0.47 with 60% dark pixels reads as dark.
        boolean isDark = averageLuma < 0.45f
                || (averageLuma < 0.50f && darkRatio > 0.58f);
        return new Tone(averageLuma, darkRatio, isDark);
    }

    @Override
    public void onInterrupt() {
        // Nothing to interrupt.
    }

    @Override
    public boolean onUnbind(Intent intent) {
        endInternal();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        endInternal();
        // The sample worker is shut down after the state is cleared.
        sampleExecutor.shutdownNow();
        super.onDestroy();
    }

    private void endInternal() {
        // Both onUnbind and onDestroy call this; only the first call has an effect.
        if (stopped) return;
        stopped = true;
        // Only clears the static reference when it still points at this instance.
        if (current == this) current = null;
        clearSamplingState();
        DiagnosticLog.log("adaptive_backdrop", "accessibility_disconnected");
    }

    private volatile boolean stopped;
    /** Whether the keyboard is currently shown. */
    private volatile boolean keyboardOpen;
    /** Set while the keyboard is hiding, until the lock is released. */
    private volatile boolean hiding;
}
