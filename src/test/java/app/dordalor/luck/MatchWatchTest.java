/*
 * Checks the match watch. startMatchWatch hands the service an intent, which the test feeds to a
 * built MatchWatchService. The service samples battery temperature, battery level and thermal
 * status into samplesJson. Sticky battery broadcasts set the values each sample reads. After
 * enough looper time the list is capped at MAX_SAMPLES, and after stop the kept samples stay
 * exactly as they were.
 */
package app.dordalor.luck;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MatchWatchTest {

    @Test
    public void watchSamplesTheDeviceUpToTheBoundAndKeepsThemAfterStop() throws Exception {
        // running and startedAt are static; resetting them means startedAt > 0 can only come from
        // this run.
        MatchWatchService.running = false;
        MatchWatchService.startedAt = 0L;
        Host host = Host.start();
        battery(315, 64);
        host.call("startMatchWatch", null);
        var service = Robolectric.buildService(MatchWatchService.class, shadowOf(Host.app()).getNextStartedService())
            .create().startCommand(0, 1);
        JSONObject state = host.call("matchWatchState", null);
        JSONObject sample = new JSONArray(state.getString("samplesJson")).getJSONObject(0);
        assertTrue(state.getBoolean("running") && state.getLong("startedAt") > 0 && sample.has("thermalStatus"));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // 315 tenths reads back as 31.5 °C. That value is exact in binary, so a delta of 0 is
        // enough.
        assertEquals(31.5, sample.getDouble("battTempC"), 0);
        assertEquals(64, sample.getInt("battLevel"));

        battery(330, 63);
        // Idling INTERVAL_MS × MAX_SAMPLES leaves room for MAX_SAMPLES further samples, so the
        // list must be at its cap, with its first entry taken after the level changed to 63.
        ShadowLooper.idleMainLooper(MatchWatchService.INTERVAL_MS * MatchWatchService.MAX_SAMPLES, MILLISECONDS);
        JSONArray kept = new JSONArray(host.call("matchWatchState", null).getString("samplesJson"));
        assertEquals(MatchWatchService.MAX_SAMPLES, kept.length());
        assertEquals(63, kept.getJSONObject(0).getInt("battLevel"));

        host.call("stopMatchWatch", null);
        service.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
        // After stop, three intervals pass with new battery values, and the stored samples must
        // match the capped list string for string.
        battery(340, 62);
        ShadowLooper.idleMainLooper(MatchWatchService.INTERVAL_MS * 3, MILLISECONDS);
        state = host.call("matchWatchState", null);
        assertFalse(state.getBoolean("running"));
        assertEquals(kept.toString(), state.getString("samplesJson"));
    }

    /**
     * Posts a sticky ACTION_BATTERY_CHANGED carrying the temperature in tenths of a degree and the
     * level.
     */
    private static void battery(int tenthsOfDegree, int level) {
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }
}
