package app.dordalor.luck;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

/**
 * The app's one activity: Capacitor's bridge with the CptnNative plugin, covered by OpeningCover
 * until the page shows itself. A notification tap's cptn_open_url is opened in the WebView.
 */
public class MainActivity extends BridgeActivity {

    static final String EXTRA_OPEN_URL = "cptn_open_url";

    private OpeningCover cover;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CptnNative.class);
        // BridgeActivity.load hands the start intent to onNewIntent, so a cptn_open_url that
        // started the app is opened there too.
        super.onCreate(savedInstanceState);
        if (bridge == null) return;
        bridge.setWebViewClient(new CptnWebViewClient(bridge));
        cover = new OpeningCover(this);
        cover.attach(bridge.getWebView(), new ContextAction(this, 0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intent == null ? null : intent.getStringExtra(EXTRA_OPEN_URL);
        if (bridge == null || TextUtils.isEmpty(url)) return;
        WebView webView = bridge.getWebView();
        webView.post(new WebViewScript(webView, url, 0));
    }

    /** Opens the address in the WebView. */
    static void loadOpenUrl(WebView view, String url) {
        view.loadUrl(url);
    }

    /** Shows the app's error page, with a link that offers the address again. */
    static void loadErrorUrl(WebView view, String url) {
        String href = TextUtils.htmlEncode(url == null ? "" : url);
        String html = "<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
            + "<body id=\"cptn-error\" style=\"background:#05070d;color:#e2e8f0;font-family:sans-serif;text-align:center\">"
            + "<p>تعذّر فتح الصفحة</p><p><a style=\"color:#facc15\" href=\"" + href + "\">إعادة المحاولة</a></p>"
            + "</body></html>";
        view.loadDataWithBaseURL(null, html, "text/html", "utf-8", url);
    }

    /**
     * The cover's give-up: the page never showed itself, so the cover lifts and the error page
     * offers the app's address again.
     */
    static void rescueFallback(MainActivity activity) {
        if (activity.bridge == null) return;
        if (activity.cover != null) activity.cover.reveal();
        WebView webView = activity.bridge.getWebView();
        webView.post(new WebViewScript(webView, activity.bridge.getAppUrl(), 1));
    }
}
