// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that
// can't be had here. Anonymous users get generated uids; a Google account, told by its id token,
// belongs to the first uid that links it or signs in with it. All of it lives in this process.
// Auth state listeners are called on the main looper once registered and after every change.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth sInstance;

    /** Google id token -> the uid its account belongs to. */
    final Map<String, String> mAccountUids = new HashMap<>();
    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private FirebaseUser mUser;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(this, newUid(), true));
    }

    /** Signs in as the user the credential's account belongs to, made now if it has none. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String uid = mAccountUids.get(credential.mAccount);
        if (uid == null) {
            uid = newUid();
            mAccountUids.put(credential.mAccount, uid);
        }
        return signIn(new FirebaseUser(this, uid, false));
    }

    public void signOut() {
        mUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        mUser = user;
        notifyListeners();
        // The task is already complete and the user already set when this returns, whereas
        // Firebase's sign-in task completes later.
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    private void notifyListeners() {
        for (AuthStateListener listener : mListeners) {
            post(listener);
        }
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
