/*
 * Checks the network ping. A loopback ServerSocket on port 8765 plays the API, the test feeds
 * startNetPing's service intent to a built NetPingService, and it polls netPingState until a value
 * appears. While the port is open, the service must report a time and show it in its notification;
 * once the port closes, it must report an error. Stopping must clear the running state and the
 * notifications, and end the thread named cptn-net-ping.
 */
package app.dordalor.luck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import java.net.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NetPingTest {

    @Test
    public void pingReadsTheApiPortReportsAClosedOneAndStops() throws Exception {
        Host host = Host.start();
        var notices = shadowOf(Host.app().getSystemService(NotificationManager.class));
        ServiceController<NetPingService> service;
        // Try-with-resources closes the socket at the end of the block, which is what makes later
        // pings fail.
        try (ServerSocket api = new ServerSocket(8765, 50, InetAddress.getLoopbackAddress())) {
            service = start(host);
            JSONObject state = until(host, "lastMs", "-1");
            assertTrue(state.getBoolean("running"));
            // The notification text must be the reported lastMs followed by " ms".
            assertEquals(state.getInt("lastMs") + " ms", shadowOf(notices.getNotification(NetPingService.NOTIF_ID)).getContentText());
        }
        // The wait ends as soon as lastError is non-empty.
        until(host, "lastError", ""); // the port is closed now
        host.call("stopNetPing", null);
        service.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
        assertFalse(host.call("netPingState", null).getBoolean("running"));
        assertTrue(notices.getAllNotifications().isEmpty());
        // Every 20 ms, for up to 5 s, checks whether any live thread's name still contains
        // cptn-net-ping.
        for (long deadline = System.currentTimeMillis() + 5000;
             Thread.getAllStackTraces().keySet().toString().contains("cptn-net-ping"); Thread.sleep(20))
            assertTrue("loop still runs", System.currentTimeMillis() < deadline);
    }

    private static ServiceController<NetPingService> start(Host host) throws Exception {
        // lastMs is static and reset to -1, the value that until() treats as unset.
        NetPingService.lastMs = -1;
        host.call("startNetPing", null);
        return Robolectric.buildService(NetPingService.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Calls netPingState every 20 ms until the key's value differs from unset, and fails after 10
     * s. optString reads a missing key as "".
     */
    private static JSONObject until(Host host, String key, String unset) throws Exception {
        for (long deadline = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            JSONObject state = host.call("netPingState", null);
            if (!state.optString(key).equals(unset)) return state;
            assertTrue("no " + key, System.currentTimeMillis() < deadline);
        }
    }
}
