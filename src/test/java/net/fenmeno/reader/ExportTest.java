/*
 * Checks the chapter-by-chapter WAV export: its progress events, file naming, the WAV layout built
 * from engine output and pauses, export through this app's own voice engine, and a job that
 * outlives the app and is then resumed or cancelled. The Engine shadow keeps Phone.Tts's phone
 * engine but adds two switches: the text hold never finishes, and the text in noAudio is written
 * as plain bytes instead of audio. Each test starts App, calls export with a book in JSON, and
 * uses waitState to poll the export events until the wanted state is the latest one. The job stays
 * on record across a fresh App.start, which is how the resume and left-over cancel cases are
 * reached.
 */
package net.fenmeno.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportTest.Engine.class)
public class ExportTest {
    /**
     * Runs after every test, including one whose assertion failed.
     */
    @After public void end() { App.end(); }

    /** The phone's engine, but "hold" is never finished and the text in noAudio comes back as text, not audio. */
    @Implements(TextToSpeech.class)
    public static class Engine extends Phone.Tts {
        /**
         * Set on the test thread and read by the export's synthesis calls; the empty string
         * matches none of the book's sentences.
         */
        static volatile String noAudio = "";

        @Implementation @Override
        protected int synthesizeToFile(CharSequence text, Bundle params, File file, String id) throws IOException {
            String s = text.toString();
            // Returning SUCCESS without writing a file or calling the listener leaves the
            // utterance pending, which holds the job mid-chapter for the cancel test.
            if (s.equals("hold")) return TextToSpeech.SUCCESS;
            int r = super.synthesizeToFile(text, params, file, id);
            // Overwrites the WAV just written with the raw text, so the file carries no audio; the
            // resume test sets noAudio to F to make chapter two fail.
            if (s.equals(noAudio)) Files.write(file.toPath(), s.getBytes());
            return r;
        }
    }

    /**
     * Two chapters: One has sentences Ab and Cde in paragraphs 0 and 1, and Two has F; pauseMs is
     * the silence placed between sentences.
     */
    static final String BOOK = j("{'title':'Book','pauseMs':100,'chapters':["
            + "{'title':'One','sentences':[{'text':'Ab','p':0},{'text':'Cde','p':1}]},"
            + "{'title':'Two','sentences':[{'text':'F','p':0}]}]}");

    /**
     * Lets the JSON be written with single quotes; an apostrophe in the text would be turned into
     * a double quote as well.
     */
    static String j(String s) { return s.replace('\'', '"'); }

    /**
     * Output lands under the Music folder of the app's external files, in a folder named Book,
     * which is the title of every book here.
     */
    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Music"), "Book/" + name);
    }

    /**
     * Polls for up to 20 s until the last export event has the wanted state, failing with the
     * state name if it never does, and returns that last event.
     */
    static JSObject waitState(App app, String state) {
        assertTrue(state, app.waitFor(() -> {
            List<JSObject> e = app.events("export");
            return !e.isEmpty() && state.equals(e.get(e.size() - 1).optString("state"));
        }, 20000));
        List<JSObject> e = app.events("export");
        return e.get(e.size() - 1);
    }

    /**
     * exportStatus reports running as long as a job is on record, including one left over from an
     * earlier app.
     */
    static boolean running(App app) { return app.call("exportStatus", "{}").optBoolean("running"); }

    @Test public void exportSavesEachChapterAsWav() throws Exception {
        Engine.noAudio = "";
        App app = App.start();
        app.call("export", BOOK);
        JSObject done = waitState(app, "done");
        StringBuilder seen = new StringBuilder();
        for (JSObject e : app.events("export")) seen.append(e.optString("state")).append(e.optInt("percent")).append(' ');
        // The full order of events, each state with its percent, from start to done.
        assertEquals("progress0 progress25 progress50 done100 ", seen.toString());
        assertEquals(file("01 One.wav").getPath() + "\n" + file("02 Two.wav").getPath(), done.getString("files"));
        // Chapter one: "Ab", 100 ms of silence (800 samples), "Cde", under the engine's format.
        ByteBuffer w = ByteBuffer.wrap(Files.readAllBytes(file("01 One.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus 1610 data bytes: 2 samples for Ab, 800 for the pause and 3 for Cde
        // make 805 samples of 2 bytes each.
        assertEquals(44 + 1610, w.capacity());
        assertEquals("RIFF", new String(w.array(), 0, 4));
        // The RIFF size is the file length less 8, so 36 + data. Offsets 24, 34 and 40 hold the
        // sample rate, bits per sample and data size.
        assertEquals(36 + 1610, w.getInt(4));
        assertEquals(8000, w.getInt(24));
        assertEquals(16, w.getShort(34));
        assertEquals(1610, w.getInt(40));
        // Each phone-engine sample holds its letter's code: A at 44 and b at 46, the pause from 48
        // to 1647, then C, d and e at 1648, 1650 and 1652. The engine's LIST chunk is not carried
        // over, since data starts at 44.
        assertEquals('A', w.getShort(44));
        assertEquals(0, w.getShort(48));
        assertEquals(0, w.getShort(46 + 1600));
        assertEquals('C', w.getShort(48 + 1600));
        assertEquals('e', w.getShort(52 + 1600));
        // Chapter two is one sample after a 44-byte header, so no pause follows a chapter's last
        // sentence.
        assertEquals(46, file("02 Two.wav").length());
        assertFalse(running(app));
    }

    @Test public void exportInOwnVoiceIsSpokenByThisAppsEngine() throws Exception {
        App app = App.start();
        // Using the voice v1 from VoiceEngineTest.imported, the export names this app's engine and
        // voice reader:v1:0, so Phone.Tts routes synthesis to VoiceTtsService.
        VoiceEngineTest.imported(app, "v1", 1, true);
        app.call("export", new JSONObject(BOOK).put("engine", "net.fenmeno.reader").put("voice", "reader:v1:0").toString());
        waitState(app, "done");
        ByteBuffer w = ByteBuffer.wrap(Files.readAllBytes(file("01 One.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The own engine's 22050 Hz replaces the phone engine's 8000. The 100 ms pause at that
        // rate is 2205 samples or 4410 bytes, and 22050 bytes is half a second.
        assertEquals(22050, w.getInt(24));
        assertTrue(w.getInt(40) > 2 * 2205 + 22050);   // the 100 ms pause and over half a second of words
    }

    @Test public void unfinishedJobOutlivesTheAppAndResumes() throws Exception {
        // F is chapter two's only sentence, so chapter one finishes and chapter two fails.
        Engine.noAudio = "F";
        App app = App.start();
        app.call("export", BOOK);
        assertEquals("The voice gave no audio", waitState(app, "error").getString("message"));
        assertFalse(file("02 Two.wav").exists());
        // Overwriting chapter one with marker bytes lets the resume show that a finished chapter
        // is not redone.
        Files.write(file("01 One.wav").toPath(), "kept".getBytes());

        // A second App.start stands for reopening the app; the failed job is still on record with
        // its title.
        app = App.start();
        JSObject st = app.call("exportStatus", "{}");
        assertTrue(st.getBoolean("running"));
        assertEquals("Book", st.getString("title"));
        try {
            // While a job is on record, a new export is refused with this message.
            app.call("export", BOOK);
            fail();
        } catch (App.Rejected e) {
            assertEquals("Another item is still being saved. Wait for it or cancel it.", e.getMessage());
        }
        Engine.noAudio = "";
        app.call("exportResume", "{}");
        waitState(app, "done");
        assertEquals("kept", new String(Files.readAllBytes(file("01 One.wav").toPath())));
        assertEquals(46, file("02 Two.wav").length());
        // The first event after the resume reports 50 percent, since the work starts at chapter
        // two.
        assertEquals(50, app.events("export").get(0).getInt("percent"));
        assertFalse(running(app));
    }

    @Test public void cancelEndsTheJobRunningOrLeftOver() throws Exception {
        // A single sentence, hold, which the Engine never finishes.
        String held = j("{'title':'Book','chapters':[{'title':'One','sentences':[{'text':'hold','p':0}]}]}");
        App app = App.start();
        app.call("export", held);
        waitState(app, "progress");
        // The chapter file already exists while its only sentence is still pending.
        assertTrue(file("01 One.wav").exists());
        app.call("exportCancel", "{}");
        waitState(app, "cancelled");
        assertFalse(file("01 One.wav").exists());
        assertFalse(running(app));
        // After the cancel, the export service must stop within 5 s.
        assertTrue(app.waitFor(() -> app.service(ExportService.class) == null, 5000));

        // Left over when the app was closed mid-chapter: no worker, and the file is gone as well.
        app.call("export", held);
        waitState(app, "progress");
        // Starting the app again while hold is pending must bring ExportService.benchProgress to
        // the error state within 5 s.
        App again = App.start();
        assertTrue(again.waitFor(() -> ExportService.benchProgress.optString("state").equals("error"), 5000));
        // Puts a part-written chapter file back, so the cancel has to delete it.
        Files.write(file("01 One.wav").toPath(), "part".getBytes());
        assertTrue(running(again));
        again.call("exportCancel", "{}");
        waitState(again, "cancelled");
        assertFalse(file("01 One.wav").exists());
        assertFalse(running(again));
    }
}
