/*
 * Robolectric shadows that play the phone's speech engine, Android's TTS framework binding and the
 * PDF renderer. Tts is TextToSpeech's shadow. For the phone's engine it offers fixed voices and
 * writes a synthetic WAV. For this app's engine it binds VoiceTtsService through bindEngine and
 * sends speech through say, which builds a SynthesisRequest and collects the engine's output in a
 * Heard. Renderer reads page sizes with pdfbox when it is constructed, and each RendererPage takes
 * its size from that list by index.
 */
package net.fenmeno.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-ins for the phone's parts that Robolectric lacks, for the start and the tests: the phone's
 * speech engine and Android's TTS framework under TextToSpeech, and Android's PDF renderer.
 */
final class Phone {
    private Phone() {}

    /** VoiceTtsService, created and bound on the main thread as Android's TTS framework binds an engine. */
    static VoiceTtsService bindEngine() {
        // Builds, creates and binds the service inside a FutureTask, so the work can be run on the
        // main thread.
        FutureTask<VoiceTtsService> bind = new FutureTask<>(() -> Robolectric.buildService(VoiceTtsService.class,
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)).create().bind().get());
        // On the main thread the task runs inline, because posting it to the main looper and then
        // blocking on get there would wait on itself.
        if (Looper.myLooper() == Looper.getMainLooper()) bind.run();
        else new Handler(Looper.getMainLooper()).post(bind);
        try {
            // Other threads block here until the main looper runs the task; any failure is
            // rethrown as IllegalStateException.
            return bind.get();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * TextToSpeech on the phone. The phone's own engine offers en-US, en-GB and de-DE voices and in
     * synthesizeToFile writes a WAV made from the text (each letter one 8 kHz 16-bit sample holding
     * its code, with an extra chunk before the audio), then reports start and done. A TextToSpeech
     * made for this app's engine gets its voices, speak and synthesizeToFile from VoiceTtsService,
     * as Android's framework routes them.
     */
    @Implements(TextToSpeech.class)
    public static class Tts extends ShadowTextToSpeech {
        /**
         * Non-null only for a TextToSpeech made for net.fenmeno.reader; the overrides below check
         * it to choose between that engine and the phone's.
         */
        private VoiceTtsService own;
        /**
         * Set by setSpeechRate and 1 by default; only this app's engine receives it, as rate times
         * 100.
         */
        private float rate = 1;

        @Implementation @Override
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            // Binding happens in the constructor and blocks until it is done, so the engine is
            // ready once the TextToSpeech exists.
            if ("net.fenmeno.reader".equals(engine)) own = bindEngine();
        }

        @Implementation protected int setSpeechRate(float speechRate) {
            rate = speechRate;
            return TextToSpeech.SUCCESS;
        }

        @Implementation @Override protected Set<Voice> getVoices() {
            if (own != null) return new HashSet<>(own.onGetVoices());
            Set<Voice> out = new HashSet<>();
            // Each voice is named as its tag lowercased plus -x-phone, so en-US gives
            // en-us-x-phone, and none needs a network connection.
            for (String tag : new String[] {"en-US", "en-GB", "de-DE"})
                out.add(new Voice(tag.toLowerCase(Locale.ROOT) + "-x-phone", Locale.forLanguageTag(tag),
                        Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
            return out;
        }

        @Implementation @Override protected int stop() {
            // Stops this app's engine before the base shadow records the stop.
            if (own != null) own.onStop();
            return super.stop();
        }

        /** This app's engine speaks on the framework's thread; the listener hears of it on the main thread. */
        @Implementation @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String id) {
            // Other engines keep ShadowTextToSpeech's behaviour.
            if (own == null) return super.speak(text, queueMode, params, id);
            UtteranceProgressListener l = getUtteranceProgressListener();
            Handler main = new Handler(Looper.getMainLooper());
            // Synthesis runs to completion on a new thread. onStart is then posted to the main
            // thread together with one outcome: onError on an error, onDone when finished, or
            // otherwise onStop with interrupted true, as after stop.
            new Thread(() -> {
                Heard h = ownSay(text);
                main.post(() -> {
                    l.onStart(id);
                    if (h.error != 0) l.onError(id);
                    else if (h.done) l.onDone(id);
                    else l.onStop(id, true);
                });
            }).start();
            return TextToSpeech.SUCCESS;
        }

        @Implementation @Override
        protected int synthesizeToFile(CharSequence text, Bundle params, File file, String id) throws IOException {
            UtteranceProgressListener l = getUtteranceProgressListener();
            if (own != null) {
                Heard h = ownSay(text);
                // An unfinished request reports onError and writes no file, sends no onStart, and
                // still returns SUCCESS.
                if (!h.done) {
                    l.onError(id);
                    return TextToSpeech.SUCCESS;
                }
                ByteArrayOutputStream wav = new ByteArrayOutputStream();
                // Passes 1, 1, the rate from Heard and 16 to ExportService.header, then appends
                // the PCM bytes the engine produced.
                wav.write(ExportService.header(new int[] {1, 1, h.rate, 16}, h.pcm.size()));
                h.pcm.writeTo(wav);
                Files.write(file.toPath(), wav.toByteArray());
            } else {
                String s = text.toString();
                // The 56 header bytes are 12 for RIFF/WAVE, 24 for the fmt chunk, 12 for an empty
                // LIST INFO chunk and 8 for the data chunk header; for example, Ab gives 60 bytes
                // with a RIFF size of 52.
                ByteBuffer b = ByteBuffer.allocate(56 + 2 * s.length()).order(ByteOrder.LITTLE_ENDIAN);
                // Mono 16-bit at 8000 Hz, so the byte rate is 16000 and the block align is 2.
                b.put("RIFF".getBytes()).putInt(48 + 2 * s.length()).put("WAVEfmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                        .putShort((short) 2).putShort((short) 16)
                        .put("LIST".getBytes()).putInt(4).put("INFO".getBytes())
                        .put("data".getBytes()).putInt(2 * s.length());
                // Each character becomes one sample holding its code, which ExportTest reads back
                // as letters.
                for (char c : s.toCharArray()) b.putShort((short) c);
                Files.write(file.toPath(), b.array());
            }
            // Both branches that wrote a file end with onStart then onDone, called on the caller's
            // thread.
            l.onStart(id);
            l.onDone(id);
            return TextToSpeech.SUCCESS;
        }

        /**
         * Passes the voice last set, or null so that say uses the engine's default voice; with no
         * language set it asks for US English.
         */
        private Heard ownSay(CharSequence text) {
            Voice v = getCurrentVoice();
            Locale lang = getCurrentLanguage();
            return say(own, v == null ? null : v.getName(), lang == null ? Locale.US : lang, rate,
                    text.toString(), new Heard());
        }
    }

    /** What Android's TTS framework receives from an engine for one request. */
    static final class Heard implements SynthesisCallback {
        /**
         * rate is set by start and marks hasStarted; error stays 0 unless the engine calls error,
         * and error with no code stores -1; chunks counts audioAvailable calls.
         */
        int rate, chunks, error;
        boolean done;
        /**
         * Runs after each chunk is appended, and does nothing by default.
         */
        Runnable onAudio = () -> {};
        /**
         * Holds all audio bytes in arrival order; synthesizeToFile writes them after a WAV header.
         */
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

        @Override public int getMaxBufferSize() { return 8192; }
        @Override public int start(int r, int format, int channels) { rate = r; return TextToSpeech.SUCCESS; }
        @Override public int audioAvailable(byte[] b, int off, int len) {
            pcm.write(b, off, len);
            chunks++;
            onAudio.run();
            return TextToSpeech.SUCCESS;
        }
        @Override public int done() { done = true; return TextToSpeech.SUCCESS; }
        @Override public void error() { error = -1; }
        @Override public void error(int code) { error = code; }
        @Override public boolean hasStarted() { return rate > 0; }
        @Override public boolean hasFinished() { return done; }
    }

    /**
     * Asks the engine for text as the framework does: in the named voice, or without one in the
     * engine's default voice for the language.
     */
    static Heard say(VoiceTtsService engine, String voice, Locale lang, float rate, String text, Heard h) {
        SynthesisRequest r = new SynthesisRequest(text, new Bundle());
        // Language and country go over as three-letter ISO codes, and a locale without a country
        // sends an empty country: Locale.US gives eng and USA, Locale.ENGLISH gives eng and an
        // empty string.
        String language = lang.getISO3Language(), country = lang.getCountry().isEmpty() ? "" : lang.getISO3Country();
        ReflectionHelpers.callInstanceMethod(r, "setLanguage", ClassParameter.from(String.class, language),
                ClassParameter.from(String.class, country), ClassParameter.from(String.class, ""));
        // With no voice named, the engine is asked for its own default voice for that language and
        // country.
        ReflectionHelpers.callInstanceMethod(r, "setVoiceName", ClassParameter.from(String.class,
                voice != null ? voice : engine.onGetDefaultVoiceNameFor(language, country, "")));
        // The rate goes over as an integer percent: 1.0 becomes 100 and 1.5 becomes 150, and any
        // fraction of a percent is cut off.
        ReflectionHelpers.callInstanceMethod(r, "setSpeechRate", ClassParameter.from(int.class, (int) (rate * 100)));
        // Synthesis runs on the calling thread, so h holds the whole result when this returns.
        engine.onSynthesizeText(r, h);
        return h;
    }

    /** Android's PDF renderer: the page count and each page's size, read with pdfbox; pages stay white. */
    @Implements(PdfRenderer.class)
    public static class Renderer {
        /**
         * The real renderer, passed to each page so RendererPage can find this shadow again.
         */
        @RealObject private PdfRenderer real;
        /**
         * Width and height of each page in points, filled once at construction and indexed by page
         * number from 0.
         */
        final List<int[]> sizes = new ArrayList<>();

        @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // pdfbox reads the whole file through the descriptor, and a file it can't load makes
            // the constructor throw IOException.
            try (PDDocument d = PDDocument.load(new FileInputStream(input.getFileDescriptor()))) {
                for (PDPage p : d.getPages()) {
                    PDRectangle box = p.getCropBox();
                    // A rotation of 90 or 270 swaps width and height, so a 612 by 792 crop box
                    // turned 90 gives {792, 612}; sizes are truncated to whole points.
                    boolean turned = p.getRotation() % 180 != 0;
                    sizes.add(new int[] {(int) (turned ? box.getHeight() : box.getWidth()),
                            (int) (turned ? box.getWidth() : box.getHeight())});
                }
            }
        }

        @Implementation protected int getPageCount() { return sizes.size(); }

        @Implementation protected PdfRenderer.Page openPage(int index) {
            // Creates a real Page through its constructor, so the RendererPage shadow receives the
            // renderer and the index.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        /**
         * There is nothing to release, since the document was closed once the sizes were read.
         */
        @Implementation protected void close() {}
    }

    @Implements(PdfRenderer.Page.class)
    public static class RendererPage {
        private int[] size;

        @Implementation protected void __constructor__(PdfRenderer renderer, int index) {
            // Shares the renderer's int pair for this index; an index past the page count throws
            // IndexOutOfBoundsException.
            size = ((Renderer) Shadow.extract(renderer)).sizes.get(index);
        }

        @Implementation protected int getWidth() { return size[0]; }

        @Implementation protected int getHeight() { return size[1]; }

        /**
         * Draws nothing, so the destination bitmap keeps whatever pixels it already had.
         */
        @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {}

        @Implementation protected void close() {}
    }
}
