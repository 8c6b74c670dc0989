/*
 * Holds one parameter's state: the name fixed at construction, a ConfigValue entry that
 * getConfigValue and setConfigValue pass through to, a string map, and scalar fields. Only the
 * entry's value text and the duration have setters here. Every other scalar keeps its initializer
 * for the object's whole life, so retryParam reads 10, intParam 7, paramEnabled true, enabled and
 * visible false, and the string fields "".
 */
package com.huawei.hianalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * One named parameter of a group. Its config value is the value of its value entry, so a value
 * set here is what ConfigAccessor.getValue reads; the duration is its long parameter. The other
 * fields keep the defaults ConfigParamAccessor falls back to.
 */
public class ConfigParam {
    private final String paramName;
    /**
     * Created once per parameter and never replaced, so a caller holding the result of
     * getValueEntry sees later setConfigValue calls.
     */
    private final ConfigValue valueEntry = new ConfigValue();
    /**
     * getParamMap returns this map itself, so callers edit it in place. It is a plain HashMap,
     * unlike the concurrent maps in ConfigGroup and ConfigManager.
     */
    private final Map<String, String> paramMap = new HashMap<>();
    /**
     * Stays 0 until setDuration is called.
     */
    private long duration;
    private int retryParam = 10;
    private int intParam = 7;
    private boolean paramEnabled = true;
    private boolean enabled;
    private boolean visible;
    private String stringParam = "";
    private String secondaryParam = "";
    private String tertiaryParam = "";
    private String quaternaryParam = "";
    private String quinaryParam = "";

    public ConfigParam(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return this.paramName;
    }

    public ConfigValue getValueEntry() {
        return this.valueEntry;
    }

    public String getConfigValue() {
        return this.valueEntry.getValue();
    }

    public void setConfigValue(String value) {
        this.valueEntry.setValue(value);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Reads the field that setDuration writes.
     */
    public long getLongParam() {
        return this.duration;
    }

    public int getRetryParam() {
        return this.retryParam;
    }

    public int getIntParam() {
        return this.intParam;
    }

    public boolean isParamEnabled() {
        return this.paramEnabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public String getStringParam() {
        return this.stringParam;
    }

    public String getSecondaryParam() {
        return this.secondaryParam;
    }

    public String getTertiaryParam() {
        return this.tertiaryParam;
    }

    public String getQuaternaryParam() {
        return this.quaternaryParam;
    }

    public String getQuinaryParam() {
        return this.quinaryParam;
    }

    public Map<String, String> getParamMap() {
        return this.paramMap;
    }
}
