/*
 * Keeps one lazily created SharedPreferences instance for the whole process and offers long read
 * and write helpers on top of it.
 */
package com.huawei.hianalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class PreferencesUtils {
    private static SharedPreferences sharedPreferences;

    /**
     * Synchronized so that concurrent first calls create only one instance; only the first
     * caller's context is used and later contexts are ignored. From API 24 (N) the file lives in
     * device-protected storage, which can be read before the user first unlocks the device.
     */
    public static synchronized SharedPreferences getSharedPreferences(Context context) {
        if (sharedPreferences == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sharedPreferences = context.createDeviceProtectedStorageContext().getSharedPreferences("aegis", Context.MODE_PRIVATE);
            } else {
                sharedPreferences = context.getApplicationContext().getSharedPreferences("aegis", Context.MODE_PRIVATE);
            }
        }
        return sharedPreferences;
    }

    public static void putLong(String key, long value, Context context) {
        // apply() updates memory at once and writes to disk asynchronously, without reporting any
        // failure.
        getSharedPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long defaultValue, Context context) {
        return getSharedPreferences(context).getLong(key, defaultValue);
    }
}
