package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for sherpa-onnx's voice activity detector. Instead of the Silero network it scores
 * each window by its loudness, then applies the config's threshold and durations the same way:
 * speech must last minSpeechDuration to open a segment, minSilenceDuration of quiet closes it,
 * and a segment is cut at maxSpeechDuration. Like the real one it fails without its model file.
 */
public class Vad {
    private final SileroVadModelConfig cfg;
    private final int minSpeech, minSilence, maxSpeech;
    private final ArrayDeque<SpeechSegment> done = new ArrayDeque<>();
    private float[] window, seg = new float[0];
    private int filled, segLen, segStart = -1, speechRun, silenceRun;
    private int pos; // samples of the stream already scored

    public Vad(AssetManager assetManager, VadModelConfig config) {
        cfg = config.silero;
        try {
            if (assetManager != null) { try (InputStream in = assetManager.open(cfg.model)) { in.read(); } }
            else if (!new File(cfg.model).isFile()) throw new Exception(cfg.model);
        } catch (Exception e) {
            throw new IllegalArgumentException("silero vad model " + cfg.model + " does not exist", e);
        }
        int rate = config.sampleRate;
        minSpeech = (int) (cfg.minSpeechDuration * rate);
        minSilence = (int) (cfg.minSilenceDuration * rate);
        maxSpeech = (int) (cfg.maxSpeechDuration * rate);
        window = new float[cfg.windowSize];
    }

    public void acceptWaveform(float[] samples) {
        for (float s : samples) {
            window[filled++] = s;
            if (filled == window.length) { score(); filled = 0; }
        }
    }

    // One full window: a loudness score in [0, 1) against the threshold (RMS 0.02 scores 0.5).
    private void score() {
        double sum = 0;
        for (float s : window) sum += s * s;
        double rms = Math.sqrt(sum / window.length);
        boolean speech = rms / (rms + 0.02) > cfg.threshold;
        if (speech) { speechRun += window.length; silenceRun = 0; }
        else { silenceRun += window.length; speechRun = 0; }
        if (segStart < 0) {
            // Speech windows are kept from the first one, so an opened segment starts there.
            if (!speech) segLen = 0;
            else append();
            if (speechRun >= minSpeech && segLen > 0) segStart = pos + window.length - segLen;
        } else {
            append();
            if (silenceRun > 0 && silenceRun >= minSilence) close(segLen - silenceRun);
            else if (segLen >= maxSpeech) close(segLen);
        }
        pos += window.length;
    }

    private void append() {
        if (segLen + window.length > seg.length) seg = Arrays.copyOf(seg, Math.max(seg.length * 2, segLen + window.length));
        System.arraycopy(window, 0, seg, segLen, window.length);
        segLen += window.length;
    }

    private void close(int keep) {
        done.add(new SpeechSegment(segStart, Arrays.copyOf(seg, keep)));
        segStart = -1;
        segLen = 0;
    }

    public boolean empty() { return done.isEmpty(); }

    public SpeechSegment front() {
        if (done.isEmpty()) throw new IllegalStateException("no segment");
        return done.peek();
    }

    public void pop() { done.poll(); }

    /** Ends the stream: a segment still open is closed without its trailing quiet. */
    public void flush() {
        if (segStart >= 0) close(segLen - silenceRun);
        segLen = 0; filled = 0;
    }

    public void release() { seg = new float[0]; done.clear(); }
}
