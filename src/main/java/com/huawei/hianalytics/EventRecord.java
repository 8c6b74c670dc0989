package com.huawei.hianalytics;

import java.util.LinkedHashMap;

/**
 * One cached event: its id and its values in insertion order.
 */
public class EventRecord {
    private final String eventId;
    private final LinkedHashMap<String, String> content;

    public EventRecord(String eventId, LinkedHashMap<String, String> content) {
        this.eventId = eventId;
        this.content = content;
    }

    public String getEventId() {
        return this.eventId;
    }

    public LinkedHashMap<String, String> getContent() {
        return this.content;
    }
}
