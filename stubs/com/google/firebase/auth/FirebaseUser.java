// Stand-in for com.google.firebase.auth.FirebaseUser (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth mAuth;
    private final String mUid;
    private boolean mAnonymous;

    FirebaseUser(FirebaseAuth auth, String uid, boolean anonymous) {
        mAuth = auth;
        mUid = uid;
        mAnonymous = anonymous;
    }

    public String getUid() {
        return mUid;
    }

    public boolean isAnonymous() {
        return mAnonymous;
    }

    /** Gives this uid the credential's account, unless the account already belongs to another uid. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        String owner = mAuth.mAccountUids.get(credential.mAccount);
        if (owner != null && !owner.equals(mUid)) {
            // A plain Exception here, where Firebase fails this case with a
            // FirebaseAuthUserCollisionException.
            return Tasks.forException(new Exception("This credential is already associated with a different user account."));
        }
        mAuth.mAccountUids.put(credential.mAccount, mUid);
        mAnonymous = false;
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
