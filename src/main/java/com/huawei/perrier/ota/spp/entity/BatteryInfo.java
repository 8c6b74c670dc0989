package com.huawei.perrier.ota.spp.entity;

/**
 * Battery levels in percent of the left and right glasses and the case; 255 or -1 when unknown.
 */
public class BatteryInfo extends BaseModel {
    private final int leftLevel;
    private final int rightLevel;
    private final int boxLevel;

    public BatteryInfo(int leftLevel, int rightLevel, int boxLevel) {
        this.leftLevel = leftLevel;
        this.rightLevel = rightLevel;
        this.boxLevel = boxLevel;
    }

    public int getLeftLevel() {
        return leftLevel;
    }

    public int getRightLevel() {
        return rightLevel;
    }

    public int getBoxLevel() {
        return boxLevel;
    }
}
