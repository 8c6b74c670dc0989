/*
 * Holds a value text plus labels and flags. Only the value has a setter, so the labels stay empty
 * and the flags stay false for every instance. ConfigParam owns one and routes its config value
 * through setValue and getValue.
 */
package com.huawei.hianalytics;

/**
 * The value entry of a parameter: the value text and the flags and labels that describe it.
 */
public class ConfigValue {
    private String value = "";
    private String label = "";
    private String category = "";
    private String source = "";
    private boolean active;
    private boolean persistent;
    private boolean custom;
    private boolean local;

    public String getValue() {
        return this.value;
    }

    /**
     * A null value is stored as given, so getValue then returns null instead of the empty default.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return this.label;
    }

    public String getCategory() {
        return this.category;
    }

    public String getSource() {
        return this.source;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isPersistent() {
        return this.persistent;
    }

    public boolean isCustom() {
        return this.custom;
    }

    public boolean isLocal() {
        return this.local;
    }
}
