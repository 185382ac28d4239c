/*
 * Builds a notification for each incoming FCM data message from its title, alert, large-icon and
 * content-data fields. inGameNotification reads the fields, then setImageBitmap resolves the
 * expanded picture and the large icon. Local files are decoded at once, and http(s) images are
 * downloaded on the shared cached pool. It then calls a CompleteListener that builds and posts the
 * notification and, from API 24 on, a group summary. Notification ids come from a counter kept in
 * SharedPreferences.
 */
package com.telberex.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.remote.AbstractFcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns FCM data messages into notifications. Each message's bitmaps are resolved in its own slots
 * and handed to its listener, so messages that overlap keep their own pictures.
 */
public class CustomFcmService extends AbstractFcmListenerService {
    private static String TAG = CustomFcmService.class.getSimpleName();
    /**
     * A cached pool adds threads on demand, so the task waiting in awaitImageDownloads and the
     * downloads it submits to this same pool run side by side without one starving the others.
     */
    private final ExecutorService imageDownloadThreadPool = Executors.newCachedThreadPool();
    /**
     * Preferences file and key that hold the last id handed out by getNotificationId.
     */
    private static final String SHARED_PREF_NAME_NOTIFICATION_ID = "NotificationID";
    private static final String SHARED_PREF_KEY_NOTIFICATION_ID = "notificationId";
    private static final String DEFAULT_GROUP_KEY = "Default";
    /**
     * Fixed id of the group summary; posting again under the same id replaces it, so one summary
     * stands for the whole group.
     */
    private static final int DEFAULT_GROUP_ID = 200000000;
    /**
     * getNotificationId hands out ids from 1 up to this value, then starts again at 1.
     */
    private static final int NOTIFICATION_ID_LIMIT = 200000000;
    /**
     * Target bounds for downsampling local image files in calculateInSampleSize; downloaded images
     * are decoded at full size.
     */
    private static final int IMAGE_SIZE_WIDTH = 1000;
    private static final int IMAGE_SIZE_HEIGHT = 400;

    /**
     * Called once per message with both bitmaps, each null when absent or when loading failed; it
     * runs on the caller's thread or on a pool thread, depending on whether anything had to be
     * downloaded.
     */
    private interface CompleteListener {
        void onComplete(Bitmap imageBitmap, Bitmap largeIconBitmap);
    }

    @Override
    public void inGameNotification(RemoteMessage remoteMessage) {
        Log.d(TAG, "inGameNotification");
        final Context context = getApplicationContext();
        Map<String, String> data = remoteMessage.getData();
        // Below API 24 every message uses id 0, so each new one replaces the last and the counter
        // is left untouched; from 24 on each message gets a fresh counter id and sits beside the
        // others in the group.
        final int notificationID = Build.VERSION.SDK_INT >= 24 ? getNotificationId() : 0;
        String titleData = data.get("title");
        // A missing title falls back to the app's label.
        final String title = titleData == null ? getApplicationName() : titleData;
        String alert = data.get("alert");
        final String message = alert != null ? alert : "";
        String largeIconUrl = data.get("large-icon");
        if (largeIconUrl == null) {
            largeIconUrl = "";
        }
        // content-data is a JSON string carrying the expanded title and text, the picture URL or
        // path, and a nested execute-data object whose url goes to the click intent; each field
        // defaults to empty, also when the JSON can't be parsed.
        String contentData = data.get("content-data");
        String bigTitle = "";
        String bigMessage = "";
        String imageUrl = "";
        String executeUrl = "";
        if (contentData != null) {
            try {
                JSONObject contentObject = new JSONObject(contentData);
                bigTitle = contentObject.optString("big-title", "");
                bigMessage = contentObject.optString("big-alert", "");
                imageUrl = contentObject.optString("url", "");
                JSONObject executeData = contentObject.optJSONObject("execute-data");
                if (executeData != null) {
                    executeUrl = executeData.optString("url", "");
                }
            } catch (JSONException e) {
                // malformed content-data: show the notification without the extended content
            }
        }
        // Final copies are needed because the locals above are reassigned, so the anonymous
        // listener can't capture them directly.
        final String finalExecuteUrl = executeUrl;
        final String finalBigMessage = bigMessage;
        final String finalBigTitle = bigTitle;
        setImageBitmap(imageUrl, largeIconUrl, new CompleteListener() {
            @Override
            public void onComplete(Bitmap imageBitmap, Bitmap largeIconBitmap) {
                // The millisecond clock modulo 100000000 fits an int; the dismiss intent takes the
                // value one below it so the two pending intents get different request codes.
                int requestCode = (int) (System.currentTimeMillis() % 100000000L);
                PendingIntent notificationClickIntent = getNotificationClickIntent(context, finalExecuteUrl, requestCode);
                PendingIntent notificationDismissIntent = getNotificationDismissIntent(context, requestCode - 1);
                // Runs for every message before building; re-creating an existing channel id keeps
                // the user's settings for it, and below API 26 the method does nothing.
                createDefaultChannel();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                        .setContentTitle(fromHtml(title))
                        .setContentText(fromHtml(message))
                        .setSmallIcon(getSmallIconResourceId()).setPriority(2).setDefaults(7)
                        .setAutoCancel(true);
                // Same group key as the summary from makeGroupNotification, so the system bundles
                // them.
                if (Build.VERSION.SDK_INT >= 24) {
                    builder.setGroup(DEFAULT_GROUP_KEY).setGroupAlertBehavior(2);
                }
                if (largeIconBitmap != null) {
                    builder.setLargeIcon(largeIconBitmap);
                }
                // An expanded style is added when there is a picture or a big title or text: a
                // picture gives BigPictureStyle, otherwise BigTextStyle, and an empty big field
                // falls back to the collapsed one. Example: no picture, big-title "Sale", empty
                // big-alert gives BigTextStyle titled "Sale" showing the alert.
                if (imageBitmap != null || !finalBigMessage.isEmpty() || !finalBigTitle.isEmpty()) {
                    String expandedTitle = !finalBigTitle.isEmpty() ? finalBigTitle : title;
                    String expandedMessage = !finalBigMessage.isEmpty() ? finalBigMessage : message;
                    // bigLargeIcon(null) hides the large icon while the picture is expanded.
                    builder.setStyle(imageBitmap != null
                            ? new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap).bigLargeIcon(null)
                            .setBigContentTitle(fromHtml(expandedTitle)).setSummaryText(fromHtml(expandedMessage))
                            : new NotificationCompat.BigTextStyle().setBigContentTitle(fromHtml(expandedTitle))
                            .bigText(fromHtml(expandedMessage)));
                }
                if (notificationClickIntent != null) {
                    builder.setContentIntent(notificationClickIntent);
                }
                if (notificationDismissIntent != null) {
                    builder.setDeleteIntent(notificationDismissIntent);
                }
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Posting under an id that is already showing replaces that notification.
                notificationManager.notify(notificationID, builder.build());
                if (Build.VERSION.SDK_INT >= 24) {
                    // group summary that bundles the individual notifications
                    notificationManager.notify(DEFAULT_GROUP_ID, makeGroupNotification());
                }
            }
        });
    }

    // increments the stored notification id, wrapping around at the limit
    private int getNotificationId() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(SHARED_PREF_NAME_NOTIFICATION_ID, 0);
        int storedId = sharedPreferences.getInt(SHARED_PREF_KEY_NOTIFICATION_ID, 0);
        // Example: a stored 200000000 resets to 0 and the call returns 1; a stored 5 returns 6.
        if (storedId >= NOTIFICATION_ID_LIMIT) {
            storedId = 0;
        }
        int nextId = storedId + 1;
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next call in this process reads nextId.
        sharedPreferences.edit().putInt(SHARED_PREF_KEY_NOTIFICATION_ID, nextId).apply();
        return nextId;
    }

    private void createDefaultChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            // The id "default" must match the channel id passed to both builders in this class.
            NotificationChannel notificationChannel = new NotificationChannel("default", "Default channel", 4);
            notificationChannel.setDescription("this is default channel.");
            notificationChannel.setLockscreenVisibility(0);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }
    }

    private int getSmallIconResourceId() {
        // Looks up a drawable named push_icon at runtime; getIdentifier returns 0 when there is
        // none, and then the app's own icon is used.
        int identifier = getResources().getIdentifier("push_icon", "drawable", getPackageName());
        return identifier == 0 ? getApplicationInfo().icon : identifier;
    }

    /**
     * Title and alert may carry HTML markup; from API 24 the mode argument is required, and 0 is
     * the legacy mode matching the older one-argument call.
     */
    private Spanned fromHtml(String text) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(text, 0);
        }
        return Html.fromHtml(text);
    }

    /**
     * Shows the app name as title and text and joins DEFAULT_GROUP_KEY, so the per-message
     * notifications collapse under it.
     */
    private Notification makeGroupNotification() {
        String applicationName = getApplicationName();
        return new NotificationCompat.Builder(getApplicationContext(), "default").setContentTitle(applicationName).setContentText(applicationName).setSmallIcon(getSmallIconResourceId()).setPriority(2).setGroup(DEFAULT_GROUP_KEY).setGroupSummary(true).setGroupAlertBehavior(2).setAutoCancel(true).build();
    }

    private String getApplicationName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    // local paths are decoded right away, http(s) urls are downloaded in the background
    private void setImageBitmap(final String fileUrl, final String largeIconUrl, final CompleteListener completeListener) {
        // [0] is the picture, [1] the large icon of this message alone.
        final Bitmap[] bitmaps = new Bitmap[2];
        // Collects only the http(s) downloads, which run later on the pool.
        final List<Callable<Object>> callableList = new ArrayList<>();
        if (!fileUrl.isEmpty()) {
            if (!fileUrl.contains("http://") && !fileUrl.contains("https://")) {
                bitmaps[0] = loadBitmap(fileUrl);
            } else {
                callableList.add(new Callable<Object>() {
                    @Override
                    public Object call() {
                        return downloadImageBitmap(fileUrl, bitmaps);
                    }
                });
            }
        }
        if (!largeIconUrl.isEmpty()) {
            if (!largeIconUrl.contains("http://") && !largeIconUrl.contains("https://")) {
                bitmaps[1] = loadBitmap(largeIconUrl);
            } else {
                callableList.add(new Callable<Object>() {
                    @Override
                    public Object call() {
                        return downloadLargeIconBitmap(largeIconUrl, bitmaps);
                    }
                });
            }
        }
        // With nothing to download, the listener runs before this method returns.
        if (callableList.isEmpty()) {
            completeListener.onComplete(bitmaps[0], bitmaps[1]);
        } else {
            // The waiting happens on a pool thread so the caller isn't blocked by invokeAll.
            this.imageDownloadThreadPool.execute(new Runnable() {
                @Override
                public final void run() {
                    awaitImageDownloads(callableList, bitmaps, completeListener);
                }
            });
        }
    }

    /**
     * The result is stored in the message's slot; the returned value is never read.
     */
    private Object downloadImageBitmap(String url, Bitmap[] bitmaps) {
        bitmaps[0] = downloadBitmap(url);
        return this;
    }

    /**
     * Same as downloadImageBitmap, but fills the large-icon slot.
     */
    private Object downloadLargeIconBitmap(String url, Bitmap[] bitmaps) {
        bitmaps[1] = downloadBitmap(url);
        return this;
    }

    private void awaitImageDownloads(List<Callable<Object>> callableList, Bitmap[] bitmaps, CompleteListener completeListener) {
        try {
            // Blocks until every download ends or 20 s pass in total, then cancels the rest; a
            // cancelled or failed download leaves its slot null. The futures are dropped because
            // the results live in the slots.
            this.imageDownloadThreadPool.invokeAll(callableList, 20000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs even after an interruption, so the notification is posted with whatever bitmaps
        // arrived.
        completeListener.onComplete(bitmaps[0], bitmaps[1]);
    }

    /**
     * Returns null on an IOException or when the data isn't a decodable image; connect and read
     * may each take up to 15 s, but awaitImageDownloads stops waiting after 20 s overall.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URLConnection openConnection = new URL(url).openConnection();
            openConnection.setDoInput(true);
            openConnection.setReadTimeout(15000);
            openConnection.setConnectTimeout(15000);
            openConnection.connect();
            // try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream inputStream = openConnection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Decodes twice: with inJustDecodeBounds only outWidth and outHeight are filled, then the
     * pixels are decoded scaled down by the sample size. Any exception gives null.
     */
    private Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Doubles the sample size while both halved dimensions divided by it still reach 400 high and
     * 1000 wide. Example: 4000x1600 gives halves 2000 and 800; 1 and 2 pass, at 4 the height gives
     * 200, so 4 is returned and the decode is 1000x400. A 1200x300 image returns 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > IMAGE_SIZE_HEIGHT || width > IMAGE_SIZE_WIDTH) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (true) {
                if (halfHeight / inSampleSize < IMAGE_SIZE_HEIGHT || halfWidth / inSampleSize < IMAGE_SIZE_WIDTH) {
                    break;
                }
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
