/*
 * Builds and posts a notification from a PushNotificationPayload when the local notification work
 * runs. localNotification creates the table channel on API 26+, then sets title, text, icons and,
 * for some payloads, an expanded style. It attaches the intent from getIntent as the click action
 * and posts the notification under the payload's notification id. From API 24 on it also posts a
 * group summary, built by makeGroupNotification, under the payload's group id.
 */
package com.telberex.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.WorkerParameters;

import com.zalvovan.Log;
import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.pushnotification.local.AbstractLocalNotificationWorker;

public class CustomLocalNotificationWorker extends AbstractLocalNotificationWorker {
    private static String TAG = CustomLocalNotificationWorker.class.getSimpleName();
    /**
     * Channel id shared by each notification and its summary; the name and description appear in
     * the system settings for this channel.
     */
    private static String NOTIFICATION_CHANNEL_ID = "table_notification_channel";
    private static String NOTIFICATION_CHANNEL_NAME = "Table";
    private static String NOTIFICATION_CHANNEL_DESCRIPTION = "Table notification service";

    public CustomLocalNotificationWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public void localNotification(PushNotificationPayload pushNotificationPayload) {
        Log.d(TAG, "Custom LocalNotification - payload: " + pushNotificationPayload);
        // Re-created on each run; an existing channel keeps the user's settings. Badges are turned
        // off for it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, 4);
            notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            notificationChannel.setLockscreenVisibility(0);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(false);
            ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(pushNotificationPayload.getTitle());
        builder.setContentText(pushNotificationPayload.getMessage());
        // The icon comes from the Unity player's R class, not com.zalvovan.tab.resources.R.
        builder.setSmallIcon(com.unity3d.player.R.drawable.push_icon);
        builder.setPriority(2);
        builder.setDefaults(7);
        builder.setAutoCancel(true);
        // Large icon and picture arrive ready-made in the payload; nothing is downloaded here.
        if (pushNotificationPayload.getLargeIconBitmap() != null) {
            Log.d(TAG, "payload.getLargeIconBitmap()");
            builder.setLargeIcon(pushNotificationPayload.getLargeIconBitmap());
        }
        // Only payloads whose type equals 10 get an expanded style: a picture gives
        // BigPictureStyle, otherwise BigTextStyle, both titled with the big title and showing the
        // normal message.
        if (pushNotificationPayload.getType() == 10) {
            Bitmap imageBitmap = pushNotificationPayload.getImageBitmap();
            builder.setStyle(imageBitmap != null ? new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap).bigLargeIcon(null).setBigContentTitle(pushNotificationPayload.getBigTitle()).setSummaryText(pushNotificationPayload.getMessage()) : new NotificationCompat.BigTextStyle().setBigContentTitle(pushNotificationPayload.getBigTitle()).bigText(pushNotificationPayload.getMessage()));
        }
        // getIntent returns null when the package has no launch activity, and then the
        // notification has no click action.
        Intent intent = getIntent(pushNotificationPayload);
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                // FLAG_IMMUTABLE exists from API 23 on. Using the notification id as the request
                // code keeps each notification's extras separate.
                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), pushNotificationPayload.getNotificationID(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent that has
                // the same request code.
                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), pushNotificationPayload.getNotificationID(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        // The group key comes from the payload, so payloads with different keys form separate
        // groups, each with its own summary.
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setGroup(pushNotificationPayload.getGroupKey()).setGroupAlertBehavior(2);
        }
        NotificationManagerCompat.from(getApplicationContext()).notify(pushNotificationPayload.getNotificationID(), builder.build());
        if (Build.VERSION.SDK_INT >= 24) {
            // Posting under the payload's group id again replaces the earlier summary of that
            // group.
            NotificationManagerCompat.from(getApplicationContext()).notify(pushNotificationPayload.getGroupID(), makeGroupNotification(pushNotificationPayload));
        }
    }

    /**
     * The summary copies the current payload's title and message, so it shows the most recent
     * message of its group.
     */
    private Notification makeGroupNotification(PushNotificationPayload pushNotificationPayload) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(pushNotificationPayload.getTitle()).setContentText(pushNotificationPayload.getMessage()).setSmallIcon(com.unity3d.player.R.drawable.push_icon).setPriority(2).setGroup(pushNotificationPayload.getGroupKey()).setGroupSummary(true).setGroupAlertBehavior(2).setAutoCancel(true);
        return builder.build();
    }

    @Override
    public Intent getIntent(PushNotificationPayload pushNotificationPayload) {
        // Starts from this package's launcher intent; NEW_TASK allows starting it from the
        // worker's non-activity context, and SINGLE_TOP delivers it to an activity already on top
        // through onNewIntent.
        Intent launchIntentForPackage = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        if (launchIntentForPackage != null) {
            String executeUrl = pushNotificationPayload.getExecuteUrl();
            // pushExecuteUrl is added only when the payload carries a non-empty URL.
            if (!executeUrl.isEmpty()) {
                launchIntentForPackage.putExtra("pushExecuteUrl", executeUrl);
            }
            // The CLICK action marks the launch as coming from a push.
            launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchIntentForPackage.setAction(getApplicationContext().getPackageName() + ".push.action.CLICK");
        }
        return launchIntentForPackage;
    }
}
