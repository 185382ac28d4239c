/*
 * Reads the JSON file named by the input system property and acts on each section it has, in this
 * order. push feeds a RemoteMessage to CustomFcmService, and local enqueues
 * CustomLocalNotificationWorker with its entries as input data. Every active notification is then
 * printed. secret encrypts, decrypts and deletes through KeyStoreManager, and handle calls the
 * Unity Sign in with Apple authenticate; absent sections are skipped.
 */
package com.telberex.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.telberex.keystore.AndroidKeyStoreProvider;
import com.zalvovan.unity.NMGSignInWithAppleUnity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host (Android, Firebase and the Unity game) on the JSON file named by -Dinput
 * and prints what comes back. Run: mvn -q test -Dtest=Example -Dinput=src/test/resources/example-input.json
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Without -Dinput, Paths.get gets null and throws NullPointerException before anything
        // runs.
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("input")))));
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        JSONObject push = input.optJSONObject("push");
        if (push != null) {
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value goes into the bundle as a string, the form that RemoteMessage data
                // takes.
                bundle.putString(key, push.getString(key));
            }
            Robolectric.buildService(CustomFcmService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
            // A picture to download posts the notification and its summary from another thread, within 20 s.
            for (int i = 0; i < 210 && notificationManager.getActiveNotifications().length < 2; i++) {
                // Polling stops as soon as the message and its summary are both active, or after
                // 210 polls of 100 ms.
                Thread.sleep(100);
            }
        }
        JSONObject local = input.optJSONObject("local");
        if (local != null) {
            // The synchronous executor makes enqueue run the worker before it returns, so the
            // print loop below sees the local notification.
            WorkManagerTestInitHelper.initializeTestWorkManager(context,
                    new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
            Data.Builder data = new Data.Builder();
            for (Iterator<String> keys = local.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Data.Builder.put keeps the JSON value's own type, so a whole number such as type
                // 10 arrives as an Integer that getInt reads. A nested JSON object or array is
                // rejected with IllegalArgumentException.
                data.put(key, local.get(key));
            }
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(CustomLocalNotificationWorker.class)
                    .setInputData(data.build()).build());
        }
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            Bundle extras = notification.extras;
            PendingIntent click = notification.contentIntent;
            // Prints "picture set" in place of the big text when a picture is attached, and null
            // for pushExecuteUrl when there is no content intent.
            System.out.println("notification " + posted.getId() + " on " + notification.getChannelId()
                    + ": title=" + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text=" + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", big title=" + extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
                    + (extras.containsKey(Notification.EXTRA_PICTURE) ? ", picture set"
                    : ", big text=" + extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
                    + ", group=" + notification.getGroup()
                    + ", summary=" + ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
                    + ", pushExecuteUrl=" + (click == null ? null
                    : shadowOf(click).getSavedIntent().getStringExtra("pushExecuteUrl")));
        }
        JSONObject secret = input.optJSONObject("secret");
        if (secret != null) {
            // Installed before KeyStoreManager first asks for the AndroidKeyStore provider;
            // Security.addProvider ignores a second provider with the same name.
            Security.addProvider(new AndroidKeyStoreProvider());
            String alias = secret.getString("alias");
            String ivKey = secret.getString("ivKey");
            String encrypted = KeyStoreManager.EncByKeyStoreKey(context, alias, ivKey, secret.getString("text"));
            // Only the printout is trimmed; the untrimmed string goes back to DecByKeyStoreKey.
            System.out.println("encrypted: " + encrypted.trim());
            System.out.println("decrypted: " + KeyStoreManager.DecByKeyStoreKey(context, alias, ivKey, encrypted));
            KeyStoreManager.DeleteStoreKey(context, alias, ivKey);
            // The quotes make an empty result visible; KeyStoreManagerTest expects empty text once
            // the key is deleted.
            System.out.println("decrypted after DeleteStoreKey: \"" + KeyStoreManager.DecByKeyStoreKey(context, alias, ivKey, encrypted) + "\"");
        }
        if (input.has("handle")) {
            NMGSignInWithAppleUnity.nmg_signinwithapple_authenticate(input.getInt("handle"));
            // The Unity reply is read back from ShadowLog entries under the tag Unity, as
            // NMGSignInWithAppleUnityTest does.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                System.out.println("Unity received " + item.msg);
            }
            System.out.println("user id: " + NMGSignInWithAppleUnity.nmg_signinwithapple_getUserID());
        }
    }
}
