/*
 * Hands each Firebase message to the subclass's inGameNotification and builds a notification's two
 * PendingIntents. A tap relaunches the launcher activity with an optional pushExecuteUrl extra,
 * and a dismissal broadcasts a package-specific action to this app only.
 */
package com.zalvovan.pushnotification.remote;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives Firebase messages and hands each to inGameNotification; gives the intents that a push
 * notification opens the game with or sends when dismissed.
 */
public abstract class AbstractFcmListenerService extends FirebaseMessagingService {
    /**
     * UPDATE_CURRENT lets a later request with the same requestCode and an equal intent overwrite
     * the extras of the existing PendingIntent, so notifications need distinct requestCodes to
     * keep their own urls.
     */
    private static final int PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        inGameNotification(remoteMessage);
    }

    public abstract void inGameNotification(RemoteMessage remoteMessage);

    /** Null when the package has no launcher activity. */
    public PendingIntent getNotificationClickIntent(Context context, String executeUrl, int requestCode) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return null;
        }
        // executeUrl must not be null; an empty one adds no extra rather than an empty extra.
        if (!executeUrl.isEmpty()) {
            intent.putExtra("pushExecuteUrl", executeUrl);
        }
        // A running activity on top of the task gets this intent instead of a new instance being
        // started.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(context.getPackageName() + ".push.action.CLICK");
        return PendingIntent.getActivity(context, requestCode, intent, PENDING_INTENT_FLAGS);
    }

    public PendingIntent getNotificationDismissIntent(Context context, int requestCode) {
        Intent intent = new Intent(context.getPackageName() + ".push.action.DISMISS").setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent, PENDING_INTENT_FLAGS);
    }
}
