package net.fenmeno.reader;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens a text-based PDF into {@code {type:"pdf", title, lang:"", pages:N, chapters, notes}}
 * using PDFBox. Text comes out page by page; each page is split into lines, and the lines
 * are joined into paragraphs by TextTidy.
 *
 * Scanned PDFs (no extractable text) throw DocException kind "ocr"; password-protected
 * files throw kind "password"; damaged ones kind "broken".
 */
final class PdfText {

    private static volatile boolean ready;

    /**
     * @param displayHeaders true = keep running page headers/footers in the text. When they
     *        are removed, that is reported via the "headers" note.
     */
    static JSONObject open(Context ctx, File f, String fileName, boolean displayHeaders) throws Exception {
        if (!ready) {
            PDFBoxResourceLoader.init(ctx.getApplicationContext());
            ready = true;
        }

        // Split each page into lines (empty ones kept as blank rows).
        List<List<String>> pages = new ArrayList<>();
        boolean hadHeaders = false;
        String title;
        PDDocument doc;
        try {
            doc = PDDocument.load(f);
        } catch (InvalidPasswordException e) {
            throw new Docs.DocException("password", "This PDF is password-protected, so Reader can't open it");
        } catch (Exception e) {
            throw new Docs.DocException("broken", "This PDF is damaged and can't be opened");
        }
        try {
            int n = doc.getNumberOfPages();
            if (n == 0) throw new Docs.DocException("broken", "This PDF has no pages");
            int chars = 0;
            PDFTextStripper t = new PDFTextStripper();
            t.setSortByPosition(false); // per-page stream order; columns out of our hands
            t.setLineSeparator("\n");
            t.setParagraphEnd("\n");
            t.setPageEnd("\n");
            for (int p = 1; p <= n; p++) {
                t.setStartPage(p); t.setEndPage(p);
                String pt = t.getText(doc);
                chars += TextTidy.letters(pt);
                pages.add(new ArrayList<>(Arrays.asList(pt.split("\n", -1))));
            }
            // Too few letters for the page count: most likely scanned pictures.
            if (chars < Math.max(20, n * 5))
                throw new Docs.DocException("ocr", "No extractable text in this PDF — it may be scanned pictures. OCR isn't supported.");

            // Running headers/footers are dropped unless displayHeaders; a removal is reported.
            List<List<String>> kept = pages;
            if (!displayHeaders) {
                List<List<String>> clean = TextTidy.dropRunningHeaders(pages);
                for (int p = 0; p < pages.size(); p++)
                    if (clean.get(p).size() != pages.get(p).size()) { hadHeaders = true; break; }
                kept = clean;
            }

            List<String> all = new ArrayList<>();
            for (List<String> pg : kept) all.addAll(pg);

            // One paragraph block per joined paragraph.
            JSONArray blocks = new JSONArray();
            for (String blk : TextTidy.paragraphs(all))
                blocks.put(new JSONObject().put("kind", "p").put("text", blk));

            try {
                PDDocumentInformation info = doc.getDocumentInformation();
                title = (info != null && info.getTitle() != null) ? info.getTitle().trim() : "";
            } catch (Exception ignored) { title = ""; }
            if (title.isEmpty() || title.toLowerCase().matches("(untitled|microsoft word.*|document\\d*)"))
                title = Docs.stripExt(fileName);

            JSONArray notes = new JSONArray()
                .put("PDF reading order is best effort: pages with columns, boxes or tables may come out in an odd order.");
            if (hadHeaders) notes.put("headers");
            return new JSONObject()
                .put("type", "pdf")
                .put("title", title).put("lang", "")
                .put("pages", n)
                .put("chapters", new JSONArray().put(new JSONObject().put("title", "").put("blocks", blocks)))
                .put("notes", notes);
        } finally {
            try { doc.close(); } catch (Exception ignored) {}
        }
    }

    private PdfText() {}
}
