/*
 * Turns each WorkManager run into one call to localNotification, with a PushNotificationPayload
 * built from the run's input data, and then reports success, so a run that returns is not retried.
 * getIntent is left for subclasses; doWork never calls it.
 */
package com.zalvovan.pushnotification.local;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalvovan.pushnotification.PushNotificationPayload;

/**
 * Runs a scheduled local notification: the worker's input data is the payload to show.
 */
public abstract class AbstractLocalNotificationWorker extends Worker {
    public AbstractLocalNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        localNotification(new PushNotificationPayload(getInputData()));
        return Result.success();
    }

    public abstract void localNotification(PushNotificationPayload pushNotificationPayload);

    public abstract Intent getIntent(PushNotificationPayload pushNotificationPayload);
}
