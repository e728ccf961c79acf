package net.fenmeno.reader;

import java.util.List;

/** SKELETON (to be filled by its owner). */
final class TextTidy {
    private TextTidy() {}
    static int letters(String text) { throw new UnsupportedOperationException("TODO"); }
    static List<List<String>> dropRunningHeaders(List<List<String>> pages) { throw new UnsupportedOperationException("TODO"); }
    static List<String> paragraphs(List<String> lines) { throw new UnsupportedOperationException("TODO"); }
}
