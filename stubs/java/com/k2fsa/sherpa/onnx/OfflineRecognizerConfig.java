// Stand-in for the sherpa-onnx recogniser library (not served here): the config fields Dictation sets.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    public String decodingMethod;
    public int maxActivePaths;
    public final OfflineModelConfig modelConfig = new OfflineModelConfig();
}
