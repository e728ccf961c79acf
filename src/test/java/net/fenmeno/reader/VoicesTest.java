/*
 * Robolectric tests for the Reader plugin's own voice library. They cover adding voices from a PC
 * server, listing and describing stored voices, renaming and deleting them, and importing model
 * archives or loose Piper files. Each test builds its voices on disk, either as voice.json folders
 * under Voices.dir or as ONNX models made from two bytes plus metadata appended by OnnxMeta, and
 * then checks both the plugin's answers and the resulting folders.
 */
package net.fenmeno.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fenmeno.stubs.PcServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoicesTest {
    @After public void end() { App.end(); }

    /**
     * One symbol and its id per line; the last line maps a single space to id 3.
     */
    private static final String TOKENS = "_ 0\na 1\nb 2\n  3\n";

    private static File voices(App app) { return Voices.dir(app.activity); }

    private static void write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    /** A tiny ONNX model: ir_version 7 and the given metadata entries. */
    private static File model(File f, String... kv) throws Exception {
        write(f, new byte[] {0x08, 0x07});
        Map<String, String> m = new TreeMap<>();
        // kv is read as key/value pairs; the TreeMap hands the entries to OnnxMeta.append in
        // sorted key order.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        OnnxMeta.append(f, m);
        return f;
    }

    @Test public void pcVoiceAddImportsEachPcVoiceOnceAndRefusesAWrongCode() throws Exception {
        App app = App.start();
        try (PcServer pc = new PcServer("123456", "Anna", "Ben")) {
            // The address is padded with spaces, and the call still succeeds.
            String ask = "{\"address\":\" " + pc.address() + " \",\"code\":\"123456\"}";
            JSObject r = app.call("pcVoiceAdd", ask);
            assertEquals(2, r.getInt("added"));
            assertEquals(2, r.getInt("found"));
            // Asking again adds nothing, because each PC voice is stored only once.
            assertEquals(0, app.call("pcVoiceAdd", ask).getInt("added"));
            String bad = app.rejected("pcVoiceAdd", "{\"address\":\"" + pc.address() + "\",\"code\":\"654321\"}");
            assertTrue(bad, bad.contains("code doesn't match"));
            JSONArray mine = app.call("myVoices", "{}").getJSONArray("voices");
            assertEquals(2, mine.length());
            // Anna is the first voice listed.
            JSONObject anna = mine.getJSONObject(0);
            assertEquals("Anna (PC)", anna.getString("name"));
            // The pairing code is not sent back to the page.
            assertFalse(anna.has("code"));
            // The stored voice speaks through the PC: audio made from the text.
            JSONObject v = Voices.get(app.activity, anna.getString("id"));
            assertEquals(pc.address(), v.getString("addr"));
            // More than half a second of audio at PcVoice.RATE.
            assertTrue(PcVoice.speak(v, "Hello there, reader.").length > PcVoice.RATE / 2);
        }
    }

    @Test public void myVoicesListsVoiceFoldersOldestFirstWithoutSecrets() throws Exception {
        App app = App.start();
        File dir = voices(app);
        // b has the later created value and carries a licence.
        write(new File(dir, "b/voice.json"), "{\"id\":\"b\",\"name\":\"B\",\"created\":2,\"licence\":\"CC0\"}".getBytes());
        write(new File(dir, "a/voice.json"), "{\"id\":\"a\",\"name\":\"A\",\"created\":1,\"code\":\"1\"}".getBytes());
        // A _staging folder and a folder without voice.json are both left out of the list.
        write(new File(dir, "_staging/x/voice.json"), "{\"id\":\"x\"}".getBytes());
        write(new File(dir, "qvab-t/ref.wav"), new byte[4]);   // a folder without meta
        JSONArray mine = app.call("myVoices", "{}").getJSONArray("voices");
        assertEquals(2, mine.length());
        // Listed by created, so a (1) comes before b (2) even though b was written first.
        assertEquals("a", mine.getJSONObject(0).getString("id"));
        assertFalse(mine.getJSONObject(0).has("code"));
        // The list gives a hasLicence flag instead of the licence text.
        assertFalse(mine.getJSONObject(0).getBoolean("hasLicence"));
        assertTrue(mine.getJSONObject(1).getBoolean("hasLicence"));
        assertFalse(mine.getJSONObject(1).has("licence"));
    }

    @Test public void voiceDetailsUpdateAndDeleteKeepToTheVoiceFolders() throws Exception {
        App app = App.start();
        File dir = voices(app);
        write(new File(dir, "v1/voice.json"), "{\"id\":\"v1\",\"name\":\"Old\",\"lang\":\"de\"}".getBytes());
        write(new File(dir, "v1/model.onnx"), new byte[2]);
        write(new File(dir, "_models/keep"), new byte[1]);
        // Surrounding spaces are trimmed from the new name.
        app.call("updateVoice", "{\"id\":\"v1\",\"name\":\"  New  \"}");
        JSObject v = app.call("voiceDetails", "{\"id\":\"v1\"}");
        assertEquals("New", v.getString("name"));
        assertEquals("de", v.getString("lang"));
        // An update that gives only lang leaves the name alone.
        app.call("updateVoice", "{\"id\":\"v1\",\"lang\":\"fr-FR\"}");
        assertEquals("New", app.call("voiceDetails", "{\"id\":\"v1\"}").getString("name"));
        assertEquals("Couldn't save the change", app.rejected("updateVoice", "{\"id\":\"nope\",\"name\":\"X\"}"));
        // Work folders and paths out of the voices folder are not voices.
        assertEquals("That voice is gone", app.rejected("voiceDetails", "{\"id\":\"_models\"}"));
        assertEquals("Couldn't delete the voice", app.rejected("deleteVoice", "{\"id\":\"_models\"}"));
        // An id that climbs out of the voices folder is refused.
        assertEquals("Couldn't delete the voice", app.rejected("deleteVoice", "{\"id\":\"../voices\"}"));
        app.call("deleteVoice", "{\"id\":\"v1\"}");
        assertFalse(new File(dir, "v1").exists());
        // Deleting v1 leaves the _models folder untouched.
        assertTrue(new File(dir, "_models/keep").exists());
        assertEquals("That voice is gone", app.rejected("voiceDetails", "{\"id\":\"v1\"}"));
    }

    @Test public void importVoiceTakesAnArchiveOrLoosePiperFilesAndQuarantinesABadModel() throws Exception {
        App app = App.start();
        File tmp = new File(app.activity.getCacheDir(), "picked");
        // An archive: a model with its metadata and tokens.txt in one folder.
        File zip = new File(tmp, "vits-test.zip");
        zip.getParentFile().mkdirs();
        byte[] onnx = Files.readAllBytes(model(new File(tmp, "m.onnx"), "model_type", "vits",
                "sample_rate", "16000", "n_speakers", "3", "language", "English", "comment", "CC0 test").toPath());
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("vits-test/amy.onnx")); z.write(onnx);
            z.putNextEntry(new ZipEntry("vits-test/tokens.txt")); z.write(TOKENS.getBytes());
        }
        JSObject a = app.call("importVoice", "{}", Uri.fromFile(zip));
        assertEquals("amy", a.getString("name"));
        // The language "English" in the model metadata comes back as "en".
        assertEquals("en", a.getString("lang"));
        assertEquals(3, a.getInt("speakers"));
        assertEquals(16000, a.getInt("sampleRate"));   // the model's own, as the engine speaks it
        assertFalse(a.has("licence"));
        assertTrue(a.has("liveOk"));   // the speed check ran
        // The licence is kept for voiceDetails and is left out of the import answer.
        assertEquals("CC0 test", app.call("voiceDetails", "{\"id\":\"" + a.getString("id") + "\"}").getString("licence"));
        assertTrue(new File(voices(app), a.getString("id") + "/tokens.txt").isFile());
        assertFalse(app.events("voiceImport").isEmpty());

        // Loose Piper files: a bare model and its .onnx.json, which supplies metadata and tokens.
        File bare = model(new File(tmp, "de_DE-eva-low.onnx"));
        File json = new File(tmp, "de_DE-eva-low.onnx.json");
        // phoneme_id_map becomes tokens.txt lines such as "a 1"; sample_rate is written into the
        // model's own metadata.
        write(json, ("{\"audio\":{\"sample_rate\":22050},\"num_speakers\":1,\"espeak\":{\"voice\":\"de\"},"
                + "\"language\":{\"code\":\"de_DE\"},\"phoneme_id_map\":{\"_\":[0],\"a\":[1],\" \":[3]}}")
                .getBytes());
        JSObject p = app.call("importVoice", "{}", Uri.fromFile(bare), Uri.fromFile(json));
        // The Piper language code de_DE comes back as de-DE.
        assertEquals("de-DE", p.getString("lang"));
        File home = new File(voices(app), p.getString("id"));
        Map<String, String> meta = OnnxMeta.read(new File(home, "de_DE-eva-low.onnx"));
        assertEquals("22050", meta.get("sample_rate"));
        assertEquals("vits", meta.get("model_type"));
        assertTrue(new String(Files.readAllBytes(new File(home, "tokens.txt").toPath()),
                StandardCharsets.UTF_8).contains("a 1\n"));

        // A .tar.bz2 archive, with the espeak-ng data beside the model.
        File tbz = new File(tmp, "vits-b.tar.bz2");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(new FileOutputStream(tbz)))) {
            String[] names = {"vits-b/bob.onnx", "vits-b/tokens.txt", "vits-b/espeak-ng-data/phontab"};
            byte[][] data = {onnx, TOKENS.getBytes(), new byte[1]};
            for (int i = 0; i < 3; i++) {
                TarArchiveEntry e = new TarArchiveEntry(names[i]);
                e.setSize(data[i].length);
                tar.putArchiveEntry(e);
                tar.write(data[i]);
                tar.closeArchiveEntry();
            }
        }
        JSObject b = app.call("importVoice", "{}", Uri.fromFile(tbz));
        assertEquals("bob", b.getString("name"));
        // files.data names the espeak-ng folder relative to the voice's folder.
        assertEquals("espeak-ng-data", Voices.get(app.activity, b.getString("id")).getJSONObject("files").getString("data"));
        assertTrue(new File(voices(app), b.getString("id") + "/espeak-ng-data/phontab").isFile());

        // Not a model, and a model without tokens.txt: refused, staged files quarantined.
        File junk = new File(tmp, "junk.onnx");
        write(junk, "not a model at all".getBytes());
        File tokens = new File(tmp, "tokens.txt");
        write(tokens, TOKENS.getBytes());
        String why = app.rejected("importVoice", "{}", Uri.fromFile(junk), Uri.fromFile(tokens));
        assertTrue(why, why.contains("ONNX"));
        // A bare model with neither an .onnx.json nor a tokens.txt is refused, and the message
        // names tokens.txt.
        assertTrue(app.rejected("importVoice", "{}", Uri.fromFile(bare)).contains("tokens.txt"));
        // Both refused imports leave staging empty and one quarantined entry each.
        assertEquals(0, new File(voices(app), "_staging").list().length);
        String[] q = new File(voices(app), "_quarantine").list();
        assertEquals(2, q.length);
        // Only the three successful imports are listed as voices.
        assertEquals(3, app.call("myVoices", "{}").getJSONArray("voices").length());
    }
}
