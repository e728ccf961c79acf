/*
 * Robolectric tests that drive the reader plugin through the App harness and check the events it
 * sends, the text given to a shadowed TextToSpeech, saved settings, the foreground notification,
 * sleep timers, audio focus, waiting marks, voice listing and PC prefetching. The Tts shadow
 * writes each sentence and silence to one static log. When hold is set, a sentence starts on the
 * main looper but ends only when a test calls done(), so the test sets the pace sentence by
 * sentence. step() counts the sentence events, makes a call and waits for a new event with the
 * expected index. reset() clears the static state that would otherwise carry from one test into
 * the next.
 */
package net.fenmeno.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fenmeno.stubs.PcServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The Config swaps in the Tts shadow below for every TextToSpeech made during these tests, so all
 * speech and silences reach its log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderServiceTest.Tts.class)
public class ReaderServiceTest {
    /** Robolectric's engine, also logging silences ("~ms"); with hold a sentence lasts until done(). */
    @Implements(TextToSpeech.class)
    public static class Tts extends ShadowTextToSpeech {
        /**
         * Static so one log spans every engine instance, including the new one made when the
         * engine setting changes. It is a concurrent list because the test thread reads it while
         * the app runs.
         */
        static final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the test thread sets it and speak() reads it wherever the engine is
         * called.
         */
        static volatile boolean hold;
        /**
         * Only the most recent holding instance is kept. done() ends that one's utterance and no
         * earlier one.
         */
        static volatile Tts held;
        /**
         * Utterance id of the held sentence, passed back to onDone so the listener matches it to
         * what it asked for.
         */
        volatile String id;

        /**
         * A silence is logged as "~" plus its length, so a 300 ms pause reads "~300". It reports
         * success at once and takes no clock time.
         */
        @Implementation protected int playSilentUtterance(long ms, int mode, String id) {
            log.add("~" + ms);
            return TextToSpeech.SUCCESS;
        }

        /**
         * Without hold this defers to Robolectric's own behaviour. With hold it records the
         * instance and id and reports the start, but sends no onDone until done() is called.
         */
        @Implementation @Override
        protected int speak(CharSequence text, int mode, Bundle params, String id) {
            log.add(text.toString());
            if (!hold) return super.speak(text, mode, params, id);
            this.id = id;
            held = this;
            // Posted rather than called inline, so onStart reaches the listener from the main
            // looper after speak() has returned.
            new Handler(Looper.getMainLooper()).post(() -> getUtteranceProgressListener().onStart(id));
            return TextToSpeech.SUCCESS;
        }

        /**
         * Needs a sentence to have been held since the last reset. It fires onDone for that
         * sentence with its own utterance id.
         */
        static void done() { held.getUtteranceProgressListener().onDone(held.id); }
    }

    /**
     * Five sentences in three paragraphs: indices 0 and 1 are in paragraph 0, 2 and 3 in paragraph
     * 1, and 4 in paragraph 2. The paragraph moves in the tests are traced against this layout.
     */
    static final String DOC = "{'title':'T','sentences':[{'text':'A0','p':0},{'text':'A1','p':0},"
            + "{'text':'B2','p':1},{'text':'B3','p':1},{'text':'C4','p':2}]}";

    /**
     * Log, hold, the queued document and waiting marks are static, so they would leak into the
     * next test. takeMarks() is called only to drain the marks.
     */
    @Before public void reset() {
        Tts.log.clear();
        Tts.hold = false;
        ReaderService.nextDoc = null;
        ReaderService.takeMarks();
    }

    private App start() { return App.start(); }

    @After public void end() { App.end(); }

    /**
     * The latest logged utterance or silence. It throws when nothing has been logged.
     */
    static String last() { return Tts.log.get(Tts.log.size() - 1); }

    static List<String> names(App app) {
        // Element 0 of each event array is its name. Order is kept, so the tests can compare whole
        // sequences.
        return app.allEvents().stream().map(e -> (String) e[0]).collect(java.util.stream.Collectors.toList());
    }

    /** Waits for a sentence event after the first `before` ones, for index i. */
    static void wait(App app, int before, int i) {
        // Waits up to 5000 ms for more than `before` sentence events, then checks only the newest
        // event's index.
        assertTrue(app.waitFor(() -> app.events("sentence").size() > before, 5000));
        assertEquals(i, app.events("sentence").get(app.events("sentence").size() - 1).optInt("index"));
    }

    /** Makes the call and waits until sentence i is being spoken (or the place moved there). */
    static void step(App app, String method, String json, int i) {
        // Counting first means an older sentence event with the same index cannot satisfy the
        // wait.
        int before = app.events("sentence").size();
        app.call(method, json);
        wait(app, before, i);
    }

    @Test public void playSpeaksSentencesWithPausesAndSettingsStay() throws Exception {
        App app = start();
        app.call("settings", "{'pauseMs':300,'rate':1.5,'pitch':0.8}");
        app.call("play", DOC);
        assertTrue(app.waitFor(() -> !app.events("ended").isEmpty(), 5000));
        // One silence goes between each pair of sentences and none after the last: five sentences
        // give four "~300" entries.
        assertEquals(Arrays.asList("A0", "~300", "A1", "~300", "B2", "~300", "B3", "~300", "C4"), Tts.log);
        assertEquals(Arrays.asList("started", "sentence", "sentence", "sentence", "sentence", "sentence",
                "ended", "stopped"), names(app));
        String at = "";
        // Builds "index:paragraph " pairs in order, so both fields of every event are checked in
        // one comparison.
        for (JSObject e : app.events("sentence")) at += e.getInt("index") + ":" + e.getInt("paragraph") + " ";
        assertEquals("0:0 1:0 2:1 3:1 4:2 ", at);
        JSObject st = app.call("state", "{}");
        assertFalse(st.getBoolean("playing"));
        assertTrue(st.getBoolean("ready"));
        // After the end the place stays on the last sentence, 4 of a count of 5.
        assertEquals(4, st.getInt("index"));
        assertEquals(5, st.getInt("count"));
        assertEquals("T", st.getString("title"));
        // Kept for the next start of the service.
        android.content.SharedPreferences p = RuntimeEnvironment.getApplication()
                .getSharedPreferences("reader-tts", Context.MODE_PRIVATE);
        // The settings are read back from the "reader-tts" preferences file with defaults of 0, so
        // a missing key fails.
        assertEquals(300, p.getInt("pauseMs", 0));
        assertEquals(1.5f, p.getFloat("rate", 0), 0);
        assertEquals(0.8f, p.getFloat("pitch", 0), 0);
    }

    @Test public void queuedNextDocTakesOverUnlessSleepingAtTheEnd() throws Exception {
        App app = start();
        app.call("settings", "{'pauseMs':0}");
        app.call("queueNext", "{'title':'N','sentences':[{'text':'N0'}]}");
        app.call("play", "{'title':'T','sentences':[{'text':'A0'}]}");
        // Two ended events are expected: one for T, and one for the queued N that took over after
        // it.
        assertTrue(app.waitFor(() -> app.events("ended").size() == 2, 5000));
        assertEquals(Arrays.asList("A0", "N0"), Tts.log);
        assertEquals(Arrays.asList("started", "sentence", "ended", "nextDoc", "sentence", "ended", "stopped"),
                names(app));
        assertEquals("N", app.events("nextDoc").get(0).getString("title"));
        assertEquals("N", app.call("state", "{}").getString("title"));
        // Sleep at the end of the article: the queued document waits.
        app.call("queueNext", "{'title':'M','sentences':[{'text':'M0'}]}");
        // With sleep set for the end of the article, play "{}" resumes N. When N ends, M must not
        // start.
        app.call("sleep", "{'endOfArticle':true}");
        app.call("play", "{}");
        assertTrue(app.waitFor(() -> app.events("ended").size() == 3, 5000));
        // Extra time in which M would have been spoken had it started. The log must still end on
        // N0, and M stays queued.
        app.idleFor(200);
        assertEquals("N0", last());
        assertEquals("M", ReaderService.nextDoc.title);
    }

    @Test public void pauseNextPrevAndStop() throws Exception {
        Tts.hold = true;
        App app = start();
        step(app, "play", DOC, 0);
        step(app, "next", "{}", 1);
        step(app, "next", "{'paragraph':true}", 2);
        step(app, "next", "{'paragraph':true}", 4);
        // At the last paragraph, a paragraph step stays on 4 and says C4 again, which is why C4
        // appears twice in the log.
        step(app, "next", "{'paragraph':true}", 4);   // no next paragraph
        // A paragraph step back from 4 goes to 2, the first sentence of paragraph 1.
        step(app, "prev", "{'paragraph':true}", 2);
        step(app, "prev", "{}", 1);
        // A paragraph step back from 1 goes to 0, the start of its own paragraph.
        step(app, "prev", "{'paragraph':true}", 0);
        assertEquals(Arrays.asList("A0", "A1", "B2", "C4", "C4", "B2", "A1", "A0"), Tts.log);
        app.call("pause", "{}");
        assertTrue(app.waitFor(() -> !app.events("stopped").isEmpty(), 5000));
        Tts.done();   // the paused sentence's late end moves nothing
        step(app, "next", "{}", 1);   // while paused: only the place moves
        JSObject st = app.call("state", "{}");
        assertFalse(st.getBoolean("playing"));
        assertEquals(1, st.getInt("index"));
        // Nothing was spoken after the pause, so the log still ends with A0 although the place is
        // now 1.
        assertEquals("A0", last());
        // Play without sentences keeps the document.
        step(app, "play", "{'index':3}", 3);
        assertEquals("B3", last());
        ReaderService s = app.service(ReaderService.class);
        Notification n = shadowOf(s).getLastForegroundNotification();
        // The reading notification carries five action buttons while playing.
        assertEquals(5, n.actions.length);
        app.call("stop", "{}");
        assertTrue(app.waitFor(() -> shadowOf(s).isForegroundStopped(), 5000));
        // The second stopped event: the first came from the pause.
        assertEquals(2, app.events("stopped").size());
        assertFalse(app.call("state", "{}").getBoolean("playing"));
    }

    @Test public void sleepTimerPausesAndCancels() throws Exception {
        Tts.hold = true;
        App app = start();
        step(app, "play", DOC, 0);
        app.call("sleep", "{'minutes':5}");
        // Zero minutes cancels the five-minute timer, so no time is left.
        app.call("sleep", "{'minutes':0}");
        assertEquals(0, app.call("state", "{}").getInt("sleepLeftMs"));
        app.call("sleep", "{'minutes':1}");
        long left = app.call("state", "{}").getLong("sleepLeftMs");
        // One minute is 60000 ms. The lower bound of 50000 leaves room for time passed since the
        // call.
        assertTrue(left > 50_000 && left <= 60_000);
        app.idleFor(50_000);
        assertTrue(app.events("stopped").isEmpty());
        // 50000 plus 11000 ms passes the 60000 ms timer, so the pause must now fire.
        app.idleFor(11_000);
        assertTrue(app.waitFor(() -> !app.events("stopped").isEmpty(), 5000));
        JSObject st = app.call("state", "{}");
        assertFalse(st.getBoolean("playing"));
        // The held sentence never ended, so the place is still 0 when the timer pauses.
        assertEquals(0, st.getInt("index"));
        assertEquals(0, st.getInt("sleepLeftMs"));
    }

    @Test public void focusAndHeadphones() throws Exception {
        Tts.hold = true;
        App app = start();
        step(app, "play", DOC, 0);
        ReaderService s = app.service(ReaderService.class);
        // benchFocus is posted to the service, so focus changes arrive there as a system callback
        // would.
        s.post(() -> s.benchFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT));
        assertTrue(app.waitFor(() -> app.events("stopped").size() == 1, 5000));
        s.post(() -> s.benchFocus(AudioManager.AUDIOFOCUS_GAIN));   // picks up where it was
        assertTrue(app.waitFor(() -> app.events("started").size() == 2, 5000));
        // Resuming reports sentence 0 again, the sentence that was paused.
        wait(app, 1, 0);
        s.post(() -> s.benchFocus(AudioManager.AUDIOFOCUS_LOSS));
        s.post(() -> s.benchFocus(AudioManager.AUDIOFOCUS_GAIN));   // a lasting loss stays paused
        assertTrue(app.waitFor(() -> app.events("stopped").size() == 2, 5000));
        app.idleFor(100);
        // Still two started events: the gain after a lasting loss did not restart playback.
        assertEquals(2, app.events("started").size());
        // Headphones out, through the registered receiver.
        step(app, "play", "{}", 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(app.waitFor(() -> app.events("stopped").size() == 3, 5000));
        // Stopped, focus goes back; refused the next time, nothing plays.
        app.call("stop", "{}");
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Only the next focus request is refused, so play must fail with an error event and stay
        // stopped.
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        app.call("play", "{}");
        assertTrue(app.waitFor(() -> !app.events("error").isEmpty(), 5000));
        assertFalse(app.call("state", "{}").getBoolean("playing"));
    }

    @Test public void markHereWithAndWithoutListener() throws Exception {
        Tts.hold = true;
        App app = start();
        step(app, "play", DOC, 0);
        step(app, "next", "{'paragraph':true}", 2);
        Notification n = shadowOf(app.service(ReaderService.class)).getLastForegroundNotification();
        Notification.Action mark = null;
        for (Notification.Action a : n.actions) if ("Mark here".contentEquals(a.title)) mark = a;
        mark.actionIntent.send();
        assertTrue(app.waitFor(() -> !app.events("markHere").isEmpty(), 5000));
        JSObject m = app.events("markHere").get(0);
        // The mark holds the place at the moment of pressing: sentence 2 of paragraph 1.
        assertEquals(2, m.getInt("index"));
        assertEquals(1, m.getInt("paragraph"));
        assertEquals("T", m.getString("title"));
        // Nobody listening: the mark waits, and the next plugin to load hands it on.
        ReaderService.listener = null;
        mark.actionIntent.send();
        app.idleFor(300);
        assertEquals(1, app.events("markHere").size());
        List<JSObject> page = new CopyOnWriteArrayList<>();
        // The new plugin gets the waiting mark as soon as a listener is added: page is read with
        // no wait.
        start().activity.getBridge().addListener("Reader", "markHere", (e, d) -> page.add(d));
        assertEquals(2, page.get(0).getInt("index"));
        // The handed-on mark is no longer kept.
        assertTrue(ReaderService.takeMarks().isEmpty());
    }

    @Test public void voicesAndSettingsTakeEffectAtOnce() throws Exception {
        // Two voices: the German one needs the network and lists the not-installed feature, which
        // should show as installed false.
        ShadowTextToSpeech.addVoice(new Voice("en-x-a", Locale.US, Voice.QUALITY_HIGH,
                Voice.LATENCY_LOW, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("de-x-net", Locale.GERMANY, Voice.QUALITY_NORMAL,
                Voice.LATENCY_HIGH, true, Collections.singleton(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.TTS_DEFAULT_SYNTH, "net.fenmeno.reader");
        App app = start();
        JSObject all = app.call("voices", "{}");
        org.json.JSONObject engine = all.getJSONArray("engines").getJSONObject(0);   // this app's own
        assertEquals("net.fenmeno.reader/Reader/true", engine.getString("name") + "/"
                + engine.getString("label") + "/" + engine.getBoolean("isDefault"));
        JSONArray vs = all.getJSONArray("voices");
        assertEquals(2, vs.length());
        for (int i = 0; i < 2; i++) {
            org.json.JSONObject v = vs.getJSONObject(i);
            boolean de = v.getString("name").equals("de-x-net");
            // Language is the locale's tag, such as "de-DE" for Locale.GERMANY.
            assertEquals(de ? "de-DE" : "en-US", v.getString("language"));
            assertEquals(de ? Voice.QUALITY_NORMAL : Voice.QUALITY_HIGH, v.getInt("quality"));
            assertEquals(de ? Voice.LATENCY_HIGH : Voice.LATENCY_LOW, v.getInt("latency"));
            assertEquals(de, v.getBoolean("needsNetwork"));
            assertEquals(!de, v.getBoolean("installed"));
        }
        Tts.hold = true;
        step(app, "play", DOC, 0);
        ReaderService s = app.service(ReaderService.class);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        step(app, "settings", "{'voice':'en-x-a'}", 0);   // says the sentence again in that voice
        // The voice is set on the same engine instance; no new one is made.
        assertEquals("en-x-a", ((Tts) shadowOf(first)).getCurrentVoice().getName());
        step(app, "settings", "{'engine':'com.other.tts'}", 0);   // a new engine carries on
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isShutdown());
        // Each setting change restarts sentence 0, so A0 is logged three times across both
        // engines.
        assertEquals(Arrays.asList("A0", "A0", "A0"), Tts.log);
        assertEquals("com.other.tts", s.benchState().getString("engine"));
        // With one of this app's PC voices the PC renders the next sentences ahead.
        try (PcServer pc = new PcServer("123456", "Anna")) {
            // The voice id used below names this entry by its id, "pc-1".
            Voices.add(app.activity, new org.json.JSONObject().put("id", "pc-1").put("backend", "pc")
                    .put("addr", pc.address()).put("code", "123456").put("voice", "Anna"));
            // Switched to mid-sentence: the sentence is said again, so it and the next are asked for.
            step(app, "settings", "{'engine':'net.fenmeno.reader','voice':'reader:pc-1:0'}", 0);
            int before = app.events("sentence").size();
            Tts.done();   // the next sentence asks only for the one newly in reach
            wait(app, before, 1);
            assertTrue(app.waitFor(() -> pc.prefetched.size() >= 4, 5000));
            // Idling after four requests lets any extra request arrive, which would make the exact
            // list comparison fail.
            app.idleFor(200);
            assertEquals(Arrays.asList("A0", "A1", "B2", "B3"), pc.prefetched);
        }
    }
}
