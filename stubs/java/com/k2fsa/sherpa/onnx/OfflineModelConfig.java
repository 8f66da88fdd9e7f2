// Stand-in for the sherpa-onnx recogniser library (not served here): the model fields Dictation sets.
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    public final OfflineTransducerModelConfig transducer = new OfflineTransducerModelConfig();
    public String tokens;
    public int numThreads;
}
