package com.huawei.hianalytics;

import java.util.Map;

public abstract class ConfigParamAccessor {
    /**
     * A missing group or parameter makes this a silent no-op.
     */
    public static void setDuration(long j, String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            param.setDuration(j);
        }
    }

    /**
     * Applies one duration to the four built-in parameters under the default group; any that are
     * absent are skipped.
     */
    public static void setAllDuration(long j) {
        ConfigParam operParam = findParam("_default_config_tag", "oper");
        ConfigParam maintParam = findParam("_default_config_tag", "maint");
        ConfigParam preinsParam = findParam("_default_config_tag", "preins");
        ConfigParam privacyParam = findParam("_default_config_tag", "diffprivacy");
        if (operParam != null) {
            operParam.setDuration(j);
        }
        if (maintParam != null) {
            maintParam.setDuration(j);
        }
        if (preinsParam != null) {
            preinsParam.setDuration(j);
        }
        if (privacyParam != null) {
            privacyParam.setDuration(j);
        }
    }

    public static String getConfigValue(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.getConfigValue();
        }
        return "";
    }

    /**
     * The value comes first and the group and parameter names follow, unlike the other methods
     * here.
     */
    public static void setConfigValue(String str, String str2, String str3) {
        ConfigParam param = findParam(str2, str3);
        if (param != null) {
            param.setConfigValue(str);
        }
    }

    public static String getParamName(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.getParamName();
        }
        return "";
    }

    public static String getGroupName(String str) {
        ConfigGroup group = ConfigManager.getInstance().getGroup(str);
        if (group != null) {
            return group.getName();
        }
        return "";
    }

    /**
     * Defaults to enabled when the parameter cannot be found.
     */
    public static boolean isParamEnabled(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.isParamEnabled();
        }
        return true;
    }

    /**
     * Falls back to 10 when the parameter is missing, so lookup failures still give a usable retry
     * count.
     */
    public static int getRetryParam(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.getRetryParam();
        }
        return 10;
    }

    /**
     * Falls back to 7 when the parameter is missing.
     */
    public static int getIntParam(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.getIntParam();
        }
        return 7;
    }

    /**
     * Falls back to 0 when the parameter is missing.
     */
    public static long getLongParam(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.getLongParam();
        }
        return 0;
    }

    public static String getStringParam(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.getStringParam();
        }
        return "";
    }

    public static String getSecondaryParam(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.getSecondaryParam();
        }
        return "";
    }

    public static String getTertiaryParam(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.getTertiaryParam();
        }
        return "";
    }

    public static String getQuaternaryParam(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.getQuaternaryParam();
        }
        return "";
    }

    public static String getQuinaryParam(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.getQuinaryParam();
        }
        return "";
    }

    /**
     * Unlike the string getters, this returns null rather than an empty value when the parameter
     * is missing, so callers must check.
     */
    public static Map<String, String> getParamMap(String str, String str2) {
        ConfigParam param = findParam(str, str2);
        if (param != null) {
            return param.getParamMap();
        }
        return null;
    }

    /**
     * Duplicates ConfigAccessor's private lookup: null when the group or the parameter is absent.
     */
    private static ConfigParam findParam(String str, String str2) {
        ConfigGroup group = ConfigManager.getInstance().getGroup(str);
        if (group != null) {
            return group.getParam(str2);
        }
        return null;
    }
}
