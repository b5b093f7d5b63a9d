/*
 * Runs match mode end to end, with shadows standing in for the system. The Tunnel shadow replaces
 * VpnService.Builder, so establish returns the read end of a pipe, or null when up is false. The
 * test answers the VPN consent screen with cancel and then OK, and feeds the resulting service
 * intent to a built MatchModeVpnService. It writes one packet into the pipe and waits for the
 * service's drain thread to count it. Stopping must end that thread, and a later start with no
 * tunnel must report an establish error and stop the service.
 */
package app.dordalor.luck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.VpnService;
import android.os.*;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchModeTest.Tunnel.class)
public class MatchModeTest {

    @Test
    public void matchModeDrainsUntilStopAndReportsAMissingTunnel() throws Exception {
        // running is static, so it is reset to keep an earlier run from making the status look
        // started.
        MatchModeVpnService.running = false;
        // The game package must be installed: Tunnel.verifyApp looks up each disallowed app, and
        // the builder's config must list this package.
        shadowOf(Host.app().getPackageManager()).addPackage(MatchModeVpnService.GAME_PKG);
        Host host = Host.start();
        assertFalse(host.call("matchModeStatus", null).getBoolean("consented"));
        // The cancelled consent screen must answer denied; the accepted one must answer started.
        assertTrue(host.callAnswering("startMatchMode", Activity.RESULT_CANCELED).getBoolean("denied"));
        assertTrue(host.callAnswering("startMatchMode", Activity.RESULT_OK).getBoolean("started"));
        Tunnel.up = true;
        var service = Robolectric.buildService(MatchModeVpnService.class, shadowOf(Host.app()).getNextStartedService())
            .create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(host.call("matchModeStatus", null).getBoolean("running"));
        assertTrue(Tunnel.seen.matches(".*disallowedApps=\\[app.dordalor.luck, jp.konami.pesam].*\\[0.0.0.0/0.*"));

        // Sixty zero bytes written to the pipe's write end give the drain one packet. The wait
        // polls for up to 500 × 10 ms = 5 s.
        new FileOutputStream(Tunnel.packetsIn.getFileDescriptor()).write(new byte[60]);
        for (int i = 0; i < 500 && MatchModeVpnService.drainedPackets == 0; i++) Thread.sleep(10);
        assertEquals(1, MatchModeVpnService.drainedPackets);
        // The drain thread is captured by name before stopping, so the test can then prove that it
        // ends.
        Thread drain = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("cptn-match-drain")).findFirst().get();
        host.call("stopMatchMode", null);
        service.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
        drain.join(5000);
        assertFalse(drain.isAlive());
        assertFalse(host.call("matchModeStatus", null).getBoolean("running"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        Tunnel.up = false;
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen appears.
        ShadowVpnService.setPrepareResult(null);
        host.call("startMatchMode", null);
        service = Robolectric.buildService(MatchModeVpnService.class, shadowOf(Host.app()).getNextStartedService())
            .create().startCommand(0, 1);
        // With up false, establish returns null, so the service must record an error mentioning
        // establish and stop itself.
        assertTrue(host.call("matchModeStatus", null).getString("lastError").contains("establish"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The system's side of the builder; the tunnel is a pipe. */
    @Implements(VpnService.Builder.class)
    public static class Tunnel {
        /**
         * up chooses whether establish hands out the read end; seen and packetsIn are kept for the
         * test to inspect and write to.
         */
        static boolean up;
        static String seen;
        static ParcelFileDescriptor packetsIn;
        @RealObject VpnService.Builder builder;

        @Implementation
        protected void verifyApp(String packageName) throws Exception {
            Host.app().getPackageManager().getApplicationInfo(packageName, 0);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // The pipe is made on every call, so packetsIn is set even when up is false and the
            // tunnel comes back null.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            seen = ReflectionHelpers.getField(builder, "mConfig") + "" + builder.routes();
            packetsIn = pipe[1];
            return up ? pipe[0] : null;
        }
    }
}
