/*
 * Calls the Unity-facing Sign in with Apple entry points and reads what they send to Unity from
 * ShadowLog lines under the tag Unity.
 */
package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.SignInWithApple;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NMGSignInWithAppleUnityTest {
    @After
    public void signOut() {
        // Clears any signed-in user after each test so the next one starts signed out.
        SignInWithApple.signIn(null);
    }

    @Test
    public void authenticateAnswersUnityWithTheHandleAndNoneForHandleZero() throws Exception {
        NMGSignInWithAppleUnity.nmg_signinwithapple_authenticate(0);
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

        NMGSignInWithAppleUnity.nmg_signinwithapple_authenticate(7);
        List<ShadowLog.LogItem> received = ShadowLog.getLogsForTag("Unity");
        assertEquals(1, received.size());
        String message = received.get(0).msg;
        // The JSON is cut from the first brace on, since the logged line may carry text before it;
        // a non-zero code is anything but Result.SUCCESS.
        JSONObject result = new JSONObject(message.substring(message.indexOf('{')));
        assertEquals(7, result.getInt("handle"));
        assertTrue(result.getInt("code") != 0);
    }

    @Test
    public void getUserIDGivesTheSignedInUser() {
        SignInWithApple.signIn("001234.abcd");
        assertEquals("001234.abcd", NMGSignInWithAppleUnity.nmg_signinwithapple_getUserID());
    }
}
