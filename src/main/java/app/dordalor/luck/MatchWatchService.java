package app.dordalor.luck;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Match watch: while a match runs, samples the device's condition every few seconds (battery
 * temperature and level, thermal status, as thermalInfo reads them) and keeps the latest samples.
 */
public class MatchWatchService extends Service {

    static final String ACTION_START = "app.dordalor.luck.WATCH_START";
    static final String ACTION_STOP = "app.dordalor.luck.WATCH_STOP";
    static final String CHANNEL_ID = "cptn_match_watch";
    static final int NOTIF_ID = 9205;
    static final long INTERVAL_MS = 5000;
    static final int MAX_SAMPLES = 120;

    public static volatile boolean running = false;
    public static volatile long startedAt = 0L;
    public static volatile String lastError = "";
    private static final ArrayDeque<JSONObject> samples = new ArrayDeque<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            sample();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /** The kept samples, oldest first, as a JSON array string. */
    public static String samplesJson() {
        synchronized (samples) {
            return new JSONArray(samples).toString();
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        handler.removeCallbacks(sampler);
        if (!ACTION_START.equals(action)) {
            running = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // In the foreground, so the samples go on while the game is in front.
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, "مراقبة المباراة", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIF_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_recent_history)
            .setContentTitle("مراقبة المباراة تعمل")
            .setOngoing(true)
            .setContentIntent(LuckSessionService.openAppIntent(this))
            .build());
        synchronized (samples) { samples.clear(); }
        startedAt = System.currentTimeMillis();
        running = true;
        sampler.run();
        return START_NOT_STICKY;
    }

    private void sample() {
        try {
            JSONObject s = new JSONObject();
            s.put("t", System.currentTimeMillis());
            Intent b = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b != null) {
                int t = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                if (t > 0) s.put("battTempC", t / 10.0);
                int lvl = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                if (lvl >= 0) s.put("battLevel", lvl);
            }
            if (Build.VERSION.SDK_INT >= 29) {
                s.put("thermalStatus", getSystemService(PowerManager.class).getCurrentThermalStatus());
            }
            synchronized (samples) {
                samples.addLast(s);
                while (samples.size() > MAX_SAMPLES) samples.removeFirst();
            }
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sampler);
        running = false;
        super.onDestroy();
    }
}
