// Stand-in for com.google.firebase.auth.AuthCredential (see FirebaseAuth): names a Google account.
// Parcelable, so a screen can keep it in its saved state.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthCredential implements Parcelable {
    public static final Creator<AuthCredential> CREATOR = new Creator<AuthCredential>() {
        @Override
        public AuthCredential createFromParcel(Parcel in) {
            return new AuthCredential(in.readString());
        }

        @Override
        public AuthCredential[] newArray(int size) {
            return new AuthCredential[size];
        }
    };

    final String mAccount;

    AuthCredential(String account) {
        mAccount = account;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mAccount);
    }
}
