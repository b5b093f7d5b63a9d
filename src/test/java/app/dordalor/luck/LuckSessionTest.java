/*
 * Checks the luck session. startSession only hands the service an intent; the test feeds that
 * intent to a service built by Robolectric. It then reads what is on screen: the posted
 * notification and, when overlays are allowed, a TextView bubble added through the window manager.
 * The first test updates the percentage, taps the bubble and stops the session. The second test
 * has no overlay permission and lets the session run past its expiry. shown() folds the
 * notification and the bubble into one string, so each state needs only one assertion.
 */
package app.dordalor.luck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LuckSessionTest {

    @Test
    public void sessionShowsNoticeAndBubbleUntilStopped() throws Exception {
        // The overlay setting decides whether the service adds a bubble, and overlayStatus reports
        // the same setting.
        ShadowSettings.setCanDrawOverlays(true);
        Host host = Host.start();
        assertTrue(host.call("overlayStatus", null).getBoolean("granted"));
        // Start ids 1, 2 and 3 follow the order in which the commands reach this one service
        // instance.
        var service = Robolectric.buildService(LuckSessionService.class, start(host, 87, 60_000)).create().startCommand(0, 1);
        assertEquals("Star Pack 87% bubble 87%", shown());
        assertTrue(host.call("sessionState", null).getBoolean("bubbleUp") && LuckSessionService.notifPosted);
        // Tapping the bubble must bring MainActivity forward.
        bubble().performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        // The same service instance receives the new intent, and both the notice and the bubble
        // must then read 91%.
        service.withIntent(start(host, 91, 60_000)).startCommand(0, 2);
        assertEquals("Star Pack 91% bubble 91%", shown());
        host.call("stopSession", null);
        // stopSession also works by starting the service with an intent. Feeding that intent in
        // lets the service clear its static flags, remove the notice and the bubble, and stop
        // itself.
        service.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 3);
        assertFalse(LuckSessionService.notifPosted || LuckSessionService.bubbleUp);
        assertEquals("", shown());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void noBubbleWithoutOverlayAndSessionEndsAtExpiry() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        Host host = Host.start();
        assertFalse(host.call("overlayStatus", null).getBoolean("granted"));
        var service = Robolectric.buildService(LuckSessionService.class, start(host, 40, 5000)).create().startCommand(0, 1);
        assertEquals("Star Pack 40%", shown());
        // Six seconds of looper time carry the session past its five-second lifetime, so the
        // notice must be gone and the service stopped.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("", shown());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Asks the plugin for a session lasting the given number of ms from now, with a bubble
     * requested. Returns the service intent the plugin sent.
     */
    private static Intent start(Host host, int percent, long lasts) throws Exception {
        host.call("startSession", new JSONObject().put("percent", percent).put("packName", "Star Pack")
            .put("expiresAt", System.currentTimeMillis() + lasts).put("bubble", true));
        return shadowOf(Host.app()).getNextStartedService();
    }

    /**
     * For each notification it builds the title plus the last word of the content text, keeping
     * the last one. If a bubble is present, it appends " bubble " and the bubble's text. With
     * nothing posted and no bubble, the result is "".
     */
    private static String shown() {
        String shown = "";
        for (var n : shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The substring starts at the last space and keeps it, so the title "Star Pack" and
            // text ending " 87%" give "Star Pack 87%".
            String text = shadowOf(n).getContentText().toString();
            shown = shadowOf(n).getContentTitle() + text.substring(text.lastIndexOf(' '));
        }
        return bubble() == null ? shown : shown + " bubble " + bubble().getText();
    }

    /**
     * The bubble is taken to be the first TextView among the views added to the window manager;
     * null means there is none.
     */
    private static TextView bubble() {
        ShadowWindowManagerImpl windows = Shadow.extract(Host.app().getSystemService(WindowManager.class));
        for (var view : windows.getViews()) if (view instanceof TextView) return (TextView) view;
        return null;
    }
}
