/*
 * Robolectric tests that drive the Reader plugin's voice methods through the App helper and check
 * several things: the audio each preview writes to ShadowAudioTrack, which engine files
 * quickVoiceStatus counts, the engine import's checksum refusal, the recording-to-voice flow, and
 * the VoiceTtsService that other apps use. The helpers put voices and engine files straight into
 * the folders given by Voices.dir and QuickVoice.modelDir, so each test sets up its state on disk
 * before calling the plugin. Several tests hold the audio thread with latches to control exactly
 * when a stop lands.
 */
package net.fenmeno.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.fenmeno.stubs.PcServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoiceEngineTest {
    /**
     * JUnit runs this after every test, whether it passed or failed, so the app from each test's
     * App.start is always ended.
     */
    @After public void end() { App.end(); }

    /**
     * The pocket engine's file names. The status and create tests write all of them before they
     * expect the pocket engine to count as installed.
     */
    static final String[] POCKET = {"lm_flow.int8.onnx", "lm_main.int8.onnx", "encoder.onnx",
            "decoder.int8.onnx", "text_conditioner.onnx", "vocab.json", "token_scores.json"};

    /**
     * Parent folders are made first because Files.write does not create them; f is returned so
     * callers can keep the path.
     */
    private static File write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return f;
    }

    /**
     * Writes a one-byte file for each name into the model's folder; only the files' presence
     * matters to the tests that use this.
     */
    static void engine(App app, QuickVoice.Model m, String... files) throws Exception {
        for (String f : files) write(new File(QuickVoice.modelDir(app.activity, m), f), new byte[1]);
    }

    /** An imported voice; its model file is written only when withModel. */
    static void imported(App app, String id, int speakers, boolean withModel) throws Exception {
        File d = new File(Voices.dir(app.activity), id);
        if (withModel) write(new File(d, "m.onnx"), new byte[] {8, 7});
        write(new File(d, "tokens.txt"), "_ 0\na 1\n".getBytes());
        // The file names under "files" are relative to the voice's folder d. The speakers count
        // decides how many voice names the TTS service lists for this voice.
        Voices.add(app.activity, new JSONObject().put("id", id).put("name", id).put("lang", "en-US")
                .put("backend", "vits").put("speakers", speakers).put("quick", false)
                .put("files", new JSONObject().put("model", "m.onnx").put("tokens", "tokens.txt")));
    }

    /** Mono "talk" at rate: 0.5 s of quiet, then four 2.5 s voiced stretches each followed by 0.8 s of quiet. */
    static float[] talk(int rate) {
        // 13.7 s is 0.5 s of lead-in plus four 3.3 s cycles (2.5 s voiced and 0.8 s quiet); at
        // 16000 Hz that is 219200 samples.
        float[] x = new float[(int) (rate * 13.7)];
        // A fixed seed gives the same noise floor on every run, so the speech detector's results
        // are repeatable.
        java.util.Random noise = new java.util.Random(1);
        for (int i = 0; i < x.length; i++) {
            // in is the position within the current 3.3 s cycle: t=4.0 gives 0.2 (voiced) and
            // t=3.2 gives 2.7 (quiet). Before 0.5 s it is negative, which is why voiced also
            // checks t.
            double t = i / (double) rate, in = (t - 0.5) % 3.3;
            boolean voiced = t >= 0.5 && in < 2.5;
            // A voiced sample is a 150 Hz tone plus a half-strength 450 Hz tone, scaled by 0.3
            // under an envelope that swings from 0.2 to 1.0 three times a second. Gaussian noise
            // with a deviation of 0.001 is added everywhere.
            x[i] = (float) (noise.nextGaussian() * 0.001 + (voiced ? 0.3 * (0.6 + 0.4 * Math.sin(6 * Math.PI * t))
                    * (Math.sin(2 * Math.PI * 150 * t) + 0.5 * Math.sin(2 * Math.PI * 450 * t)) : 0));
        }
        return x;
    }

    @Test public void previewVoiceSpeaksTheVoiceAndStopPreviewEndsIt() throws Exception {
        App app = App.start();
        imported(app, "v1", 1, true);
        // The list is synchronized because the listener adds to it from the audio-writing thread
        // while the test thread reads it.
        List<byte[]> wrote = Collections.synchronizedList(new ArrayList<>());
        int[] rate = {0};
        CountDownLatch go = new CountDownLatch(1);
        // Records every buffer written and its rate, then blocks that write until go opens, which
        // keeps the first sentence at the track.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            wrote.add(data);
            rate[0] = format.getSampleRate();
            try { go.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        });
        // The first sentence is held at the track while the preview is stopped.
        App.Pending p = app.send("previewVoice", "{\"id\":\"v1\",\"text\":\"One two. Three four. Five six.\"}");
        // Waiting for the first write means the stop arrives while the preview is mid-way, not
        // before it starts.
        assertTrue(app.waitFor(() -> !wrote.isEmpty(), 10000));
        app.call("stopPreview", "{}");
        // The held write is released only after stopPreview has returned.
        go.countDown();
        app.await(p);
        // Only the held sentence was written; the other two never reached the track.
        assertEquals(1, wrote.size());
        assertEquals(22050, rate[0]);
        // Unstopped, each of the three sentences reaches the track.
        app.call("previewVoice", "{\"id\":\"v1\",\"text\":\"One two. Three four. Five six.\"}");
        assertEquals(4, wrote.size());
        // A preview that ends while a newer one speaks leaves the newer one speaking to its end.
        CountDownLatch aEnds = new CountDownLatch(1), letA = new CountDownLatch(1), bSpeaks = new CountDownLatch(1);
        Thread[] a = {null};
        // Added beside the first listener, so both see every write. This one acts only on the
        // first write made after preview A has resolved.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Writes made before aEnds opens belong to preview A and are let through untouched.
            if (aEnds.getCount() > 0 || bSpeaks.getCount() == 0) return;
            bSpeaks.countDown();   // the newer preview's first sentence waits until the first preview has ended
            try { a[0].join(10000); } catch (InterruptedException ignored) {}
        });
        // Calling through the bridge directly lets resolve block A's own thread after A has ended.
        app.activity.getBridge().call("Reader", "previewVoice", new JSObject("{\"id\":\"v1\",\"text\":\"One two.\"}"),
                new PluginCall.Answer() {
                    @Override public void resolve(JSObject d) {
                        // A's thread is kept so that B's first write can join it, waiting until A
                        // has fully returned.
                        a[0] = Thread.currentThread();
                        aEnds.countDown();
                        try { letA.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
                    }
                    @Override public void reject(String message, String code, JSObject d) {}
                });
        assertTrue(aEnds.await(10, TimeUnit.SECONDS));
        App.Pending b = app.send("previewVoice", "{\"id\":\"v1\",\"text\":\"One two. Three four. Five six.\"}");
        assertTrue(bSpeaks.await(10, TimeUnit.SECONDS));
        // Letting A return is what frees B's first write from its join.
        letA.countDown();
        app.await(b);
        // 4 earlier writes + 1 from A + 3 from B = 8, so A ending did not cut B short.
        assertEquals(8, wrote.size());
        assertEquals("That voice is gone", app.rejected("previewVoice", "{\"id\":\"nope\"}"));
        // v2 is registered without its model file, so the rejection names the missing m.onnx.
        imported(app, "v2", 1, false);
        String why = app.rejected("previewVoice", "{\"id\":\"v2\"}");
        assertTrue(why, why.startsWith("The voice couldn't speak") && why.contains("m.onnx"));
    }

    @Test public void quickVoiceStatusCountsAnEngineOnlyWithAllItsFiles() throws Exception {
        App app = App.start();
        JSObject s = app.call("quickVoiceStatus", "{}");
        assertFalse(s.getBoolean("pocketInstalled"));
        // The zipvoice licence text is reported even before that engine is installed.
        assertTrue(s.getString("zipLicence").contains("NON-COMMERCIAL"));
        engine(app, QuickVoice.POCKET, POCKET);
        // Zipvoice gets its own three files, but not the sound decoder.
        engine(app, QuickVoice.ZIPVOICE, "encoder.int8.onnx", "decoder.int8.onnx", "tokens.txt");
        s = app.call("quickVoiceStatus", "{}");
        assertTrue(s.getBoolean("pocketInstalled"));
        assertFalse(s.getBoolean("zipInstalled"));   // its sound decoder is a file of its own
        // The decoder goes in the shared models folder, not in zipvoice's own folder.
        write(new File(QuickVoice.modelsDir(app.activity), "vocos_24khz.onnx"), new byte[1]);
        assertTrue(app.call("quickVoiceStatus", "{}").getBoolean("zipInstalled"));
    }

    @Test public void quickVoiceImportEngineKeepsOnlyTheEngineFilesItKnows() throws Exception {
        App app = App.start();
        // Each entry sits under QuickVoice.POCKET.dir and holds a single byte, so the layout
        // matches but the archive's hash cannot.
        File tbz = new File(app.activity.getCacheDir(), QuickVoice.POCKET.file);
        tbz.getParentFile().mkdirs();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new BZip2CompressorOutputStream(new FileOutputStream(tbz)))) {
            for (String f : POCKET) {
                TarArchiveEntry e = new TarArchiveEntry(QuickVoice.POCKET.dir + "/" + f);
                e.setSize(1);
                tar.putArchiveEntry(e);
                tar.write(1);
                tar.closeArchiveEntry();
            }
        }
        // The layout is right, but the file is not the published one (its SHA-256 differs).
        JSObject r = app.call("quickVoiceImportEngine", "{}", Uri.fromFile(tbz));
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("message"), r.getString("message").contains("checksum doesn't match"));
        assertFalse(r.getBoolean("pocketInstalled"));
        // The failed import leaves nothing behind in the models folder.
        assertEquals(0, QuickVoice.modelsDir(app.activity).list().length);
        // The copy progress event is sent before the checksum is checked.
        assertTrue(app.events("quickVoice").get(0).getString("message").startsWith("Copying the engine file"));
        // With no Uri supplied, nothing counts as picked.
        assertEquals("Nothing picked", app.rejected("quickVoiceImportEngine", "{}"));
    }

    @Test public void quickVoicePickRangeAndCreateMakeAVoiceFromARecording() throws Exception {
        App app = App.start();
        Uri uri = Uri.fromFile(new File(app.activity.getCacheDir(), "talk.m4a"));
        // The 16-bit PCM of talk is served as the media behind uri, at 16000 Hz with one channel.
        float[] talk = talk(16000);
        App.media(uri, 16000, 1, AudioPrep.pcm16(talk));
        JSObject pick = app.call("quickVoicePick", "{}", uri);
        String token = pick.getString("token");
        // The 13.7 s file is reported as 14 whole seconds.
        assertEquals(14, pick.getInt("fileSeconds"));
        // Staged work for this recording lives under the token until a voice is created from it.
        File staging = new File(Voices.dir(app.activity), "_staging/" + token);
        // The speech detector found the four voiced stretches, each 2.5 s from 0.5 s + 3.3 s steps.
        JSONArray vad = new JSONArray(new String(Files.readAllBytes(new File(staging, "vad.json").toPath())));
        assertEquals(4, vad.length());
        for (int i = 0; i < 4; i++) {
            // For example, i=2 expects a stretch from 7.1 s to 9.6 s, each end within 0.1 s.
            assertEquals(0.5 + 3.3 * i, vad.getJSONArray(i).getDouble(0), 0.1);
            assertEquals(3.0 + 3.3 * i, vad.getJSONArray(i).getDouble(1), 0.1);
        }
        // 3.5 to 10.5 s covers the second and third stretches whole (2.5 s each) and 0.1 s of the
        // fourth, about 5.1 s of speech; the 4 to 6 bounds leave room for edge trimming.
        JSObject range = app.call("quickVoiceRange", "{\"token\":\"" + token + "\",\"from\":3.5,\"to\":10.5}");
        assertTrue(range.getInt("speechSeconds") >= 4 && range.getInt("speechSeconds") <= 6);
        assertTrue(range.has("originalClip"));   // the marked stretch cut from the unclean audio
        // A one-second mark is below the three-second minimum.
        assertEquals("Mark at least 3 seconds", app.rejected("quickVoiceRange", "{\"token\":\"" + token + "\",\"from\":1,\"to\":2}"));
        String create = "{\"token\":\"" + token + "\",\"name\":\"Me\",\"engine\":";
        // Zipvoice needs a transcript of the clip, and this request has none.
        assertEquals("Type the words said in the clip first", app.rejected("quickVoiceCreate", create + "\"zipvoice\"}"));
        // Without the engine the staged clips stay for a retry.
        assertTrue(app.rejected("quickVoiceCreate", create + "\"pocket\"}").contains("isn't on this phone yet"));
        engine(app, QuickVoice.POCKET, POCKET);
        JSObject v = app.call("quickVoiceCreate", create + "\"pocket\"}");
        assertEquals("Me", v.getString("name"));
        // The created voice reports 24000 Hz, not the recording's 16000.
        assertEquals(24000, v.getInt("sampleRate"));
        assertFalse(v.has("licence"));
        assertTrue(new File(Voices.dir(app.activity), v.getString("id") + "/ref.wav").isFile());
        // The staging folder is gone once the voice exists.
        assertFalse(staging.exists());
    }

    @Test public void ttsServiceSpeaksImportedQuickAndPcVoicesForOtherApps() throws Exception {
        App app = App.start();
        imported(app, "imp", 2, true);
        engine(app, QuickVoice.POCKET, POCKET);
        // A 24 kHz reference clip becomes a quick pocket voice registered by hand.
        File ref = write(new File(Voices.dir(app.activity), "my-pocket-1/ref.wav"), AudioPrep.wav(talk(24000), 24000));
        Voices.add(app.activity, new JSONObject().put("id", "my-pocket-1").put("backend", "pocket").put("quick", true)
                .put("lang", "en").put("model", QuickVoice.POCKET.dir).put("files", new JSONObject().put("ref", ref.getName())));
        try (PcServer pc = new PcServer("123456", "Anna")) {
            Voices.add(app.activity, new JSONObject().put("id", "pc-1").put("backend", "pc").put("quick", true)
                    .put("lang", "en-GB").put("addr", pc.address()).put("code", "123456").put("voice", "Anna"));
            VoiceTtsService s = Phone.bindEngine();
            // The 2 imported speakers, the pocket voice and the PC voice make 4.
            assertEquals(4, s.onGetVoices().size());   // both speakers of the imported voice
            // These calls use three-letter language and country codes: eng/USA matches the en-US
            // voice exactly, en/AUS matches only by language, and deu matches nothing.
            assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, s.onIsLanguageAvailable("eng", "USA", ""));
            assertEquals(TextToSpeech.LANG_AVAILABLE, s.onIsLanguageAvailable("en", "AUS", ""));
            assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, s.onIsLanguageAvailable("deu", "", ""));
            // The imported voice has speakers 0 and 1, so index 2 is refused.
            assertEquals(TextToSpeech.ERROR, s.onIsValidVoiceName("reader:imp:2"));
            String text = "Good evening. This is a test of the voice.";
            // The imported voice speaks at 22050 Hz; the pocket and PC voices at 24000 Hz.
            int[] rates = {22050, 24000, 24000};
            String[] names = {"reader:imp:1", "reader:my-pocket-1:0", "reader:pc-1:0"};
            for (int i = 0; i < 3; i++) {
                Phone.Heard h = Phone.say(s, names[i], Locale.US, 1, text, new Phone.Heard());
                assertTrue(names[i], h.done && h.error == 0 && h.rate == rates[i]);
                // pcm holds 16-bit samples, two bytes each, so more than rate bytes is more than
                // half a second.
                assertTrue(names[i], h.pcm.size() > h.rate);   // over half a second of 16-bit audio
            }
            // A stop from the framework ends the sentence under way without done().
            Phone.Heard cut = new Phone.Heard();
            // Calls the service's onStop as soon as the first chunk arrives.
            cut.onAudio = s::onStop;
            Phone.say(s, "reader:imp:0", Locale.US, 1, text, cut);
            // The stop came after the first chunk, so no second chunk followed.
            assertEquals(1, cut.chunks);
            assertFalse(cut.done);
            assertEquals(0, cut.error);
            // A stop of the engine from elsewhere in the app (a preview ended) fails the request
            // under way: a sentence streamed as it is made, and a quick voice's unit waiting for the engine.
            Phone.Heard failed = new Phone.Heard();
            // This time the stop comes through VoiceEngine, not through the service, while the
            // sentence is still streaming.
            failed.onAudio = VoiceEngine::stop;
            Phone.say(s, "reader:imp:0", Locale.US, 1, text, failed);
            assertEquals(TextToSpeech.ERROR_SYNTHESIS, failed.error);
            Thread me = Thread.currentThread();
            CountDownLatch held = new CountDownLatch(1);
            failed = new Phone.Heard();
            // A helper thread takes the VoiceEngine class lock, waits until this thread is blocked
            // on that lock, and calls stop while still holding it. The stop therefore lands while
            // the quick voice's unit waits for the engine. held makes this happen only once.
            failed.onAudio = () -> {
                if (held.getCount() == 0) return;
                new Thread(() -> {
                    synchronized (VoiceEngine.class) {
                        held.countDown();
                        while (me.getState() != Thread.State.BLOCKED) Thread.yield();
                        VoiceEngine.stop();
                    }
                }).start();
                // Returning only after the helper holds the lock ensures the synthesis thread's
                // next entry to the lock blocks.
                try { held.await(); } catch (InterruptedException ignored) {}
            };
            Phone.say(s, "reader:my-pocket-1:0", Locale.US, 1, text, failed);
            assertEquals(TextToSpeech.ERROR_SYNTHESIS, failed.error);
            assertFalse(failed.done);
        }
    }
}
