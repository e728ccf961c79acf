package net.fenmeno.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** A browser for pages that need a person (a challenge, a sign-in): Done hands back the page's HTML. */
public class ChallengeActivity extends Activity {

    private static final int DONE = 1;
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // The site's cookies stay in the WebView's store, where Net.fetch finds them later.
        CookieManager.getInstance().setAcceptCookie(true);
        // Links and redirects stay in this WebView.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, DONE, 0, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    // Back leaves with Activity's default result, RESULT_CANCELED.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != DONE) return super.onOptionsItemSelected(item);
        web.evaluateJavascript("document.documentElement.outerHTML", value -> {
            try {
                // The value comes JSON-encoded: a string, or null when there is no document.
                Object html = new org.json.JSONTokener(value).nextValue();
                File out = new File(getCacheDir(), "page-" + System.currentTimeMillis() + ".html");
                try (FileOutputStream os = new FileOutputStream(out)) {
                    os.write((html instanceof String ? (String) html : "").getBytes(StandardCharsets.UTF_8));
                }
                CookieManager.getInstance().flush();
                setResult(RESULT_OK, new Intent().putExtra("path", out.getPath()).putExtra("url", web.getUrl()));
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
            }
            finish();
        });
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }
}
