package app.dordalor.luck;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import backend.Backend;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (see README): launches MainActivity in its host, beside the backend stand-in, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Backend backend = new Backend(8765);
        try {
            Host.startWorkManager();
            Host host = Host.start();
            String page;
            try (InputStream in = host.activity.getAssets().open("public/index.html")) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            ViewGroup content = host.activity.findViewById(android.R.id.content);
            View cover = content.getChildAt(content.getChildCount() - 1);
            System.out.println("app:     " + host.activity.getString(ResourceIds.string.app_name));
            System.out.println("page:    " + shadowOf(host.webView).getLastLoadedUrl() + "  (public/index.html, .shell "
                + (page.contains("class=\"shell\"") ? "present" : "missing") + ")");
            System.out.println("plugin:  " + host.activity.getBridge().getPlugin("CptnNative").getId()
                + " -> deviceInfo " + host.call("deviceInfo", null));
            System.out.println("cover:   " + (cover.getVisibility() == View.VISIBLE ? "shown until the page shows .shell or #load" : "hidden"));
            System.out.println("backend: " + CptnApi.base(host.activity));
        } finally {
            backend.stop();
            Host.resetWorkManager();
        }
    }
}
