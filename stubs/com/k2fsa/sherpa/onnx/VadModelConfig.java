package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx's VAD settings: the Silero model and the stream's sample rate. */
public class VadModelConfig {
    final SileroVadModelConfig silero;
    final int sampleRate;

    public VadModelConfig(SileroVadModelConfig sileroVadModelConfig, TenVadModelConfig tenVadModelConfig, int sampleRate, int numThreads, String provider, boolean debug) {
        this.silero = sileroVadModelConfig;
        this.sampleRate = sampleRate;
    }
}
