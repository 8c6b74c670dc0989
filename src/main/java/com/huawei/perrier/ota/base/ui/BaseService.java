package com.huawei.perrier.ota.base.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;

/**
 * Base of the app's services. A service whose registersEventReceiver returns true gets each
 * broadcast Event in onEvent, on the main thread, from onCreate until onDestroy.
 */
public abstract class BaseService extends Service {
    private BroadcastReceiver eventReceiver;

    protected boolean registersEventReceiver() {
        return false;
    }

    public void onEvent(Event event) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (registersEventReceiver()) {
            eventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onEvent((Event) intent.getSerializableExtra("KEY_EVENT"));
                }
            };
            LocalBroadcastHelper.register(eventReceiver);
        }
    }

    @Override
    public void onDestroy() {
        if (eventReceiver != null) {
            LocalBroadcastHelper.unregister(eventReceiver);
            eventReceiver = null;
        }
        super.onDestroy();
    }
}
