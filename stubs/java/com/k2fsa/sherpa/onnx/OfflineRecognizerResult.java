// Stand-in for the sherpa-onnx recogniser library (not served here): a decoded text.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    public final String text;

    OfflineRecognizerResult(String text) {
        this.text = text;
    }
}
