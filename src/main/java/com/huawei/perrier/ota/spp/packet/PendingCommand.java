/*
 * Record of an outstanding command: service and command id bytes, the frames to write, a
 * ProtocolCallback, a timeout and a growing list of response byte arrays. matches tests an AppMessage by both id bytes.
 * toString prints the ids and timeout, then each stored response on its own line.
 */
package com.huawei.perrier.ota.spp.packet;

import com.huawei.perrier.ota.spp.callback.ProtocolCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PendingCommand {

    private byte serviceId;
    private ProtocolCallback callback;

    private int timeout;

    /**
     * getResponses returns this same list, so a caller that changes it changes the command;
     * addResponse appends in arrival order and keeps duplicates.
     */
    private List<byte[]> responses = new ArrayList<>();
    private int retries = -1;

    public List<byte[]> getResponses() {
        return responses;
    }

    private byte commandId;
    private List<byte[]> data;

    public List<byte[]> getData() {
        return data;
    }

    public void setData(List<byte[]> data) {
        this.data = data;
    }

    public void setServiceId(byte serviceId) {
        this.serviceId = serviceId;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCallback(ProtocolCallback callback) {
        this.callback = callback;
    }

    public void addResponse(byte[] response) {
        responses.add(response);
    }

    /**
     * Both bytes must be equal. For example, a message with service 1 and command 2 does not match
     * a pending command with service 1 and command 3.
     */
    public boolean matches(AppMessage msg) {
        if ((this.serviceId == msg.getMainType()) && (this.commandId == msg.getSubType())) {
            return true;
        } else {
            return false;
        }
    }

    public ProtocolCallback getCallback() {
        return this.callback;
    }


    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    /**
     * Returns 0 unless setTimeout was called.
     */
    public int getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ServiceID: " + serviceId).append(" CommandID: " + commandId)
                .append(" TimeOut: " + timeout + "\n");
        for (int i = 0; i < responses.size(); i++) {
            sb.append(Arrays.toString(responses.get(i)) + "\n");
        }
        return sb.toString();
    }
}
