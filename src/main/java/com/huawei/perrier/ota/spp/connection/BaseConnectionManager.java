/*
 * Abstract base for a connection back end. Subclasses must implement sending, state reporting,
 * restarting their service and close. Connecting, starting a server and disconnecting are optional: by
 * default they log a warning, and return false or -1 where a value is expected.
 */
package com.huawei.perrier.ota.spp.connection;

import com.huawei.perrier.ota.base.util.Logger;

public abstract class BaseConnectionManager {

    public abstract void sendData(byte[] bytes);

    public boolean connectDevice(String address) {
        Logger.warn("SPPCore", "this manager didn't support connectDevice!");
        return false;
    }

    public abstract int getState();

    protected abstract void restartService();

    public abstract void close();

    public int startServer() {
        Logger.warn("SPPCore", "this manager didn't support startOtaServer!");
        return -1;
    }

    public void disconnect() {
        Logger.warn("SPPCore", "this manager didn't support disconnectDevice!");
    }
}
