package net.fenmeno.reader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

/** SKELETON (to be filled by its owner). */
public class ExportService extends Service {
    interface Listener { void onExport(Bundle b); }
    static volatile Listener listener;
    static volatile JSONObject benchProgress;
    static JSONObject pendingJob(Context c) { throw new UnsupportedOperationException("TODO"); }
    static void writeJob(Context c, JSONObject job) throws Exception { throw new UnsupportedOperationException("TODO"); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
