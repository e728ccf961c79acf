package net.fenmeno.reader;

import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -q test -Dtest=Start -Dcall=segment -Ddata='{"paragraphs":["One. Two."]}'`
 * starts the app, sends Reader.<call> as the page would and prints the answer and the events the
 * plugin sent; -Dpick=file[,file...] answers a system picker the call opens, -Didle=ms lets the app
 * run on that long after the answer (to hear play out). Without -Dcall it only starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @After public void end() { App.end(); }

    @Test public void start() throws Exception {
        App app = App.start();
        String call = System.getProperty("call", "");
        if (call.isEmpty()) return;
        String pick = System.getProperty("pick", "");
        Uri[] picked = pick.isEmpty() ? new Uri[0] : Arrays.stream(pick.split(","))
                .map(f -> Uri.fromFile(new File(f.trim()).getAbsoluteFile())).toArray(Uri[]::new);
        String out;
        try {
            out = app.call(call, System.getProperty("data", "{}"), picked).toString(2);
        } catch (App.Rejected e) {
            out = "rejected: " + e.getMessage() + " (code " + e.code + ")" + (e.data == null ? "" : " " + e.data);
        }
        System.out.println("answer: " + out);
        app.idleFor(Long.getLong("idle", 0L));
        for (Object[] e : app.allEvents()) System.out.println("event " + e[0] + ": " + e[1]);
    }
}
