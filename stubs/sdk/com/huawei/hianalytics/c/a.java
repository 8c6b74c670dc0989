/*
 * Stand-in for the analytics SDK (HiAnalytics, shipped as com.huawei.hianalytics.c.*), which no
 * registry here serves. Only the members AnalyticsReporter and the hianalytics event sender call:
 * a(String, LinkedHashMap) keeps an event, a() flushes the kept events into the reported list.
 * Nothing leaves the process; reported() and pending() let anyone see the events.
 */
package com.huawei.hianalytics.c;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class a {
    private static final List<Map.Entry<String, LinkedHashMap<String, String>>> PENDING = new ArrayList<>();
    private static final List<Map.Entry<String, LinkedHashMap<String, String>>> REPORTED = new ArrayList<>();

    private a() {
    }

    /** Flush: every kept event is reported. */
    public static synchronized void a() {
        REPORTED.addAll(PENDING);
        PENDING.clear();
    }

    /** Keeps one event (its id and a copy of its values) until the next flush. */
    public static synchronized void a(String event, LinkedHashMap<String, String> values) {
        PENDING.add(new AbstractMap.SimpleImmutableEntry<>(event, new LinkedHashMap<>(values)));
    }

    public static synchronized List<Map.Entry<String, LinkedHashMap<String, String>>> reported() {
        return new ArrayList<>(REPORTED);
    }

    public static synchronized List<Map.Entry<String, LinkedHashMap<String, String>>> pending() {
        return new ArrayList<>(PENDING);
    }

    public static synchronized void clear() {
        PENDING.clear();
        REPORTED.clear();
    }
}
