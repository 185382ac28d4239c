/*
 * Drives the real CustomFcmService under Robolectric: each test builds a RemoteMessage from string
 * pairs, calls onMessageReceived directly, and reads the result from the shadow
 * NotificationManager. The assertions fix how message keys are expected to map onto a
 * notification. They also fix the id scheme, with messages numbered from 1 and a group summary
 * under 200000000, and the handling of pictures, including one fetched over HTTP while a later
 * message arrives.
 */
package com.telberex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CustomFcmServiceTest {
    private CustomFcmService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.buildService(CustomFcmService.class).create().get();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Arguments alternate key and value, so ("title", "Hello") puts title=Hello; an odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * Package-private and static so CustomLocalNotificationWorkerTest can import it; styled text
     * becomes a plain String, and a missing key gives null.
     */
    static String text(Notification notification, String key) {
        CharSequence value = notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    @Test
    public void pushPostsGroupedNotificationThatOpensTheGameWithItsUrl() {
        // alert carries HTML. content-data is a JSON string whose big-title, big-alert and
        // execute-data.url are expected to fill the expanded title, the big text and the tap
        // intent's pushExecuteUrl.
        receive("title", "Hello", "alert", "A <b>gift</b> waits",
                "content-data", "{\"big-title\":\"Big hello\",\"big-alert\":\"Open the shop\",\"execute-data\":{\"url\":\"game://shop\"}}");

        Notification notification = notifications.getNotification(1);
        assertEquals("default", notification.getChannelId());
        assertEquals("Hello", text(notification, Notification.EXTRA_TITLE));
        // The tags are expected to be gone, so "A <b>gift</b> waits" reads "A gift waits".
        assertEquals("A gift waits", text(notification, Notification.EXTRA_TEXT));
        assertEquals("Big hello", text(notification, Notification.EXTRA_TITLE_BIG));
        assertEquals("Open the shop", text(notification, Notification.EXTRA_BIG_TEXT));
        assertEquals("Default", notification.getGroup());
        // getSavedIntent recovers the Intent wrapped in the PendingIntent, so the extra can be
        // checked without firing it.
        assertEquals("game://shop", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pushExecuteUrl"));
        assertNotNull(notification.deleteIntent);

        // The group summary is expected under the fixed id 200000000 with the same group key; size
        // 2 means nothing else was posted.
        Notification summary = notifications.getNotification(200000000);
        assertEquals("Default", summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(2, notifications.size());
    }

    @Test
    public void smallIconIsThePushIconUnderTheIdsThatTheCodeNames() {
        receive("title", "Hello");

        int icon = notifications.getNotification(1).getSmallIcon().getResId();
        // Both R classes are expected to give the same id, so the drawable must resolve the same
        // through either package.
        assertEquals(com.zalvovan.tab.resources.R.drawable.push_icon, icon);
        assertEquals(com.unity3d.player.R.drawable.push_icon, icon);
    }

    @Test
    public void missingTitleTakesTheAppLabelAndMalformedContentDataGivesThePlainNotification() {
        // Broken content-data must not stop the notification: it should still post with no
        // expanded style and no pushExecuteUrl.
        receive("alert", "Hi", "content-data", "{not json");

        Notification notification = notifications.getNotification(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.unity3d.player.R.string.app_name),
                text(notification, Notification.EXTRA_TITLE));
        assertEquals("Hi", text(notification, Notification.EXTRA_TEXT));
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pushExecuteUrl"));
    }

    @Test
    public void localPicturePathGivesTheBigPictureStyle() {
        // The url is a file path relative to the working directory, so the test must run from the
        // module root.
        receive("title", "Look", "alert", "New art",
                "content-data", "{\"url\":\"src/main/res/drawable/push_icon.png\"}");

        Notification notification = notifications.getNotification(1);
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("New art", text(notification, Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void idsGoUpByOneFromMessageToMessage() {
        receive("title", "First");
        receive("title", "Second");

        assertEquals("First", text(notifications.getNotification(1), Notification.EXTRA_TITLE));
        assertEquals("Second", text(notifications.getNotification(2), Notification.EXTRA_TITLE));
    }

    @Test
    public void messageThatArrivesDuringADownloadLeavesTheFirstMessagesPicturesAlone() throws Exception {
        // The PNG is served after a 500 ms delay, so the first message's large icon is still
        // pending while the second message, whose picture is a local file, is handled.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/push_icon.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            receive("title", "Slow", "large-icon", "http://localhost:" + server.getAddress().getPort() + "/icon.png");
            receive("title", "Local", "content-data", "{\"url\":\"src/main/res/drawable/push_icon.png\"}");
            // Waits up to 100 × 100 ms = 10 s for the delayed notification 1; the second message
            // is still expected under id 2, so ids follow arrival order.
            for (int i = 0; i < 100 && notifications.getNotification(1) == null; i++) {
                Thread.sleep(100);
            }
        } finally {
            server.stop(0);
        }

        Notification slow = notifications.getNotification(1);
        assertNotNull(slow.getLargeIcon());
        // The first notification must not pick up the second message's picture while its own
        // download is pending.
        assertNull(slow.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(notifications.getNotification(2).extras.getParcelable(Notification.EXTRA_PICTURE));
    }
}
