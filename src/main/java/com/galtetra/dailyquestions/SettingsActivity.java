/*
 * Builds its whole screen from the pref_notification XML resource when created, with no logic of
 * its own.
 */
package com.galtetra.dailyquestions;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the app's settings: the daily reminder switch that MyReceiver reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_notification);
    }
}
