/*
 * Keeps four process-wide strings (device name, device address, firmware path and file name) in
 * static fields, so any code can set them once and read them later without holding an instance.
 * Beside them it keeps what ProtocolAPI.saveDeviceVersion stores from the glasses' version reply:
 * the device name (their model), soft version, hardware version and SN. The change log of a new
 * version is not sent by anything yet and stays empty.
 * Each starts empty, not null, until its setter runs. Setters store whatever they are given,
 * including null, and nothing synchronizes access.
 */
package com.huawei.perrier.ota.spp.callback;

public class DeviceInfo {
    private static String deviceName = "";
    private static String deviceAddress = "";
    private static String firmwarePath = "";
    private static String fileName = "";
    private static String softVersion = "";
    private static String hardVersion = "";
    private static String deviceSn = "";
    private static String changeLog = "";

    public static String getDeviceName() {
        return deviceName;
    }

    public static void setDeviceName(String deviceName) {
        DeviceInfo.deviceName = deviceName;
    }

    public static String getDeviceAddress() {
        return deviceAddress;
    }

    public static void setDeviceAddress(String deviceAddress) {
        DeviceInfo.deviceAddress = deviceAddress;
    }

    public static String getFirmwarePath() {
        return firmwarePath;
    }

    public static void setFirmwarePath(String firmwarePath) {
        DeviceInfo.firmwarePath = firmwarePath;
    }

    public static String getFileName() {
        return fileName;
    }

    public static void setFileName(String fileName) {
        DeviceInfo.fileName = fileName;
    }

    public static String getChangeLog() {
        return changeLog;
    }

    public static String getSoftVersion() {
        return softVersion;
    }

    public static void setSoftVersion(String softVersion) {
        DeviceInfo.softVersion = softVersion;
    }

    public static String getHardVersion() {
        return hardVersion;
    }

    public static void setHardVersion(String hardVersion) {
        DeviceInfo.hardVersion = hardVersion;
    }

    public static String getDeviceSn() {
        return deviceSn;
    }

    public static void setDeviceSn(String deviceSn) {
        DeviceInfo.deviceSn = deviceSn;
    }
}
