package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity game's launcher activity, which a notification click opens: a plain Activity.
 */
public class UnityPlayerActivity extends Activity {
}
