/*
 * Static front for the single active connection back end, held in manager. init must run first: it
 * closes any existing back end, starts the SPP service through SPPClientManager, and stores that
 * singleton only if the start succeeds. The other calls forward to manager once isManagerReady
 * confirms it is set; otherwise they do nothing or return -1.
 */
package com.huawei.perrier.ota.spp.connection;

import android.content.Context;

import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;

/**
 * 逻辑、界面、连接分离
 */

public class ConnectionManager {

    public static BaseConnectionManager manager;

    public static BaseConnectionManager getManager() {
        return manager;
    }

    /**
     * 初始化服务
     *
     * @param context
     */
    public static void init(Context context) {
        // Both branches try the same start; an existing manager is only closed first. If the start
        // fails, manager keeps its previous value, which is the instance just closed.
        if (manager == null) {

            if (SPPClientManager.getInstance().startSppService(context)) {
                manager = SPPClientManager.getInstance();//使用spp
            } else {
                return;
            }

        } else {
            manager.close();

            if (SPPClientManager.getInstance().startSppService(context)) {
                manager = SPPClientManager.getInstance();//使用spp
            } else {
                return;
            }
        }
    }

    /**
     * 通过设备地址，创建bond连接
     * @param deviceAddress 设备Mac地址
     */
    public static void connectDevice(String deviceAddress) {
        if (isManagerReady()) {
            manager.connectDevice(deviceAddress);
        }
    }

    /**
     * 发送数据
     *
     * @param data
     */
    public static void sendData(byte[] data) {
        if (isManagerReady()) {
            manager.sendData(data);
        }
    }

    public static void disconnect() {
        if (isManagerReady()) {
            manager.disconnect();
        }
    }

    /**
     * 启动服务
     *
     * @return -1 启动服务失败
     */
    public static int startServer() {
        if (isManagerReady()) {
            return manager.startServer();
        } else {
            return -1;
        }
    }

    /**
     * 获取当前连接状态
     *
     * @return -1 manager为空
     */
    public static int getState() {
        if (isManagerReady()) {
            return manager.getState();
        } else {
            return -1;
        }
    }

    /**
     * 是否有效
     *
     * @return
     */
    public static boolean isManagerReady() {
        // Only tests for null; a set manager may still be closed or disconnected, so getState is
        // the way to learn the link state.
        if (manager != null) {
            return true;
        } else {
            Logger.warn("manager is null! you need start Service first!");
            return false;
        }
    }
}
