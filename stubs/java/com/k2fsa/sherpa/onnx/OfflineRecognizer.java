// Stand-in for the sherpa-onnx recogniser library and its model, which can't be had here. It hands
// the work on to Debian's pocketsphinx with its en-us model: decode writes the stream's samples to a
// 16-bit mono WAV file and takes the text pocketsphinx_continuous hears in it.
package com.k2fsa.sherpa.onnx;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the config but never reads it, unlike sherpa-onnx, which builds its recogniser from the
 * configured transducer files, tokens and thread count; an I/O failure surfaces as
 * IllegalStateException, an interrupt leaves the stream's earlier text in place, and the output is
 * trimmed with its whitespace runs collapsed to single spaces.
 */
public class OfflineRecognizer {
    private final OfflineRecognizerConfig config;

    public OfflineRecognizer(OfflineRecognizerConfig config) {
        this.config = config;
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        File wav = null;
        try {
            wav = File.createTempFile("dictation", ".wav");
            writeWav(wav, stream.samples, stream.sampleRate);
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(),
                    "-samprate", String.valueOf(stream.sampleRate), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            process.waitFor();
            stream.text = out.toString(StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ");
        } catch (IOException e) {
            throw new IllegalStateException("pocketsphinx unavailable", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (wav != null) wav.delete();
        }
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return new OfflineRecognizerResult(stream.text);
    }

    public void close() {
    }

    private static void writeWav(File file, float[] samples, int rate) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            int bytes = samples.length * 2;
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            for (float sample : samples) {
                int value = Math.round(Math.max(-1f, Math.min(1f, sample)) * 32767f);
                out.writeShort(Short.reverseBytes((short) value));
            }
        }
    }
}
