package com.huawei.hianalytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named group of parameters, looked up by parameter name.
 */
public class ConfigGroup {
    private final String name;

    private final Map<String, ConfigParam> params = new ConcurrentHashMap<>();

    public ConfigGroup(String str) {
        this.name = str;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Null when no parameter of that name was added.
     */
    public ConfigParam getParam(String str) {
        return str == null ? null : params.get(str);
    }

    public void addParam(ConfigParam configParam) {
        params.put(configParam.getParamName(), configParam);
    }
}
