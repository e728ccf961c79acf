package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx's audio callback: gets each generated chunk; 0 stops generation. */
public interface OfflineTtsCallback {
    Integer invoke(float[] samples);
}
