/*
 * Reads and writes single configuration parameters by group and parameter name, resolving the
 * parameter afresh through ConfigManager on each call. Setters do nothing when the group or
 * parameter is missing. Getters return a fixed fallback instead: an empty string for text, true
 * for isParamEnabled, 10 for getRetryParam, 7 for getIntParam, 0 for getLongParam, and null for
 * getParamMap. setAllDuration applies one duration to four fixed parameters of the default group
 * in a single call.
 */
package com.huawei.hianalytics;

import java.util.Map;

public abstract class ConfigParamAccessor {
    public static void setDuration(long duration, String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            param.setDuration(duration);
        }
    }

    /**
     * Looks up four parameters of the "_default_config_tag" group by name and updates each one
     * that exists, so a missing one is skipped without stopping the rest; for example, if only
     * "oper" and "maint" exist, just those two get the new duration.
     */
    public static void setAllDuration(long duration) {
        ConfigParam operParam = findParam("_default_config_tag", "oper");
        ConfigParam maintParam = findParam("_default_config_tag", "maint");
        ConfigParam preinsParam = findParam("_default_config_tag", "preins");
        ConfigParam privacyParam = findParam("_default_config_tag", "diffprivacy");
        if (operParam != null) {
            operParam.setDuration(duration);
        }
        if (maintParam != null) {
            maintParam.setDuration(duration);
        }
        if (preinsParam != null) {
            preinsParam.setDuration(duration);
        }
        if (privacyParam != null) {
            privacyParam.setDuration(duration);
        }
    }

    public static String getConfigValue(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getConfigValue();
        }
        return "";
    }

    public static void setConfigValue(String value, String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            param.setConfigValue(value);
        }
    }

    public static String getParamName(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getParamName();
        }
        return "";
    }

    /**
     * Returns the name reported by the group object itself, or an empty string when the manager
     * has no such group.
     */
    public static String getGroupName(String groupName) {
        ConfigGroup group = ConfigManager.getInstance().getGroup(groupName);
        if (group != null) {
            return group.getName();
        }
        return "";
    }

    /**
     * The fallback is true, unlike the boolean queries in ConfigAccessor, so a missing group or
     * parameter counts as enabled here.
     */
    public static boolean isParamEnabled(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.isParamEnabled();
        }
        return true;
    }

    /**
     * A missing group or parameter yields 10 rather than the parameter's own value.
     */
    public static int getRetryParam(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getRetryParam();
        }
        return 10;
    }

    /**
     * A missing group or parameter yields 7 rather than the parameter's own value.
     */
    public static int getIntParam(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getIntParam();
        }
        return 7;
    }

    public static long getLongParam(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getLongParam();
        }
        return 0;
    }

    public static String getStringParam(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getStringParam();
        }
        return "";
    }

    public static String getSecondaryParam(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getSecondaryParam();
        }
        return "";
    }

    public static String getTertiaryParam(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getTertiaryParam();
        }
        return "";
    }

    public static String getQuaternaryParam(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getQuaternaryParam();
        }
        return "";
    }

    public static String getQuinaryParam(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getQuinaryParam();
        }
        return "";
    }

    /**
     * This is the only getter here whose fallback is null, so callers must null-check the map
     * before iterating it.
     */
    public static Map<String, String> getParamMap(String groupName, String paramName) {
        ConfigParam param = findParam(groupName, paramName);
        if (param != null) {
            return param.getParamMap();
        }
        return null;
    }

    /**
     * Uses the same two-step lookup as ConfigAccessor: it returns null for a missing group,
     * otherwise the group's answer for paramName.
     */
    private static ConfigParam findParam(String groupName, String paramName) {
        ConfigGroup group = ConfigManager.getInstance().getGroup(groupName);
        if (group != null) {
            return group.getParam(paramName);
        }
        return null;
    }
}
