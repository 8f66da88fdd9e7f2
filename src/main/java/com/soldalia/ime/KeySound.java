/*
 * Plays keyboard click sounds through two paths: per-stream-type SoundPool banks that play WAV
 * files generated into the cache directory, and, for the "custom" sound mode, static AudioTrack
 * instances built from normalized PCM. Clients register with attach and detach. When the last one
 * detaches, a delayed task releases every pool and cache, unless a client attaches first. Finite
 * clicks share a two-slot ring per bank, while one looping SoundPool stream at a time is tracked
 * globally along with its owner. Synthesis, file writes and load callbacks run on one lazily
 * started audio-priority handler thread.
 */
package com.soldalia.ime;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Shared Android audio pool; one active loop prevents concurrent looped streams. */
final class KeySound {
    static final long MAX_WAIT_MS = 40L;

    /** One bank per Android stream type. */
    private static final Map<Integer, Bank> banks = new HashMap<>();
    /**
     * PCM bytes for the custom path, keyed by output rate in the upper bits and effect in the low
     * 16. For example, rate 48000 and effect 5 give 48000 × 65536 + 5. The whole map is emptied
     * once it holds 32 entries.
     */
    private static final Map<Long, byte[]> customPcmCache = new HashMap<>();
    /**
     * Registered clients. Load-complete notices go to each of them, and an empty set is what lets
     * releaseIdle tear everything down.
     */
    private static final Set<KeyFeedback> clients = new HashSet<>();

    /**
     * Posted 30 seconds after the last detach, and attach removes it. The emptiness check covers a
     * client that arrived after it was posted. It stops all playback and removes load listeners
     * before releasing each pool. It then clears both caches, so the next prepare rebuilds from
     * scratch.
     */
    private static final Runnable releaseIdle = () -> {
        if (!clients.isEmpty()) return;
        stop(null);
        for (Bank bank : banks.values()) {
            bank.pool.setOnLoadCompleteListener(null);
            bank.pool.release();
        }
        banks.clear();
        customPcmCache.clear();
    };

    /**
     * Stream id, bank and owner of the single looping SoundPool stream. Zero and nulls mean none
     * is active, and stop resets all three together.
     */
    private static int playingStream;
    private static Bank playingBank;

    private static KeyFeedback playingOwner;
    private static Handler handler;

    /** Lazily starts the private audio thread used for synthesis, file I/O, and SoundPool. */
    static synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("SoldaLia-audio", Process.THREAD_PRIORITY_AUDIO);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    static void attach(KeyFeedback client) {
        // Cancels a pending teardown, so a quick detach followed by attach keeps the loaded pools.
        handler().removeCallbacks(releaseIdle);
        clients.add(client);
    }

    static void detach(KeyFeedback client) {
        clients.remove(client);
        stop(client);
        // Teardown waits 30 seconds so that a client returning soon reuses the loaded samples.
        if (clients.isEmpty()) handler().postDelayed(releaseIdle, 30_000L);
    }

    /** Converts a 44.1 kHz 16-bit little-endian PCM asset to the output rate. */
    static short[] assetSamples(Context context, int effect, int rate) throws IOException {
        byte[] raw;
        try (InputStream input = context.getAssets().open("sounds/key-" + effect + ".pcm");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int length; (length = input.read(buffer)) != -1;) output.write(buffer, 0, length);
            raw = output.toByteArray();
        }
        // An odd byte count cannot hold whole 16-bit samples, and an empty asset would leave no
        // frame to interpolate from.
        if (raw.length == 0 || (raw.length & 1) != 0) throw new IOException("Invalid sound data");

        int sourceFrames = raw.length / 2;
        short[] source = new short[sourceFrames];
        for (int i = 0; i < source.length; i++) {
            // The low byte is masked to stay unsigned while the high byte keeps its sign, which
            // yields a signed little-endian sample.
            int low = raw[i * 2] & 0xff;
            source[i] = (short) ((raw[i * 2 + 1] << 8) | low);
        }

        // Output length scales with the rate ratio and is at least one frame. For example, 44,100
        // source frames at 48,000 Hz give 48,000 frames.
        int outputFrames = Math.max(1, Math.round((float) source.length * rate / 44_100f));
        short[] resampled = new short[outputFrames];
        for (int i = 0; i < outputFrames; i++) {
            // Linear interpolation between neighbouring source frames. At 48,000 Hz, output frame
            // 1 maps to source position 0.91875, so it takes about 8% of frame 0 plus 92% of frame
            // 1. Indices are clamped, so the last frames repeat the final sample instead of
            // reading past the end.
            double position = i * 44_100d / rate;
            int first = Math.min((int) position, source.length - 1);
            int second = Math.min(first + 1, source.length - 1);
            double fraction = position - first;
            double value = source[first] + (source[second] - source[first]) * fraction;
            resampled[i] = (short) Math.round(value);
        }
        return resampled;
    }


    /** Returns the generated WAV path used as one SoundPool resource. */
    static String path(Context context, int rate, int effect) {
        // The rate is part of the name, so banks at different output rates never share a file.
        // Bank.load writes the file only when it is absent.
        return new File(context.getCacheDir(),
                "key-sound-v5-" + rate + "-" + effect + ".wav").getAbsolutePath();
    }

    /** Creates and warms the SoundPool for the active stream/output rate. */
    static Bank prepare(Context context, AudioManager audioManager, String soundMode, int effect) {
        int streamType = KeyFeedback.stream(soundMode);
        Bank bank = banks.get(streamType);
        // The output rate is read once, when a stream type's bank is first built, and null is
        // passed when no AudioManager is given. Later calls reuse that bank and its rate.
        if (bank == null) {
            int rate = KeyFeedback.outputRate(audioManager == null ? null
                    : audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            bank = new Bank(streamType, rate);
            banks.put(streamType, bank);
            DiagnosticLog.audio("audio_rate", 0, streamType, effect, 0, rate);
        }
        // Values outside the bank are ignored.
        if (effect >= 0 && effect < bank.ids.length) bank.load(context, effect);
        // Effect 11 also warms effect 12.
        if (effect == 11 && 12 < bank.ids.length) bank.load(context, 12);
        return bank;
    }

    /** Loads or reuses the 16-bit PCM bytes for the currently selected custom effect. */
    private static byte[] customPcmBytes(Context context, int effect, int rate) throws IOException {
        // The key combines rate and effect, so a rate change never returns bytes built for another
        // rate.
        long key = ((long) rate << 16) | (effect & 0xffffL);
        byte[] cached = customPcmCache.get(key);
        if (cached != null) return cached;

        // Effects below 3 are synthesized by KeyFeedback, with effect 1 passed as 3. All other
        // effects are read from bundled assets.
        short[] samples = effect < 3
                ? KeyFeedback.samples(effect == 1 ? 3 : effect, rate)
                : assetSamples(context, effect, rate);
        samples = normalizedSamples(samples);
        byte[] pcm = new byte[samples.length * 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        // Clearing everything at 32 entries bounds memory without tracking use order.
        if (customPcmCache.size() >= 32) customPcmCache.clear();
        customPcmCache.put(key, pcm);
        return pcm;
    }

    /** Converts the user volume percentage to a track gain. */
    static float customVolume(int volumePercentage) {
        // The percentage from soundPercent is halved and raised to the power 1.5. So 100 gives
        // 0.5^1.5 ≈ 0.354, and 200 gives 1.0.
        return (float) Math.pow(KeyFeedback.soundPercent(volumePercentage) / 200.0, 1.5);
    }

    /** Preserves relative waveform shape while peak-limiting digital headroom. */
    static short[] normalizedSamples(short[] samples) {
        // Every sample is scaled by the same factor so the loudest reaches 31,000; a peak of
        // 15,500 doubles all samples. All-zero input returns silence rather than dividing by zero.
        int peak = 0;
        for (short sample : samples) peak = Math.max(peak, Math.abs(sample));
        short[] normalized = new short[samples.length];
        if (peak == 0) return normalized;

        double gain = 31_000d / peak;
        for (int i = 0; i < samples.length; i++) {
            normalized[i] = (short) Math.round(samples[i] * gain);
        }
        return normalized;
    }

    /** Plays one owner-scoped user-sound stream. */
    static int playCustom(KeyFeedback owner, boolean loop) {
        // Owner effect numbers are shifted down by one and floored at zero. Owner effects 0 and 1
        // both play effect 0, and 4 plays 3.
        return playCustom(owner, loop, Math.max(0, owner.effect - 1));
    }

    /**
     * Plays the given effect through a static AudioTrack; returns its session id or -1.
     */
    static int playCustom(KeyFeedback owner, boolean loop, int effect) {
        // A loop already running the same effect is kept and only its volume is refreshed, so
        // repeated calls during key repeat do not restart the sound.
        if (loop && customTracks.containsKey(owner)
                && Integer.valueOf(effect).equals(customLoops.get(owner)) && owner.gain() > 0) {
            AudioTrack active = customTracks.get(owner);
            active.setVolume(customVolume(owner.volume));
            return active.getAudioSessionId();
        }

        // Any previous track for this owner is stopped and released first, so each owner holds at
        // most one AudioTrack.
        stopCustom(owner);
        if (owner.gain() <= 0) return -1;

        try {
            byte[] pcm = customPcmBytes(owner.context, effect, owner.sampleRate);
            int frames = pcm.length / 2;
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(owner.sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(CUSTOM_ATTRIBUTES)
                    .setAudioFormat(format)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.length)
                    .build();
            // The track is registered before writing, so the failure path's stopCustom also
            // releases a track whose write fails.
            customTracks.put(owner, track);
            if (track.write(pcm, 0, pcm.length) != pcm.length) {
                throw new IOException("Incomplete audio buffer");
            }
            track.setVolume(customVolume(owner.volume));
            if (loop) {
                // The loop points span every frame, and -1 repeats indefinitely until stopCustom.
                track.setLoopPoints(0, frames, -1);
                customLoops.put(owner, effect);
            }
            track.play();
            if (!loop) {
                // A one-shot track is released 100 ms after its length; 4,800 frames at 48,000 Hz
                // stop at 200 ms. The identity check leaves a newer track for the same owner
                // untouched.
                long durationMs = Math.max(1, 1000L * frames / owner.sampleRate);
                handler().postDelayed(() -> {
                    if (customTracks.get(owner) == track) stopCustom(owner);
                }, durationMs + 100L);
            }
            return track.getAudioSessionId();
        } catch (IOException | RuntimeException error) {
            Log.w("KeySound", "Custom audio playback failed", error);
            // Releases any half-built track, so failed playback leaves no entry in either map.
            stopCustom(owner);
            DiagnosticLog.audio("custom_audio_error", owner.generation, 0, owner.effect,
                    owner.gain(), -1);
            return -1;
        }
    }

    private static void stopCustom(KeyFeedback owner) {
        // A null owner stops every custom track. The key set is copied because the recursive calls
        // remove entries during iteration.
        if (owner == null) {
            for (KeyFeedback current : new ArrayList<>(customTracks.keySet())) {
                stopCustom(current);
            }
            return;
        }
        customLoops.remove(owner);
        AudioTrack track = customTracks.remove(owner);
        if (track == null) return;
        try {
            // Stop errors are swallowed so that release still runs and frees the native track.
            track.stop();
        } catch (RuntimeException ignored) {
        }
        track.release();
    }

    /** Plays one effect and returns its stream id, or -1 when nothing can play. */
    static int play(KeyFeedback owner, Bank bank, int effect, float gain, boolean loop) {
        if (owner == null) {
            return -1;
        }
        if (effect < 0 || effect >= KeyFeedback.EFFECTS.length) {
            return -1;
        }
        if (gain <= 0) return -1;
        // Custom mode bypasses the banks entirely, so a null bank still plays here.
        if ("custom".equals(owner.soundMode)) return playCustom(owner, loop, effect);
        // A sample that is still loading, or failed to load, yields -1 rather than queueing
        // playback.
        if (bank == null || effect >= bank.ready.length || effect >= bank.ids.length
                || !bank.ready[effect]) {
            return -1;
        }
        if (loop) {
            // Starting a loop stops every finite and looping stream of every owner, which keeps
            // only one loop alive.
            stop(null);
        } else if (bank.streams[bank.nextStream] != 0) {
            bank.pool.stop(bank.streams[bank.nextStream]);
            bank.streams[bank.nextStream] = 0;
            bank.owners[bank.nextStream] = null;
        }
        // SoundPool returns 0 when it cannot start a stream; in that case no slot or loop state is
        // recorded.
        int stream = bank.pool.play(bank.ids[effect], gain, gain, 1, 0, 1);
        if (stream != 0) {
            if (loop) {
                playingOwner = owner;
                playingBank = bank;
                playingStream = stream;
            } else {
                bank.streams[bank.nextStream] = stream;
                bank.owners[bank.nextStream] = owner;
                // Advances the ring index, alternating between 0 and 1.
                bank.nextStream = (bank.nextStream + 1) % bank.streams.length;
            }
        }
        return stream;
    }

    /** Stops finite copies for one client and always the matching active repeat beep. */
    static void stop(KeyFeedback owner) {
        // A null owner clears every bank slot and the loop. Otherwise only this owner's slots are
        // cleared, and the loop only if this owner started it.
        stopCustom(owner);
        for (Bank bank : banks.values()) {
            for (int i = 0; i < bank.streams.length; i++) {
                if (owner != null && bank.owners[i] != owner) continue;
                if (bank.streams[i] != 0) bank.pool.stop(bank.streams[i]);
                bank.streams[i] = 0;
                bank.owners[i] = null;
            }
        }
        if (owner != null && playingOwner != owner) return;
        if (playingBank != null && playingStream != 0) {
            playingBank.pool.stop(playingStream);
        }
        // Clears the preview stream id held by the loop's owner, so it no longer refers to a
        // stopped stream.
        if (playingOwner != null) playingOwner.previewStream = 0;
        playingOwner = null;
        playingBank = null;
        playingStream = 0;
    }

    /** Per-stream bounded-overlap pool tied to one Android stream and rate. */
    static final class Bank {
        /**
         * Ring index into streams and owners for the next finite click.
         */
        private int nextStream;

        final SoundPool pool;
        /**
         * One sample id per effect, with 0 meaning not loaded or failed. ready turns true only
         * after a successful load callback, and started records when each load began, for the
         * latency log.
         */
        final int[] ids = new int[13];
        final boolean[] ready = new boolean[ids.length];
        final long[] started = new long[ids.length];

        /**
         * Two slots, matching setMaxStreams(2), pair each finite stream id with the client that
         * started it, so stop can target one client.
         */
        final int[] streams = new int[2];
        final KeyFeedback[] owners = new KeyFeedback[2];

        final int streamType;
        final int rate;

        Bank(int streamType, int rate) {
            this.streamType = streamType;
            this.rate = rate;
            pool = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(attributes(streamType))
                    .build();

            // Load callbacks are moved onto the audio handler thread. A callback for a pool that
            // has been replaced, or released by releaseIdle, is dropped.
            pool.setOnLoadCompleteListener((loadedPool, sampleId, status) -> handler().post(() -> {
                if (banks.get(streamType) != Bank.this || loadedPool != pool) return;
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == sampleId) {
                        ready[i] = status == 0;
                        DiagnosticLog.audio("audio_load", SystemClock.uptimeMillis() - started[i],
                                streamType, i, 0, status);
                        // A failed load is unloaded and its id reset to 0, so a later load call
                        // retries it.
                        if (status != 0) {
                            pool.unload(sampleId);
                            ids[i] = 0;
                        }
                        // Notify every client that this sample finished loading.
                        for (KeyFeedback client : new HashSet<>(clients)) client.soundLoaded(Bank.this, i);
                        break;
                    }
                }
            }));
        }

        void load(Context context, int effect) {
            // Returns early for an effect already requested or loaded, so callers may call load
            // repeatedly.
            if (ids[effect] != 0) return;
            File file = new File(KeySound.path(context, rate, effect));
            try {
                if (!file.isFile()) {
                    short[] samples = effect < 3
                            ? KeyFeedback.samples(effect == 1 ? 3 : effect, rate)
                            : KeySound.assetSamples(context, effect, rate);
                    // Builds a 44-byte header for mono 16-bit PCM at the bank's rate, followed by
                    // the samples, in one little-endian buffer.
                    ByteBuffer wav = ByteBuffer.allocate(44 + samples.length * 2)
                            .order(ByteOrder.LITTLE_ENDIAN);
                    wav.putInt(0x46464952).putInt(36 + samples.length * 2).putInt(0x45564157);
                    wav.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1);
                    wav.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
                    wav.putInt(0x61746164).putInt(samples.length * 2);
                    for (short sample : samples) wav.putShort(sample);
                    // Written to a temporary file and then renamed, so an interrupted write never
                    // leaves a partial file that the isFile check would accept.
                    File partial = new File(file.getPath() + ".tmp");
                    try (FileOutputStream output = new FileOutputStream(partial)) {
                        output.write(wav.array());
                    }
                    if (!partial.renameTo(file)) throw new IOException("Could not save sound file");
                }
                started[effect] = SystemClock.uptimeMillis();
                // ready stays false until the load callback reports success.
                ids[effect] = pool.load(file.getAbsolutePath(), 1);
            } catch (IOException | RuntimeException error) {
                // Failures in generating or saving the file leave ids[effect] at 0, so a later
                // prepare retries.
                Log.w("KeySound", "Sound preparation failed", error);
            }
        }
    }

    /**
     * The legacy stream type ties the pool's volume and routing to the chosen Android stream.
     */
    static AudioAttributes attributes(int streamType) {
        return new AudioAttributes.Builder()
                .setLegacyStreamType(streamType)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /**
     * Custom tracks carry no legacy stream type and request enforced audibility.
     */
    private static final AudioAttributes CUSTOM_ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
            .build();
    /**
     * One static AudioTrack per owner for custom mode. Entries are removed and released only
     * through stopCustom.
     */
    private static final Map<KeyFeedback, AudioTrack> customTracks = new HashMap<>();
    /** Effect of each owner's custom track while it loops. */
    private static final Map<KeyFeedback, Integer> customLoops = new HashMap<>();
}
