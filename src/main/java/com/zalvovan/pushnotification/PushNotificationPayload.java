/*
 * Holds the fields of one scheduled local notification, each read once from WorkManager input Data
 * in the constructor. Absent strings stay null, absent ints become 0, and an absent executeUrl
 * becomes an empty string. The two picture fields keep file paths, and a bitmap is decoded from a
 * path only when its getter is called.
 */
package com.zalvovan.pushnotification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.work.Data;

/**
 * What a scheduled local notification shows, read from the worker's input data under keys named
 * as its getters. largeIcon and image are file paths whose pictures are decoded on request.
 */
public class PushNotificationPayload {
    private final String title;
    private final String message;
    private final int type;
    private final String bigTitle;
    private final int notificationID;
    private final String groupKey;
    private final int groupID;
    private final String executeUrl;
    private final String largeIcon;
    private final String image;

    public PushNotificationPayload(Data data) {
        title = data.getString("title");
        message = data.getString("message");
        // type, notificationID and groupID all fall back to 0, so a missing key looks the same as
        // a stored 0.
        type = data.getInt("type", 0);
        bigTitle = data.getString("bigTitle");
        notificationID = data.getInt("notificationID", 0);
        groupKey = data.getString("groupKey");
        groupID = data.getInt("groupID", 0);
        String url = data.getString("executeUrl");
        // Never null, so callers can pass it to
        // AbstractFcmListenerService.getNotificationClickIntent, which calls isEmpty on it with no
        // null check.
        executeUrl = url == null ? "" : url;
        largeIcon = data.getString("largeIcon");
        image = data.getString("image");
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public String getBigTitle() {
        return bigTitle;
    }

    public int getNotificationID() {
        return notificationID;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public int getGroupID() {
        return groupID;
    }

    public String getExecuteUrl() {
        return executeUrl;
    }

    public Bitmap getLargeIconBitmap() {
        return decode(largeIcon);
    }

    public Bitmap getImageBitmap() {
        return decode(image);
    }

    /**
     * Reads the file again on every call and caches nothing; a null or empty path gives null, and
     * so does a file that BitmapFactory cannot open or decode.
     */
    private static Bitmap decode(String path) {
        return path == null || path.isEmpty() ? null : BitmapFactory.decodeFile(path);
    }

    @Override
    public String toString() {
        return "{title=" + title + ", message=" + message + ", type=" + type + ", notificationID=" + notificationID
                + ", groupKey=" + groupKey + ", groupID=" + groupID + ", executeUrl=" + executeUrl + "}";
    }
}
