package com.huawei.perrier.ota.base.ui;

import android.app.Service;

import com.huawei.perrier.ota.base.event.Event;

/**
 * Base of the app's services. A service whose registersEventReceiver returns true gets each
 * broadcast Event in onEvent, on the main thread, from onCreate until onDestroy.
 */
public abstract class BaseService extends Service {
    private EventReceiver eventReceiver;

    protected boolean registersEventReceiver() {
        return false;
    }

    public void onEvent(Event event) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (registersEventReceiver()) {
            eventReceiver = new EventReceiver(this::onEvent);
        }
    }

    @Override
    public void onDestroy() {
        if (eventReceiver != null) {
            eventReceiver.unregister();
            eventReceiver = null;
        }
        super.onDestroy();
    }
}
