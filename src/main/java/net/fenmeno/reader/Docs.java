/*
 * Turns a document file into a JSON book model for the reader UI, or refuses it with a
 * DocException whose kind picks the message. open checks the file size, then detect sniffs the
 * leading bytes (PDF header, the BOOKMOBI tag, the zip signature plus known entries) and falls
 * back to the file name and an HTML prefix. open then dispatches to textual, epub or docx, or
 * throws for PDF and MOBI. The EPUB path reads container.xml, then the OPF package, then chapter
 * titles from the nav or NCX, spine parts as raw HTML, landmarks, page-list and media-overlay
 * timing. Every XML read goes through sax, whose parser refuses DOCTYPE and resolves external
 * entities to nothing.
 */
package net.fenmeno.reader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Opens documents (EPUB, DOCX, HTML, MD, TXT) and hands the UI a reflowable
 * JSON model: a list of chapters (each an HTML string, a text string or a list
 * of text blocks) plus notes. PDF and MOBI files are detected and refused with
 * a clear message.
 */
final class Docs {

    /**
     * Formats detect can report; PDF and MOBI are recognised only so that open can refuse them
     * with a specific message.
     */
    enum Type { EPUB, DOCX, PDF, MOBI, HTML, MD, TEXT }

    /**
     * Checked exception pairing a user-facing message with a kind tag; open, textual, epub and
     * docx throw it, while mobi builds one and hands it back for open to throw.
     */
    static final class DocException extends Exception {
        /** "drm" | "toobig" | "broken" | "unsupported" — drives a clear message. */
        final String kind;

        DocException(String kind, String message) {
            super(message);
            this.kind = kind;
        }
    }

    // Limits on zip content, so a zip bomb is refused instead of filling memory.
    static final long MAX_PART = 30L * 1024 * 1024;   // one spine part
    /**
     * Whole-archive cap, passed with MAX_PARTS to Zips.checkZip before epub or docx reads any
     * entry; MAX_PART separately caps each spine document read through Zips.entry.
     */
    static final long MAX_UNPACKED = 600L * 1024 * 1024; // one whole book, in total
    static final int MAX_PARTS = 10000;
    // The largest file opened at all.
    static final long MAX_FILE = 200L * 1024 * 1024;

    /** Detect the format from the bytes (with the name as a hint for text files). */
    static Type detect(File f, String name) throws IOException {
        // A null name becomes empty, so no extension test matches and only the bytes decide;
        // Locale.ROOT keeps lower-casing independent of the device language.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Eighty bytes cover every signature checked below; the MOBI tag ends at byte 68. head
        // returns fewer bytes for a short file, hence each length guard.
        byte[] head = head(f, 80);
        if (head.length >= 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F') {
            return Type.PDF;
        }
        // Bytes 60 to 67, read as Latin-1 so each byte is one char, form the type and creator
        // fields of a Palm database header.
        if (head.length >= 68 && new String(head, 60, 8, StandardCharsets.ISO_8859_1).equals("BOOKMOBI")) {
            return Type.MOBI;
        }
        // ZIP container: EPUB has a mimetype or container.xml, DOCX has word/document.xml.
        if (head.length >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            // The archive is opened only to look at entries; the mimetype entry is capped at 200
            // bytes and trimmed, so a trailing newline still matches.
            try (ZipFile z = new ZipFile(f)) {
                byte[] mt = Zips.entry(z, "mimetype", 200);
                if (mt != null && new String(mt, StandardCharsets.US_ASCII).trim()
                        .equals("application/epub+zip")) return Type.EPUB;
                // container.xml alone also counts as EPUB, so an archive lacking the mimetype
                // entry still reaches epub.
                if (z.getEntry("META-INF/container.xml") != null) return Type.EPUB;
                if (z.getEntry("word/document.xml") != null) return Type.DOCX;
            }
            // A zip with neither marker comes back as TEXT; open's default branch then sees "PK"
            // in the first bytes and refuses it instead of decoding zip bytes as text.
            return Type.TEXT;
        }
        // These names are reached only without the BOOKMOBI tag; open then calls mobi, which finds
        // no header and so reports the file as unsupported.
        if (n.endsWith(".azw3") || n.endsWith(".azw") || n.endsWith(".mobi")
                || n.endsWith(".kfx")) return Type.MOBI;
        if (n.endsWith(".md") || n.endsWith(".markdown")) return Type.MD;
        if (n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".xhtml")) return Type.HTML;
        // With no extension match, a file whose trimmed, lower-cased start is a doctype or html
        // tag is still treated as HTML.
        String start = new String(head, StandardCharsets.ISO_8859_1).trim().toLowerCase(Locale.ROOT);
        if (start.startsWith("<!doctype html") || start.startsWith("<html")) return Type.HTML;
        return Type.TEXT;
    }

    /**
     * Entry point; the size check runs before any byte is read, so an over-limit file is refused
     * without being parsed.
     */
    static JSONObject open(File f, String name) throws Exception {
        if (f.length() > MAX_FILE)
            throw new DocException("toobig", "This file is bigger than 200 MB");
        switch (detect(f, name)) {
            case EPUB: return epub(f, name);
            case DOCX: return docx(f, name);
            // mobi returns rather than throws its exception, choosing between a DRM kind and an
            // unsupported kind.
            case MOBI: throw mobi(f);
            case PDF:  throw new DocException("broken", "PDF needs the phone's PDF reader part");
            case MD:   return textual(f, name, "md");
            case HTML: return textual(f, name, "html");
            // Covers TEXT, which includes zips that were neither EPUB nor DOCX.
            default: {
                // Re-reads the first bytes to catch zip archives detect returned as TEXT.
                byte[] head = head(f, 8);
                if (head.length >= 4 && head[0] == 'P' && head[1] == 'K')
                    throw new DocException("unsupported", "Reader can't open this kind of file");
                return textual(f, name, "text");
            }
        }
    }

    // ---------------- plain text, markdown, html ----------------

    static JSONObject textual(File f, String name, String fmt) throws Exception {
        // Capped so a huge plain-text file cannot run the phone out of memory.
        byte[] data;
        // Zips.readAll is given a 50 MiB cap.
        try (InputStream in = new FileInputStream(f)) {
            data = Zips.readAll(in, 50L * 1024 * 1024);
        }
        // The same charset detection serves plain, markdown and HTML files.
        String text = decode(data);
        // A plain-text importer that accepts any file must not dump the bytes of
        // a mislabeled binary (a zip, an image) into the reader: a real text file
        // is not mostly non-text characters.
        if (fmt.equals("text") && binaryish(text))
            throw new DocException("unsupported", "Reader can't open this kind of file");
        // The whole file becomes one chapter whose "text" field carries the raw content and whose
        // "format" tells the UI whether to render it as md, html or plain text.
        JSONObject ch = new JSONObject().put("title", "")
                .put("text", text).put("format", fmt);
        // The title comes from the file name through stripExt; plain files carry no language, so
        // lang is empty.
        return new JSONObject().put("type", fmt).put("title", stripExt(name))
                .put("lang", "").put("chapters", new JSONArray().put(ch))
                .put("notes", new JSONArray());
    }

    /** Decode with the right charset: BOM, then UTF-8, then the detected legacy
     *  charset (CP1251, Shift-JIS, …), then a windows-1252 last resort. */
    static String decode(byte[] data) {
        // A UTF-8 BOM (EF BB BF) is skipped, so it never shows up as a leading U+FEFF character.
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB
                && (data[2] & 0xFF) == 0xBF)
            return new String(data, 3, data.length - 3, StandardCharsets.UTF_8);
        // A byte order mark decides the charset outright, before any UTF-8 attempt or guessing.
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE)
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF)
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
        // The strict decoder throws CharacterCodingException on the first invalid sequence instead
        // of inserting U+FFFD, so legacy-encoded text falls through to detection; pure ASCII
        // passes here.
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(data)).toString();
        } catch (java.nio.charset.CharacterCodingException ignored) { }
        String guess = null;
        try {
            // The detector sees at most 1 MiB (1 << 20 bytes); catching Throwable means any
            // failure, including a missing class, just leaves guess null.
            org.mozilla.universalchardet.UniversalDetector d =
                    new org.mozilla.universalchardet.UniversalDetector(null);
            d.handleData(data, 0, Math.min(data.length, 1 << 20));
            d.dataEnd();
            guess = d.getDetectedCharset();
        } catch (Throwable ignored) { }
        try {
            // isSupported can throw for a malformed charset name, which the catch turns into the
            // fallback below.
            if (guess != null && Charset.isSupported(guess))
                return new String(data, Charset.forName(guess));
        } catch (Exception ignored) { }
        // Last resort when nothing could be detected.
        return new String(data, Charset.forName("windows-1252"));
    }

    /** True when a decoded "text" file is mostly control characters / replacement
     *  characters, i.e. binary content that slipped in under any name. */
    private static boolean binaryish(String s) {
        // Only the first 4000 chars are sampled, which keeps the test cheap even on a 50 MiB file.
        int bad = 0, n = Math.min(s.length(), 4000);
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // NUL, C0 controls other than newline, carriage return, tab and form feed, and the
            // U+FFFD replacement char count as suspicious.
            if (c == 0 || (c < 0x20 && c != '\n' && c != '\r' && c != '\t' && c != '\f')
                    || c == '\uFFFD') bad++;
        }
        // Integer division sets the threshold: 4000 sampled chars refuse above 200 bad ones, 100
        // chars above 5. Empty text returns false, so an empty file opens as an empty chapter.
        return n > 0 && bad > n / 20;   // >5% suspicious = binary, refuse
    }

    // ---------------- EPUB ----------------

    static JSONObject epub(File f, String name) throws Exception {
        // A corrupt or non-zip file makes ZipFile throw ZipException, which the catch at the end
        // turns into a "broken" DocException.
        try (ZipFile zip = new ZipFile(f)) {
            // Reject zip bombs before reading anything.
            Zips.checkZip(zip, MAX_PARTS, MAX_UNPACKED);
            // The mere presence of rights.xml counts as DRM; encryption.xml is then checked
            // algorithm by algorithm.
            if (zip.getEntry("META-INF/rights.xml") != null)
                throw new DocException("drm", "This book is DRM-protected, so Reader can't open it");
            byte[] enc = Zips.entry(zip, "META-INF/encryption.xml", 2 * 1024 * 1024);
            if (enc != null && drmEncrypted(enc))
                throw new DocException("drm", "This book is DRM-protected, so Reader can't open it");

            // container.xml names the OPF package file, and every later path is derived from it.
            byte[] container = Zips.entry(zip, "META-INF/container.xml", 1024 * 1024);
            if (container == null)
                throw new DocException("broken", "This EPUB is missing its table of contents file");
            // A one-element array lets the anonymous handler store a result; only the first
            // rootfile is kept.
            final String[] opfPath = {null};
            sax(container, new DefaultHandler() {
                @Override public void startElement(String u, String ln, String qn, Attributes a) {
                    // The parser is not namespace aware, so local strips any prefix before
                    // comparing names.
                    if (opfPath[0] == null && local(qn).equals("rootfile"))
                        opfPath[0] = a.getValue("full-path");
                }
            });
            if (opfPath[0] == null)
                throw new DocException("broken", "This EPUB is damaged (no package file)");

            // Zips.safeName vets the declared path; a null result is treated the same as a missing
            // package file.
            String opfName = Zips.safeName(opfPath[0]);
            byte[] opf = opfName == null ? null : Zips.entry(zip, opfName, 8 * 1024 * 1024);
            if (opf == null)
                throw new DocException("broken", "This EPUB is damaged (package file missing)");
            // The Opf handler collects the manifest, the spine, the first title and the first
            // language.
            Opf pkg = new Opf();
            sax(opf, pkg);

            // opfDir ends in "/" or is empty; manifest hrefs are relative to it.
            String opfDir = dir(opfName);
            // Chapter titles from the TOC, keyed by resolved entry name.
            Map<String, String> titles = new HashMap<>();
            // EPUB3 nav document first, then NCX fallback.
            for (Opf.Item it : pkg.items.values()) {
                // Padding with spaces makes this a whole-token match: "nav scripted" matches,
                // "navigation" does not. When several nav items exist, the first label stored per
                // path wins.
                if (it.properties != null && (" " + it.properties + " ").contains(" nav ")) {
                    String np = resolve(opfDir, it.href);
                    byte[] navB = np == null ? null : Zips.entry(zip, np, 8 * 1024 * 1024);
                    // A nav document that fails to parse keeps whatever titles were gathered
                    // before the failure, and the book still opens.
                    if (navB != null) try {
                        sax(navB, new NavToc(dir(np), titles));
                    } catch (Exception ignored) { }
                }
            }
            // The NCX is consulted only when no nav document produced a title.
            if (titles.isEmpty()) {
                // The spine's toc attribute names the NCX item; without it, the first manifest
                // item with the NCX media type is used.
                Opf.Item ncx = pkg.tocId != null ? pkg.items.get(pkg.tocId) : null;
                if (ncx == null) for (Opf.Item it : pkg.items.values())
                    if ("application/x-dtbncx+xml".equals(it.mediaType)) { ncx = it; break; }
                if (ncx != null) {
                    String np = resolve(opfDir, ncx.href);
                    byte[] navB = np == null ? null : Zips.entry(zip, np, 8 * 1024 * 1024);
                    if (navB != null) try { sax(navB, new NcxToc(dir(np), titles)); } catch (Exception ignored) { }
                }
            }

            JSONArray chapters = new JSONArray();
            // Spine order is reading order; Opf has already left out itemrefs marked linear="no".
            for (String idref : pkg.spine) {
                Opf.Item it = pkg.items.get(idref);
                if (it == null || it.href == null) continue;
                String mt = it.mediaType == null ? "" : it.mediaType;
                // Only markup parts are kept: application/xhtml+xml passes, and so does
                // image/svg+xml, while images and styles are skipped.
                if (!mt.contains("html") && !mt.contains("xml")) continue;
                String p = resolve(opfDir, it.href);
                // A part Zips.entry returns as null is dropped silently, so a book with a few
                // missing parts still opens.
                byte[] body = p == null ? null : Zips.entry(zip, p, MAX_PART);
                if (body == null) continue;
                // titles is keyed by the resolved path without a fragment, the same form as p, so
                // a TOC link like "ch1.xhtml#s2" labels ch1.xhtml.
                String t = titles.get(p);
                // The HTML is decoded as UTF-8 whatever its XML declaration says, and path records
                // which archive entry each chapter came from.
                chapters.put(new JSONObject().put("title", t == null ? "" : t)
                        .put("html", new String(body, StandardCharsets.UTF_8))
                        .put("path", p));
            }
            if (chapters.length() == 0)
                throw new DocException("broken", "This EPUB has no chapters Reader can read");

            // The OPF title is used only when non-empty; otherwise the file name stands in.
            String title = pkg.title.length() > 0 ? pkg.title.toString().trim() : stripExt(name);
            // The structural nav: EPUB 3 landmarks and page-list.
            JSONArray landmarks = new JSONArray(), pageList = new JSONArray();
            // A second pass over the nav documents, separate from the title pass, fills landmarks
            // and pageList.
            for (Opf.Item it : pkg.items.values()) {
                if (it.properties != null && (" " + it.properties + " ").contains(" nav ")) {
                    String np = resolve(opfDir, it.href);
                    byte[] navB = np == null ? null : Zips.entry(zip, np, 8 * 1024 * 1024);
                    if (navB != null) try {
                        sax(navB, new NavExtra(dir(np), landmarks, pageList));
                    } catch (Exception ignored) { }
                }
            }
            // Same top-level shape as textual and docx (type, title, lang, chapters, notes), plus
            // landmarks and pageList.
            JSONObject book = new JSONObject().put("type", "epub").put("title", title)
                    .put("landmarks", landmarks).put("pageList", pageList)
                    .put("lang", pkg.lang.toString().trim())
                    .put("chapters", chapters).put("notes", new JSONArray());
            // Read-along data (media overlays), when the book ships it.
            try {
                // Any failure in the overlay data leaves the book without an "overlay" key rather
                // than failing the open.
                JSONObject ov = overlays(zip, pkg, opfDir);
                if (ov != null) book.put("overlay", ov);
            } catch (Exception ignored) { }
            return book;
        } catch (ZipException e) {
            throw new DocException("broken", "This EPUB is damaged and can't be opened");
        }
    }

    /** One merged read-along list for the whole book: each par's text target, the
     *  index of its audio file and its clip begin/end in seconds. */
    static JSONObject overlays(ZipFile zip, Opf pkg, String opfDir) throws Exception {
        // pars accumulates across the whole spine; files holds distinct audio paths, and each
        // par's "a" is an index into it.
        JSONArray pars = new JSONArray();
        List<String> files = new ArrayList<>();
        for (String idref : pkg.spine) {
            Opf.Item it = pkg.items.get(idref);
            // Only spine items whose manifest entry has a media-overlay attribute contribute; the
            // attribute is the id of the SMIL item.
            if (it == null || it.overlay == null) continue;
            Opf.Item mo = pkg.items.get(it.overlay);
            if (mo == null || mo.href == null) continue;
            String p = resolve(opfDir, mo.href);
            byte[] xml = p == null ? null : Zips.entry(zip, p, 8 * 1024 * 1024);
            if (xml == null) continue;
            String moDir = dir(p);
            // One handler per SMIL file; its fields describe the par currently open.
            sax(xml, new DefaultHandler() {
                String text, aud;
                double cb = -1, ce = -1;
                @Override public void startElement(String u, String ln, String qn, Attributes a) {
                    String l = local(qn);
                    // Resetting at each par stops one par from inheriting the text or audio of the
                    // one before.
                    if (l.equals("par")) { text = aud = null; cb = ce = -1; }
                    else if (l.equals("text")) {
                        String src = a.getValue("src");
                        if (src != null) {
                            // The text target is kept only when it has a fragment and a non-empty
                            // path; with moDir "OEBPS/", "ch1.xhtml#p3" becomes
                            // "OEBPS/ch1.xhtml#p3".
                            int h = src.indexOf('#');
                            String pre = h < 0 ? src : src.substring(0, h);
                            String r = pre.isEmpty() ? null : resolve(moDir, pre);
                            if (r != null && h >= 0) text = r + src.substring(h);
                        }
                    } else if (l.equals("audio")) {
                        // A missing src resolves to null, so that par is never emitted.
                        aud = resolve(moDir, a.getValue("src"));
                        cb = clock(a.getValue("clipBegin"));
                        ce = clock(a.getValue("clipEnd"));
                    }
                }
                @Override public void endElement(String u, String ln, String qn) {
                    // A par is emitted only when it has both a text target and audio.
                    if (local(qn).equals("par") && text != null && aud != null) {
                        // Linear search; the first par naming an audio file fixes that file's
                        // index.
                        int ai = files.indexOf(aud);
                        if (ai < 0) { files.add(aud); ai = files.size() - 1; }
                        try {
                            // A missing clipBegin (-1) is clamped to 0, while "e" keeps -1 when
                            // clipEnd is absent or unparsable.
                            pars.put(new JSONObject().put("t", text).put("a", ai)
                                    .put("b", Math.max(0, cb)).put("e", ce));
                        } catch (Exception ignored) { }
                    }
                }
            });
        }
        // Null means the book has no usable overlay, and epub then leaves out the key.
        if (pars.length() == 0 || files.isEmpty()) return null;
        JSONArray audio = new JSONArray();
        for (String s : files) audio.put(s);
        return new JSONObject().put("pars", pars).put("audio", audio);
    }

    /** SMIL clock values: 00:00:05.200, 0:00:05, 12.5s, 1200ms, 2min. */
    static double clock(String s) {
        // -1 stands for an absent or unparsable time throughout overlays.
        if (s == null) return -1;
        s = s.trim();
        try {
            if (s.contains(":")) {
                double t = 0;
                // Each colon field shifts by 60: "00:01:05.2" goes 0, then 1, then 1×60+5.2 = 65.2
                // seconds.
                for (String p : s.split(":")) t = t * 60 + Double.parseDouble(p);
                return t;
            }
            // "ms" must be tested before "s", since "1200ms" also ends in s; here it yields 1.2
            // seconds, and "2min" yields 120.
            if (s.endsWith("ms")) return Double.parseDouble(s.substring(0, s.length() - 2)) / 1000.0;
            if (s.endsWith("min")) return Double.parseDouble(s.substring(0, s.length() - 3)) * 60;
            if (s.endsWith("h")) return Double.parseDouble(s.substring(0, s.length() - 1)) * 3600;
            if (s.endsWith("s")) return Double.parseDouble(s.substring(0, s.length() - 1));
            return Double.parseDouble(s);
        } catch (NumberFormatException e) { return -1; }
    }

    /**
     * Decide from the local (prefix-stripped) element name: font obfuscation
     * (IDPF 2008 embedding and the Adobe {@code enc#RC} algorithm) is not DRM and
     * is left alone. Any other algorithm is treated as DRM so an opaque cipher can
     * never be silently misread. Any parse failure also defaults to DRM (fail safe).
     */
    static boolean drmEncrypted(byte[] xml) {
        // One-element array so the anonymous handler can record a hit.
        final boolean[] drm = {false};
        try {
            sax(xml, new DefaultHandler() {
                @Override public void startElement(String u, String ln, String qn, Attributes a) {
                    if (!local(qn).equals("EncryptionMethod")) return;
                    String alg = a.getValue("Algorithm");
                    if (alg == null) return;
                    if (alg.equals("http://www.idpf.org/2008/embedding")
                            || alg.equals("http://ns.adobe.com/pdf/enc#RC")) return;
                    drm[0] = true;
                }
            });
        } catch (Exception e) {
            // A parse failure counts as DRM, so an unreadable encryption.xml refuses the book.
            return true;
        }
        return drm[0];
    }

    // ---------------- DOCX ----------------

    static JSONObject docx(File f, String name) throws Exception {
        // Same zip-bomb limits as epub, checked before any entry is read.
        try (ZipFile zip = new ZipFile(f)) {
            Zips.checkZip(zip, MAX_PARTS, MAX_UNPACKED);
            // document.xml may be up to 60 MiB.
            byte[] doc = Zips.entry(zip, "word/document.xml", 60L * 1024 * 1024);
            if (doc == null) throw new DocException("broken", "This Word file is damaged");
            DocxBody body = new DocxBody();
            sax(doc, body);
            body.endParagraph();   // flush a trailing paragraph not closed by </w:p>
            byte[] core = Zips.entry(zip, "docProps/core.xml", 1024 * 1024);
            String title = "";
            if (core != null) {
                // The title is gathered from dc:title in core.xml; the literal "dc:" prefix is
                // matched, since the parser keeps prefixes.
                final StringBuilder sb = new StringBuilder();
                final boolean[] t = new boolean[1];
                try {
                    sax(core, new DefaultHandler() {
                        @Override public void startElement(String u, String ln, String qn, Attributes a) {
                            if (qn.equals("dc:title")) t[0] = true;
                        }
                        @Override public void characters(char[] c, int s, int n) {
                            if (t[0]) sb.append(c, s, n);
                        }
                        @Override public void endElement(String u, String ln, String qn) {
                            if (qn.equals("dc:title")) t[0] = false;
                        }
                    });
                } catch (Exception ignored) { }
                // If parsing core.xml fails partway, whatever title text was gathered is still
                // used.
                title = sb.toString().trim();
            }
            // A document with no non-empty paragraph is reported as broken.
            if (body.blocks.length() == 0)
                throw new DocException("broken", "This Word file has no text Reader can read");
            // A DOCX book is a single chapter of blocks, each tagged p, h or li.
            JSONObject ch = new JSONObject().put("title", "").put("blocks", body.blocks);
            return new JSONObject().put("type", "docx")
                    .put("title", title.isEmpty() ? stripExt(name) : title)
                    .put("lang", body.lang)
                    .put("chapters", new JSONArray().put(ch)).put("notes", new JSONArray());
        } catch (ZipException e) {
            throw new DocException("broken", "This Word file is damaged and can't be opened");
        }
    }

    /**
     * Turns document.xml into paragraph blocks. Element names are matched with their literal "w:"
     * prefix because sax is not namespace aware.
     */
    static final class DocxBody extends DefaultHandler {
        final JSONArray blocks = new JSONArray();
        private final StringBuilder cur = new StringBuilder();
        /**
         * Block kind of the current paragraph; it is reset to "p" at each paragraph start and
         * after each flush.
         */
        private String kind = "p";
        /**
         * A counter rather than a flag, so nesting such as w:delText inside w:del raises it to 2
         * and text resumes only after both close.
         */
        private int skip = 0;        // >0 inside deleted or field-instruction text
        private boolean inText, inPara;
        String lang = "";

        @Override public void startElement(String u, String ln, String qn, Attributes a) {
            switch (qn) {
                case "w:p":
                    // Starting a paragraph clears the buffer, so stray text before it is
                    // discarded.
                    inPara = true; cur.setLength(0); kind = "p"; break;
                case "w:pStyle": {
                    String v = a.getValue("w:val");
                    if (v != null) {
                        String s = v.toLowerCase(Locale.ROOT);
                        // The lower-cased style id must start with one of these words, and the
                        // trailing .* lets ids like "heading1char" or "titlealt" match too.
                        if (s.matches("(heading\\s*\\d*|title|subtitle|berschrift\\d*|titre\\d*).*"))
                            kind = "h";
                    }
                    break;
                }
                case "w:numPr":
                    // Numbering marks a list item unless the style already made the paragraph a
                    // heading.
                    if (!kind.equals("h")) kind = "li"; break;
                case "w:t":
                    // Only text inside w:t is collected; characters in other elements are ignored.
                    if (skip == 0) inText = true; break;
                case "w:tab":
                    // A tab becomes a space, which endParagraph later merges with its neighbours.
                    if (skip == 0 && inPara) cur.append(' '); break;
                case "w:br": case "w:cr":
                    // Breaks become newlines, which endParagraph keeps while trimming spaces
                    // around them.
                    if (skip == 0 && inPara) cur.append('\n'); break;
                case "w:lang": {
                    String v = a.getValue("w:val");
                    // The first w:lang seen sets the language for the whole document.
                    if (lang.isEmpty() && v != null) lang = v; break;
                }
                // Deleted revision / field text is content that was cut or is a raw
                // field instruction; include it and the document misreads and adds words.
                case "w:del": case "w:moveFrom": case "w:delText": case "w:instrText":
                    skip++; break;
            }
        }

        @Override public void characters(char[] c, int s, int n) {
            // Text counts only inside w:t and outside any skipped region.
            if (inText && skip == 0) cur.append(c, s, n);
        }

        @Override public void endElement(String u, String ln, String qn) {
            switch (qn) {
                case "w:t": inText = false; break;
                case "w:delText": case "w:instrText": case "w:del": case "w:moveFrom":
                    // Clamped at zero, so an unmatched end tag cannot push the counter negative,
                    // which would hide all later text.
                    skip = Math.max(0, skip - 1); break;
                case "w:p":
                    // After the flush, tabs and breaks outside a paragraph are ignored.
                    endParagraph();
                    inPara = false; break;
            }
        }

        /** Close the current paragraph, whether the document closed it or not (the
         *  final paragraph often has no closing tag). */
        void endParagraph() {
            String text = cur.toString().replace('\u00A0', ' ')
                    .replaceAll("[ \\t]+", " ").replaceAll(" *\n *", "\n").trim();
            // Empty paragraphs produce no block.
            if (!text.isEmpty()) try {
                blocks.put(new JSONObject().put("kind", kind).put("text", text));
            } catch (JSONException ignored) { }
            // Clearing here makes the extra flush in docx harmless: after a closing w:p the buffer
            // is already empty and nothing is added twice.
            cur.setLength(0); kind = "p";
        }
    }

    // ---------------- MOBI / AZW3 (honest detection only) ----------------

    static DocException mobi(File f) {
        // Reads the Palm database header: after the BOOKMOBI tag, offset 78 holds the big-endian
        // start of record 0.
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            // More than 90 bytes guarantees that every header offset read here exists.
            if (r.length() > 90) {
                r.seek(60);
                byte[] magic = new byte[8];
                r.readFully(magic);
                if (new String(magic, StandardCharsets.ISO_8859_1).equals("BOOKMOBI")) {
                    r.seek(78);
                    // readInt is signed; masking with 0xFFFFFFFFL turns it into an unsigned
                    // offset.
                    long recOff = r.readInt() & 0xFFFFFFFFL;
                    // Bounds check so the 16-bit field at offset 12 of record 0, which the MOBI
                    // header uses for the encryption type, lies inside the file.
                    if (recOff + 14 < r.length()) {
                        r.seek(recOff + 12);
                        if (r.readUnsignedShort() != 0)
                            return new DocException("drm",
                                    "This Kindle book is DRM-protected, so Reader can't open it");
                    }
                }
            }
        } catch (IOException ignored) { }
        // Every other outcome, including an I/O error while peeking, is reported as unsupported.
        return new DocException("unsupported",
                "Reader can't open Kindle files (AZW3/MOBI) yet. If the book has no DRM, "
              + "convert it to EPUB on the PC with Calibre, then open the EPUB.");
    }

    // ---------------- SAX plumbing and helpers ----------------

    static void sax(byte[] xml, DefaultHandler h) throws Exception {
        // A fresh factory for every call, so no parser state carries over between documents.
        javax.xml.parsers.SAXParserFactory spf = javax.xml.parsers.SAXParserFactory.newInstance();
        // Without namespace awareness, qualified names keep their prefixes; handlers either call
        // local or match prefixes such as "w:" literally.
        spf.setNamespaceAware(false);
        spf.setValidating(false);
        try { spf.setXIncludeAware(false); } catch (Throwable ignored) { }
        // Refuse DOCTYPE outright where the platform supports it (a doctype is never
        // needed in these formats), which alone kills the entity-expansion
        // amplification that limiting external reads does not stop.
        try { spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); }
        catch (Exception ignored) { }
        // Never fetch an external DTD or entity: a crafted document must not be able
        // to declare one (billion-laughs / XXE). Some parsers don't support these
        // features and throw; that is ignored.
        for (String f: new String[] {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
            try { spf.setFeature(f, false); } catch (Exception ignored) { }
        }
        // Each feature above is set on its own, so an unsupported one does not stop the others.
        XMLReader xr = spf.newSAXParser().getXMLReader();
        // Resolve every external reference to an empty document so a declared entity
        // expands to nothing instead of reaching the network or the disk.
        xr.setEntityResolver((pub, sys) -> new InputSource(new ByteArrayInputStream(new byte[0])));
        xr.setContentHandler(h);
        // DefaultHandler ignores recoverable errors and warnings but rethrows fatal ones, so
        // malformed XML ends the parse with an exception.
        xr.setErrorHandler(h);
        xr.parse(new InputSource(new ByteArrayInputStream(xml)));
    }

    /**
     * "dc:title" gives "title"; a name without a colon is returned unchanged.
     */
    static String local(String qn) {
        int i = qn.indexOf(':');
        return i < 0 ? qn : qn.substring(i + 1);
    }

    /**
     * "OEBPS/Text/ch1.xhtml" gives "OEBPS/Text/"; a path without a slash gives "", so resolve can
     * simply concatenate.
     */
    static String dir(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i + 1);
    }

    /**
     * Turns an href relative to dir into an archive entry name without its fragment, or null when
     * there is nothing to open.
     */
    static String resolve(String dir, String href) {
        if (href == null) return null;
        int hash = href.indexOf('#');
        String hrefPath = hash < 0 ? href : href.substring(0, hash);
        if (hrefPath.isEmpty()) return null;   // same-document fragment
        try {
            // Percent-decode, but protect literal '+' in file names: under the
            // form-decoder a '+' means space, which would corrupt the name and miss
            // the file. Protect it, decode, then the '+' comes back as itself.
            hrefPath = java.net.URLDecoder.decode(hrefPath.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) { }
        // Normalises the path: "OEBPS/" plus "../Images/a.png" pops OEBPS and gives
        // "Images/a.png". A ".." at the root is dropped, so the result never climbs above the
        // archive root, and empty segments from "//" or a leading "/" vanish.
        List<String> parts = new ArrayList<>();
        for (String seg : (dir + hrefPath).split("/")) {
            if (seg.isEmpty() || seg.equals(".")) continue;
            if (seg.equals("..")) { if (!parts.isEmpty()) parts.remove(parts.size() - 1); }
            else parts.add(seg);
        }
        // Null when nothing remains, for example "../"; callers treat that like a missing entry.
        return parts.isEmpty() ? null : String.join("/", parts);
    }

    /**
     * Display title from a file name: "C:\\books\\my_book.epub" becomes "my book". A null or empty
     * name gives "Document", and dot > 0 keeps a name like ".notes" whole.
     */
    static String stripExt(String name) {
        if (name == null || name.isEmpty()) return "Document";
        String base = name.replaceAll(".*[/\\\\]", "");
        int dot = base.lastIndexOf('.');
        if (dot > 0) base = base.substring(0, dot);
        return base.replace('_', ' ').trim();
    }

    /**
     * Reads up to n bytes, looping because one read may return fewer bytes than asked for.
     */
    private static byte[] head(File f, int n) throws IOException {
        byte[] buf = new byte[n];
        int got = 0;
        try (InputStream in = new FileInputStream(f)) {
            while (got < n) {
                int r = in.read(buf, got, n - got);
                if (r <= 0) break;
                got += r;
            }
        }
        // Trims the result to the bytes actually read, so callers' length checks reflect the real
        // file size.
        byte[] out = new byte[got];
        System.arraycopy(buf, 0, out, 0, got);
        return out;
    }

    /** OPF package file: metadata, manifest items and spine. */
    static final class Opf extends DefaultHandler {
        /**
         * Id of the NCX manifest item, taken from the spine's toc attribute.
         */
        String tocId;
        /**
         * LinkedHashMap keeps manifest order, so the nav scans and the NCX fallback search run in
         * document order; a repeated id replaces the earlier item.
         */
        final Map<String, Item> items = new LinkedHashMap<>();
        final List<String> spine = new ArrayList<>();
        final StringBuilder title = new StringBuilder();
        final StringBuilder lang = new StringBuilder();
        private boolean gotTitle, gotLang;   // only the first title and language
        // are kept (the guard stops later appends).
        private StringBuilder grab;          // collects dc:title / dc:language text

        /**
         * Any of these fields may be null when the attribute is absent.
         */
        static final class Item {
            String href, mediaType, properties, overlay;
        }

        @Override public void startElement(String u, String ln, String qn, Attributes a) {
            switch (local(qn)) {
                case "item": {
                    Item it = new Item();
                    it.href = a.getValue("href");
                    it.mediaType = a.getValue("media-type");
                    it.properties = a.getValue("properties");
                    it.overlay = a.getValue("media-overlay");
                    String id = a.getValue("id");
                    // Items without an id are dropped, since the spine refers to items only by id.
                    if (id != null) items.put(id, it);
                    break;
                }
                case "itemref": {
                    String idref = a.getValue("idref");
                    // Only linear="no" excludes an itemref; an absent or any other value keeps it.
                    if (idref != null && !"no".equals(a.getValue("linear")))
                        spine.add(idref);
                    break;
                }
                case "spine":
                    tocId = a.getValue("toc"); break;
                // Any element whose local name is title or language starts capture, unless one has
                // already been captured.
                case "title":        // dc:title or a bare <title>
                    if (!gotTitle) grab = title;
                    break;
                case "language":     // dc:language
                    if (!gotLang) grab = lang;
                    break;
            }
        }

        @Override public void characters(char[] c, int s, int n) {
            // grab is non-null only between a captured element's start and end tags.
            if (grab != null) grab.append(c, s, n);
        }

        @Override public void endElement(String u, String ln, String qn) {
            String l = local(qn);
            // The identity check closes capture only for the builder in use, and the got flags
            // stop later elements from appending.
            if (l.equals("title") && grab == title) { gotTitle = true; grab = null; }
            else if (l.equals("language") && grab == lang) { gotLang = true; grab = null; }
        }
    }

    /** EPUB3 nav document: maps each content file to the title of the first TOC
     *  entry that points into it. */
    static final class NavToc extends DefaultHandler {
        final String base;
        final Map<String, String> out;
        /**
         * depth counts every open element; tocDepth remembers where the toc nav opened, so a
         * nested nav closing does not end it.
         */
        boolean inToc; int depth = 0, tocDepth = 0;   // depth for nested <nav> children
        String href;
        StringBuilder text;
        NavToc(String base, Map<String, String> out) { this.base = base; this.out = out; }

        @Override public void startElement(String u, String ln, String qn, Attributes a) {
            depth++;
            String l = local(qn);
            // Only the nav whose type mentions "toc" counts.
            if (l.equals("nav") && !inToc) {
                String t = a.getValue("epub:type");
                if (t == null) t = a.getValue("type");
                // epub:type is tried before a plain type attribute; contains also matches values
                // like "doc-toc".
                if (t != null && t.contains("toc")) { inToc = true; tocDepth = depth; }
            }
            // Links inside the toc nav.
            if (inToc && l.equals("a")) { href = a.getValue("href"); text = new StringBuilder(); }
        }
        @Override public void characters(char[] c, int s, int n) { if (text != null) text.append(c, s, n); }
        @Override public void endElement(String u, String ln, String qn) {
            String l = local(qn);
            if (l.equals("a") && text != null) {
                // put keeps only the first label per path, and resolve drops the fragment, so
                // several links into one file leave the earliest label.
                put(out, resolve(base, href), text.toString());
                text = null; href = null;
            }
            // Only the nav element that opened the toc can close it.
            if (l.equals("nav") && inToc && depth == tocDepth) inToc = false;
            depth--;
        }
    }

    /**
     * Collapses whitespace in the label; a null path, an empty label or a path already present
     * leaves the map unchanged.
     */
    private static void put(Map<String, String> out, String path, String label) {
        if (path == null) return;
        String l = label == null ? "" : label.replaceAll("\\s+", " ").trim();
        if (!l.isEmpty() && !out.containsKey(path)) out.put(path, l);
    }

    /** NCX (EPUB2): navLabel text + the content src beside it. */
    static final class NcxToc extends DefaultHandler {
        final String base;
        final Map<String, String> out;
        NcxToc(String base, Map<String, String> out) { this.base = base; this.out = out; }
        /**
         * Every navLabel text seen so far; each content element takes the most recent one.
         */
        boolean inLabel; StringBuilder text;
        final List<String> labels = new ArrayList<>();

        @Override public void startElement(String u, String ln, String qn, Attributes a) {
            String l = local(qn);
            // In an NCX navPoint the navLabel comes before its content, so the last label
            // collected belongs to that content's point.
            if (l.equals("navLabel")) inLabel = true;
            else if (l.equals("text") && inLabel) text = new StringBuilder();
            else if (l.equals("content"))
                put(out, resolve(base, a.getValue("src")),
                        labels.isEmpty() ? "" : labels.get(labels.size() - 1));
        }
        @Override public void characters(char[] c, int s, int n) { if (text != null) text.append(c, s, n); }
        @Override public void endElement(String u, String ln, String qn) {
            String l = local(qn);
            // Storing the label only at text's end leaves content elements to pick it up from
            // labels.
            if (l.equals("text") && text != null) { labels.add(text.toString()); text = null; }
            if (l.equals("navLabel")) inLabel = false;
        }
    }

    /** EPUB 3 nav document: landmarks and page-list, with target section type. */
    static final class NavExtra extends DefaultHandler {
        final String base;
        final JSONArray lm, pg;
        /**
         * kind is 0 outside any tracked nav; navDepth records where the tracked nav opened.
         */
        int kind = 0, navDepth = 0, depth = 0;   // 1 = landmarks, 2 = page-list
        String href, type; StringBuilder text;
        NavExtra(String base, JSONArray lm, JSONArray pg) { this.base = base; this.lm = lm; this.pg = pg; }

        @Override public void startElement(String u, String ln, String qn, Attributes a) {
            depth++;
            String l = local(qn);
            if (l.equals("nav") && kind == 0) {
                String t = a.getValue("epub:type"); if (t == null) t = a.getValue("type");
                String r = a.getValue("role");
                // epub:type and role are joined, so either attribute can name the nav.
                String s = (t == null ? "" : t) + " " + (r == null ? "" : r);
                if (s.contains("landmarks")) { kind = 1; navDepth = depth; }
                else if (s.contains("page-list") || s.contains("doc-pagelist")) {
                    kind = 2; navDepth = depth; }
            } else if (l.equals("a") && kind != 0) {
                href = a.getValue("href"); type = a.getValue("epub:type");
                text = new StringBuilder();
            }
        }
        @Override public void characters(char[] c, int s, int n) { if (text != null) text.append(c, s, n); }
        @Override public void endElement(String u, String ln, String qn) {
            String l = local(qn);
            // A link without an href is dropped.
            if (l.equals("a") && text != null && href != null) {
                int h = href.indexOf('#');
                // The path is resolved without the fragment, which is then re-attached: base
                // "OEBPS/Nav/" and "../Text/p.xhtml#pg12" give "OEBPS/Text/p.xhtml#pg12".
                String path = resolve(base, h < 0 ? href : href.substring(0, h));
                if (path != null) try {
                    JSONObject o = new JSONObject()
                            .put("label", text.toString().trim().replaceAll("\\s+", " "))
                            .put("t", path + (h < 0 ? "" : href.substring(h)));
                    // landmarks carry their epub:type; the page-list is just page
                    // labels and needs no category
                    if (kind == 1) lm.put(o.put("type", type != null ? type : ""));
                    else pg.put(o);
                } catch (Exception ignored) { }
                // Cleared so characters outside a link are not collected.
                text = null; href = null;
            }
            // The nav that set kind ends when the parser returns to the depth at which it opened.
            if (l.equals("nav") && kind != 0 && depth == navDepth) kind = 0;
            depth--;
        }
    }
}
