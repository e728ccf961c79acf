package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx's Pocket TTS model settings: the seven files of the model folder. */
public class OfflineTtsPocketModelConfig {
    String lmFlow = "", lmMain = "", encoder = "", decoder = "", textConditioner = "", vocabJson = "", tokenScoresJson = "";

    public void setLmFlow(String v) { lmFlow = v; }
    public void setLmMain(String v) { lmMain = v; }
    public void setEncoder(String v) { encoder = v; }
    public void setDecoder(String v) { decoder = v; }
    public void setTextConditioner(String v) { textConditioner = v; }
    public void setVocabJson(String v) { vocabJson = v; }
    public void setTokenScoresJson(String v) { tokenScoresJson = v; }
}
