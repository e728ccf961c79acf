package com.k2fsa.sherpa.onnx;

/** SKELETON (to be filled by its owner). */
public class SpeechSegment {
    public int getStart() { throw new UnsupportedOperationException("TODO"); }
    public float[] getSamples() { throw new UnsupportedOperationException("TODO"); }
}
