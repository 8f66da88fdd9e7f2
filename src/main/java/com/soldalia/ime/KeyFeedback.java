/*
 * Produces per-key sound and vibration feedback for a keyboard and runs repeating previews of
 * those settings. configure copies preferences into volatile fields that press reads on the touch
 * thread. Playback is posted to the shared KeySound handler, while vibration runs on the caller's
 * thread. A generation counter is bumped by each configure and stopPreview, so queued sound-thread
 * work can tell it has been superseded. The constructor registers a receiver that re-checks
 * volume, ringer and mute, and close must be called to unregister it and detach from KeySound; a
 * static weak reference lets only one instance own a preview.
 */
package com.soldalia.ime;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Closing unregisters the audio broadcast receiver and detaches from KeySound, so each instance
 * must be closed exactly once it is no longer needed.
 */
final class KeyFeedback implements AutoCloseable {
    /**
     * Indexes into this array are effect numbers: 0 plays the platform key click, and every other
     * effect plays asset effect - 1.
     */
    static final String[] EFFECTS = {"系统默认", "清脆点击", "软萌啵啵", "气泡1", "滴答",
            "木块", "8-bit", "鼓声", "打字机", "气泡2", "水滴", "轻点", "iOS键盘"};
    /**
     * The last effect index, shown at list position 1 by effectAtPosition and effectPosition.
     */
    static final int APPLE_EFFECT = 12;
    /**
     * Default output rate; sampleRate is later overwritten with the rate of the bank that
     * prepareSound obtains.
     */
    static final int RATE = 48000;
    volatile int sampleRate = RATE;
    /**
     * Accepts only 8000 to 192000 Hz. For example, "44100" gives 44100, while "4000" or "abc"
     * falls back to 48000.
     */
    static int outputRate(String value) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= 8000 && parsed <= 192000 ? parsed : RATE;
        } catch (NumberFormatException ignored) {
            return RATE;
        }
    }

    /** Effect names in list order; the Apple effect is listed right after the system default. */
    static String[] effectChoices() {
        // With 13 effects, choices[0] is EFFECTS[0], choices[1] is EFFECTS[12], choices[2] is
        // EFFECTS[1], and so on up to choices[12], which is EFFECTS[11].
        String[] choices = new String[EFFECTS.length];
        for (int position = 0; position < choices.length; position++) {
            choices[position] = EFFECTS[effectAtPosition(position)];
        }
        return choices;
    }

    /** Maps a list position to an effect index. */
    static int effectAtPosition(int position) {
        // This is the inverse of effectPosition for 0 to 12. For example, position 5 gives effect
        // 4, and effectPosition(4) gives 5 back.
        return position == 0 ? 0 : position == 1 ? APPLE_EFFECT : position - 1;
    }

    /**
     * Key tags in this set get the functional-key asset when APPLE_EFFECT is selected.
     */
    private static final Set<String> APPLE_FUNCTIONAL_KEYS = new HashSet<>(Arrays.asList(
            "back", "space", "action", "shift", "nine", "english", "numbers",
            "symbols", "return-layout", "emoji", "page", "pinyin-select"));

    /** The Apple effect uses a separate asset for functional keys. */
    static int soundAsset(int effect, Object keyTag) {
        // Effect 3 gives asset 2. APPLE_EFFECT with tag "space" gives asset 12, and with any other
        // tag or null it gives 11. Effect 0 gives -1, which the system-click path never uses.
        return effect != APPLE_EFFECT ? effect - 1
                : keyTag instanceof String && APPLE_FUNCTIONAL_KEYS.contains(keyTag) ? 12 : 11;
    }
    static int effectPosition(int effect) {
        return effect == 0 ? 0 : effect == APPLE_EFFECT ? 1 : effect + 1;
    }

    private static final AudioAttributes VIBRATION_ATTRIBUTES =
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build();

    /** Only one instance previews at a time; a new preview stops the previous owner's. */
    private static WeakReference<KeyFeedback> previewOwner = new WeakReference<>(null);

    final Context context;
    private final Vibrator vibrator;
    private final AudioManager audio;
    private final Handler soundHandler = KeySound.handler();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set while an applyAudioState run is queued, so a burst of broadcasts results in a single
     * post.
     */
    private final AtomicBoolean audioRefreshQueued = new AtomicBoolean();
    private final Runnable applyAudioState = this::applyAudioState;
    private final BroadcastReceiver audioChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (closed || intent == null || !("android.media.RINGER_MODE_CHANGED".equals(intent.getAction())
                    || "android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())
                    || "android.media.STREAM_MUTE_CHANGED_ACTION".equals(intent.getAction()))) return;
            // A missing extra yields -1 and is treated as relevant; volume and mute broadcasts for
            // any stream other than the one the current mode uses are ignored, while ringer
            // changes always pass.
            int changedStream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
            if (!"android.media.RINGER_MODE_CHANGED".equals(intent.getAction())
                    && changedStream >= 0 && changedStream != stream(soundMode)) return;

            // Coalesce bursts of broadcasts and probe AudioManager on the sound thread.
            if (audioRefreshQueued.compareAndSet(false, true)) soundHandler.post(applyAudioState);
        }
    };
    /**
     * Polls audio state every 100 ms while a sound preview runs and reschedules itself until the
     * preview stops or the instance closes; stopPreview removes it.
     */
    private final Runnable refreshAudio = new Runnable() {
        @Override public void run() {
            if (closed || !previewSound) return;
            // Turning the volume down to silence stops the running preview.
            boolean wasAllowed = audioAllowed;
            audioAllowed = canPlay(audio);
            if (!audioAllowed) {
                stopAudio();
            } else if (!wasAllowed) {
                play(true);
            }
            soundHandler.postDelayed(this, 100);
        }
    };
    // Snapshot of the preferences, read by touch events.
    private volatile boolean sound;
    private volatile boolean vibration;
    /**
     * "ring" selects the ringtone stream, "custom" uses the keyboard's own volume, and any other
     * value uses the media stream.
     */
    volatile String soundMode = "ring";
    volatile int effect;
    volatile int volume = 40;
    volatile int strength = 50;
    private volatile boolean customVibration;
    /**
     * Bumped by configure and stopPreview; queued tasks compare a captured copy against it and
     * drop themselves when the values differ.
     */
    volatile long generation;
    private volatile boolean previewSound;
    private volatile boolean previewVibration;
    /**
     * True when the current effect's sample is ready; cleared on a stream or effect change so
     * press skips sound until the sound thread prepares again.
     */
    private volatile boolean loaded;
    private volatile boolean audioAllowed;
    private KeySound.Bank bank;
    // State below is used on the sound thread.
    private boolean pendingAudition;
    private SoundPool pool;
    private int sampleId;
    /**
     * Stream id of the last forced (preview) play, with negative results clamped to 0; stopAudio
     * resets it.
     */
    int previewStream;
    /**
     * Reset to -1 at the start of each play and read afterwards by press for the audio_submit
     * diagnostic.
     */
    private int playResult;
    private String lastVibrationState;
    private String lastAudioState;
    private volatile boolean closed;
    /**
     * Repeats a vibration every duration + 65 ms; at strength 50 the duration is 62 ms, so it
     * fires every 127 ms.
     */
    private final Runnable pulse = new Runnable() {
        @Override public void run() {
            if (previewVibration && !closed) {
                vibrate();
                handler.postDelayed(this, vibrationDuration(strength) + 65L);
            }
        }
    };
    /**
     * Plays the forced preview sound every 120 ms on the sound thread.
     */
    private final Runnable previewTick = new Runnable() {
        @Override public void run() {
            if (!closed && previewSound) { play(true); soundHandler.postDelayed(this, 120); }
        }
    };

    /**
     * True only for the seven feedback keys that configure reads, not for the soundEffectV2 and
     * soundEffectV3 flags that selectedEffect writes.
     */
    static boolean feedbackPreference(String key) {
        return "sound".equals(key) || "soundMode".equals(key) || "soundEffect".equals(key)
                || "soundVolume".equals(key) || "vibration".equals(key)
                || "vibrationMode".equals(key) || "vibrationStrength".equals(key);
    }

    KeyFeedback(Context context) {
        // Keeps the application context so that the registered receiver and system services are
        // not tied to a shorter-lived context.
        this.context = context.getApplicationContext();
        vibrator = this.context.getSystemService(Vibrator.class);
        audio = this.context.getSystemService(AudioManager.class);
        // Attaching is posted so that it runs on the sound thread, ahead of any later sound work
        // that is queued there.
        soundHandler.post(() -> { if (!closed) KeySound.attach(this); });
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction("android.media.STREAM_MUTE_CHANGED_ACTION");
        // On API 33 and above the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(audioChanges, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(audioChanges, filter);
        }
    }

    private void applyAudioState() {
        // The flag is cleared before probing, so a broadcast that arrives during the probe queues
        // another run.
        audioRefreshQueued.set(false);
        if (closed) return;
        audioAllowed = canPlay(audio);
        if (!audioAllowed) stopAudio();
    }

    /** Snapshot the preferences once per edit instead of reading SharedPreferences under touch. */
    void configure(SharedPreferences preferences) {
        // Mode and effect are read before the closed check because selectedEffect may write
        // migration values to the preferences.
        String nextMode = preferences.getString("soundMode", "ring");
        int nextEffect = selectedEffect(preferences);
        if (closed) return;
        // A change of effect also counts as a change, because the prepared sample no longer
        // matches the selection.
        boolean streamChanged = stream(nextMode) != stream(soundMode)
                || nextEffect != effect;
        // Invalidates queued sound-thread tasks that captured an earlier generation, including key
        // presses that are still waiting.
        long nextGeneration = ++generation;
        if (streamChanged) loaded = false;
        soundMode = nextMode;
        effect = nextEffect;
        sound = preferences.getBoolean("sound", false);
        vibration = preferences.getBoolean("vibration", false);
        volume = soundPercent(preferences.getInt("soundVolume", 40));
        strength = percent(preferences.getInt("vibrationStrength", 50));
        customVibration = "custom".equals(preferences.getString("vibrationMode", "default"));
        logVibrationState();
        // Runs after any earlier posts on the same queue and does nothing if a newer configure or
        // stopPreview has happened since. Audio is stopped when the stream or effect changed, when
        // playback is disallowed, or when neither key sound nor a preview needs it.
        soundHandler.post(() -> {
            if (closed || nextGeneration != generation) return;
            if (streamChanged) {
                stopAudio();
                pendingAudition = false;
            }
            audioAllowed = canPlay(audio);
            if (!audioAllowed || (!sound && !previewSound)) stopAudio();
            if (sound || previewSound) prepareSound();
            if (previewSound && loaded) play(true);
        });
    }

    private int vibrationSetting(String key) {
        // Returns -1 when the setting is missing or cannot be read; callers treat -1 as not
        // disabled.
        try { return Settings.System.getInt(context.getContentResolver(), key, -1); }
        catch (RuntimeException ignored) { return -1; }
    }

    /**
     * Does nothing unless diagnostics are being collected, and logs only when the combined
     * signature differs from the last one logged. A hardware or amplitude value of -1 means the
     * query threw.
     */
    private void logVibrationState() {
        if (!DiagnosticLog.isCollecting()) return;
        int hardware = -1;
        int amplitude = -1;
        try {
            hardware = vibrator != null && vibrator.hasVibrator() ? 1 : 0;
            amplitude = hardware == 1 && vibrator.hasAmplitudeControl() ? 1 : 0;
        } catch (RuntimeException error) { DiagnosticLog.error("vibration_state_failed", error); }
        int haptic = vibrationSetting(Settings.System.HAPTIC_FEEDBACK_ENABLED);
        int keyboardHaptic = vibrationSetting("keyboard_vibration_enabled");
        boolean permitted = context.checkSelfPermission(Manifest.permission.VIBRATE)
                == PackageManager.PERMISSION_GRANTED;
        String signature = vibration + ":" + customVibration + ":" + strength + ":" + hardware
                + ":" + amplitude + ":" + haptic + ":" + keyboardHaptic + ":" + permitted;
        if (!signature.equals(lastVibrationState)) {
            lastVibrationState = signature;
            DiagnosticLog.vibrationState(vibration, customVibration, strength, hardware,
                    amplitude, haptic, keyboardHaptic, permitted);
        }
    }

    static int stream(String mode) {
        // Ring mode follows the ringtone stream; every other mode uses media.
        return "ring".equals(mode) ? AudioManager.STREAM_RING : AudioManager.STREAM_MUSIC;
    }

    /**
     * Clamps to 0 to 200, so custom gain can reach 2.0; for example, 150 becomes a gain of 1.5.
     */
    static int soundPercent(int value) {
        return Math.max(0, Math.min(200, value));
    }

    float gain() {
        // Custom mode uses the keyboard's own volume; other modes use a fixed gain.
        return "custom".equals(soundMode) ? volume / 100f : 0.65f;
    }

    static int percent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Strength 100 gives 4 + 116 = 120 ms, strength 1 gives 5 ms, and 0 or any negative value
     * gives 0. Values above 100 are clamped, so 150 also gives 120 ms.
     */
    static long vibrationDuration(int strength) {
        return strength <= 0 ? 0 : 4 + Math.round(percent(strength) * 1.16f);
    }

    /**
     * Plays one sample once. The generation is captured after configure, so this post survives
     * configure's own post, which runs first on the same queue. If the sample is not loaded yet,
     * pendingAudition defers the play to soundLoaded.
     */
    void audition(SharedPreferences preferences) {
        stopPreview();
        configure(preferences);
        if (closed) return;
        long queuedGeneration = generation;
        soundHandler.post(() -> {
            if (closed || queuedGeneration != generation) return;
            pendingAudition = true;
            prepareSound();
            if (loaded) {
                pendingAudition = false;
                play(false);
            }
        });
    }

    /**
     * Runs on the sound thread, where lastAudioState is kept. Custom mode skips every system
     * check, so only a zero gain blocks it; the three diagnostics are written only when the
     * stream, effect, gain, volume, ringer or mute state changes.
     */
    private boolean canPlay(AudioManager manager) {
        if (manager == null || gain() == 0) return false;
        if ("custom".equals(soundMode)) return true;
        int stream = stream(soundMode);
        int ringerMode = manager.getRingerMode();
        int streamVolume = manager.getStreamVolume(stream);
        boolean muted = manager.isStreamMute(stream);
        String signature = stream + ":" + effect + ":" + gain() + ":" + streamVolume + ":" + ringerMode
                + ":" + muted;
        if (!signature.equals(lastAudioState)) {
            lastAudioState = signature;
            DiagnosticLog.audio("audio_volume", 0, stream, effect, gain(), streamVolume);
            DiagnosticLog.audio("audio_ringer", 0, stream, effect, gain(), ringerMode);
            DiagnosticLog.audio("audio_muted", 0, stream, effect, gain(), muted ? 1 : 0);
        }
        // The ringtone stream stays silent unless the ringer is in normal mode.
        return (stream != AudioManager.STREAM_RING || ringerMode == AudioManager.RINGER_MODE_NORMAL)
                && !muted && streamVolume > 0;
    }

    static short[] samples(int kind) {
        return samples(kind, RATE);
    }

    /**
     * Synthesizes a 35 ms click; at 48000 Hz that is 1680 samples. Random is seeded with 7, so the
     * noise in kind 1 is identical on every call, and unknown kinds fall to the single 2400 Hz
     * tone.
     */
    static short[] samples(int kind, int sampleRate) {
        double rate = sampleRate;
        int count = sampleRate * 35 / 1000;
        short[] output = new short[count];
        double[] sample = new double[count];
        // Starts just above zero so the peak divisor below is never zero for a silent buffer.
        double peak = 1e-6;
        double rms = 0;
        Random random = new Random(7);

        for (int i = 0; i < count; i++) {
            double t = i / rate;
            double value;
            switch (kind) {
                case 1: value = (random.nextDouble() * 2 - 1) * Math.exp(-t * 100)
                        + Math.sin(t * 2 * Math.PI * 1700) * Math.exp(-t * 140); break;
                case 2: value = Math.sin(2 * Math.PI * (950 * t - 4200 * t * t)) * Math.exp(-t * 48); break;
                case 3: value = Math.sin(2 * Math.PI * (460 * t + 3800 * t * t)) * Math.exp(-t * 55); break;
                case 4: value = (Math.sin(2 * Math.PI * 1800 * t)
                        + Math.sin(2 * Math.PI * 2700 * t) * 0.35) * Math.exp(-t * 32); break;
                default: value = Math.sin(2 * Math.PI * 2400 * t) * Math.exp(-t * 130); break;
            }

            // Raised-cosine fade-in over 0.7 ms and fade-out over the last 6 ms.
            double attack = Math.min(1, i / (rate * 0.0007));
            double release = Math.min(1, (count - 1 - i) / (rate * 0.006));
            double fadeIn = 0.5 - 0.5 * Math.cos(Math.PI * attack);
            double fadeOut = 0.5 - 0.5 * Math.cos(Math.PI * release);
            sample[i] = value * (fadeIn * fadeOut);
            peak = Math.max(peak, Math.abs(sample[i]));
            rms += sample[i] * sample[i];
        }

        rms = Math.sqrt(Math.max(1e-6, rms / count));
        // Scales toward an RMS of 0.025 of full scale but caps the peak at 0.18. For example, with
        // an RMS of 0.2 and a peak of 0.9, the scale is min(0.125, 0.2) = 0.125, and the peak
        // lands near 3686.
        double scale = Math.min(0.025 / rms, 0.18 / peak);
        for (int i = 0; i < count; i++) {
            output[i] = (short) Math.round(sample[i] * scale * Short.MAX_VALUE);
        }
        return output;
    }

    void preload() {
        // Warms up the current sample on the sound thread only when key sound or a sound preview
        // needs it.
        soundHandler.post(() -> { if (closed) return; if (sound || previewSound) prepareSound(); });
    }

    private String soundPath() {
        // Effect 0 has no asset and so yields an empty path; other effects use asset effect - 1 at
        // the current sampleRate.
        return effect == 0 ? "" : KeySound.path(context, sampleRate, effect - 1);
    }

    /**
     * Must run on the sound thread because it replaces bank, pool and sampleId. Effect 0 counts as
     * loaded whenever an AudioManager exists, and APPLE_EFFECT also needs asset 12 ready. Any
     * failure leaves loaded false, so press skips the sound.
     */
    private void prepareSound() {
        if (closed) return;
        if (effect == 0) {
            loaded = audio != null;
            bank = null;
            pool = null;
            return;
        }

        try {
            int source = effect - 1;
            bank = KeySound.prepare(context, audio, soundMode, source);
            pool = bank.pool;
            sampleRate = bank.rate;
            sampleId = bank.ids[source];
            loaded = bank.ready[source] && (effect != APPLE_EFFECT || bank.ready[12]);
        } catch (RuntimeException error) {
            Log.w("KeyFeedback", "Sound preparation failed", error);
            loaded = false;
        }
    }

    /** Called by KeySound on the sound thread when a sample has finished loading. */
    void soundLoaded(KeySound.Bank target, int assetId) {
        // Ignores callbacks for a bank that is not current, for assets the selected effect does
        // not use, or for a bank built for another stream.
        if (closed || target != bank || (assetId != effect - 1 && (effect != APPLE_EFFECT
                || assetId != 12)) || target.streamType != stream(soundMode)) return;
        loaded = target.ready[effect - 1]
                && (effect != APPLE_EFFECT || target.ready[12]);
        sampleId = target.ids[effect - 1];
        if (!loaded) return;
        // A running preview takes priority; otherwise a deferred audition plays once and is then
        // cleared.
        if (previewSound) play(true);
        else if (pendingAudition) {
            pendingAudition = false;
            play(false);
        }
    }

    private void play(boolean force) {
        // A null tag selects the ordinary asset, so previews and auditions of APPLE_EFFECT never
        // use the functional-key sound.
        play(force, soundAsset(effect, null));
    }

    /**
     * The force flag marks preview plays, whose stream id is kept in previewStream. Custom mode
     * plays even when loaded is false, and a disallowed state or zero gain stops audio instead of
     * playing.
     */
    private void play(boolean force, int asset) {
        playResult = -1;
        if (closed || (!loaded && !"custom".equals(soundMode))) return;
        try {
            if (!audioAllowed || gain() == 0) { stopAudio(); return; }
            if ("custom".equals(soundMode)) {
                int stream = KeySound.playCustom(this, force, effect == 0 ? 0 : asset);
                playResult = stream;
                if (force) previewStream = Math.max(0, stream);
                return;
            }
            // Effect 0 uses the platform click at a fixed volume of 0.4 and reports a result of 1.
            if (effect == 0) {
                audio.playSoundEffect(AudioManager.FX_KEY_CLICK, "custom".equals(soundMode) ? gain() : 0.4f);
                playResult = 1;
                return;
            }
            // Skip a bank that was prepared for a different stream.
            if (bank == null || bank.streamType != stream(soundMode)) return;
            int stream = KeySound.play(this, bank, asset, gain(), force);
            playResult = stream;
            if (force) previewStream = Math.max(0, stream);
        } catch (RuntimeException error) {
            Log.w("KeyFeedback", "Audio playback failed", error);
            stopAudio();
        }
    }

    static VibrationEffect vibrationEffect(int strength, boolean amplitudeControl) {
        return VibrationEffect.createOneShot(vibrationDuration(strength),
                amplitudeControl ? amplitude(strength) : VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /**
     * Maps 0 to 100 onto 1 to 255: strength 50 gives round(127.5) = 128, and 100 gives 255.
     * Strength 0 gives 0.
     */
    static int amplitude(int strength) {
        return strength <= 0 ? 0 : Math.max(1, Math.round(percent(strength) * 255f / 100));
    }

    void press(View anchor) { press(anchor, true); }

    /** Gives the press feedback without sound; vibration still runs. */
    void pressSilent(View anchor) { press(anchor, false); }

    /**
     * Runs on the touch thread. The asset is chosen from the view tag here, and the play is
     * dropped if it waits on the sound queue longer than KeySound.MAX_WAIT_MS or the generation
     * changes. Any running preview from any instance stops first.
     */
    private void press(View anchor, boolean playsSound) {
        if (closed) return;
        // Keys that handle their own touch feedback are skipped.
        if (anchor instanceof GlassKey && ((GlassKey) anchor).hasTouchFeedback()) return;
        long start = DiagnosticLog.touchTime;
        if (start > 0) DiagnosticLog.touchLatency("feedback_dispatch_delay", SystemClock.uptimeMillis() - start);
        KeyFeedback owner = previewOwner.get();
        if (owner != null) owner.stopPreview();
        if (playsSound && sound && loaded) {
            long requestedAt = SystemClock.uptimeMillis();
            // A configure that happens before the queued play runs makes this press silent rather
            // than letting it play a stale effect.
            long acceptedGeneration = generation;
            int asset = soundAsset(effect, anchor.getTag());
            soundHandler.post(() -> {
                long queueDelay = SystemClock.uptimeMillis() - requestedAt;
                if (closed || acceptedGeneration != generation || !sound || queueDelay > KeySound.MAX_WAIT_MS) return;
                DiagnosticLog.audio("audio_ready", 0, stream(soundMode), effect, gain(),
                        !loaded ? -4 : !audioAllowed ? -5 : 1);
                DiagnosticLog.audio("audio_queue", queueDelay, stream(soundMode), effect, gain(), 1);
                long submitted = SystemClock.uptimeMillis();
                play(false, asset);
                DiagnosticLog.audio("audio_submit", SystemClock.uptimeMillis() - submitted,
                        stream(soundMode), effect, gain(), playResult);
            });
        }
        if (playsSound && sound && !loaded) {
            DiagnosticLog.audio("audio_not_loaded", 0, stream(soundMode), effect, gain(), -4);
        }
        if (vibration) {
            if (customVibration) vibrate();
            else {
                boolean handled = anchor.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                DiagnosticLog.event(handled ? "haptic_accepted" : "haptic_rejected", 0);
                if (!handled && vibrationSetting(Settings.System.HAPTIC_FEEDBACK_ENABLED) != 0
                        && vibrationSetting("keyboard_vibration_enabled") != 0) vibrateDefault();
            }
        }
    }

    /**
     * API 29 and above uses the predefined click; older releases use a 20 ms one-shot at default
     * amplitude.
     */
    static VibrationEffect defaultVibrationEffect() {
        return Build.VERSION.SDK_INT >= 29
                ? VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                : VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    private void vibrateDefault() { vibrate(defaultVibrationEffect()); }

    private void vibrate() {
        // A strength of 0 is logged and skipped rather than submitted as a zero-length effect.
        if (strength == 0) { DiagnosticLog.event("vibration_zero", 0); return; }
        if (vibrator == null) { DiagnosticLog.event("vibration_unavailable", 0); return; }
        vibrate(vibrationEffect(strength, vibrator.hasAmplitudeControl()));
    }

    /**
     * A missing vibrator or one without hardware is logged and skipped, and a failure thrown by
     * vibrate is logged instead of propagated.
     */
    private void vibrate(VibrationEffect effect) {
        if (vibrator == null || !vibrator.hasVibrator()) {
            DiagnosticLog.event("vibration_unavailable", 0);
            return;
        }
        try {
            vibrator.vibrate(effect, VIBRATION_ATTRIBUTES);
            DiagnosticLog.event("vibration_submitted", 0);
        } catch (RuntimeException error) {
            DiagnosticLog.error("vibration_failed", error);
        }
    }

    /** Starts a repeating sound or vibration preview; sound previews stop when audio becomes silent. */
    void startPreview(boolean sound, SharedPreferences preferences) {
        stopPreview();
        configure(preferences);
        if (closed) return;
        KeyFeedback owner = previewOwner.get();
        if (owner != null && owner != this) owner.stopPreview();
        previewOwner = new WeakReference<>(this);
        previewSound = sound;
        previewVibration = !sound;
        if (sound) {
            // Preparation and the first tick run on the same sound queue.
            long queuedGeneration = generation;
            // Preparing first lets the first tick play immediately when the bank is already ready;
            // otherwise soundLoaded resumes the preview once the sample loads.
            soundHandler.post(() -> {
                if (closed || !previewSound || queuedGeneration != generation) return;
                prepareSound();
                previewTick.run();
                soundHandler.post(refreshAudio);
            });
        } else pulse.run();
    }

    /** Reapplies the preferences and restarts the running preview with them. */
    void updatePreview(SharedPreferences preferences) {
        // In non-custom modes configure's own post already replays the sound once loaded, so only
        // custom mode needs the extra play here.
        configure(preferences);
        if (previewSound && "custom".equals(soundMode)) {
            soundHandler.post(() -> { if (!closed && previewSound) play(true); });
        }
        if (previewVibration) {
            // The current vibration is cancelled and the pulse restarted so that the new strength
            // and interval apply at once.
            cancelVibration();
            handler.removeCallbacks(pulse);
            pulse.run();
        }
    }

    boolean isPreviewing() {
        return previewSound || previewVibration;
    }

    private void stopAudio() {
        KeySound.stop(this);
        previewStream = 0;
    }

    private void cancelVibration() {
        if (vibrator != null) try { vibrator.cancel(); }
        catch (RuntimeException ignored) {}
    }

    /**
     * The generation bump drops queued presses, auditions and preview starts. Sound-thread state
     * is cleared through a post because only that thread touches it.
     */
    void stopPreview() {
        if (previewOwner.get() == this) previewOwner.clear();
        generation++;
        previewSound = false;
        previewVibration = false;
        handler.removeCallbacks(pulse);
        soundHandler.removeCallbacks(refreshAudio);
        soundHandler.removeCallbacks(previewTick);
        soundHandler.post(() -> { pendingAudition = false; stopAudio(); });
        cancelVibration();
    }

    /**
     * The early return ensures the receiver is unregistered only once. closed is set after
     * stopPreview, and the detach post clears the bank after the queued stop.
     */
    @Override public void close() {
        if (closed) return;
        stopPreview();
        closed = true;
        loaded = false;
        soundHandler.post(() -> {
            KeySound.detach(this);
            bank = null;
            pool = null;
            sampleId = 0;
        });
        context.unregisterReceiver(audioChanges);
    }

    /**
     * Clamps the stored value to 0 to 12. When the soundEffectV3 flag is absent, an existing value
     * is converted and shifted up by one for the system-default slot, then written back along with
     * both flags. With no stored key, 0 is written.
     */
    static int selectedEffect(SharedPreferences preferences) {
        int last = EFFECTS.length - 1;
        // Stored values from older versions are shifted once to the current numbering.
        int stored = Math.max(0, Math.min(last, preferences.getInt("soundEffect", 0)));
        if (!preferences.getBoolean("soundEffectV3", false)) {
            int migrated = 0;
            if (preferences.contains("soundEffect")) {
                boolean savedWithV2 = preferences.getBoolean("soundEffectV2", false);
                // For example, a V2 value of 4 becomes 5, while a value without the V2 flag, such
                // as 3, becomes migrateEffect(3) + 1 = 2.
                stored = savedWithV2 ? Math.min(10, stored) : migrateEffect(stored);
                migrated = stored + 1;
            }
            preferences.edit().putInt("soundEffect", migrated)
                    .putBoolean("soundEffectV2", true).putBoolean("soundEffectV3", true).apply();
            return migrated;
        }
        return stored;
    }

    static int migrateEffect(int stored) {
        // Maps 2 to 2, 3 to 1 and 1 to 4; every other value maps to 0.
        return stored == 2 ? 2 : stored == 3 ? 1 : stored == 1 ? 4 : 0;
    }
}
