package com.huawei.perrier.ota.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.perrier.ota.AppConstants;

/**
 * The app's settings, all in one shared-preferences file reached through AppContextHolder.
 */
public class PreferenceUtil {
    private static final String FILE_NAME = "perrier_preferences";
    private static final String KEY_BOND_MAC = "BOND_MAC";
    private static final String KEY_NEW_VERSION = "NEW_VERSION";

    private static SharedPreferences preferences() {
        return AppContextHolder.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void put(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public static String get(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static boolean get(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return get(key, defValue);
    }

    public static Boolean getBoolean(String key, Boolean defValue) {
        return get(key, defValue.booleanValue());
    }

    public static boolean isServiceProtocolAgreed() {
        return AppConstants.SERVICE_AGREE_VALUE.equals(get("SERVICE_AGREE", ""));
    }

    /**
     * Nothing stores a separate guide flag: the guide is done once the service protocol was
     * answered, which both of its dialogs' buttons record.
     */
    public static boolean isGuideFinished() {
        return isServiceProtocolAgreed();
    }

    public static boolean isStatementAgreed() {
        return get("STATEMENT_AGREE", false);
    }

    /**
     * Reporting follows the privacy statement consent.
     */
    public static boolean isReportEnabled() {
        return isStatementAgreed();
    }

    public static void saveDeviceAddress(String address) {
        put(KEY_BOND_MAC, address);
    }

    public static void saveLastAddress(String address) {
        put(KEY_BOND_MAC, address);
    }

    /**
     * The firmware version the update server offers.
     */
    public static String getNewVersion() {
        return get(KEY_NEW_VERSION, "");
    }

    public static String getVersion() {
        return getNewVersion();
    }

    public static void saveNewVersion(String version) {
        put(KEY_NEW_VERSION, version);
    }

    /**
     * The OTA screen's entry extra: the offered version while one is pending, so that screen shows
     * the download offer; otherwise the normal entry.
     */
    public static String getHotaEntryType() {
        return get("HAS_NEW_VERSION", false) ? getNewVersion() : "normal_Enter_OtaActivity";
    }
}
