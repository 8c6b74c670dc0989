/*
 * Mutable message record holding a one-byte service id, a one-byte command id, a ready flag that
 * stays false until setReady is called, and a payload of any type. PendingCommand.matches compares
 * its own two id bytes against the two ids stored here.
 */
package com.huawei.perrier.ota.spp.packet;

public class AppMessage {

    private byte serviceId;
    private byte commandId;
    private boolean ready;
    private Object payload;

    public void setServiceId(byte serviceId) {
        this.serviceId = serviceId;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public byte getServiceId() {
        return serviceId;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public byte getCommandId() {
        return commandId;
    }

    public Object getPayload() {
        return payload;
    }
}
