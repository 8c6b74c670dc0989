/*
 * Stand-in for the phone ROM's class com.huawei.android.bluetooth.BtTwsWearDetectionEx (present only
 * on one maker's phones): the two static calls DeviceSettingActivity makes. It keeps the
 * wear-detection support set for each device (by address); a device never set reads 0 (off).
 */
package com.huawei.android.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

public final class BtTwsWearDetectionEx {
    private static final Map<String, Integer> SUPPORT = new HashMap<>();

    private BtTwsWearDetectionEx() {
    }

    public static synchronized int getTwsWearDetectionSupport(BluetoothDevice device) {
        Integer support = SUPPORT.get(device.getAddress());
        return support == null ? 0 : support;
    }

    public static synchronized void setTwsWearDetectionSupport(BluetoothDevice device, int support) {
        SUPPORT.put(device.getAddress(), support);
    }
}
