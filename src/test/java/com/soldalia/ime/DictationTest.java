/*
 * Tests keyboard dictation end to end, plus its number formatting. espeak-ng synthesises a phrase,
 * and a ShadowAudioRecord source plays it in real time while space is held. The test polls until
 * the field holds the words. dictationKeyboard must run before the host is used, because it writes
 * the prefs and grants the permission the keyboard reads. createModelFiles only gives each file in
 * Dictation.PARTS its listed size. Another test checks the toasts shown when the model or the
 * microphone permission is missing.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

/**
 * Dictation from the keyboard. The recogniser's stand-in hands the audio to pocketsphinx, and the
 * microphone plays a phrase that espeak-ng speaks.
 */
@RunWith(RobolectricTestRunner.class)
public class DictationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("appearance", 0);

    @After public void quiet() {
        // Clears the scripted audio source after each test so no later AudioRecord reads it.
        ShadowAudioRecord.clearSource();
    }

    @Test public void holdingSpaceDictatesASpokenPhraseIntoTheField() throws Exception {
        short[] speech = speak("hello world");
        KeyboardHost host = dictationKeyboard();
        createModelFiles();
        // A one-element array lets the anonymous source advance one sample counter across
        // successive reads.
        int[] played = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Speech after half a second of silence, then silence, in real time.
                for (int i = 0; i < size; i++, played[0]++) {
                    // At 16 kHz, 8000 samples is half a second. Sample n of the output is speech[n
                    // - 8000] while that index lies in the phrase, and zero before and after it.
                    int at = played[0] - 8000;
                    data[offset + i] = at >= 0 && at < speech.length ? speech[at] : 0;
                }
                try {
                    // At 16 samples per millisecond, size / 16 sleeps as long as the samples last;
                    // a 1600-sample read sleeps 100 ms, pacing the audio in real time.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        View space = host.find("space");
        long time = SystemClock.uptimeMillis();
        space.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 5, 0));
        // Idling past the long-press timeout plus 50 ms turns the held space into a dictation
        // hold, so the key reports the listening state.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        assertEquals(GlassKey.SPACE_MIC_LISTENING, ((GlassKey) space).spaceMicState());
        // Polls up to 600 times at 50 ms each, about 30 seconds, flushing the host so results
        // posted to the main thread reach the field. It stops as soon as "world" appears.
        for (int i = 0; i < 600 && !host.text().contains("world"); i++) {
            Thread.sleep(50);
            host.flush();
        }
        // The up event keeps the original down time; releasing ends dictation, matching the
        // DICTATION_RELEASE hold action saved earlier.
        space.dispatchTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_UP, 200, 5, 0));
        host.flush();
        // Compared in lower case so the recogniser's capitalisation does not matter.
        assertEquals("hello world", host.text().toLowerCase(Locale.ROOT));
    }

    @Test public void withoutTheModelOrTheMicrophoneTheKeySaysWhereToGetThem() {
        KeyboardHost host = dictationKeyboard();
        // This test makes no model files, so the first tap must show the toast about downloading
        // the offline model.
        host.tap("footer.dictation");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("下载离线语音模型"));
        // With RECORD_AUDIO denied, the key must ask for microphone permission instead, and
        // neither tap may insert text.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        host.tap("footer.dictation");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("允许使用麦克风"));
        assertEquals("", host.text());
    }

    @Test public void dictatedNumbersFollowTheirFormat() {
        // The cases show the flags: the first picks Chinese over English numerals, and the second
        // turns spoken numbers into digits when true and digits into words when false. "万一" is
        // left as words, and "one idea" keeps its "one" while "twenty three" becomes 23.
        assertEquals("我有123个", DictationPunctuation.numbers("我有一百二十三个", true, true));
        assertEquals("2026年", DictationPunctuation.numbers("二零二六年", true, true));
        assertEquals("万一出错", DictationPunctuation.numbers("万一出错", true, true));
        // Digits to Chinese words: an inner run of zeros is read as a single 零, so 10001 becomes
        // 一万零一 and 10010000 becomes 一千零一万.
        assertEquals("一万零一", DictationPunctuation.numbers("10001", true, false));
        assertEquals("一千零一万", DictationPunctuation.numbers("10010000", true, false));
        assertEquals("call 911", DictationPunctuation.numbers("call nine one one", false, true));
        assertEquals("I have one idea and 23 apples",
                DictationPunctuation.numbers("I have one idea and twenty three apples", false, true));
        assertEquals("one hundred twenty-three", DictationPunctuation.numbers("123", false, false));
    }

    /** The English keyboard with dictation on, held space dictating and a footer key for it. */
    private KeyboardHost dictationKeyboard() {
        // Turns dictation on and puts it in the bottom-right footer slot under footer config
        // version 2.
        prefs.edit().putBoolean(Dictation.PREF_ENABLED, true).putString("bottomRight", "dictation")
                .putInt("bottomConfigVersion", 2).apply();
        // Saves the space-hold action as dictation that ends on release, which the first test's
        // touch sequence relies on.
        FunctionKeyActions.save(prefs, FunctionKeyActions.SPACE_HOLD, FunctionKeyActions.DICTATION_RELEASE);
        // Starts with the microphone allowed; the toast test denies it afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        KeyboardProfiles.setDefault(app, "english");
        return new KeyboardHost().attach();
    }

    /**
     * The model can't be had here: its files are made at their sizes, which is all that Dictation
     * checks before it hands the audio on.
     */
    private void createModelFiles() throws Exception {
        File directory = new File(app.getFilesDir(), "dictation/xasr-zh-en-punct-20260603");
        assertTrue(directory.mkdirs());
        for (Dictation.Part part : Dictation.PARTS) {
            // setLength extends each new file to part.bytes without writing any content.
            try (RandomAccessFile file = new RandomAccessFile(new File(directory, part.name), "rw")) {
                file.setLength(part.bytes);
            }
        }
    }

    /** The phrase as espeak-ng says it, at the microphone's 16 kHz. */
    private static short[] speak(String phrase) throws Exception {
        File wav = File.createTempFile("phrase", ".wav");
        // Requires espeak-ng on the PATH. It writes the phrase as a WAV file at speed 130 with an
        // en-us voice, and the exit code must be 0.
        Process espeak = new ProcessBuilder("espeak-ng", "-v", "en-us+m1", "-s", "130", "-w", wav.getPath(), phrase)
                .inheritIO().start();
        assertEquals(0, espeak.waitFor());
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // In a canonical WAV header the fmt chunk's sample rate sits at byte 24.
        int rate = bytes.getInt(24);
        // Chunks begin after the 12-byte RIFF header. Each has a 4-byte tag and a 4-byte length,
        // so the loop skips 8 + length bytes until it reaches the tag it compares against.
        int data = 12;
        while (bytes.getInt(data) != 0x61746164) data += 8 + bytes.getInt(data + 4);
        // The chunk length is in bytes and the samples are read as 16-bit little-endian shorts, so
        // there are length / 2 of them.
        int count = bytes.getInt(data + 4) / 2;
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) samples[i] = bytes.getShort(data + 8 + 2 * i);
        // The multiply is done in long to avoid int overflow. For example, 44100 samples at 22050
        // Hz give 44100 * 16000 / 22050 = 32000 samples.
        short[] resampled = new short[(int) ((long) count * 16000 / rate)];
        for (int i = 0; i < resampled.length; i++) {
            // Linear interpolation: output i sits at source position i * rate / 16000, blended
            // between the two nearest samples. next is clamped so the last sample has no neighbour
            // past the end.
            double at = (double) i * rate / 16000;
            int index = (int) at;
            int next = Math.min(index + 1, count - 1);
            resampled[i] = (short) Math.round(samples[index] + (samples[next] - samples[index]) * (at - index));
        }
        return resampled;
    }
}
