/*
 * Result listener: an error code on failure, or the result object on success.
 */
package com.huawei.perrier.ota.spp.callback;

public interface ProtocolCallback {

    void onFailed(int errorCode);

    void onSuccess(Object result);
}
