/*
 * Handles FCM token changes and incoming pushes, sharing state through the "cptn_news"
 * preferences. onNewToken saves the token with fcmRegistered set to false, then registerToken
 * resolves the API base and starts a thread running a DeferredCall. performRegistration POSTs the
 * token as JSON and records in fcmRegistered whether the reply was exactly 200. onMessageReceived
 * posts a news notification whose tap opens MainActivity, pointed at the stored baseUrl's /news
 * page when one is saved, and then records the current time under "since".
 */
package app.dordalor.luck;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import androidx.core.app.NotificationCompat;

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
        // The base is resolved before the empty-token check, so CptnApi fills its cache even when
        // nothing is sent.
        if (token == null || token.isEmpty()) return;
        new Thread(new DeferredCall(base, token, prefs, ctx, 0)).start();
    }

    /** registerToken's thread body: posts the token to CPTN's push backend. */
    static void performRegistration(String base, String token, SharedPreferences prefs, Context ctx) {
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
                // The version lookup has its own try, so a failure drops only appVersionCode and
                // the token is still sent.
                try {
                    body.put(
                        "appVersionCode",
                        ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0)
                            .versionCode
                    );
                } catch (Exception ignored) {}
                // try-with-resources closes the request body before getResponseCode reads the
                // reply.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }
                // Only status 200 counts as success; a 201 or 204 is stored as false.
                boolean ok = conn.getResponseCode() == 200;
                prefs.edit().putBoolean("fcmRegistered", ok).apply();
            } catch (Exception e) {
                // Registration is best-effort; errors are ignored.
            } finally {
                // The connection is disconnected in finally, whether the request succeeded or
                // threw.
                if (conn != null) conn.disconnect();
            }
    }

    @Override
    public void onNewToken(String token) {
        SharedPreferences prefs =
            getSharedPreferences("cptn_news", Context.MODE_PRIVATE);
        // fcmRegistered is reset to false first, so a true value from an earlier token cannot stay
        // behind if the new registration fails.
        prefs.edit().putString("fcmToken", token).putBoolean("fcmRegistered", false).apply();
        registerToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // These defaults apply when the push has no notification payload or lacks a title or body.
        String title = "🛰️ خبر جديد";
        String body = "";

        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null) title = message.getNotification().getTitle();
            if (message.getNotification().getBody() != null) body = message.getNotification().getBody();
        }

        // The storyId comes from the data payload and may be null.
        String storyId = message.getData().get("storyId");

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Without a NotificationManager nothing is shown and "since" is left unchanged.
        if (nm == null) return;
        // This is called before the notification is posted on NewsPollWorker.CHANNEL_ID.
        NewsPollWorker.ensureChannelStatic(this);

        SharedPreferences prefs =
            getSharedPreferences("cptn_news", Context.MODE_PRIVATE);
        String baseUrl = prefs.getString("baseUrl", "");

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        if (!baseUrl.isEmpty()) {
            String url =
                baseUrl.replaceAll("/+$", "") +
                "/news" +
                (storyId != null && !storyId.isEmpty()
                    ? "?story=" + storyId
                    : "");
            openIntent.putExtra("cptn_open_url", url);
        }
        // Request code 32 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each push replaces
        // the previous URL extra.
        PendingIntent pi = PendingIntent.getActivity(
            this,
            32,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NewsPollWorker.CHANNEL_ID);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info);
        builder.setContentTitle(title);
        builder.setContentText(body);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        builder.setStyle(style);
        // Auto-cancel on tap.
        builder.setAutoCancel(true);
        builder.setContentIntent(pi);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The fixed NOTIF_ID_FCM makes each push replace the previous push notification rather
        // than stacking a new one.
        nm.notify(NewsPollWorker.NOTIF_ID_FCM, builder.build());

        // "since" is written only after the notification has been posted.
        prefs.edit().putLong("since", System.currentTimeMillis()).apply();
    }
}
