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

    /** The host's part for WorkManager: Android runs the start-up provider at launch. */
    static void startWorkManager() {
        app().getContentResolver().acquireContentProviderClient("app.dordalor.luck.androidx-startup").close();
    }

    /** WorkManager's and androidx.startup's statics outlive a test. */
    static void resetWorkManager() throws Exception {
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        for (String[] f : new String[][] {{"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.startup.AppInitializer", "sInstance"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The host's part for a connected device: the system tells the callbacks that the network is up. */
    static void networkUp() {
        android.net.ConnectivityManager cm = app().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        for (int c : new int[] {11, 12, 13, 14, 15, 16, 18, 19, 20, 21, 28}) shadowOf(caps).addCapability(c); // a plain validated internet network
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        android.net.Network network = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (android.net.ConnectivityManager.NetworkCallback cb : new java.util.ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cb.onAvailable(network);
            cb.onCapabilitiesChanged(network, caps);
            cb.onBlockedStatusChanged(network, false);
        }
    }

    /** Waits, idling the main looper, until the condition holds. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    /** Posts the call as the page's bridge does and waits for its answer's data (or error). */
    JSONObject call(String method, JSONObject options) throws Exception {
        return answer(post(method, options));
    }

    /** Posts the call as the page's bridge does; answer(id) waits for it. */
    String post(String method, JSONObject options) throws Exception {
        String id = "cb-" + (++callbacks);
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", "CptnNative")
            .put("methodName", method).put("options", options == null ? new JSONObject() : options).put("type", "message");
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(msg.toString());
        return id;
    }

    JSONObject answer(String id) throws Exception {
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
        throw new AssertionError("no answer to " + id);
    }
}
