/*
 * Checks how the activity hands incoming intents to the page: shared text, viewed or shared files
 * copied into the doc cache, the voice-settings entry, and the openInBrowser round trip. Content
 * that arrives at launch is read with takeShared. Content that arrives in a running app through
 * newIntent is read from the recorded events. Shared text is handed out by takeShared only once.
 */
package net.fenmeno.reader;

import static org.junit.Assert.*;

import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After public void end() { App.end(); }

    // The copy lands off the main thread: before the plugin loads it waits for takeShared, after
    // it comes as a retained "sharedFile" event, which a listener gets whenever it comes.
    private static JSONObject sharedFile(App app) throws Exception {
        // A one-slot array lets the listener lambda and the polling condition fill the same
        // result.
        JSONObject[] got = new JSONObject[1];
        app.activity.getBridge().addListener("Reader", "sharedFile", (n, d) -> got[0] = d);
        // takeShared is called only while no event has arrived, and the file it returns becomes
        // the result.
        assertTrue(app.waitFor(() -> got[0] != null
                || (got[0] = app.call("takeShared", "{}").optJSONObject("file")) != null, 5000));
        return got[0];
    }

    @Test public void sharedTextReachesThePage() throws Exception {
        App app = App.start(App.sendText("Read me."));
        JSObject r = app.call("takeShared", "{}");
        assertEquals("Read me.", r.getString("text"));
        assertFalse(r.getBoolean("openVoices"));
        // A second takeShared gives an empty string, so shared text is handed out once.
        assertEquals("", app.call("takeShared", "{}").getString("text"));
        // A share into the running app comes as an event.
        app.controller.newIntent(App.sendText("Later."));
        assertEquals("Later.", app.events("shared").get(0).getString("text"));
    }

    @Test public void sharedOrViewedDocumentIsCopiedIntoTheDocCache() throws Exception {
        // The odd suffix .t#xt must come out as .txt in the copy's name, as the in-digits pattern
        // below requires.
        File doc = File.createTempFile("story", ".t#xt");
        Files.write(doc.toPath(), "Once.".getBytes());
        App app = App.start(App.view(Uri.fromFile(doc)));
        JSONObject f = sharedFile(app);
        File copy = new File(f.getString("path"));
        assertEquals(ReaderPlugin.docCache(app.activity), copy.getParentFile());
        assertTrue(copy.getName().matches("in-\\d+\\.txt"));
        assertEquals("Once.", new String(Files.readAllBytes(copy.toPath())));
        // name reports the original file's name, while path points at the copy.
        assertEquals(doc.getName(), f.getString("name"));
        // Shared as a stream into the running app; a file that can't be read gives empty names.
        app.controller.newIntent(App.send(Uri.fromFile(new File(doc + ".gone"))));
        assertTrue(app.waitFor(() -> app.events("sharedFile").size() == 1, 5000));
        assertEquals("", app.events("sharedFile").get(0).getString("path"));
        assertEquals("", app.events("sharedFile").get(0).getString("name"));
    }

    @Test public void voiceSettingsOpensTheVoiceList() throws Exception {
        App app = App.start(App.voiceSettings());
        assertTrue(app.call("takeShared", "{}").getBoolean("openVoices"));
    }

    @Test public void openInBrowserHandsBackThePageOrCancels() throws Exception {
        App app = App.start();
        // app.page plays the browser: it receives the URL and returns the page's HTML, and null
        // means no page comes back.
        app.page = url -> {
            assertEquals("https://example.com/a", url);
            return "<html><body>Caf\u00e9 \"ok\"</body></html>";
        };
        JSObject r = app.call("openInBrowser", "{\"url\":\"https://example.com/a\"}");
        // The é escape and the quotes come back unchanged in the html string.
        assertEquals("<html><body>Café \"ok\"</body></html>", r.getString("html"));
        assertEquals("https://example.com/a", r.getString("url"));
        app.page = null;   // the person presses Back
        try {
            app.call("openInBrowser", "{\"url\":\"https://example.com/a\"}");
            fail();
        } catch (App.Rejected e) { assertEquals("cancelled", e.code); }
    }
}
