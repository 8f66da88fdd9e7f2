// Stand-in for the sherpa-onnx recogniser library (not served here): holds one utterance's samples.
package com.k2fsa.sherpa.onnx;

public class OfflineStream implements AutoCloseable {
    float[] samples = new float[0];
    int sampleRate = 16000;
    String text = "";

    public void acceptWaveform(float[] samples, int sampleRate) {
        float[] joined = java.util.Arrays.copyOf(this.samples, this.samples.length + samples.length);
        System.arraycopy(samples, 0, joined, this.samples.length, samples.length);
        this.samples = joined;
        this.sampleRate = sampleRate;
    }

    @Override public void close() {
    }
}
