/*
 * Checks the reader plugin's document calls under Robolectric: opening an EPUB, extracting DOCX,
 * HTML, Markdown, legacy-encoded text and PDF, refusing bad input with short codes, unpacking
 * capped archives, PDF page words and images, HTTP fetch, sentence splitting, position sync, EPUB
 * saving and the document store. setUp starts the app before each test. The static helpers zip,
 * epub, write and pdf build the inputs, mostly inside the plugin's doc cache. Each test then
 * drives the plugin through app.call with a JSON argument string. A refused call surfaces as
 * App.Rejected, and the refused helper returns its code. tearDown switches the loopback allowance
 * off and ends the app, so no test sees another's state.
 */
package net.fenmeno.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.fenmeno.stubs.SyncServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    App app;
    File dir;

    /**
     * Runs before each test, so every test gets a fresh app; dir is that app's doc cache, where
     * helpers write inputs and where opened documents are expected to land.
     */
    @Before public void setUp() {
        app = App.start();
        dir = ReaderPlugin.docCache(app.activity);
    }

    /**
     * Net.benchLoopback is static, so it is reset here; otherwise a test running after the fetch
     * test would find loopback addresses allowed.
     */
    @After public void tearDown() { Net.benchLoopback = false; App.end(); }

    /**
     * A one-chapter package: c1 names m1 as its media overlay (the SMIL file), and the nav item
     * carries properties='nav' to mark the navigation document.
     */
    static final String OPF = "<package><metadata><dc:title>Tiny Book</dc:title><dc:language>en</dc:language></metadata><manifest>"
            + "<item id='nav' href='nav.xhtml' media-type='application/xhtml+xml' properties='nav'/>"
            + "<item id='c1' href='c1.xhtml' media-type='application/xhtml+xml' media-overlay='m1'/>"
            + "<item id='m1' href='c1.smil' media-type='application/smil+xml'/></manifest><spine><itemref idref='c1'/></spine></package>";
    /**
     * Three nav sections that the test reads back: a table of contents, a bodymatter landmark and
     * a page list. Their hrefs are relative to the OPF, and openDocument is expected to report
     * them as OEBPS/c1.xhtml#s and OEBPS/c1.xhtml#p1.
     */
    static final String NAV = "<html><body><nav epub:type='toc'><ol><li><a href='c1.xhtml'>Chapter One</a></li></ol></nav>"
            + "<nav epub:type='landmarks'><a epub:type='bodymatter' href='c1.xhtml#s'>Start</a></nav>"
            + "<nav epub:type='page-list'><a href='c1.xhtml#p1'>1</a></nav></body></html>";

    /**
     * Builds the book from flat name/content pairs, with pairs from more appended after the base
     * ones; refusals uses this to add META-INF/encryption.xml. The SMIL clipEnd of 1.5s is what
     * the overlay test reads back as e.
     */
    static File epub(File f, String... more) throws Exception {
        String[] base = {"mimetype", "application/epub+zip",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path='OEBPS/content.opf'/></rootfiles></container>",
                "OEBPS/content.opf", OPF, "OEBPS/nav.xhtml", NAV,
                "OEBPS/c1.xhtml", "<html><body><p id='s'>Hello there.</p></body></html>",
                "OEBPS/c1.smil", "<smil><body><par><text src='c1.xhtml#s'/><audio src='a.mp3' clipBegin='0s' clipEnd='1.5s'/></par></body></smil>",
                "OEBPS/a.mp3", "AUDIO"};
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return zip(f, all);
    }

    /**
     * Writes pairs[i] as an entry name and pairs[i + 1] as its UTF-8 content, so pairs must have
     * even length. Every entry, mimetype included, uses ZipOutputStream's default deflate method,
     * and an empty string gives an empty entry.
     */
    static File zip(File f, String... pairs) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < pairs.length; i += 2) {
                z.putNextEntry(new ZipEntry(pairs[i]));
                z.write(pairs[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    /**
     * Writes raw bytes into the doc cache, so the caller chooses the encoding, as the windows-1251
     * case does.
     */
    File write(String name, byte[] b) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), b);
        return f;
    }

    /** Three pages, each with a running header, its own body line and a page number. */
    File pdf(String name, boolean locked) throws Exception {
        // pdfbox on Android must be initialised with a context before it uses fonts such as
        // Helvetica.
        PDFBoxResourceLoader.init(app.activity.getApplicationContext());
        File f = new File(dir, name);
        try (PDDocument d = new PDDocument()) {
            // The middle body splits at its newline into two lines, which leaves the word sec- /
            // ond broken across a line for the extractor to join.
            String[] body = {"Alpha is the first page of it.", "Beta comes sec-\nond in line.", "Gamma ends the whole thing."};
            for (int p = 0; p < 3; p++) {
                PDPage page = new PDPage();
                d.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
                    String[] lines = ("My Running Header\n" + body[p] + "\n" + (p + 1)).split("\n");
                    for (int i = 0; i < lines.length; i++) {
                        cs.beginText();
                        cs.setFont(PDType1Font.HELVETICA, 12);
                        // The header sits at y 750 and the page number at y 40 on the 792-point
                        // page. Body lines step down 14 points from 614, so page two's lines land
                        // at 600 and 586 (i = 1 gives 614 - 14 = 600).
                        cs.newLineAtOffset(72, i == 0 ? 750 : i == lines.length - 1 ? 40 : 614 - 14 * i);
                        cs.showText(lines[i]);
                        cs.endText();
                    }
                }
            }
            // With a user password the file can't be read without it, and extractFile then answers
            // password.
            if (locked) d.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
            d.save(f);
        }
        return f;
    }

    JSObject extract(File f, boolean keepHeaders) throws Exception {
        return app.call("extractFile", new JSONObject().put("path", f.getPath()).put("name", f.getName())
                .put("keepHeaders", keepHeaders).toString());
    }

    /**
     * Returns the rejection code of a call that is expected to fail. A success fails the test, and
     * any exception other than App.Rejected is rethrown wrapped in an AssertionError.
     */
    String refused(String method, String json, Uri... uris) {
        try {
            app.call(method, json, uris);
        } catch (App.Rejected r) {
            return r.code;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(method + " was not refused");
    }

    @Test public void openDocumentReadsAnEpubWithItsNavAndOverlay() throws Exception {
        // The book sits in filesDir, outside the doc cache, yet the result's file path must start
        // with the doc cache, so opening it makes a copy there.
        File f = epub(new File(app.activity.getFilesDir(), "Tiny.epub"));
        JSObject r = app.call("openDocument", "{}", Uri.fromFile(f));
        assertEquals("Tiny Book", r.getString("title"));
        assertEquals("Chapter One", r.getJSONArray("chapters").getJSONObject(0).getString("title"));
        JSONObject lm = r.getJSONArray("landmarks").getJSONObject(0);
        assertEquals("OEBPS/c1.xhtml#s", lm.getString("t"));
        assertEquals("bodymatter", lm.getString("type"));
        assertEquals("OEBPS/c1.xhtml#p1", r.getJSONArray("pageList").getJSONObject(0).getString("t"));
        JSONObject ov = r.getJSONObject("overlay");
        // local is true, and the audio list holds paths to files whose bytes are those of the
        // a.mp3 entry, AUDIO here.
        assertTrue(ov.getBoolean("local"));
        assertEquals(1.5, ov.getJSONArray("pars").getJSONObject(0).getDouble("e"), 1e-9);
        assertEquals("AUDIO", new String(Files.readAllBytes(new File(ov.getJSONArray("audio").getString(0)).toPath())));
        assertTrue(r.getString("file").startsWith(dir.getPath()));
    }

    @Test public void extractFileReadsDocxHtmlMarkdownLegacyTextAndPdf() throws Exception {
        // The Heading1 style gives kind h, the run's w:lang sets the document language, and the
        // text inside w:del must not appear in the blocks.
        JSObject d = extract(zip(new File(dir, "a.docx"), "word/document.xml",
                "<w:document><w:body><w:p><w:pPr><w:pStyle w:val='Heading1'/></w:pPr><w:r><w:t>Title</w:t></w:r></w:p>"
                + "<w:p><w:r><w:rPr><w:lang w:val='fr-FR'/></w:rPr><w:t>Bonjour</w:t></w:r><w:del><w:r><w:delText>gone</w:delText></w:r></w:del></w:p></w:body></w:document>"), false);
        assertEquals("fr-FR", d.getString("lang"));
        assertEquals("[{\"kind\":\"h\",\"text\":\"Title\"},{\"kind\":\"p\",\"text\":\"Bonjour\"}]",
                d.getJSONArray("chapters").getJSONObject(0).getJSONArray("blocks").toString());
        assertEquals("html", extract(write("page.html", "<html><body><p>Hi</p></body></html>".getBytes()), false).getString("type"));
        JSObject md = extract(write("notes.md", "# Head\n\ntext".getBytes()), false);
        assertEquals("md", md.getString("type"));
        assertEquals("notes", md.getString("title"));
        // The text goes in as windows-1251 bytes with no marker, so equality shows the extractor
        // read it in that charset rather than as UTF-8.
        String ru = "Привет! Это обычный русский текст в старой кодировке, и его нужно прочитать правильно.";
        JSObject t = extract(write("ru.txt", ru.getBytes(Charset.forName("windows-1251"))), false);
        assertEquals(ru, t.getJSONArray("chapters").getJSONObject(0).getString("text"));

        File pdf = pdf("p.pdf", false);
        JSObject clean = extract(pdf, false);
        String text = clean.getJSONArray("chapters").getJSONObject(0).getJSONArray("blocks").toString();
        // With keepHeaders false, the repeated header and the bare page number are dropped and the
        // broken word is joined; the notes list then holds a headers entry.
        assertFalse(text, text.contains("Running") || text.contains("\"2\""));
        assertTrue(text, text.contains("Beta comes second in line."));
        assertTrue(clean.getJSONArray("notes").toString().contains("\"headers\""));
        assertEquals(3, clean.getInt("pages"));
        // With keepHeaders true, the header text stays and no headers note is added.
        JSObject kept = extract(pdf, true);
        assertTrue(kept.getJSONArray("chapters").toString().contains("My Running Header"));
        assertFalse(kept.getJSONArray("notes").toString().contains("\"headers\""));
    }

    @Test public void refusals() throws Exception {
        String drm = "META-INF/encryption.xml";
        String enc = "<encryption><EncryptedData><EncryptionMethod Algorithm='http://www.w3.org/2001/04/xmlenc#aes128-cbc'/></EncryptedData></encryption>";
        // An encryption.xml that names an AES algorithm gets the EPUB refused as drm.
        assertEquals("drm", refused("openDocument", "{}", Uri.fromFile(epub(new File(dir, "drm.epub"), drm, enc))));
        // Builds 10002 entries: mimetype plus 10001 empty ones named x2, x4 and so on; that many
        // entries is refused as toobig.
        String[] many = new String[2 * 10002];
        many[0] = "mimetype"; many[1] = "application/epub+zip";
        for (int i = 2; i < many.length; i += 2) { many[i] = "x" + i; many[i + 1] = ""; }
        assertEquals("toobig", refused("extractFile", "{\"path\":\"" + zip(new File(dir, "big.epub"), many) + "\"}"));
        // The locked PDF needs its user password; bad.pdf has a PDF header followed by junk and is
        // answered broken; a zip holding only x.txt is unsupported.
        assertEquals("password", refused("extractFile", "{\"path\":\"" + pdf("locked.pdf", true) + "\"}"));
        assertEquals("broken", refused("extractFile", "{\"path\":\"" + write("bad.pdf", "%PDF-1.4\nrubbish".getBytes()) + "\"}"));
        assertEquals("unsupported", refused("extractFile", "{\"path\":\"" + zip(new File(dir, "x.zip"), "x.txt", "hi") + "\"}"));
        // The .. segments resolve to an x.zip in the doc cache's parent, not the x.zip made above
        // inside it, and the answer is gone.
        assertEquals("gone", refused("extractFile", "{\"path\":\"" + dir + "/../docs/../x.zip\"}"));
    }

    /**
     * Writes one entry holding the two bytes ok, as a tar inside bzip2. The declared size must
     * equal the bytes written, or TarArchiveOutputStream throws when the entry is closed.
     */
    static File tarBz2(File a, String name) throws Exception {
        try (TarArchiveOutputStream t = new TarArchiveOutputStream(new BZip2CompressorOutputStream(new FileOutputStream(a)))) {
            TarArchiveEntry e = new TarArchiveEntry(name);
            e.setSize(2);
            t.putArchiveEntry(e);
            t.write("ok".getBytes());
            t.closeArchiveEntry();
        }
        return a;
    }

    /** The engine archives QuickVoice.importStream installs are .tar.bz2. */
    @Test public void extractUnpacksATarBz2WithinItsCaps() throws Exception {
        File a = tarBz2(new File(dir, "e.tar.bz2"), "m/model.onnx"), dest = new File(dir, "x"), y = new File(dir, "y");
        // The arguments are the archive, the target folder, an entry cap and a byte cap; one entry
        // of two bytes fits within caps of 10 and 100.
        Zips.extract(a, dest, 10, 100);
        assertEquals("ok", new String(Files.readAllBytes(new File(dest, "m/model.onnx").toPath())));
        assertThrows(IOException.class, () -> Zips.extract(a, y, 0, 100));   // too many entries
        assertThrows(IOException.class, () -> Zips.extract(a, y, 10, 1));    // too many bytes
        // Rewrites the same archive with an entry that climbs out of dest. Extraction must throw
        // and leave nothing at dir/evil, which is where ../evil would land from dir/x.
        tarBz2(a, "../evil");
        assertThrows(IOException.class, () -> Zips.extract(a, dest, 10, 100));
        assertFalse(new File(dir, "evil").exists());
    }

    /**
     * The renderer shadows stand in for Android's PdfRenderer: they give page sizes read by pdfbox
     * and draw nothing.
     */
    @Test @Config(shadows = {Phone.Renderer.class, Phone.RendererPage.class})
    public void pdfPageGivesPositionedWordsAndWithAWidthAnImage() throws Exception {
        File f = pdf("w.pdf", false);
        JSObject r = app.call("pdfPage", new JSONObject().put("path", f.getPath()).put("page", 1).toString());
        assertEquals(3, r.getInt("pages"));
        // Page 1 answers words and the document's page count of 3, and without a width no image is
        // drawn.
        assertFalse(r.has("img"));
        JSONArray w = r.getJSONArray("words").getJSONArray(1);   // after the header's first word
        assertEquals("Running", w.getString(0));
        assertTrue(w.getDouble(1) > 0.1 && w.getDouble(2) < 0.1);   // top left, in page fractions
        // A 612 x 792 page drawn 400 wide is 518 high.
        r = app.call("pdfPage", new JSONObject().put("path", f.getPath()).put("page", 1).put("width", 400).toString());
        assertTrue(r.getString("img").startsWith("data:image/jpeg;base64,"));
        // aspect is the drawn height over the width, 518 / 400 = 1.295.
        assertEquals(518 / 400.0, r.getDouble("aspect"), 1e-6);
        // /etc/hosts lies outside the doc cache, and the call is refused as gone.
        assertEquals("gone", refused("pdfPage", "{\"path\":\"/etc/hosts\"}"));
    }

    @Test public void fetchAndDownloadFromALocalServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // base.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // /old answers 302 to /page with no body (length -1), paths ending in .md answer
            // Markdown, and every other path answers the UTF-8 HTML sample, all labelled
            // text/html.
            boolean moved = x.getRequestURI().getPath().equals("/old");
            byte[] b = x.getRequestURI().getPath().endsWith(".md") ? "# Notes\n\nSome text.".getBytes()
                    : "<p>Héllo</p>".getBytes(StandardCharsets.UTF_8);
            if (moved) x.getResponseHeaders().set("Location", "/page");
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            x.sendResponseHeaders(moved ? 302 : 200, moved ? -1 : b.length);
            if (!moved) x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        // The server is stopped in finally with no delay, so its port is freed even when an
        // assertion fails.
        try {
            try {
                app.call("fetch", "{\"url\":\"" + base + "/page\"}");
                fail("loopback fetched");
            } catch (App.Rejected r) {
                assertTrue(r.getMessage(), r.getMessage().contains("home network"));
            }
            Net.benchLoopback = true;
            // Through the redirect, the result carries the final /page URL, and the é comes back
            // intact.
            JSObject p = app.call("fetch", "{\"url\":\"" + base + "/old\"}");
            assertEquals("<p>Héllo</p>", p.getString("html"));
            assertEquals(base + "/page", p.getString("url"));
            // The server still labels n.md as text/html, yet the type comes back md.
            JSObject d = app.call("downloadDocument", "{\"url\":\"" + base + "/n.md\",\"name\":\"n.md\"}");
            assertEquals("md", d.getString("type"));
        } finally { s.stop(0); }
    }

    @Test public void segmentSplitsSentencesPerParagraph() throws Exception {
        // Mr. is not taken as a sentence end and the space after Two! is dropped. The blank second
        // paragraph yields nothing, while p keeps the original index 2.
        JSObject r = app.call("segment", "{\"lang\":\"en\",\"paragraphs\":[\"Mr. Smith went. Two! \",\"   \",\"Is it three?\"]}");
        assertEquals("[{\"p\":0,\"text\":\"Mr. Smith went.\"},{\"p\":0,\"text\":\"Two!\"},{\"p\":2,\"text\":\"Is it three?\"}]",
                r.getJSONArray("sentences").toString());
    }

    @Test public void syncAnchorPutsAndGetsThePosition() throws Exception {
        // SyncServer accepts only the token tok, and try-with-resources shuts it down after the
        // test.
        try (SyncServer s = new SyncServer("tok")) {
            String put = new JSONObject().put("url", s.url()).put("token", "tok").put("method", "PUT")
                    .put("json", "{\"pos\":42}").toString();
            // PUT stores the json body; a later call without a method reads it back as record.
            assertTrue(app.call("syncAnchor", put).getBoolean("ok"));
            JSObject got = app.call("syncAnchor", "{\"url\":\"" + s.url() + "\",\"token\":\"tok\"}");
            assertEquals(42, got.getJSONObject("record").getInt("pos"));
            // A wrong token gives ok false rather than a rejection.
            assertFalse(app.call("syncAnchor", "{\"url\":\"" + s.url() + "\",\"token\":\"bad\"}").getBoolean("ok"));
        }
    }

    @Test public void saveEpubAndTheLibrary() throws Exception {
        File out = new File(app.activity.getFilesDir(), "out.epub");
        // The content URI stands for a document provider's stream; the shadowed resolver hands the
        // plugin a FileOutputStream onto out.
        Uri picked = Uri.parse("content://docs/out.epub");   // the document provider's stream
        shadowOf(app.activity.getContentResolver()).registerOutputStream(picked, new FileOutputStream(out));
        // Three entries go in: mimetype as text, a path that climbs out of the archive, and a
        // base64 entry.
        JSObject r = app.call("saveEpub", "{\"name\":\"S.epub\",\"entries\":[{\"path\":\"mimetype\",\"text\":\"application/epub+zip\"},"
                + "{\"path\":\"../evil\",\"text\":\"x\"},{\"path\":\"OEBPS/a.txt\",\"b64\":\"aGk=\"}]}", picked);
        // 22 is the 20 bytes of application/epub+zip plus the 2 decoded bytes, so the ../evil
        // entry added nothing.
        assertEquals(22, r.getInt("bytes"));
        try (ZipFile z = new ZipFile(out)) {
            // mimetype must be stored uncompressed, and a size of 2 confirms that ../evil was left
            // out.
            assertEquals(ZipEntry.STORED, z.getEntry("mimetype").getMethod());
            assertEquals("hi", new String(Zips.entry(z, "OEBPS/a.txt", 10)));
            assertEquals(2, z.size());
        }
        // The json value is itself a JSON string, stored under the id and returned unchanged by
        // loadDoc.
        app.call("saveDoc", "{\"id\":\"story-1\",\"json\":\"{\\\"t\\\":1}\"}");
        assertEquals("{\"t\":1}", app.call("loadDoc", "{\"id\":\"story-1\"}").getString("json"));
        app.call("deleteDoc", "{\"id\":\"story-1\"}");
        // After deleteDoc, loadDoc on the same id is refused as missing.
        assertEquals("missing", refused("loadDoc", "{\"id\":\"story-1\"}"));
    }
}
