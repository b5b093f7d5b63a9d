package app.dordalor.luck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.*;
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

    /** Waits, idling the main looper on a device that is online, until the condition holds. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long deadline = System.currentTimeMillis() + 20_000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            networkUp();
            idle();
        }
    }

    /** Posts the call as the page's bridge does and waits for its answer's data (or error). */
    JSONObject call(String method, JSONObject options) throws Exception {
        return answer(post(method, options));
    }

    String post(String method, JSONObject options) throws Exception {
        String id = "cb-" + (++callbacks);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", id).put("pluginId", "CptnNative").put("methodName", method)
            .put("options", options == null ? new JSONObject() : options).put("type", "message").toString());
        return id;
    }

    JSONObject answer(String id) throws Exception {
        String[] js = new String[1];
        await(() -> (js[0] = shadowOf(webView).getLastEvaluatedJavascript()) != null && js[0].contains("\"callbackId\":\"" + id + "\""));
        JSONObject answer = new JSONObject(js[0].substring(js[0].indexOf('(') + 1, js[0].lastIndexOf(')')));
        return answer.optBoolean("success", true) ? answer.getJSONObject("data") : answer.getJSONObject("error");
    }

    /** Calls a method that first asks the user (a consent screen), and answers as the user would. */
    JSONObject callAnswering(String method, int resultCode) throws Exception {
        String id = post(method, null);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, new Intent());
        return answer(id);
    }
}
