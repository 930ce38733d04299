/*
 * Reads and writes strings in one private preferences file named after the package, so any Context
 * of the app sees the same store.
 */
package com.renlevo.school.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Utility {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** The stored string, or "" when there is none. */
    public static String getSharedPreferences(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void setSharedPreference(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk later, so a read right
        // after this sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }
}
