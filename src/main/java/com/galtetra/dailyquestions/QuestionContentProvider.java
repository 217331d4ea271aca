/*
 * Acts as a content provider that answers every data call with nothing. Its start-up only records
 * the provider in a weak static reference and arms the evening alarm that broadcasts to
 * MyReceiver. The event bus is a lazily built static that does not depend on onCreate, so it can
 * be reached before or after the provider starts. Tests reset the bus by nulling mBus.
 */
package com.galtetra.dailyquestions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Created by Android when the app starts. It serves no content: it holds the app's event bus and
 * keeps the daily check-in reminder scheduled.
 */
public class QuestionContentProvider extends ContentProvider {
    /**
     * Hour of day, on the 24-hour clock, at which the reminder fires.
     */
    private static final int REMINDER_HOUR = 20;

    /**
     * Weak, so this static field does not keep the provider alive; once the provider is collected,
     * readers get null from it.
     */
    public static WeakReference<QuestionContentProvider> instance;
    private static Bus mBus;

    public static Bus getBus() {
        if (mBus == null) {
            mBus = new Bus();
        }
        return mBus;
    }

    @Override
    public boolean onCreate() {
        instance = new WeakReference<>(this);
        scheduleNextNotification();
        return true;
    }

    /**
     * Sets one alarm for the next reminder time after now. The same pending intent is used each
     * time, so a new alarm replaces the one still pending.
     */
    public void scheduleNextNotification() {
        // Starts from now and moves to today's reminder hour, exactly on the hour. At 21:15 that
        // time (20:00 today) is not after now, so a day is added and the alarm goes to 20:00
        // tomorrow. At 19:59 it stays today.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, REMINDER_HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // after() is strict, so a call made exactly at the reminder time also moves to the next
        // day.
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }

        Intent intent = new Intent(getContext(), MyReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts wall-clock time and wakes the device to deliver the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntent);
    }

    /**
     * Every data call returns nothing: a null cursor, type or URI, and 0 rows changed.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
