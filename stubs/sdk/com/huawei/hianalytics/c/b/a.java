/*
 * Stand-in for the analytics SDK's instance builder (HiAnalytics, com.huawei.hianalytics.c.b.a),
 * which no registry here serves. Only the members AnalyticsReporter.init calls; as the stand-in
 * events of com.huawei.hianalytics.c.a need no instance, the URL and app id are not used and a()
 * builds nothing.
 */
package com.huawei.hianalytics.c.b;

import android.content.Context;

public final class a {
    public a(Context context) {
    }

    /** Collector URL for a report type (0: operation events). */
    public a a(int type, String url) {
        return this;
    }

    public a a(String appId) {
        return this;
    }

    public void a() {
    }
}
