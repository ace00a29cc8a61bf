/*
 * Plugs the notification settings into the push library: each non-null message gets a new
 * PushNotificationBuilder, and on API 26 and later a low-importance channel is created with the
 * same id and name that builder reports.
 */
package hu.ixvetec.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.welvelin.pushwize.client.android.PushwizeDelegatingPushNotificationBuilder;
import com.welvelin.pushwize.client.android.PushwizeMessage;

public class PushDelegateNotificationBuilder extends PushwizeDelegatingPushNotificationBuilder {

    @Override
    protected PushNotificationBuilder getNotificationBuilder(Context context, PushwizeMessage message) {
        // A null message gets no builder, only a log line.
        if (message == null) {
            Log.e("TEST", "OLD PUSH ARRIVED");
            return null;
        }
        return new PushNotificationBuilder();
    }

    @Override
    public NotificationChannel buildNotificationChannel(Context context, PushwizeMessage message, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match PushNotificationBuilder.getChannelId for notifications to land in
            // this channel.
            NotificationChannel channel = new NotificationChannel("HVG", "HVG", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            return channel;
        }
        return null;
    }

    @Override
    public NotificationChannelGroup buildNotificationChannelGroup(Context context, PushwizeMessage message, NotificationManager notificationManager) {
        return null;
    }

    @Override
    public Notification buildNotification(Context context, PushwizeMessage message) {
        return super.buildNotification(context, message);
    }
}
