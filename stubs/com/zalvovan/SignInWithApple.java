package com.zalvovan;

/**
 * Stand-in for the Sign in with Apple service, which can't be reached here: nobody is signed in, so
 * authenticate fails and there is no user id, unless a test's own call to signIn has signed a user in.
 */
public class SignInWithApple {
    public interface AuthenticateListener {
        void onAuthenticated(Result result);
    }

    private static String signedInUserID;

    /** For tests only: the user that the service would have signed in. */
    public static void signIn(String userID) {
        signedInUserID = userID;
    }

    public static void authenticate(AuthenticateListener listener) {
        if (listener != null) {
            listener.onAuthenticated(signedInUserID == null
                    ? new Result(1, "Sign in with Apple is not available")
                    : new Result(Result.SUCCESS, "signed in"));
        }
    }

    public static String getUserID() {
        return signedInUserID;
    }
}
