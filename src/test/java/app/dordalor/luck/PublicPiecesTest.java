/*
 * Robolectric tests for three pieces of the app. The first checks, through calls to `x` and `z_2`,
 * the values a consumer receives and the count that is kept. The second runs `DeferredCall` in two
 * forms: against a Capacitor plugin method, and against a WorkSpec with a list of schedulers. The
 * third checks that every field of `ResourceIds` resolves to the resource it is named after.
 */
package app.dordalor.luck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.*;
import androidx.work.impl.*;
import androidx.work.impl.model.WorkSpec;
import com.getcapacitor.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicPiecesTest {

  @After
  public void resetWorkManager() throws Exception {
    Host.resetWorkManager();
  }

  @Test
  public void wrapperCountsActiveObserversAndHandsEachValueOnce() {
    z_2 owner = new z_2();
    var seen = new ArrayList<Object>();
    x first = new x(owner, seen::add), second = new x(owner, seen::add);
    first.c(true);
    owner.setValue("a");
    first.c(false); first.c(true); first.c(true); second.c(true);
    first.c(false); first.c(true); first.c(false);
    owner.setValue("b");
    first.c(true);
    assertEquals(List.of("a", "a", "b"), seen);
    assertEquals(2, owner.c);
  }

  @Test
  public void deferredCallRunsAPluginMethodOrReschedulesAWorkSpec() throws Exception {
    var host = Host.start();
    // The object registered under `"androidBridge"` on the shadow WebView is Capacitor's
    // `MessageHandler`. `PluginCall` needs it to send its result back to the page.
    var page = (MessageHandler) shadowOf(host.webView).getJavascriptInterface("androidBridge");
    var call = new PluginCall(page, "CptnNative", "cb-deferred", "deviceInfo", new JSObject());
    new DeferredCall(host.activity.getBridge(), host.activity.getBridge().getPlugin("CptnNative"), "deviceInfo", call).run();
    Host.idle();
    // The plugin's answer is only visible as JavaScript evaluated on the WebView, so the test
    // checks that this script names the callback id and carries an `apiLevel` field.
    String js = shadowOf(host.webView).getLastEvaluatedJavascript();
    assertTrue(js, js.contains("cb-deferred") && js.contains("apiLevel"));

    Host.startWorkManager();
    var work = WorkManagerImpl.getInstance(Host.app());
    var spec = new WorkSpec("w1", NewsPollWorker.class.getName());
    var events = new ArrayList<String>();
    var task = new FutureTask<>(() -> {
      work.getWorkDatabase().workSpecDao().insertWorkSpec(spec);
      // This runs inside the task so it starts only after the spec is stored. The expected events
      // show both schedulers cancelling `w1` before either schedules it again.
      new DeferredCall(List.of(recording("A", events), recording("B", events)), spec, work.getConfiguration(), work.getWorkDatabase(), 3).run();
    }, null);
    work.getWorkTaskExecutor().executeOnTaskThread(task); // after WorkManager's start-up
    // `task.get` rethrows any failure from the task thread as an `ExecutionException`, so an error
    // there fails the test. It waits at most 20 seconds.
    task.get(20, TimeUnit.SECONDS);
    assertEquals(List.of("A cancel w1", "B cancel w1", "A schedule w1", "B schedule w1"), events);
  }

  private static Scheduler recording(String name, List<String> events) {
    return new Scheduler() {
      // Logs one event per spec, by its id, so the order of calls across both schedulers can be
      // compared.
      public void schedule(WorkSpec... specs) { for (var spec : specs) events.add(name + " schedule " + spec.id); }
      public void cancel(String id) { events.add(name + " cancel " + id); }
      public boolean hasLimitedSchedulingSlots() { return true; }
    };
  }

  @Test
  public void everyResourceIdNamesItsResource() throws Exception {
    for (Class<?> type : ResourceIds.class.getDeclaredClasses()) {
      for (Field field : type.getDeclaredFields()) {
        String name = type.getSimpleName() + "/" + field.getName();
        // Each field is read as a static int and resolved back to its full resource name. Style
        // fields stand for dotted style names, so underscores become dots: a style field `A_B`
        // must resolve to `app.dordalor.luck:style/A.B`.
        assertEquals("app.dordalor.luck:" + (type == ResourceIds.style.class ? name.replace('_', '.') : name), Host.app().getResources().getResourceName(field.getInt(null)));
      }
    }
  }
}
