package com.huawei.hianalytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named group of parameters, looked up by parameter name.
 */
public class ConfigGroup {
    private final String name;

    private final Map<String, ConfigParam> params = new ConcurrentHashMap<>();

    public ConfigGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Null when no parameter of that name was added.
     */
    public ConfigParam getParam(String paramName) {
        return paramName == null ? null : params.get(paramName);
    }

    public void addParam(ConfigParam configParam) {
        params.put(configParam.getParamName(), configParam);
    }
}
