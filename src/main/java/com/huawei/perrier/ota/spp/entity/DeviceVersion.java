/*
 * Holds the twelve values the glasses report for the version query, set once in the constructor
 * and never changed. Only the hardware and soft versions, the model and the serial number have
 * getters. The other eight fields are read only by toString.
 */
package com.huawei.perrier.ota.spp.entity;

/**
 * The glasses' answer to the version query (01 07), in the order of its TLVs. The soft version is
 * the firmware version the update check compares.
 */
public class DeviceVersion extends BaseModel {
    private final String hardVersion;
    private final int ancId;
    private final String ancVersion;
    private final String bleVersion;
    private final String softVersion;
    private final String vendorName;
    private final String deviceModel;
    private final String modelId;
    private final String deviceSn;
    private final String buildNumber;
    private final String automationLevel;
    private final String additionalInfo;

    /**
     * Arguments are stored as given, with no null or format checks. Eleven of the twelve
     * parameters are Strings, so two swapped arguments still compile; callers must keep the TLV
     * order of the fields.
     */
    public DeviceVersion(String hardVersion, int ancId, String ancVersion, String bleVersion,
            String softVersion, String vendorName, String deviceModel, String modelId,
            String deviceSn, String buildNumber, String automationLevel, String additionalInfo) {
        this.hardVersion = hardVersion;
        this.ancId = ancId;
        this.ancVersion = ancVersion;
        this.bleVersion = bleVersion;
        this.softVersion = softVersion;
        this.vendorName = vendorName;
        this.deviceModel = deviceModel;
        this.modelId = modelId;
        this.deviceSn = deviceSn;
        this.buildNumber = buildNumber;
        this.automationLevel = automationLevel;
        this.additionalInfo = additionalInfo;
    }

    public String getHardVersion() {
        return hardVersion;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    @Override
    public String toString() {
        // Lists every field except deviceSn, so this text never shows the serial number. A null
        // field appears as the word null.
        return "DeviceVersion{hardVersion=" + hardVersion + ", ancId=" + ancId + ", ancVersion=" + ancVersion
                + ", bleVersion=" + bleVersion + ", softVersion=" + softVersion + ", vendorName=" + vendorName
                + ", deviceModel=" + deviceModel + ", modelId=" + modelId + ", buildNumber=" + buildNumber
                + ", automationLevel=" + automationLevel + ", additionalInfo=" + additionalInfo + "}";
    }
}
