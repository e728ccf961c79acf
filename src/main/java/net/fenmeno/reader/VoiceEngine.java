package net.fenmeno.reader;

import java.io.File;

import org.json.JSONObject;

/** SKELETON (to be filled by its owner). */
final class VoiceEngine {
    private VoiceEngine() {}
    interface Chunks { boolean take(float[] samples); }
    static int load(File voicesDir, JSONObject voice) throws Exception { throw new UnsupportedOperationException("TODO"); }
    static boolean synth(File voicesDir, JSONObject voice, String text, int speaker, float speed, Chunks out) throws Exception { throw new UnsupportedOperationException("TODO"); }
    static byte[] pcm16(float[] x, int from, int to) { throw new UnsupportedOperationException("TODO"); }
    static void stop() { throw new UnsupportedOperationException("TODO"); }
    static void free() { throw new UnsupportedOperationException("TODO"); }
    static boolean quick(JSONObject voice) { throw new UnsupportedOperationException("TODO"); }
}
