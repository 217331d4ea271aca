// Stand-in for com.google.firebase.auth.GoogleAuthProvider (see FirebaseAuth).
package com.google.firebase.auth;

public class GoogleAuthProvider {

    /** The id token tells the account apart; the access token is not needed. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
