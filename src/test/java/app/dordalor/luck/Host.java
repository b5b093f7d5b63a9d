package app.dordalor.luck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Does the host's part (WebView package, start-up provider) and calls the plugin as the page does. */
final class Host {
    private static int callbacks;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;

    private Host(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "137.0.7151.89";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        idle();
    }

    static Host start() { return start(new Intent(app(), MainActivity.class)); }

    static Host start(Intent intent) { return new Host(intent); }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Posts the call as the page's bridge does and waits for its answer's data. */
    JSONObject call(String method, JSONObject options) throws Exception {
        String id = "cb-" + (++callbacks);
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", "CptnNative")
            .put("methodName", method).put("options", options == null ? new JSONObject() : options).put("type", "message");
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(msg.toString());
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                if (!answer.optBoolean("success", true)) return answer.getJSONObject("error");
                return answer.getJSONObject("data");
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }
}
