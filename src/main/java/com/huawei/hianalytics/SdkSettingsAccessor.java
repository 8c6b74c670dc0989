/*
 * Exposes the SDK-wide settings as static calls, each fetching the settings object from
 * ConfigManager anew and delegating to it, so no value is cached in this class. Setters pass
 * straight through in the same way. getKeySet is the one method that asks the manager itself
 * rather than its settings object. getOptionalValue adds a guard flag before delegating.
 */
package com.huawei.hianalytics;

import android.content.Context;

import java.util.Set;

public abstract class SdkSettingsAccessor {
    public static String getUserId() {
        return ConfigManager.getInstance().getSettings().getUserId();
    }

    public static String getVersion() {
        return ConfigManager.getInstance().getSettings().getVersion();
    }

    public static String getDeviceId() {
        return ConfigManager.getInstance().getSettings().getDeviceId();
    }

    public static String getRegion() {
        return ConfigManager.getInstance().getSettings().getRegion();
    }

    public static String getAppKey() {
        return ConfigManager.getInstance().getSettings().getAppKey();
    }

    public static String getProductId() {
        return ConfigManager.getInstance().getSettings().getProductId();
    }

    public static boolean isDebugMode() {
        return ConfigManager.getInstance().getSettings().isDebugMode();
    }

    /**
     * The array is returned exactly as the settings object holds it; this class does not guard
     * against null or zero length.
     */
    public static String[] getServerUrl() {
        return ConfigManager.getInstance().getSettings().getServerUrl();
    }

    public static boolean isReportEnabled() {
        return ConfigManager.getInstance().getSettings().isReportEnabled();
    }

    public static int getMaxCacheSize() {
        return ConfigManager.getInstance().getSettings().getMaxCacheSize();
    }

    public static int getMaxRetryCount() {
        return ConfigManager.getInstance().getSettings().getMaxRetryCount();
    }

    public static Context getAppContext() {
        return ConfigManager.getInstance().getSettings().getAppContext();
    }

    public static void setEnabled(boolean enabled) {
        ConfigManager.getInstance().getSettings().setEnabled(enabled);
    }

    public static void setKeys(String[] keys) {
        ConfigManager.getInstance().getSettings().setKeys(keys);
    }

    public static String getChannel() {
        return ConfigManager.getInstance().getSettings().getChannel();
    }

    public static void setCustomValue(String customValue) {
        ConfigManager.getInstance().getSettings().setCustomValue(customValue);
    }

    /**
     * Unlike the other methods, this reads from the manager directly instead of its settings
     * object; nothing here links this set to the array given to setKeys.
     */
    public static Set<String> getKeySet() {
        return ConfigManager.getInstance().getAllKeys();
    }

    public static void removeItem(String item) {
        ConfigManager.getInstance().getSettings().removeItem(item);
    }

    /**
     * When needed is false the settings are never touched and an empty string comes back; only
     * true reads the stored optional value.
     */
    public static String getOptionalValue(boolean needed) {
        if (needed) {
            return ConfigManager.getInstance().getSettings().getOptionalValue();
        }
        return "";
    }
}
