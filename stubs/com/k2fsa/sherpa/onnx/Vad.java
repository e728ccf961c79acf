package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

/** SKELETON (to be filled by its owner). */
public class Vad {
    public Vad(AssetManager assetManager, VadModelConfig config) { throw new UnsupportedOperationException("TODO"); }
    public void acceptWaveform(float[] samples) {}
    public boolean empty() { return true; }
    public SpeechSegment front() { throw new UnsupportedOperationException("TODO"); }
    public void pop() {}
    public void flush() {}
    public void release() {}
}
