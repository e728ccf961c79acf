/*
 * Prepares text and audio for read-aloud playback. chunks cuts text at sentence ends, skipping
 * periods after a known abbreviation or a lone letter, collapses whitespace and hands each
 * sentence to split, which halves anything over MAX_CHUNK near its middle until every piece fits.
 * pauseMs picks a gap from a piece's final mark, and tidy trims quiet audio edges and fades them.
 */
package net.fenmeno.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Split text into speakable pieces and trim the audio tails. */
final class NarrationPlan {
    /** Longest piece handed to the synthesizer in one call. */
    static final int MAX_CHUNK = 220;

    /**
     * Matches text ending in one of these words, or any single letter, plus a period, after a
     * space, an opening parenthesis or the start, as in "Dr." or "J.".
     */
    private static final Pattern ABBR = Pattern.compile(
            "(?i)(?:^|[\\s(])(mr|mrs|ms|dr|prof|sr|jr|st|mt|vs|etc|e\\.g|i\\.e|no|vol|ch|"
                    + "fig|approx|dept|inc|ltd|co|jan|feb|mar|apr|jun|jul|aug|sep|sept|oct|nov|dec|[a-z])\\.$");
    /**
     * Three kinds of break: end marks and closing quotes or brackets before a space and a capital,
     * digit or opening quote; the same marks at the very end; or a blank line.
     */
    private static final Pattern END = Pattern.compile(
            "[.?!\u2026]+[\"'\u201d\u2019)\\]]*(?=\\s+[\"'\u201c\u2018(\\[]?[\\p{Lu}\\d])"
                    + "|[.?!\u2026]+[\"'\u201d\u2019)\\]]*\\s*$|\\n\\s*\\n");

    private NarrationPlan() {}

    static List<String> chunks(String text, Locale locale) {
        List<String> out = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) return out;
        Matcher m = END.matcher(text);
        int start = 0;
        while (m.find()) {
            String piece = text.substring(start, m.end()).trim();
            // peek runs through the first end mark only. In "Dr. Smith came. He left." it is
            // "Dr.", so start stays put and the next match yields "Dr. Smith came." whole.
            // Ellipses and blank-line breaks are never skipped.
            String peek = text.substring(start, m.start() + 1).trim();
            if (m.group().startsWith(".") && ABBR.matcher(peek).find()
                    && !m.group().startsWith("..")) {
                continue;   // abbreviation, not the end of a sentence
            }
            if (!piece.isEmpty()) split(piece.replaceAll("\\s+", " "), out);
            start = m.end();
        }
        String rest = text.substring(start).trim();
        if (!rest.isEmpty()) split(rest.replaceAll("\\s+", " "), out);
        return out;
    }

    private static void split(String text, List<String> out) {
        if (text.length() <= MAX_CHUNK) { out.add(text); return; }
        int target = text.length() / 2;
        // Candidates are a ; : , or dash before whitespace, or the space before a joining word, so
        // that word opens the second half.
        Matcher bp = Pattern.compile("[;:,\u2014\u2013](?=\\s)|\\s(?=(and|but|or|so|because|which|"
                + "while|although|when)\\s)").matcher(text);
        int best = -1, bestCost = Integer.MAX_VALUE;
        while (bp.find()) {
            int cut = bp.end();
            if (text.charAt(bp.start()) == ',' && bp.start() > 0
                    && Character.isDigit(text.charAt(bp.start() - 1))
                    && cut < text.length()
                    && Character.isDigit(text.charAt(Math.min(text.length() - 1, cut)))) {
                continue;   // thousands separator, not a clause break
            }
            // Among candidates leaving more than 20 characters on each side, the one nearest the
            // middle wins. For 300 characters the target is 150, so a cut at 140 beats one at 170.
            int cost = Math.abs(cut - target);
            if (cut > 20 && text.length() - cut > 20 && cost < bestCost) {
                best = cut; bestCost = cost;
            }
        }
        // Falls back to the last space before the middle, or to the middle itself if that space is
        // within 20 characters or absent. The middle exceeds 110, so both halves shrink and the
        // recursion ends.
        if (best < 0) {
            best = text.lastIndexOf(' ', target);
            if (best <= 20) best = target;
        }
        split(text.substring(0, best).trim(), out);
        split(text.substring(best).trim(), out);
    }

    /** The silence to wait after a piece, judged by how it ends; none when {@code next} is set. */
    static int pauseMs(String chunk, boolean next) {
        if (next) return 0;
        // Closing quotes and brackets are dropped first, so 'He asked "why?"' ends in '?' and gets
        // 300.
        String c = chunk.replaceAll("[\"'\u201d\u2019)\\]]+$", "").trim();
        if (c.isEmpty()) return 0;
        switch (c.charAt(c.length() - 1)) {
            case '.': return c.endsWith("...") ? 380 : 240;
            case '!': return 260;
            case '?': return 300;
            case '\u2026': return 380;
            case ':': case ';': return 170;
            case ',': case '\u2013': case '\u2014': return 110;
            default: return 140;
        }
    }

    /**
     * Cut quiet lead-in and tail from synthesized audio, keeping a small margin,
     * then fade both edges.
     */
    static float[] tidy(float[] s, int sampleRate) {
        if (s == null || s.length == 0) return s;
        int win = Math.max(1, sampleRate / 100);  // 10 ms RMS frames
        int frames = s.length / win;
        if (frames < 4) return s;
        float[] db = new float[frames];
        float peak = -120f;
        for (int i = 0; i < frames; i++) {
            double sum = 0;
            for (int j = i * win; j < (i + 1) * win; j++) sum += s[j] * s[j];
            // The 1e-12 floor keeps a silent frame at -120 dB rather than negative infinity.
            db[i] = (float) (10.0 * Math.log10(sum / win + 1e-12));
            peak = Math.max(peak, db[i]);
        }
        // Frames more than 40 dB below the loudest count as quiet; a and b become the first and
        // last loud frames.
        float thresh = peak - 40f;
        int a = 0;
        int b = frames - 1;
        while (a < frames && db[a] < thresh) a++;
        while (b > a && db[b] < thresh) b--;
        if (a >= b) return s;
        // Keeps 30 ms before and 60 ms after the loud span, clamped to the array; fading only this
        // copy leaves the caller's array untouched.
        s = Arrays.copyOfRange(s,
                Math.max(0, a * win - (int) (sampleRate * 0.030f)),
                Math.min(s.length, (b + 1) * win + (int) (sampleRate * 0.060f)));
        // A final guard ramp removes any edge step without shortening the signal.
        int in = Math.min(s.length / 4, (int) (sampleRate * 0.006f));
        int out = Math.min(s.length / 4, (int) (sampleRate * 0.012f));
        // Raised-cosine gain rising from 0 at each edge: 6 ms in and 12 ms out, each at most a
        // quarter of the trimmed length.
        for (int i = 0; i < in; i++) {
            s[i] *= (float) (0.5 - 0.5 * Math.cos(Math.PI * i / in));
        }
        for (int i = 0; i < out; i++) {
            int k = s.length - 1 - i;
            s[k] *= (float) (0.5 - 0.5 * Math.cos(Math.PI * i / out));
        }
        return s;
    }
}
