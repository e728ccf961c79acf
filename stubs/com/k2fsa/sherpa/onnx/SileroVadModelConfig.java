package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx's Silero VAD settings (the engine's Android API is not served here). */
public class SileroVadModelConfig {
    final String model;
    final float threshold, minSilenceDuration, minSpeechDuration, maxSpeechDuration;
    final int windowSize;

    public SileroVadModelConfig(String model, float threshold, float minSilenceDuration, float minSpeechDuration, int windowSize, float maxSpeechDuration) {
        this.model = model; this.threshold = threshold;
        this.minSilenceDuration = minSilenceDuration; this.minSpeechDuration = minSpeechDuration;
        this.windowSize = windowSize; this.maxSpeechDuration = maxSpeechDuration;
    }
}
