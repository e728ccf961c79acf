package net.fenmeno.reader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/** SKELETON (to be filled by its owner). */
final class Zips {
    private Zips() {}
    static byte[] entry(ZipFile zip, String name, long max) throws IOException { throw new UnsupportedOperationException("TODO"); }
    static void checkZip(ZipFile zip, int maxParts, long maxUnpacked) throws Docs.DocException { throw new UnsupportedOperationException("TODO"); }
    static String safeName(String path) { throw new UnsupportedOperationException("TODO"); }
    static byte[] readAll(InputStream in, long cap) throws IOException { throw new UnsupportedOperationException("TODO"); }
    static void deleteTree(File f) { throw new UnsupportedOperationException("TODO"); }
    static void extract(File archive, File dest, int maxEntries, long maxBytes) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
