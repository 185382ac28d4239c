/*
 * Static bridge to SignInWithApple. authenticate starts sign-in and, for a nonzero handle, sends
 * the Result back through NMGUnityPlayer.sendMessage inside an NMGMessage carrying that handle.
 * With handle 0 no listener is passed, so nothing is sent back. getUserID returns the user ID from
 * SignInWithApple and logs it.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.SignInWithApple;

public class NMGSignInWithAppleUnity {
    private static final String TAG = NMGSignInWithAppleUnity.class.getSimpleName();
    public static final String VERSION = "4.7.0.1.1";

    public static void nmg_signinwithapple_authenticate(final int handle) {
        Log.i(TAG, "nmg_signinwithapple_authenticate");
        if (handle == 0) {
            SignInWithApple.authenticate(null);
        } else {
            SignInWithApple.authenticate(new SignInWithApple.AuthenticateListener() {
                @Override
                public void onAuthenticated(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handle, result));
                }
            });
        }
    }

    public static String nmg_signinwithapple_getUserID() {
        Log.i(TAG, "nmg_signinwithapple_getUserID");
        String userID = SignInWithApple.getUserID();
        Log.d(TAG, "userID : " + userID);
        return userID;
    }
}
