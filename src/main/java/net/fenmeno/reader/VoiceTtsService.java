/*
 * Serves the installed local voices through Android's text-to-speech service API. Voice names of
 * the form reader:id:speaker are resolved against the catalog from Voices, and language queries
 * scan the same catalog. onSynthesizeText chooses a voice in order: the named voice, then the best
 * language match, then the first installed voice. It loads that voice through VoiceEngine to get
 * the sample rate and streams mono 16-bit PCM to the callback. A volatile stopped flag is set by
 * onStop and cleared when each synthesis starts; it is checked between steps and inside sample
 * callbacks so a request can end early.
 */
package net.fenmeno.reader;

import android.icu.text.BreakIterator;
import android.media.AudioFormat;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.speech.tts.Voice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Installed local voices exposed as Android system TTS voices. */
public class VoiceTtsService extends TextToSpeechService {
    /**
     * Caps the number of Voice entries onGetVoices lists per catalog entry; resolve still accepts
     * any speaker index below the full count.
     */
    private static final int MAX_SPEAKERS_LISTED = 100;
    /**
     * Written by onStop and read by the synthesis loops and sample callbacks; volatile makes the
     * write visible to the synthesizing thread.
     */
    private volatile boolean stopped = false;
    /**
     * ISO3 language, country and variant returned by onGetLanguage; onLoadLanguage replaces the
     * whole array instead of mutating it.
     */
    private volatile String[] currentLang = {"eng", "USA", ""};

    private File dir() { return Voices.dir(this); }

    /**
     * For example, id "abc" with speaker 2 gives "reader:abc:2"; an id containing ':' would yield
     * more than three parts and fail resolve.
     */
    static String voiceName(String id, int speaker) { return "reader:" + id + ":" + speaker; }

    /**
     * Returns {voice, Integer speaker} or null; for example, "reader:abc:5" is rejected when abc
     * has 3 speakers, and a voice without "speakers" accepts only index 0.
     */
    private Object[] resolve(String name) {
        if (name == null || !name.startsWith("reader:")) return null;
        String[] p = name.split(":");
        if (p.length != 3) return null;
        JSONObject voice = Voices.get(this, p[1]);
        if (voice == null) return null;
        int speaker;
        try { speaker = Integer.parseInt(p[2]); }
        catch (NumberFormatException e) { return null; }
        if (speaker < 0 || speaker >= Math.max(1, voice.optInt("speakers", 1))) return null;
        return new Object[]{voice, speaker};
    }

    /**
     * A catalog lang such as "en_US" becomes the tag "en-US"; a missing lang defaults to en-US.
     */
    private static Locale locale(JSONObject voice) {
        return Locale.forLanguageTag(voice.optString("lang", "en-US").replace('_', '-'));
    }

    /**
     * Returns an empty string when no ISO3 code exists, so the comparisons below simply fail
     * instead of throwing.
     */
    private static String iso3(Locale locale, boolean country) {
        try { return country ? locale.getISO3Country() : locale.getISO3Language(); }
        catch (MissingResourceException e) { return ""; }
    }

    /**
     * Language matches either the ISO3 form ("eng") or the two-letter form ("en"). The first voice
     * that also matches the country wins; otherwise the first language-only match is returned, or
     * null if there is none.
     */
    private JSONObject bestFor(String lang, String country) {
        JSONArray voices = Voices.list(this);
        JSONObject fallback = null;
        for (int i = 0; i < voices.length(); i++) {
            JSONObject voice = voices.optJSONObject(i);
            if (voice == null) continue;
            Locale locale = locale(voice);
            boolean languageMatch = iso3(locale, false).equalsIgnoreCase(lang) || locale.getLanguage().equalsIgnoreCase(lang);
            if (!languageMatch) continue;
            // A null or empty country never matches, so the first language match is returned as
            // the fallback.
            boolean countryMatch = country != null && !country.isEmpty() &&
                    (iso3(locale, true).equalsIgnoreCase(country) || locale.getCountry().equalsIgnoreCase(country));
            if (countryMatch) return voice;
            if (fallback == null) fallback = voice;
        }
        return fallback;
    }

    /**
     * Reports the highest level across all voices; the variant is ignored, so
     * LANG_COUNTRY_VAR_AVAILABLE is never returned.
     */
    @Override protected int onIsLanguageAvailable(String lang, String country, String variant) {
        JSONArray voices = Voices.list(this);
        int best = TextToSpeech.LANG_NOT_SUPPORTED;
        for (int i = 0; i < voices.length(); i++) {
            JSONObject voice = voices.optJSONObject(i);
            if (voice == null) continue;
            Locale locale = locale(voice);
            boolean languageMatch = iso3(locale, false).equalsIgnoreCase(lang) || locale.getLanguage().equalsIgnoreCase(lang);
            if (!languageMatch) continue;
            // Math.max keeps an earlier LANG_COUNTRY_AVAILABLE result, since that constant is
            // larger than LANG_AVAILABLE.
            best = Math.max(best, TextToSpeech.LANG_AVAILABLE);
            boolean countryMatch = country != null && !country.isEmpty() &&
                    (iso3(locale, true).equalsIgnoreCase(country) || locale.getCountry().equalsIgnoreCase(country));
            if (countryMatch) best = TextToSpeech.LANG_COUNTRY_AVAILABLE;
        }
        return best;
    }

    @Override protected String[] onGetLanguage() { return currentLang; }

    @Override protected int onLoadLanguage(String lang, String country, String variant) {
        int availability = onIsLanguageAvailable(lang, country, variant);
        // The language is stored only when it is supported, and the variant is always stored
        // empty.
        if (availability >= TextToSpeech.LANG_AVAILABLE)
            currentLang = new String[]{lang, country == null ? "" : country, ""};
        return availability;
    }

    /**
     * The flag is set before the engine stops, so a synth call that returns false because of the
     * stop sees stopped and reports no error.
     */
    @Override protected void onStop() { stopped = true; VoiceEngine.stop(); }

    @Override public List<Voice> onGetVoices() {
        List<Voice> voices = new ArrayList<>();
        JSONArray catalog = Voices.list(this);
        for (int f = 0; f < catalog.length(); f++) {
            JSONObject voice = catalog.optJSONObject(f);
            if (voice == null) continue;
            // For example, 250 speakers lists 100 voices, and 0 or a missing count lists one.
            int count = Math.min(MAX_SPEAKERS_LISTED, Math.max(1, voice.optInt("speakers", 1)));
            Set<String> features = new HashSet<>();
            for (int speaker = 0; speaker < count; speaker++)
                voices.add(new Voice(voiceName(voice.optString("id"), speaker), locale(voice),
                        Voice.QUALITY_HIGH, voice.optBoolean("liveOk", true) ? Voice.LATENCY_NORMAL : Voice.LATENCY_VERY_HIGH,
                        false, features));
        }
        return voices;
    }

    @Override public int onIsValidVoiceName(String voiceName) {
        return resolve(voiceName) != null ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
    }

    @Override public int onLoadVoice(String voiceName) {
        return resolve(voiceName) != null ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
    }

    @Override public String onGetDefaultVoiceNameFor(String lang, String country, String variant) {
        JSONObject voice = bestFor(lang, country);
        // The default voice always uses speaker 0.
        return voice == null ? null : voiceName(voice.optString("id"), 0);
    }

    @Override protected void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        // Cleared at the start so that a stop aimed at an earlier request does not cancel this
        // one.
        stopped = false;
        Object[] selected = resolve(request.getVoiceName());
        if (selected == null) {
            JSONObject fallback = bestFor(request.getLanguage(), request.getCountry());
            if (fallback != null) selected = new Object[]{fallback, 0};
        }
        if (selected == null) {
            // No voice matches the requested language; fall back to the first installed voice.
            JSONArray catalog = Voices.list(this);
            if (catalog.length() > 0) selected = new Object[]{catalog.optJSONObject(0), 0};
        }
        if (selected == null) { callback.error(TextToSpeech.ERROR_NOT_INSTALLED_YET); return; }

        JSONObject voice = (JSONObject) selected[0];
        int speaker = (Integer) selected[1];
        CharSequence charText = request.getCharSequenceText();
        String text = charText == null ? request.getText() : charText.toString();
        // Android rate 100 means normal speed 1.0; for example, 250 gives 2.5, 10 is clamped to
        // 0.3, and 600 is clamped to 4.0.
        float speed = Math.max(0.3f, Math.min(4.0f, request.getSpeechRate() / 100.0f));

        final int rate;
        // The loaded rate is used both for callback.start and for converting pauses into samples.
        try { rate = VoiceEngine.load(dir(), voice); }
        catch (Throwable t) { callback.error(TextToSpeech.ERROR_SYNTHESIS); return; }

        // If the request was stopped or start fails, this returns without calling error or done.
        if (stopped || callback.start(rate, AudioFormat.ENCODING_PCM_16BIT, 1) != TextToSpeech.SUCCESS)
            return;
        // The size is forced even because each sample takes two bytes; for example, a maximum of
        // 4097 becomes 4096 bytes, which is 2048 samples per write, with a floor of 512 bytes.
        final int bufferSize = Math.max(512, callback.getMaxBufferSize() & ~1);

        try {
            // Each chunk's audio is fully collected, tidied and padded with a pause before any of
            // it is sent. The PcVoice branch ignores speaker and speed.
            if (VoiceEngine.quick(voice) || PcVoice.is(voice)) {
                List<String> units = NarrationPlan.chunks(text, locale(voice));
                for (int unit = 0; unit < units.size(); unit++) {
                    if (stopped) return;
                    List<float[]> parts = new ArrayList<>();
                    // ArrayList.add returns true, so the PcVoice branch always counts as ok.
                    boolean ok = PcVoice.is(voice)
                            ? parts.add(PcVoice.speak(voice, units.get(unit)))
                            : VoiceEngine.synth(dir(), voice, units.get(unit), speaker, speed,
                                    samples -> {
                                        if (stopped) return false;
                                        // Copies each block before keeping it for concatenation.
                                        parts.add(samples.clone());
                                        return true;
                                    });
                    // Returning here skips callback.done(), so a stopped or failed request never
                    // reports completion; a failure without a stop reports an error.
                    if (!ok && !stopped) callback.error(TextToSpeech.ERROR_SYNTHESIS);
                    if (!ok || stopped) return;
                    int length = 0;
                    for (float[] part : parts) length += part.length;
                    float[] unitSamples = new float[length];
                    int offset = 0;
                    for (float[] part : parts) {
                        System.arraycopy(part, 0, unitSamples, offset, part.length);
                        offset += part.length;
                    }
                    unitSamples = NarrationPlan.tidy(unitSamples, rate);
                    // Converts milliseconds to samples, shortened by speed with a floor of 0.5.
                    // For example, 300 ms at 22050 Hz gives 6615 samples at speed 1 and 3307
                    // samples at speed 2. The long cast keeps ms times rate from overflowing an
                    // int.
                    int pause = (int) ((long) NarrationPlan.pauseMs(units.get(unit),
                            unit == units.size() - 1) * rate / 1000L /
                            Math.max(0.5f, speed));
                    // copyOf pads the end with zeros, which plays as silence.
                    float[] withPause = Arrays.copyOf(unitSamples, unitSamples.length + pause);
                    for (int start = 0; start < withPause.length; ) {
                        int count = Math.min(withPause.length - start, bufferSize / 2);
                        byte[] pcm = VoiceEngine.pcm16(withPause, start, start + count);
                        if (callback.audioAvailable(pcm, 0, pcm.length) != TextToSpeech.SUCCESS || stopped)
                            return;
                        start += count;
                    }
                }
            } else {
                // Each sentence's audio is written as the engine delivers it, with no added
                // pauses.
                for (String sentence : sentences(text, locale(voice))) {
                    if (stopped) return;
                    boolean ok = VoiceEngine.synth(dir(), voice, sentence, speaker, speed, samples -> {
                        if (stopped) return false;
                        for (int start = 0; start < samples.length; ) {
                            int count = Math.min(samples.length - start, bufferSize / 2);
                            byte[] pcm = VoiceEngine.pcm16(samples, start, start + count);
                            if (callback.audioAvailable(pcm, 0, pcm.length) != TextToSpeech.SUCCESS)
                                return false;
                            if (stopped) return false;
                            start += count;
                        }
                        return true;
                    });
                    if (!ok && !stopped) callback.error(TextToSpeech.ERROR_SYNTHESIS);
                    if (!ok || stopped) return;
                }
            }
            // This is reached only when every unit or sentence has finished without a stop or
            // failure.
            callback.done();
        } catch (Throwable t) {
            // A deliberate stop can make the in-flight synthesis throw; that is not reported as an error.
            if (!stopped) callback.error(TextToSpeech.ERROR_SYNTHESIS);
        }
    }

    /**
     * Uses ICU sentence breaks, trimming each piece and dropping blank ones. Null or blank text
     * gives an empty list, which makes synthesis call done with no audio. Non-blank text that
     * produced no pieces is returned whole as one trimmed entry.
     */
    static List<String> sentences(String text, Locale locale) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        BreakIterator breaks = BreakIterator.getSentenceInstance(locale);
        breaks.setText(text);
        int start = breaks.first();
        for (int end = breaks.next(); end != BreakIterator.DONE; start = end, end = breaks.next()) {
            String sentence = text.substring(start, end).trim();
            if (!sentence.isEmpty()) out.add(sentence);
        }
        if (out.isEmpty() && !text.trim().isEmpty()) out.add(text.trim());
        return out;
    }

    /**
     * The engine is stopped before the base class tears down the service.
     */
    @Override public void onDestroy() { VoiceEngine.stop(); super.onDestroy(); }
}
