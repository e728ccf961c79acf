package net.fenmeno.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Make the recording good.
 *
 * Finds where you are speaking, cleans the level, grades the file and builds the
 * reference clips the voices are cloned from. Pure Java.
 */
final class AudioPrep {

    static final int RATE = 24000;
    /**
     * A 20 ms frame is 480 samples at RATE, the figure quietPauses and trimEnds use directly.
     */
    static final float FRAME_S = 0.02f;

    // pocket's reference clip length in seconds
    static float POCKET_SEC_V2 = 10f;

    /** Version flag: 2 uses the V2 reference builders and keeps an unprocessed copy. 1 is the original behaviour. */
    static final int VERSION = 2;

    private static final int SINC_ZC = 12; // zero crossings each side of the sinc kernel filter

    /**
     * High quality resampler. Builds a polyphase windowed-sinc low pass filter and interpolates
     * through it. Ratios whose numerator is above 1000 first go linearly to 48 kHz.
     */
    static float[] resampleHQ(float[] x, int fromRate, int toRate) {
        if (fromRate == toRate || x.length == 0) return x.clone();
        int g = gcd(fromRate, toRate);
        int up = toRate / g, down = fromRate / g;
        // Keeps the table of up phase filters small. With toRate at 24 kHz the second pass is an
        // exact 2:1, so up = 1.
        if (up > 1000) return resampleHQ(resample(x, fromRate, 48000), 48000, toRate);
        // When downsampling, the cutoff follows the output Nyquist with a 6% margin. For 44.1 kHz
        // to 24 kHz: up = 80, down = 147, cutoff = 0.544 * 0.94 ≈ 0.512.
        double cutoff = Math.min(1.0, toRate / (double) fromRate) * 0.94;
        // Widens the kernel so it still spans SINC_ZC zero crossings of the stretched sinc. In the
        // example, half = ceil(23.46) = 24 and klen = 49.
        int half = (int) Math.ceil(SINC_ZC / cutoff);
        int klen = 2 * half + 1;
        float[][] filters = new float[up][klen];
        for (int phase = 0; phase < up; phase++) {
            double frac = phase / (double) up;
            double sum = 0;
            for (int j = 0; j < klen; j++) {
                double dx = (j - half) - frac;
                double w = blackmanSinc(dx * cutoff);
                filters[phase][j] = (float) w;
                sum += w;
            }
            // Each phase sums to 1, so a constant signal passes at unit gain.
            for (int j = 0; j < klen; j++) filters[phase][j] = (float) (filters[phase][j] / sum);
        }
        int outLen = (int) Math.max(1L, x.length * (long) toRate / fromRate);
        float[] out = new float[outLen];
        for (int n = 0; n < outLen; n++) {
            // Output n sits at input position n*down/up. base is the whole part and phase is the
            // fraction in 1/up steps. The long multiply keeps long files from overflowing.
            long pos = n * (long) down;
            int base = (int) (pos / up);
            int phase = (int) (pos % up);
            float[] taps = filters[phase];
            double acc = 0;
            int from = base - half;
            if (from >= 0 && from + klen <= x.length) {
                for (int j = 0; j < klen; j++) acc += x[from + j] * taps[j];
            } else {
                // Near either end, only taps that land inside x are used, and they are divided by
                // their own weight so the ends are not faded toward zero.
                double wsum = 0;
                for (int j = 0; j < klen; j++) {
                    int si = from + j;
                    if (si < 0 || si >= x.length) continue;
                    acc += x[si] * taps[j];
                    wsum += taps[j];
                }
                if (wsum > 1e-9) acc /= wsum;
            }
            out[n] = (float) acc;
        }
        return out;
    }

    private static double blackmanSinc(double t) {
        // t is already scaled by cutoff. The Blackman window has a half-width of SINC_ZC, so the
        // kernel is zero outside it.
        if (Math.abs(t) >= SINC_ZC) return 0;
        double sinc = t == 0 ? 1 : Math.sin(Math.PI * t) / (Math.PI * t);
        double window = 0.42 + 0.5 * Math.cos(Math.PI * t / SINC_ZC) + 0.08 * Math.cos(2 * Math.PI * t / SINC_ZC);
        return sinc * window;
    }

    private static int gcd(int a, int b) {
        while (b != 0) { int t = a % b; a = b; b = t; }
        return a;
    }

    /** One spot where you are speaking. */
    static final class Seg {
        /**
         * from is inclusive and to is exclusive, in samples. seconds() assumes RATE.
         */
        final int from, to;      // start sample, end sample
        final float score;       // louder and clearer = higher
        Seg(int f, int t, float s) { from = f; to = t; score = s; }
        float seconds() { return (to - from) / (float) RATE; }
    }

    /** A pass/warn/bad line for the screen. */
    static final class Check {
        final String level;      // "ok", "warn" or "bad"
        final String what, tip;
        Check(String l, String w, String t) { level = l; what = w; tip = t; }
    }

    /** Grade a recording so the person knows if it will work before we spend time. */
    static List<Check> checks(float[] x, int rate, float speechSec) {
        List<Check> out = new ArrayList<>();
        if (x.length == 0) {
            out.add(new Check("bad", "The file has no sound.", "Pick a recording of you talking."));
            return out;
        }
        // clipping: samples pinned at full scale mean the mic was overloaded
        long clipped = 0;
        // Samples at 0.985 or above count as clipped. Over 0.5% is bad; over 0.05% is a warning.
        for (float v : x) if (Math.abs(v) >= 0.985f) clipped++;
        double clipPct = 100.0 * clipped / x.length;

        float[] db = frameDb(x, rate);
        if (db.length == 0) { // shorter than one frame: there is nothing to measure but its length
            out.add(new Check("bad", "Too little speech (" + Math.round(speechSec) + " s).",
                "Record at least 30 seconds of you reading aloud."));
            return out;
        }
        float[] sorted = db.clone();
        Arrays.sort(sorted);
        // Frame-level percentiles: the 10th is taken as noise and the 95th as peak.
        float noise = sorted[(int) (sorted.length * 0.10f)];
        float peak = sorted[(int) (sorted.length * 0.95f)];
        float median = sorted[sorted.length / 2];

        if (speechSec < 3f)
            out.add(new Check("bad", "Too little speech (" + Math.round(speechSec) + " s).",
                "Record at least 30 seconds of you reading aloud."));
        else if (speechSec < 20f)
            out.add(new Check("warn", "Short: " + Math.round(speechSec) + " s of speech.",
                "About 30 seconds works best for a Quick voice."));
        else
            out.add(new Check("ok", Math.round(speechSec) + " s of speech found.",
                speechSec >= 900 ? "Enough for a Trained voice on the PC too."
                                 : "Plenty for a Quick voice. A Trained voice wants 15-30+ min."));

        if (clipPct > 0.5)
            out.add(new Check("bad", String.format(Locale.ROOT, "Distorted: %.1f%% of the sound is clipped.", clipPct),
                "Record again a little further away (a hand-span) and don't shout."));
        else if (clipPct > 0.05)
            out.add(new Check("warn", "A few loud parts are clipped.",
                "Keep the phone a hand-span away and speak at a steady volume."));
        else if (peak < -38f)
            out.add(new Check("warn", "Very quiet recording.",
                "Hold the phone a hand-span from your mouth and speak up a little."));
        else out.add(new Check("ok", "Volume looks fine.", ""));

        float snr = peak - noise;
        if (snr < 15f)
            out.add(new Check("bad", "Lots of background noise.",
                "Record in a quiet small room — no TV, music or fan."));
        else if (snr < 25f)
            out.add(new Check("warn", "Some background noise.",
                "A quieter room (curtains, bed, closet) will sound cleaner."));
        else out.add(new Check("ok", "Background is quiet.", ""));

        // long silent stretches: fine, we skip them, but a person wanting it small should know
        int longest = 0, run = 0, silThresh = 6;
        // A frame counts as silent within 6 dB of noise. The 8 s limit means a run of more than
        // 400 frames.
        float gate = noise + silThresh;
        for (float d : db) {
            if (d < gate) { run++; longest = Math.max(longest, run); } else run = 0;
        }
        float longestS = longest * FRAME_S;
        if (longestS > 8f)
            out.add(new Check("warn", "Long silent gaps (up to " + Math.round(longestS) + " s).",
                "Fine — gaps are skipped. Trim them if you want a smaller file."));

        // A median within 6 dB of the peak means more than half the frames are near peak level.
        if (median > peak - 6f && snr >= 15f) // never dark, never quiet: could be music
            out.add(new Check("warn", "Possible music or a second voice.", "Use a recording with only your voice."));
        return out;
    }

    /** Linear-interpolation resampler. */
    static float[] resample(float[] x, int fromRate, int toRate) {
        if (fromRate == toRate || x.length == 0) return x.clone();
        int outLen = (int) Math.max(1, (long) x.length * toRate / fromRate);
        float[] out = new float[outLen];
        double ratio = fromRate / (double) toRate;
        for (int i = 0; i < outLen; i++) {
            double pos = i * ratio;
            int a = (int) pos;
            // Indexes are clamped, so the final outputs repeat the last input sample.
            float s0 = x[Math.min(a, x.length - 1)];
            float s1 = x[Math.min(a + 1, x.length - 1)];
            out[i] = (float) (s0 + (s1 - s0) * (pos - a));
        }
        return out;
    }

    /** High pass at ~70 Hz: knocks out rumble and mic thump. */
    static void highPass(float[] x, int rate) {
        double rc = 1.0 / (2 * Math.PI * 70.0);
        // One-pole RC high-pass: y[n] = a*(y[n-1] + x[n] - x[n-1]). At 24 kHz, a ≈ 0.982.
        double dt = 1.0 / rate, a = rc / (rc + dt);
        double y = 0, prev = 0;
        for (int i = 0; i < x.length; i++) {
            double cur = x[i];
            y = a * (y + cur - prev);
            prev = cur;
            x[i] = (float) y;
        }
    }

    /** dB of each 20 ms frame, with a fixed floor so digital silence does not read as -inf. */
    static float[] frameDb(float[] x, int rate) {
        int frame = Math.max(1, (int) (rate * FRAME_S));
        int count = x.length / frame;
        float[] db = new float[count];
        for (int f = 0; f < count; f++) {
            double e = 0;
            for (int i = f * frame; i < (f + 1) * frame; i++) e += x[i] * x[i];
            // The 1e-12 floor gives -120 dB for digital silence. A trailing partial frame is not
            // measured.
            db[f] = (float) (10 * Math.log10(e / frame + 1e-12));
        }
        return db;
    }

    /** Find the spots where you are speaking. */
    static List<Seg> findSpeech(float[] x, int rate) {
        float[] db = frameDb(x, rate);
        List<Seg> out = new ArrayList<>();
        if (db.length == 0) return out;
        float[] s = db.clone();
        Arrays.sort(s);
        float noise = s[(int) (s.length * 0.10f)];
        float peak = s[(int) (s.length * 0.95f)];
        if (peak < -75f || peak - noise < 4f) return out; // silent or flat audio
        // The threshold is 35% of the way from noise to peak, but never more than 30 dB under the
        // peak. With noise -60 and peak -20: max(-46, -50) = -46 dB.
        float thresh = Math.max(noise + (peak - noise) * 0.35f, peak - 30f);

        int frame = (int) (rate * FRAME_S);
        // A run ends only after 18 cold frames, so up to 17 frames (0.34 s) of dropout stay inside
        // one segment.
        int gapAllow = 17;  // ~0.3 s of dropout still counts as one sentence
        int minRun = 20;    // at least 0.4 s to count as speech
        int start = -1, lastHot = -1;
        // Goes one step past the end so a sentence still open at the last frame gets closed.
        for (int f = 0; f <= db.length; f++) {
            boolean hot = f < db.length && db[f] > thresh;
            if (hot) {
                if (start < 0) start = f;
                lastHot = f;
            } else if (start >= 0 && (f == db.length || f - lastHot > gapAllow)) {
                if (lastHot - start + 1 >= minRun) {
                    double ener = 0;
                    // The score is the mean dB above noise over the run, dropout frames included.
                    for (int g = start; g <= lastHot; g++) ener += db[g] - noise;
                    // Pads 3 frames (60 ms) on each side. Six frames of padding is less than the
                    // 18-frame gap that ends a run, so segments never overlap.
                    int a = Math.max(0, (start - 3) * frame);
                    int b = Math.min(x.length, (lastHot + 4) * frame);
                    out.add(new Seg(a, b, (float) (ener / (lastHot - start + 1))));
                }
                start = -1;
            }
        }
        return out;
    }

    /** Scale the whole clip so its speech sits at a steady level (RMS -20 dB). One fixed gain. */
    static void normalise(float[] x, List<Seg> speech) {
        double sq = 0;
        long n = 0;
        // RMS is taken over speech only, so long silences do not raise the gain.
        for (Seg s : speech)
            for (int i = s.from; i < s.to; i++) { sq += x[i] * x[i]; n++; }
        if (n == 0) return;
        double rms = Math.sqrt(sq / n);
        double target = 0.1; // -20 dB
        // The gain is capped at 20 (+26 dB).
        double gain = Math.min(20.0, target / Math.max(rms, 1e-6));
        double ceiling = 0.89;
        for (int i = 0; i < x.length; i++) {
            double v = x[i] * gain;
            // soft knee past the ceiling, so an over-gained peak is rounded off rather
            // than flat-clipped
            if (Math.abs(v) > ceiling) {
                // The excess over 0.89 is squashed by tanh into the last 0.1, so output never
                // passes 0.99. For example, v = 1.2 gives over = 3.1 and 0.89 + 0.1 * 0.996 ≈
                // 0.990.
                double over = (Math.abs(v) - ceiling) / 0.1;
                v = Math.signum(v) * (ceiling + 0.1 * Math.tanh(over));
            }
            x[i] = (float) v;
        }
    }

    /** Cut a segment out into its own clip. */
    static float[] slice(float[] x, Seg seg) {
        float[] out = new float[seg.to - seg.from];
        System.arraycopy(x, seg.from, out, 0, out.length);
        return out;
    }

    /** Split a segment into pieces that are short enough to be useful. */
    static List<Seg> split(List<Seg> speech, float maxSec) {
        List<Seg> out = new ArrayList<>();
        int maxSamples = (int) (maxSec * RATE);
        for (Seg s : speech) {
            for (int a = s.from; a < s.to; a += maxSamples) {
                int b = Math.min(s.to, a + maxSamples);
                // Pieces under 0.8 s (19200 samples) are dropped. Pieces keep the parent's score.
                if (b - a >= (int) (RATE * 0.8f)) out.add(new Seg(a, b, s.score));
            }
        }
        return out;
    }

    /**
     * Version 1 Pocket reference: the best-scoring fixed-length pieces, spread over the
     * beginning, middle and end of the recording, joined with 0.25 s pauses and capped
     * at about targetSec + 1 seconds.
     */
    static float[] pocketRef(float[] x, List<Seg> speech, float targetSec) {
        // Piece length is max(2.5, sec/2 + 0.5), which is 3 s for the 5 s that prepare passes.
        List<Seg> whole = split(speech, Math.max(2.5f, targetSec / 2f + 0.5f));
        if (whole.isEmpty()) return new float[0];
        List<Seg> ranked = new ArrayList<>(whole);
        Collections.sort(ranked, (a, b) -> Float.compare(b.score, a.score));
        List<Seg> picked = new ArrayList<>();
        int total = x.length;
        float got = 0;
        // cover the beginning, the middle and the end before filling from the best
        for (int quant = 0; quant < 3 && got < targetSec; quant++) {
            for (Seg s : ranked) {
                int where = ((s.from + s.to) / 2) * 3 / Math.max(1, total);
                if (where == quant && !picked.contains(s)) { picked.add(s); got += s.seconds(); break; }
            }
        }
        for (Seg s : ranked) {
            if (got >= targetSec) break;
            if (!picked.contains(s)) { picked.add(s); got += s.seconds(); }
        }
        Collections.sort(picked, (a, b) -> Integer.compare(a.from, b.from));
        int cap = (int) ((targetSec + 1.0f) * RATE);
        int size = 0;
        // Every piece gets a 0.25 s pause after it, the last one included. The total is then
        // capped at sec + 1 s.
        for (Seg s : picked) size += (s.to - s.from) + (int) (0.25f * RATE);
        size = Math.min(size, cap);
        float[] out = new float[size];
        int p = 0;
        for (Seg s : picked) {
            for (int i = s.from; i < s.to && p < out.length; i++) out[p++] = x[i];
            p += (int) (0.25f * RATE); // short pause between pieces
            if (p >= out.length) break;
        }
        return out;
    }

    /**
     * Zipvoice's single clip. Prefer one continuous 1.5-3.2 s sentence so nothing has to be
     * joined; fall back to the best slice of a longer sentence, then to the longest one.
     * Capped at 3 s.
     */
    static float[] zipRef(float[] x, List<Seg> speech) {
        Seg best = null;
        for (Seg s : speech)
            if (s.seconds() >= 1.5f && s.seconds() <= 3.2f && (best == null || s.score > best.score)) best = s;
        if (best == null) {
            for (Seg s : split(speech, 3f))
                if (s.seconds() >= 1.5f && (best == null || s.score > best.score)) best = s;
        }
        if (best == null) {
            for (Seg s : speech) if (best == null || s.seconds() > best.seconds()) best = s;
        }
        if (best == null) return new float[0];
        int end = Math.min(best.to, best.from + (int) (3.0f * RATE));
        return slice(x, new Seg(best.from, end, best.score));
    }

    /** A short honest line for the screen. */
    static String hint(float speechSec) {
        if (speechSec < 3) return "Too little speech in this file — try one with at least 10 seconds of you talking.";
        if (speechSec < 60) return "Good for a Quick voice (" + Math.round(speechSec) + " s of speech). A Trained voice (PC) wants 15-30+ minutes.";
        if (speechSec < 300) return "Good for a quick voice (" + Math.round(speechSec / 60) + " min of speech).";
        return "Plenty of speech (" + Math.round(speechSec / 60) + " min)"
            + (speechSec >= 900 ? " — enough for a Trained voice on the PC too." : ". A Trained voice (PC) wants 15-30+ minutes.");
    }

    // ---- Audio V2: copy-selection, not window-joining ----------------------
    //
    // Version 2 chooses whole spans of the prepared audio for the references:
    // a long sentence is cut at its quietest point rather than on a timer, each
    // chosen span gets a quiet-pause pass and short edge fades, and the spans
    // are joined with plain gaps.

    /**
     * Cut long sentences at their quietest 20 ms inside the back 40% of each window,
     * not on a fixed timer. Returns pieces at most maxSec long; pieces under 0.8 s are dropped.
     */
    static List<Seg> splitQuiet(float[] x, List<Seg> speech, float maxSec) {
        List<Seg> out = new ArrayList<>();
        int max = (int) (maxSec * RATE);
        int win = (int) (RATE * FRAME_S);
        for (Seg s : speech) {
            int a = s.from;
            while (s.to - a > max) {
                // search the back 40% of the window for the quietest 20 ms
                int hi = a + max, best = hi;
                double bestE = Double.MAX_VALUE;
                // Candidates are 20 ms windows stepped by 10 ms from 60% of max to its end. For
                // maxSec = 3, each cut falls between 1.8 s and 3 s into the piece.
                for (int w = a + (int) (max * 0.6f); w + win <= hi; w += win / 2) {
                    double e = 0;
                    for (int i = w; i < w + win; i++) e += x[i] * x[i];
                    if (e < bestE) { bestE = e; best = w + win / 2; }
                }
                if (best - a >= (int) (RATE * 0.8f)) out.add(new Seg(a, best, s.score));
                // The cursor always moves at least 0.6 * max forward, so the loop ends. A dropped
                // piece under 0.8 s is not carried into the next one.
                a = best;
            }
            if (s.to - a >= (int) (RATE * 0.8f)) out.add(new Seg(a, s.to, s.score));
        }
        return out;
    }

    /** Voicing score for one span: loudness and dynamic range above the room noise, with a
     *  clipping penalty. noiseDb is the room noise floor of the source audio. */
    static float clipScore(float[] x, Seg s, float noiseDb) {
        int win = (int) (RATE * FRAME_S);
        int nw = Math.max(1, (s.to - s.from) / win);
        float[] db = new float[nw];
        long clipped = 0;
        for (int w = 0; w < nw; w++) {
            double e = 0;
            int a = s.from + w * win;
            for (int i = a; i < Math.min(s.to, s.from + (w + 1) * win); i++) {
                e += x[i] * x[i];
                // 0.88 is just under normalise's 0.89 knee, so this counts samples pushed into the
                // knee.
                if (Math.abs(x[i]) > 0.88f) clipped++;
            }
            db[w] = (float) (10 * Math.log10(e / win + 1e-12));
        }
        float[] sorted = db.clone();
        Arrays.sort(sorted);
        float loud = sorted[(int) (sorted.length * 0.90f)];
        float quiet = sorted[(int) (sorted.length * 0.10f)];
        // Costs 40 points per 1% of samples over 0.88.
        float clipPen = 4000f * clipped / (s.to - s.from);
        // With noise -60, loud -20 and quiet -45: 40 + 12.5 = 52.5. quiet is 15 dB over noise, so
        // 3 more points come off, giving 49.5.
        float score = loud - noiseDb + 0.5f * (loud - quiet) - clipPen;
        // penalise a span whose quietest part sits more than 12 dB above the room noise
        if (quiet > noiseDb + 12f) score -= (quiet - noiseDb - 12f);
        return score;
    }

    /**
     * The quiet-pause pass: find the clip's own voicing floor and turn frames below it
     * down by up to 12 dB, with a gain ramp that falls slowly and recovers faster.
     */
    static void quietPauses(float[] x) {
        float[] db = frameDb(x, RATE);
        // Under 3 frames (60 ms), the clip is left unchanged.
        if (db.length < 3) return;
        float[] s = db.clone();
        Arrays.sort(s);
        float noise = s[(int) (s.length * 0.10f)];
        float peak = s[(int) (s.length * 0.95f)];
        float voiceFloor = noise + Math.max(6f, (peak - noise) * 0.25f);

        double gain = 1, target = 1;
        for (int f = 0; f < db.length; f++) {
            double over = voiceFloor - db[f];
            // The cut is 4 dB plus 2 dB per dB under the floor, capped at 12 dB. 2 dB under gives
            // 8 dB (gain ≈ 0.40); 4 dB under or more gives 12 dB (gain ≈ 0.25).
            target = over <= 0 ? 1 : Math.pow(10, -Math.min(12.0, over * 2.0 + 4.0) / 20.0);
            // 480 is one 20 ms frame at RATE, matching frameDb, so x must be at RATE. Samples
            // after the last whole frame are not scaled.
            for (int i = f * 480; i < (f + 1) * 480 && i < x.length; i++) {
                // Gain moves 0.2% of the way per sample when falling (about 500 samples, 21 ms)
                // and 2% when rising (about 50 samples, 2 ms).
                gain += (target - gain) * (target < gain ? 0.002 : 0.02);
                x[i] *= gain;
            }
        }
    }

    /** 12 ms raised-cosine edges on a span, so it never clicks. */
    static void fade(float[] x) {
        // 12 ms is 288 samples. Limiting to half the length keeps the two ramps from overlapping.
        int fade = Math.min(x.length / 2, (int) (RATE * 0.012f));
        for (int i = 0; i < fade; i++) {
            // The weight is 0 at i = 0, so the first and last samples become silent.
            float w = (float) (0.5 - 0.5 * Math.cos(Math.PI * i / fade));
            x[i] *= w;
            x[x.length - 1 - i] *= w;
        }
    }

    /** Drop a clip's quiet edges and keep a soft pad. For a one-off reference only. */
    static float[] trimEnds(float[] x, float padSec) {
        float[] db = frameDb(x, RATE);
        if (db.length == 0) return x;
        float[] s = db.clone();
        Arrays.sort(s);
        float thr = s[(int) (s.length * 0.10f)] + 0.3f * (s[(int) (s.length * 0.95f)] - s[(int) (s.length * 0.10f)]);
        // a and b at worst meet on the same frame, so at least one frame is kept.
        int a = 0, b = db.length - 1;
        while (a < b && db[a] < thr) a++;
        while (b > a && db[b] < thr) b--;
        int pad = (int) (padSec * RATE);
        int fromS = Math.max(0, a * 480 - pad);
        int toS = Math.min(x.length, (b + 1) * 480 + pad);
        return Arrays.copyOfRange(x, fromS, toS);
    }

    /**
     * V2 Pocket reference: whole spans cut at quiet points, about `targetSec` seconds
     * in total, spread across the recording and kept within 15 points of the best score.
     * Each span gets the quiet-pause pass and edge fades.
     */
    static float[] pocketRefV2(float[] x, List<Seg> speech, float targetSec, float noiseDb) {
        return pocketRefV2(x, speech, targetSec, noiseDb, null);
    }

    /**
     * V2 Pocket reference. `targetSec` is the target length; the result is capped at
     * targetSec + 1.5 seconds. The chosen spans are added to usedOut when it is given.
     */
    static float[] pocketRefV2(float[] x, List<Seg> speech, float targetSec, float noiseDb, List<Seg> usedOut) {
        // short, whole sentences of 3-6 s
        List<Seg> chunks = splitQuiet(x, speech, Math.max(3f, Math.min(6f, targetSec / 2f)));
        if (chunks.isEmpty()) return new float[0];
        List<Seg> ranked = new ArrayList<>();
        // Spans are rescored with clipScore against the source noise floor, replacing the energy
        // score from findSpeech.
        for (Seg c : chunks) ranked.add(new Seg(c.from, c.to, clipScore(x, c, noiseDb)));
        List<Seg> order = new ArrayList<>(ranked);
        Collections.sort(order, (a, b) -> Float.compare(b.score, a.score));

        // spread across the recording: one good span from each third first
        List<Seg> picked = new ArrayList<>();
        int total = x.length;
        float got = 0;
        for (int q = 0; q < 3 && got < targetSec; q++) {
            for (Seg c : order) {
                long third = ((c.from + c.to) / 2) * 3L / Math.max(1, total);
                // A third gets its span only if that span scores within 15 points of the overall
                // best. Otherwise the fill below takes the next best from anywhere.
                if (third == q && !picked.contains(c) && c.score > order.get(0).score - 15f) {
                    picked.add(c); got += c.seconds(); break;
                }
            }
        }
        for (Seg c : order) {
            if (got >= targetSec) break;
            // Seg does not override equals, so contains matches the same object and a span is
            // never picked twice.
            if (!picked.contains(c)) { picked.add(c); got += c.seconds(); }
        }
        // Spans are joined in time order, not score order.
        Collections.sort(picked, (a, b) -> Integer.compare(a.from, b.from));

        // Target plus 1.5 s: a 10 s target gives a cap of 276000 samples.
        int cap = (int) ((targetSec + 1.5f) * RATE);
        List<float[]> slices = new ArrayList<>();
        int acc = 0;
        for (Seg c : picked) {
            // Works on a copy, so the quiet-pause pass and fades never touch x.
            float[] s = slice(x, c);
            quietPauses(s);
            fade(s);
            // The first span is always kept, even if it alone passes the cap. After that, the
            // first span that would pass the cap ends the list, and all later spans in time are
            // dropped with it.
            if (acc + s.length > cap && !slices.isEmpty()) break;
            slices.add(s);
            acc += s.length + (int) (0.2f * RATE);
            // usedOut gets only the spans actually placed, in time order. originalOf rejoins them
            // with the same 0.2 s gaps.
            if (usedOut != null) usedOut.add(c); // which source spans the reference is made of
        }
        // acc counts a gap after every span, so the last one is taken off.
        float[] out = new float[Math.max(0, acc - (int) (0.2f * RATE))];
        int p = 0;
        for (float[] s : slices) {
            System.arraycopy(s, 0, out, p, Math.min(s.length, out.length - p));
            p += s.length + (int) (0.2f * RATE); // 0.2 s gap between spans
            if (p >= out.length) break;
        }
        return out;
    }

    /**
     * V2 Zipvoice reference: a whole continuous sentence of 1.5-3.4 s, ranked by
     * clipScore against the given noise floor, capped at 3.2 s, edge-trimmed,
     * then given the quiet-pause pass and fades.
     */
    static float[] zipRefV2(float[] x, List<Seg> speech, float noiseDb) {
        Seg best = null;
        float bestScore = -1e9f;
        for (Seg s : speech) {
            // Accepts up to 3.4 s, but the slice below is cut at 3.2 s.
            if (s.seconds() < 1.5f || s.seconds() > 3.4f) continue;
            float sc = clipScore(x, s, noiseDb);
            if (sc > bestScore) { bestScore = sc; best = s; }
        }
        if (best == null) {
            for (Seg s : splitQuiet(x, speech, 3f)) {
                if (s.seconds() < 1.5f) continue;
                float sc = clipScore(x, s, noiseDb);
                if (sc > bestScore) { bestScore = sc; best = s; }
            }
        }
        if (best == null) {
            for (Seg s : speech) if (best == null || s.seconds() > best.seconds()) best = s;
        }
        if (best == null) return new float[0];
        float[] out = slice(x, new Seg(best.from, Math.min(best.to, best.from + (int) (3.2f * RATE)), 0));
        // Keeps 80 ms of pad around the voiced part.
        out = trimEnds(out, 0.08f);
        quietPauses(out);
        fade(out);
        return out;
    }

    /** Everything the sheet needs, computed once when a file is chosen. */
    static final class Prepared {
        float[] audio;                 // 24 kHz mono, high-passed and normalised: the whole file
        float speechSeconds;
        String hint;
        List<Check> checks = new ArrayList<>();
        float[] pocketRef;             // what pocket will be given
        float[] zipRef;                // what zipvoice will be given
        float[] raw24;                 // the original, 24 kHz mono and UNPROCESSED (V2)
        List<Seg> speech;              // where the speaking is, in audio/raw24 samples
        List<Seg> pocketSegs = new ArrayList<>(); // exactly which audio spans the pocket reference is made of (V2)
        boolean vadUsed;               // speech was bounded by Silero VAD, not just energy
    }

    /**
     * Build everything the sheet needs from the raw file. It cleans the audio, finds
     * the speech, builds both reference clips and grades the file.
     */
    static Prepared prepare(float[] raw, int rate) {
        return prepare(raw, rate, VERSION, POCKET_SEC_V2);
    }

    /** version: the audio-prep version (1 or 2). pocketSec: pocket reference length. */
    static Prepared prepare(float[] raw, int rate, int version, float pocketSec) {
        return prepare(raw, rate, version, pocketSec, null);
    }

    /**
     * @param vad per-file list of {from,to} speech spans in seconds from a neural VAD (Silero),
     *            or null to use the energy detector alone. Only used for version 2; the
     *            energy detector's segments are then limited to what the VAD calls speech.
     */
    static Prepared prepare(float[] raw, int rate, int version, float pocketSec, List<float[]> vad) {
        Prepared p = new Prepared();
        // V2 uses the windowed-sinc resampler, V1 keeps the linear one
        float[] a = version >= 2 ? resampleHQ(raw, rate, RATE) : resample(raw, rate, RATE);
        // keep an unprocessed 24 kHz copy of the whole file
        if (version >= 2) p.raw24 = a.clone();
        // Rumble is removed before detection so it does not raise frame levels.
        highPass(a, RATE);
        List<Seg> speech = findSpeech(a, RATE);
        float[] nonSpeech = new float[1];
        if (version >= 2 && vad != null) {
            List<Seg> v = restrictToVad(a, speech, vad, nonSpeech);
            // If the VAD leaves nothing, the energy segments are kept, but vadUsed is still set.
            if (!v.isEmpty()) speech = v;
            p.vadUsed = true;
        }
        // The gain depends on the chosen speech, so this must follow detection and the VAD step.
        normalise(a, speech);
        float secs = 0;
        for (Seg s : speech) secs += s.seconds();
        p.audio = a;
        p.speech = speech;
        p.speechSeconds = secs;
        if (version >= 2) {
            // one noise-floor estimate, shared by both reference builders
            float[] db = frameDb(a, RATE);
            float[] s = db.clone();
            Arrays.sort(s);
            // Measured on the normalised audio the builders slice from. -90 dB is used when the
            // file is shorter than one frame.
            float nf = s.length == 0 ? -90f : s[(int) (s.length * 0.10f)];
            p.pocketRef = pocketRefV2(a, speech, pocketSec, nf, p.pocketSegs);
            p.zipRef = zipRefV2(a, speech, nf);
        } else {
            // Version 1 uses a fixed 5 s target and ignores pocketSec.
            p.pocketRef = pocketRef(a, speech, 5f);
            p.zipRef = zipRef(a, speech);
        }
        p.hint = hint(secs);
        // Grades the input at its own rate, before filtering and gain, so clipping is counted as
        // recorded.
        p.checks = checks(raw, rate, secs);
        if (p.vadUsed) {
            // Warns when non-speech is over max(3 s, 15% of speech). 60 s of speech allows 9 s.
            if (nonSpeech[0] > Math.max(3f, secs * 0.15f))
                p.checks.add(new Check("warn",
                    "About " + Math.round(nonSpeech[0]) + " s of loud sound that isn't speech (music, TV, a second noise source?).",
                    "Those parts are skipped. A recording with only your voice works best."));
            else p.checks.add(new Check("ok", "Speech checked with Silero VAD: only real speech is used.", ""));
        }
        return p;
    }

    /**
     * The raw stretch an original-audio reference is made of: the same chosen spans
     * the processed reference used, cut from raw24 and joined with 0.2 s gaps, then
     * scaled to the RMS level of processed (gain capped at 30, samples clamped
     * to +-0.99).
     */
    static float[] originalOf(float[] raw24, float[] processed, List<Seg> chosen) {
        if (raw24 == null || chosen == null || chosen.isEmpty()) return new float[0];
        int gap = (int) (0.2f * RATE), total = 0;
        // Uses the same 0.2 s gap as pocketRefV2. chosen must be in raw24 sample coordinates.
        for (Seg s : chosen) total += s.to - s.from + gap;
        total -= gap;
        float[] out = new float[Math.max(0, total)];
        int p = 0;
        for (Seg s : chosen) {
            for (int i = s.from; i < s.to && p < out.length; i++) out[p++] = raw24[i];
            p += gap;
        }
        // level-match against the processed reference
        double ro = 0, rd = 0;
        for (int i = 0; i < out.length; i++) ro += out[i] * out[i];
        for (int i = 0; i < processed.length; i++) rd += processed[i] * processed[i];
        double g = ro > 1e-12 && rd > 0
            ? Math.sqrt(rd / Math.max(1, processed.length) / (ro / Math.max(1, out.length))) : 1;
        // Capped at 30 (about +29.5 dB). The clamp below is a hard limit, not normalise's soft
        // knee.
        g = Math.min(g, 30.0);
        for (int i = 0; i < out.length; i++) {
            out[i] = (float) Math.max(-0.99, Math.min(0.99, out[i] * g));
        }
        return out;
    }

    /**
     * A fixed-length peak contour of a buffer, for drawing what is about to be cloned.
     * One peak per bucket, capped at 1.
     */
    static float[] envelope(float[] audio, int bins) {
        bins = Math.max(1, bins);
        float[] out = new float[bins];
        if (audio.length == 0) return out;
        for (int b = 0; b < bins; b++) {
            // The long multiply avoids overflow. When bins exceed the sample count, some buckets
            // are empty and stay 0.
            int s0 = (int) ((long) audio.length * b / bins);
            int s1 = (int) ((long) audio.length * (b + 1) / bins);
            float peak = 0;
            for (int i = s0; i < s1; i++) {
                float v = Math.abs(audio[i]);
                if (v > peak) peak = v;
            }
            out[b] = Math.min(1f, peak);
        }
        return out;
    }

    /**
     * Re-derive the clone reference clips for a range (start..end seconds) of audio that is
     * already at 24 kHz. No resampling or normalising: it finds the speech in the range and
     * builds the V2 references from it.
     */
    static Prepared prepareRange(float[] audio24, float[] raw24, float start, float end, float pocketSec) {
        return prepareRange(audio24, raw24, start, end, pocketSec, null);
    }

    /**
     * @param vad speech spans in seconds from Silero covering the WHOLE file, or null. The
     *            energy detector still does the cutting inside the range; the VAD limits it
     *            to what is speech.
     */
    static Prepared prepareRange(float[] audio24, float[] raw24, float start, float end, float pocketSec, List<float[]> vad) {
        int s0 = Math.max(0, Math.min(audio24.length, (int) (start * RATE)));
        int s1 = Math.max(s0, Math.min(audio24.length, (int) (end * RATE)));
        float[] a = Arrays.copyOfRange(audio24, s0, s1);
        float[] raw = raw24 == null ? null : Arrays.copyOfRange(raw24, s0, Math.min(raw24.length, s1));
        Prepared p = new Prepared();
        p.audio = a;
        p.raw24 = raw;
        List<Seg> speech = findSpeech(a, RATE);
        if (vad != null) {
            // VAD spans are in whole-file seconds: keep those overlapping the range, in range coords
            List<float[]> local = new ArrayList<>();
            for (float[] v : vad) {
                // Spans that only partly overlap the range are kept. restrictToVad clamps negative
                // starts to frame 0.
                if (v[1] <= start || v[0] >= end) continue;
                local.add(new float[]{v[0] - start, v[1] - start});
            }
            List<Seg> v = restrictToVad(a, speech, local, null);
            // Unlike prepare, vadUsed is set only when the VAD left some speech.
            if (!v.isEmpty()) { speech = v; p.vadUsed = true; }
        }
        // p.speech stays in range sample coordinates. Only pocketSegs are shifted below.
        p.speech = speech;
        float secs = 0;
        for (Seg s : speech) secs += s.seconds();
        p.speechSeconds = secs;
        float[] db = frameDb(a, RATE);
        float[] s = db.clone();
        Arrays.sort(s);
        float nf = s.length == 0 ? -90f : s[(int) (s.length * 0.10f)];
        p.pocketRef = pocketRefV2(a, speech, pocketSec, nf, p.pocketSegs);
        p.zipRef = zipRefV2(a, speech, nf);
        // shift the chosen range spans into whole-file sample coordinates
        List<Seg> shifted = new ArrayList<>();
        for (Seg seg : p.pocketSegs) shifted.add(new Seg(seg.from + s0, seg.to + s0, seg.score));
        p.pocketSegs = shifted;
        p.hint = hint(secs);
        return p;
    }

    /**
     * Limit the energy detector's segments to the VAD spans. The VAD spans are turned into
     * per-frame booleans once (20 ms frames, matching findSpeech), each edge padded by 0.1 s,
     * so the intersection is a linear pass. Kept pieces shorter than 0.4 s are dropped.
     * nonSpeechOut[0] (optional, length>=1) receives seconds of non-speech inside the segments.
     */
    static List<Seg> restrictToVad(float[] a, List<Seg> segs,
            List<float[]> vad, float[] nonSpeechOut) {
        if (vad == null) return segs;
        int hop = (int) (RATE * FRAME_S);
        int nframes = a.length / hop;
        // padded-boundary booleans: v[i] covers frame i
        boolean[] v = new boolean[nframes + 1];
        for (float[] p : vad) {
            // Seconds become frames by truncation. Each edge is widened by 0.1 s (5 frames) and
            // clamped to the buffer.
            int f0 = Math.max(0, (int) ((p[0] - 0.1f) / FRAME_S));
            int f1 = Math.min(nframes, (int) ((p[1] + 0.1f) / FRAME_S));
            for (int f = f0; f <= f1; f++) v[f] = true;
        }
        List<Seg> out = new ArrayList<>();
        float nonSpeech = 0;
        for (Seg s : segs) {
            // run-length out the sub-intervals inside s where v[] is true
            int f0 = s.from / hop, f1 = Math.min(nframes, (s.to - 1) / hop) + 1;
            int runStart = -1;
            for (int f = f0; f <= f1; f++) {
                boolean in = f < v.length && f <= (s.to - 1) / hop && v[f];
                // Each frame inside the segment but outside the VAD adds 20 ms of non-speech.
                if (!in && f <= (s.to - 1) / hop && f < v.length) nonSpeech += FRAME_S;
                if (in && runStart < 0) runStart = f;
                if (!in && runStart >= 0) {
                    int a0 = Math.max(s.from, runStart * hop);
                    int a1 = Math.min(s.to, f * hop);
                    // Kept pieces must reach 0.4 s (9600 samples) and keep the segment's score.
                    // Cuts fall on frame boundaries.
                    if (a1 - a0 >= (int) (RATE * 0.4f)) out.add(new Seg(a0, a1, s.score));
                    runStart = -1;
                }
            }
        }
        if (nonSpeechOut != null && nonSpeechOut.length > 0) nonSpeechOut[0] = nonSpeech;
        return out;
    }

    // ---- PCM + WAV I/O ------------------------------------------------------

    static byte[] pcm16(float[] x) {
        byte[] b = new byte[x.length * 2];
        for (int i = 0; i < x.length; i++) {
            // Clamped and scaled by 32767, so full scale maps to ±32767. Stored low byte first.
            int s = (int) (Math.max(-1f, Math.min(1f, x[i])) * 32767);
            b[i * 2] = (byte) s;
            b[i * 2 + 1] = (byte) (s >> 8);
        }
        return b;
    }

    static float[] fromPcm16(byte[] b) {
        float[] x = new float[b.length / 2];
        for (int i = 0; i < x.length; i++) {
            // The high byte is signed, so the shift sign-extends into -32768..32767. An odd
            // trailing byte is ignored.
            int s = (b[i * 2] & 0xff) | (b[i * 2 + 1] << 8);
            // Dividing by 32768 maps -32768 to exactly -1.
            x[i] = s / 32768f;
        }
        return x;
    }

    static byte[] wav(float[] x, int rate) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(x.length * 2 + 44);
        int data = x.length * 2;
        try {
            out.write("RIFF".getBytes());
            // The RIFF size is the file length minus 8: the remaining 36 header bytes plus the
            // data.
            le32(out, 36 + data);
            out.write("WAVEfmt ".getBytes());
            // fmt: 16 bytes, PCM (1), mono (1), rate, byte rate rate*2, block align 2, 16 bits.
            le32(out, 16);
            le16(out, 1);
            le16(out, 1);
            le32(out, rate);
            le32(out, rate * 2);
            le16(out, 2);
            le16(out, 16);
            out.write("data".getBytes());
            le32(out, data);
            for (float v : x) {
                int s = (int) (Math.max(-1f, Math.min(1f, v)) * 32767);
                out.write(s & 0xff);
                out.write((s >> 8) & 0xff);
            }
        } catch (IOException ignored) {}
        return out.toByteArray();
    }

    /** Read 16-bit PCM samples from a WAV; rateOut[0] receives the sample rate. */
    static float[] readWav(byte[] b, int[] rateOut) throws IOException {
        if (b.length < 44 || b[0] != 'R' || b[8] != 'W') throw new IOException("Not a WAV file");
        // The rate is read at the fixed offset of a header whose fmt chunk comes first.
        int rate = (b[24] & 0xff) | (b[25] & 0xff) << 8 | (b[26] & 0xff) << 16 | (b[27] & 0xff) << 24;
        int pos = 12, start = -1, len = 0;
        while (pos + 8 <= b.length) {
            int size = (b[pos + 4] & 0xff) | (b[pos + 5] & 0xff) << 8
                | (b[pos + 6] & 0xff) << 16 | (b[pos + 7] & 0xff) << 24;
            if (b[pos] == 'd' && b[pos + 1] == 'a' && b[pos + 2] == 't' && b[pos + 3] == 'a') {
                start = pos + 8;
                // The size is unsigned: a streaming writer's all-ones placeholder means "to the end".
                len = (int) Math.min(size & 0xffffffffL, b.length - start);
                break;
            }
            // Chunks are padded to an even length, so an odd size skips one more byte.
            pos += 8 + size + (size & 1);
        }
        if (start < 0) throw new IOException("WAV has no audio");
        // Bit depth and channel count are not read, so the data is taken as 16-bit mono.
        float[] x = new float[len / 2];
        for (int i = 0; i < x.length; i++) {
            int s = (b[start + i * 2] & 0xff) | (b[start + i * 2 + 1] << 8);
            x[i] = s / 32768f;
        }
        if (rateOut != null && rateOut.length > 0) rateOut[0] = rate;
        return x;
    }

    private static void le32(ByteArrayOutputStream o, int v) {
        // write(int) keeps the low 8 bits, so each call emits one byte, little-endian.
        o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >> 24);
    }

    private static void le16(ByteArrayOutputStream o, int v) {
        o.write(v); o.write(v >> 8);
    }

    private AudioPrep() {}
}
