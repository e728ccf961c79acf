package net.fenmeno.reader;

import java.util.List;

/** SKELETON (to be filled by its owner). */
final class Segmenter {
    private Segmenter() {}
    static final class Sentence {
        final int paragraph;
        final String text;
        Sentence(int paragraph, String text) { this.paragraph = paragraph; this.text = text; }
    }
    static List<Sentence> sentences(List<String> paragraphs, String lang) { throw new UnsupportedOperationException("TODO"); }
}
