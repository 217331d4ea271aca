// Stand-in for Firebase Crash Reporting (com.google.firebase:firebase-crash), a reporting service
// that can't be had here: it writes to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }
}
