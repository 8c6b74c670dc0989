/*
 * Pairs an SDK settings object with a string key; both are set in the constructor and only read
 * afterwards.
 */
package com.huawei.hianalytics;

public class ConfigEntry {
    private SdkSettings config;
    private String key;

    public ConfigEntry(SdkSettings config, String key) {
        this.config = config;
        this.key = key;
    }

    public SdkSettings getConfig() {
        return this.config;
    }

    public String getKey() {
        return this.key;
    }
}
