package net.fenmeno.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** The user's own voices: one folder per voice id under files/voices, each holding voice.json. */
final class Voices {
    static final String META = "voice.json";
    // Caps for a picked voice model: each copied file, and what its archive may unpack to.
    private static final long MAX_FILE = 1L << 30;
    private static final int MAX_ENTRIES = 20000;
    private static final long MAX_UNPACKED = 2L << 30;

    private Voices() {}

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "voices");
        d.mkdirs();
        return d;
    }

    // An id names one folder right under dir(): no separators, and never a "_" work folder.
    private static File folder(Context c, String id) {
        return id != null && id.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,120}") ? new File(dir(c), id) : null;
    }

    /** Every voice's meta, oldest first. Folders without a readable meta are skipped. */
    static JSONArray list(Context c) {
        List<JSONObject> all = new ArrayList<>();
        File[] kids = dir(c).listFiles();
        if (kids != null) for (File k : kids) {
            if (k.getName().startsWith("_") || !k.isDirectory()) continue;
            JSONObject v = read(new File(k, META));
            if (v != null) all.add(v);
        }
        all.sort((a, b) -> a.optLong("created") != b.optLong("created")
                ? Long.compare(a.optLong("created"), b.optLong("created"))
                : a.optString("id").compareTo(b.optString("id")));
        return new JSONArray(all);
    }

    static JSONObject get(Context c, String id) {
        File d = folder(c, id);
        return d == null ? null : read(new File(d, META));
    }

    /** Register a voice: its folder (made if missing; a PC voice has no other files) and meta. */
    static synchronized void add(Context c, JSONObject voice) throws Exception {
        File d = folder(c, voice.optString("id"));
        if (d == null) throw new IOException("Bad voice id");
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException("Couldn't make the voice folder");
        if (!voice.has("created")) voice.put("created", System.currentTimeMillis());
        write(d, voice);
    }

    /** Rename a voice or change its language; a null leaves that one as it is. */
    static synchronized void update(Context c, String id, String name, String lang) throws Exception {
        JSONObject v = get(c, id);
        if (v == null) throw new IOException("That voice is gone");
        if (name != null && !name.trim().isEmpty())
            v.put("name", name.trim().substring(0, Math.min(60, name.trim().length())));
        if (lang != null && !lang.trim().isEmpty()) v.put("lang", lang.trim());
        write(folder(c, id), v);
    }

    /** Remove a voice and its files, unloading it first. */
    static synchronized void delete(Context c, String id) throws Exception {
        File d = folder(c, id);
        if (d == null || !d.isDirectory()) throw new IOException("That voice is gone");
        QuickVoice.forget(id);
        VoiceEngine.free();
        Zips.deleteTree(d);
        if (d.exists()) throw new IOException("Couldn't delete the voice");
    }

    private static JSONObject read(File f) {
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            return new JSONObject(new String(Zips.readAll(in, 1 << 20), StandardCharsets.UTF_8));
        } catch (Exception e) { return null; }
    }

    // Written beside and renamed over, so a reader never sees half a meta.
    private static void write(File d, JSONObject v) throws IOException {
        File tmp = new File(d, META + ".tmp");
        try (OutputStream o = new FileOutputStream(tmp)) {
            o.write(v.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new File(d, META))) throw new IOException("Couldn't save the voice");
    }

    // ---- import --------------------------------------------------------------

    /**
     * Import a voice model picked on the phone: one archive (.zip, .tar.bz2) or the loose files
     * (model .onnx with tokens.txt, or a Piper .onnx with its .onnx.json). The files are staged,
     * checked, moved to a new voice folder, speed-checked and registered. A failed import moves
     * what it had into _quarantine and leaves nothing in _staging.
     */
    static JSONObject importFrom(Context c, List<Uri> uris, Consumer<String> say) throws Exception {
        File root = dir(c);
        String token = "v" + System.currentTimeMillis();
        File staging = new File(root, "_staging/" + token);
        String id = "imp-" + Long.toString(System.currentTimeMillis(), 36);
        File target = new File(root, id);
        boolean moved = false;
        if (!staging.mkdirs()) throw new IOException("Couldn't make a work folder");
        try {
            ContentResolver cr = c.getContentResolver();
            for (Uri u : uris) {
                String name = displayName(cr, u);
                name = name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
                if (name.startsWith(".")) name = "_" + name;
                say.accept("Copying " + name + "…");
                File f = new File(staging, name);
                copy(cr, u, f, MAX_FILE);
                String low = name.toLowerCase(Locale.ROOT);
                if (low.endsWith(".zip") || low.endsWith(".tar.bz2")) {
                    say.accept("Unpacking " + name + "…");
                    Zips.extract(f, new File(staging, name + ".d"), MAX_ENTRIES, MAX_UNPACKED);
                    f.delete();
                }
            }

            // The model is the largest .onnx; its folder holds tokens.txt and espeak-ng-data.
            List<File> onnx = new ArrayList<>();
            find(staging, onnx);
            File model = null;
            for (File f : onnx) if (model == null || f.length() > model.length()) model = f;
            if (model == null) throw new IOException("No voice model (.onnx) among the picked files");
            File home = model.getParentFile();
            say.accept("Reading the model…");
            Map<String, String> meta = OnnxMeta.read(model);
            File tokens = new File(home, "tokens.txt");
            File piper = new File(home, model.getName() + ".json");
            if (piper.isFile()) piper(model, piper, meta, tokens);
            if (!tokens.isFile()) throw new IOException("tokens.txt is missing: pick it with the model");

            // The voice folder is the model's folder, moved out of staging.
            if (target.exists() || !home.renameTo(target)) throw new IOException("Couldn't keep the voice");
            moved = true;
            Zips.deleteTree(staging);
            String name = model.getName().replaceAll("(?i)\\.onnx$", "");
            JSONObject files = new JSONObject().put("model", model.getName()).put("tokens", "tokens.txt");
            if (new File(target, "espeak-ng-data").isDirectory()) files.put("data", "espeak-ng-data");
            String licence = meta.containsKey("licence") ? meta.get("licence")
                    : meta.containsKey("license") ? meta.get("license") : meta.getOrDefault("comment", "");
            JSONObject v = new JSONObject()
                    .put("id", id)
                    .put("name", name.substring(0, Math.min(60, name.length())))
                    .put("lang", lang(meta))
                    .put("backend", meta.getOrDefault("model_type", "vits"))
                    .put("speakers", Math.max(1, number(meta.get("n_speakers"), 1)))
                    .put("sampleRate", number(meta.get("sample_rate"), 22050))
                    .put("files", files)
                    .put("licence", licence)
                    .put("quick", false)
                    .put("created", System.currentTimeMillis());
            say.accept("Checking how fast it speaks on this phone…");
            try {
                QuickVoice.speedCheck(c, v);
            } catch (Throwable t) {
                // Unloads whatever the check loaded before its folder is moved away.
                VoiceEngine.free();
                throw new IOException("The voice couldn't speak: "
                        + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
            }
            add(c, v);
            say.accept(v.getString("name") + " is ready.");
            return v;
        } catch (Exception e) {
            File q = new File(root, "_quarantine/" + token);
            q.getParentFile().mkdirs();
            File bad = moved ? target : staging;
            if (!bad.renameTo(q)) Zips.deleteTree(bad);
            Zips.deleteTree(staging);
            throw e;
        }
    }

    private static void find(File d, List<File> out) {
        File[] kids = d.listFiles();
        if (kids != null) for (File k : kids) {
            if (k.isDirectory()) find(k, out);
            else if (k.getName().toLowerCase(Locale.ROOT).endsWith(".onnx")) out.add(k);
        }
    }

    /**
     * A Piper model carries its settings in .onnx.json: what the model's metadata lacks is
     * appended to it as sherpa-onnx reads it, and tokens.txt is made from the phoneme map.
     */
    private static void piper(File model, File json, Map<String, String> meta, File tokens) throws Exception {
        JSONObject p;
        try (InputStream in = new FileInputStream(json)) {
            p = new JSONObject(new String(Zips.readAll(in, 4 << 20), StandardCharsets.UTF_8));
        }
        Map<String, String> add = new LinkedHashMap<>();
        add.put("model_type", "vits");
        add.put("comment", "piper");
        JSONObject audio = p.optJSONObject("audio");
        if (audio != null && audio.has("sample_rate")) add.put("sample_rate", audio.optString("sample_rate"));
        if (p.has("num_speakers")) add.put("n_speakers", p.optString("num_speakers"));
        JSONObject language = p.optJSONObject("language");
        if (language != null && language.has("code")) add.put("language", language.optString("code"));
        JSONObject espeak = p.optJSONObject("espeak");
        if (espeak != null && espeak.has("voice")) add.put("voice", espeak.optString("voice"));
        add.keySet().removeAll(meta.keySet());
        if (!add.isEmpty()) {
            OnnxMeta.append(model, add);
            meta.putAll(add);
        }
        JSONObject ids = p.optJSONObject("phoneme_id_map");
        if (!tokens.isFile() && ids != null) {
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> it = ids.keys(); it.hasNext(); ) {
                String sym = it.next();
                JSONArray a = ids.optJSONArray(sym);
                if (a != null && a.length() > 0) sb.append(sym).append(' ').append(a.optInt(0)).append('\n');
            }
            try (OutputStream o = new FileOutputStream(tokens)) {
                o.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static int number(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return dflt; }
    }

    // A language tag from the model's "language" (a code such as en_US, or a name such as
    // English) or its espeak "voice" (en-us); English when neither says.
    private static String lang(Map<String, String> meta) {
        for (String key : new String[] {"language", "voice"}) {
            String s = meta.get(key);
            if (s == null) continue;
            s = s.trim().replace('_', '-');
            if (s.matches("[A-Za-z]{2,3}(-[A-Za-z]{2})?")) return Locale.forLanguageTag(s).toLanguageTag();
            for (Locale l : Locale.getAvailableLocales())
                if (!l.getLanguage().isEmpty() && l.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(s))
                    return l.getLanguage();
        }
        return "en";
    }

    // ---- picked files ----------------------------------------------------------

    /** The picked file's name as the picker shows it, else the Uri's last segment. */
    static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor cur = cr.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && cur.getString(0) != null) return cur.getString(0);
        } catch (Exception ignored) {}
        return uri.getLastPathSegment();
    }

    /** Copy a picked file; past cap bytes the copy is removed and refused. */
    static void copy(ContentResolver cr, Uri uri, File dest, long cap) throws IOException {
        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) throw new IOException("That file can't be opened");
            try (OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[65536];
                long got = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    got += n;
                    if (got > cap) throw new IOException("That file is too big");
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            dest.delete();
            throw e;
        }
    }

    /** A short line to preview a voice in its language; English for the others. */
    static String sample(String lang) {
        String l = lang == null ? "" : lang.toLowerCase(Locale.ROOT).split("[-_]")[0];
        switch (l) {
            case "de": return "Hallo! So klinge ich, wenn ich dir vorlese.";
            case "fr": return "Bonjour ! Voici ma voix quand je vous fais la lecture.";
            case "es": return "¡Hola! Así sueno cuando te leo en voz alta.";
            case "it": return "Ciao! Ecco come suono quando ti leggo ad alta voce.";
            case "nl": return "Hallo! Zo klink ik als ik je voorlees.";
            case "pt": return "Olá! É assim que soo quando leio para você.";
            default: return "Hello! This is how I sound when I read to you.";
        }
    }
}
