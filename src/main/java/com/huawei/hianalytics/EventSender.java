package com.huawei.hianalytics;

import android.content.Context;

import com.huawei.perrier.ota.base.util.Logger;

/**
 * Hands a batch of cached events of one store (spKey) on to the analytics SDK and flushes it.
 */
public class EventSender {
    private final String spKey;
    private final EventRecord[] records;
    private final String tag;

    /**
     * The context and the last argument are not needed to hand events on.
     */
    public EventSender(Context context, String spKey, EventRecord[] records, String tag, String unused) {
        this.spKey = spKey;
        this.records = records;
        this.tag = tag;
    }

    public void send() {
        Logger.info("EventSender", "send " + records.length + " events, spKey: " + spKey + ", tag: " + tag);
        for (EventRecord eventRecord : records) {
            com.huawei.hianalytics.c.a.a(eventRecord.getEventId(), eventRecord.getContent());
        }
        com.huawei.hianalytics.c.a.a();
    }
}
