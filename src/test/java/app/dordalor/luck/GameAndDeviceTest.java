/*
 * Drives the plugin's openGame, deviceInfo, thermalInfo and appVersion calls through Host, after
 * first staging in Robolectric's shadows the device state that each call reads. openGame is
 * checked both ways. With a launcher activity registered for the game package, it starts that
 * component. For an absent package, it answers opened false with a reason. The device test sets
 * the memory size, a sticky battery broadcast and the install permission, then reads each one back
 * from the answers.
 */
package app.dordalor.luck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameAndDeviceTest {

  @Test
  public void openGameStartsTheGameOrReportsItMissing() throws Exception {
    var host = Host.start();
    var packages = shadowOf(Host.app().getPackageManager());
    // The first openGame call passes no options, yet it must start this component, so the plugin's
    // default package has to be this one.
    var game = new ComponentName("jp.konami.pesam", "jp.konami.pesam.Main");
    var launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    // Registering the activity with a MAIN/LAUNCHER filter makes the package look installed and
    // launchable.
    packages.addActivityIfNotPresent(game);
    packages.addIntentFilterForActivity(game, launcher);
    assertTrue(host.call("openGame", null).getBoolean("opened"));
    assertEquals(game, shadowOf(Host.app()).getNextStartedActivity().getComponent());
    var missing = host.call("openGame", new JSONObject().put("package", "absent.game"));
    // Both fields are joined into one string, so a single assertion reports both of them on
    // failure.
    assertEquals("false not-installed-or-hidden", missing.get("opened") + " " + missing.get("reason"));
  }

  @Test
  public void diagnosticsReportTheDevice() throws Exception {
    var host = Host.start();
    var memory = new ActivityManager.MemoryInfo();
    // 4L << 30 is 4 GiB. The plugin reports it in whole megabytes: 4294967296 / 1048576 = 4096.
    // The errors field must print as nothing.
    memory.totalMem = 4L << 30;
    shadowOf(host.activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    var device = host.call("deviceInfo", null);
    assertEquals("4096 ", device.get("ramTotalMb") + " " + device.get("errors"));
    // The temperature extra is in tenths of a degree, so 315 reads back as 31.5. A level of 0 must
    // come back as 0.
    Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315).putExtra("level", 0));
    var thermal = host.call("thermalInfo", null);
    assertEquals("31.5 0", thermal.get("battTempC") + " " + thermal.get("battLevel"));
    // canInstall must reflect the package manager's permission to request package installs.
    shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
    var app = host.call("appVersion", null);
    assertEquals("1.0.0 app.dordalor.luck true", app.get("versionName") + " " + app.get("packageName") + " " + app.get("canInstall"));
  }
}
