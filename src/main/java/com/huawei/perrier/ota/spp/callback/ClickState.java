/*
 * Mutable holder pairing an error code that starts at 0 with a step counter that starts at 1.
 */
package com.huawei.perrier.ota.spp.callback;

public class ClickState {
    private int errorCode = 0;
    private int step = 1;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
