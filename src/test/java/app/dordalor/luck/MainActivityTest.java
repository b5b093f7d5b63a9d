package app.dordalor.luck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageWithThePluginAndTheCover() throws Exception {
        Host host = Host.start();
        assertEquals("Luck", host.activity.getString(ResourceIds.string.app_name));
        assertTrue(host.activity.getBridge().getWebViewClient() instanceof CptnWebViewClient);
        assertTrue(shadowOf(host.webView).getLastLoadedUrl().startsWith("https://localhost"));
        assertEquals(Build_SDK(), host.call("deviceInfo", null).getInt("apiLevel"));
        assertEquals(View.VISIBLE, cover(host).getVisibility());
    }

    @Test
    public void coverLiftsWhenThePageShowsItsMarker() throws Exception {
        Host host = Host.start();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, cover(host).getVisibility());
        shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        Host.idle();
        assertEquals(View.GONE, cover(host).getVisibility());
        assertEquals(null, shadowOf(host.webView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void openUrlExtraLoadsAtStartAndWhenRunning() throws Exception {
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
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        }
        assertEquals(View.GONE, cover(host).getVisibility());
        String page = shadowOf(host.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(host.activity.getBridge().getAppUrl()));
    }

    private static int Build_SDK() { return android.os.Build.VERSION.SDK_INT; }

    private static View cover(Host host) {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }
}
