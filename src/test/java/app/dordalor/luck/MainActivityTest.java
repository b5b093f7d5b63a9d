/*
 * Starts MainActivity through Host and checks the shell around the web page: the app name, the
 * bridge's web view client, the loaded URL, a cover view and the cptn_open_url extra. The cover is
 * the content view's last child. The test answers the cover's JavaScript checks by hand through
 * the last evaluation callback: "0" means the page is not ready, "1" means it is. The last test
 * answers "0" every time, until the cover hides itself and loads an error page.
 */
package app.dordalor.luck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Also the README's start command, which prints what the app shows. */
    @Test
    public void start() throws Exception {
        Host host = Host.start();
        String app = host.activity.getString(ResourceIds.string.app_name), page = shadowOf(host.webView).getLastLoadedUrl();
        // deviceInfo serves both the printout and the check that the plugin reports the running
        // API level.
        JSONObject device = host.call("deviceInfo", null);
        System.out.println("app " + app + ", page " + page + ", plugin CptnNative: deviceInfo " + device
            + ", cover " + (cover(host).getVisibility() == View.VISIBLE ? "shown until the page shows .shell or #load" : "hidden"));
        assertEquals("Luck", app);
        assertTrue(host.activity.getBridge().getWebViewClient() instanceof CptnWebViewClient);
        assertTrue(page.startsWith("https://localhost"));
        assertEquals(android.os.Build.VERSION.SDK_INT, device.getInt("apiLevel"));
        assertEquals(View.VISIBLE, cover(host).getVisibility());
        // Half a second of looper time lets the cover issue its next check. Answers are
        // JSON-encoded strings, the form in which evaluateJavascript returns them.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After a "0" answer the cover stays visible.
        assertEquals(View.VISIBLE, cover(host).getVisibility());
        shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\""); // the page shows .shell
        Host.idle();
        // After "1" the cover is hidden, and no error page was loaded in its place.
        assertEquals(View.GONE, cover(host).getVisibility());
        assertNull(shadowOf(host.webView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void openUrlExtraLoadsAtStartAndWhenRunning() throws Exception {
        // With the extra present at launch, the web view loads that URL. newIntent checks the same
        // behaviour for an activity that is already running.
        Host host = Host.start(new Intent(Host.app(), MainActivity.class).putExtra("cptn_open_url", "http://127.0.0.1:8765/news?story=7"));
        assertEquals("http://127.0.0.1:8765/news?story=7", shadowOf(host.webView).getLastLoadedUrl());
        host.controller.newIntent(new Intent(Host.app(), MainActivity.class).putExtra("cptn_open_url", "http://127.0.0.1:8765/news"));
        Host.idle();
        assertEquals("http://127.0.0.1:8765/news", shadowOf(host.webView).getLastLoadedUrl());
    }

    @Test
    @Config(instrumentedPackages = "app.dordalor.luck.OpeningCover") // its clock is the looper's
    public void coverGivesUpToTheErrorPage() throws Exception {
        Host host = Host.start();
        // The page never shows its marker: each of the cover's checks is answered '0'.
        for (int i = 0; i < 42; i++) {
            // Forty-two rounds of 500 ms cover 21 s of looper time. Each round lets the cover run
            // another check and answers it "0", so the cover's give-up point must fall within that
            // span.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        }
        // Once it gives up, the cover is gone and an error page loaded through loadDataWithBaseURL
        // must contain the bridge's app URL.
        assertEquals(View.GONE, cover(host).getVisibility());
        String page = shadowOf(host.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(host.activity.getBridge().getAppUrl()));
    }

    /**
     * The cover is found as the last child of android.R.id.content, so it must be added after the
     * bridge's own views.
     */
    private static View cover(Host host) {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }
}
