/*
 * ConfigManager creates one settings object and hands out that same instance. Most string fields
 * start empty and have only getters, so they read as "". The parts callers can change are
 * reporting, the custom value, the server URLs and the key list. removeItem builds a new key array
 * instead of editing the old one.
 */
package com.huawei.hianalytics;

import android.content.Context;

import com.huawei.perrier.ota.base.util.AppContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK's process-wide settings, held by ConfigManager. setEnabled switches reporting, which
 * isReportEnabled reads; setCustomValue sets the optional value.
 */
public class SdkSettings {
    private String userId = "";
    private String version = "";
    private String deviceId = "";
    private String region = "";
    private String appKey = "";
    private String productId = "";
    private String channel = "";
    private String customValue = "";
    private boolean debugMode;
    private boolean reportEnabled;
    /**
     * Starts as an empty array, so getServerUrl returns non-null unless setServerUrl was given
     * null.
     */
    private String[] serverUrl = new String[0];
    private String[] keys;
    /**
     * maxCacheSize and maxRetryCount have no setter, so both always read 0.
     */
    private int maxCacheSize;
    private int maxRetryCount;

    public String getUserId() {
        return this.userId;
    }

    public String getVersion() {
        return this.version;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getRegion() {
        return this.region;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getChannel() {
        return this.channel;
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public String[] getServerUrl() {
        return this.serverUrl;
    }

    public void setServerUrl(String[] serverUrl) {
        this.serverUrl = serverUrl;
    }

    public int getMaxCacheSize() {
        return this.maxCacheSize;
    }

    public int getMaxRetryCount() {
        return this.maxRetryCount;
    }

    /**
     * The app's own context, from the app's context holder.
     */
    public Context getAppContext() {
        // Looked up on each call, so it returns whatever AppContextHolder holds at that moment,
        // not a value captured when the settings were created.
        return AppContextHolder.getContext();
    }

    public boolean isReportEnabled() {
        return this.reportEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.reportEnabled = enabled;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    /**
     * Drops every key equal to the item; without keys nothing happens.
     */
    public void removeItem(String item) {
        if (ArrayUtils.isEmpty(this.keys)) {
            return;
        }
        // Copied into an ArrayList because the fixed-size list from Arrays.asList throws
        // UnsupportedOperationException when removeAll finds a match.
        List<String> list = new ArrayList<>(Arrays.asList(this.keys));
        // Wrapping the item lets removeAll drop every occurrence. For example, keys {a, b, a} with
        // item a become {b}.
        list.removeAll(Arrays.asList(item));
        // Assigns a new array, so an array passed earlier to setKeys keeps its contents.
        this.keys = list.toArray(new String[0]);
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    /**
     * Returns what setCustomValue stored, even though the getter and setter have different names.
     */
    public String getOptionalValue() {
        return this.customValue;
    }
}
