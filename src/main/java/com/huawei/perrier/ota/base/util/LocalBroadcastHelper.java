/*
 * Passes Event objects between parts of this process through LocalBroadcastManager, using the
 * fixed action KEY_ACTION and the extra KEY_EVENT. Every registered receiver gets every event and
 * reads the extra itself. All three methods need AppContextHolder.init to have run first.
 */
package com.huawei.perrier.ota.base.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.perrier.ota.base.event.Event;

public class LocalBroadcastHelper {
    public static void register(BroadcastReceiver broadcastReceiver) {
        IntentFilter intentFilter = new IntentFilter("KEY_ACTION");
        LocalBroadcastManager.getInstance(AppContextHolder.getContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    public static void unregister(BroadcastReceiver broadcastReceiver) {
        LocalBroadcastManager.getInstance(AppContextHolder.getContext()).unregisterReceiver(broadcastReceiver);
    }

    public static void sendEvent(Event event) {
        Intent intent = new Intent("KEY_ACTION");
        intent.putExtra("KEY_EVENT", event);
        LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(intent);
    }

}
