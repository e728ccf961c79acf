package net.fenmeno.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/** The app's one screen: hosts ReaderPlugin and hands it what is shared or opened with the app. */
public class MainActivity extends com.getcapacitor.BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ReaderPlugin.class);
        // Handled before the bridge exists, so ReaderPlugin stashes it for takeShared. A restored
        // activity holds the same intent again, which was handled already.
        if (savedInstanceState == null) handle(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (intent == null) return;
        // The TTS engine's settings entry is an alias of this activity.
        if (intent.getComponent() != null
                && "net.fenmeno.reader.VoiceSettings".equals(intent.getComponent().getClassName())) {
            ReaderPlugin.openVoices();
            return;
        }
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (stream != null) copyIn(stream);
            else if ("text/plain".equals(intent.getType()) && text != null) ReaderPlugin.shared(text);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            copyIn(intent.getData());
        }
    }

    // Copies the document into the doc cache off the main thread, named as BenchReceiver.sharePath
    // names its copy. An empty path and name tell the page the share failed.
    private void copyIn(Uri uri) {
        android.content.ContentResolver cr = getContentResolver();
        File dir = ReaderPlugin.docCache(this);
        new Thread(() -> {
            try {
                String name = Voices.displayName(cr, uri);
                File out = new File(dir, "in-" + System.currentTimeMillis()
                        + (name.contains(".") ? name.substring(name.lastIndexOf('.'))
                            .replaceAll("[^.A-Za-z0-9]", "") : ""));
                Voices.copy(cr, uri, out, 200 * 1024 * 1024L);
                ReaderPlugin.sharedFile(out.getPath(), name);
            } catch (Exception e) { ReaderPlugin.sharedFile("", ""); }
        }).start();
    }
}
