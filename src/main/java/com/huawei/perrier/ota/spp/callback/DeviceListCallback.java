/*
 * Listener handed the Bluetooth devices found, as one ArrayList per call.
 */
package com.huawei.perrier.ota.spp.callback;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public interface DeviceListCallback {
    void onDevicesFound(ArrayList<BluetoothDevice> devices);
}
