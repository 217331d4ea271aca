/*
 * On each broadcast it receives, posts a "Time to check in!" notification that opens the answer
 * screen, unless the notifications_reminder preference is off. The preference defaults to on.
 * After that, it asks the QuestionContentProvider instance, if one is still referenced, to
 * schedule the next notification.
 */
package com.galtetra.dailyquestions;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.lang.ref.WeakReference;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // If the preference has never been set, reminders count as enabled.
        boolean enabled = sharedPref.getBoolean("notifications_reminder", true);

        if (enabled) {
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(context, AnswerQuestionActivity.class);

            // Request code 0 and no flags, so every reminder opens the same answer screen.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            0,
                            resultIntent,
                            0
                    );

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_notification_app)
                            .setContentTitle("Daily Questions")
                            .setContentText("Time to check in!")
                            .setAutoCancel(true)
                            .setContentIntent(resultPendingIntent);

            // The fixed id makes each new reminder replace the one already shown instead of adding
            // another.
            mNM.notify(40411, mBuilder.build());
        }

        // Schedule the next one if QCP is running
        WeakReference<QuestionContentProvider> qcp = QuestionContentProvider.instance;
        // Rescheduling happens even when reminders are disabled, so turning them back on needs no
        // new schedule.
        if (qcp != null && qcp.get() != null) {
            qcp.get().scheduleNextNotification();
        }
    }

}
