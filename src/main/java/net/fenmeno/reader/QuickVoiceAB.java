/*
 * Grades the quick-voice pipeline over a sample file that sits under the app's "bench" external
 * files folder. run clears qvab-out, checks that the sample resolves inside bench, and imports the
 * Pocket engine from a pushed zip if it is not installed. It then decodes the sample once and, for
 * each variant in the spec, builds a reference clip and a temporary voice folder with a config,
 * synthesizes the text, and writes WAVs. Each variant's timings and lengths go into one JSON
 * report, which is written as results.json whether the run succeeds or fails. Each variant's voice
 * is forgotten and deleted after use, so the next variant starts from an empty folder.
 */
package net.fenmeno.reader;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** An internal listening test: it grades the quick-voice pipeline by ear. It runs the product
 * code (AudioPrep + the copy importStream writes + VoiceEngine) over a previously pushed sample,
 * in several variants, and leaves WAVs in getExternalFilesDir("bench")/qvab-out/, plus a
 * results.json that reports ok:false with the error when anything fails. */
final class QuickVoiceAB {

    /**
     * Used as the body whenever the text argument is null or blank.
     */
    static final String DEFAULT_TEXT =
            "The rain had stopped by the time we reached the old station. "
            + "Nobody was waiting on the platform, so we sat on the bench and listened to the "
            + "trains in the distance. Have you ever noticed how quiet a town gets after a storm?"
            + " It was the best evening of the whole trip!";

    private QuickVoiceAB() {}

    /**
     * The report is returned from both the success path and the catch path; callers read the "ok"
     * field rather than expecting an exception from ordinary failures.
     */
    static JSONObject run(final Context ctx, final String sample, String spec, String text) {
        JSONObject report = new JSONObject();
        String variant = null; // the voice id of the variant under way, removed if it fails
        try {
            // Decode the sample and prep each variant; write a WAV per variant plus a JSON index.
            File outDir = new File(ctx.getExternalFilesDir("bench"), "qvab-out");
            // Old WAVs and old results are removed first, so the folder holds only this run's
            // output; listFiles returns null when the folder cannot be listed.
            outDir.mkdirs();
            File[] stale = outDir.listFiles();
            if (stale != null) {
                for (File f : stale) {
                    f.delete();
                }
            }
            File src = new File(ctx.getExternalFilesDir("bench"), sample == null ? "" : sample);
            // The canonical path must start with bench plus a separator, so a name like "../x" is
            // rejected. A null sample maps to bench itself, which fails isFile.
            if (!src.isFile() || !src.getCanonicalPath()
                    .startsWith(ctx.getExternalFilesDir("bench").getCanonicalPath()
                            + File.separator)) {
                throw new IOException("no sample " + sample);
            }
            // The pushed zip is needed only when the engine is missing. The import's progress is
            // ignored, and its result is stored under "engine".
            if (!QuickVoice.installed(ctx, QuickVoice.POCKET)) {
                File pocketZip = new File(ctx.getExternalFilesDir("bench"),
                        QuickVoice.POCKET.file);
                if (!pocketZip.isFile()) {
                    throw new IOException("Pocket engine not installed and "
                            + pocketZip.getName() + " not pushed");
                }
                try (InputStream in = new FileInputStream(pocketZip)) {
                    report.put("engine", QuickVoice.importStream(ctx, in,
                            (what, percent) -> {
                            }));
                }
            }
            // Single-slot array that decode fills with the sample's rate.
            int[] srOut = new int[1];
            float[] pcm = QuickVoice.decode(ctx, Uri.fromFile(src), srOut);
            report.put("sample", sample).put("sampleRate", srOut[0])
                    .put("sampleSeconds", Math.round(pcm.length / (float) srOut[0] * 10) / 10.0);
            String body = text != null && !text.trim().isEmpty() ? text : DEFAULT_TEXT;
            // A body of "@name" reads the text from a bench file. Characters outside letters,
            // digits, "_", "." and "-" are stripped from the name, so separators cannot reach
            // other folders.
            if (body.startsWith("@")) {
                File textFile = new File(ctx.getExternalFilesDir("bench"),
                        body.substring(1).replaceAll("[^A-Za-z0-9_.-]", ""));
                try (InputStream in = new FileInputStream(textFile)) {
                    body = new String(Zips.readAll(in, 1 << 20), "UTF-8").trim();
                }
            }
            // spec: "name:version:refSeconds" joined by '|' -> "before:1:5|after:2:10"
            JSONArray variants = new JSONArray();
            for (String part : (spec == null ? "before:1:5|after:2:10" : spec)
                    .split("\\|")) {
                // Each part needs at least three fields. A missing field or a bad number throws,
                // and the catch block turns that into a failed run for the whole spec.
                String[] f = part.split(":");
                String nm = f[0].replaceAll("[^A-Za-z0-9_.-]", "");
                int ver = Integer.parseInt(f[1]);
                float secs = Float.parseFloat(f[2]);
                JSONObject v = new JSONObject().put("name", nm)
                        .put("version", ver).put("refSeconds", secs);
                long t0 = System.nanoTime();
                AudioPrep.Prepared p = AudioPrep.prepare(pcm, srOut[0], ver, secs);
                v.put("prepMs", (System.nanoTime() - t0) / 1_000_000)
                        .put("refLen", Math.round(p.pocketRef.length / (float) AudioPrep.RATE * 100) / 100.0);
                String id = "qvab-" + nm;
                // Recorded before the folder is created, so the catch block can remove a
                // half-built voice.
                variant = id;
                File vdir = new File(Voices.dir(ctx), id);
                // Clears anything left under the same id before the new reference is written.
                Zips.deleteTree(vdir);
                vdir.mkdirs();
                // The same bytes serve as the engine's reference inside the voice folder and as
                // the listenable copy in qvab-out.
                byte[] refWav = AudioPrep.wav(p.pocketRef, AudioPrep.RATE);
                try (OutputStream os =
                             new FileOutputStream(new File(vdir, "ref.wav"))) {
                    os.write(refWav);
                }
                try (OutputStream os =
                             new FileOutputStream(new File(outDir, nm + "-ref.wav"))) {
                    os.write(refWav);
                }
                JSONObject cfg = new JSONObject()
                        .put("id", id).put("backend", "pocket").put("quick", true)
                        .put("model", QuickVoice.POCKET.dir)
                        .put("files", new JSONObject().put("ref", "ref.wav"));
                // Optional 4th field "extra=k1=v1,k2=v2" rides into gen.extra so a tuning config
                // can be graded by ear through this same path.
                if (f.length > 3 && f[3].startsWith("extra=")) {
                    JSONObject extra = new JSONObject();
                    // "extra=speed=1.1,x" yields {"speed":"1.1"}. "x" has no "=" and is skipped,
                    // and the limit of 2 keeps any later "=" inside the value. Values stay
                    // strings.
                    for (String kv : f[3].substring(6).split(",")) {
                        String[] ab = kv.split("=", 2);
                        if (ab.length == 2) {
                            extra.put(ab[0], ab[1]);
                        }
                    }
                    cfg.put("gen", new JSONObject().put("extra", extra));
                    v.put("extra", extra);
                }
                // Dropped before load so that a voice held under this id does not survive into the
                // fresh config and reference.
                QuickVoice.forget(id);
                // Version 2 synthesizes per NarrationPlan chunk, tidies each and pads it with the
                // chunk's pause, then concatenates; earlier versions synthesize the whole text.
                int rate = Math.max(1, VoiceEngine.load(Voices.dir(ctx), cfg));
                ByteArrayOutputStream pcmOut = new ByteArrayOutputStream();
                // An array, because the lambda can only capture effectively final locals yet must
                // add to the count.
                long[] samples = new long[]{0};
                long st = System.nanoTime();
                if (ver < 2) {
                    // Versions below 2 stream each engine chunk straight into PCM16 bytes.
                    VoiceEngine.synth(Voices.dir(ctx), cfg, body, 0, 1f, (chunk) -> {
                        byte[] b = VoiceEngine.pcm16(chunk, 0, chunk.length);
                        pcmOut.write(b, 0, b.length);
                        samples[0] += chunk.length;
                        return true;
                    });
                } else {
                    List<String> pieces = NarrationPlan.chunks(body, Locale.ENGLISH);
                    for (int k = 0; k < pieces.size(); k++) {
                        String piece = pieces.get(k);
                        List<float[]> parts = new ArrayList<>();
                        int total = 0;
                        VoiceEngine.synth(Voices.dir(ctx), cfg, piece, 0, 1f, (chunk) -> {
                            // Each chunk is kept as a copy, so reuse of the callback's array
                            // afterwards could not change what was stored.
                            parts.add(chunk.clone());
                            return true;
                        });
                        for (float[] chunkPart : parts) {
                            total += chunkPart.length;
                        }
                        float[] all = new float[total];
                        int at = 0;
                        for (float[] chunkPart : parts) {
                            System.arraycopy(chunkPart, 0, all, at, chunkPart.length);
                            at += chunkPart.length;
                        }
                        float[] tidy = NarrationPlan.tidy(all, rate);
                        // Appends silence, since copyOf fills with zeros: a 300 ms pause at 24000
                        // Hz adds 300 * 24000 / 1000 = 7200 samples. The flag marks the last
                        // piece.
                        tidy = Arrays.copyOf(tidy, tidy.length
                                + NarrationPlan.pauseMs(piece, k == pieces.size() - 1)
                                * rate / 1000);
                        byte[] b = VoiceEngine.pcm16(tidy, 0, tidy.length);
                        pcmOut.write(b, 0, b.length);
                        samples[0] += tidy.length;
                    }
                }
                // The elapsed time covers synthesis plus tidying and padding, but not the load,
                // which ran before st was taken.
                double synthSec = (System.nanoTime() - st) / 1e9;
                // PCM16 -> float for the WAV wrapper, same endianness the engine produced.
                byte[] pcmBytes = pcmOut.toByteArray();
                float[] pcf = new float[pcmBytes.length / 2];
                for (int i = 0; i < pcf.length; i++) {
                    // Little-endian: the low byte is masked and the high byte keeps its sign, so
                    // bytes 0x00, 0x80 give -32768, which is -1.0.
                    int lo = pcmBytes[i * 2] & 0xff;
                    int hi = pcmBytes[i * 2 + 1];
                    pcf[i] = (short) ((hi << 8) | lo) / 32768f;
                }
                try (OutputStream os =
                             new FileOutputStream(new File(outDir, nm + ".wav"))) {
                    os.write(AudioPrep.wav(pcf, rate));
                }
                // rtf is synthesis time over audio time, with audio floored at 0.01 s: 6 s to make
                // 12 s gives 0.5.
                double dur = samples[0] / (double) rate;
                v.put("audioSeconds", Math.round(dur * 100) / 100.0)
                        .put("rtf", Math.round(synthSec / Math.max(0.01, dur) * 100) / 100.0)
                        .put("sampleRate", rate);
                // On success the temporary voice is dropped and its folder removed, leaving only
                // the WAVs in qvab-out.
                QuickVoice.forget(id);
                Zips.deleteTree(vdir);
                variants.put(v);
            }
            report.put("ok", true).put("results", variants);
            try (OutputStream os =
                         new FileOutputStream(new File(outDir, "results.json"))) {
                // toString(1) pretty-prints with one-space indentation.
                os.write(report.toString(1).getBytes("UTF-8"));
            }
            return report;
        } catch (Throwable e) {
            // Any failure is reported in the same results.json, best effort.
            try {
                // Falls back to the exception's simple class name when it carries no message.
                report.put("ok", false).put("error", String.valueOf(
                        e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                // Frees the voice id that was in progress so a failed variant leaves no folder
                // behind.
                if (variant != null) { QuickVoice.forget(variant); Zips.deleteTree(new File(Voices.dir(ctx), variant)); }
                // Rebuilt here because the try block's outDir is out of scope, and the failure may
                // have come before that folder was created.
                File outDir = new File(ctx.getExternalFilesDir("bench"), "qvab-out");
                outDir.mkdirs();
                try (OutputStream os =
                             new FileOutputStream(new File(outDir, "results.json"))) {
                    os.write(report.toString(1).getBytes("UTF-8"));
                }
            } catch (Exception ignored) {
            }
            return report;
        }
    }
}
