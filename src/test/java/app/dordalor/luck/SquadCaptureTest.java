/*
 * Tests squad capture through the app's plugin calls. `startSquadCapture` first reports that the
 * overlay permission is needed, then follows the result of the consent request. The service it
 * starts posts a foreground notification on its own channel and stops itself when no projection is
 * available. `stopSquadCapture` sends an `ACTION_STOP` intent that also stops the service. A
 * second test hands a decoded bitmap straight to `readFrame` and reads the slots back through
 * `getSquadResult`.
 */
package app.dordalor.luck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.BitmapFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SquadCaptureTest {

    @Test
    public void consentStartsTheServiceWhichStopsWithoutProjectionOrWhenAsked() throws Exception {
        Host host = Host.start();
        assertEquals("overlay-required", host.call("startSquadCapture", null).getString("reason"));
        ShadowSettings.setCanDrawOverlays(true);
        // A cancelled consent is reported as denied; only `RESULT_OK` starts the service.
        assertTrue(host.callAnswering("startSquadCapture", Activity.RESULT_CANCELED).getBoolean("denied"));
        assertTrue(host.callAnswering("startSquadCapture", Activity.RESULT_OK).getBoolean("started"));
        Intent start = shadowOf(Host.app()).getNextStartedService();
        var service = Robolectric.buildService(SquadCaptureService.class, start).create().get();
        // `buildService(...).create()` does not deliver the start intent, so `onStartCommand` is
        // called by hand with start id 1.
        service.onStartCommand(start, 0, 1);
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertEquals("cptn_squad_capture", channel);
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(channel).getDescription());
        Host.idle();
        assertEquals("no-projection", host.call("squadCaptureState", null).getString("lastError"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        host.call("stopSquadCapture", null);
        Intent stop = shadowOf(Host.app()).getNextStartedService();
        assertEquals(SquadCaptureService.ACTION_STOP, stop.getAction());
        // A fresh service instance receiving the stop intent, with start id 2, must stop itself.
        assertTrue(shadowOf(Robolectric.buildService(SquadCaptureService.class, stop).create().startCommand(0, 2).get()).isStoppedBySelf());
    }

    @Test
    public void frameIsReadIntoOrderedSlotsUntilConsumed() throws Exception {
        // `lastResult` is static and outlives a test, so it is cleared first. Otherwise a result
        // left by an earlier test would satisfy the wait below at once.
        SquadCaptureService.lastResult = null;
        Host host = Host.start();
        byte[] png = SquadImageTest.png();
        var service = Robolectric.buildService(SquadCaptureService.class).create().get();
        SquadCaptureService.readFrame(service, BitmapFactory.decodeByteArray(png, 0, png.length));
        // The result can appear after `readFrame` returns, so the test polls until it is set.
        Host.await(() -> SquadCaptureService.lastResult != null);
        JSONObject squad = new JSONObject(host.call("getSquadResult", new JSONObject().put("consume", true)).getString("json"));
        assertEquals(SquadImageTest.PITCH, SquadImageTest.names(squad.getJSONArray("slots")));
        // `consume` true removes the stored result, so the next call without options has no
        // `json`.
        assertFalse(host.call("getSquadResult", null).has("json"));
        // Running the delayed UI tasks lets the service's pending stop happen; only then is it
        // stopped by itself.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
