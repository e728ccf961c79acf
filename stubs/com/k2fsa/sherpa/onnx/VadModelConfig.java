package com.k2fsa.sherpa.onnx;

/** SKELETON (to be filled by its owner). */
public class VadModelConfig {
    public VadModelConfig(SileroVadModelConfig sileroVadModelConfig, TenVadModelConfig tenVadModelConfig, int sampleRate, int numThreads, String provider, boolean debug) {}
}
