package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx's TEN VAD settings; left empty, the Silero model is the one used. */
public class TenVadModelConfig {
    public TenVadModelConfig() {}
}
