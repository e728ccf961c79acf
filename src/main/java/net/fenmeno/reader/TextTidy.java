package net.fenmeno.reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Cleans text pulled out of a PDF: running headers and footers, hyphenation, paragraphs. */
final class TextTidy {
    private TextTidy() {}

    /** Lines looked at on each end of a page for headers and footers. */
    private static final int EDGE = 2;

    static int letters(String text) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (Character.isLetter(cp)) n++;
            i += Character.charCount(cp);
        }
        return n;
    }

    /**
     * The pages without their running headers and footers: a line among a page's first or last
     * non-blank lines that repeats (digits aside, so page numbers don't count) on most pages.
     */
    static List<List<String>> dropRunningHeaders(List<List<String>> pages) {
        // On how many pages each edge line appears.
        Map<String, Integer> seen = new HashMap<>();
        for (List<String> pg : pages)
            for (String k : new HashSet<>(edgeKeys(pg))) seen.merge(k, 1, Integer::sum);
        Set<String> running = new HashSet<>();
        for (Map.Entry<String, Integer> e : seen.entrySet())
            if (e.getValue() >= 2 && e.getValue() * 2 > pages.size()) running.add(e.getKey());

        List<List<String>> out = new ArrayList<>();
        for (List<String> pg : pages) {
            List<Integer> edges = edgeLines(pg);
            List<String> kept = new ArrayList<>();
            for (int i = 0; i < pg.size(); i++)
                if (!(edges.contains(i) && running.contains(key(pg.get(i))))) kept.add(pg.get(i));
            out.add(kept);
        }
        return out;
    }

    /** Indexes of the first and last EDGE non-blank lines of a page. */
    private static List<Integer> edgeLines(List<String> pg) {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0, n = 0; i < pg.size() && n < EDGE; i++)
            if (!pg.get(i).trim().isEmpty()) { idx.add(i); n++; }
        for (int i = pg.size() - 1, n = 0; i >= 0 && n < EDGE; i--)
            if (!pg.get(i).trim().isEmpty()) { if (!idx.contains(i)) idx.add(i); n++; }
        return idx;
    }

    private static List<String> edgeKeys(List<String> pg) {
        List<String> keys = new ArrayList<>();
        for (int i : edgeLines(pg)) keys.add(key(pg.get(i)));
        return keys;
    }

    /** A line compared with page numbers (any digit run) and spacing evened out. */
    private static String key(String line) {
        return line.trim().replaceAll("\\d+", "#").replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Joins lines into paragraphs: a blank line ends one, a word hyphenated at a line's end is
     * joined back, other line breaks become spaces.
     */
    static List<String> paragraphs(List<String> lines) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) {
                flush(cur, out);
                continue;
            }
            int n = cur.length();
            if (n == 0) cur.append(line);
            else if (n > 1 && cur.charAt(n - 1) == '-' && Character.isLetter(cur.charAt(n - 2))
                    && Character.isLowerCase(line.codePointAt(0))) {
                cur.setLength(n - 1);   // "hyphen-" + "ated" -> "hyphenated"
                cur.append(line);
            } else cur.append(' ').append(line);
        }
        flush(cur, out);
        return out;
    }

    private static void flush(StringBuilder cur, List<String> out) {
        String p = cur.toString().replaceAll("\\s+", " ").trim();
        if (!p.isEmpty()) out.add(p);
        cur.setLength(0);
    }
}
