/*
 * Serves one PDF page to the caller as JSON: total page count, the word list with each word's box
 * as 0..1 fractions of the page frame, an aspect ratio and, on request, a JPEG data URL. A single
 * loaded document is cached by file path and reused until a different file is asked for. Both the
 * cache and page share the class lock, so page requests never overlap with a reload. Words come
 * from a PDFTextStripper subclass that groups glyphs into boxes, and images come from Android's
 * PdfRenderer, which opens the file on its own.
 */
package net.fenmeno.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page rendering + positioned words for PDFs, via pdfbox-android. One open
 * document is cached; page requests are serialised, so none closes a document another reads.
 */
final class PdfPage {

    /**
     * Clamps to [0, 1] and rounds to four places: 0.123456 becomes 0.1235 and -0.2 becomes 0.
     */
    private static final float rd4(float v) { return Math.round(Math.max(0f, Math.min(1f, v)) * 10000) / 10000f; }

    /**
     * The cached document and its path change together, only under the class lock.
     */
    private static PDDocument doc;
    private static String docPath;

    private static synchronized PDDocument open(Context ctx, File f) throws Exception {
        // The same path reuses the cached document; a different path closes the old one first.
        if (doc != null && f.getPath().equals(docPath)) return doc;
        if (doc != null) { try { doc.close(); } catch (Exception ignored) {} doc = null; docPath = null; }
        PDFBoxResourceLoader.init(ctx.getApplicationContext());
        doc = PDDocument.load(f);
        docPath = f.getPath();
        return doc;
    }

    /**
     * One page's structure: positioned words (fractions of width/height) and, if maxWidth>0,
     * a rendered JPEG. maxWidth<=0 returns words only.
     */
    static synchronized JSONObject page(Context ctx, File f, int page, int maxWidth) throws Exception {
        JSONObject out = new JSONObject();
        PDDocument d = open(ctx, f);
        int total = d.getNumberOfPages();
        out.put("pages", total);
        // Pages are zero-based here.
        if (page < 0 || page >= total) throw new IllegalArgumentException("no such page");

        PDPage pg = d.getPage(page);
        PDRectangle box = pg.getCropBox();
        // Normalises rotation into 0..359, so -90 becomes 270.
        int rot = ((pg.getRotation() % 360) + 360) % 360;
        // A quarter turn swaps width and height, making the frame match the page as displayed.
        float frameW = rot == 90 || rot == 270 ? box.getHeight() : box.getWidth();
        float frameH = rot == 90 || rot == 270 ? box.getWidth() : box.getHeight();

        // Positioned words on the page's own top-left box.
        Words stripper = new Words(frameW, frameH);
        // The stripper counts pages from 1.
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        stripper.getText(d);
        // This aspect is height over width from the crop box and is replaced below when an image
        // is rendered.
        out.put("page", page).put("aspect", frameH / frameW).put("words", stripper.out);

        if (maxWidth > 0) {
            // Render with Android's own renderer.
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer pr = new PdfRenderer(pfd);
                 PdfRenderer.Page rp = pr.openPage(page)) {
                // Width is clamped to 200..1600; a 612 by 792 page at width 1600 gets height
                // round(792 * 1600 / 612) = 2071.
                int w = Math.max(200, Math.min(1600, maxWidth));
                int h = Math.max(1, Math.round(rp.getHeight() * (float) w / rp.getWidth()));
                Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // Pages may leave areas unpainted, and JPEG has no alpha, so the bitmap starts
                // white.
                bm.eraseColor(0xFFFFFFFF);
                rp.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 82, jpg);
                bm.recycle();
                out.put("img", "data:image/jpeg;base64," + Base64.encodeToString(jpg.toByteArray(), Base64.NO_WRAP));
                // The renderer's own geometry is what the image is in — prefer it over cropbox maths.
                out.put("aspect", h / (float) w);
            }
        }
        return out;
    }

    /** Positioned words on the page's own top-left box, fractions of width/height. */
    private static final class Words extends PDFTextStripper {
        /**
         * Each entry is [word, x, y, width, height].
         */
        final JSONArray out = new JSONArray();
        StringBuilder word = new StringBuilder();
        /**
         * The current word's running box, in the stripper's direction-adjusted coordinates.
         */
        float x0, y0, x1, y1;
        final float pw, ph;

        Words(float pw, float ph) throws IOException { this.pw = pw; this.ph = ph; setSortByPosition(false); }

        /**
         * Emits the pending word, if any, and always resets it.
         */
        private void flush() {
            if (word.length() > 0) {
                try {
                    out.put(new JSONArray().put(word.toString())
                            .put(rd4(x0 / pw)).put(rd4(y0 / ph))
                            .put(rd4((x1 - x0) / pw)).put(rd4((y1 - y0) / ph)));
                } catch (Exception ignored) {}
            }
            word.setLength(0);
        }

        @Override protected void writeString(String text, List<TextPosition> glyphs) {
            for (TextPosition g : glyphs) {
                String ch = g.getUnicode();
                // A missing or blank glyph ends the current word.
                if (ch == null || ch.trim().isEmpty()) { flush(); continue; }
                // Height is at least 0.7 times the font size, so glyphs that report a tiny height
                // still get a usable box.
                float h = Math.max(g.getHeightDir(), g.getFontSizeInPt() * 0.7f);
                float gx0 = g.getXDirAdj(), gx1 = gx0 + g.getWidthDirAdj();
                // The y value is a baseline measured from the top; with h = 10 and baseline 100
                // the box runs from 88.5 to 102.5.
                float gy0 = g.getYDirAdj() - h * 1.15f, gy1 = g.getYDirAdj() + h * 0.25f; // top-left box
                // A new word starts on a wide horizontal gap, or when the glyph jumps back on the line.
                if (word.length() > 0 && (gx0 < x1 - 2f || gx0 > x1 + Math.max(2f, h * 0.6f))) flush();
                // The first glyph seeds the box and later ones widen it to their union.
                if (word.length() == 0) { x0 = gx0; y0 = gy0; x1 = gx1; y1 = gy1; }
                else { x0 = Math.min(x0, gx0); y0 = Math.min(y0, gy0); x1 = Math.max(x1, gx1); y1 = Math.max(y1, gy1); }
                word.append(ch);
            }
            // Words never carry over from one string to the next.
            flush();
        }
        @Override protected void writeWordSeparator() { flush(); }
        @Override protected void writeLineSeparator() { flush(); }
    }

    private PdfPage() {}
}
