package net.fenmeno.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After public void end() { App.end(); }


    private static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    // The copy lands off the main thread: before the plugin loads it waits for takeShared, after
    // it comes as a retained "sharedFile" event, which a listener gets whenever it comes.
    private static JSONObject sharedFile(App app) throws Exception {
        JSONObject[] got = new JSONObject[1];
        app.activity.getBridge().addListener("Reader", "sharedFile", (n, d) -> got[0] = d);
        assertTrue(app.waitFor(() -> got[0] != null
                || (got[0] = app.call("takeShared", "{}").optJSONObject("file")) != null, 5000));
        return got[0];
    }

    @Test public void sharedTextReachesThePage() throws Exception {
        App app = App.start(send("Read me."));
        JSObject r = app.call("takeShared", "{}");
        assertEquals("Read me.", r.getString("text"));
        assertFalse(r.getBoolean("openVoices"));
        assertEquals("", app.call("takeShared", "{}").getString("text"));
        // A share into the running app comes as an event.
        app.controller.newIntent(send("Later."));
        assertEquals("Later.", app.events("shared").get(0).getString("text"));
    }

    @Test public void sharedOrViewedDocumentIsCopiedIntoTheDocCache() throws Exception {
        File doc = File.createTempFile("story", ".t#xt");
        Files.write(doc.toPath(), "Once.".getBytes());
        App app = App.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc))
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
        JSONObject f = sharedFile(app);
        File copy = new File(f.getString("path"));
        assertEquals(ReaderPlugin.docCache(app.activity), copy.getParentFile());
        assertTrue(copy.getName().matches("in-\\d+\\.txt"));
        assertEquals("Once.", new String(Files.readAllBytes(copy.toPath())));
        assertEquals(doc.getName(), f.getString("name"));
        // Shared as a stream into the running app; a file that can't be read gives empty names.
        app.controller.newIntent(send("").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(doc + ".gone"))));
        assertTrue(app.waitFor(() -> app.events("sharedFile").size() == 1, 5000));
        assertEquals("", app.events("sharedFile").get(0).getString("path"));
        assertEquals("", app.events("sharedFile").get(0).getString("name"));
    }

    @Test public void voiceSettingsOpensTheVoiceList() throws Exception {
        App app = App.start(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(
                RuntimeEnvironment.getApplication(), "net.fenmeno.reader.VoiceSettings")));
        assertTrue(app.call("takeShared", "{}").getBoolean("openVoices"));
    }

    // Plays the person in ChallengeActivity: Done (with the page's HTML as the WebView returns it)
    // or back.
    private static Object browse(App app, boolean done) {
        App.Pending p = app.send("openInBrowser", "{\"url\":\"https://example.com/a\"}");
        ShadowActivity main = shadowOf(app.activity);
        ShadowActivity.IntentForResult asked = main.getNextStartedActivityForResult();
        Activity ch = Robolectric.buildActivity(ChallengeActivity.class, asked.intent).setup().get();
        WebView web = (WebView) ((ViewGroup) ch.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        if (done) {
            RoboMenu menu = new RoboMenu(ch);
            ch.onCreateOptionsMenu(menu);
            assertEquals("Done", menu.getItem(0).getTitle());
            assertTrue(ch.onOptionsItemSelected(menu.getItem(0)));
            shadowOf(web).getLastEvaluatedJavascriptCallback()
                    .onReceiveValue("\"<html><body>Caf\\u00e9 \\\"ok\\\"</body></html>\"");
        } else ch.onBackPressed();
        assertTrue(ch.isFinishing());
        main.receiveResult(asked.intent, shadowOf(ch).getResultCode(), shadowOf(ch).getResultIntent());
        try { return app.await(p); } catch (App.Rejected e) { return e; }
    }

    @Test public void openInBrowserHandsBackThePageOrCancels() throws Exception {
        App app = App.start();
        JSObject r = (JSObject) browse(app, true);
        assertEquals("<html><body>Café \"ok\"</body></html>", r.getString("html"));
        assertEquals("https://example.com/a", r.getString("url"));
        App.Rejected e = (App.Rejected) browse(app, false);
        assertEquals("cancelled", e.code);
    }
}
