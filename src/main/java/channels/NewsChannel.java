package channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import app.dordalor.luck.NewsPollWorker;

/** The news alerts notification channel, under NewsPollWorker.CHANNEL_ID. */
public final class NewsChannel {
    private NewsChannel() {}

    /** The existing news channel, or null when it was never created. */
    public static NotificationChannel findChannel(NotificationManager manager) {
        return manager.getNotificationChannel(NewsPollWorker.CHANNEL_ID);
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(NewsPollWorker.CHANNEL_ID, "تنبيهات الأخبار", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("أخبار جديدة من الخادم");
    }
}
