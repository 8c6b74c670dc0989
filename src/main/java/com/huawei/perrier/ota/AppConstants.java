package com.huawei.perrier.ota;

/**
 * Values shared across screens: the agreed-consent marker and the dialog types that
 * BluetoothTipDialog and UpdateDialog switch on to pick the events their buttons send.
 */
public class AppConstants {
    public static final String SERVICE_AGREE_VALUE = "agreed";

    // BluetoothTipDialog: left / right button events
    public static final int TYPE_OPEN_BLUETOOTH = 1; // 6 / 5
    public static final int TYPE_FORCE_OPEN_BLUETOOTH = 2; // 4098 / 8
    public static final int TYPE_BLUETOOTH_SWITCH = 3; // 16386 / 16384
    public static final int TYPE_CONSISTENCY_CHECK = 4; // 8204 / -
    public static final int TYPE_DOWNLOAD = 5; // 9 false / 9 true
    public static final int TYPE_SYSTEM_BLUETOOTH = 6; // - / 4099

    // UpdateDialog: its one button
    public static final int TYPE_UPDATE_BUTTON_ENABLE = 7; // no event
    public static final int TYPE_UPDATE_RETRY = 8; // 4098
}
