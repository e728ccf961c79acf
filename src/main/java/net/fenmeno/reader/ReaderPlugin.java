/*
 * Exposes the native side to the web page as plugin methods. Each method reads its arguments from
 * the call, runs slow work on one of three single-thread executors or on a thread of its own, and
 * answers by resolving or rejecting that call. Reading is handed to ReaderService through its
 * static fields and posted tasks, and saving audio is handed to ExportService through a stored
 * job. Documents are copied into a cache folder and turned into JSON before they reach the page.
 * Shares that arrive before load are kept in statics and handed over once by takeShared. Each
 * bench snapshot request is paired with a three-second timeout, so a snapshot is written whether
 * or not the page answers.
 */
package net.fenmeno.reader;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Java surface the web half talks to.  Everything that touches the
 * speech engine goes through ReaderService and saving audio goes through
 * ExportService; this file fetches pages, opens documents, manages the
 * user's own voice files and starts those foreground services.
 */
@CapacitorPlugin(name = "Reader")
public class ReaderPlugin extends Plugin implements ReaderService.Listener, ExportService.Listener {

    // One task at a time on each: files and fetches, position sync, quick-voice work.
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Position sync has its own queue, so a short sync never waits behind a long fetch or document
     * copy on io.
     */
    private final ExecutorService anchorIo = Executors.newSingleThreadExecutor();
    /**
     * Quick-voice installs, analyses and imports queue here, one after another, apart from the
     * file and fetch work.
     */
    private final ExecutorService qv = Executors.newSingleThreadExecutor();

    /**
     * Set by load and cleared by handleOnDestroy only while it still points at that instance. The
     * static senders below use it to choose between delivering now and storing for takeShared.
     */
    private static volatile ReaderPlugin live;
    /** Share into the app can land before the bridge exists. */
    private static volatile String pendingShared;
    /**
     * Only the latest share is kept; a second file shared before takeShared replaces the first.
     */
    private static volatile String[] pendingFile;     // {path, name}
    private static volatile boolean pendingVoices;

    /**
     * With a loaded plugin the event goes out with its retain flag set, so it is kept until a
     * listener consumes it; without one the text waits in pendingShared.
     */
    static void shared(String text) {
        ReaderPlugin p = live;
        if (p != null) {
            JSObject data = new JSObject();
            data.put("text", text);
            p.notifyListeners("shared", data, true);
        } else pendingShared = text;
    }

    /**
     * Follows the same deliver-or-store rule as shared. BenchReceiver sends an empty path and name
     * to report a failed copy.
     */
    static void sharedFile(String path, String name) {
        ReaderPlugin p = live;
        if (p != null) {
            JSObject d = new JSObject();
            d.put("path", path);
            d.put("name", name);
            p.notifyListeners("sharedFile", d, true);
        } else pendingFile = new String[] {path, name};
    }

    /**
     * Without a plugin, a flag is stored instead, and takeShared reports it once.
     */
    static void openVoices() {
        ReaderPlugin p = live;
        if (p != null) p.notifyListeners("openVoices", new JSObject(), true);
        else pendingVoices = true;
    }

    @Override
    public void load() {
        // live is set first, so anything shared from this point on is delivered straight away
        // rather than stored.
        live = this;
        ReaderService.listener = this;
        ExportService.listener = this;
        // Pick up any "Mark here" events that came in before the plugin loaded.
        for (Bundle b : ReaderService.takeMarks()) onReaderEvent("markHere", b);
        // The WebView's own user agent, so fetches look like a browser.
        try {
            Net.userAgent =
                    android.webkit.WebSettings.getDefaultUserAgent(ctx());
        } catch (Throwable ignored) {}

        // First run unpacks the bundled voice in the background.
        // Nothing waits on it.
        qv.execute(() -> QuickVoice
                .installBundled(ctx(), (m, p) -> {}));
        // Runs last. It creates benchDumps and benchHandler, which benchSnapshot, dumpSnapshot and
        // benchAsk need, so those work only after load.
        registerBench();
    }

    /**
     * Copies every bundle key unchanged into the event. Export events are not retained, so one
     * sent while no listener is attached is lost.
     */
    @Override public void onExport(Bundle b) {
        JSObject d = new JSObject();
        for (String k : b.keySet()) d.put(k, b.get(k));
        notifyListeners("export", d);
    }

    /**
     * Of all reader events, only markHere is retained until a listener takes it.
     */
    @Override public void onReaderEvent(String event, Bundle data) {
        JSObject d = new JSObject();
        if (data != null) for (String k : data.keySet()) d.put(k, data.get(k));
        notifyListeners(event, d, "markHere".equals(event));
    }

    /**
     * The application context, so work that outlives the activity doesn't hold on to it.
     */
    final Context ctx() { return getContext().getApplicationContext(); }

    // --- bench plumbing -----------------------------------------------------
    // Without a running service, fall back to the saved preferences.
    private void withBenchState(java.util.function.Consumer<org.json.JSONObject> done) {
        // With a running service, the state is built on the service's thread and the callback runs
        // there. Otherwise a fallback is built at once on the caller's thread from the saved
        // "reader-tts" preferences, with rate 1, pitch 1 and a 250 ms pause when they are unset,
        // and zeros or empty values for playback.
        ReaderService s = ReaderService.instance;
        if (s != null) {
            s.post(() -> done.accept(s.benchState()));
        } else {
            android.content.SharedPreferences p =
                    ctx().getSharedPreferences("reader-tts", Context.MODE_PRIVATE);
            org.json.JSONObject o = BenchTrace.object(
                    "enabled", true, "item", "", "title", "", "chapter", 0, "charOffset", 0,
                    "index", 0, "count", 0, "playing", false, "generation", 0,
                    "lastUtteranceSeq", "",
                    "engine", p.getString("engine", ""), "voiceWanted", p.getString("voice", ""),
                    "voiceApplied", "", "rate", p.getFloat("rate", 1f),
                    "pitch", p.getFloat("pitch", 1f), "pauseMs", p.getInt("pauseMs", 250),
                    "hasFocus", false, "resumeOnFocus", false, "fgs", false,
                    "sleepLeftMs", 0, "sleepEndOfArticle", false,
                    "nextDoc", ReaderService.nextDoc == null ? null : ReaderService.nextDoc.title,
                    "export", ExportService.benchProgress, "nextSentences", new org.json.JSONArray());
            done.accept(o);
        }
    }

    @PluginMethod
    public void benchState(PluginCall call) {
        // The call may be resolved from the service's thread rather than the thread that made it.
        withBenchState(state -> replyBenchState(call, state));
    }

    /** Copies the bench state into a plugin reply. */
    private static void replyBenchState(PluginCall call, org.json.JSONObject state) {
        JSObject o = new JSObject();
        // Copies key by key with opt, so JSON null values such as a missing next document carry
        // across.
        for (java.util.Iterator<String> it = state.keys(); it.hasNext();) {
            String k = it.next();
            o.put(k, state.opt(k));
        }
        call.resolve(o);
    }

    /** Cached page state, used when the page doesn't answer a snapshot. */
    volatile org.json.JSONObject benchPage;
    // request-id -> a Runnable to run if that request times out
    java.util.Map<String, Runnable> benchDumps;
    /**
     * Bound to the main looper, so snapshot timeouts run on the main thread.
     */
    private android.os.Handler benchHandler;
    /**
     * Increases once per ask, so the first id is "1". Only benchAsk changes it.
     */
    private int benchRequest = 0;
    private android.content.BroadcastReceiver benchReceiver;

    /**
     * The page's reply to benchAsk. A missing request id reads as "", which benchAsk never issues,
     * so nothing is written for it.
     */
    @PluginMethod
    public void benchSnapshot(PluginCall call) {
        // The page's answer: its state plus the request id it was asked with.
        dumpSnapshot(call.getString("request", ""), cleanBenchPage(call.getData()));
        call.resolve();
    }

    /** Dump the page state for a pending request and cancel its timeout. */
    private void dumpSnapshot(String request, org.json.JSONObject page) {
        // The remove both looks up and claims the request, so whichever of the answer and the
        // timeout gets there first writes the snapshot. For example, if request "3" times out
        // after 3 s, the cached page is written and a later answer to "3" writes nothing.
        Runnable pending = benchDumps.remove(request);
        if (pending != null) {
            benchHandler.removeCallbacks(pending);
            dumpBench(page, null, request);
        }
    }

    @PluginMethod
    public void benchPage(PluginCall call) {
        // Replaced whole on each call. dumpCachedPage reads it when a snapshot request goes
        // unanswered.
        benchPage = cleanBenchPage(call.getData());
        call.resolve();
    }

    private org.json.JSONObject cleanBenchPage(org.json.JSONObject src) {
        // Only the listed keys are copied, so extra fields the page sends never reach the trace.
        org.json.JSONObject o = pickBench(src, "item", "title", "chapter", "charOffset", "index",
                "count", "aqPlay");
        try {
            o.put("list", pickBench(src.optJSONObject("list"),
                    "now", "upNext"));
            o.put("prefs", pickBench(src.optJSONObject("prefs"),
                    "voice", "engine", "rate", "pitch", "pauseMs"));
            // isNull is true both for a missing anchor and an explicit null, so the result always
            // has an anchor: JSON null or an object with ch and off.
            o.put("anchor", src.isNull("anchor") ? JSONObject.NULL
                    : pickBench(src.optJSONObject("anchor"), "ch", "off"));
            org.json.JSONObject srcBook = src.optJSONObject("book");
            // A book is added only when the page sent one, and its overlay only when the book has
            // one.
            if (srcBook != null) {
                org.json.JSONObject book = pickBench(srcBook, "footnotes", "fnButtons", "pages",
                        "landmarks", "narrating", "noteOpen", "noteChars", "pcAdded",
                        "pcVoice", "voice", "pv", "pvPage", "pvPages", "pvBoxes",
                        "pvSentBoxes", "pvWord", "pvImg");
                org.json.JSONObject ov = srcBook.optJSONObject("overlay");
                if (ov != null) book.put("overlay", pickBench(ov, "kind", "pars", "ok"));
                o.put("book", book);
            }
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * A null source gives an empty object, and keys missing from the source are left out rather
     * than written as null.
     */
    private org.json.JSONObject pickBench(org.json.JSONObject src, String... keys) {
        org.json.JSONObject o = new org.json.JSONObject();
        if (src == null) return o;
        try { for (String k : keys) if (src.has(k)) o.put(k, src.get(k)); }
        catch (Exception ignored) {}
        return o;
    }

    /** Merge the service state with the page state and write it as a snapshot. */
    final void dumpBench(org.json.JSONObject page, String pageError, String request) {
        // A null page is stored as JSON null, and pageError is added only when given. The write
        // happens on the service's thread when the service is running.
        withBenchState(state -> {
            try {
                state.put("page", page == null ? org.json.JSONObject.NULL : page);
                state.put("request", request);
                if (pageError != null) state.put("pageError", pageError);
            } catch (Exception ignored) {}
            BenchTrace.write("snapshot", state);
        });
    }

    @PluginMethod
    public void benchLog(PluginCall call) {
        // The kind names the trace line and defaults to "page". The whole call data is written
        // unfiltered.
        BenchTrace.write(call.getString("kind", "page"), call.getData());
        call.resolve();
    }

    // The bench's commands come as broadcasts of this action, exported so adb can send them.
    private void registerBench() {
        benchDumps = new java.util.concurrent.ConcurrentHashMap<>();
        benchHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        benchReceiver = new BenchReceiver(this);
        android.content.IntentFilter f = new android.content.IntentFilter("net.fenmeno.reader.BENCH");
        // From API 33 a receiver registered at runtime must be marked exported or not. Earlier
        // levels take no flag.
        if (Build.VERSION.SDK_INT >= 33)
            ctx().registerReceiver(benchReceiver, f, Context.RECEIVER_EXPORTED);
        else ctx().registerReceiver(benchReceiver, f);
    }

    /** Asks the page for its state under a new request id; timeout runs if it doesn't answer. */
    final void benchAsk(java.util.function.Consumer<String> timeout) {
        // For example, the third ask uses id "3": it stores the timeout under "3", fires it after
        // 3000 ms on the main looper, and sends a benchSnapshot event carrying "3" that the page
        // answers through benchSnapshot.
        String request = String.valueOf(++benchRequest);
        Runnable late = () -> timeout.accept(request);
        benchDumps.put(request, late);
        benchHandler.postDelayed(late, 3000);
        JSObject d = new JSObject();
        d.put("request", request);
        notifyListeners("benchSnapshot", d);
    }

    private void benchDoc(ReaderService.Doc doc, PluginCall call,
            JSArray jsSentences) {
        // Copies the bench position fields from the call into the document; a missing item reads
        // as "" and a missing chapter or offset as 0.
        doc.item = call.getString("item", "");
        doc.chapter = call.getInt("chapter", 0);
        doc.charOffset = call.getInt("charOffset", 0);
    }

    final ReaderService service() {
        // Returns the running service at once. Otherwise it starts the service and polls up to 40
        // times at 50 ms, which is two seconds, returning null if it is still not up. Because it
        // sleeps, callers run it off the plugin call's thread.
        ReaderService s = ReaderService.instance;
        if (s != null) return s;
        // Start the service and wait briefly for it to come up.
        try { ctx().startService(new Intent(ctx(), ReaderService.class)); }
        catch (IllegalStateException e) { Log.w("Reader", "service start deferred: " + e); return null; }
        // startService throws IllegalStateException when the platform refuses a start from the
        // background. That case is logged and gives null without waiting.
        for (int i = 0; i < 40 && ReaderService.instance == null; i++) {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        }
        return ReaderService.instance;
    }

    // --- share --------------------------------------------------------------

    /**
     * Whatever was shared into the app before the thing to read it in
     * existed.
     */
    @PluginMethod
    public void takeShared(PluginCall call) {
        // Every pending value is cleared as it is read, so each share reaches the page once. The
        // text is "" when none is waiting, and "file" is present only when a file is waiting.
        JSObject o = new JSObject();
        o.put("text", pendingShared == null ? "" : pendingShared);
        pendingShared = null;
        String[] f = pendingFile;
        pendingFile = null;
        if (f != null) {
            JSObject file = new JSObject();
            file.put("path", f[0]);
            file.put("name", f[1]);
            o.put("file", file);
        }
        // A pending request to open the voice list is handed over once too.
        o.put("openVoices", pendingVoices);
        pendingVoices = false;
        call.resolve(o);
    }

    // --- fetch --------------------------------------------------------------

    /**
     * Fetch the raw HTML natively, so the page goes nowhere near a
     * WebView.
     */
    @PluginMethod
    public void fetch(PluginCall call) {
        // A missing url reads as "", and the failure from Net.fetch comes back as a rejection.
        String url = call.getString("url", "");
        io.execute(() -> {
            try {
                Net.Page p = Net.fetch(url);
                JSObject o = new JSObject();
                o.put("html", p.html);
                o.put("url", p.url);
                o.put("type", p.type);
                call.resolve(o);
            } catch (Net.HttpError he) {
                // The body rides along, capped so a hostile site can't
                // shove a lot through the bridge.
                JSObject d = new JSObject();
                d.put("status", he.code);
                d.put("retryAfter", he.retryAfter);
                d.put("url", he.url);
                // For example, a 250000-character error body is sent as its first 200000
                // characters.
                d.put("body", he.body.length() > 200000 ? he.body.substring(0, 200000) : he.body);
                // The error code joins "http" with the status, for example "http429", so the page
                // can tell statuses apart.
                call.reject(he.getMessage(), "http" + he.code, d);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Couldn't open that link" : e.getMessage());
            }
        });
    }

    /** Reads or writes the saved reading position at the sync server, with short timeouts. */
    @PluginMethod
    public void syncAnchor(PluginCall call) {
        // Arguments are read on the calling thread; the request runs on anchorIo. Every outcome
        // resolves rather than rejects, with ok false unless the server answered 2xx.
        final String endpoint = call.getString("url", "");
        final String bearer = call.getString("token", "");
        final String method = call.getString("method", "GET");
        final String json = call.getString("json", "");
        anchorIo.execute(() -> {
            JSObject o = new JSObject();
            o.put("ok", false);
            try {
                java.net.URL u = new java.net.URL(endpoint);
                // The request is sent only when the URL is http or https, carries no user info,
                // and has a path ending in /api/reader/anchor, the token is non-empty, and the
                // method is GET or PUT. Anything else resolves ok false without connecting.
                boolean web = "http".equals(u.getProtocol()) || "https".equals(u.getProtocol());
                if (!web || u.getUserInfo() != null
                        || !u.getPath().endsWith("/api/reader/anchor")
                        || bearer.isEmpty() || !(method.equals("GET") || method.equals("PUT"))) {
                    call.resolve(o);
                    return;
                }
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) u.openConnection();
                try {
                    // Redirects are not followed, so a 3xx reply counts as not ok.
                    c.setInstanceFollowRedirects(false);
                    // Connecting and reading each get 1.5 s, so a slow server fails the sync
                    // quickly rather than holding anchorIo.
                    c.setConnectTimeout(1500);
                    c.setReadTimeout(1500);
                    c.setRequestMethod(method);
                    c.setRequestProperty("Authorization", "Bearer " + bearer);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("Accept", "application/json");
                    if (method.equals("PUT")) {
                        byte[] body = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                        c.setDoOutput(true);
                        // The body length is fixed in advance, which sends the exact UTF-8 byte
                        // count of the JSON.
                        c.setFixedLengthStreamingMode(body.length);
                        try (java.io.OutputStream out = c.getOutputStream()) { out.write(body); }
                    }
                    int code = c.getResponseCode();
                    if (code >= 200 && code < 300) {
                        if (method.equals("GET")) {
                            try (java.io.InputStream stream = c.getInputStream();
                                    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream()) {
                                byte[] b = new byte[4096];
                                for (int n; (n = stream.read(b)) != -1;) {
                                    // The cap is 65536 bytes. For example, with 61440 bytes held a
                                    // 4096-byte read just fits; any further byte throws, and the
                                    // sync resolves ok false.
                                    if (bytes.size() + n > 64 * 1024) throw new java.io.IOException("Position too large");
                                    bytes.write(b, 0, n);
                                }
                                // A body that isn't a JSON object throws here and is caught below,
                                // giving ok false with no record.
                                o.put("record", new JSONObject(new String(
                                        bytes.toByteArray(),
                                        java.nio.charset.StandardCharsets.UTF_8)));
                            }
                        }
                        o.put("ok", true);
                    }
                } finally { c.disconnect(); }
            } catch (Exception ignored) {}
            // Reached on every path except the early refusal, with ok set only after a 2xx reply.
            call.resolve(o);
        });
    }

    // --- segmentation -------------------------------------------------------

    /**
     * Break prepared paragraphs into sentences for the language concerned.
     * One call for the whole document: the bridge isn't free and a book is
     * a lot of calls.
     */
    @PluginMethod
    public void segment(PluginCall call) {
        // A missing list is treated as empty, and the language defaults to "en".
        JSArray paras = call.getArray("paragraphs", new JSArray());
        String lang = call.getString("lang", "en");
        io.execute(() -> {
            try {
                List<String> texts = new ArrayList<>();
                // Each entry is read as a string; a failure here, or in splitting, rejects the
                // whole call.
                for (int i = 0; i < paras.length(); i++) texts.add(paras.getString(i));
                JSONArray sentences = new JSONArray();
                // Each sentence goes back as its paragraph index p and its text, in the order
                // Segmenter returns them.
                for (Segmenter.Sentence s : Segmenter.sentences(texts, lang)) {
                    JSObject o = new JSObject();
                    o.put("p", s.paragraph);
                    o.put("text", s.text);
                    sentences.put(o);
                }
                JSObject res = new JSObject();
                res.put("sentences", sentences);
                call.resolve(res);
            } catch (Exception e) {
                call.reject("Couldn't split the text: " + e.getMessage());
            }
        });
    }

    // --- transport ----------------------------------------------------------

    /**
     * Start reading.  The document goes to the service through a static rather
     * than the intent.
     */
    @PluginMethod
    public void play(PluginCall call) {
        // Sentences are optional; null means the call brings no new document.
        JSArray sentences = call.getArray("sentences", null);
        int startIndex = call.getInt("index", 0);
        askNotifications();

        // Without sentences no document is handed over and only the start index below is set.
        if (sentences != null) {
            ReaderService.Doc doc = new ReaderService.Doc();
            doc.title = call.getString("title", "");
            doc.lang = call.getString("lang", "en");
            try {
                // paragraphOf runs parallel to sentences. A sentence without p is counted in
                // paragraph 0, and a sentence without text rejects the call before anything is
                // handed over.
                doc.paragraphOf = new int[sentences.length()];
                for (int i = 0; i < sentences.length(); i++) {
                    JSONObject s = sentences.getJSONObject(i);
                    doc.sentences.add(s.getString("text"));
                    doc.paragraphOf[i] = s.optInt("p", 0);
                }
            } catch (Exception e) { call.reject("Bad text"); return; }
            benchDoc(doc, call, sentences);
            // The document is set before the service is started, so it is in place when the
            // service handles the play intent.
            ReaderService.pendingDoc = doc;
        }
        // Set on every call, with 0 when no index is given.
        ReaderService.pendingStart = startIndex;

        Intent i = new Intent(ctx(), ReaderService.class).setAction("reader.play");
        // A foreground start, because reading goes on with the app in the background.
        ctx().startForegroundService(i);
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        // Resolves at once without waiting for the posted pause. With no running service nothing
        // happens and the call still resolves.
        ReaderService s = ReaderService.instance;
        if (s != null) s.post(s::pause);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        ReaderService s = ReaderService.instance;
        // The stop is posted with true; the call resolves before it runs.
        if (s != null) s.post(() -> s.stopAll(true));
        call.resolve();
    }

    @PluginMethod
    public void next(PluginCall call) {
        ReaderService s = ReaderService.instance;
        boolean paragraph = call.getBoolean("paragraph", false);
        // A step of +1 moves forward by one sentence, or by one paragraph when paragraph is true.
        if (s != null) s.post(() -> s.jump(+1, paragraph));
        call.resolve();
    }

    @PluginMethod
    public void prev(PluginCall call) {
        ReaderService s = ReaderService.instance;
        boolean paragraph = call.getBoolean("paragraph", false);
        // The same as next with a step of -1.
        if (s != null) s.post(() -> s.jump(-1, paragraph));
        call.resolve();
    }

    @PluginMethod
    public void settings(PluginCall call) {
        // Boxed values stay null for keys the call leaves out, and the nulls are passed on to the
        // service unchanged.
        Float rate = call.getFloat("rate");
        Float pitch = call.getFloat("pitch");
        Integer pause = call.getInt("pauseMs");
        String voice = call.getString("voice");
        String engine = call.getString("engine");
        // service() may wait for the service to start, so this runs off the caller's thread.
        io.execute(() -> {
            // The call resolves even when the service could not be started, in which case nothing
            // is applied.
            ReaderService s = service();
            if (s != null) s.post(() -> s.settings(rate, pitch, pause, voice, engine));
            call.resolve();
        });
    }

    @PluginMethod
    public void sleep(PluginCall call) {
        int minutes = call.getInt("minutes", 0);
        boolean eoa = call.getBoolean("endOfArticle", false);
        ReaderService s = ReaderService.instance;
        // Unlike pause and stop, this rejects when the service isn't running rather than doing
        // nothing.
        if (s == null) { call.reject("Start reading first"); return; }
        s.post(() -> s.sleep(minutes, eoa));
        call.resolve();
    }

    /**
     * What the service thinks is going on.
     */
    @PluginMethod
    public void state(PluginCall call) {
        ReaderService s = ReaderService.instance;
        // Without a service the answer is fixed at playing false and ready false.
        if (s == null) {
            JSObject o = new JSObject();
            o.put("playing", false);
            o.put("ready", false);
            call.resolve(o);
            return;
        }
        // The service state is read and the call resolved on the service's thread.
        s.post(() -> {
            JSObject o = new JSObject();
            Bundle st = s.state();
            for (String k : st.keySet()) o.put(k, st.get(k));
            call.resolve(o);
        });
    }

    // --- voices and engines -------------------------------------------------

    /**
     * Both at once, because the usual question is "what can I pick".  Asking
     * the engine for its voice list is a round trip that sometimes takes
     * a moment, so this waits for one first.
     */
    @PluginMethod
    public void voices(PluginCall call) {
        io.execute(() -> {
            ReaderService s = service();
            if (s == null) { call.reject("Voice service didn't start"); return; }
            // Polls up to 30 times at 100 ms, three seconds in all, for the engine's voice list.
            // If it is still empty, the call resolves with an empty list.
            for (int i = 0; i < 30 && s.voices().isEmpty(); i++) {
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
            }
            // Both lists are read on the service's thread. Every bundle key is copied unchanged
            // into its JSON entry.
            s.post(() -> {
                JSONArray vs = new JSONArray();
                JSONArray es = new JSONArray();
                for (Bundle b : s.voices()) {
                    JSObject o = new JSObject();
                    for (String k : b.keySet()) o.put(k, b.get(k));
                    vs.put(o);
                }
                for (Bundle b : s.engines()) {
                    JSObject o = new JSObject();
                    for (String k : b.keySet()) o.put(k, b.get(k));
                    es.put(o);
                }
                JSObject out = new JSObject();
                out.put("voices", vs);
                out.put("engines", es);
                call.resolve(out);
            });
        });
    }

    // --- notifications ------------------------------------------------------

    private void askNotifications() {
        // The notification permission needs a runtime request only from API 33. The request is
        // skipped when no activity is attached or the permission is already granted.
        if (Build.VERSION.SDK_INT >= 33 && getActivity() != null
                && getContext().checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The request must come from the UI thread. It uses request code 7711 and does not
            // wait for the answer.
            getActivity().runOnUiThread(() ->
                getActivity().requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7711));
        }
    }

    // --- open in browser ------------------------------------------------------

    /**
     * Opens a link in ChallengeActivity's WebView and hands back the page
     * it saved, up to 10 MB of it.
     */
    @PluginMethod
    public void openInBrowser(PluginCall call) {
        String url = call.getString("url", "");
        // Only http or https links in either case are accepted, and only when something follows
        // "://".
        if (!url.matches("(?i)https?://.+")) { call.reject("Only web links can be opened"); return; }
        startActivityForResult(call, new Intent(getContext(), ChallengeActivity.class).putExtra("url", url),
                "browserDone");
    }

    /**
     * Gets the saved page file and its final URL from the activity result; a cancel, or a result
     * without data, rejects with "cancelled".
     */
    @ActivityCallback
    private void browserDone(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null)
            { call.reject("Closed", "cancelled"); return; }
        String path = result.getData().getStringExtra("path");
        String pageUrl = result.getData().getStringExtra("url");
        io.execute(() -> {
            try {
                File file = new File(path);
                // The read is capped at 10 MiB. For example, a 12 MiB file gives its first
                // 10485760 bytes.
                int size = (int) Math.min(file.length(), 10L * 1024 * 1024);
                byte[] bytes = new byte[size];
                try (FileInputStream in = new FileInputStream(file)) {
                    int got = 0;
                    while (got < size) {
                        int n = in.read(bytes, got, size - got);
                        if (n <= 0) break;
                        got += n;
                    }
                }
                // The saved page is deleted once read, before the answer goes back.
                file.delete();
                JSObject o = new JSObject();
                o.put("html", new String(bytes, StandardCharsets.UTF_8));
                o.put("url", pageUrl == null ? "" : pageUrl);
                call.resolve(o);
            } catch (Exception e) {
                call.reject("Couldn't read that page");
            }
        });
    }

    /** Download a document into the cache and open it. */
    @PluginMethod
    public void downloadDocument(PluginCall call) {
        String url = call.getString("url", "");
        String name = call.getString("name", "download.epub");
        io.execute(() -> {
            try {
                // The cached name is "dl-" plus the current time plus an extension from ext, for
                // example "dl-<time>.epub" for "book.EPUB".
                File cached = new File(docCache(ctx()), "dl-" + System.currentTimeMillis() + ext(name));
                // The 200 MiB limit is passed to Net.download.
                Net.download(url, cached, 200 * 1024 * 1024L);
                resolveDoc(call, cached, name, false);
            } catch (Docs.DocException e) {
                // A document error's kind becomes the rejection code, so the page can tell one
                // kind of failure from another.
                call.reject(e.getMessage(), e.kind);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Couldn't download that" : e.getMessage());
            }
        });
    }

    /** The types the document picker offers. */
    static final String[] DOC_TYPES = {
        "application/pdf",
        "application/epub+zip",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "text/plain",
        "text/html", "text/markdown", "text/x-markdown", "application/xhtml+xml",
        "application/octet-stream",
        "application/x-mobipocket-ebook", "application/vnd.amazon.ebook"
    };

    /**
     * Creates cache/docs if needed and returns it either way. The path checks in pdfPage and
     * extractFile accept only files under this folder.
     */
    static File docCache(Context c) {
        File dir = new File(c.getCacheDir(), "docs");
        dir.mkdirs();
        return dir;
    }

    /**
     * Pick a document. It's copied to the app cache once and read from
     * there.
     */
    @PluginMethod
    public void openDocument(PluginCall call) {
        // The picker shows all files but prefers the DOC_TYPES list, which includes octet-stream
        // for files without a known type.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, DOC_TYPES);
        startActivityForResult(call, i, "docPicked");
    }

    @ActivityCallback
    private void docPicked(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        // A cancel, or a result without data or URI, leaves uri null and rejects with "cancelled".
        Uri uri = result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null
                ? result.getData().getData() : null;
        if (uri == null) { call.reject("Nothing picked", "cancelled"); return; }
        // keepHeaders is read from the original call here and passed on to PDF extraction.
        boolean keepHeaders = call.getBoolean("keepHeaders", false);
        io.execute(() -> {
            try {
                // The display name from the content resolver gives the extension and the name
                // returned to the page.
                String name = Voices
                        .displayName(ctx().getContentResolver(), uri);
                File cached = new File(docCache(ctx()),
                        "in-" + System.currentTimeMillis() + ext(name));
                // The picked document is copied into the cache with a 200 MiB limit, and
                // extraction reads the copy.
                Voices
                        .copy(ctx().getContentResolver(), uri, cached, 200 * 1024 * 1024L);
                resolveDoc(call, cached, name, keepHeaders);
            } catch (Docs.DocException e) {
                call.reject(e.getMessage(), e.kind);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Couldn't open that file" : e.getMessage(), "broken");
            }
        });
    }

    /** Render one page of a cached PDF. */
    @PluginMethod
    public void pdfPage(PluginCall call) {
        String path = call.getString("path", "");
        int page = call.getInt("page", 0), width = call.getInt("width", 0);
        io.execute(() -> {
            try {
                // The path is made canonical before the check. For example, "docs/../x" resolves
                // outside the cache folder and rejects with "gone", as does a missing file.
                File file = new File(path).getCanonicalFile();
                if (!file.getPath().startsWith(docCache(ctx()).getCanonicalPath() + File.separator)
                        || !file.isFile())
                    { call.reject("That file is gone. Open it again.", "gone"); return; }
                call.resolve(new JSObject(
                        PdfPage.page(ctx(), file, page, width).toString()));
            } catch (Throwable e) {
                // Throwable is caught, so rendering errors of any kind come back as a "broken"
                // rejection.
                call.reject(e.getMessage() == null ? "Couldn't show that page" : e.getMessage(),
                        "broken");
            }
        });
    }

    /** Read a document that is already in the cache again. */
    @PluginMethod
    public void extractFile(PluginCall call) {
        String path = call.getString("path", "");
        String name = call.getString("name", "");
        boolean keepHeaders = call.getBoolean("keepHeaders", false);
        io.execute(() -> {
            try {
                // The same canonical-path check as pdfPage: only an existing file under the docs
                // cache is read again.
                File file = new File(path).getCanonicalFile();
                if (!file.getPath().startsWith(docCache(ctx()).getCanonicalPath() + File.separator)
                        || !file.isFile())
                    { call.reject("That file is gone. Open it again.", "gone"); return; }
                resolveDoc(call, file, name, keepHeaders);
            } catch (Docs.DocException e) {
                call.reject(e.getMessage(), e.kind);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Couldn't open that file" : e.getMessage(), "broken");
            }
        });
    }

    /** Shared by openDocument, extractFile and downloadDocument. */
    private void resolveDoc(PluginCall call, File cached, String name, boolean keepHeaders) throws Exception {
        // Docs.detect picks the reader. PDFs go to PdfText, which honours keepHeaders; every other
        // type goes to Docs.open, which does not take it.
        boolean isPdf = Docs.detect(cached, name) == Docs.Type.PDF;
        org.json.JSONObject o = isPdf
                ? PdfText.open(ctx(), cached, name, keepHeaders)
                : Docs.open(cached, name);
        // The overlay's audio is copied out of the book; if that fails the overlay is dropped.
        if (o.has("overlay")) {
            // A failure while copying overlay audio removes the overlay, and the document still
            // opens without it.
            try { saveOverlayAudio(cached, o); } catch (Exception ignored) { o.remove("overlay"); }
        }
        // Expose only extracted JSON plus the retained app-cache source path.
        o.put("file", cached.getPath());
        // A null name goes back as "".
        o.put("name", name == null ? "" : name);
        call.resolve(new JSObject(o.toString()));
    }

    /** Pull the overlay's recordings out of the book into the app's storage, swapping the
        in-archive names for local paths. The ZIP is opened once for all of them. */
    private void saveOverlayAudio(File archive, org.json.JSONObject o) throws Exception {
        // Replaces the overlay's in-archive audio names with absolute local paths, in the same
        // order, and marks the overlay local. Any failure throws, which makes resolveDoc drop the
        // overlay.
        org.json.JSONObject ov = o.getJSONObject("overlay");
        org.json.JSONArray audio = ov.getJSONArray("audio");
        org.json.JSONArray paths = new org.json.JSONArray();
        // One folder per book, keyed by its name and size, kept in files rather than the cache.
        String key = Integer.toHexString((archive.getName() + "|" + archive.length()).hashCode())
                + Long.toHexString(archive.length());
        // The folder key is the hex hash of the name, "|" and the size, followed by the size in
        // hex. For example, a 4096-byte "in-1.epub" gives the hash of "in-1.epub|4096" followed by
        // "1000".
        File dir = new File(ctx().getFilesDir(), "overlay/" + key);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("no room");
        // A 600 MiB budget shared by every entry written in this call; entries that are reused do
        // not use any of it.
        long budget = 600L * 1024 * 1024;
        try (java.util.zip.ZipFile zp = new java.util.zip.ZipFile(archive)) {
            for (int i = 0; i < audio.length(); i++) {
                String name = audio.getString(i);
                java.util.zip.ZipEntry e = zp.getEntry(name);
                // An audio name missing from the archive fails the whole overlay.
                if (e == null) throw new java.io.IOException("missing audio");
                // Each file is named by its list index plus its extension, for example "2.mp3" for
                // the third entry "audio/c1.MP3".
                File f = new File(dir, i + ext(name));
                // Already written by an earlier import: reuse it rather than read
                // and write it again. getSize() is the uncompressed length this entry should have.
                if (!f.isFile() || f.length() != e.getSize()) {
                    // Rewritten when the file is missing or its length differs from the entry's
                    // uncompressed size.
                    try (java.io.InputStream in = zp.getInputStream(e);
                            java.io.OutputStream out = new java.io.FileOutputStream(f)) {
                        byte[] b = new byte[65536];
                        for (int r; (r = in.read(b)) > 0;) {
                            out.write(b, 0, r);
                            budget -= r;
                            // Checked after each block, so the copy stops within one 64 KiB block
                            // of going past the budget.
                            if (budget < 0) throw new java.io.IOException("too big"); }
                    }
                }
                paths.put(f.getAbsolutePath());
            }
        }
        // The whole list is swapped in only after every entry has worked.
        ov.put("audio", paths);
        ov.put("local", true);
    }

    /**
     * Returns the lowercase last extension, but only when it is 1 to 8 letters or digits.
     * "Book.EPUB" gives ".epub", "x.tar.gz" gives ".gz", and "noext" or "a.b c" give "".
     */
    private static String ext(String name) {
        if (name == null) return "";
        int i = name.lastIndexOf('.');
        String e = i < 0 ? "" : name.substring(i).toLowerCase(java.util.Locale.ROOT);
        return e.matches("\\.[a-z0-9]{1,8}") ? e : "";
    }

    // --- my library ---------------------------------------------------------

    // Each saved story is one JSON file in the app's files folder.

    private File libFile(String id) {
        // Only 1 to 64 lowercase letters, digits and hyphens are allowed, so an id can't hold a
        // slash or dot; anything else gives null. The file is library/<id>.json under the app's
        // files folder.
        if (id == null || !id.matches("[a-z0-9-]{1,64}")) return null;
        File dir = new File(ctx().getFilesDir(), "library");
        dir.mkdirs();
        return new File(dir, id + ".json");
    }

    @PluginMethod
    public void saveDoc(PluginCall call) {
        // A bad id rejects before anything is queued, and a missing json argument saves an empty
        // file.
        File f = libFile(call.getString("id"));
        String json = call.getString("json", "");
        if (f == null) { call.reject("Bad id"); return; }
        io.execute(() -> {
            try {
                // Write to a temp file then rename, so a crash mid-save can't
                // leave half a book in the library.
                File tmp = new File(f.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                // A failed rename rejects, and the earlier saved version stays as it was.
                if (!tmp.renameTo(f)) throw new Exception("rename");
                call.resolve();
            } catch (Exception e) {
                call.reject("Couldn't save it on the phone");
            }
        });
    }

    @PluginMethod
    public void loadDoc(PluginCall call) {
        File f = libFile(call.getString("id"));
        // A bad id or a missing file rejects at once with code "missing".
        if (f == null || !f.isFile()) { call.reject("Not saved on this phone", "missing"); return; }
        io.execute(() -> {
            try (InputStream in = new FileInputStream(f)) {
                JSObject o = new JSObject();
                // Zips.readAll is given a 256 MiB limit for the saved file.
                o.put("json", new String(Zips.readAll(in, 256 * 1024 * 1024),
                        java.nio.charset.StandardCharsets.UTF_8));
                call.resolve(o);
            } catch (Exception e) {
                call.reject("Couldn't read it back", "broken");
            }
        });
    }

    @PluginMethod
    public void deleteDoc(PluginCall call) {
        // Resolves whether or not the id was valid or the file existed.
        File f = libFile(call.getString("id"));
        if (f != null) f.delete();
        call.resolve();
    }

    // --- queue next -----------------------------------------------------------

    /**
     * Hands the NEXT story to the service before this one ends. An empty
     * list clears the slot. */
    @PluginMethod
    public void queueNext(PluginCall call) {
        JSArray sentences = call.getArray("sentences", null);
        // A missing or empty list clears the queued document and resolves.
        if (sentences == null || sentences.length() == 0) {
            ReaderService.nextDoc = null; call.resolve(); return; }
        ReaderService.Doc doc = new ReaderService.Doc();
        doc.title = call.getString("title", "");
        doc.lang = call.getString("lang", "en");
        try {
            doc.paragraphOf = new int[sentences.length()];
            for (int i = 0; i < sentences.length(); i++) {
                JSONObject s = sentences.getJSONObject(i);
                doc.sentences.add(s.getString("text"));
                doc.paragraphOf[i] = s.optInt("p", 0);
            }
        } catch (Exception e) { call.reject("Bad text"); return; }
        benchDoc(doc, call, sentences);
        // Built the same way as in play, but stored as the next document; the service is neither
        // started nor told.
        ReaderService.nextDoc = doc;
        call.resolve();
    }

    // --- export ---------------------------------------------------------------

    /**
     * Kicks off the foreground worker and comes back at once. The actual work
     * runs in ExportService.
     */
    @PluginMethod
    public void export(PluginCall call) {
        org.json.JSONArray chapters = call.getArray("chapters", null);
        if (chapters == null || chapters.length() == 0) { call.reject("Nothing to save"); return; }
        try {
            // The job id is "e" plus the current time. The chapters are copied through their JSON
            // text, so the job holds its own copy.
            org.json.JSONObject job = new org.json.JSONObject()
                    .put("id", "e" + System.currentTimeMillis())
                    .put("title", call.getString("title", "Reader"))
                    .put("lang", call.getString("lang", "en"))
                    .put("engine", call.getString("engine", ""))
                    .put("voice", call.getString("voice", ""))
                    .put("rate", call.getFloat("rate", 1f))
                    .put("pitch", call.getFloat("pitch", 1f))
                    .put("pauseMs", call.getInt("pauseMs", 250))
                    .put("chapters", new org.json.JSONArray(chapters.toString()));
            // One at a time.
            if (ExportService.pendingJob(ctx()) != null) {
                // A stored job, still running or left unfinished, blocks a new one until it ends
                // or is cancelled.
                call.reject("Another item is still being saved. Wait for it or cancel it.");
                return;
            }
            // The job is written before the service is started, so it is in place when the service
            // handles export.start.
            ExportService.writeJob(ctx(), job);
            askNotifications();
            Intent i = new Intent(ctx(), ExportService.class).setAction("export.start");
            ctx().startForegroundService(i);
            call.resolve();
        } catch (Exception e) { call.reject("Couldn't start saving: " + e.getMessage()); }
    }

    @PluginMethod
    public void exportStatus(PluginCall call) {
        // running means only that a job is stored, which includes a job left unfinished that
        // hasn't been resumed.
        org.json.JSONObject job = ExportService.pendingJob(ctx());
        JSObject o = new JSObject();
        o.put("running", job != null);
        if (job != null) o.put("title", job.optString("title"));
        call.resolve(o);
    }

    /** Restarts the worker for a job that was left unfinished. */
    @PluginMethod
    public void exportResume(PluginCall call) {
        // With no stored job this resolves without starting anything.
        if (ExportService.pendingJob(ctx()) == null) { call.resolve(); return; }
        Intent i = new Intent(ctx(), ExportService.class).setAction("export.start");
        try { ctx().startForegroundService(i); call.resolve(); }
        catch (Exception e) { call.reject("Couldn't carry on saving: " + e.getMessage()); }
    }

    @PluginMethod
    public void exportCancel(PluginCall call) {
        // Cancelling is sent as an intent action rather than a call, and the call resolves without
        // waiting.
        ctx().startService(new Intent(ctx(), ExportService.class).setAction("export.cancel"));
        call.resolve();
    }

    // --- my own voice ---------------------------------------------------------

    /**
     * Adds a voice from the phone's own files. The system picker is used so that
     * nothing needs a storage permission. Several files can be picked at once.
     */
    @PluginMethod
    public void importVoice(PluginCall call) {
        // EXTRA_ALLOW_MULTIPLE lets one pick return several files, such as a model and its config,
        // to import together.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(call, i, "voicePicked");
    }

    @ActivityCallback
    private void voicePicked(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        java.util.List<Uri> uris = new java.util.ArrayList<>();
        if (result.getResultCode() == android.app.Activity.RESULT_OK && data != null) {
            // Several picked files come as ClipData and a single file as the intent's data; both
            // end up in one list.
            ClipData cd = data.getClipData();
            if (cd != null) {
                for (int i = 0; i < cd.getItemCount(); i++) uris.add(cd.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        // A cancel, or a pick with no URIs, rejects with "cancelled".
        if (uris.isEmpty()) { call.reject("Nothing picked", "cancelled"); return; }
        io.execute(() -> {
            try {
                // Each progress message from the import is sent to the page as a voiceImport event
                // while the work runs.
                org.json.JSONObject v = Voices
                        .importFrom(ctx(), uris, m -> {
                    JSObject ev = new JSObject();
                    ev.put("message", m);
                    notifyListeners("voiceImport", ev);
                });
                JSObject r = new JSObject(v.toString());
                // The licence text is removed from the answer.
                r.remove("licence");
                call.resolve(r);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "That voice couldn't be imported" : e.getMessage(),
                        "bad");
            }
        });
    }

    // --- save as EPUB ---------------------------------------------------------

    /** Let the user choose where the EPUB goes; the entries come with the call. */
    @PluginMethod
    public void saveEpub(PluginCall call) {
        String name = call.getString("name", "Story.epub");
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/epub+zip")
                .putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(call, i, "epubPicked");
    }

    @ActivityCallback
    private void epubPicked(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != android.app.Activity.RESULT_OK || data == null
                || data.getData() == null)
            { call.reject("Not saved", "cancelled"); return; }
        Uri uri = data.getData();
        JSArray entries = call.getArray("entries");
        io.execute(() -> {
            // "wt" truncates the chosen file, so nothing from an older, longer file is left after
            // the new book.
            try (OutputStream out = ctx().getContentResolver().openOutputStream(uri, "wt");
                    ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(out, 65536))) {
                if (out == null) throw new Exception("open");
                long total = 0;
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    // Entries with an absolute path, "..", or a backslash are skipped silently,
                    // without failing the save.
                    String path = entry.getString("path");
                    // Skip anything that could land outside the archive's root.
                    if (path.startsWith("/") || path.contains("..") || path.contains("\\")) continue;
                    // An entry carries either base64 bytes in "b64" or text in "text", which is
                    // encoded as UTF-8.
                    byte[] bytes = entry.has("b64")
                            ? Base64.decode(entry.getString("b64"), Base64.DEFAULT)
                            : entry.getString("text").getBytes(StandardCharsets.UTF_8);
                    // A first entry named "mimetype" is stored uncompressed with its size and CRC
                    // set in advance, as EPUB containers expect; every other entry is deflated.
                    ZipEntry ze = new ZipEntry(path);
                    // A leading mimetype entry is stored uncompressed.
                    if (i == 0 && "mimetype".equals(path)) {
                        CRC32 crc = new CRC32();
                        crc.update(bytes);
                        ze.setMethod(ZipEntry.STORED);
                        ze.setSize(bytes.length);
                        ze.setCompressedSize(bytes.length);
                        ze.setCrc(crc.getValue());
                    } else {
                        ze.setMethod(ZipEntry.DEFLATED);
                    }
                    zip.putNextEntry(ze);
                    zip.write(bytes);
                    zip.closeEntry();
                    // The total counts uncompressed bytes of written entries only; skipped entries
                    // add nothing.
                    total += bytes.length;
                }
                zip.finish();
                zip.flush();   // the whole book is written before the answer says so
                JSObject o = new JSObject();
                o.put("bytes", total);
                o.put("uri", uri.toString());
                call.resolve(o);
            } catch (Exception e) {
                call.reject("Couldn't save the book there", "failed");
            }
        });
    }

    // --- quick voice ----------------------------------------------------------

    /** Unpacks the bundled voice if needed, then reports the voice models' state. */
    @PluginMethod
    public void quickVoiceStatus(PluginCall call) {
        qv.execute(() -> {
            // Sends install progress as quickVoice events with message and percent before reading
            // the status.
            QuickVoice.installBundled(ctx(), (m, p) -> {
                JSObject ev = new JSObject();
                ev.put("message", m);
                ev.put("percent", p);
                notifyListeners("quickVoice", ev);
            });
            try {
                call.resolve(new JSObject(
                        QuickVoice.status(ctx()).toString()));
            } catch (Exception e) { call.reject("Couldn't check the voice models"); }
        });
    }

    /**
     * Pick an audio or video file and analyse it for a quick voice.
     */
    @PluginMethod
    public void quickVoicePick(PluginCall call) {
        // The picker is limited to audio, video and Ogg files.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                    "audio/*", "video/*", "application/ogg"});
        startActivityForResult(call, i, "quickVoicePicked");
    }

    @ActivityCallback
    private void quickVoicePicked(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != android.app.Activity.RESULT_OK || data == null
                || data.getData() == null)
            { call.reject("Nothing picked", "cancelled"); return; }
        Uri uri = data.getData();
        // Runs on qv, so an analysis waits behind any quick-voice install or import already
        // queued.
        qv.execute(() -> {
            try {
                org.json.JSONObject r = QuickVoice
                        .analyse(ctx(), uri, (m, p) -> {
                    JSObject ev = new JSObject();
                    ev.put("message", m);
                    ev.put("percent", p);
                    notifyListeners("quickVoice", ev);
                });
                call.resolve(new JSObject(r.toString()));
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "That audio couldn't be read" : e.getMessage(),
                        "bad");
            }
        });
    }

    /** Use the part of the picked recording between from and to. */
    @PluginMethod
    public void quickVoiceRange(PluginCall call) {
        String token = call.getString("token", "");
        Double startSeconds = call.getDouble("from"), endSeconds = call.getDouble("to");
        qv.execute(() -> {
            try {
                // A missing from or to is passed as 0.0 seconds.
                org.json.JSONObject r = QuickVoice
                        .pickRange(ctx(), token,
                        startSeconds == null ? 0.0 : startSeconds,
                        endSeconds == null ? 0.0 : endSeconds);
                call.resolve(new JSObject(r.toString()));
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "That part couldn't be used" : e.getMessage(), "bad");
            }
        });
    }

    /**
     * Import engine model files. Several files can be picked at once.
     */
    @PluginMethod
    public void quickVoiceImportEngine(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(call, i, "quickVoiceEnginePicked");
    }

    @ActivityCallback
    private void quickVoiceEnginePicked(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != android.app.Activity.RESULT_OK || data == null)
            { call.reject("Nothing picked", "cancelled"); return; }
        // Several files come as ClipData and a single one as the intent's data.
        java.util.List<Uri> uris = new java.util.ArrayList<>();
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); ++i)
                uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        if (uris.isEmpty()) { call.reject("Nothing picked", "cancelled"); return; }
        qv.execute(() -> {
            StringBuilder message = new StringBuilder();
            boolean any = false;
            // Each file is imported on its own, so one failure adds its message and the rest still
            // go ahead.
            for (Uri uri : uris) {
                try {
                    message.append(QuickVoice
                            .importEngine(ctx(), uri, (m, p) -> {
                        JSObject ev = new JSObject();
                        ev.put("message", m); ev.put("percent", p);
                        notifyListeners("quickVoice", ev);
                    })).append(' ');
                    any = true;
                } catch (Exception e) {
                    message.append(e.getMessage() == null ? "That file couldn't be imported." : e.getMessage())
                            .append(' ');
                }
            }
            try {
                JSObject o = new JSObject(QuickVoice
                        .status(ctx()).toString());
                o.put("message", message.toString().trim());
                // ok is true when at least one file was imported; messages from every file are
                // joined with spaces.
                o.put("ok", any);
                call.resolve(o);
            } catch (Exception e) {
                // If the status can't be read, the collected messages become the rejection.
                call.reject(message.toString().trim(), "bad");
            }
        });
    }

    @PluginMethod
    public void quickVoiceCreate(PluginCall call) {
        String pick = call.getString("token");
        // The engine defaults to "pocket", the name to "My voice", and the reference text to "".
        String engine = call.getString("engine", "pocket");
        String name = call.getString("name", "My voice");
        String refText = call.getString("refText", "");
        qv.execute(() -> {
            try {
                org.json.JSONObject v = QuickVoice.create(
                        ctx(), pick, engine, name, refText, (m, p) -> {
                    JSObject ev = new JSObject();
                    ev.put("message", m);
                    ev.put("percent", p);
                    notifyListeners("quickVoice", ev);
                });
                JSObject r = new JSObject(v.toString());
                r.remove("licence");
                call.resolve(r);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "The voice couldn't be made" : e.getMessage(),
                        "bad");
            }
        });
    }

    /** The user's own voices, without their licence text or PC codes. */
    @PluginMethod
    public void myVoices(PluginCall call) {
        // Entries that aren't objects are skipped, and so is one that can't be copied.
        org.json.JSONArray all = Voices.list(ctx());
        org.json.JSONArray out = new org.json.JSONArray();
        for (int i = 0; i < all.length(); i++) {
            org.json.JSONObject v = all.optJSONObject(i);
            if (v == null) continue;
            try {
                org.json.JSONObject o = new org.json.JSONObject(v.toString());
                // hasLicence tells the page a licence exists. The licence text and the code are
                // removed from the copy.
                o.put("hasLicence", !o.optString("licence").isEmpty());
                o.remove("licence");
                o.remove("code");
                out.put(o);
            } catch (Exception ignored) {}
        }
        JSObject r = new JSObject();
        r.put("voices", out);
        // The app's package name tells the page which entry in the engine list is this app.
        r.put("engine", ctx().getPackageName());

        try {
            // The system's default engine from the tts_default_synth setting, or "" when it is
            // unset; a failure leaves the key out.
            String current = android.provider.Settings.Secure.getString(
                    ctx().getContentResolver(), "tts_default_synth"); r.put("defaultEngine", current == null ? "" : current);
        } catch (Exception ignored) {}
        call.resolve(r);
    }

    /**
     * Connect to Reader for Windows on the user's own network and import its Studio voices.
     * Address and code arrive as parameters; the code is the 6 digits shown in Reader for Windows.
     * Voices already added from the same address are skipped.
     */
    @PluginMethod
    public void pcVoiceAdd(PluginCall call) {
        String address = call.getString("address", "");
        String code = call.getString("code", "").trim();
        io.execute(() -> {
            try {
                // The code must be exactly six digits after trimming. Anything else rejects before
                // the remote machine is contacted.
                if (!code.matches("\\d{6}"))
                    throw new java.io.IOException("The code is the 6 numbers shown in Reader for Windows");
                org.json.JSONArray remote = PcVoice.voices(address, code);
                if (remote.length() == 0)
                    throw new java.io.IOException("Reader for Windows has no Studio voices yet. Make one there first.");
                org.json.JSONArray have = Voices.list(ctx());
                int added = 0;
                for (int i = 0; i < remote.length(); i++) {
                    String v = remote.getJSONObject(i).optString("name");
                    // A remote voice is a duplicate when a stored PC voice has the same voice name
                    // and the same trimmed address.
                    boolean dupe = false; for (int j = 0; j < have.length(); j++) {
                        org.json.JSONObject mine = have.optJSONObject(j);
                        if (mine != null && PcVoice.is(mine) && v.equals(mine.optString("voice"))
                                && address.trim().equals(mine.optString("addr"))) dupe = true;
                    }
                    if (dupe) continue;
                    // The id is "pc-" plus the time in base 36 plus the list index. For example, a
                    // time of 1000 ms and index 2 give "pc-rs2".
                    Voices.add(ctx(), new org.json.JSONObject()
                            // Base-36 time plus the index keeps ids from one call apart.
                            .put("id", "pc-" + Long.toString(System.currentTimeMillis(), 36) + i)
                            .put("name", v + " (PC)").put("lang", "en-US").put("backend", "pc")
                            .put("addr", address.trim()).put("code", code).put("voice", v)
                            .put("speakers", 1).put("liveOk", true).put("quick", true));
                    added++;
                }
                // added counts new voices and found counts every voice on the remote machine,
                // duplicates included.
                JSObject o = new JSObject(); o.put("added", added);
                o.put("found", remote.length()); call.resolve(o);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Couldn't reach the PC" : e.getMessage());
            }
        });
    }

    @PluginMethod
    public void voiceDetails(PluginCall call) {
        // Returns the stored record as it is, unlike myVoices, which strips fields.
        org.json.JSONObject v = Voices.get(ctx(), call.getString("id", ""));
        if (v == null) { call.reject("That voice is gone"); return; }
        try { call.resolve(new JSObject(v.toString())); }
        catch (Exception e) { call.reject("Couldn't read the voice"); }
    }

    @PluginMethod
    public void updateVoice(PluginCall call) {
        try {
            // A missing name or lang is passed on as null.
            Voices.update(ctx(), call.getString("id", ""), call.getString("name"), call.getString("lang"));
            call.resolve();
        } catch (Exception e) { call.reject("Couldn't save the change"); }
    }

    @PluginMethod
    public void deleteVoice(PluginCall call) {
        String id = call.getString("id", "");
        // Deleting touches files, so it runs off the caller's thread.
        io.execute(() -> {
            try { Voices.delete(ctx(), id); call.resolve(); }
            catch (Exception e) { call.reject("Couldn't delete the voice"); }
        });
    }

    /**
     * The track that is speaking now. Each preview compares it with its own track to know whether
     * it is still current, and stopPreview clears it.
     */
    private volatile android.media.AudioTrack previewTrack;

    /**
     * Speak a short sample with a voice, streaming the audio to the track as
     * it is made. The track is held so stopPreview can end it.
     */
    @PluginMethod
    public void previewVoice(PluginCall call) {
        org.json.JSONObject v = Voices.get(ctx(), call.getString("id", ""));
        if (v == null) { call.reject("That voice is gone"); return; }
        final int speaker = call.getInt("speaker", 0);
        // Without text, the sample sentence for the voice's language is spoken.
        final String sample = call.getString("text", Voices.sample(v.optString("lang")));
        // Its own thread: a voice can take seconds to load and must never hold up the caller.
        new Thread(() -> {
            android.media.AudioTrack track = null;
            try {
                // Loading gives the voice's sample rate, which sets the track's format and buffer.
                int rate = VoiceEngine.load(Voices.dir(ctx()), v);
                // The buffer is the larger of the platform minimum and rate bytes. For example, at
                // 22050 Hz with a 2048-byte minimum it is 22050 bytes, half a second of 16-bit
                // mono.
                int min = android.media.AudioTrack.getMinBufferSize(rate,
                        android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
                // Opened once for the whole preview.
                track = new android.media.AudioTrack.Builder()
                        .setAudioAttributes(new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        .setAudioFormat(new android.media.AudioFormat.Builder()
                                .setSampleRate(rate).setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO).build())
                        .setBufferSizeInBytes(Math.max(min, rate))
                        .setTransferMode(android.media.AudioTrack.MODE_STREAM).build();
                // Storing this track makes any earlier preview's chunk callback return false, so
                // that preview stops making audio.
                previewTrack = track;
                track.play();
                final android.media.AudioTrack t = track;
                // Each chunk goes to the track; returning false stops synthesis once
                // this preview has been replaced or stopped.
                VoiceEngine.synth(Voices.dir(ctx()), v, sample, speaker, 1f,
                        samples -> {
                        byte[] pcm = VoiceEngine.pcm16(samples, 0, samples.length);
                        // Synthesis goes on only while the write didn't fail and this track is
                        // still current.
                        return t.write(pcm, 0, pcm.length) >= 0 && previewTrack == t;
                    });
                call.resolve();
            } catch (Throwable e) { // Throwable, so an engine error still reaches the caller.
                call.reject("The voice couldn't speak: " + e.getMessage());
            } finally {
                // The track is stopped and released on every path, including when synthesis threw.
                if (track != null) {
                    try { track.stop(); } catch (Exception ignored) {}
                    track.release();
                }
                // Cleared only while it is this preview's, so a newer preview keeps speaking.
                if (previewTrack == track) previewTrack = null;
            }
        }, "voice-preview").start();
    }

    /**
     * Stop a preview that is speaking.
     */
    @PluginMethod
    public void stopPreview(PluginCall call) {
        // Clearing the field makes the speaking preview's callback return false at its next chunk;
        // VoiceEngine.stop is also called.
        previewTrack = null;
        VoiceEngine.stop();
        call.resolve();
    }

    // --- settings and permission ----------------------------------------------

    /**
     * Open the system text-to-speech settings, or the main settings if that
     * screen can't be opened.
     */
    @PluginMethod
    public void openTtsSettings(PluginCall call) {
        // This action string opens the text-to-speech screen. NEW_TASK is needed to start an
        // activity from the application context.
        try {
            Intent i = new Intent("com.android.settings.TTS_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx().startActivity(i);
        } catch (Exception e) {
            ctx().startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    /**
     * Read-only: is this app exempt from battery optimisation right now?
     */
    @PluginMethod
    public void batteryStatus(PluginCall call) {
        JSObject o = new JSObject();
        boolean ok = false;
        try {
            PowerManager pm = (PowerManager) ctx().getSystemService(Context.POWER_SERVICE);
            // A missing power service, or any failure, reports unrestricted as false.
            ok = pm != null && pm.isIgnoringBatteryOptimizations(ctx().getPackageName());
        } catch (Exception ignored) {}
        o.put("unrestricted", ok);
        // The device maker goes with the answer, or "" when it is unknown.
        o.put("maker", android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER);
        call.resolve(o);
    }

    @Override protected void handleOnDestroy() {
        // Each static is cleared only while it still points at this instance, so a newer plugin
        // that has already loaded keeps its place.
        if (live == this) live = null;
        if (ReaderService.listener == this) ReaderService.listener = null;
        if (ExportService.listener == this) ExportService.listener = null;
        ctx().unregisterReceiver(benchReceiver);
        // shutdown refuses new work but lets tasks already queued finish.
        io.shutdown();
        anchorIo.shutdown();
        qv.shutdown();
    }

    /**
     * Sends the reader to the app's own details screen in the system settings,
     * or the main settings if that can't be opened.
     */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        // The package: URI opens this app's own details screen; any failure falls back to the main
        // settings.
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx().startActivity(i); }
        catch (Exception e) {
            ctx().startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }
}
