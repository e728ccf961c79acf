package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx's ZipVoice model settings: tokens, encoder, decoder, the Vocos vocoder,
 * and the optional espeak-ng data and lexicon. */
public class OfflineTtsZipvoiceModelConfig {
    String tokens = "", encoder = "", decoder = "", vocoder = "", dataDir = "", lexicon = "";

    public void setTokens(String v) { tokens = v; }
    public void setEncoder(String v) { encoder = v; }
    public void setDecoder(String v) { decoder = v; }
    public void setVocoder(String v) { vocoder = v; }
    public void setDataDir(String v) { dataDir = v; }
    public void setLexicon(String v) { lexicon = v; }
}
