/*
 * Android service owning the client side of one Bluetooth SPP (RFCOMM) link. connectDevice starts
 * a ConnectThread that opens the socket. On success, onSocketConnected hands the socket to a
 * ConnectedThread, which feeds received bytes to SPPClientManager.receiveData; sendData writes
 * through that same thread. connectionState (0 idle, 2 connecting, 3 connected) is set by the
 * thread constructors and reset to 0 on failure or loss of the current thread, or on disconnect; a
 * thread that a newer connectDevice has replaced changes nothing. notifyConnectStateChanged
 * broadcasts each change once. The service also relays adapter and ACL broadcasts and turns OTA
 * and download events into notifications.
 */
package com.huawei.perrier.ota.spp.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.ui.BaseService;
import com.huawei.perrier.ota.base.util.ByteUtil;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.spp.entity.OTASize;
import com.huawei.perrier.ota.spp.protocol.DataHandleHelper;
import com.huawei.perrier.ota.ui.utils.Notifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class SppClientService extends BaseService {

    private static final String TAG = "SppClientService";
    /**
     * Standard Serial Port Profile UUID; the remote device must offer a service record with it for
     * the RFCOMM connect to succeed.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final IBinder binder = new LocalBinder();
    public static boolean running2;
    /**
     * Local Bluetooth adapter
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Member fields
     */
    // Thread
    private ConnectThread connectThread; //客戶端連接服務端的Threa
    private ConnectedThread connectedThread;

    // 0: 未连接, 2: 连接中, 3: 已连接
    private volatile int connectionState;
    /**
     * Last state broadcast by notifyConnectStateChanged. It starts at 0, like connectionState, so
     * the initial idle state is never broadcast.
     */
    private int lastNotifiedState;
    /**
     * Address from the most recent connectDevice call, kept even if that attempt fails.
     */
    private String deviceAddress;

    /**
     * Registered in onCreate for adapter on/off and ACL connect/disconnect actions, and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleAclBroadcast(intent);
        }
    };

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the service; used for the one-second delayed notifications.
     */
    private Handler handler = new Handler();

    private ArrayMap<String, Object> extras = new ArrayMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "Service onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Lets clients that bind within the same process get this service instance directly.
     */
    public class LocalBinder extends Binder {

        public SppClientService getService() {
            return SppClientService.this;
        }
    }

    @Override
    protected boolean registersEventReceiver() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "onCreate!");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Publishes this instance to SPPClientManager; onDestroy sets it back to null before
        // tearing the link down.
        SPPClientManager.clientService = this;
        DataHandleHelper.getInstance().initExecutors();
        Notifier.init(this);
        Notifier.initNotification(0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(aclReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed; all setup happens in onCreate,
        // so nothing is done here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy!");
        // Order: drop the static reference, close any link and notifications, release
        // DataHandleHelper, then unregister the receiver added in onCreate.
        SPPClientManager.clientService = null;
        disconnect();
        Notifier.dismissNotification();

        DataHandleHelper.getInstance().release();
        unregisterReceiver(aclReceiver);
    }

    private void handleAclBroadcast(Intent intent) {
        String action = intent.getAction();
        Logger.debug(TAG, "mACLReceiver action is " + action);
        // 蓝牙开关状态广播不带设备信息，单独处理
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Adapter on/off changes are forwarded as event 12 carrying the new state, or
            // BluetoothAdapter.ERROR if the extra is missing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            LocalBroadcastHelper.sendEvent(new Event<Integer>(12, state));
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        String deviceName = device.getName();
        // Only devices whose name contains EYEWEAR, in any case, are handled; devices with no name
        // are ignored.
        if (deviceName == null || !deviceName.toUpperCase().contains("EYEWEAR")) {
            return;
        }
        Event<String> event = null;
        String address = device.getAddress();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            if (TextUtils.isEmpty(address)) {
                return;
            }
            // An ACL connect is reported as event 4105 with the address; an empty address sends
            // nothing.
            event = new Event<>(4105, address);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            //ACL 断开了，就是断开Connect
            if (address.equals(PreferenceUtil.get("BOND_MAC", ""))) {
                // Only a disconnect from the address saved under BOND_MAC tears down the SPP link;
                // every matching disconnect is still reported as event 4106.
                disconnect();
            }
            event = new Event<>(4106, address);
        }
        if (event != null) {
            LocalBroadcastHelper.sendEvent(event);
        }
    }

    @Override
    public void onEvent(Event event) {
        int eventCode = event.getCode();
        // Codes handled: 8194 OTA progress, 8195 and 8196 OTA success and failure, 12292 and 12293
        // download notifications, 12294 download progress; other codes are ignored.
        switch (eventCode) {
            case 7:
                Logger.info(TAG, "initDeviceInfo");
                break;

            case 8194:
                OTASize otaSize = (OTASize) event.getData();
                // Integer percentage from current and total size, capped at 100; for example 350
                // of 1000 gives 35, and 1100 of 1000 gives 110, shown as 100.
                int progress = otaSize.getCurrentSize() * 100 / otaSize.getTotalSize();
                progress = progress > 100 ? 100 : progress;
                Logger.debug(TAG, "progress is " + progress);

                Notifier.changeProgressStatus(progress, true);
                break;
            case 8195:
                Logger.debug(TAG, "OTAFinishCode");
                // The result notification is posted one second later; 8195 passes true and 8196
                // passes false.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Notifier.changeUpdateContent(true);
                    }
                }, 1000);
                break;
            case 8196:
                Logger.debug(TAG, "OTAErrorCode");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Notifier.changeUpdateContent(false);
                    }
                }, 1000);
                break;
            case 12292:
                // Only a non-null true payload schedules the notification; a null or false payload
                // does nothing.
                if (event.getData() != null ? (boolean) event.getData() : false) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Notifier.changeDownloadContent(false);
                        }
                    }, 1000);
                }
                break;
            case 12293:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Notifier.changeDownloadContent(true);
                    }
                }, 1000);
                break;
            case 12294:
                // The payload is already a percentage and is shown unchanged, with false as the
                // second argument where 8194 passes true.
                int percent = ((int) event.getData());
                Logger.debug(TAG, "download progress " + percent);
                Notifier.changeProgressStatus(percent, false);
                break;
        }
    }

    private synchronized void notifyConnectStateChanged() {
        // Broadcasts event 0 with the new state only when it differs from the last broadcast.
        // Repeated calls, such as 0 after 0, send nothing, which makes the extra calls from
        // clearConnections harmless.
        if (lastNotifiedState != connectionState) {
            Logger.info(TAG, "notifyConnectStateChanged() " + lastNotifiedState + " -> " + connectionState);
            lastNotifiedState = connectionState;

            LocalBroadcastHelper.sendEvent(new Event(0, lastNotifiedState));

            if (Notifier.getState() == 0) {
                Notifier.initNotification(0);
            }
        }
    }

    private synchronized void onConnectFailed() {
        // Runs on ConnectThread after connect fails. A thread that a newer connectDevice or a
        // disconnect has already replaced changes nothing. State must drop to 0 before
        // clearConnections, so the change is broadcast once here and clearConnections finds
        // nothing new to report.
        if (Thread.currentThread() != connectThread) {
            return;
        }
        this.connectionState = 0;
        notifyConnectStateChanged();
        clearConnections();
    }

    private synchronized void onConnectionLost() {
        // Runs on ConnectedThread when a read throws; it follows the same steps as
        // onConnectFailed.
        if (Thread.currentThread() != connectedThread) {
            return;
        }
        this.connectionState = 0;
        notifyConnectStateChanged();
        clearConnections();
    }

    public synchronized int getConnectionState() {
        return this.connectionState;
    }

    public synchronized void connectDevice(String deviceAddress) {
        // Runs under the service lock. A pending attempt is cancelled only while state is 2, and
        // any live ConnectedThread is always cancelled. The new ConnectThread's constructor sets
        // state to 2, so the final notify broadcasts 2.
        this.deviceAddress = deviceAddress;
        //获取远程蓝牙设备信息
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            Logger.warn(TAG, "getRemoteDevice failed!");
            return;
        }
        Logger.debug(TAG, "connect to: " + device);

        //如果正在连接的话，就先停止连接
        if (connectionState == 2 && connectThread != null) {
            connectThread.cancel();
            //释放掉
            connectThread = null;
        }

        if (connectedThread != null) {
            // Cancelling closes that link's streams and socket, which ends its blocked read.
            connectedThread.cancel();
            connectedThread = null;
        }

        //开启一个线程连接远程设备(服务端)
        connectThread = new ConnectThread(device);
        connectThread.start();

        notifyConnectStateChanged();
    }

    public synchronized void onSocketConnected(BluetoothSocket socket, BluetoothDevice device, String socketType) {
        // Runs on ConnectThread after a successful connect, which has already nulled
        // connectThread. Event 1 with the device is sent first; the new ConnectedThread's
        // constructor sets state 3, which the final notify then broadcasts.
        Logger.debug(TAG, "connected, Socket Type:" + socketType);
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread(socket, socketType);
        connectedThread.start();

        LocalBroadcastHelper.sendEvent(new Event(1, device));

        notifyConnectStateChanged();
    }

    /**
     * close connectThread and connectedThread
     */
    public synchronized void clearConnections() {
        // Does not change connectionState, so its notify only reports a change a caller has
        // already made.
        Logger.info(TAG, "clear connect thread");
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        notifyConnectStateChanged();
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * 断开连接
     */
    public synchronized void disconnect() {
        // Unlike clearConnections, this also forces state to 0, so an active or pending link is
        // broadcast as 0 exactly once.
        Logger.debug(TAG, "disconnect");

        // Cancel any thread attempting to make a connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        this.connectionState = 0;
        notifyConnectStateChanged();
    }

    /**
     * Data is dropped without notice unless state is 3. The write runs on the caller's thread, not
     * on ConnectedThread, and a stream write may block.
     */
    public void sendData(byte[] data) {
        ConnectedThread thread;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (connectionState != 3) {
                return;
            }
            thread = connectedThread;
        }
        // Perform the write unsynchronized
        thread.write(data);
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket socket;
        private String socketType;
        private final BluetoothDevice device;

        /**
         * 一个代表蓝牙套接字的线程，我们通过它可以连接/服务器
         *
         * @param device
         */
        public ConnectThread(BluetoothDevice device) {
            // Creates a secure RFCOMM socket for SPP_UUID. If creation throws, socket stays null;
            // run's connect then throws, which the catch-all reports as a failed connect.
            this.device = device;
            BluetoothSocket tmp = null;//定义通信socket类
            socketType = "Secure";

            try {
                // 组件创建SPP OTA协议的蓝牙连接
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Logger.info(TAG, "Socket Type: " + socketType + " create() failed", e);
            }
            socket = tmp;
            // Runs inside connectDevice while the service lock is held, so state is 2 before the
            // thread starts.
            connectionState = 2;
        }

        public void run() {
            Logger.debug(TAG, "BEGIN mConnectThread SocketType:" + socketType);
            // Thread name comes from socketType, which is always Secure.
            setName("ConnectThread" + socketType);
            //首先停止搜索
            bluetoothAdapter.cancelDiscovery();//客戶端连接服务端时 先停止搜索

            // 连接BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect();//连接
            } catch (Exception e) {
                Logger.info(TAG, "unable to connect() " + socketType +
                        " socket during connection failure", e);//连接失败
                try {
                    if (socket != null)
                        socket.close();
                } catch (IOException e2) {
                    Logger.info(TAG, "unable to close() " + socketType + " socket during connection failure", e2);//连接失败时关闭对应的socket
                }
                // Resets state to 0, broadcasts it and clears both thread references, unless this
                // thread has been replaced.
                onConnectFailed();
                return;
            }
            // Reset the ConnectThread because we're done
            //将连接对象重置
            synchronized (SppClientService.this) {
                // A thread that a newer connectDevice or a disconnect has replaced (and whose
                // socket it has closed) stops here. Clearing the reference first stops
                // onSocketConnected from cancelling this thread, which would close the socket it
                // has just connected.
                if (connectThread != this) {
                    return;
                }
                connectThread = null;
            }
            //连接成功
            onSocketConnected(socket, device, socketType);
        }

        public void cancel() {
            // Closing the socket aborts a blocked connect, which then ends run through the failure
            // path.
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Logger.info(TAG, "close() of connect " + socketType + " socket failed", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            // Stream errors are only logged and leave that stream null; the constructor still sets
            // state 3, which is what lets run's loop and sendData proceed.
            Logger.info(TAG, "create ConnectedThread: " + socketType);
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();//输出流
            } catch (IOException e) {
                Logger.info(TAG, "temp sockets not created", e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;

            connectionState = 3;
        }

        public synchronized void run() {
            // Reads up to 1024 bytes at a time and passes only the bytes read, as a new array
            // tagged CLIENT, to SPPClientManager. Stream reads keep no message boundaries, so one
            // packet may arrive split across calls or joined with another.
            Logger.debug(TAG, "BEGIN mConnectedThread");
            byte[] buffer = new byte[1024];
            int bytes;
            // Keep listening to the InputStream while connected
            while (connectionState == 3) {///正常連接之后进行监听获取服务端数据
                try {
                    bytes = inputStream.read(buffer);//返回-1表示到了流的末尾
                    if (bytes > 0) {
                        byte[] bytesResult = new byte[bytes];
                        System.arraycopy(buffer, 0, bytesResult, 0, bytes);
                        Logger.debug(TAG, "receive len: " + bytesResult.length + " value: " + ByteUtil.toHexString(bytesResult));
                        SPPClientManager.getInstance().receiveData(bytesResult, "CLIENT");
                    }
                } catch (IOException e) {
                    // Any read failure ends the loop; unless this thread has been replaced, it
                    // resets state to 0 through onConnectionLost.
                    Logger.info(TAG, "disconnected", e);
                    onConnectionLost();
                    break;
                }
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public void write(byte[] buffer) {
            try {
                Logger.debug(TAG, "send data");
                // Write errors are only logged; the caller is not told and state stays unchanged.
                outputStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.warn(TAG, "Exception during write");
            }
        }

        public void cancel() {
            // Closes input, then output, then the socket inside one try; an IOException from an
            // earlier close skips the later ones.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }

                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Logger.info(TAG, "close() of connect socket failed", e);
            }
        }
    }
}
