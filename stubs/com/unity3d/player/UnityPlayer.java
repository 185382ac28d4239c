package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine, which loads this plug-in on a device: it only logs, under the tag
 * "Unity", each message that the plug-in sends to a game object.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
