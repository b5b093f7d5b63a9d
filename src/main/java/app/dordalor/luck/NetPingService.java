package app.dordalor.luck;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Net ping: every couple of seconds, times a TCP connect to the API's origin (CptnApi.base) and
 * shows the reading on a notice and, on request, a floating bubble.
 */
public class NetPingService extends Service {

    static final String ACTION_START = "app.dordalor.luck.PING_START";
    static final String ACTION_STOP = "app.dordalor.luck.PING_STOP";
    static final String CHANNEL_ID = "cptn_net_ping";
    static final int NOTIF_ID = 9202;
    static final long INTERVAL_MS = 2000;
    static final int TIMEOUT_MS = 3000;

    public static volatile boolean running = false;
    public static volatile int lastMs = -1;
    public static volatile String lastError = "";

    final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Thread loop;
    private TextView bubble;

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, "قياس الاتصال", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (!ACTION_START.equals(action)) {
            stop();
            return START_NOT_STICKY;
        }
        lastError = "";
        running = true;
        postNotice("…");
        if (intent.getBooleanExtra("bubble", false)) {
            if (bubble == null) {
                try {
                    bubble = LuckSessionService.addBubble(this, "… ms", LuckSessionService.openApp(this));
                } catch (RuntimeException e) {
                    lastError = "bubble: " + e.getClass().getSimpleName();
                }
            }
        } else {
            LuckSessionService.removeBubble(this, bubble);
            bubble = null;
        }
        if (loop == null) {
            loop = new Thread(new ContextAction(this, 2), "cptn-net-ping");
            loop.start();
        }
        return START_NOT_STICKY;
    }

    /** The loop's body, started through ContextAction kind 2; ends when the loop is cleared. */
    static void runPingLoop(NetPingService s) {
        Thread me = Thread.currentThread();
        while (s.loop == me) {
            try {
                URI origin = URI.create(CptnApi.base(s));
                int port = origin.getPort() > 0 ? origin.getPort() : ("https".equals(origin.getScheme()) ? 443 : 80);
                // Resolved before the clock starts: the reading is the TCP connect alone.
                InetSocketAddress address = new InetSocketAddress(origin.getHost(), port);
                long t0 = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(address, TIMEOUT_MS);
                }
                int ms = (int) ((System.nanoTime() - t0) / 1_000_000L);
                s.handler.post(new ServiceAction(s, ms, 0));
            } catch (Exception e) {
                // A reading still under way when the loop was stopped is dropped.
                if (s.loop == me) lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One reading, on the main thread: kept in lastMs and shown on the notice and the bubble. */
    static void publishLatency(NetPingService s, int ms) {
        if (!running || s.loop == null) return;
        lastMs = ms;
        s.postNotice(ms + " ms");
        if (s.bubble != null) s.bubble.setText(ms + " ms");
    }

    private void postNotice(String text) {
        // In the foreground, so the readings go on while the game is in front.
        startForeground(NOTIF_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("زمن الاستجابة")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(LuckSessionService.openAppIntent(this))
            .build());
    }

    private void stop() {
        clear();
        stopSelf();
    }

    private void clear() {
        Thread t = loop;
        loop = null;
        if (t != null) t.interrupt();
        LuckSessionService.removeBubble(this, bubble);
        bubble = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        running = false;
    }

    @Override
    public void onDestroy() {
        clear();
        super.onDestroy();
    }
}
