package net.fenmeno.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** SKELETON (to be filled by its owner). */
final class Voices {
    private Voices() {}
    static File dir(Context c) { throw new UnsupportedOperationException("TODO"); }
    static JSONArray list(Context c) { throw new UnsupportedOperationException("TODO"); }
    static JSONObject get(Context c, String id) { throw new UnsupportedOperationException("TODO"); }
    static void add(Context c, JSONObject voice) throws Exception { throw new UnsupportedOperationException("TODO"); }
    static void update(Context c, String id, String name, String lang) throws Exception { throw new UnsupportedOperationException("TODO"); }
    static void delete(Context c, String id) throws Exception { throw new UnsupportedOperationException("TODO"); }
    static JSONObject importFrom(Context c, List<Uri> uris, Consumer<String> say) throws Exception { throw new UnsupportedOperationException("TODO"); }
    static String displayName(ContentResolver cr, Uri uri) { throw new UnsupportedOperationException("TODO"); }
    static void copy(ContentResolver cr, Uri uri, File dest, long cap) throws IOException { throw new UnsupportedOperationException("TODO"); }
    static String sample(String lang) { throw new UnsupportedOperationException("TODO"); }
}
