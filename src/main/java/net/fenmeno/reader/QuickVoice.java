package net.fenmeno.reader;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Local "quick" voices made on the phone from a recording of the user:
 * Pocket TTS and ZipVoice (sherpa-onnx). Both take a plain WAV reference and
 * produce speech in that voice.
 *
 * The engine files are imported by the user, or installed from the APK's
 * assets when they are shipped there. Pocket's weights need the CC-BY-4.0
 * attribution; ZipVoice's weights are NON-COMMERCIAL. The licence lines are
 * kept with each model and each voice.
 */
final class QuickVoice {

    interface Progress {
        void step(String what, int percent);  // percent -1 = indeterminate
    }

    static final class Model {
        final String kind, title, file, dir, licence;
        final long bytes;
        final String sha256;
        // ZipVoice only: the shared sound decoder (Vocos) is a separate file.
        final String vocoderFile;
        final long vocoderBytes;
        final String vocoderSha256;

        Model(String kind, String title, String file, long bytes, String sha256,
              String dir, String licence, String vocoderFile, long vocoderBytes,
              String vocoderSha256) {
            // The vocoder fields are null and 0 for Pocket.
            this.kind = kind; this.title = title; this.file = file;
            this.bytes = bytes; this.sha256 = sha256; this.dir = dir;
            this.licence = licence; this.vocoderFile = vocoderFile;
            this.vocoderBytes = vocoderBytes; this.vocoderSha256 = vocoderSha256;
        }
    }

    // Pocket TTS int8. The weights are Kyutai's Pocket TTS model (CC-BY-4.0,
    // gated). See `licence` in the engine panel.
    static final Model POCKET = new Model("pocket",
            "Pocket TTS (Kyutai), English",
            "sherpa-onnx-pocket-tts-int8-2026-01-26.tar.bz2",
            98_336_520L,
            "2f3b88823cbbb9bf0b2477ec8ae7b3fec417b3a87b6bb5f256dba66f2ad967cb",
            "sherpa-onnx-pocket-tts-int8-2026-01-26",
            "Pocket TTS by Kyutai. Weights: CC BY 4.0 "
                    + "(https://creativecommons.org/licenses/by/4.0/), source "
                    + "https://huggingface.co/kyutai/pocket-tts (revision "
                    + "db04f0e653473e5c7333c69686ac92b7460b0c1d, gated: use only "
                    + "with consent, no impersonation). Code: MIT. Converted to "
                    + "ONNX and int8-quantised by the sherpa-onnx project "
                    + "(k2-fsa); not changed by fenmeno.",
            null, 0, null);
    // ZipVoice distill int8. Its sound decoder (Vocos) comes as its own file.
    static final Model ZIPVOICE = new Model("zipvoice",
            "ZipVoice distill int8 (English/Chinese)",
            "sherpa-onnx-zipvoice-distill-int8-zh-en-emilia.tar.bz2",
            109_162_785L,
            "77219c8b40f4ee8d73a7f902305ff6c1128ef9b54461c41b4ca6ed890b6c2803",
            "sherpa-onnx-zipvoice-distill-int8-zh-en-emilia",
            "ZipVoice (k2-fsa). Weights: CC BY-NC 4.0, NON-COMMERCIAL use "
                    + "only (https://huggingface.co/k2-fsa/ZipVoice). Code: "
                    + "Apache-2.0. Converted to ONNX and int8-quantised by the "
                    + "sherpa-onnx project. Sound decoder: Vocos 24 kHz "
                    + "(sherpa-onnx vocoder-models release).",
            "vocos_24khz.onnx", 54_157_409L,
            "bcb3b970e384161c4d634f0bb9e999ff1c471b34c9bc0b1049a5014065ed3cc0");

    static final int PANEL_MAX_SEC = 300; // the audio panel shows at most 5 min

    /**
     * Any other kind, null included, means Pocket.
     */
    static Model model(String kind) { return "zipvoice".equals(kind) ? ZIPVOICE : POCKET; }

    static File modelsDir(Context c) {
        File d = new File(Voices.dir(c), "_models");
        d.mkdirs();
        return d;
    }

    static File modelDir(Context c, Model m) { return new File(modelsDir(c), m.dir); }

    /**
     * Counts a model as installed only when the files the engine loads are all present. The
     * archive is not checked.
     */
    static boolean installed(Context c, Model m) {
        File d = modelDir(c, m);
        if (m == POCKET) {
            return new File(d, "lm_main.int8.onnx").isFile()
                    && new File(d, "encoder.onnx").isFile()
                    && new File(d, "vocab.json").isFile();
        }
        return new File(d, "encoder.int8.onnx").isFile()
                && new File(d, "decoder.int8.onnx").isFile()
                && new File(modelsDir(c), "vocos_24khz.onnx").isFile();
    }

    /** Returns when the model's files are installed; otherwise throws with
     * instructions for importing them. */
    static void ensureModel(Context c, Model m, Progress p) throws Exception {
        if (installed(c, m)) return;
        throw new IOException(m == POCKET
                ? "The Quick voice engine isn't on this phone yet. Tap "
                + "\"Import engine file\" and pick " + POCKET.file + " (made by the PC script)."
                : "ZipVoice needs two engine files. Tap \"Import engine file\" and pick "
                + ZIPVOICE.file + " and " + ZIPVOICE.vocoderFile + ".");
    }

    // ---- engine import ---------------------------------------------------

    /**
     * Import an engine file picked by the user. The file is identified by its
     * whole-file SHA-256; ZipVoice's sound decoder arrives as its own file and
     * is told apart by its hash. Returns a line to show the user.
     */
    static String importEngine(Context c, Uri uri, Progress p) throws Exception {
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("That file can't be opened");
            return importStream(c, in, p);
        }
    }

    /** Installs Pocket TTS from the APK's assets when the file is shipped there
     * and not installed yet. A missing asset is not an error; other failures
     * are only logged. Runs on the calling thread. */
    static synchronized void installBundled(Context c, Progress p) {
        if (installed(c, POCKET)) return;
        // The asset path is OWNER_ASSET plus the archive name. open() throws FileNotFoundException
        // when the APK doesn't carry the file.
        try (InputStream in = c.getAssets().open(OWNER_ASSET + POCKET.file)) {
            String line = importStream(c, in, p);
            Log.i("Reader", "bundled engine installed: " + line
                    + " ready=" + installed(c, POCKET));
        } catch (FileNotFoundException none) {
            // no engine file in this apk: nothing to install
        } catch (Exception e) {
            Log.w("Reader", "bundled engine install failed: " + e.getMessage());
        }
    }

    // APK asset folder that may carry the bundled engine file.
    static final String OWNER_ASSET = "owner-engine/";

    // Copies the stream (and closes it) into a work folder while hashing it,
    // then installs by hash. The copied size and the extraction are capped.
    static synchronized String importStream(Context c, InputStream in, Progress p)
            throws Exception {
        File root = modelsDir(c);
        File tmp = new File(root, "_import");
        // Clears a work folder left behind by an earlier import that was cut off. Both imports
        // share this folder, so the method is synchronized.
        Zips.deleteTree(tmp);
        if (!tmp.mkdirs()) throw new IOException("Couldn't make a work folder");
        try {
            File f = new File(tmp, "engine.bin");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream src = in; OutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[65536];
                long got = 0;
                int lastPct = -1;
                for (int n; (n = src.read(buf)) > 0; ) {
                    got += n;
                    // The size is checked before the write, so the copied file never grows past
                    // 400 MiB, whatever the source stream reports.
                    if (got > 400L * 1024 * 1024)
                        throw new IOException("That isn't a Reader engine file (too big)");
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                    // The bar is scaled to 110,000,000 bytes, a little above the larger archive,
                    // and held at 99 so it never shows 100 before unpacking. For example,
                    // 55,000,000 bytes copied gives 50, and the MB figure rounds down: 98,336,520
                    // >> 20 = 93.
                    int pct = (int) (got * 100 / 110_000_000L);
                    if (pct > 99) pct = 99;
                    if (pct != lastPct) {
                        p.step("Copying the engine file… " + (got >> 20) + " MB", pct);
                        lastPct = pct;
                    }
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            String hash = hex.toString();

            // The sound decoder is a bare file, not an archive, so it is matched first and moved,
            // not unpacked. It goes straight into the models folder, which is where installed()
            // looks for it.
            if (hash.equals(ZIPVOICE.vocoderSha256)) {   // bare Vocos: keep as-is
                if (!f.renameTo(new File(root, "vocos_24khz.onnx")))
                    throw new IOException("Couldn't keep the sound decoder");
                return "Sound decoder for ZipVoice added.";
            }

            Model m = hash.equals(POCKET.sha256) ? POCKET
                    : hash.equals(ZIPVOICE.sha256) ? ZIPVOICE : null;
            if (m == null) throw new IOException(
                    "That file isn't one of the engine files Reader knows "
                            + "(checksum doesn't match). Use the files the PC "
                            + "script made, unchanged.");
            p.step("Unpacking the engine…", -1);
            File unpacked = new File(tmp, "x");
            // The ceilings stop a crafted archive from unbounded extraction.
            Zips.extract(f, unpacked, 6000, 2L * 1024 * 1024 * 1024);
            File top = new File(unpacked, m.dir);
            if (!top.isDirectory()) throw new IOException("The engine file looks wrong");
            File dest = modelDir(c, m);
            // The old install is removed first so the rename has an empty place to land. If the
            // rename then fails, the model is left uninstalled, not half old and half new.
            Zips.deleteTree(dest);
            if (!top.renameTo(dest)) throw new IOException("Couldn't keep the engine");

            // A ZipVoice archive without its sound decoder counts as a success with a follow-up
            // step. The unpacked folder stays in place until the decoder file is imported.
            if (!installed(c, m)) {
                if (m == ZIPVOICE && !new File(root, "vocos_24khz.onnx").isFile())
                    return "ZipVoice added. Now import " + ZIPVOICE.vocoderFile + " too.";
                throw new IOException("The engine is incomplete");
            }
            return m.title + " is ready.";
        } finally { Zips.deleteTree(tmp); }
    }

    // ---- reference audio: decode to mono ---------------------------------

    /**
     * Decode a picked audio file to mono float samples at its own rate, which
     * is written to rateOut[0]. Decoding stops after about an hour of audio.
     */
    static float[] decode(Context c, Uri uri, int[] rateOut) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(c, uri, null);
            int track = -1;
            MediaFormat fmt = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { track = i; fmt = f; break; }
            }
            if (track < 0) throw new IOException("No sound found in that file");
            ex.selectTrack(track);
            int rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int chans = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();

            // Decode at most an hour of audio.
            final long maxSamples = rate * 3600L;
            // Starts with 30 seconds of room, for example 1,323,000 floats at 44100 Hz. It
            // doubles, or grows to exactly what is needed, when a buffer wouldn't fit.
            float[] buf = new float[rate * 30]; // grows as needed, but capped
            int n = 0;
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            boolean inDone = false, outDone = false;
            boolean floatOut = false;
            while (!outDone) {
                if (!inDone) {
                    // The 10,000 µs (10 ms) timeouts keep the loop going when the codec has no
                    // free input or ready output yet.
                    int ii = codec.dequeueInputBuffer(10_000);
                    if (ii >= 0) {
                        ByteBuffer ibuf = codec.getInputBuffer(ii);
                        int size = ex.readSampleData(ibuf, 0);
                        // A negative size means the track is used up. End of stream is queued
                        // once, and after that only output is drained.
                        if (size < 0) {
                            codec.queueInputBuffer(ii, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inDone = true;
                        } else {
                            codec.queueInputBuffer(ii, 0, size, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int oi = codec.dequeueOutputBuffer(bi, 10_000);
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat nf = codec.getOutputFormat();
                    // The decoder may report a different rate or channel count
                    // than the track.
                    if (nf.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                        rate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (nf.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                        chans = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (nf.containsKey(MediaFormat.KEY_PCM_ENCODING))
                        // some decoders emit float PCM instead of 16-bit
                        floatOut = nf.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                == AudioFormat.ENCODING_PCM_FLOAT;
                } else if (oi >= 0) {
                    ByteBuffer obuf = codec.getOutputBuffer(oi);
                    if (obuf != null && bi.size > 0) {
                        // downmix interleaved to mono as we copy
                        obuf.position(bi.offset);
                        obuf.limit(bi.offset + bi.size);
                        if (floatOut) {
                            java.nio.FloatBuffer fs = obuf.order(
                                    java.nio.ByteOrder.nativeOrder()).asFloatBuffer();
                            int frames = fs.remaining() / Math.max(1, chans);
                            if (n + frames > buf.length)
                                buf = Arrays.copyOf(buf, Math.max(buf.length * 2, n + frames));
                            for (int i = 0; i < frames; i++) {
                                float s = 0;
                                for (int ch = 0; ch < chans; ch++) s += fs.get();
                                buf[n++] = s / chans; // already unit floats
                            }
                        } else {
                            ShortBuffer sb = obuf.order(java.nio.ByteOrder.nativeOrder()).asShortBuffer();
                            int frames = sb.remaining() / Math.max(1, chans);
                            if (n + frames > buf.length)
                                buf = Arrays.copyOf(buf, Math.max(buf.length * 2, n + frames));
                            for (int i = 0; i < frames; i++) {
                                float s = 0;
                                for (int ch = 0; ch < chans; ch++) s += sb.get();
                                // Averages the channels and scales 16-bit values into [-1, 1). For
                                // stereo with both samples at 16384: 32768 / (2 × 32768) = 0.5.
                                buf[n++] = s / (chans * 32768f);
                            }
                        }
                        // The check runs only after a whole buffer has been copied, so the result
                        // can go a little past the limit.
                        if (n > maxSamples) outDone = true; // enough audio, stop decoding
                    }
                    // Each output buffer is handed back after copying. Otherwise the codec runs
                    // out of buffers and stalls.
                    codec.releaseOutputBuffer(oi, false);
                    if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outDone = true;
                }
            }
            // Reports the last rate the decoder gave, which can differ from the track's own rate.
            if (rateOut != null) rateOut[0] = rate;
            return Arrays.copyOf(buf, n);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Codec and extractor setup failures become an IOException, so callers deal with one
            // kind of error.
            throw new IOException("This audio can't be read on this phone ("
                    + e.getClass().getSimpleName() + ")");
        } finally {
            // stop() may throw if the codec never started. It is ignored so that release() still
            // runs.
            if (codec != null) { try { codec.stop(); } catch (Throwable ig) {} codec.release(); }
            ex.release();
        }
    }

    /**
     * Decode a picked file, find the speech in it and stage the reference clips
     * under a token. Returns the token, the clips, quality checks and the audio
     * panel data.
     */
    static JSONObject analyse(Context c, Uri uri, Progress p) throws Exception {
        p.step("Reading the audio…", -1);
        int[] rate = new int[1];
        float[] raw = decode(c, uri, rate);
        // Anything under one second of audio at the decoded rate is refused here, before any
        // speech search.
        if (raw.length < rate[0]) throw new IOException("That file is shorter than a second");
        p.step("Finding your voice in it…", -1);
        // speech segments from the VAD; may be null
        List<float[]> vad = SampleVad.speech(c, raw, rate[0]);
        AudioPrep.Prepared prep = AudioPrep.prepare(raw, rate[0], AudioPrep.VERSION,
                AudioPrep.POCKET_SEC_V2, vad);

        // enough speech, or refuse with a hint
        if (prep.speechSeconds < 3f || prep.pocketRef.length < AudioPrep.RATE) {
            float total = raw.length / (float) rate[0];
            throw new IOException(prep.speech.isEmpty() && quietest(raw)
                    ? "This file is almost silent (" + Math.round(total) + " s). Pick a recording of you talking."
                    : "Only " + Math.round(prep.speechSeconds) + " s of clear speech found in this "
                      + Math.round(total) + " s file. Pick one with at least 10 seconds of you talking.");
        }
        // staging folder for this recording, named by its token
        String token = "q" + System.currentTimeMillis();
        File staging = new File(Voices.dir(c), "_staging/" + token);
        if (!staging.mkdirs()) throw new IOException("Couldn't make a work folder");
        write(new File(staging, "pocket.wav"), AudioPrep.wav(prep.pocketRef, AudioPrep.RATE));
        write(new File(staging, "zip.wav"), AudioPrep.wav(prep.zipRef, AudioPrep.RATE));
        if (vad != null) { // keep the segments for pickRange
            org.json.JSONArray va = new org.json.JSONArray();
            for (float[] s : vad) va.put(new org.json.JSONArray().put(s[0]).put(s[1]));
            write(new File(staging, "vad.json"), va.toString().getBytes("UTF-8"));
        }

        String source = Voices.displayName(c.getContentResolver(), uri);
        JSONObject out = new JSONObject();
        out.put("token", token);
        out.put("fileName", source == null ? "audio" : source);
        out.put("speechSeconds", Math.round(prep.speechSeconds));
        out.put("fileSeconds", Math.round(raw.length / (float) rate[0]));
        out.put("hint", prep.hint);
        org.json.JSONArray checks = new org.json.JSONArray();
        for (AudioPrep.Check ck : prep.checks)
            checks.put(new JSONObject().put("level", ck.level)
                    .put("what", ck.what).put("tip", ck.tip));
        out.put("checks", checks);
        out.put("pocketSeconds", Math.round(prep.pocketRef.length / (float) AudioPrep.RATE));
        // Rounded to one decimal. For example, 123,456 samples is 5.144 s, which gives 5.1.
        out.put("zipSeconds", Math.round(prep.zipRef.length / (float) AudioPrep.RATE * 10) / 10.0);
        out.put("zipClip", "data:audio/wav;base64,"
                + Base64.encodeToString(AudioPrep.wav(prep.zipRef, AudioPrep.RATE), Base64.NO_WRAP));

        // the audio panel: at most PANEL_MAX_SEC of clean + original,
        // plus the envelope picture and the picked region.
        panel(staging, prep, out, true);

        out.put("pocketInstalled", installed(c, POCKET));
        out.put("zipInstalled", installed(c, ZIPVOICE));
        return out;
    }

    private static String wavUrl(float[] pcm24) {
        return "data:audio/wav;base64," + Base64.encodeToString(
                AudioPrep.wav(pcm24, AudioPrep.RATE), Base64.NO_WRAP);
    }

    /** The audio panel for a prepared result: clean + original (when asked,
     * trimmed to PANEL_MAX_SEC), the envelope, the picked region, and the clips. */
    static void panel(File staging, AudioPrep.Prepared prep, JSONObject out,
                      boolean withFull) throws Exception {
        // 300 s × 24000 = 7,200,000 samples, the most the panel ever holds.
        int cap = PANEL_MAX_SEC * AudioPrep.RATE;
        if (withFull) {
            int keep = Math.min(prep.audio.length, cap);
            float[] shown = Arrays.copyOf(prep.audio, keep);
            write(new File(staging, "clean.pcm"), AudioPrep.pcm16(shown));
            if (prep.raw24 != null)
                write(new File(staging, "raw.pcm"),
                        AudioPrep.pcm16(Arrays.copyOf(prep.raw24, Math.min(keep, prep.raw24.length))));
            org.json.JSONArray env = new org.json.JSONArray();
            for (float e : AudioPrep.envelope(shown, 600))
                env.put(Math.round(e * 1000) / 1000.0);
            out.put("wave", env);
            out.put("waveSeconds", Math.round(keep / (float) AudioPrep.RATE * 10) / 10.0);
            org.json.JSONArray shownSegs = new org.json.JSONArray();
            for (AudioPrep.Seg s : prep.speech)
                if (s.from < keep)
                    shownSegs.put(new org.json.JSONArray()
                            .put(s.from / (double) AudioPrep.RATE)
                            .put(Math.min(s.to, keep) / (double) AudioPrep.RATE));
            out.put("speech", shownSegs);          // speech segments in the shown part
        }
        org.json.JSONArray picked = new org.json.JSONArray();
        for (AudioPrep.Seg s : prep.pocketSegs)
            picked.put(new org.json.JSONArray().put(s.from / (double) AudioPrep.RATE).put(s.to / (double) AudioPrep.RATE));
        out.put("picked", picked);
        out.put("cleanClip", wavUrl(prep.pocketRef));
        // the same picked stretches from the uncleaned audio
        float[] orig = withFull ? AudioPrep.originalOf(prep.raw24, prep.pocketRef, prep.pocketSegs) : new float[0];
        // The original clip is sent only with the full panel. pickRange() builds its own with
        // shifted segments.
        if (withFull && orig.length > 0) out.put("originalClip", wavUrl(orig));
    }

    /**
     * Rebuild the clips from a marked stretch (in seconds) of the staged audio,
     * without decoding the file again. The rebuilt clips are written over the
     * staged ones, so create() uses them.
     */
    static JSONObject pickRange(Context c, String token, double fromSec, double toSec)
            throws Exception {
        if (token == null || !token.matches("q\\d{6,20}"))
            throw new IOException("Pick the audio file again");
        File staging = new File(Voices.dir(c), "_staging/" + token);
        File cleanPcm = new File(staging, "clean.pcm");
        File rawPcm = new File(staging, "raw.pcm");
        if (!cleanPcm.isFile()) throw new IOException("Pick the audio file again");
        float[] cleaned;
        try (InputStream in = new FileInputStream(cleanPcm)) {
            // 64 MiB of 16-bit audio is about 33.5 million samples, well above the 7.2 million the
            // panel writes.
            cleaned = AudioPrep.fromPcm16(Zips.readAll(in, 64L * 1024 * 1024));
        }
        float[] raw = null;
        if (rawPcm.isFile())
            try (InputStream in = new FileInputStream(rawPcm)) {
                raw = AudioPrep.fromPcm16(Zips.readAll(in, 64L * 1024 * 1024));
            }
        // Written as a negation so that NaN marks are refused too.
        if (!(toSec - fromSec >= 3.0)) throw new IOException("Mark at least 3 seconds");
        java.util.List<float[]> vad = null;
        File vadFile = new File(staging, "vad.json");
        if (vadFile.isFile())
            try (InputStream in = new FileInputStream(vadFile)) {
                org.json.JSONArray a = new org.json.JSONArray(
                        new String(Zips.readAll(in, 4L * 1024 * 1024), "UTF-8"));
                vad = new java.util.ArrayList<>();
                for (int i = 0; i < a.length(); i++)
                    vad.add(new float[]{(float) a.getJSONArray(i).getDouble(0),
                            (float) a.getJSONArray(i).getDouble(1)});
            } catch (Exception ig) { vad = null; /* go on without the VAD segments */ }
        AudioPrep.Prepared prep = AudioPrep.prepareRange(cleaned, raw,
                (float) fromSec, (float) toSec, AudioPrep.POCKET_SEC_V2, vad);
        if (prep.speechSeconds < 3f || prep.pocketRef.length < AudioPrep.RATE)
            throw new IOException("Only " + Math.round(prep.speechSeconds)
                    + " s of clear speech in that part. Mark a longer stretch of you talking.");
        // overwrite the staged clips with the re-marked audio
        write(new File(staging, "pocket.wav"), AudioPrep.wav(prep.pocketRef, AudioPrep.RATE));
        write(new File(staging, "zip.wav"), AudioPrep.wav(prep.zipRef, AudioPrep.RATE));
        JSONObject out = new JSONObject();
        out.put("token", token);
        out.put("speechSeconds", Math.round(prep.speechSeconds));
        out.put("pocketSeconds", Math.round(prep.pocketRef.length / (float) AudioPrep.RATE));
        out.put("zipSeconds", Math.round(prep.zipRef.length / (float) AudioPrep.RATE * 10) / 10.0);
        out.put("zipClip", wavUrl(prep.zipRef));
        panel(staging, prep, out, false); // keep the full picture; just update marks + clips
        // the picked stretches are relative to the mark; shift them for the raw audio
        float[] orig = AudioPrep.originalOf(prep.raw24, prep.pocketRef,
                java.util.Arrays.asList(prep.pocketSegs.stream()
                        .map(s -> new AudioPrep.Seg(s.from - (int) (fromSec * AudioPrep.RATE),
                                s.to - (int) (fromSec * AudioPrep.RATE), s.score))
                        .toArray(AudioPrep.Seg[]::new)));
        if (orig.length > 0) out.put("originalClip", wavUrl(orig));
        return out;
    }

    private static boolean quietest(float[] s) {
        float peak = 0;
        for (float v : s) { float a = Math.abs(v); if (a > peak) peak = a; }
        return peak < 0.00018f;                     // about -75 dBFS: basically nothing
    }

    // ---- creating the voice ----------------------------------------------

    /**
     * Make the voice: move the staged clip into a new voice folder, build its
     * meta and time one spoken line. Returns the meta JSON.
     */
    static JSONObject create(Context c, String token, String backend, String name,
                             String refText, Progress p) throws Exception {
        // The same token rule as pickRange(). It keeps the staging path inside _staging.
        if (token == null || !token.matches("q\\d{6,20}"))
            throw new IOException("Pick the audio file again");
        File staging = new File(Voices.dir(c), "_staging/" + token);
        Model m = model(backend);
        File clip = new File(staging, m == POCKET ? "pocket.wav" : "zip.wav");
        if (!clip.isFile()) throw new IOException("Pick the audio file again");
        // ZipVoice needs a transcript of the reference. At least 3 non-blank characters are
        // required.
        if (m == ZIPVOICE && (refText == null || refText.trim().length() < 3))
            throw new IOException("Type the words said in the clip first");

        // Checked before any folder is made, so a missing engine leaves the staged clips in place
        // for a retry.
        ensureModel(c, m, p);

        String id = "my-" + backend + "-" + System.currentTimeMillis();
        File target = new File(Voices.dir(c), id);
        if (!target.mkdirs()) throw new IOException("Couldn't make the voice folder");
        // On failure the new, empty voice folder is removed, so no partial voice is left.
        if (!clip.renameTo(new File(target, "ref.wav"))) {
            Zips.deleteTree(target);
            throw new IOException("Couldn't keep the clip");
        }
        // From here on the token is spent. Any later failure means picking the file again.
        Zips.deleteTree(staging);

        JSONObject meta = new JSONObject();
        meta.put("id", id);
        meta.put("name", name == null || name.trim().isEmpty()
                ? "My voice" : name.trim().substring(0, Math.min(60, name.trim().length())));
        meta.put("lang", "en");
        meta.put("backend", backend);
        meta.put("quick", true);
        meta.put("model", m.dir);
        meta.put("modelTitle", m.title);
        meta.put("licence", m.licence);
        meta.put("files", new JSONObject().put("ref", "ref.wav"));
        if (m == ZIPVOICE) meta.put("refText", refText.trim());
        meta.put("created", System.currentTimeMillis());
        meta.put("prep", AudioPrep.VERSION); // the AudioPrep recipe version it was made with
        try {
            p.step("Checking how fast it speaks on this phone…", -1);
            speedCheck(c, meta);
        } catch (Throwable t) {
            // Unloads whatever the test loaded before the voice folder it came from is deleted.
            VoiceEngine.free();
            Zips.deleteTree(target);
            throw new IOException("The voice couldn't speak: "
                    + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
        }
        // The voice is registered only after it has spoken, so a voice that fails never shows up.
        Voices.add(c, meta);
        return meta;
    }

    /** Sound one line and time it: the load-time speed test. */
    static void speedCheck(Context c, JSONObject meta) throws Exception {
        int rate = VoiceEngine.load(Voices.dir(c), meta);
        // Guards the division below against a reported rate of 0 or less.
        rate = Math.max(1, rate);
        meta.put("sampleRate", rate);
        String line = "Hello, this is my new reading voice. It was made from a recording of me talking.";
        long t0 = System.nanoTime();
        long[] got = {0};
        VoiceEngine.synth(Voices.dir(c), meta, line, 0, 1.0f, pcm -> { got[0] += pcm.length; return true; });
        double sec = (System.nanoTime() - t0) / 1e9;
        double audioSec = got[0] / (double) rate;
        // Less than half a second of output counts as a failed voice.
        if (audioSec < 0.5) throw new IOException("it made no sound");
        // For example, 3 s of work for 6 s of audio gives 0.5, which is fast enough for liveOk.
        double rtf = sec / audioSec; // < 1 means faster than real time
        meta.put("rtf", Math.round(rtf * 100) / 100.0);
        meta.put("liveOk", rtf < 1.0);
        meta.put("speedNote", rtf < 1.0
                ? String.format(Locale.ROOT, "Fast enough to read live (%.2f× real time).", rtf)
                : String.format(Locale.ROOT, "Too slow to read live on this phone (%.1f× real time). "
                + "Use Save as audio, or make a Trained voice on the PC.", rtf));
    }

    // ---- reference clips ---------------------------------------------------

    private static final Map<String, float[]> REF = new HashMap<>();
    private static final Map<String, Integer> REF_RATE = new HashMap<>();

    /** A voice's reference clip at its own sample rate, cached by voice id. */
    static synchronized float[] reference(File voicesDir, JSONObject v) throws IOException {
        String id = v.optString("id");
        float[] cached = REF.get(id);
        if (cached != null) return cached;
        File wav = new File(new File(voicesDir, id), "ref.wav");
        try (InputStream in = new FileInputStream(wav)) {
            // The reference is read whole, up to 64 MiB.
            byte[] b = Zips.readAll(in, 64L * 1024 * 1024);
            int[] rate = new int[1];
            float[] pcm = AudioPrep.readWav(b, rate);
            REF.put(id, pcm); REF_RATE.put(id, rate[0]);
            return pcm;
        }
    }

    /** Sample rate of the cached reference clip; 24000 when it isn't loaded. */
    static synchronized int referenceRate(JSONObject v) {
        Integer r = REF_RATE.get(v.optString("id"));
        // 24000 is the rate analyse() and pickRange() write the staged clips at.
        return r == null ? AudioPrep.RATE : r;
    }

    static synchronized void forget(String id) { REF.remove(id); REF_RATE.remove(id); }

    /** Panel summary: engine availability + licence lines. */
    static JSONObject status(Context c) throws Exception {
        JSONObject o = new JSONObject();
        o.put("pocketInstalled", installed(c, POCKET));
        o.put("zipInstalled", installed(c, ZIPVOICE));
        o.put("pocketLicence", POCKET.licence);
        o.put("zipLicence", ZIPVOICE.licence);
        return o;
    }

    // ---- small io ----------------------------------------------------------

    private static void write(File f, byte[] data) throws IOException {
        try (OutputStream o = new FileOutputStream(f)) { o.write(data); }
    }

    private QuickVoice() {}
}
