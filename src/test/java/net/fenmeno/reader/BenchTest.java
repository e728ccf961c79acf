package net.fenmeno.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BenchTest {
    private App app;

    @After public void end() { App.end(); }

    // Long enough to be still reading when the commands come.
    private static final String BOOK = "{\"title\":\"Book\",\"item\":\"b1\",\"chapter\":3,"
            + "\"charOffset\":120,\"sentences\":["
            + String.join(",", Collections.nCopies(200, "{\"text\":\"One.\"}")) + "]}";

    /** The trace lines of one kind, as JSON. */
    private static List<JSONObject> lines(String kind) {
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("ReaderBench")) {
            if (!l.msg.startsWith(kind + " ")) continue;
            try { out.add(new JSONObject(l.msg.substring(kind.length() + 1))); }
            catch (Exception e) { throw new AssertionError(l.msg, e); }
        }
        return out;
    }

    @Test public void snapshotDumpsThePageOrAfterTimeoutItsCachedState() throws Exception {
        app = App.start();
        app.call("benchPage", "{\"title\":\"Cached\",\"secret\":1,\"anchor\":{\"ch\":2,\"x\":0}}");
        app.bench("snapshot");
        String r1 = app.events("benchSnapshot").get(0).getString("request");
        app.call("benchSnapshot", "{\"request\":\"" + r1 + "\",\"title\":\"Live\",\"secret\":2}");
        app.idleFor(4000); // its timeout was cancelled
        app.bench("snapshot");
        String r2 = app.events("benchSnapshot").get(1).getString("request");
        app.idleFor(2500);
        assertEquals(1, lines("snapshot").size());
        app.idleFor(1000);
        app.call("benchSnapshot", "{\"request\":\"" + r2 + "\",\"title\":\"Late\"}");
        app.idleFor(100);

        List<JSONObject> snaps = lines("snapshot");
        assertEquals(2, snaps.size());
        JSONObject a = snaps.get(0), b = snaps.get(1);
        assertEquals(r1, a.getString("request"));
        assertEquals("{\"title\":\"Live\",\"list\":{},\"prefs\":{},\"anchor\":null}",
                a.getJSONObject("page").toString());
        assertFalse(a.has("pageError"));
        assertTrue(a.getBoolean("enabled"));
        assertFalse(r1.equals(r2));
        assertEquals(r2, b.getString("request"));
        assertEquals("Cached", b.getJSONObject("page").getString("title"));
        assertEquals("{\"ch\":2}", b.getJSONObject("page").getJSONObject("anchor").toString());
        assertFalse(b.getJSONObject("page").has("secret"));
        assertTrue(b.getString("pageError").contains("did not respond"));
        assertEquals(2, lines("cmd").size());
    }

    @Test public void benchLogWritesThePageLine() throws Exception {
        app = App.start();
        app.call("benchLog", "{\"kind\":\"tap\",\"x\":1}");
        app.call("benchLog", "{\"y\":2}");
        assertEquals(1, lines("tap").get(0).getInt("x"));
        assertEquals(2, lines("page").get(0).getInt("y"));
    }

    @Test public void benchStateWithAndWithoutService() throws Exception {
        app = App.start();
        app.activity.getSharedPreferences("reader-tts", 0).edit()
                .putString("engine", "com.x").putFloat("rate", 1.5f).commit();
        app.call("queueNext", BOOK.replace("Book", "Next"));
        JSObject s = app.call("benchState", "{}");
        assertTrue(s.getBoolean("enabled"));
        assertEquals("com.x", s.getString("engine"));
        assertEquals(1.5, s.getDouble("rate"), 1e-6);
        assertEquals("Next", s.getString("nextDoc"));

        app.call("play", BOOK);
        app.waitFor(() -> app.service(ReaderService.class) != null, 5000);
        s = app.call("benchState", "{}");
        assertEquals("Book", s.getString("title"));
        assertEquals("b1", s.getString("item"));
        assertEquals(3, s.getInt("chapter"));
        assertTrue(s.getInt("charOffset") >= 120);
    }

    @Test public void fileCommandsDoTheirWorkAndTraceIt() throws Exception {
        app = App.start();
        File dir = app.activity.getExternalFilesDir("bench");
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        app.bench("share", "name", "a.txt");
        app.waitFor(() -> app.events("sharedFile").size() == 1, 5000);
        app.bench("share", "name", "../bench/none.txt");
        app.bench("qvab", "name", "none.wav", "engine", "x:1:5");
        app.bench("voice", "name", "none.onnx");
        app.waitFor(() -> app.events("sharedFile").size() == 2 && lines("qvab").size() == 1
                && lines("voice").size() == 1, 10000);

        JSObject shared = app.events("sharedFile").get(0);
        assertEquals("a.txt", shared.getString("name"));
        assertEquals("hello", new String(Files.readAllBytes(new File(shared.getString("path"))
                .toPath()), StandardCharsets.UTF_8));
        assertEquals("", app.events("sharedFile").get(1).getString("path"));
        JSONObject qvab = lines("qvab").get(0);
        assertFalse(qvab.getBoolean("ok"));
        assertEquals("no sample none.wav", qvab.getString("error"));
        JSONObject voice = lines("voice").get(0);
        assertEquals("none.onnx", voice.getString("name"));
        assertFalse(voice.getBoolean("ok"));
        assertEquals(0, voice.getInt("count"));
        List<JSONObject> cmds = lines("cmd");
        assertEquals(4, cmds.size());
        assertEquals("x:1:5", cmds.get(2).getString("engine"));

        // With a pushed 16 kHz recording and the engine installed, each variant is made and heard.
        File wav = new File(dir, "me.wav");
        Files.write(wav.toPath(), new byte[1]);
        App.media(Uri.fromFile(wav), 16000, 1, AudioPrep.pcm16(VoiceEngineTest.talk(16000)));
        VoiceEngineTest.engine(app, QuickVoice.POCKET, VoiceEngineTest.POCKET);
        app.bench("qvab", "name", "me.wav", "engine", "a:1:5|b:2:8", "clone", "Hello there. How are you?");
        assertTrue(app.waitFor(() -> lines("qvab").size() == 2, 30000));
        qvab = lines("qvab").get(1);
        assertTrue(qvab.toString(), qvab.getBoolean("ok"));
        assertEquals(16000, qvab.getInt("sampleRate"));
        JSONArray res = qvab.getJSONArray("results");
        assertEquals(2, res.length());
        for (int i = 0; i < 2; i++) {
            String nm = res.getJSONObject(i).getString("name");
            assertEquals(24000, res.getJSONObject(i).getInt("sampleRate"));
            assertTrue(res.getJSONObject(i).getDouble("audioSeconds") > 0.5);
            assertTrue(new File(dir, "qvab-out/" + nm + ".wav").isFile());
            assertFalse(new File(Voices.dir(app.activity), "qvab-" + nm).exists());
        }
        // A recording shorter than one 20 ms frame is graded, and its empty reference reaches the engine.
        File blip = new File(dir, "blip.wav");
        Files.write(blip.toPath(), new byte[1]);
        App.media(Uri.fromFile(blip), 16000, 1, AudioPrep.pcm16(new float[100]));
        app.bench("qvab", "name", "blip.wav", "engine", "c:2:5");
        assertTrue(app.waitFor(() -> lines("qvab").size() == 3, 30000));
        assertEquals("pocket needs reference audio", lines("qvab").get(2).getString("error"));
    }

    @Test public void controlCommandsReachTheService() throws Exception {
        app = App.start();
        app.call("play", BOOK);
        app.waitFor(() -> app.service(ReaderService.class) != null, 5000);
        app.bench("noisy");
        app.bench("sleep", "minutes", 5);
        app.bench("focus", "change", "LOSS");
        app.idleFor(300);
        JSObject s = app.call("benchState", "{}");
        assertFalse(s.getBoolean("playing"));
        assertTrue(s.getLong("sleepLeftMs") > 4 * 60_000);
        assertFalse(s.getBoolean("hasFocus"));
        app.bench("focus", "change", 1); // AUDIOFOCUS_GAIN as a number
        app.idleFor(300);
        assertTrue(app.call("benchState", "{}").getBoolean("hasFocus"));
    }
}
