package net.fenmeno.reader;

import com.k2fsa.sherpa.onnx.GenerationConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsPocketModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsZipvoiceModelConfig;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** The user's voices spoken on the phone through sherpa-onnx, one engine loaded at a time; PC voices
 * are spoken by the PC. */
final class VoiceEngine {
    private VoiceEngine() {}

    interface Chunks { boolean take(float[] samples); }

    private static OfflineTts tts;
    private static String loaded;   // the folder tts was made from: a quick model's or the voice's
    // Bumped by stop(); a synthesis that sees it change ends.
    private static final AtomicInteger STOPS = new AtomicInteger();

    private static boolean clone(JSONObject v) {
        String b = v.optString("backend");
        return b.equals("pocket") || b.equals("zipvoice");
    }

    /** Loads the voice's engine unless it is the one loaded; returns its sample rate. */
    static synchronized int load(File voicesDir, JSONObject voice) throws Exception {
        if (PcVoice.is(voice)) return PcVoice.RATE;
        // All quick voices of one kind share their model; only the reference clip differs.
        QuickVoice.Model m = clone(voice) ? QuickVoice.model(voice.optString("backend")) : null;
        File d = new File(voicesDir, m != null ? "_models/" + m.dir : voice.optString("id"));
        String key = d.getAbsolutePath();
        if (tts != null && key.equals(loaded)) return tts.sampleRate();
        free();
        OfflineTtsModelConfig mc = new OfflineTtsModelConfig();
        if (m == QuickVoice.POCKET) {
            OfflineTtsPocketModelConfig p = new OfflineTtsPocketModelConfig();
            p.setLmFlow(path(d, "lm_flow.int8.onnx"));
            p.setLmMain(path(d, "lm_main.int8.onnx"));
            p.setEncoder(path(d, "encoder.onnx"));
            p.setDecoder(path(d, "decoder.int8.onnx"));
            p.setTextConditioner(path(d, "text_conditioner.onnx"));
            p.setVocabJson(path(d, "vocab.json"));
            p.setTokenScoresJson(path(d, "token_scores.json"));
            mc.setPocket(p);
        } else if (m == QuickVoice.ZIPVOICE) {
            OfflineTtsZipvoiceModelConfig z = new OfflineTtsZipvoiceModelConfig();
            z.setTokens(path(d, "tokens.txt"));
            z.setEncoder(path(d, "encoder.int8.onnx"));
            z.setDecoder(path(d, "decoder.int8.onnx"));
            // The sound decoder sits beside the model folders, where importStream keeps it.
            z.setVocoder(path(d.getParentFile(), m.vocoderFile));
            // The espeak data and lexicon are optional; they are named only when present.
            if (new File(d, "espeak-ng-data").isDirectory()) z.setDataDir(path(d, "espeak-ng-data"));
            if (new File(d, "lexicon.txt").isFile()) z.setLexicon(path(d, "lexicon.txt"));
            mc.setZipvoice(z);
        } else {
            // An imported model, named in its meta's "files" as Voices.importFrom wrote them.
            JSONObject files = voice.optJSONObject("files");
            if (files == null) throw new IllegalArgumentException("The voice has no model files");
            OfflineTtsVitsModelConfig v = new OfflineTtsVitsModelConfig();
            v.setModel(path(d, files.optString("model")));
            v.setTokens(path(d, files.optString("tokens", "tokens.txt")));
            if (files.has("data")) v.setDataDir(path(d, files.optString("data")));
            mc.setVits(v);
        }
        OfflineTtsConfig config = new OfflineTtsConfig();
        config.setModel(mc);
        tts = new OfflineTts(null, config);
        loaded = key;
        return tts.sampleRate();
    }

    private static String path(File dir, String name) { return new File(dir, name).getAbsolutePath(); }

    /**
     * Speaks text with the voice, handing each chunk of samples to out as it is made. Returns
     * false when out or stop() ended it early.
     */
    static boolean synth(File voicesDir, JSONObject voice, String text, int speaker, float speed,
                         Chunks out) throws Exception {
        int mine = STOPS.get();
        if (PcVoice.is(voice)) {
            float[] pcm = PcVoice.speak(voice, text);
            return STOPS.get() == mine && out.take(pcm) && STOPS.get() == mine;
        }
        synchronized (VoiceEngine.class) {
            load(voicesDir, voice);
            GenerationConfig g = new GenerationConfig();
            g.setSid(speaker);
            g.setSpeed(speed);
            if (clone(voice)) {
                // reference() fills the cache referenceRate() reads, so it comes first.
                g.setReferenceAudio(QuickVoice.reference(voicesDir, voice));
                g.setReferenceSampleRate(QuickVoice.referenceRate(voice));
                if (voice.optString("backend").equals("zipvoice")) g.setReferenceText(voice.optString("refText"));
                JSONObject gen = voice.optJSONObject("gen");
                JSONObject extra = gen == null ? null : gen.optJSONObject("extra");
                if (extra != null) {
                    Map<String, String> e = new HashMap<>();
                    for (Iterator<String> k = extra.keys(); k.hasNext(); ) {
                        String key = k.next();
                        e.put(key, extra.optString(key));
                    }
                    g.setExtra(e);
                }
            }
            boolean[] ended = {false};
            tts.generateWithConfigAndCallback(text, g, samples -> {
                if (STOPS.get() != mine || !out.take(samples)) { ended[0] = true; return 0; }
                return 1;
            });
            return !ended[0] && STOPS.get() == mine;
        }
    }

    /** Samples from..to as 16-bit little-endian PCM. */
    static byte[] pcm16(float[] x, int from, int to) { return AudioPrep.pcm16(Arrays.copyOfRange(x, from, to)); }

    /** Ends the synthesis under way (and one waiting for the engine) at its next chunk. */
    static void stop() { STOPS.incrementAndGet(); }

    /** Unloads the engine. */
    static synchronized void free() {
        if (tts != null) tts.release();
        tts = null;
        loaded = null;
    }

    static boolean quick(JSONObject voice) { return voice != null && voice.optBoolean("quick"); }
}
