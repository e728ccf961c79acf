package com.k2fsa.sherpa.onnx;

/** SKELETON (to be filled by its owner). */
public class TenVadModelConfig {
    public TenVadModelConfig() {}
}
