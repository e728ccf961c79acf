package com.k2fsa.sherpa.onnx;

import java.util.Map;

/** Stand-in for sherpa-onnx's per-request settings: speaker, speed, and for voice-cloning models the
 * reference clip (with its text for ZipVoice) and model-specific extras. */
public class GenerationConfig {
    int sid;
    float speed = 1f;
    float[] referenceAudio;
    int referenceSampleRate;
    String referenceText = "";
    Map<String, String> extra;

    public void setSid(int sid) { this.sid = sid; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setReferenceAudio(float[] a) { referenceAudio = a; }
    public void setReferenceSampleRate(int r) { referenceSampleRate = r; }
    public void setReferenceText(String t) { referenceText = t; }
    public void setExtra(Map<String, String> e) { extra = e; }
}
