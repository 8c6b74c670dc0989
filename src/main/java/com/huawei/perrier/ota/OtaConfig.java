package com.huawei.perrier.ota;

/**
 * Link parameters the device reports (frame size, MTU, packet interval) and the OTA check value,
 * set from its replies and read by the protocol layer.
 */
public class OtaConfig {
    public static int mfs;
    public static int mtu;
    public static int interval;
    public static int otaCheckValue;
}
