package com.huawei.perrier.ota.base.util;

import android.text.TextUtils;

public class ServerConfig {
    public static String deviceModel;
    public static String deviceVersion;
    private static String baseUrl;
    /**
     * Returns null or an empty string unchanged when no base URL is set, so callers must check
     * before appending a ParamId.
     */
    public static String buildParamUrl() {
        if (!TextUtils.isEmpty(baseUrl)) {
            return useCotaParam ? baseUrl+"/servicesupport/updateserver/data/COTA?ParamId="
                    : baseUrl+"/servicesupport/updateserver/data/com.huawei.Perrier_Glasses_WhiteList?ParamId=";
        } else {
            return baseUrl;
        }
    }

    public static boolean useCotaParam = true;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

   public static String getDeviceModel() {
        return deviceModel;
    }

    public static void setDeviceModel(String deviceModel) {
        ServerConfig.deviceModel = deviceModel;
    }

    public static String getDeviceVersion() {
        return deviceVersion;
    }

    public static void setDeviceVersion(String deviceVersion) {
        ServerConfig.deviceVersion = deviceVersion;
    }
}
