/*
 * When it receives a broadcast, asks the QuestionContentProvider instance, if one is still
 * referenced, to schedule its next notification. Otherwise it does nothing.
 */
package com.galtetra.dailyquestions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Schedule it again if QCP is running
        WeakReference<QuestionContentProvider> qcp = QuestionContentProvider.instance;
        // The weak reference may be null or already cleared, so both checks are needed before the
        // call.
        if (qcp != null && qcp.get() != null) {
            qcp.get().scheduleNextNotification();
        }
    }
}
