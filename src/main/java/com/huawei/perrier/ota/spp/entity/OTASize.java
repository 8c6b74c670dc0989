package com.huawei.perrier.ota.spp.entity;

/**
 * OTA progress the glasses report: the firmware's total size and the bytes received so far.
 */
public class OTASize extends BaseModel {
    private final int totalSize;
    private final int currentSize;

    public OTASize(int totalSize, int currentSize) {
        this.totalSize = totalSize;
        this.currentSize = currentSize;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getCurrentSize() {
        return currentSize;
    }
}
