package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx's VITS (Piper) model settings: the model, its tokens, espeak-ng data. */
public class OfflineTtsVitsModelConfig {
    String model = "", tokens = "", dataDir = "";

    public void setModel(String model) { this.model = model; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public void setDataDir(String dataDir) { this.dataDir = dataDir; }
}
