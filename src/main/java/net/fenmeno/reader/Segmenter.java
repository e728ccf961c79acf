package net.fenmeno.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Splits paragraphs into sentences by the language's rules (the platform's ICU breaker). */
final class Segmenter {
    private Segmenter() {}

    static final class Sentence {
        final int paragraph;
        final String text;
        Sentence(int paragraph, String text) { this.paragraph = paragraph; this.text = text; }
    }

    /** Each paragraph's trimmed, non-blank sentences, with the paragraph's index. */
    static List<Sentence> sentences(List<String> paragraphs, String lang) {
        Locale loc = lang == null || lang.trim().isEmpty()
                ? Locale.ROOT : Locale.forLanguageTag(lang.trim().replace('_', '-'));
        // ICU's abbreviation list for the language, so "Mr. Smith" stays one sentence.
        loc = new Locale.Builder().setLocale(loc).setUnicodeLocaleKeyword("ss", "standard").build();
        List<Sentence> out = new ArrayList<>();
        for (int i = 0; i < paragraphs.size(); i++)
            // The same sentence breaker the TTS engine speaks by.
            for (String s : VoiceTtsService.sentences(paragraphs.get(i), loc)) out.add(new Sentence(i, s));
        return out;
    }
}
