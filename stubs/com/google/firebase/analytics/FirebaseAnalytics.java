// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), an analytics service
// that can't be had here: it writes each event to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    public static class Event {
        public static final String SIGN_UP = "sign_up";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // A new object is made on each call here, whereas Firebase returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "Event " + name + " " + params);
    }

    public void setUserId(String id) {
        Log.d(TAG, "User " + id);
    }
}
