/*
 * Shows the preference screen declared in the settings XML resource and offers static helpers that
 * read and write single string and boolean values in the default shared preferences, so other
 * classes and tests can use the same values without opening the screen.
 */
package com.valvovel.ascar.timeclock.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.valvovel.ascar.timeclock.R;

/**
 * Settings screen: phone number, driver name, update time and distance, kept in the default
 * shared preferences, whose changes TimeclockActivity listens to.
 */
public class SystemSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    public static String getStringSetting(String key, Context context) {
        // An absent key gives null, not an empty string.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static void setStringSetting(String key, String value, Context context) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after this sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanSetting(String key, Context context) {
        // An absent key gives false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void setBooleanSetting(String key, boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
