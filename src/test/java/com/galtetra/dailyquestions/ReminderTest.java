/*
 * Robolectric tests of the daily reminder. Launching the app must schedule an alarm within a day,
 * and that alarm's broadcast posts the check-in notification and schedules the next alarm. With
 * the reminder switched off in settings, the alarm stays but no notification appears. A boot
 * broadcast must schedule the alarm again. The fire helper plays the alarm going off and returns
 * the notification with id 40411, or null.
 */
package com.galtetra.dailyquestions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private AlarmManager mAlarms;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
        mAlarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mNotifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void appStartSchedulesTheReminderWhichPostsTheNotification() throws Exception {
        StartApp.launch();
        assertNotNull(QuestionContentProvider.instance.get());
        // getNextScheduledAlarm gives null when nothing is scheduled, so a missing alarm fails on
        // the next line with a NullPointerException rather than an assertion.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(mAlarms).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

        Notification notification = fire(alarm.operation);

        assertEquals("Daily Questions", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to check in!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_notification_app, notification.getSmallIcon().getResId());
        assertEquals(AnswerQuestionActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void switchedOffInSettingsTheReminderPostsNothingButStaysScheduled() throws Exception {
        Activity list = StartApp.launch();
        // Robolectric records the activity the menu started instead of running it, so the next
        // line builds SettingsActivity from that recorded Intent.
        shadowOf(list).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        SwitchPreference reminder = (SwitchPreference) settings.findPreference("notifications_reminder");
        assertTrue(reminder.isChecked());

        ListView rows = settings.getListView();
        // Row 0 is taken to be the reminder switch; getView builds that row so the click has a
        // view to pass.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

        // Reading with a default of true makes this check also fail if the click never wrote the
        // preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("notifications_reminder", true));
        assertNull(fire(shadowOf(mAlarms).getNextScheduledAlarm().operation));
    }

    @Test
    public void bootSchedulesTheReminderAgain() throws Exception {
        StartApp.launch();
        // Cancelled so that any alarm found after the broadcast can only have been set by the boot
        // handling.
        mAlarms.cancel(shadowOf(mAlarms).getNextScheduledAlarm().operation);

        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.idle();

        assertNotNull(shadowOf(mAlarms).getNextScheduledAlarm());
    }

    /** Fires the alarm: cancels it, as Android does once it went off, and sends its broadcast. */
    private Notification fire(PendingIntent operation) throws Exception {
        assertEquals(MyReceiver.class.getName(), shadowOf(operation).getSavedIntent().getComponent().getClassName());
        // Without this, the old alarm would still be the next scheduled one, and the check below
        // would pass even if the receiver scheduled nothing.
        mAlarms.cancel(operation);
        operation.send();
        AppDriver.idle();
        assertNotNull("the next reminder is scheduled", shadowOf(mAlarms).getNextScheduledAlarm());
        // ShadowNotificationManager gives null when nothing was posted under this id, which is
        // what the switched-off test expects.
        return shadowOf(mNotifications).getNotification(40411);
    }
}
