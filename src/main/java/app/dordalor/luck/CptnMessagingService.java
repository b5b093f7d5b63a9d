package app.dordalor.luck;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import u.u_2;

/**
 * Receives FCM pushes and shows them as news notifications, and registers
 * FCM tokens with the CPTN push backend.
 */
public class CptnMessagingService extends FirebaseMessagingService {

    /**
     * Register an FCM token with CPTN's push backend on a background thread.
     * Network and API errors are ignored.
     */
    public static void registerToken(Context ctx, final String token) {
        final SharedPreferences prefs =
            ctx.getSharedPreferences("cptn_news", Context.MODE_PRIVATE);
        final String base = CptnApi.base(ctx);
        // Empty or null tokens are dropped before any thread is started.
        if (token == null || token.isEmpty()) return;
        // Network work runs off the calling thread; nothing is returned or retried.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn =
                    (HttpURLConnection) new URL(base + "/api/push/fcm/register").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(15_000);
                conn.setRequestProperty("Content-Type", "application/json");
                JSONObject body = new JSONObject();
                body.put("token", token);
                // Stored device id, empty if none was saved yet.
                body.put("deviceId", prefs.getString("deviceId", ""));
                // A missing package lookup leaves appVersionCode out of the body rather than
                // failing the request.
                try {
                    body.put(
                        "appVersionCode",
                        ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0)
                            .versionCode
                    );
                } catch (Exception ignored) {}
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }
                // Only HTTP 200 counts as registered; any other code stores false.
                boolean ok = conn.getResponseCode() == 200;
                prefs.edit().putBoolean("fcmRegistered", ok).apply();
            } catch (Exception e) {
                // Registration is best-effort; errors are ignored.
            } finally {
                if (conn != null) conn.disconnect();
            }
        })
            .start();
    }

    @Override
    public void onNewToken(String token) {
        SharedPreferences prefs =
            getSharedPreferences("cptn_news", Context.MODE_PRIVATE);
        // The flag is reset before the new registration so a failed attempt leaves it false.
        prefs.edit().putString("fcmToken", token).putBoolean("fcmRegistered", false).apply();
        registerToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String title = "🛰️ خبر جديد";
        String body = "";

        // Notification title and body fall back to the defaults above when the message has none.
        if (message.a() != null) {
            if ((String) message.a().a != null) title = (String) message.a().a;
            if ((String) message.a().b != null) body = (String) message.a().b;
        }

        // message.b is filled lazily from the bundle, keeping only String values and skipping
        // transport keys such as google.*, gcm.*, from, message_type and collapse_key.
        if (message.b == null) {
            o.e_2 data = new o.e_2(0);
            BaseBundle bundle = message.a;
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String dataKey = key;
                    if (!dataKey.startsWith("google.") && !dataKey.startsWith("gcm.") && !dataKey.equals("from") && !dataKey.equals("message_type") && !dataKey.equals("collapse_key")) {
                        data.put(dataKey, (String) value);
                    }
                }
            }
            message.b = data;
        }
        String storyId = (String) message.b.get("storyId");

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Without a notification manager nothing is shown and since is not updated.
        if (nm == null) return;
        NewsPollWorker.ensureChannelStatic(this);

        SharedPreferences prefs =
            getSharedPreferences("cptn_news", Context.MODE_PRIVATE);
        String baseUrl = prefs.getString("baseUrl", "");

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // With no stored baseUrl the tap just opens MainActivity without a target URL.
        if (!baseUrl.isEmpty()) {
            String url =
                baseUrl.replaceAll("/+$", "") +
                "/news" +
                (storyId != null && !storyId.isEmpty()
                    ? "?story=" + storyId
                    : "");
            openIntent.putExtra("cptn_open_url", url);
        }
        // Fixed request code 32 with FLAG_UPDATE_CURRENT means each push replaces the extras of
        // the previous pending intent.
        PendingIntent pi = PendingIntent.getActivity(
            this,
            32,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        u_2 builder = new u_2(this, "cptn_news_alerts");
        builder.s.icon = android.R.drawable.ic_dialog_info;
        builder.e = u_2.c(title);
        builder.f = u_2.c(body);
        u.s_2 style = new u.s_2();
        style.b = u_2.c(body);
        builder.f(style);
        // Auto-cancel on tap.
        builder.d(16, true);
        builder.g = pi;
        builder.j = 0;

        // Fixed id 9303 makes each push replace the earlier notification rather than stacking.
        nm.notify(9303, builder.b());

        // Records the time of the last shown push under since in cptn_news.
        prefs.edit().putLong("since", System.currentTimeMillis()).apply();
    }
}
