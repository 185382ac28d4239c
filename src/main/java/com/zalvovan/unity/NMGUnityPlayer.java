package com.zalvovan.unity;

import com.unity3d.player.UnityPlayer;

/**
 * Hands messages to the Unity game object that receives the SDK's callbacks.
 */
public class NMGUnityPlayer {
    public static final String GAME_OBJECT = "NMGUnityPlugin";
    public static final String METHOD_NAME = "OnNativeMessage";

    public static void sendMessage(NMGMessage message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD_NAME, message.toJson());
    }
}
