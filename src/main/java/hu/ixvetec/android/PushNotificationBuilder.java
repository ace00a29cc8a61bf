/*
 * Supplies each property of a push notification to the push library's builder: a quiet,
 * low-importance entry in a fixed channel, with the message title as body text and no title,
 * sound, vibration or badge. A tap opens HvgURLReceiver with the message's entityId. Most getters
 * return constants or null and ignore the message; getGroup, getText and getContentIntent read it,
 * and getTitle starts an inbox download.
 */
package hu.ixvetec.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.welvelin.pushwize.client.android.CustomPushNotificationBuilder;
import com.welvelin.pushwize.client.android.PushwizeMessage;

import hu.ixvetec.android.ui.MainActivity;

import java.util.List;
import java.util.Random;

public class PushNotificationBuilder extends CustomPushNotificationBuilder {

    @Override
    protected String getChannelId(Context context, PushwizeMessage message) {
        // Must match the channel created in
        // PushDelegateNotificationBuilder.buildNotificationChannel.
        return "HVG";
    }

    @Override
    protected String getGroup(Context context, PushwizeMessage message) {
        // Groups notifications by the entityId extra, so messages about the same entity share a
        // group.
        return message.getExtraData().get("entityId");
    }

    @Override
    protected String getChannelGroupId(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected String getChannelName(Context context, PushwizeMessage message) {
        return "HVG";
    }

    @Override
    protected CharSequence getChannelGroupName(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected String getChannelDescription(Context context, PushwizeMessage message) {
        return "HVG";
    }

    @Override
    protected CharSequence getText(Context context, PushwizeMessage message) {
        // The headline goes in as body text, while getTitle leaves the title empty.
        return message.getTitle();
    }

    @Override
    protected CharSequence getTitle(Context context, PushwizeMessage message) {
        // Each call starts a download of the push inbox through MainActivity as a side effect of
        // building the notification.
        MainActivity.downloadPushwizeInbox();
        return null;
    }

    @Override
    protected Boolean isGroupSummary(Context context, PushwizeMessage message) {
        return false;
    }

    @Override
    protected Integer getSmallIcon(Context context, PushwizeMessage message) {
        return R.drawable.ic_notification;
    }

    @Override
    protected Bitmap getLargeIcon(Context context, PushwizeMessage message) {
        // The large icon is decoded from resources on every call.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_big);
    }

    @Override
    protected boolean shouldShowSmallIcon(Context context, PushwizeMessage message) {
        return false;
    }

    @Override
    protected NotificationCompat.Style getStyle(Context context, PushwizeMessage message) {
        return new NotificationCompat.BigTextStyle();
    }

    @Override
    protected Integer getPriority(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected Uri getSound(Context context, PushwizeMessage message) {
        // Sound and vibration stay off, in keeping with the low importance.
        return null;
    }

    @Override
    protected boolean shouldVibrate(Context context, PushwizeMessage message) {
        return false;
    }

    @Override
    protected long[] getVibrationPattern(Context context, PushwizeMessage message) {
        return new long[0];
    }

    @Override
    protected boolean shouldPlaySound(Context context, PushwizeMessage message) {
        return false;
    }

    @Override
    protected int getChannelColor(Context context, PushwizeMessage message) {
        return 0;
    }

    @Override
    protected boolean shouldShowLights(Context context, PushwizeMessage message) {
        return false;
    }

    @Override
    protected boolean isChannelLightsEnabled(Context context, PushwizeMessage message) {
        return true;
    }

    @Override
    protected boolean isVibrationEnabled(Context context, PushwizeMessage message) {
        return false;
    }

    @Override
    protected Integer getColor(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected Integer getBadgeIconType(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected boolean isBadgeEnabled(Context context, PushwizeMessage message) {
        return false;
    }

    @Override
    protected Integer getVisibility(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected Boolean isOngoing(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected AudioAttributes getAudioAttributes(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected String getCategory(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected RemoteViews getCustomContentView(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected RemoteViews getCustomBigContentView(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected RemoteViews getCustomHeadsUpContentView(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected Uri getCustomSound(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected List<NotificationCompat.Action> getActions(Context context, PushwizeMessage message) {
        return null;
    }

    @Override
    protected PendingIntent getContentIntent(Context context, PushwizeMessage message) {
        // No data URI is set; HvgURLReceiver identifies the article only by the entityId extra.
        Intent mi = new Intent(context, HvgURLReceiver.class);
        mi.setAction(Intent.ACTION_VIEW);
        mi.setPackage("hu.ixvetec.android");
        mi.putExtra("entityId", message.getExtraData().get("entityId"));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // Intents that differ only in extras count as equal, so a fixed request code would let
        // FLAG_UPDATE_CURRENT overwrite the entityId of earlier notifications; a random code ties
        // each tap to its own message.
        return PendingIntent.getActivity(context, new Random().nextInt(), mi, flags);
    }

    @Override
    protected int getNotificationImportance(Context context, PushwizeMessage message) {
        // Low importance matches the channel created in PushDelegateNotificationBuilder.
        return NotificationManagerCompat.IMPORTANCE_LOW;
    }
}
