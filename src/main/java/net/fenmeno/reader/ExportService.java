package net.fenmeno.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground worker that saves the stored export job as one WAV per chapter, resumable after a restart. */
public class ExportService extends Service {
    interface Listener { void onExport(Bundle b); }
    // Events (Bundles of plain strings and numbers, which the plugin copies as they are into
    // "export" events): state "progress" | "done" | "error" | "cancelled"; id and title of the
    // job; chapter (1-based, the one being made) and chapters (the count); percent (0-100 of the
    // whole job); on "done" folder (where the WAVs are) and files (their paths, one a line); on
    // "error" message.
    static volatile Listener listener;
    /** The last event, as JSON, for the bench. */
    static volatile JSONObject benchProgress;

    private static final String CHANNEL = "export";
    private static final int NOTE = 2;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BlockingQueue<String> finished = new LinkedBlockingQueue<>();
    private Thread worker;
    private volatile boolean cancelled;
    private TextToSpeech tts;
    private int seq;

    /** The stored job (with its progress: done = chapters finished, files = their paths). */
    static File jobFile(Context c) { return new File(c.getFilesDir(), "export-job.json"); }

    static JSONObject pendingJob(Context c) {
        File f = jobFile(c);
        if (!f.exists()) return null;
        try { return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)); }
        catch (Exception e) { return null; }
    }

    static void writeJob(Context c, JSONObject job) throws Exception {
        // Written aside and renamed, so a kill or an interrupt mid-write keeps the last whole job.
        File f = jobFile(c), tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), job.toString().getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(f)) throw new IOException("Couldn't store the job");
    }

    /** Music/<title> in the app's external files, which the person can reach over USB or a file manager. */
    static File folder(Context c, JSONObject job) {
        return new File(c.getExternalFilesDir(Environment.DIRECTORY_MUSIC), clean(job.optString("title"), "Reader"));
    }

    /** "01 Title.wav": numbered, so the chapters sort in order. */
    static File chapterFile(Context c, JSONObject job, int i) {
        JSONObject ch = job.optJSONArray("chapters").optJSONObject(i);
        String t = clean(ch == null ? "" : ch.optString("title"), "");
        return new File(folder(c, job), String.format(Locale.ROOT, "%02d", i + 1) + (t.isEmpty() ? "" : " " + t) + ".wav");
    }

    /** A file name from a title: no path or reserved characters, no leading dots, not too long. */
    static String clean(String s, String fallback) {
        s = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("^[.\\s]+", "").trim();
        if (s.length() > 80) s = s.substring(0, 80).trim();
        return s.isEmpty() ? fallback : s;
    }

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Saving audio", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals("export.cancel")) {
            cancelled = true;
            if (worker != null) {
                // The worker drops the job and reports once it has stopped writing.
                worker.interrupt();
                if (tts != null) tts.stop();
            } else {
                dropJob();
                finish();
            }
        } else if (action.equals("export.start")) {
            // Every startForegroundService wants its startForeground, even with the work under way.
            startForeground(NOTE, note("Saving audio", "", 0));
            if (worker != null) return START_NOT_STICKY;
            JSONObject job = pendingJob(this);
            if (job == null) { finish(); return START_NOT_STICKY; }
            cancelled = false;
            CountDownLatch init = new CountDownLatch(1);
            int[] status = {TextToSpeech.ERROR};
            String engine = job.optString("engine");
            tts = new TextToSpeech(this, s -> { status[0] = s; init.countDown(); },
                    engine.isEmpty() ? null : engine);
            worker = new Thread(() -> work(job, init, status), "export");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // The job stays stored, so exportResume can carry on with it.
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void work(JSONObject job, CountDownLatch init, int[] status) {
        File part = null;
        try {
            if (!init.await(30, TimeUnit.SECONDS) || status[0] != TextToSpeech.SUCCESS)
                throw new IOException("The voice didn't start");
            setUp(job);
            JSONArray chapters = job.getJSONArray("chapters");
            JSONArray files = job.optJSONArray("files");
            if (files == null) files = new JSONArray();
            int n = chapters.length();
            for (int c = job.optInt("done", 0); c < n; c++) {
                part = chapterFile(this, job, c);
                render(job, chapters.getJSONObject(c), c, n, part);
                files.put(part.getPath());
                part = null;
                // Progress is kept in the stored job, so a resumed job starts at the next chapter.
                writeJob(this, job.put("done", c + 1).put("files", files));
            }
            if (cancelled) throw new InterruptedException();
            jobFile(this).delete();
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < files.length(); i++) list.append(i > 0 ? "\n" : "").append(files.getString(i));
            Bundle b = event(job, "done", n, n, 100);
            b.putString("folder", folder(this, job).getPath());
            b.putString("files", list.toString());
            report(b);
        } catch (Exception e) {
            if (part != null) part.delete();
            if (cancelled) dropJob();
            else {
                // The job stays stored for exportResume; only the unfinished chapter is dropped.
                Bundle b = event(job, "error", job.optInt("done") + 1, job.optJSONArray("chapters").length(), -1);
                b.putString("message", e.getMessage() == null ? e.toString() : e.getMessage());
                report(b);
            }
        } finally {
            tts.shutdown();
            new File(getCacheDir(), "export-sentence.wav").delete();
            main.post(() -> { worker = null; finish(); });
        }
    }

    /** Removes the stored job and its unfinished chapter file, and says so. */
    private void dropJob() {
        JSONObject job = pendingJob(this);
        if (job != null) {
            chapterFile(this, job, job.optInt("done")).delete();
            jobFile(this).delete();
        }
        report(event(job == null ? new JSONObject() : job, "cancelled", -1, -1, -1));
    }

    private void finish() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void setUp(JSONObject job) {
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { finished.offer(id); }
            @Override public void onError(String id) { finished.offer("!" + id); }
        });
        tts.setLanguage(Locale.forLanguageTag(job.optString("lang", "en")));
        String voice = job.optString("voice");
        Set<Voice> voices = tts.getVoices();
        if (!voice.isEmpty() && voices != null) {
            for (Voice v : voices) if (v.getName().equals(voice)) tts.setVoice(v);
        }
        tts.setSpeechRate((float) job.optDouble("rate", 1));
        tts.setPitch((float) job.optDouble("pitch", 1));
    }

    /** One chapter {title, sentences: [{text, p}]} into one WAV, pauseMs of silence between sentences. */
    private void render(JSONObject job, JSONObject chapter, int c, int n, File out) throws Exception {
        JSONArray ss = chapter.getJSONArray("sentences");
        int pauseMs = job.optInt("pauseMs", 250);
        File tmp = new File(getCacheDir(), "export-sentence.wav");
        out.getParentFile().mkdirs();
        int[] fmt = null;   // {format tag, channels, rate, bits} of the first sentence
        long data = 0;
        int shown = -1;
        try (RandomAccessFile w = new RandomAccessFile(out, "rw")) {
            w.setLength(0);
            // The header goes in last, when the size is known.
            w.write(new byte[44]);
            for (int i = 0; i < ss.length(); i++) {
                if (cancelled) throw new InterruptedException();
                int percent = (int) ((c + (double) i / ss.length()) * 100 / n);
                if (percent != shown) { shown = percent; progress(job, c, n, percent); }
                String text = ss.getJSONObject(i).optString("text").trim();
                if (text.isEmpty()) continue;
                synth(text, tmp);
                byte[] b = Files.readAllBytes(tmp.toPath());
                int[] f = new int[4];
                int[] at = audio(b, f);
                if (fmt == null) fmt = f;
                else if (pauseMs > 0) {
                    int frame = fmt[1] * fmt[3] / 8;
                    byte[] gap = new byte[(int) ((long) fmt[2] * pauseMs / 1000) * frame];
                    // 8-bit PCM is unsigned, so its silence is 128.
                    if (fmt[3] == 8) Arrays.fill(gap, (byte) 0x80);
                    w.write(gap);
                    data += gap.length;
                }
                w.write(b, at[0], at[1]);
                data += at[1];
            }
            if (fmt == null) fmt = new int[] {1, 1, 22050, 16};
            w.seek(0);
            w.write(header(fmt, data));
        }
    }

    /** Asks the engine for one sentence in a WAV file and waits until it is written. */
    private void synth(String text, File tmp) throws Exception {
        String id = "x" + (++seq);
        tmp.delete();
        if (tts.synthesizeToFile(text, new Bundle(), tmp, id) != TextToSpeech.SUCCESS)
            throw new IOException("The voice couldn't take a sentence");
        while (true) {
            String r = finished.poll(2, TimeUnit.MINUTES);
            if (r == null) throw new IOException("The voice stopped answering");
            if (r.equals(id)) return;
            if (r.equals("!" + id)) throw new IOException("The voice couldn't read a sentence");
        }
    }

    /** Finds a WAV's audio: fills fmt {format tag, channels, rate, bits}, returns {start, length}. */
    static int[] audio(byte[] b, int[] fmt) throws IOException {
        if (b.length < 12 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(b, 8, 4, StandardCharsets.US_ASCII).equals("WAVE"))
            throw new IOException("The voice gave no audio");
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        long p = 12;
        while (p + 8 <= b.length) {
            int at = (int) p;
            String id = new String(b, at, 4, StandardCharsets.US_ASCII);
            long size = bb.getInt(at + 4) & 0xffffffffL;
            if (id.equals("fmt ") && at + 24 <= b.length) {
                fmt[0] = bb.getShort(at + 8);
                fmt[1] = bb.getShort(at + 10);
                fmt[2] = bb.getInt(at + 12);
                fmt[3] = bb.getShort(at + 22);
            } else if (id.equals("data")) {
                return new int[] {at + 8, (int) Math.min(size, b.length - at - 8)};
            }
            // Chunks are padded to an even length.
            p += 8 + size + (size & 1);
        }
        throw new IOException("The voice gave no audio");
    }

    /** The 44-byte header of a WAV holding data bytes in the given format. */
    static byte[] header(int[] fmt, long data) {
        int frame = fmt[1] * fmt[3] / 8;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + data))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) fmt[0]).putShort((short) fmt[1]).putInt(fmt[2])
                .putInt(fmt[2] * frame).putShort((short) frame).putShort((short) fmt[3])
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) data);
        return h.array();
    }

    private void progress(JSONObject job, int c, int n, int percent) {
        report(event(job, "progress", c + 1, n, percent));
        getSystemService(NotificationManager.class).notify(NOTE,
                note("Saving " + job.optString("title"), "Chapter " + (c + 1) + " of " + n, percent));
    }

    private static Bundle event(JSONObject job, String state, int chapter, int chapters, int percent) {
        Bundle b = new Bundle();
        b.putString("state", state);
        b.putString("id", job.optString("id"));
        b.putString("title", job.optString("title"));
        // A negative number is left out.
        if (chapter >= 0) b.putInt("chapter", chapter);
        if (chapters >= 0) b.putInt("chapters", chapters);
        if (percent >= 0) b.putInt("percent", percent);
        return b;
    }

    /** Keeps the event for the bench and hands it to the listener on the main thread. */
    private void report(Bundle b) {
        JSONObject o = new JSONObject();
        try { for (String k : b.keySet()) o.put(k, b.get(k)); } catch (Exception ignored) {}
        benchProgress = o;
        main.post(() -> {
            Listener l = listener;
            if (l != null) l.onExport(b);
        });
    }

    private Notification note(String title, String text, int percent) {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title).setContentText(text)
                .setProgress(100, percent, false).setOngoing(true).build();
    }
}
