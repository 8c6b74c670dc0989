/*
 * Registers itself through LocalBroadcastHelper as soon as it is built. For each intent it
 * receives, it passes the Event in the KEY_EVENT extra to the owner's consumer. unregister removes
 * the registration.
 */
package com.huawei.perrier.ota.base.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;

import java.util.function.Consumer;

/**
 * Registers for the app's broadcast Events and hands each one to its owner, until unregistered.
 */
class EventReceiver extends BroadcastReceiver {
    private final Consumer<Event> owner;

    EventReceiver(Consumer<Event> owner) {
        this.owner = owner;
        LocalBroadcastHelper.register(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra passes null to the owner.
        owner.accept((Event) intent.getSerializableExtra("KEY_EVENT"));
    }

    void unregister() {
        LocalBroadcastHelper.unregister(this);
    }
}
