/*
 * Mutable holder of the double-tap actions of the left side, which starts at 0, and of the right
 * side, which starts at 1.
 */
package com.huawei.perrier.ota.spp.callback;

public class ClickState {
    private int leftAction = 0;
    private int rightAction = 1;

    public int getLeftAction() {
        return leftAction;
    }

    public void setLeftAction(int leftAction) {
        this.leftAction = leftAction;
    }

    public int getRightAction() {
        return rightAction;
    }

    public void setRightAction(int rightAction) {
        this.rightAction = rightAction;
    }
}
