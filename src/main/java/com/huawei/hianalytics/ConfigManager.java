package com.huawei.hianalytics;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared config store: groups by name, each holding parameters by name, plus one settings
 * object for the whole process.
 */
public class ConfigManager {
    private static ConfigManager instance;

    private final Map<String, ConfigGroup> groups = new ConcurrentHashMap<>();

    private final SdkSettings settings = new SdkSettings();

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Null when no group of that name was added.
     */
    public ConfigGroup getGroup(String name) {
        return name == null ? null : groups.get(name);
    }

    /**
     * Adds the group under its name, replacing any group of the same name.
     */
    public void addGroup(ConfigGroup configGroup) {
        groups.put(configGroup.getName(), configGroup);
    }

    public SdkSettings getSettings() {
        return settings;
    }

    /**
     * The names of the groups added so far.
     */
    public Set<String> getAllKeys() {
        return groups.keySet();
    }
}
