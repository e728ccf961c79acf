package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for sherpa-onnx's offline TTS engine (no network runs here). It checks the model files
 * its config names, as the real one does when it loads, and speaks a tone per word instead of a
 * voice: each word lasts by its letters and the speed, the pitch follows the speaker, and audio
 * comes out one sentence per callback at the model's rate (VITS its metadata's sample_rate, 22050 Hz
 * without one; Pocket and ZipVoice 24000 Hz). Pocket and ZipVoice need a reference clip; ZipVoice also its words.
 */
public class OfflineTts {
    private final AssetManager assets;
    private final String kind;
    private int rate = 24000;
    private boolean released;

    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        assets = assetManager;
        OfflineTtsModelConfig m = config.model;
        if (!m.pocket.lmMain.isEmpty()) {
            kind = "pocket";
            need(m.pocket.lmFlow, m.pocket.lmMain, m.pocket.encoder, m.pocket.decoder,
                    m.pocket.textConditioner, m.pocket.vocabJson, m.pocket.tokenScoresJson);
        } else if (!m.zipvoice.encoder.isEmpty()) {
            kind = "zipvoice";
            need(m.zipvoice.tokens, m.zipvoice.encoder, m.zipvoice.decoder, m.zipvoice.vocoder);
            optional(m.zipvoice.dataDir, m.zipvoice.lexicon);
        } else if (!m.vits.model.isEmpty()) {
            kind = "vits";
            need(m.vits.model, m.vits.tokens);
            optional(m.vits.dataDir);
            rate = metaRate(m.vits.model);
        } else throw new IllegalArgumentException("Please provide a tts model");
    }

    private void need(String... paths) {
        for (String p : paths) if (!exists(p)) throw new IllegalArgumentException("'" + p + "' does not exist");
    }

    private void optional(String... paths) {
        for (String p : paths) if (!p.isEmpty()) need(p);
    }

    private boolean exists(String p) {
        if (p.isEmpty()) return false;
        if (assets == null) return new File(p).exists();
        try (InputStream in = assets.open(p)) { return true; } catch (Exception e) { return false; }
    }

    /** The sample_rate entry of the model's ONNX metadata (the last one wins), or 22050. */
    private int metaRate(String path) {
        byte[] b;
        try (InputStream in = assets == null ? new FileInputStream(path) : assets.open(path)) { b = in.readAllBytes(); }
        catch (IOException e) { return 22050; }
        // An entry is field 1 (the key) then field 2 (the value), each with its length.
        byte[] key = "\n\u000bsample_rate\u0012".getBytes(StandardCharsets.ISO_8859_1);
        int found = 22050;
        next:
        for (int i = 0; i + key.length < b.length; i++) {
            for (int k = 0; k < key.length; k++) if (b[i + k] != key[k]) continue next;
            int len = b[i + key.length], at = i + key.length + 1;
            if (len <= 0 || at + len > b.length) continue;
            try { found = Integer.parseInt(new String(b, at, len, StandardCharsets.US_ASCII)); }
            catch (NumberFormatException ignored) {}
        }
        return found;
    }

    public int sampleRate() { return rate; }

    public void generateWithConfigAndCallback(String text, GenerationConfig config, OfflineTtsCallback callback) {
        if (released) throw new IllegalStateException("released");
        if (!kind.equals("vits") && (config.referenceAudio == null || config.referenceAudio.length == 0
                || config.referenceSampleRate <= 0))
            throw new IllegalArgumentException(kind + " needs reference audio");
        if (kind.equals("zipvoice") && config.referenceText.trim().isEmpty())
            throw new IllegalArgumentException("zipvoice needs the reference text");
        int rate = sampleRate();
        float speed = config.speed > 0 ? config.speed : 1f;
        double f0 = 110 + 25 * (config.sid % 8);
        for (String sentence : text.split("(?<=[.!?;:])\\s+")) {
            String[] words = sentence.replaceAll("[^\\p{L}\\p{N}\\s]", "").trim().split("\\s+");
            int total = 0;
            for (String w : words) if (!w.isEmpty()) total += len(w, rate, speed) + gap(rate, speed);
            if (total == 0) continue;
            float[] out = new float[total];
            int at = 0;
            for (String w : words) {
                if (w.isEmpty()) continue;
                int n = len(w, rate, speed);
                for (int i = 0; i < n; i++) {
                    double t = i / (double) rate, env = Math.sin(Math.PI * i / n);
                    double ph = 2 * Math.PI * f0 * t;
                    out[at + i] = (float) (0.3 * env * (Math.sin(ph) + 0.5 * Math.sin(2 * ph) + 0.25 * Math.sin(3 * ph)) / 1.75);
                }
                at += n + gap(rate, speed);
            }
            Integer go = callback.invoke(out);
            if (go == null || go == 0) return;
        }
    }

    private static int len(String word, int rate, float speed) {
        return (int) ((0.12 + 0.055 * word.length()) / speed * rate);
    }

    private static int gap(int rate, float speed) { return (int) (0.06 / speed * rate); }

    public void release() { released = true; }
}
