/*
 * Carries out commands that the bench sends as broadcasts and records each one in the bench trace.
 * onReceive logs the command's extras first. A snapshot is then requested from the page through
 * the plugin, with dumpCachedPage as the fallback when the page stays silent; every other command
 * runs on a thread of its own and goes to one handler. The control handlers post their work onto
 * the reader service's thread. The file handlers look up a name in the app's external "bench"
 * folder, refuse any name that resolves outside it, and report through the plugin's shared-file
 * event or BenchTrace.
 */
package net.fenmeno.reader;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;

/* Receiver for the bench's commands, with the work each command does. */
class BenchReceiver extends android.content.BroadcastReceiver {
    /**
     * The plugin whose service, context, cached page state and pending snapshot requests every
     * handler here uses.
     */
    final ReaderPlugin plugin;
    BenchReceiver(final ReaderPlugin owner) { super(); plugin = owner; }

    // The page didn't answer a snapshot in time: dump the cached page state instead.
    private void dumpCachedPage(String request) {
        // Removing the request id first means a page answer that arrives after this finds no
        // pending entry and is not written a second time.
        plugin.benchDumps.remove(request);
        plugin.dumpBench(plugin.benchPage, "page did not respond; cached page state", request);
    }

    /**
     * Runs on a bench thread because plugin.service() may start the service and wait up to two
     * seconds for it; it returns quietly when the service still isn't up. The command's work
     * itself is posted to the service's thread.
     */
    private void handleControl(String action, Intent intent) {
        ReaderService svc = plugin.service();
        if (svc == null) return;
        svc.post(() -> {
            if (action.equals("noisy")) { svc.benchNoisy(); }
            else if (action.equals("sleep")) { svc.sleep(intent.getIntExtra("minutes", 0), false); }
            else {
                // The "change" extra may arrive either as a number or as one of four focus names;
                // any other type ends up as 0.
                Object raw = intent.getExtras() == null ? null : intent.getExtras().get("change");
                int value = raw instanceof Number ? ((Number) raw).intValue() : 0;
                // A string is mapped to the platform's AUDIOFOCUS constant, for example "LOSS" to
                // AUDIOFOCUS_LOSS; an unknown name leaves the posted task without doing anything.
                if (raw instanceof String) {
                    switch ((String) raw) {
                        case "LOSS_TRANSIENT": value = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT; break;
                        case "GAIN": value = AudioManager.AUDIOFOCUS_GAIN; break;
                        case "LOSS": value = AudioManager.AUDIOFOCUS_LOSS; break;
                        case "LOSS_TRANSIENT_CAN_DUCK":
                            value = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK; break;
                        default: return;
                    }
                }
                switch (value) { // Only real focus changes are passed on.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN: svc.benchFocus(value); break; default:
                }
            }
        });
    }

    /**
     * Copies a bench file into the document cache and announces it as a shared file. An empty path
     * and name together mean the file was missing, outside the bench folder, or failed to copy.
     */
    private void sharePath(String name) {
        java.io.File src = null;
        try {
            java.io.File dir = plugin.ctx().getExternalFilesDir("bench");
            // A name such as "../x" is built here but refused below, because its canonical path
            // does not start with the bench folder's canonical path plus a separator.
            src = name == null ? null : new java.io.File(dir, name);
            if (src == null || !src.isFile()
                    || !src.getCanonicalPath().startsWith(dir.getCanonicalPath() + java.io.File.separator)) {
                ReaderPlugin.sharedFile("", ""); return; }
            // The copy is named "in-" plus the current time plus the name's last extension, cut
            // down to dots, letters and digits. For example, "story.ep ub" becomes ".epub".
            java.io.File out = new java.io.File(ReaderPlugin.docCache(plugin.ctx()),
                    "in-" + System.currentTimeMillis()
                    + (name.contains(".") ? name.substring(name.lastIndexOf('.'))
                        .replaceAll("[^.A-Za-z0-9]", "") : ""));
            try (java.io.FileInputStream in = new java.io.FileInputStream(src);
                    java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
                byte[] b = new byte[65536];
                // Copies in 64 KiB blocks until read returns 0 or -1.
                for (int n; (n = in.read(b)) > 0;) os.write(b, 0, n);
            }
            ReaderPlugin.sharedFile(out.getPath(), name);
        } catch (Exception e) { ReaderPlugin.sharedFile("", ""); }
    }

    // Writes the quick-voice A/B result to the bench trace.
    private void runAbTest(String sample, String spec, String text) {
        BenchTrace.write("qvab", QuickVoiceAB
                .run(plugin.ctx(), sample, spec, text));
    }

    // Imports a voice from the bench folder and writes the outcome plus the voice store's counts.
    private void logVoiceImport(String name) {
        // The result records the name, whether the import worked, and either the new voice id or
        // the error message.
        JSONObject result = new JSONObject();
        try {
            File dir = plugin.ctx().getExternalFilesDir("bench");
            File src = name == null ? null : new File(dir, name);
            if (src == null || !src.isFile()
                    || !src.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                throw new IOException("no such bench file");
            JSONObject voice = Voices.importFrom(plugin.ctx(),
                    Collections.singletonList(Uri.fromFile(src)), m -> {});
            result.put("name", name).put("ok", true).put("id", voice.optString("id"));
        } catch (Throwable e) {
            try {
                result.put("name", name).put("ok", false).put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {}
        }
        // The store counts are added whether or not the import worked. A missing _quarantine or
        // _staging folder lists as null and counts as 0.
        try {
            result.put("count", Voices.list(plugin.ctx()).length());
            String[] quarantined = new File(Voices.dir(plugin.ctx()), "_quarantine").list();
            result.put("quarantine", quarantined == null ? 0 : quarantined.length);
            String[] staged = new File(Voices.dir(plugin.ctx()), "_staging").list();
            result.put("staging", staged == null ? 0 : staged.length);
        } catch (Exception ignored) {}
        BenchTrace.write("voice", result);
    }

    // One command per broadcast, named by the "cmd" extra and traced with its extras as received.
    // snapshot only posts; the others can block, so each runs on a thread of its own (not
    // goAsync, whose time limit a long qvab run would pass).
    @Override public void onReceive(Context ctx, Intent intent) {
        // A missing "cmd" extra becomes the string "null", which matches no case, so its thread
        // ends without doing anything.
        String cmd = String.valueOf(intent.getStringExtra("cmd"));
        android.os.Bundle extras =
                intent.getExtras() == null ? new android.os.Bundle() : intent.getExtras();
        JSONObject line = new JSONObject();
        // Each extra is wrapped as JSON; an extra that can't be put is left out of the trace line
        // rather than stopping the command.
        for (String k : extras.keySet())
            try { line.put(k, JSONObject.wrap(extras.get(k))); } catch (Exception ignored) {}
        BenchTrace.write("cmd", line);
        // Runs on the calling thread because benchAsk only posts a timeout and sends an event to
        // the page.
        if (cmd.equals("snapshot")) { plugin.benchAsk(this::dumpCachedPage); return; }
        new Thread(() -> {
            switch (cmd) {
            case "noisy": case "sleep": case "focus": handleControl(cmd, intent); break;
            case "share": sharePath(intent.getStringExtra("name")); break;
            // The "name", "engine" and "clone" extras become the sample, spec and text arguments
            // of the A/B run.
            case "qvab": runAbTest(intent.getStringExtra("name"), intent.getStringExtra("engine"),
                    intent.getStringExtra("clone")); break;
            case "voice": logVoiceImport(intent.getStringExtra("name")); break;
            default:
            }
        }, "bench-" + cmd).start();
    }
}
