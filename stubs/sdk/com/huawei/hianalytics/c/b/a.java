/*
 * Stand-in for the analytics SDK's instance builder (HiAnalytics, com.huawei.hianalytics.c.b.a),
 * which no registry here serves. Only the members AnalyticsReporter.init calls. a() registers what
 * it was given in the SDK's config store: a group named by the tag, one parameter per collector
 * URL named by its type (0 oper, 1 maint, 2 preins, 3 diffprivacy) holding that URL, and the URLs
 * as the settings' server URLs. The stand-in events of com.huawei.hianalytics.c.a send nothing.
 */
package com.huawei.hianalytics.c.b;

import android.content.Context;

import com.huawei.hianalytics.ConfigGroup;
import com.huawei.hianalytics.ConfigManager;
import com.huawei.hianalytics.ConfigParam;

import java.util.Map;
import java.util.TreeMap;

public final class a {
    private static final String[] TYPE_NAMES = {"oper", "maint", "preins", "diffprivacy"};

    private final Map<Integer, String> urls = new TreeMap<>();

    private String tag;

    public a(Context context) {
    }

    /** Collector URL for a report type (0: operation events). */
    public a a(int type, String url) {
        urls.put(type, url);
        return this;
    }

    public a a(String tag) {
        this.tag = tag;
        return this;
    }

    public void a() {
        ConfigGroup group = new ConfigGroup(tag);
        for (Map.Entry<Integer, String> url : urls.entrySet()) {
            ConfigParam param = new ConfigParam(TYPE_NAMES[url.getKey()]);
            param.setConfigValue(url.getValue());
            group.addParam(param);
        }
        ConfigManager.getInstance().addGroup(group);
        ConfigManager.getInstance().getSettings().setServerUrl(urls.values().toArray(new String[0]));
    }
}
