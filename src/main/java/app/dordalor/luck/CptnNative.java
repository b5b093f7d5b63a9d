/*
 * Exposes native Android features to the WebView as a Capacitor plugin. Each @PluginMethod reads
 * options from the PluginCall, does its work or hands it to a service or worker, then settles the
 * call with a JSObject. Most session, capture, VPN, ping and watcher methods only send an action
 * Intent to their service, and the matching state methods read static fields those services
 * publish, so JavaScript drives start, poll-state and stop. Screen capture and VPN start first
 * need a system consent screen, whose result comes back through an @ActivityCallback before the
 * service is started. The APK update checks host and SHA-256 on the bridge thread, then streams,
 * hashes and opens the installer on a worker thread.
 */
package app.dordalor.luck;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.net.HttpURLConnection;

import androidx.core.app.NotificationManagerCompat;

/**
 * Native hooks for the WebView app: Luck Session notification and floating
 * overlay bubble, game launch, squad screen capture and OCR, self-update,
 * match mode and device diagnostics.
 */
@CapacitorPlugin(
    name = "CptnNative",
    permissions = @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
)
public class CptnNative extends Plugin {

    // Default package for openGame when the call passes no "package" option.
    private static final String GAME_PKG = "jp.konami.pesam";
    // Permission alias for the POST_NOTIFICATIONS runtime prompt.
    static final String NOTIFS = "notifications";

    /** Overlay capability — draw-over-other-apps (the floating bubble). */
    @PluginMethod
    public void overlayStatus(PluginCall call) {
        // Only "granted" varies, read from LuckSessionService.canOverlay at call time; "supported"
        // is always true, so the UI has to poll again after the user returns from settings.
        JSObject o = new JSObject();
        o.put("granted", LuckSessionService.canOverlay(getContext()));
        o.put("supported", true);
        call.resolve(o);
    }

    /** Launch the game (or the given package); reports why it could not open. */
    @PluginMethod
    public void openGame(PluginCall call) {
        // The optional "package" option overrides GAME_PKG. getLaunchIntentForPackage returns null
        // when the package is absent or has no launchable activity, and that case is reported as
        // not-installed-or-hidden.
        String pkg = call.getString("package", GAME_PKG);
        Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
        JSObject o = new JSObject();
        if (launch == null) {
            o.put("opened", false);
            o.put("reason", "not-installed-or-hidden");
            o.put("package", pkg);
            call.resolve(o);
            return;
        }
        // NEW_TASK starts the game in its own task rather than on top of this app's activity
        // stack.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(launch);
            o.put("opened", true);
            o.put("package", pkg);
            call.resolve(o);
        } catch (Exception e) {
            o.put("opened", false);
            o.put("reason", "launch-failed");
            call.resolve(o);
        }
    }

    /** Start the Luck Session service; the bubble only if requested and overlay is granted. */
    @PluginMethod
    public void startSession(PluginCall call) {
        // percent and expiresAt default to 0 when absent. expiresAt is read as a long from the raw
        // JSON data, so values beyond int range are kept intact.
        int percent = call.getInt("percent", 0);
        long expiresAt = call.getData().optLong("expiresAt", 0L);
        // Boolean.TRUE.equals maps a null result from getBoolean to false.
        boolean wantBubble = Boolean.TRUE.equals(call.getBoolean("bubble", false));
        // Pack identity: name and image URL.
        String packName = call.getString("packName", "");
        String packImageUrl = call.getString("packImageUrl", "");
        // The bubble extra is true only when the caller asked for it and overlay permission is
        // held at this moment. The null guards send "" instead of null extras.
        Intent i = new Intent(getContext(), LuckSessionService.class)
            .setAction("app.dordalor.luck.SESSION_START")
            .putExtra("percent", percent)
            .putExtra("expiresAt", expiresAt)
            .putExtra("packName", packName == null ? "" : packName)
            .putExtra("packImageUrl", packImageUrl == null ? "" : packImageUrl)
            .putExtra("bubble", wantBubble && LuckSessionService.canOverlay(getContext()));
        JSObject o = new JSObject();
        // Settle the call even if startService throws.
        try {
            getContext().startService(i);
            o.put("started", true);
        } catch (Exception e) {
            o.put("started", false);
            o.put("reason", String.valueOf(e.getMessage()));
        }
        // The bubble flag is computed again for the reply, even when startService failed, so
        // started false with bubble true is a possible combination.
        o.put("bubble", wantBubble && LuckSessionService.canOverlay(getContext()));
        call.resolve(o);
    }

    /**
     * Screen-capture squad build: requires the overlay permission, then asks for
     * screen-capture consent and starts {@link SquadCaptureService}. The result
     * is read via {@link #getSquadResult}.
     */
    @PluginMethod
    public void startSquadCapture(PluginCall call) {
        // Overlay permission is checked before capture consent, so a user without it never sees
        // the consent dialog.
        if (!LuckSessionService.canOverlay(getContext())) {
            JSObject o = new JSObject();
            o.put("started", false);
            o.put("reason", "overlay-required");
            call.resolve(o);
            return;
        }
        // getSystemService may return null, which is reported as no-projection-service instead of
        // failing with an exception.
        MediaProjectionManager mpm = (MediaProjectionManager)
            getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mpm == null) {
            JSObject o = new JSObject();
            o.put("started", false);
            o.put("reason", "no-projection-service");
            call.resolve(o);
            return;
        }
        // Capacitor saves the call and passes it to squadConsent together with the consent result;
        // nothing is resolved here.
        startActivityForResult(call, mpm.createScreenCaptureIntent(), "squadConsent");
    }

    // Receives the screen-capture consent result. With no saved call there is nothing to settle.
    // On approval it clears the previous result and error, then passes the result code and data
    // Intent to SquadCaptureService.
    @ActivityCallback
    private void squadConsent(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject o = new JSObject();
        // A cancelled dialog and an OK result without data are both reported as denied.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            o.put("started", false);
            o.put("denied", true);
            call.resolve(o);
            return;
        }
        // The shared statics are reset before the service starts, so squadCaptureState and
        // getSquadResult cannot present output from an earlier run as this run's.
        SquadCaptureService.lastError = "";
        SquadCaptureService.lastResult = null;
        Intent i = new Intent(getContext(), SquadCaptureService.class)
            .setAction("app.dordalor.luck.SQUAD_START")
            .putExtra("resultCode", result.getResultCode())
            .putExtra("resultData", result.getData());
        try {
            // From API 26 (O) a service started this way must be promoted to foreground, so
            // startForegroundService is used there and plain startService below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(i);
            } else {
                getContext().startService(i);
            }
            o.put("started", true);
        } catch (Exception e) {
            o.put("started", false);
            o.put("reason", String.valueOf(e.getMessage()));
        }
        call.resolve(o);
    }

    @PluginMethod
    public void stopSquadCapture(PluginCall call) {
        // Sends the stop action and reports stopped true even if the Intent could not be
        // delivered; the real state comes from squadCaptureState.
        try {
            getContext().startService(new Intent(getContext(), SquadCaptureService.class)
                .setAction("app.dordalor.luck.SQUAD_STOP"));
        } catch (Exception ignored) {}
        JSObject o = new JSObject();
        o.put("stopped", true);
        call.resolve(o);
    }

    /** Capture progress and last-result state. */
    @PluginMethod
    public void squadCaptureState(PluginCall call) {
        // Reads statics published by SquadCaptureService. hasResult only signals that a result is
        // waiting; the JSON itself is fetched with getSquadResult.
        JSObject o = new JSObject();
        o.put("running", SquadCaptureService.running);
        o.put("hasResult", SquadCaptureService.lastResult != null);
        o.put("resultAt", SquadCaptureService.resultAt);
        o.put("lastError", SquadCaptureService.lastError);
        o.put("overlayGranted", LuckSessionService.canOverlay(getContext()));
        call.resolve(o);
    }

    /**
     * Device capability snapshot. Each section is guarded so a failing getter
     * only adds a note to {@code errors}; missing fields mean the device could
     * not report them.
     */
    @PluginMethod
    public void deviceInfo(PluginCall call) {
        // Build fields are static constants and sit outside the guards; each section that calls a
        // system service gets its own try.
        JSObject o = new JSObject();
        StringBuilder err = new StringBuilder();
        o.put("model", Build.MODEL);
        o.put("brand", Build.BRAND);
        o.put("manufacturer", Build.MANUFACTURER);
        o.put("androidVersion", Build.VERSION.RELEASE);
        o.put("apiLevel", Build.VERSION.SDK_INT);
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                getContext().getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes are divided by 1024*1024 in long arithmetic before the int cast; for example,
            // 6,000,000,000 bytes gives 5722 MB.
            o.put("ramTotalMb", (int) (mi.totalMem / (1024L * 1024L)));
            o.put("ramAvailMb", (int) (mi.availMem / (1024L * 1024L)));
            o.put("lowRam", mi.lowMemory);
        } catch (Throwable t) { err.append("ram:").append(t.getClass().getSimpleName()).append(" "); }
        try {
            // Measures the volume holding the app's files directory, not every storage volume on
            // the device.
            android.os.StatFs sf = new android.os.StatFs(getContext().getFilesDir().getAbsolutePath());
            o.put("storageFreeMb", (int) (sf.getAvailableBytes() / (1024L * 1024L)));
            o.put("storageTotalMb", (int) (sf.getTotalBytes() / (1024L * 1024L)));
        } catch (Throwable t) { err.append("storage:").append(t.getClass().getSimpleName()).append(" "); }
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // The API-level test short-circuits, so below 24 the PowerManager method is never
            // called and the value is false.
            o.put("sustainedModeSupported",
                Build.VERSION.SDK_INT >= 24 && pm.isSustainedPerformanceModeSupported());
        } catch (Throwable t) { err.append("sustained:").append(t.getClass().getSimpleName()).append(" "); }
        // errors is "" when every section succeeded.
        o.put("errors", err.toString().trim());
        call.resolve(o);
    }

    /**
     * Battery temperature (°C) and level, plus the device thermal status on API 29+.
     */
    @PluginMethod
    public void thermalInfo(PluginCall call) {
        JSObject o = new JSObject();
        StringBuilder err = new StringBuilder();
        try {
            // Registering a null receiver for the sticky battery broadcast returns its last Intent
            // without installing a receiver.
            Intent b = getContext().registerReceiver(null,
                new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b != null) {
                // EXTRA_TEMPERATURE is in tenths of a degree, so 352 becomes 35.2. A missing (-1)
                // or non-positive value is left out rather than reported.
                int t = b.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, -1);
                if (t > 0) o.put("battTempC", t / 10.0);
                int lvl = b.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
                // The raw EXTRA_LEVEL value is passed through without scaling by EXTRA_SCALE; -1
                // means absent and is dropped.
                if (lvl >= 0) o.put("battLevel", lvl);
            }
        } catch (Throwable t) { err.append("batt:").append(t.getClass().getSimpleName()).append(" "); }
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                // getCurrentThermalStatus returns one of the PowerManager THERMAL_STATUS_* int
                // constants, passed through unchanged.
                o.put("thermalStatus", pm.getCurrentThermalStatus());
            }
        } catch (Throwable t) { err.append("thermal:").append(t.getClass().getSimpleName()).append(" "); }
        o.put("errors", err.toString().trim());
        call.resolve(o);
    }

    /**
     * Latest parsed squad result, polled by the WebView; {@code consume:true}
     * clears it once read.
     */
    @PluginMethod
    public void getSquadResult(PluginCall call) {
        JSObject o = new JSObject();
        // The static is read once into json, so the returned value and the consume check refer to
        // the same string.
        String json = SquadCaptureService.lastResult;
        o.put("json", json);
        o.put("resultAt", SquadCaptureService.resultAt);
        // Clearing happens only when a result exists and the caller passed consume true; otherwise
        // repeated polls return the same JSON.
        if (json != null && Boolean.TRUE.equals(call.getBoolean("consume", false))) {
            // Clear so a stale result is not applied again.
            SquadCaptureService.lastResult = null;
        }
        call.resolve(o);
    }

    /** Stop the Luck Session service. */
    @PluginMethod
    public void stopSession(PluginCall call) {
        Intent i = new Intent(getContext(), LuckSessionService.class)
            .setAction("app.dordalor.luck.SESSION_STOP");
        // Settle the call even if startService throws.
        try { getContext().startService(i); } catch (Exception ignored) {}
        JSObject o = new JSObject();
        o.put("stopped", true);
        call.resolve(o);
    }

    /**
     * Open the app's notification settings on API 26+, or its app-details page
     * on older versions.
     */
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Intent i;
        // API 26 added a per-app notification settings screen. Older versions fall back to the app
        // details page, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        }
        // NEW_TASK is added on both branches before the single startActivity call.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSObject o = new JSObject();
        try {
            getContext().startActivity(i);
            o.put("opened", true);
        } catch (Exception e) {
            o.put("opened", false);
        }
        call.resolve(o);
    }

    @PluginMethod
    public void requestOverlay(PluginCall call) {
        // Opens the system overlay-permission screen for this package. "granted" is read right
        // after startActivity returns, so it shows the state before the user acts, and the caller
        // must check again later.
        JSObject o = new JSObject();
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            o.put("opened", true);
        } catch (Exception e) {
            o.put("opened", false);
        }
        o.put("granted", LuckSessionService.canOverlay(getContext()));
        call.resolve(o);
    }

    /** Ask for POST_NOTIFICATIONS on API 33+; granted right away below that. */
    @PluginMethod
    public void ensureNotifications(PluginCall call) {
        JSObject o = new JSObject();
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so true is returned
        // without prompting. Whether notifications are switched off in settings is not checked
        // here.
        if (Build.VERSION.SDK_INT < 33) {
            o.put("granted", true);
            call.resolve(o);
            return;
        }
        // An already-granted permission resolves immediately, with no dialog.
        if (getPermissionState(NOTIFS) == PermissionState.GRANTED) {
            o.put("granted", true);
            call.resolve(o);
            return;
        }
        // The call is saved and resumed in notifResult after the system dialog closes.
        requestPermissionForAlias(NOTIFS, call, "notifResult");
    }

    // Permission callback for ensureNotifications. It rereads the permission state instead of
    // inspecting a result, so a dismissed dialog resolves granted false.
    @PermissionCallback
    private void notifResult(PluginCall call) {
        JSObject o = new JSObject();
        o.put("granted", getPermissionState(NOTIFS) == PermissionState.GRANTED);
        call.resolve(o);
    }

    /**
     * Post a test notification; on API 33+ POST_NOTIFICATIONS must be granted.
     */
    @PluginMethod
    public void testNotification(PluginCall call) {
        JSObject o = new JSObject();
        // On API 33+ a missing permission is reported before NewsPollWorker is reached; below 33
        // only the worker's return value decides.
        if (Build.VERSION.SDK_INT >= 33
                && getPermissionState(NOTIFS) != PermissionState.GRANTED) {
            o.put("sent", false);
            o.put("reason", "no-permission");
            call.resolve(o);
            return;
        }
        // Any false return from showTestNotification is reported as notifications-disabled.
        boolean sent = NewsPollWorker.showTestNotification(getContext());
        o.put("sent", sent);
        if (!sent) o.put("reason", "notifications-disabled");
        call.resolve(o);
    }

    /** Session telemetry: notification posted, bubble shown, last error. */
    @PluginMethod
    public void sessionState(PluginCall call) {
        JSObject o = new JSObject();
        // Combines statics published by LuckSessionService with two live checks: overlay
        // permission and whether the app's notifications are enabled system-wide.
        o.put("notifPosted", LuckSessionService.notifPosted);
        o.put("bubbleUp", LuckSessionService.bubbleUp);
        o.put("lastError", LuckSessionService.lastError);
        o.put("overlayGranted", LuckSessionService.canOverlay(getContext()));
        o.put("notifEnabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(o);
    }

    // ───────── News alerts ─────────

    /** News-alerts state: enabled, interval, last check, last result, since. */
    @PluginMethod
    public void newsAlertsState(PluginCall call) {
        call.resolve(newsAlertsJson());
    }

    /** On → enable the worker and register FCM; off → disable the worker. */
    @PluginMethod
    public void setNewsAlerts(PluginCall call) {
        // A missing "enabled" option counts as off and disables the worker. baseUrl is passed to
        // enable as given, defaulting to "".
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        String baseUrl = call.getString("baseUrl", "");
        if (enabled) {
            NewsPollWorker.enable(getContext(), baseUrl);
            // FCM registration runs only when enabling, synchronously on the calling thread, and
            // its failures are swallowed so the call still resolves.
            tryRegisterFcm();
        } else {
            NewsPollWorker.disable(getContext());
        }
        // Replies with the same object as newsAlertsState, read after the change has been applied.
        call.resolve(newsAlertsJson());
    }

    /** Queue a one-shot news check. */
    @PluginMethod
    public void checkNewsNow(PluginCall call) {
        JSObject o = new JSObject();
        // "queued" carries whatever runOnce returns.
        o.put("queued", NewsPollWorker.runOnce(getContext()));
        call.resolve(o);
    }

    /** App version and install permission; errors are reported in the result. */
    @PluginMethod
    public void appVersion(PluginCall call) {
        JSObject o = new JSObject();
        try {
            PackageManager pm = getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getContext().getPackageName(), 0);
            // getLongVersionCode exists only from API 28; earlier versions use the int versionCode
            // field, so both paths report a number.
            o.put("versionCode", Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
            o.put("versionName", pi.versionName);
            o.put("packageName", pi.packageName);
            // The per-app install permission starts at API 26; below that nothing is checked, and
            // true is reported.
            o.put("canInstall", Build.VERSION.SDK_INT >= 26 ? pm.canRequestPackageInstalls() : true);
        } catch (Exception e) {
            // On failure versionCode is 0 and versionName is "", so the UI still gets both fields;
            // packageName and canInstall are omitted.
            o.put("versionCode", 0);
            o.put("versionName", "");
            o.put("error", e.getClass().getSimpleName());
        }
        call.resolve(o);
    }

    // ───────── APK self-update ─────────
    // Download the APK in the background, then open the system package installer.

    /** Only https downloads from these hosts are installed. */
    private static final String[] ALLOWED_APK_HOSTS = {
        "apk-bucket.example",
        "update-backend.example"
    };

    // Accepts the URL only when its scheme is https (any case) and its lower-cased host equals one
    // of ALLOWED_APK_HOSTS exactly. A subdomain of an allowed host does not match, and any parse
    // error returns false.
    private static boolean isAllowedApkUrl(String url) {
        try {
            java.net.URL u = new java.net.URL(url);
            if (!"https".equalsIgnoreCase(u.getProtocol())) return false;
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase(java.util.Locale.ROOT);
            for (String allowed : ALLOWED_APK_HOSTS) {
                if (host.equals(allowed)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The download runs on a worker thread so the bridge stays responsive; the
     * call is settled from there. Fails closed: a URL outside the allowed hosts
     * or a missing/invalid SHA-256 blocks the download.
     */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url", "");
        // A null or disallowed URL rejects with a user-facing message before any hash or
        // permission check.
        if (url == null || !isAllowedApkUrl(url)) {
            call.reject("\u0631\u0627\u0628\u0637 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d \u2014 \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u064a\u064f\u0646\u0632\u064e\u0651\u0644 \u0645\u0646 \u062e\u0648\u0627\u062f\u0645 Cptn \u0641\u0642\u0637");
            return;
        }
        // String.valueOf turns a null option into "null", which then fails the pattern. After
        // trimming and lower-casing, the hash must be exactly 64 hex digits, so an upper-case hash
        // is accepted.
        String sha256 = String.valueOf(call.getString("sha256", "")).trim().toLowerCase();
        if (!sha256.matches("^[0-9a-f]{64}$")) {
            call.reject("\u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0628\u0644\u0627 \u0628\u0635\u0645\u0629 \u0645\u0639\u062a\u0645\u062f\u0629 \u2014 \u0623\u064f\u0644\u063a\u064a \u0627\u0644\u062a\u0646\u0632\u064a\u0644");
            return;
        }
        PackageManager pm = getContext().getPackageManager();
        // Without the per-app install permission, no download is started. The caller gets
        // needsPermission and must call again after the user enables it.
        if (Build.VERSION.SDK_INT >= 26 && !pm.canRequestPackageInstalls()) {
            // Open the system toggle and report needsPermission.
            Intent allow = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            allow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failure to open the settings screen is ignored; the reply is the same either way.
            try { getContext().startActivity(allow); } catch (Exception ignored) {}
            JSObject o = new JSObject();
            o.put("needsPermission", true);
            call.resolve(o);
            return;
        }

        // Worker thread keeps the JS bridge responsive during the download.
        new Thread(new DeferredCall(this, url, sha256, call)).start();
    }

    /** The download worker's body, started through DeferredCall kind 1. */
    static void runDownload(CptnNative plugin, String url, String sha256, PluginCall call) {
        // Static entry point that takes the plugin instance explicitly, so the private download
        // method can be reached from outside this class.
        plugin.download(url, sha256, call);
    }

    /** Stream the APK to cache/updates, verify SHA-256, open the stock installer. */
    private void download(String urlStr, String expectedSha256, PluginCall call) {
        // Runs on the worker thread started by downloadAndInstall and settles the call there,
        // either resolving after the installer opens or rejecting with the failing step's message.
        // apk and conn are declared before the try so finally can disconnect.
        File apk = null;
        HttpURLConnection conn = null;
        try {
            File dir = new File(getContext().getCacheDir(), "updates");
            // A failed mkdirs is fatal only when the directory still does not exist.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new Exception("\u062a\u0639\u0630\u0651\u0631 \u0625\u0646\u0634\u0627\u0621 \u0645\u062c\u0644\u062f \u0627\u0644\u062a\u0646\u0632\u064a\u0644");
            }
            // The fixed file name means each download replaces the previous one. A leftover file
            // that cannot be deleted aborts the download.
            apk = new File(dir, "cptn-update.apk");
            if (apk.exists() && !apk.delete()) throw new Exception("\u062a\u0639\u0630\u0651\u0631 \u062d\u0630\u0641 \u062a\u0646\u0632\u064a\u0644 \u0633\u0627\u0628\u0642");

            conn = (HttpURLConnection) new java.net.URL(urlStr).openConnection();
            // 20 s to connect and 60 s of read timeout. The read timeout applies to each read that
            // waits for data, not to the whole transfer.
            conn.setConnectTimeout(20_000);
            conn.setReadTimeout(60_000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Any final status other than 200 becomes an error carrying the code.
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("\u0627\u0644\u062e\u0627\u062f\u0645 \u0631\u062f\u0651 " + code);

            // Each buffer is hashed as it is written, so the file is never read back to compute
            // the digest.
            java.security.MessageDigest digest =
                java.security.MessageDigest.getInstance("SHA-256");
            try (java.io.InputStream in = conn.getInputStream();
                 java.io.FileOutputStream out = new java.io.FileOutputStream(apk)) {
                byte[] buf = new byte[16384];
                int n;
                // Copying stops when read returns -1 at end of stream; only the n bytes actually
                // read are written and hashed.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                }
            }
            // Files under 1024 bytes are rejected before the digest is compared.
            if (apk.length() < 1024) throw new Exception("\u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u0645\u0646\u0632\u064e\u0651\u0644 \u0635\u063a\u064a\u0631/\u0641\u0627\u0631\u063a");

            StringBuilder actual = new StringBuilder();
            // "%02x" formats a signed byte as two lower-case hex digits; for example (byte) -1
            // gives "ff", matching the lower-cased expected value.
            for (byte b : digest.digest()) actual.append(String.format("%02x", b));
            // When the hash comes from downloadAndInstall it is always 64 hex digits, so the
            // comparison runs there. On a mismatch the file is deleted before throwing.
            if (!expectedSha256.isEmpty() && !expectedSha256.equals(actual.toString())) {
                apk.delete();
                throw new Exception("\u0628\u0635\u0645\u0629 \u0627\u0644\u0645\u0644\u0641 \u0644\u0627 \u062a\u0637\u0627\u0628\u0642 \u0627\u0644\u0645\u062a\u0648\u0642\u064e\u0651\u0639 \u2014 \u0623\u064f\u0644\u063a\u064a \u0627\u0644\u062a\u062b\u0628\u064a\u062a");
            }

            // The authority is the package name plus ".fileprovider" and must match the
            // FileProvider the app declares. The content URI with a read grant lets the installer
            // read a file in this app's cache.
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // "started" true only means the installer activity was opened, not that installation
            // finished.
            getContext().startActivity(intent);

            JSObject o = new JSObject();
            o.put("started", true);
            o.put("bytes", apk.length());
            call.resolve(o);
        } catch (Exception e) {
            // Every failure, including a bad status, a hash mismatch or a FileProvider error,
            // rejects with the exception message appended.
            call.reject("\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u0646\u0632\u064a\u0644: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ───────── Match Mode ─────────
    // VpnService-based; the first consent comes back through matchConsent.

    /** VPN consent state and live diagnostics. */
    @PluginMethod
    public void matchModeStatus(PluginCall call) {
        JSObject o = new JSObject();
        // running and lastError are statics published by MatchModeVpnService.
        o.put("running", MatchModeVpnService.running);
        o.put("lastError", MatchModeVpnService.lastError);
        // consented is true when VpnService.prepare returns null, meaning no consent dialog is
        // needed.
        o.put("consented", VpnService.prepare(getContext()) == null);
        call.resolve(o);
    }

    @PluginMethod
    public void startMatchMode(PluginCall call) {
        // VpnService.prepare returns a system intent until the user has granted
        // this app the VPN-consent dialog, else null.
        Intent prep = VpnService.prepare(getContext());
        if (prep != null) {
            // The saved call resumes in matchConsent once the consent screen closes.
            startActivityForResult(call, prep, "matchConsent");
            return;
        }
        launchMatch(call);
    }

    // Any result other than RESULT_OK, including backing out, resolves denied. RESULT_OK goes on
    // to launchMatch with the same call.
    @ActivityCallback
    private void matchConsent(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() == Activity.RESULT_OK) {
            launchMatch(call);
            return;
        }
        JSObject o = new JSObject();
        o.put("started", false);
        o.put("denied", true);
        call.resolve(o);
    }

    /** Start the VpnService (consent already held). Settles the call on every path. */
    private void launchMatch(PluginCall call) {
        // lastError is cleared before starting, so matchModeStatus can tell a fresh failure from
        // an old one.
        MatchModeVpnService.lastError = "";
        Intent svc = new Intent(getContext(), MatchModeVpnService.class)
            .setAction("app.dordalor.luck.MATCH_ON");
        JSObject o = new JSObject();
        try {
            // Same foreground rule as the capture service: startForegroundService from API 26,
            // startService below.
            if (Build.VERSION.SDK_INT >= 26) {
                getContext().startForegroundService(svc);
            } else {
                getContext().startService(svc);
            }
            o.put("started", true);
        } catch (Exception e) {
            o.put("started", false);
            o.put("reason", String.valueOf(e.getMessage()));
        }
        call.resolve(o);
    }

    @PluginMethod
    public void stopMatchMode(PluginCall call) {
        try {
            // Sends the stop action and always reports stopped true; the real state comes from
            // matchModeStatus.
            getContext().startService(new Intent(getContext(), MatchModeVpnService.class)
                .setAction("app.dordalor.luck.MATCH_OFF"));
        } catch (Exception ignored) {}
        JSObject o = new JSObject();
        o.put("stopped", true);
        call.resolve(o);
    }

    // ───────── Net ping ─────────

    @PluginMethod
    public void startNetPing(PluginCall call) {
        // Unlike startSession, the bubble defaults to true when the option is absent; it is still
        // dropped without overlay permission.
        boolean wantBubble = Boolean.TRUE.equals(call.getBoolean("bubble", true));
        Intent svc = new Intent(getContext(), NetPingService.class)
            .setAction("app.dordalor.luck.PING_START")
            .putExtra("bubble", wantBubble && LuckSessionService.canOverlay(getContext()));
        JSObject o = new JSObject();
        // startService can throw; the call is always settled.
        try { getContext().startService(svc); o.put("started", true); }
        catch (Exception e) { o.put("started", false); o.put("reason", String.valueOf(e.getMessage())); }
        // Computed again for the reply, so it is reported even when startService failed.
        o.put("bubble", wantBubble && LuckSessionService.canOverlay(getContext()));
        call.resolve(o);
    }

    @PluginMethod
    public void stopNetPing(PluginCall call) {
        try { getContext().startService(new Intent(getContext(), NetPingService.class)
            .setAction("app.dordalor.luck.PING_STOP")); } catch (Exception ignored) {}
        // Always reports stopped true, whether or not the stop Intent was delivered.
        JSObject o = new JSObject(); o.put("stopped", true); call.resolve(o);
    }

    /** Ping service state read natively for the UI. */
    @PluginMethod
    public void netPingState(PluginCall call) {
        JSObject o = new JSObject();
        // lastMs and lastError are whatever NetPingService last stored; overlayGranted is read
        // live.
        o.put("running", NetPingService.running);
        o.put("lastMs", NetPingService.lastMs);
        o.put("lastError", NetPingService.lastError);
        o.put("overlayGranted", LuckSessionService.canOverlay(getContext()));
        call.resolve(o);
    }

    // ───────── Match watcher ─────────

    @PluginMethod
    public void startMatchWatch(PluginCall call) {
        // lastError is cleared before the start so old errors are not mistaken for new ones.
        // Unlike capture and match mode, this uses startService on every API level.
        MatchWatchService.lastError = "";
        Intent svc = new Intent(getContext(), MatchWatchService.class)
            .setAction("app.dordalor.luck.WATCH_START");
        JSObject o = new JSObject();
        // Plain startService, guarded so the call is always settled.
        try { getContext().startService(svc); o.put("started", true); }
        catch (Exception e) { o.put("started", false); o.put("reason", String.valueOf(e.getMessage())); }
        call.resolve(o);
    }

    @PluginMethod
    public void stopMatchWatch(PluginCall call) {
        try { getContext().startService(new Intent(getContext(), MatchWatchService.class)
            .setAction("app.dordalor.luck.WATCH_STOP")); } catch (Exception ignored) {}
        // Always reports stopped true, regardless of whether the stop Intent was delivered.
        JSObject o = new JSObject(); o.put("stopped", true); call.resolve(o);
    }

    /** Watcher state and its JSON sample array. */
    @PluginMethod
    public void matchWatchState(PluginCall call) {
        JSObject o = new JSObject();
        o.put("running", MatchWatchService.running);
        o.put("startedAt", MatchWatchService.startedAt);
        // samplesJson is produced by MatchWatchService when this method runs.
        o.put("samplesJson", MatchWatchService.samplesJson());
        o.put("lastError", MatchWatchService.lastError);
        call.resolve(o);
    }

    // ───────── helpers ─────────

    private JSObject newsAlertsJson() {
        // Shared by newsAlertsState and setNewsAlerts. intervalMin is a fixed 15 here, not read
        // from the worker; the other fields come from NewsPollWorker.
        JSObject o = new JSObject();
        o.put("enabled", NewsPollWorker.isEnabled(getContext()));
        o.put("intervalMin", 15);
        o.put("lastRunAt", NewsPollWorker.lastRunAt(getContext()));
        o.put("lastNote", NewsPollWorker.lastNote(getContext()));
        o.put("since", NewsPollWorker.since(getContext()));
        return o;
    }

    /** Register this install's stored FCM token with the backend. */
    private void tryRegisterFcm() {
        // The token is read from the cptn_news preferences; nothing else happens when it is empty
        // or absent.
        try {
            // The stored "fcmToken" preference. Nothing is sent when it is empty or absent.
            String token = getContext()
                .getSharedPreferences("cptn_news", Context.MODE_PRIVATE)
                .getString("fcmToken", "");
            if (token.isEmpty()) return;
            // registerToken is looked up by name and parameter types among CptnMessagingService's
            // declared methods and invoked as a static method with a null receiver. Any lookup or
            // invocation failure, including one thrown inside registerToken, is swallowed.
            java.lang.reflect.Method m = CptnMessagingService.class.getDeclaredMethod(
                "registerToken", Context.class, String.class);
            m.invoke(null, getContext(), token);
        } catch (Throwable ignored) {
            // Best-effort; failures are ignored.
        }
    }

    /**
     * Decode a base64 image (optionally a data: URL) and run on-device ML Kit
     * Latin OCR on it; returns the JSON from SquadVision.pairFromText for the
     * recognized text and the frame size, or an error code.
     */
    @PluginMethod
    public void recognizeSquadImage(PluginCall call) {
        String b64 = call.getString("image", "");
        // A missing or empty image resolves with error no-image instead of rejecting; every
        // failure in this method is reported as a resolved error string.
        if (b64 == null || b64.isEmpty()) { JSObject e = new JSObject(); e.put("error", "no-image"); call.resolve(e); return; }
        int comma = b64.indexOf(',');
        // A data: URL is cut after its first comma, so "data:image/png;base64,AAAA" leaves "AAAA";
        // plain base64 is used as is.
        if (b64.startsWith("data:") && comma >= 0) b64 = b64.substring(comma + 1);
        Bitmap bmp;
        try {
            // Base64.decode throws on malformed input, reported as decode. decodeByteArray returns
            // null for bytes that are not a decodable image, reported as bad-image.
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Throwable t) {
            JSObject e = new JSObject(); e.put("error", "decode: " + t.getClass().getSimpleName()); call.resolve(e); return;
        }
        if (bmp == null) { JSObject e = new JSObject(); e.put("error", "bad-image"); call.resolve(e); return; }
        // Width and height are captured before OCR, so the listener can pass the frame size to
        // pairFromText.
        final int W = bmp.getWidth(), H = bmp.getHeight();
        try {
            final com.google.mlkit.vision.text.TextRecognizer rec =
                com.google.mlkit.vision.text.TextRecognition.getClient(
                    com.google.mlkit.vision.text.latin.TextRecognizerOptions.DEFAULT_OPTIONS);
            // fromBitmap with rotation 0 treats the image as upright. process runs asynchronously,
            // and the call is settled in one of the two listeners, not on this thread.
            rec.process(com.google.mlkit.vision.common.InputImage.fromBitmap(bmp, 0))
               .addOnSuccessListener(text -> {
                   JSObject o = new JSObject();
                   try {
                       // A parse failure still resolves, with an error field instead of json.
                       o.put("json", SquadVision.pairFromText(text, W, H).toString());
                   } catch (Throwable t) {
                       o.put("error", "parse: " + t.getClass().getSimpleName());
                   }
                   // The recognizer and bitmap are released before resolving, on both the success
                   // and the failure path.
                   try { rec.close(); } catch (Throwable ignored) {}
                   try { bmp.recycle(); } catch (Throwable ignored) {}
                   call.resolve(o);
               })
               .addOnFailureListener(e -> {
                   JSObject o = new JSObject(); o.put("error", "mlkit: " + e.getClass().getSimpleName());
                   try { rec.close(); } catch (Throwable ignored) {}
                   try { bmp.recycle(); } catch (Throwable ignored) {}
                   call.resolve(o);
               });
        } catch (Throwable t) {
            // A synchronous failure while creating the client or submitting the image resolves
            // with error mlkit-init.
            JSObject e = new JSObject(); e.put("error", "mlkit-init: " + t.getClass().getSimpleName()); call.resolve(e); return;
        }
    }
}
