package net.fenmeno.reader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/** Capped reads of zip entries, streams and archives, so a crafted file can't fill memory or disk. */
final class Zips {
    private Zips() {}

    /** The entry's bytes, null when there is no such entry; more than max bytes is refused. */
    static byte[] entry(ZipFile zip, String name, long max) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null || e.isDirectory()) return null;
        // The stated size is checked first; readAll still caps what really comes out.
        if (e.getSize() > max) throw new IOException("A part of this file is too big to open");
        try (InputStream in = zip.getInputStream(e)) {
            return readAll(in, max);
        }
    }

    /** The zip-bomb guard: too many entries or too many unpacked bytes is "toobig". */
    static void checkZip(ZipFile zip, int maxParts, long maxUnpacked) throws Docs.DocException {
        int parts = 0;
        long total = 0;
        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
            ZipEntry e = en.nextElement();
            parts++;
            total += Math.max(0, e.getSize());
            if (parts > maxParts || total > maxUnpacked)
                throw new Docs.DocException("toobig", "This file unpacks to more than Reader can hold");
        }
    }

    /** The entry path with "." and ".." worked out, or null when it is absolute or climbs out. */
    static String safeName(String path) {
        if (path == null) return null;
        String p = path.replace('\\', '/');
        if (p.startsWith("/") || p.matches("[A-Za-z]:.*")) return null;
        List<String> parts = new ArrayList<>();
        for (String seg : p.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) continue;
            if (seg.equals("..")) {
                if (parts.isEmpty()) return null;
                parts.remove(parts.size() - 1);
            } else parts.add(seg);
        }
        return parts.isEmpty() ? null : String.join("/", parts);
    }

    /** Every byte of the stream; more than cap bytes throws. */
    static byte[] readAll(InputStream in, long cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        long got = 0;
        for (int n; (n = in.read(buf)) != -1; ) {
            got += n;
            if (got > cap) throw new IOException("Too big to read");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Removes a file or a folder with everything in it (links are removed, not followed). */
    static void deleteTree(File f) {
        if (f == null) return;
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        f.delete();
    }

    /**
     * Unpacks an archive (a compressed or bare tar, or a zip) under dest. Entry count, unpacked
     * bytes and paths are checked; links and special files are skipped.
     */
    static void extract(File archive, File dest, int maxEntries, long maxBytes) throws IOException {
        InputStream s = new BufferedInputStream(new FileInputStream(archive));
        try {
            try {
                // .tar.bz2 / .tar.gz: unwrap the compression, then read the tar inside.
                s = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(s));
            } catch (CompressorException notCompressed) { /* a zip or a bare tar */ }
            ArchiveInputStream<?> in;
            try {
                in = new ArchiveStreamFactory().createArchiveInputStream(s);
            } catch (Exception e) {
                throw new IOException("Not an archive Reader can unpack");
            }
            if (!dest.isDirectory() && !dest.mkdirs()) throw new IOException("Couldn't make " + dest);
            int count = 0;
            long total = 0;
            byte[] buf = new byte[65536];
            for (ArchiveEntry e; (e = in.getNextEntry()) != null; ) {
                if (++count > maxEntries) throw new IOException("Archive has too many files");
                String name = safeName(e.getName());
                if (name == null) {
                    if (e.isDirectory()) continue;   // "./" and the like
                    throw new IOException("Archive path leaves its folder: " + e.getName());
                }
                File out = new File(dest, name);
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                if (e instanceof TarArchiveEntry && !((TarArchiveEntry) e).isFile()) continue;
                if (e instanceof ZipArchiveEntry && ((ZipArchiveEntry) e).isUnixSymlink()) continue;
                if (!in.canReadEntryData(e)) throw new IOException("Can't unpack " + name);
                File parent = out.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Couldn't make " + parent);
                try (OutputStream os = new FileOutputStream(out)) {
                    for (int n; (n = in.read(buf)) != -1; ) {
                        total += n;
                        if (total > maxBytes) throw new IOException("Archive unpacks too big");
                        os.write(buf, 0, n);
                    }
                }
            }
        } finally {
            s.close();
        }
    }
}
