/*
 * Keeps the application context in a static field, so classes such as LocalBroadcastHelper and
 * ToastUtils can reach it without a Context of their own.
 */
package com.huawei.perrier.ota.base.util;

import android.app.Application;
import android.content.Context;

public class AppContextHolder {
    private static boolean initialized;
    private static Application application;

    /**
     * Throws NullPointerException until init has stored the application.
     */
    public static Context getContext() {
        if (application == null) {
            throw new NullPointerException("u should init first");
        }
        return application;
    }

    public static void init(Context context, boolean doInit) {
        application = (Application) context.getApplicationContext();
        if (doInit) {
            initialized = true;
        }
    }
}
