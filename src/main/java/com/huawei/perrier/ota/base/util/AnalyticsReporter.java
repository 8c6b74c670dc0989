/*
 * Every public entry point checks the static enabled flag, which starts true, and only logs and
 * returns when that flag is false. init must run once before reporting. It configures the
 * hianalytics c.b.a chain with the analytics URL from ServerConfig, sets the initialized flag and
 * parses a comma-separated serial list from the default shared preferences. reportData checks and
 * shortens a device serial, records it as the PSI event and calls for a flush. A background thread
 * then inspects a cache file in shared_prefs one second later and logs the outcome.
 */
package com.huawei.perrier.ota.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class AnalyticsReporter {
    private static final String TAG = "d";
    private static Boolean enabled = true;
    private static Boolean initialized = false;
    private static String cacheFilePath;
    private static SharedPreferences sharedPrefs;
    private static ArrayList<String> snList = new ArrayList<String>();

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b"; a null input yields an
     * empty list.
     */
    private static ArrayList<String> parseSnList(String sn) {
        ArrayList<String> realSN;
        if (sn != null) {
            String[] data = sn.split(",");
            realSN = new ArrayList<String>(Arrays.asList(data));
        } else {
            realSN = new ArrayList<String>();
        }
        return realSN;
    }

    /**
     * When enabled, this only calls the static c.a.a() with no arguments; reportData calls it
     * right after recording its event.
     */
    public static void flushReport() {
        if (!enabled) {
            Logger.info(TAG, "UnEnable");
            return;
        }
        Logger.info(TAG, "onReport");
        com.huawei.hianalytics.c.a.a();
    }

    public static void init(Context context) {
        if (!enabled) {
            Logger.info(TAG, "UnEnable");
            return;
        }
        Logger.info(TAG, "init");
        // Because of the initialized guard, later calls return early, so the URL read from
        // ServerConfig on the first call is the one used; set it before calling init.
        if (initialized) {
            Logger.info(TAG, "has init");
            return;
        }

        // The integer 0 and the analytics URL go to a(int, String), the package string to
        // a(String), and the chain ends with a().
        new com.huawei.hianalytics.c.b.a(context).a(0, ServerConfig.getAnalyticsUrl())
                .a("com.huawei.perrier").a();
        initialized = true;
        enableLog(context);
        // The preferences object is kept in a static field, and its device_sn entry, defaulting to
        // empty, is parsed into snList.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sn = sharedPrefs.getString("device_sn", "");
        snList = parseSnList(sn);
    }

    /**
     * Each call starts a new thread that sleeps one second, so the flush has been requested before
     * the cache file is inspected. An interrupted sleep is logged and the check runs at once. The
     * result is only logged.
     */
    private static void checkReportStateDelayed(final Context context, final String fileName) {
        if (!enabled) {
            Logger.info(TAG, "UnEnable");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.error(TAG, "Thread sleep error:" + e);
                }
                Boolean state = checkCacheState(context);
                Logger.debug(TAG, "report state is " + state);
            }
        }).start();
    }

    /**
     * A null sn or model logs an error and records nothing, while a null version becomes empty.
     * The serial keeps at most 16 characters, so a 20-character serial keeps characters 0 to 15.
     */
    public static void reportData(Context context, String sn, String model, String version, String fileName) {
        if (!enabled) {
            Logger.info(TAG, "UnEnable");
            return;
        }
        Logger.info(TAG, "reportData");
        if (sn == null) {
            Logger.error(TAG, "device sn is null");
            return;
        } else if (model == null) {
            Logger.error(TAG, "device model is null");
            return;
        }
        String realSN = sn.length() > 16 ? sn.substring(0, 16) : sn;
        if (version == null) {
            version = "";
        }
        Logger.debug(TAG, "sn:" + realSN + "" + "model:" + model + "" + "ip:" + version);
        // A LinkedHashMap keeps the keys in the order device_sn, device_model, device_ip, and the
        // version value is stored under device_ip.
        LinkedHashMap<String, String> eventSet = new LinkedHashMap<String, String>();
        eventSet.put("device_sn", realSN);
        eventSet.put("device_model", model);
        eventSet.put("device_ip", version);
        // Recording, flushing and then scheduling the check, in this order, lets the delayed check
        // look at the cache after the flush was requested.
        recordEvent("PSI", eventSet);
        flushReport();
        checkReportStateDelayed(context, fileName);
    }

    /**
     * Passes the event name and map unchanged to the static c.a.a(String, LinkedHashMap).
     */
    public static void recordEvent(@NonNull String event, LinkedHashMap<String, String> keyValue) {
        if (!enabled) {
            Logger.info(TAG, "UnEnable");
            return;
        }
        Logger.info(TAG, "onEvent");
        com.huawei.hianalytics.c.a.a(event, keyValue);
    }

    private static void enableLog(Context context) {
        if (!enabled) {
            Logger.info(TAG, "UnEnable");
            return;
        }
        Logger.info(TAG, "enableLog");
    }

    /**
     * Returns false only when the cache file exists and holds at least 100 bytes. The path is the
     * parent of getFilesDir() plus shared_prefs and a fixed XML name, so for /data/data/pkg/files
     * it checks /data/data/pkg/shared_prefs/<name>.xml. A missing files dir or parent, or a
     * missing file, also returns true.
     */
    private static Boolean checkCacheState(Context context) {
        if (!enabled) {
            Logger.info(TAG, "UnEnable");
            return false;
        }
        File file = context.getFilesDir();
        if (file.exists() && file.getParent() != null) {
            cacheFilePath = file.getParent() +
                    "/shared_prefs/hianalytics_cached_v2_1_com.huawei.golf.ota.xml";
            File cachedFile = new File(cacheFilePath);
            if (!cachedFile.exists()) {
                Logger.info(TAG, "report success: cache file is not found");
                return true;
            } else if (cachedFile.length() < 100L) {
                Logger.info(TAG, "report success: the length of cache file is " + cachedFile.length());
                return true;
            } else {
                Logger.info(TAG, "the length of cache file is " + cachedFile.length());
                Logger.info(TAG, "report fail");
            }
        } else {
            Logger.info(TAG, "report success: cache file dir is not found");
            return true;
        }
        return false;
    }
}
