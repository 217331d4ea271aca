// Stand-in for Google Sign-In (play-services-auth), a sign-in service that can't be had here. On a
// phone, the sign-in intent opens Google's account screen, which returns the chosen account; here
// whoever answers that intent puts the account's email and id token in the result as extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "idToken";

    public Intent getSignInIntent(GoogleApiClient client) {
        // The client is ignored here, and the intent names only the action rather than Google's
        // account screen.
        return new Intent(ACTION_SIGN_IN);
    }

    /** Succeeds when the result carries an account, and fails as cancelled when it doesn't. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return new GoogleSignInResult(null, new Status(12501, "Sign in cancelled"));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), idToken), Status.RESULT_SUCCESS);
    }

    /** No Google account is remembered here, so there is nothing to forget. */
    public void signOut(GoogleApiClient client) {
        Log.d("GoogleSignInApi", "Signed out of Google");
    }
}
