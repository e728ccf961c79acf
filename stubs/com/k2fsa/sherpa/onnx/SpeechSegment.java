package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx's speech segment: where it starts in the stream and its samples. */
public class SpeechSegment {
    private final int start;
    private final float[] samples;

    public SpeechSegment(int start, float[] samples) { this.start = start; this.samples = samples; }

    public int getStart() { return start; }
    public float[] getSamples() { return samples; }
}
