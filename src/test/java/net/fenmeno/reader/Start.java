package net.fenmeno.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: `mvn -q test -Dtest=Start -Dsteps=FILE` starts the app and runs the steps in FILE in
 * it, one a line (the README lists them), playing the page, Android and the person. Each step is
 * printed, then what came of it: the call's answer or rejection, the events the plugin sent, the
 * activities the app started and new log lines under the tag ReaderBench.
 * `-Dcall=segment -Ddata='{"paragraphs":["One. Two."]}'` runs one call, with -Dpick=file[,file...]
 * answering a picker it opens and -Didle=ms letting the app run on after the answer. Without
 * either it only starts the app. -Dloopback=true lets fetch and downloadDocument reach this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Tts.class, Phone.Renderer.class, Phone.RendererPage.class})
public class Start {
    private App app;
    /** The string and number fields of the answers so far, the latest winning, for $name. */
    private final Map<String, Object> answered = new HashMap<>();
    private Uri[] picked = new Uri[0];
    private boolean back;
    private int events, logs;

    @After public void end() {
        Net.benchLoopback = false;
        App.end();
    }

    @Test public void start() throws Exception {
        Net.benchLoopback = Boolean.getBoolean("loopback");
        List<String> steps = new ArrayList<>();
        String file = System.getProperty("steps", ""), call = System.getProperty("call", "");
        if (!file.isEmpty()) steps.addAll(Files.readAllLines(Paths.get(file)));
        else if (!call.isEmpty()) {
            if (!System.getProperty("pick", "").isEmpty()) steps.add("pick " + System.getProperty("pick"));
            steps.add(call + " " + System.getProperty("data", "{}"));
            steps.add("idle " + Long.getLong("idle", 0L));
        } else app = App.start();
        for (String s : steps) {
            s = s.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            System.out.println("> " + s);
            try {
                step(s);
            } catch (Exception | AssertionError e) {
                System.out.println("failed: " + e);
            }
            report();
        }
    }

    private static Uri uri(String path) { return Uri.fromFile(new File(path.trim()).getAbsoluteFile()); }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String cmd = w[0], rest = w.length > 1 ? w[1].trim() : "";
        Intent handed = cmd.equals("send-text") ? App.sendText(rest) : cmd.equals("send") ? App.send(uri(rest))
                : cmd.equals("view") ? App.view(uri(rest)) : cmd.equals("voice-settings") ? App.voiceSettings() : null;
        if (app == null) app = handed == null ? App.start() : App.start(handed);
        else if (handed != null) app.controller.newIntent(handed);
        if (handed != null) return;
        switch (cmd) {
            case "pick":
                picked = Arrays.stream(rest.split(",")).map(Start::uri).toArray(Uri[]::new);
                for (Uri u : picked) decodable(u);
                return;
            case "back":
                back = true;
                return;
            case "idle":
                // The clock and the app's own threads move on together, about in real time.
                for (long t = 0, ms = Long.parseLong(rest); t < ms; t += 50) {
                    app.idleFor(50);
                    Thread.sleep(45);
                }
                return;
            case "push": {
                File from = new File(rest), to = new File(app.activity.getExternalFilesDir("bench"), from.getName());
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                decodable(Uri.fromFile(to));
                return;
            }
            case "pull": {
                int cut = rest.lastIndexOf(' ');
                File from = new File(rest.substring(0, cut).trim()), to = new File(rest.substring(cut + 1));
                if (!from.isAbsolute()) from = new File(app.activity.getExternalFilesDir(null), from.getPath());
                if (to.isDirectory()) to = new File(to, from.getName());
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("pulled " + to.length() + " bytes to " + to);
                return;
            }
            case "bench": {
                String[] parts = rest.split("\\s+(?=\\w+=)");
                List<Object> extras = new ArrayList<>();
                for (int i = 1; i < parts.length; i++) {
                    String[] kv = parts[i].split("=", 2);
                    extras.add(kv[0]);
                    extras.add(kv[1].matches("-?\\d+") ? (Object) Integer.valueOf(kv[1]) : kv[1]);
                }
                app.bench(parts[0], extras.toArray());
                return;
            }
            case "notification": {
                Notification n = reading();
                List<CharSequence> buttons = new ArrayList<>();
                for (Notification.Action a : n.actions) buttons.add(a.title);
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | buttons " + buttons);
                return;
            }
            case "press":
                for (Notification.Action a : reading().actions) {
                    if (!a.title.toString().equalsIgnoreCase(rest)) continue;
                    a.actionIntent.send();
                    app.idleFor(100);
                    return;
                }
                throw new IllegalArgumentException("no button " + rest);
            case "tts": {
                // Another app asks this app's engine to speak, as Android binds it.
                String[] t = rest.split("\\s+", 2);
                VoiceTtsService engine = Phone.bindEngine();
                List<String> names = new ArrayList<>();
                for (Voice v : engine.onGetVoices()) names.add(v.getName());
                System.out.println("voices: " + names);
                Phone.Heard h = Phone.say(engine, null, Locale.forLanguageTag(t[0]), 1, t.length > 1 ? t[1] : "", new Phone.Heard());
                System.out.println("rate " + h.rate + " Hz, " + h.pcm.size() + " bytes of audio, "
                        + (h.done ? "ended done" : "ended in error " + h.error));
                return;
            }
            default:
                call(cmd, rest.isEmpty() ? "{}" : rest);
        }
    }

    /** A WAV file's audio, registered with the media shadows so Android's decoder can read it. */
    private static void decodable(Uri u) throws Exception {
        if (!u.getPath().toLowerCase(Locale.ROOT).endsWith(".wav")) return;
        byte[] b = Files.readAllBytes(Paths.get(u.getPath()));
        int[] fmt = new int[4], at = ExportService.audio(b, fmt);
        App.media(u, fmt[2], fmt[1], Arrays.copyOfRange(b, at[0], at[0] + at[1]));
    }

    private void call(String method, String json) {
        Matcher m = Pattern.compile("\\$(\\w+)").matcher(json);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object v = answered.get(m.group(1));
            if (v == null) throw new IllegalArgumentException("no answer had " + m.group(1));
            // A string goes in as the text between its quotes: "$file", "reader:$id:0".
            String q = org.json.JSONObject.quote(v.toString());
            m.appendReplacement(sb, Matcher.quoteReplacement(v instanceof String ? q.substring(1, q.length() - 1) : v.toString()));
        }
        m.appendTail(sb);
        app.page = back ? null : Start::load;
        back = false;
        Uri[] p = picked;
        picked = new Uri[0];
        try {
            JSObject a = app.call(method, sb.toString(), p);
            for (Iterator<String> k = a.keys(); k.hasNext();) {
                String key = k.next();
                Object v = a.opt(key);
                if (v instanceof String || v instanceof Number) answered.put(key, v);
            }
            System.out.println("answer: " + a.toString(2));
        } catch (App.Rejected e) {
            System.out.println("rejected: " + e.getMessage() + " (code " + e.code + ")" + (e.data == null ? "" : " " + e.data));
        } catch (org.json.JSONException e) { throw new IllegalStateException(e); }
    }

    /** The WebView's part: the page at url, or no document when it doesn't load. */
    private static String load(String url) {
        try {
            URLConnection c = new java.net.URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        } catch (Exception e) {
            System.out.println("browser: " + url + " didn't load: " + e);
            return null;
        }
    }

    /** The reading notification as it stands now. */
    private Notification reading() {
        ReaderService s = app.service(ReaderService.class);
        Notification n = s == null ? null : shadowOf(RuntimeEnvironment.getApplication().getSystemService(
                NotificationManager.class)).getNotification(shadowOf(s).getLastForegroundNotificationId());
        if (n == null) throw new IllegalStateException("no reading notification");
        return n;
    }

    /** What came of a step: events, activities started, ReaderBench log lines. */
    private void report() {
        app.idleFor(0);
        List<Object[]> all = app.allEvents();
        for (; events < all.size(); events++) System.out.println("event " + all.get(events)[0] + ": " + all.get(events)[1]);
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
            System.out.println("activity: " + i);
        List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("ReaderBench");
        for (; logs < l.size(); logs++) System.out.println("log: " + l.get(logs).msg);
    }
}
