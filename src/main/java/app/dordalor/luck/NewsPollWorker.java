/*
 * Runs a background news check under WorkManager: it asks the server for items newer than a stored
 * cursor and posts a single notification with the count and the top item's title. The static
 * enable, disable and runOnce calls write the shared preference flags and schedule periodic or
 * one-off work. doWork reads those same preferences, moves the "since" cursor to the server's time
 * and records a status note on each exit, which the status getters read back for display.
 * showTestNotification uses the same channel and tap path without a network call. While the
 * enabled flag is false, both doWork and runOnce do nothing, so enable must run first.
 */
package app.dordalor.luck;

import channels.NewsChannel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import strings.Plurals;

/**
 * فحص دوري للأخبار كل 15 دقيقة عبر الشبكة، ويُظهر إشعاراً مستقلاً عن صفحة الويب:
 *   /api/news/ping?since=T  →  { now, count, urgent, top{title,id} }
 *
 * يسكت إن لم يُفعّل المستخدم المراقبة، مهلة الاتصال 15 ث، ويُعيد المحاولة عند عطل الشبكة
 * أو خطأ الخادم (5xx). و«since» يُحمّل على «now» من رد الخادم لا على ساعة الجهاز.
 */
public class NewsPollWorker extends Worker {

    /**
     * Unique name of the periodic work; disable cancels only this name.
     */
    public static final String WORK_NAME = "cptn_news_poll";
    /**
     * Every notification here is built against this id, but the channel itself is created by
     * NewsChannel; on Android 8 and later a notification whose channel does not exist is not
     * shown.
     */
    public static final String CHANNEL_ID = "cptn_news_alerts";

    private static final String PREFS = "cptn_news";
    private static final String KEY_ENABLED = "enabled";
    /**
     * Cursor in epoch milliseconds, sent as the since parameter; 0 means it was never seeded, and
     * enable replaces 0 with the current time.
     */
    private static final String KEY_SINCE = "since";
    /**
     * Saved by enable and read only by showTestNotification, while doWork takes its base from
     * CptnApi.
     */
    private static final String KEY_BASE = "baseUrl";
    private static final String KEY_LAST_RUN = "lastRunAt";   // زمن آخر دورة
    private static final String KEY_LAST_NOTE = "lastNote";   // نتيجة آخر دورة
    /**
     * Fixed id, so each news notification replaces the previous one instead of stacking.
     */
    private static final int NOTIF_ID = 9301;
    public static final int NOTIF_ID_FCM = 9303; // معرّف إشعار الدفع اللحظي (FCM)
    /**
     * Applied to both connect and read, so a stalled server ends in an exception and a retry
     * instead of holding the worker.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * WorkManager's minimum periodic interval; it clamps a smaller value up to this one.
     */
    private static final long INTERVAL_MIN = 15;

    public NewsPollWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        SharedPreferences prefs = prefs(c);
        // The flag is checked inside the worker as well as in runOnce, so work already queued
        // before disable exits here with success, and WorkManager does not retry it.
        if (!prefs.getBoolean(KEY_ENABLED, false)) {
            note("معطّل — لا فحص");
            return Result.success();                  // معطّل → صمت
        }

        String base = CptnApi.base(getApplicationContext());
        long since = prefs.getLong(KEY_SINCE, 0L);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(base + "/api/news/ping?since=" + since);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");

            int code = conn.getResponseCode();
            // Only a 200 body is parsed, and on any other code the cursor is left unchanged so the
            // next run asks from the same point. Codes of 500 and above retry with WorkManager
            // backoff, while others such as 404 return success and wait for the next period.
            if (code != 200) {
                note("رد الخادم " + code);
                return code >= 500 ? Result.retry() : Result.success();
            }
            // Lines are joined without separators, which is harmless for JSON because raw newlines
            // can only be whitespace between tokens.
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }

            JSONObject json = new JSONObject(sb.toString());
            // وقت الخادم (لا ساعة الجهاز) يصير المؤشر التالي.
            long now = json.optLong("now", System.currentTimeMillis());
            // A reply that lacks count reads as 0 and produces no notification.
            int count = json.optInt("count", 0);
            boolean urgent = json.optBoolean("urgent", false);
            JSONObject top = json.optJSONObject("top");

            // Saved before notifying, so if notifyNews throws, the retry runs with the new cursor
            // and does not report the same items again. Example: since 1000 and a reply with now
            // 5000 make the next request since=5000.
            prefs.edit().putLong(KEY_SINCE, now).apply();

            // Both a positive count and a top object are required; a count of 3 with no top still
            // reports nothing.
            if (count > 0 && top != null) {
                String title = top.optString("title", "خبر جديد");
                String id = top.optString("id", "");
                // رابط الخبر داخل صفحة الأخبار؛ يُفتح داخل التطبيق.
                String open = base.replaceAll("/+$", "") + "/news?story=" + id;
                // Example: base "B/" with id 42 gives "B/news?story=42", because the regex first
                // strips trailing slashes; a missing id leaves "story=" empty.
                notifyNews(c, count, title, urgent, open);
                note("أشعر بـ" + count);
            } else {
                note("لا جديد");
            }
            return Result.success();

        } catch (Exception e) {
            // عطل شبكة → إعادة محاولة.
            note("عطل شبكة: " + e.getClass().getSimpleName());
            // Every exception ends here, not only network ones: a malformed URL, a JSON parse
            // error or a failure inside notifyNews also asks WorkManager to retry.
            return Result.retry();
        } finally {
            // Runs on every return path, including the early non-200 return.
            if (conn != null) conn.disconnect();
        }
    }

    /** يُسجّل نتيجة/زمن آخر دورة. */
    private void note(String why) {
        // Called on each exit of doWork, so lastRunAt and lastNote always describe the most recent
        // run, including disabled ones.
        prefs(getApplicationContext()).edit()
                .putLong(KEY_LAST_RUN, System.currentTimeMillis())
                .putString(KEY_LAST_NOTE, why).apply();
    }

    private void ensureChannel(Context c) {
        // Channels exist only from API 26; earlier versions rely on the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr = c.getSystemService(NotificationManager.class);
        if (mgr == null) return;
        // The channel is created only when findChannel returns null, so an existing channel is not
        // recreated here.
        if (NewsChannel.findChannel(mgr) == null) {
            NotificationChannel ch = NewsChannel.createChannel();
            NewsChannel.configureChannel(ch);
            mgr.createNotificationChannel(ch);
        }
    }

    /** يبني إشعار «خبر جديد». */
    private void notifyNews(Context c, int count, String title,
                            boolean urgent, String openUrl) {
        ensureChannel(c);
        NotificationManager mgr = c.getSystemService(NotificationManager.class);
        // With no manager the notification is dropped silently, and doWork still records success.
        if (mgr == null) return;

        // النقر يفتح التطبيق على الرابط المعطى.
        Intent intent = new Intent(c, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("cptn_open_url", openUrl);
        // Request code 30 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extra, so a tap opens the latest story. The test notification uses 31, so the two never
        // share extras.
        PendingIntent pi = PendingIntent.getActivity(c, 30, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // العنوان: عدد الأخبار الجديدة؛ النص الكامل في النمط الموسّع.
        String heading = (count > 1)
                ? Plurals.format(count, "🛰️ ", " أخبار جديدة")
                : "🛰️ خبر جديد";

        NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle();
        big.bigText(title);

        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(heading)
                .setContentText(title)
                .setStyle(big)
                .setAutoCancel(true)
                .setContentIntent(pi);

        // On Android 8 and later the channel importance decides how intrusive the notification is;
        // this priority applies on older versions.
        b.setPriority(urgent ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        mgr.notify(NOTIF_ID, b.build());
    }

    /** هل فُعّلت المراقبة؟ */
    public static boolean isEnabled(Context c) {
        return prefs(c).getBoolean(KEY_ENABLED, false);
    }

    /** متى فحص الأسطول آخر مرة؟ (ميلي) — 0 لمن لم يعمل بعد. */
    public static long lastRunAt(Context c) { return prefs(c).getLong(KEY_LAST_RUN, 0L); }

    /** ماذا كانت نتيجة آخر دورة؟ */
    public static String lastNote(Context c) { return prefs(c).getString(KEY_LAST_NOTE, ""); }

    /** مُعلّم «since» الحالي. */
    public static long since(Context c) { return prefs(c).getLong(KEY_SINCE, 0L); }

    /**
     * فحص واحد فوري خارج الفاصل الدوري؛ REPLACE يُسقط أي فحص فوري سابق.
     * يعيد false إن كانت المراقبة معطّلة.
     */
    public static boolean runOnce(Context c) {
        if (!isEnabled(c)) return false;   // معطّل → لا دورة
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(NewsPollWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // The separate unique name, WORK_NAME plus "_once", keeps this one-off check from
        // replacing or cancelling the periodic work.
        WorkManager.getInstance(c).enqueueUniqueWork(WORK_NAME + "_once",
                ExistingWorkPolicy.REPLACE, req);
        return true;
    }

    /**
     * إشعار تجريبي فوري — يختبر إظهار الإشعار مباشرة (لا الانتظار للدورة).
     * يعيد: true إن أُطلق، false إن حُجب.
     */
    public static boolean showTestNotification(Context c) {
        NotificationManager mgr = c.getSystemService(NotificationManager.class);
        if (mgr == null) return false;
        // الإشعارات محجوبة للتطبيق كله → الإشعار لن يظهر.
        if (!mgr.areNotificationsEnabled()) return false;
        // The channel is recreated on every call; for an existing channel this does not reset an
        // importance the user chose, so the muted check below still sees their setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = NewsChannel.createChannel();
            NewsChannel.configureChannel(ch);
            mgr.createNotificationChannel(ch);
            NotificationChannel existing = NewsChannel.findChannel(mgr);
            // القناة مكتومة → الإشعار لن يظهر.
            if (existing != null && existing.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        // النقر يفتح صفحة الأخبار داخل التطبيق.
        String base = prefs(c).getString(KEY_BASE, "");
        Intent intent = new Intent(c, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!base.isEmpty()) intent.putExtra("cptn_open_url", base.replaceAll("/+$", "") + "/news");
        PendingIntent pi = PendingIntent.getActivity(c, 31, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("🧪 إشعار تجريبي")
                .setContentText("إشعاراتك تعمل — اضغط لتفتح الأخبار")
                .setAutoCancel(true)
                .setContentIntent(pi);
        b.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Id 9302, one above NOTIF_ID, so a test never replaces a real news notification.
        mgr.notify(NOTIF_ID + 1, b.build());
        return true;
    }

    public static void enable(Context c, String base) {
        SharedPreferences prefs = prefs(c);
        SharedPreferences.Editor ed = prefs.edit().putBoolean(KEY_ENABLED, true);
        // A null or empty base leaves any previously stored base in place.
        if (base != null && !base.isEmpty()) ed.putString(KEY_BASE, base);
        // أول تفعيل: ابدأ من «الآن» لا تُفرغ سنوات مضت دفعة واحدة.
        if (prefs.getLong(KEY_SINCE, 0L) <= 0L) ed.putLong(KEY_SINCE, System.currentTimeMillis());
        ed.apply();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // 15 دقيقة — أقل فترة يسمح بها النظام.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                NewsPollWorker.class, INTERVAL_MIN, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();

        // Because disable cancels this unique work, calling enable after disable schedules it
        // afresh.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req);   // KEEP: لا يُعيد جدولة عمل قائم.
    }

    public static void disable(Context c) {
        // The flag is written before cancelling, so a run already starting exits quietly; a
        // pending runOnce request is not cancelled here and ends the same way.
        prefs(c).edit().putBoolean(KEY_ENABLED, false).apply();
        WorkManager.getInstance(c).cancelUniqueWork(WORK_NAME);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** نسخة ساكنة من ensureChannel. */
    public static void ensureChannelStatic(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr = c.getSystemService(NotificationManager.class);
        if (mgr == null) return;
        if (NewsChannel.findChannel(mgr) == null) {
            NotificationChannel ch = NewsChannel.createChannel();
            NewsChannel.configureChannel(ch);
            mgr.createNotificationChannel(ch);
        }
    }
}
