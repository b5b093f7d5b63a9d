/*
 * Packs a deferred call into a Runnable that holds up to four untyped values and casts them back
 * in run according to kind, so each constructor must put each value in the slot its case expects.
 */
package app.dordalor.luck;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpec;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import java.util.List;

/** Runs one of several deferred calls, selected by kind, on up to four captured values. */
public final class DeferredCall implements Runnable {
  public final int kind; public final Object first; public final Object second; public final Object third; public final Object fourth;
  public DeferredCall(Object first, Object second, Object third, Object fourth, int kind) { this.kind = kind; this.first = first; this.second = second; this.third = third; this.fourth = fourth; }
  /**
   * Kind 2 keeps the method name in first, the bridge in second, the handle in third and the call
   * in fourth.
   */
  public DeferredCall(Bridge bridge, PluginHandle handle, String method, PluginCall call) { kind = 2; this.second = bridge; this.third = handle; this.first = method; this.fourth = call; }
  public DeferredCall(CptnNative native_, String url, String name, PluginCall call) { kind = 1; this.third = native_; this.first = url; this.second = name; this.fourth = call; }
  /**
   * Kind 2 saves the call on the bridge only if it is still kept alive after invoke, and wraps any
   * failure in a RuntimeException; the default case cancels the work spec's id on every scheduler
   * before scheduling again through the same list.
   */
  @Override public void run() { switch(kind){case 0:CptnMessagingService.performRegistration((String)first,(String)second,(SharedPreferences)third,(Context)fourth);break; case 1:CptnNative.runDownload((CptnNative)third,(String)first,(String)second,(PluginCall)fourth);break; case 2:try{((PluginHandle)third).invoke((String)first,(PluginCall)fourth); if(((PluginCall)fourth).isKeptAlive())((Bridge)second).saveCall((PluginCall)fourth);}catch(Exception ex){throw new RuntimeException(ex);} break; default: @SuppressWarnings("unchecked") List<Scheduler> schedulers=(List<Scheduler>)first; for(Scheduler scheduler:schedulers)scheduler.cancel(((WorkSpec)second).id); Schedulers.schedule((Configuration)third,(WorkDatabase)fourth,schedulers); } }
}
