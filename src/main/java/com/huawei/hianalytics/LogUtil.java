package com.huawei.hianalytics;

import android.util.Log;

public class LogUtil {
    public static void info(String str, String str2) {
        Log.i(str, str2);
    }

    public static void warn(String str, String str2) {
        Log.w(str, str2);
    }
}
