/*
 * Static holder for server URLs that are set at startup and read elsewhere;
 * AnalyticsReporter.init, for example, reads the analytics URL.
 */
package com.huawei.perrier.ota.base.util;

import android.text.TextUtils;

public class ServerConfig {
    public static String forumUrl;
    public static String analyticsUrl;
    private static String baseUrl;
    /**
     * Returns the base URL as given when it is null or empty. Otherwise it appends one of two
     * fixed paths ending in ParamId=, so callers append the id. useCotaParam, true by default,
     * selects the COTA path.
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

   public static String getForumUrl() {
        return forumUrl;
    }

    public static void setForumUrl(String forumUrl) {
        ServerConfig.forumUrl = forumUrl;
    }

    public static String getAnalyticsUrl() {
        return analyticsUrl;
    }

    public static void setAnalyticsUrl(String analyticsUrl) {
        ServerConfig.analyticsUrl = analyticsUrl;
    }
}
