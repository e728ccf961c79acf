package com.k2fsa.sherpa.onnx;

/** SKELETON (to be filled by its owner). */
public class SileroVadModelConfig {
    public SileroVadModelConfig(String model, float threshold, float minSilenceDuration, float minSpeechDuration, int windowSize, float maxSpeechDuration) {}
}
