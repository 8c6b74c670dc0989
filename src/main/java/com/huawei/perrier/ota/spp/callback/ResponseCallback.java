/*
 * Listener handed one response's command id, service id, raw bytes and sound-box flag.
 */
package com.huawei.perrier.ota.spp.callback;

public interface ResponseCallback {

    void onData(int commandId, int serviceId, byte[] data, boolean isSoundBox);
}
