package com.k2fsa.sherpa.onnx;

/** Stand-in for sherpa-onnx's TTS model settings: one of VITS, Pocket or ZipVoice is filled in. */
public class OfflineTtsModelConfig {
    OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();
    OfflineTtsPocketModelConfig pocket = new OfflineTtsPocketModelConfig();
    OfflineTtsZipvoiceModelConfig zipvoice = new OfflineTtsZipvoiceModelConfig();

    public void setVits(OfflineTtsVitsModelConfig v) { vits = v; }
    public void setPocket(OfflineTtsPocketModelConfig v) { pocket = v; }
    public void setZipvoice(OfflineTtsZipvoiceModelConfig v) { zipvoice = v; }
}
