package com.huawei.hianalytics;

import java.util.LinkedHashMap;

/**
 * One cached event: its id and its values in insertion order.
 */
public class EventRecord {
    private final String eventId;
    private final LinkedHashMap<String, String> content;

    public EventRecord(String str, LinkedHashMap<String, String> linkedHashMap) {
        this.eventId = str;
        this.content = linkedHashMap;
    }

    public String getEventId() {
        return this.eventId;
    }

    public LinkedHashMap<String, String> getContent() {
        return this.content;
    }
}
