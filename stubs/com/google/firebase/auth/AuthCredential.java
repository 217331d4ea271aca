// Stand-in for com.google.firebase.auth.AuthCredential (see FirebaseAuth): names a Google account.
package com.google.firebase.auth;

public class AuthCredential {
    final String mAccount;

    AuthCredential(String account) {
        mAccount = account;
    }
}
