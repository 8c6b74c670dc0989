/*
 * Shared activity behaviour: an opt-in EventReceiver built in onCreate and unregistered in
 * onDestroy, a Handler for delayed tasks, and a helper that asks the system to turn Bluetooth on.
 */
package com.huawei.perrier.ota.base.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.huawei.perrier.ota.base.event.Event;

/**
 * Base of every screen. A screen whose registersEventReceiver returns true gets each broadcast
 * Event in onEvent, on the main thread, from onCreate until onDestroy.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Bound to the looper of the constructing thread, which is the main thread for an activity, so
     * posted tasks run there.
     */
    private final Handler handler = new Handler();
    private EventReceiver eventReceiver;

    protected boolean registersEventReceiver() {
        return false;
    }

    public void onEvent(Event event) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registersEventReceiver is read only once, here, so its answer after onCreate has no
        // effect.
        if (registersEventReceiver()) {
            eventReceiver = new EventReceiver(this::onEvent);
        }
    }

    @Override
    protected void onDestroy() {
        if (eventReceiver != null) {
            eventReceiver.unregister();
            eventReceiver = null;
        }
        // Removes every pending postDelayedTask, so none runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void postDelayedTask(Runnable task, int delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    protected void requestBluetoothEnable() {
        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }
}
