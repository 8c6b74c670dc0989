/*
 * Answers read-only questions about one parameter in a named configuration group, resolving it
 * through ConfigManager on every call. Each public query walks from group to parameter to the
 * parameter's value entry. If any link is missing, the query returns false or an empty string
 * instead of failing. Flag and text queries read the value entry, while isEnabled and isVisible
 * stop at the parameter itself. Nothing is cached, so each call repeats the lookup.
 */
package com.huawei.hianalytics;

public abstract class ConfigAccessor {
    public static boolean isActive(String groupName, String paramName) {
        ConfigValue value = findValue(groupName, paramName);
        return value != null && value.isActive();
    }

    public static boolean isPersistent(String groupName, String paramName) {
        ConfigValue value = findValue(groupName, paramName);
        return value != null && value.isPersistent();
    }

    public static boolean isCustom(String groupName, String paramName) {
        ConfigValue value = findValue(groupName, paramName);
        return value != null && value.isCustom();
    }

    public static String getValue(String groupName, String paramName) {
        ConfigValue value = findValue(groupName, paramName);
        return value != null ? value.getValue() : "";
    }

    public static boolean isLocal(String groupName, String paramName) {
        ConfigValue value = findValue(groupName, paramName);
        return value != null && value.isLocal();
    }

    public static String getLabel(String groupName, String paramName) {
        ConfigValue value = findValue(groupName, paramName);
        return value != null ? value.getLabel() : "";
    }

    public static String getCategory(String groupName, String paramName) {
        ConfigValue value = findValue(groupName, paramName);
        return value != null ? value.getCategory() : "";
    }

    public static String getSource(String groupName, String paramName) {
        ConfigValue value = findValue(groupName, paramName);
        return value != null ? value.getSource() : "";
    }

    /**
     * Reads the flag from the parameter rather than its value entry, so only a missing group or
     * parameter forces false here; a missing value entry does not.
     */
    public static boolean isEnabled(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        return param != null && param.isEnabled();
    }

    public static boolean isVisible(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        return param != null && param.isVisible();
    }

    /**
     * Returns null when the group, the parameter or the parameter's value entry is absent, letting
     * each caller fold all three cases into one default.
     */
    private static ConfigValue findValue(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getValueEntry();
        }
        return null;
    }

    /**
     * Returns null if the manager has no group under groupName, otherwise whatever the group
     * reports for paramName, which may itself be null.
     */
    private static ConfigParam findParam(String groupName, String paramName) {
        ConfigGroup group = ConfigManager.getInstance().getGroup(groupName);
        if (group != null) {
            return group.getParam(paramName);
        }
        return null;
    }
}
