/*
 * Result listener with two overloads: an integer code, or any result object.
 */
package com.huawei.perrier.ota.spp.callback;

public interface ProtocolCallback {

    void onResult(int code);

    void onResult(Object ret);
}
