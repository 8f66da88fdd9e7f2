// Stand-in for the sherpa-onnx recogniser library (not served here): the transducer file paths.
package com.k2fsa.sherpa.onnx;

public class OfflineTransducerModelConfig {
    public String encoder;
    public String decoder;
    public String joiner;
}
