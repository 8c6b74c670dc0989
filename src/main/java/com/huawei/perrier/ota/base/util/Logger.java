/*
 * Static methods that forward to android.util.Log, grouped by level: d and debug log at debug; i,
 * info and log at info; w and warn at warning; e, error, errorMessage and exception at error.
 * Methods with a tag pass it straight through, and the tagless ones use PerrierOTA. Names at the
 * same level are interchangeable and give identical output.
 */
package com.huawei.perrier.ota.base.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. The one-argument forms log under the default tag.
 */
public class Logger {
    private static final String DEFAULT_TAG = "PerrierOTA";

    public static void d(String msg) {
        Log.d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    /**
     * log writes at info level.
     */
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String msg) {
        Log.w(DEFAULT_TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void error(String msg) {
        Log.e(DEFAULT_TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorMessage(String msg) {
        Log.e(DEFAULT_TAG, msg);
    }

    /**
     * Logs at error level, and Log.e appends the throwable's stack trace.
     */
    public static void exception(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
