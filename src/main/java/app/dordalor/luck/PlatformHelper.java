/*
 * Wraps single platform calls on notification channels, job constraints, configuration and strict
 * mode as static helpers, one method per call.
 */
package app.dordalor.luck;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobServiceEngine;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.StrictMode;

/** Static helpers for notification channels, job constraints, configuration and strict mode. */
public abstract class PlatformHelper {
  /**
   * Low importance means notifications on this channel make no sound.
   */
  public static NotificationChannel createCaptureChannel() { return new NotificationChannel("cptn_squad_capture", "قراءة التشكيلة", NotificationManager.IMPORTANCE_LOW); }
  /**
   * Looks up the same channel id that createFallbackChannel builds, so the two ids must stay
   * equal; the manager returns null if that channel is not registered.
   */
  public static NotificationChannel getFallbackChannel(NotificationManager manager) { return manager.getNotificationChannel("fcm_fallback_notification_channel"); }
  public static NotificationChannel createFallbackChannel(String name) { return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT); }
  public static IBinder binderOf(JobServiceEngine engine) { return engine.getBinder(); }
  public static void setChannelDescription(NotificationChannel channel) { channel.setDescription("التقاط شاشة التشكيلة بإذنك"); }
  /**
   * Passing true keeps the job from running while the battery is low; the storage helper below
   * does the same for low storage.
   */
  public static void requireBatteryNotLow(JobInfo.Builder builder, boolean required) { builder.setRequiresBatteryNotLow(required); }
  public static void setColorMode(Configuration configuration, int colorMode) { configuration.colorMode = colorMode; }
  public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) { builder.detectUnbufferedIo(); }
  public static void requireStorageNotLow(JobInfo.Builder builder, boolean required) { builder.setRequiresStorageNotLow(required); }
}
