package com.zalvara.hoopla.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Small helpers shared by the app: stored properties (the "hoopla" SharedPreferences), logging
 * and date/number formatting.
 */
public class Utils {

    private static final String PREFERENCES_NAME = "hoopla";
    private static final String LOG_TAG = "Hoopla";

    private static final long MILLIS_PER_MINUTE = 60L * 1000L;
    private static final long MILLIS_PER_DAY = 24L * 60L * MILLIS_PER_MINUTE;

    private final SharedPreferences mPreferences;

    private Utils(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The instance only wraps the context's SharedPreferences, which Android itself keeps one per
     * name, so a fresh wrapper per call sees the same stored values.
     */
    public static Utils getInstance(Context context) {
        return new Utils(context);
    }

    // Stored properties

    /** Returns null when the key was never stored. */
    public String getStringProperty(String key) {
        return mPreferences.getString(key, null);
    }

    /** Returns -1 when the key was never stored. */
    public int getIntProperty(String key) {
        // A stored -1 looks the same as a key that was never stored.
        return mPreferences.getInt(key, -1);
    }

    public void saveProperty(String key, String value) {
        // apply() writes to disk in the background, but later reads through the same preferences
        // see the new value at once.
        mPreferences.edit().putString(key, value).apply();
    }

    public void saveProperty(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void saveProperty(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    // Logging

    public static void Log(String msg) {
        Log(LOG_TAG, msg);
    }

    public static void Log(String tag, String msg) {
        // A null tag falls back to LOG_TAG, and a null message is logged as "null".
        android.util.Log.d(tag != null ? tag : LOG_TAG, String.valueOf(msg));
    }

    // Dates and numbers

    /** a minus b in whole days (truncated toward zero). */
    public static int getDaysDifferenceFromDate(Date a, Date b) {
        // A day here is a fixed 24 hours: 47 hours gives 1 and -47 hours gives -1.
        return (int) ((a.getTime() - b.getTime()) / MILLIS_PER_DAY);
    }

    /** a minus b in whole minutes (truncated toward zero). */
    public static int getMinsDifferenceFromDate(Date a, Date b) {
        return (int) ((a.getTime() - b.getTime()) / MILLIS_PER_MINUTE);
    }

    /** The English ordinal suffix of n: 1 -> "st", 2 -> "nd", 3 -> "rd", 11, 12, 13 -> "th". */
    public static String getOrdinalNumber(Long n) {
        if (n == null) {
            return "";
        }
        // Negative numbers take the suffix of their absolute value: -1 gives "st".
        long value = Math.abs(n);
        long lastTwo = value % 100;
        // 111, 112 and 113 give "th", while 121 gives "st".
        if (lastTwo >= 11 && lastTwo <= 13) {
            return "th";
        }
        switch ((int) (value % 10)) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }
}
