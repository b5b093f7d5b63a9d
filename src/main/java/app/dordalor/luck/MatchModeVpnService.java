package app.dordalor.luck;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Match mode: while it is on, other apps' traffic is routed into a local tunnel and drained
 * (read and dropped), so the game, which stays outside the tunnel with this app, has the
 * connection to itself.
 */
public class MatchModeVpnService extends VpnService {

    static final String ACTION_ON = "app.dordalor.luck.MATCH_ON";
    static final String ACTION_OFF = "app.dordalor.luck.MATCH_OFF";
    static final String GAME_PKG = "jp.konami.pesam";
    static final String CHANNEL_ID = "cptn_match_mode";
    static final int NOTIF_ID = 9203;
    /** How long the drain waits when the tunnel has nothing queued. */
    static final long IDLE_MS = 50;

    public static volatile boolean running = false;
    public static volatile String lastError = "";
    static volatile long drainedPackets = 0L;

    private volatile ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (!ACTION_ON.equals(action)) {
            stop();
            return START_NOT_STICKY;
        }
        startForeground(NOTIF_ID, notice());
        if (tunnel != null) return START_NOT_STICKY;
        try {
            Builder b = new Builder()
                .setSession("Cptn Match")
                .setBlocking(false)
                .addAddress(InetAddress.getByAddress(new byte[] {10, 7, 0, 2}), 32)
                .addRoute(InetAddress.getByAddress(new byte[] {0, 0, 0, 0}), 0);
            b.addDisallowedApplication(getPackageName());
            try {
                b.addDisallowedApplication(GAME_PKG);
            } catch (PackageManager.NameNotFoundException ignored) {
                // The game isn't installed: nothing of it to keep outside.
            }
            ParcelFileDescriptor fd = b.establish();
            if (fd == null) throw new IllegalStateException("establish returned no tunnel");
            tunnel = fd;
            drainedPackets = 0L;
            running = true;
            new Thread(new ContextAction(this, 1), "cptn-match-drain").start();
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
            stop();
        }
        return START_NOT_STICKY;
    }

    /**
     * The drain, started through ContextAction kind 1: reads the tunnel's packets and drops them.
     * The tunnel is non-blocking, so an empty read waits a little; the loop ends within IDLE_MS of
     * close(), whether or not closing the fd would wake a blocked read.
     */
    static void runDrain(MatchModeVpnService s) {
        ParcelFileDescriptor fd = s.tunnel;
        if (fd == null) return;
        byte[] packet = new byte[32767];
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            while (s.tunnel == fd) {
                int n = in.read(packet);
                if (n > 0) drainedPackets++;
                else Thread.sleep(IDLE_MS);
            }
        } catch (IOException e) {
            if (s.tunnel == fd) lastError = "drain: " + e.getMessage();
        } catch (InterruptedException ignored) {
            // Ends the drain.
        }
    }

    private Notification notice() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "وضع المباراة", NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("وضع المباراة يعمل")
            .setContentText("الاتصال مخصّص للعبة")
            .setOngoing(true)
            .setContentIntent(LuckSessionService.openAppIntent(this))
            .build();
    }

    private void close() {
        ParcelFileDescriptor fd = tunnel;
        tunnel = null;
        running = false;
        if (fd != null) {
            try { fd.close(); } catch (IOException ignored) {}
        }
    }

    private void stop() {
        close();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        stop();
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }
}
