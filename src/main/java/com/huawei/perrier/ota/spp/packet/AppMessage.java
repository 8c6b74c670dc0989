/*
 * Mutable message record holding a one-byte service id (main type), a one-byte command id (sub
 * type), a success flag that stays false until setSuccess is called, and data of any type.
 * PendingCommand.matches compares its own two id bytes against the two ids stored here.
 */
package com.huawei.perrier.ota.spp.packet;

public class AppMessage {

    private byte serviceId;
    private byte commandId;
    private boolean success;
    private Object data;

    public void setMainType(byte serviceId) {
        this.serviceId = serviceId;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public byte getMainType() {
        return serviceId;
    }

    public void setSubType(byte commandId) {
        this.commandId = commandId;
    }

    public byte getSubType() {
        return commandId;
    }

    public Object getData() {
        return data;
    }
}
