package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx's TTS engine settings. */
public class OfflineTtsConfig {
    OfflineTtsModelConfig model = new OfflineTtsModelConfig();

    public void setModel(OfflineTtsModelConfig model) { this.model = model; }
}
