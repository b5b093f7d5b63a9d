/*
 * Checks news alerts end to end: WorkManager polling, push messages and notification permission.
 * Each test serves loopback port 8765 with either a Backend that holds stories and records push
 * tokens, or a bare HttpServer. The bare server answers every request with one status code and
 * counts the requests. WorkManager is started through its start-up provider before each test and
 * reset after it, and the servers are stopped so the next test can bind the port. Notifications
 * are awaited by id: 9301 for polled stories, 9302 for the test notice and 9303 for a push.
 */
package app.dordalor.luck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Bundle;

import androidx.work.*;

import backend.Backend;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Points at the same loopback port that both kinds of server bind.
     */
    private static final String BASE = "http://127.0.0.1:8765";
    private Backend backend;
    private HttpServer plain;
    /**
     * Atomic because the HttpServer handler increments it on the server's own thread while the
     * test thread reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() { Host.startWorkManager(); }

    @After
    public void tearDown() throws Exception {
        // Stopping whichever server ran frees port 8765 for the next test.
        if (backend != null) backend.stop();
        if (plain != null) plain.stop(0);
        Host.resetWorkManager();
    }

    @Test
    public void alertsNotifyAboutNewStoriesThroughWorkManager() throws Exception {
        backend = new Backend(8765);
        // Stories dated a minute ahead are newer than the since value that enabling sets, while
        // s1, at 1 ms, is older. The notice must therefore count two stories and show "Derby
        // moved".
        long later = System.currentTimeMillis() + 60_000;
        backend.addStory("s1", "Older", 1, false);
        backend.addStory("s2", "Transfer news", later, false);
        backend.addStory("s3", "Derby moved", later + 1, true);
        // A token stored before launch must reach the backend once alerts are enabled.
        Host.app().getSharedPreferences("cptn_news", 0).edit().putString("fcmToken", "stored").commit();
        Host host = Host.start();
        // setNewsAlerts answers with the starting since. After the poll, the stored since must
        // have moved forward but not past now.
        long since = host.call("setNewsAlerts", new JSONObject().put("enabled", true).put("baseUrl", BASE)).getLong("since");
        Host.await(() -> backend.tokens.containsKey("stored"));
        Notification n = awaitNotice(9301);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains("2"));
        assertEquals("Derby moved", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notice must carry the cptn_open_url extra, built from BASE and the story id.
        assertEquals(BASE + "/news?story=s3", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("cptn_open_url"));
        JSONObject state = host.call("newsAlertsState", null);
        assertTrue(state.getLong("since") > since && state.getLong("since") <= System.currentTimeMillis());
        // Once alerts are disabled, checkNewsNow must queue no work.
        assertEquals(false, host.call("setNewsAlerts", new JSONObject().put("enabled", false)).getBoolean("enabled"));
        assertEquals(false, host.call("checkNewsNow", null).getBoolean("queued"));
    }

    @Test
    public void serverErrorsRetryAndClientErrorsKeepSince() throws Exception {
        Host host = Host.start();
        // A 503 must leave the one-off work ENQUEUED for a retry, with the status in lastNote. A
        // 404 must end the work SUCCEEDED and leave since unchanged.
        answerWith(503);
        host.call("setNewsAlerts", new JSONObject().put("enabled", true));
        assertTrue(host.call("checkNewsNow", null).getBoolean("queued"));
        awaitOnce(WorkInfo.State.ENQUEUED); // retry
        assertTrue(NewsPollWorker.lastNote(Host.app()).contains("503"));
        long since = NewsPollWorker.since(Host.app());
        // The 503 server is stopped first, so the 404 server can bind the same port.
        plain.stop(0);
        answerWith(404);
        host.call("checkNewsNow", null);
        awaitOnce(WorkInfo.State.SUCCEEDED);
        assertEquals(since, NewsPollWorker.since(Host.app()));
    }

    @Test
    public void disabledAlertsSendNoRequest() throws Exception {
        answerWith(200);
        // With no setNewsAlerts call, alerts stay off, so a worker run must finish, setting
        // lastRunAt, while zero requests reach the server.
        WorkManager.getInstance(Host.app()).enqueue(OneTimeWorkRequest.from(NewsPollWorker.class));
        Host.await(() -> NewsPollWorker.lastRunAt(Host.app()) > 0);
        assertEquals(0, requests.get());
    }

    @Test
    public void pushRegistersTheTokenAndShowsTheStory() throws Exception {
        backend = new Backend(8765);
        // No baseUrl is stored yet, and the new token must still reach the backend on port 8765
        // and set fcmRegistered.
        CptnMessagingService service = Robolectric.buildService(CptnMessagingService.class).create().get();
        service.onNewToken("token-1");
        SharedPreferences prefs = Host.app().getSharedPreferences("cptn_news", Context.MODE_PRIVATE);
        Host.await(() -> prefs.getBoolean("fcmRegistered", false));
        assertTrue(backend.tokens.containsKey("token-1"));
        prefs.edit().putString("baseUrl", BASE).apply();
        Bundle b = new Bundle();
        // The bundle holds the raw keys a RemoteMessage carries: a notification title and body,
        // plus a storyId data field.
        for (String[] kv : new String[][] {{"gcm.n.e", "1"}, {"gcm.notification.title", "Breaking"}, {"gcm.notification.body", "Derby moved"}, {"storyId", "s9"}}) b.putString(kv[0], kv[1]);
        service.onMessageReceived(new RemoteMessage(b));
        Notification n = awaitNotice(9303);
        assertEquals("Breaking", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(BASE + "/news?story=s9", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("cptn_open_url"));
        // A push must also advance the stored since.
        assertTrue(prefs.getLong("since", 0) > 0);
    }

    @Test
    public void notificationsAskPermissionAndTestNoticeFollowsTheChannel() throws Exception {
        Host host = Host.start();
        // post rather than call, because the answer only comes after the permission request, which
        // the test grants before collecting the answer.
        String id = host.post("ensureNotifications", null);
        Host.await(() -> shadowOf(host.activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A grant result of 0 is PERMISSION_GRANTED.
        host.activity.onRequestPermissionsResult(shadowOf(host.activity).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
        assertTrue(host.answer(id).getBoolean("granted"));
        assertTrue(host.call("testNotification", null).getBoolean("sent"));
        awaitNotice(9302);
        NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        // Muting the channel must make testNotification refuse with the reason
        // notifications-disabled.
        nm.getNotificationChannel(NewsPollWorker.CHANNEL_ID).setImportance(NotificationManager.IMPORTANCE_NONE);
        JSONObject muted = host.call("testNotification", null);
        assertEquals("notifications-disabled", muted.getBoolean("sent") ? "sent" : muted.getString("reason"));
        assertTrue(host.call("openNotificationSettings", null).getBoolean("opened"));
    }

    /**
     * Answers every path with the given code and no body, counting each request; the port is free
     * again only after plain.stop.
     */
    private void answerWith(int code) throws Exception {
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        plain.createContext("/", ex -> {
            requests.incrementAndGet();
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        plain.start();
    }

    /**
     * Waits until the one-off unique work has run at least once and is in the given state. The
     * attempt count keeps the ENQUEUED state from before the first run from matching.
     */
    private static void awaitOnce(WorkInfo.State state) throws Exception {
        Host.await(() -> {
            WorkInfo info = WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork(NewsPollWorker.WORK_NAME + "_once").get().get(0);
            return info.getRunAttemptCount() > 0 && info.getState() == state;
        });
    }

    /**
     * Waits until a notification with this id is posted, then returns it.
     */
    private static Notification awaitNotice(int id) throws Exception {
        NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        Host.await(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }
}
