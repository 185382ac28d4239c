/*
 * Runs the real CustomLocalNotificationWorker through a test WorkManager, with input data under
 * PushNotificationPayload's keys. It checks the posted notification's channel, texts, style, group
 * summary and the pushExecuteUrl of its tap intent. Every payload goes out under notification id
 * 42, group key table and summary id 900.
 */
package com.telberex.player;

import static com.telberex.player.CustomFcmServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CustomLocalNotificationWorkerTest {
    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs enqueued work on the calling thread, so the notification is
        // already posted when enqueue returns and schedule can read it at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification schedule(Data.Builder input) {
        // Adds the shared ids to the caller's builder, overwriting any it set, so each test's
        // notification is fetched by id 42.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(CustomLocalNotificationWorker.class)
                .setInputData(input.putInt("notificationID", 42).putString("groupKey", "table").putInt("groupID", 900).build())
                .build());
        return notifications.getNotification(42);
    }

    @Test
    public void scheduledPayloadPostsGroupedNotificationThatOpensTheGameWithItsUrl() {
        // Type 10 is expected to go to table_notification_channel with an expanded style whose
        // title is bigTitle and whose big text repeats the message.
        Notification notification = schedule(new Data.Builder().putInt("type", 10).putString("title", "Table ready")
                .putString("message", "Your seat waits").putString("bigTitle", "Big table").putString("executeUrl", "game://table"));

        assertEquals("table_notification_channel", notification.getChannelId());
        assertEquals("Table ready", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Your seat waits", text(notification, Notification.EXTRA_TEXT));
        assertEquals("Big table", text(notification, Notification.EXTRA_TITLE_BIG));
        assertEquals("Your seat waits", text(notification, Notification.EXTRA_BIG_TEXT));
        assertEquals("table", notification.getGroup());
        assertEquals("game://table", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pushExecuteUrl"));

        // The summary is expected under groupID 900, not under a fixed id as with pushes.
        Notification summary = notifications.getNotification(900);
        assertEquals("table", summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @Test
    public void otherTypeGetsNoExpandedStyleAndNoUrlPutsNoExtra() {
        // With type 1 no style is expected, so bigTitle is dropped. With no executeUrl, the
        // payload's empty string is expected to add no extra.
        Notification notification = schedule(new Data.Builder().putInt("type", 1).putString("title", "Plain")
                .putString("bigTitle", "Ignored"));

        assertEquals("Plain", text(notification, Notification.EXTRA_TITLE));
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.contentIntent);
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pushExecuteUrl"));
    }

    @Test
    public void imagePathGivesTheBigPictureStyle() {
        // The image path is relative to the working directory, so the test must run from the
        // module root; type 10 with an image is expected to pick the big picture style.
        Notification notification = schedule(new Data.Builder().putInt("type", 10).putString("title", "Look")
                .putString("message", "New table").putString("image", "src/main/res/drawable/push_icon.png"));

        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
    }
}
