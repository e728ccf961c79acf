package net.fenmeno.reader;

import android.content.Context;
import android.util.Log;

import com.k2fsa.sherpa.onnx.SileroVadModelConfig;
import com.k2fsa.sherpa.onnx.SpeechSegment;
import com.k2fsa.sherpa.onnx.TenVadModelConfig;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Neural speech detection for a sample: the shipped Silero VAD, run through the sherpa-onnx
 * bridge. */
final class SampleVad {

    static final String ASSET = "vad/silero_vad.onnx";

    private SampleVad() {
    }

    /** Speech segments as start/end seconds, in order; null on any failure. Silero windows are
     * fixed at 512 samples at 16 kHz: the sample is resampled and fed in order, and a trailing
     * partial window is not fed. */
    static List<float[]> speech(Context ctx, float[] pcm, int rate) {
        Vad vad = null;
        try {
            // Any rate resamples to 16k here, the rate the model runs at.
            float[] pcm16k = AudioPrep.resampleHQ(pcm, rate, 16000);
            // The window of 512 and the rate of 16000 must match the step and the resample target
            // used below.
            VadModelConfig config = new VadModelConfig(
                    new SileroVadModelConfig(ASSET, 0.5f, 0.25f, 0.25f, 512, 20.0f),
                    new TenVadModelConfig(), 16000, 1, "cpu", false);
            vad = new Vad(ctx.getAssets(), config);
            List<float[]> out = new ArrayList<>();
            for (int off = 0; off + 512 <= pcm16k.length; off += 512) {
                vad.acceptWaveform(Arrays.copyOfRange(pcm16k, off, off + 512));
                // The queue is drained after every window, so segments are added in stream order.
                while (!vad.empty()) {
                    SpeechSegment s = vad.front();
                    // Start and end come from sample counts: start 8000 with 4000 samples gives
                    // 0.5 to 0.75 s.
                    out.add(new float[]{s.getStart() / 16000f,
                            (s.getStart() + s.getSamples().length) / 16000f});
                    vad.pop();
                }
            }
            // flush() closes any segment still open at end of stream, so it is popped like the rest.
            vad.flush();
            while (!vad.empty()) {
                SpeechSegment s = vad.front();
                out.add(new float[]{s.getStart() / 16000f,
                        (s.getStart() + s.getSamples().length) / 16000f});
                vad.pop();
            }
            return out;
        } catch (Throwable t) {
            // Any failure yields null so the caller can fall back.
            Log.w("Reader", "VAD not used: " + t);
            return null;
        } finally {
            // Release runs on success and on failure alike. Its own errors are swallowed so they
            // cannot replace the result.
            if (vad != null) {
                try {
                    vad.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
