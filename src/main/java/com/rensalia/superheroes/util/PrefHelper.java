/*
 * Reads and writes the user's settings in the app's default shared preferences, under fixed keys.
 */
package com.rensalia.superheroes.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, kept in the default shared preferences.
 */
public class PrefHelper {
    private static final String KEY_NOTIFICATION = "notification_on";
    private static final String KEY_SAVED_ON_SD_CARD = "saved_on_sd_card";
    private final SharedPreferences preferences;

    private PrefHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each call builds a new helper, but every helper reads the same default preferences, so they
     * all see the same values.
     */
    public static PrefHelper getInstance(Context context) {
        return new PrefHelper(context);
    }

    public boolean savedOnSdCard() {
        // Defaults to false while the key has never been written.
        return preferences.getBoolean(KEY_SAVED_ON_SD_CARD, false);
    }

    public boolean isNotificationOn() {
        // Notifications count as on until they are turned off.
        return preferences.getBoolean(KEY_NOTIFICATION, true);
    }

    public void setNotificationState(boolean on) {
        // apply writes in the background, but later reads through any helper already see the new
        // value.
        preferences.edit().putBoolean(KEY_NOTIFICATION, on).apply();
    }
}
