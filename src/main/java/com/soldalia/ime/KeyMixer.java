/*
 * Software mixer for key-click sounds: play() drops a sample array into one of four round-robin
 * voice slots, and a background thread at urgent-audio priority repeatedly sums the slots into
 * 16-bit mono bursts and writes them to one low-latency streaming AudioTrack. The voice arrays,
 * positions and gains are shared between callers and the mixing thread under the instance lock.
 * The thread throttles on the unplayed backlog and grows the track buffer by one burst after each
 * new underrun. Instances come only from start(), and stop() ends the thread and releases the
 * track.
 */
package com.soldalia.ime;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTimestamp;
import android.media.AudioTrack;

import java.util.Arrays;

/**
 * A self-contained mixing engine: up to four key-click voices are summed in software and
 * streamed to a single AudioTrack, so the platform mixer sees exactly one stream.
 */
final class KeyMixer {
    /**
     * Fixed slot count; a fifth overlapping click overwrites the oldest slot.
     */
    static final int VOICES = 4;

    private final AudioTrack track;
    private final int channel;
    private final int burst;
    private final int rate;
    private final Thread thread;
    private final float[][] voices = new float[VOICES][];
    private final int[] positions = new int[VOICES];
    private final float[] gains = new float[VOICES];
    /**
     * Next slot to overwrite, cycling 0 to 3; guarded by this.
     */
    private int nextVoice;
    private volatile boolean running = true;
    // Frames written so far, compared against the 32-bit wrapped playback head.
    private volatile long written;
    /**
     * Last underrun count seen; read and written only by the mixing thread.
     */
    private int underruns;

    private KeyMixer(AudioTrack track, int channel, int rate, int burst) {
        this.track = track;
        this.channel = channel;
        this.rate = rate;
        this.burst = burst;
        thread = new Thread(this::loop, "SoldaLia-mixer");
    }

    static KeyMixer start(int channel, int rate, int burst) {
        // Clamp the burst to 64..1024 frames, e.g. 2000 becomes 1024 and 10 becomes 64.
        burst = Math.max(64, Math.min(1024, burst));
        AudioTrack track = null;
        try {
            int minimum = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The requested capacity is at least burst * 8 bytes, i.e. four bursts of 2-byte mono
            // frames, leaving room for the loop to grow the buffer size beyond its initial two
            // bursts.
            track = new AudioTrack.Builder()
                    .setAudioAttributes(KeySound.attributes(channel))
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(Math.max(minimum, burst * 8))
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build();
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("mixer init");
            }
            // Start with a two-burst buffer; the loop grows it on underruns.
            track.setBufferSizeInFrames(burst * 2);
            track.play();
            KeyMixer mixer = new KeyMixer(track, channel, rate, burst);
            mixer.thread.start();
            DiagnosticLog.audio("audio_mixer", burst, channel, 0, 0f, rate);
            return mixer;
        } catch (RuntimeException failure) {
            if (track != null) track.release();
            DiagnosticLog.audio("audio_mixer_failed", 0, channel, 0, 0f, -1);
            return null;
        }
    }

    int rate() {
        return rate;
    }

    int channel() {
        return channel;
    }

    /** The mixed stream's actual endpoint, for diagnostics. */
    String routedDevice() {
        try {
            AudioDeviceInfo device = track.getRoutedDevice();
            if (device == null) return "unknown";
            // Both wired types map to "wired" and both USB types to "usb"; other types report
            // their numeric type.
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wired";
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker";
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bt_a2dp";
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bt_sco";
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_USB_DEVICE: return "usb";
                default: return "type" + device.getType();
            }
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }

    void play(float[] samples, float gain) {
        if (samples == null || samples.length == 0) return;
        // The lock keeps the mixing thread from summing a slot while it is being replaced; the new
        // click restarts at sample 0.
        synchronized (this) {
            voices[nextVoice] = samples;
            positions[nextVoice] = 0;
            gains[nextVoice] = gain;
            // After slot 3 the next click wraps to slot 0, cutting that voice off even if it is
            // still playing.
            nextVoice = (nextVoice + 1) % VOICES;
        }
    }

    /** Sums active voices into PCM, advancing their positions and retiring finished ones. */
    static void mix(float[][] voices, int[] positions, float[] gains, float[] acc,
                    short[] out, int frames) {
        // acc and out must hold at least frames entries; zeroing means only active voices
        // contribute.
        Arrays.fill(acc, 0, frames, 0f);
        for (int v = 0; v < voices.length; v++) {
            float[] voice = voices[v];
            if (voice == null) continue;
            int from = positions[v];
            // Limited by the samples left, e.g. length 300, from 256, frames 256 gives count 44;
            // the rest of the burst gets nothing from this voice and it is retired.
            int count = Math.min(frames, voice.length - from);
            float gain = gains[v];
            for (int i = 0; i < count; i++) acc[i] += voice[from + i] * gain;
            positions[v] = from + count;
            if (positions[v] >= voice.length) voices[v] = null;
        }
        for (int i = 0; i < frames; i++) {
            // Scale the -1..1 range to 16 bits and clamp, so overlapping voices above full scale
            // clip rather than wrap, e.g. 1.5 becomes 49150 and then 32767.
            out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(acc[i] * 32767f)));
        }
    }

    private void loop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] out = new short[burst];
        float[] acc = new float[burst];
        while (running) {
            // Poll every 1 ms while the backlog reaches twice the current buffer size, so mixing
            // cannot run far ahead of playback and new clicks enter a near-term burst.
            if (backlog() >= track.getBufferSizeInFrames() * 2L) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException interrupted) {
                    return;
                }
                continue;
            }
            synchronized (this) {
                // Mixing under the lock stops play() from swapping a voice mid-burst.
                mix(voices, positions, gains, acc, out, burst);
            }
            int wrote;
            try {
                // A thrown exception or a negative error code ends the loop for good, after which
                // no more clicks are heard.
                wrote = track.write(out, 0, out.length, AudioTrack.WRITE_BLOCKING);
            } catch (RuntimeException failure) {
                return;
            }
            if (wrote < 0) return;
            // Only this thread updates written; volatile lets latencyMs() on other threads see it.
            written += wrote;
            int count = track.getUnderrunCount();
            if (count > underruns) {
                underruns = count;
                // Grow by one burst, capped at capacity, e.g. burst 256 and size 512 give 768.
                int grown = Math.min(track.getBufferCapacityInFrames(), track.getBufferSizeInFrames() + burst);
                track.setBufferSizeInFrames(grown);
                DiagnosticLog.audio("audio_underrun", grown, channel, 0, 0f, count);
            }
        }
    }

    /**
     * Frames written but not yet played. The playback head is a 32-bit counter, so the difference
     * is taken modulo 2^32.
     */
    private long backlog() {
        // Masking handles head wrap, e.g. written 2^32 + 100 and a wrapped head of 40 give a
        // backlog of 60.
        return (written - track.getPlaybackHeadPosition()) & 0xFFFFFFFFL;
    }

    /** Estimated delay until a freshly written sample is played, in milliseconds. */
    float latencyMs() {
        try {
            AudioTimestamp timestamp = new AudioTimestamp();
            if (track.getTimestamp(timestamp)) {
                // Advance the timestamped frame by the time elapsed since it was taken.
                double advanced = timestamp.framePosition
                        + (System.nanoTime() - timestamp.nanoTime) * (double) rate / 1_000_000_000.0;
                // E.g. rate 48000, written 10000 and advanced 9520 give 480 frames, i.e. 10 ms;
                // clamped at 0.
                return (float) Math.max(0, (written - advanced) * 1000 / rate);
            }
            // Without a timestamp, fall back to the written-but-unplayed backlog.
            return backlog() * 1000f / rate;
        } catch (RuntimeException unavailable) {
            // -1 signals that no estimate could be made.
            return -1;
        }
    }

    void stop() {
        // Clear the flag first so the loop exits at its next check; pause and flush then discard
        // queued audio.
        running = false;
        try {
            track.pause();
            track.flush();
        } catch (RuntimeException ignored) {}
        try {
            thread.join(200);
        } catch (InterruptedException interrupted) {
            // Restore the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        try {
            track.stop();
        } catch (RuntimeException ignored) {}
        track.release();
    }

}
