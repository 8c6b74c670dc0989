/*
 * Connects the app to the SPP client service and finds connected Bluetooth devices. A device
 * lookup asks the platform for A2DP and/or HEADSET profile proxies. The shared listener collects
 * connected devices whose name contains "EYEWEAR" and hands them to the caller's callback. Send,
 * receive, connect, disconnect and state calls are passed to the static clientService. When the
 * stored context or that service is missing, these calls restart the service instead.
 * startSppService has to run first, because it stores the context that every other delegating
 * method checks.
 */
package com.huawei.perrier.ota.spp.client.function;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.huawei.perrier.ota.MyApplication;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.spp.callback.DeviceListCallback;
import com.huawei.perrier.ota.spp.connection.BaseConnectionManager;
import com.huawei.perrier.ota.spp.client.SppClientService;
import com.huawei.perrier.ota.spp.protocol.DataHandleHelper;

import java.util.ArrayList;
import java.util.List;

public class SPPClientManager extends BaseConnectionManager {
  /**
   * Public and static, so it outlives instances. Every delegating method checks it together with
   * context, and close sets it back to null.
   */
  public static SppClientService clientService;
  private Context context = null;
  /**
   * Both this initializer and the constructor fetch the default adapter, which is null on hardware
   * without Bluetooth; getDeviceList fetches it again if it is still null.
   */
  public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * Collects results across the proxy callbacks of one lookup and is cleared at the start of each
   * getDeviceList call. The same list object is handed to the callback every time.
   */
  private ArrayList<BluetoothDevice> devices = new ArrayList<>();
  private DeviceListCallback deviceListener;

  private BluetoothProfile headsetProfile;
  private BluetoothProfile a2dpProfile;

  private SPPClientManager() {
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  /**
   * One listener serves both profiles. An A2DP callback may request the HEADSET proxy, so that a
   * single lookup reports once after both profiles have added their devices.
   */
  private BluetoothProfile.ServiceListener serviceListener =
      new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
          // Devices from each profile are merged into the shared list, and contains() keeps a
          // device connected on both profiles from appearing twice.
          List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
          for (int i = 0; i < connectedDevices.size(); i++) {
            BluetoothDevice device = connectedDevices.get(i);
            if (device != null) {
              if (device.getName() != null
                  && device.getName().toUpperCase().contains("EYEWEAR")) {
                // 只保留名称包含 EYEWEAR 的已连接设备
                if (!devices.contains(device)) {
                  devices.add(device);
                }
              }
            }
          }
          if (profile == BluetoothProfile.HEADSET) {
            // A proxy from an earlier lookup is closed before the new one replaces it.
            if (headsetProfile != null && headsetProfile != proxy) {
              bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            }
            headsetProfile = proxy;
            // The HEADSET branch always reports, because it is either the only profile requested
            // or the last step after A2DP.
            deviceListener.onDevicesFound(devices);
          }
          if (profile == BluetoothProfile.A2DP) {
            if (a2dpProfile != null && a2dpProfile != proxy) {
              bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            }
            a2dpProfile = proxy;
            // HEADSET 也处于连接状态时，继续获取 HEADSET 代理，由其回调返回设备列表
            if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                == BluetoothProfile.STATE_CONNECTED) {
              // Re-enters this same listener with the HEADSET profile, which then reports.
              // Example: with A2DP and HEADSET both connected, the A2DP devices are added here,
              // then the HEADSET callback adds its own and calls onDevicesFound.
              bluetoothAdapter.getProfileProxy(
                  MyApplication.getAppContext(), serviceListener, BluetoothProfile.HEADSET);
            } else {
              deviceListener.onDevicesFound(devices);
            }
          }
        }

        @Override
        public void onServiceDisconnected(int profile) {
          // Only drops the stored reference; the proxy itself is not closed here.
          if (profile == BluetoothProfile.A2DP) {
            a2dpProfile = null;
          }
          if (profile == BluetoothProfile.HEADSET) {
            headsetProfile = null;
          }
        }
      };

  public enum Singleton {
    SINGLETON;

    /**
     * Created when the enum class is initialized, which the JVM does once and in a thread-safe
     * way.
     */
    private SPPClientManager instance = new SPPClientManager();

    public SPPClientManager get() {
      return instance;
    }
  }

  public static SPPClientManager getInstance() {
    return Singleton.SINGLETON.get();
  }

  /**
   * Reports either at once, with an empty list when Bluetooth is off or neither profile is
   * connected, or later from serviceListener. listener must be non-null, since every path calls
   * it.
   */
  public void getDeviceList(DeviceListCallback listener) {
    Logger.info("SPPClientManager", "getDeviceList");

    if (bluetoothAdapter == null) {
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    // Clearing the shared list also empties any list handed to an earlier listener, because both
    // are the same object.
    devices.clear();
    deviceListener = listener;
    if (!bluetoothAdapter.isEnabled()) {
      deviceListener.onDevicesFound(devices);
      return;
    }
    // Get Bluetooth profile proxy objects.
    if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP)
        == BluetoothProfile.STATE_CONNECTED) {
      bluetoothAdapter.getProfileProxy(
          MyApplication.getAppContext(), serviceListener, BluetoothProfile.A2DP);
    } else if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
        == BluetoothProfile.STATE_CONNECTED) {
      bluetoothAdapter.getProfileProxy(
          MyApplication.getAppContext(), serviceListener, BluetoothProfile.HEADSET);
    } else {
      deviceListener.onDevicesFound(devices);
    }
  }

  @Override
  public void sendData(byte[] data) {
    // When the service is not ready, the data is dropped and only a restart is attempted; the
    // caller has to resend.
    if (context == null || clientService == null) {
      Logger.errorMessage("write false: mContext or mServiceHandle is null!");
      restartService();
    } else {
      clientService.sendData(data);
    }
  }

  /**
   * The "from" tag is passed through, and DataHandleHelper acts only on "CLIENT".
   */
  public void receiveData(byte[] data, String from) {
    if (context == null || clientService == null) {
      Logger.errorMessage("receive data but service not alive!");
      restartService();
    } else {
      DataHandleHelper.getInstance().handleData(data, from);
    }
  }

  /**
   * Returns true whenever ctx is non-null, even if starting the service throws. That failure is
   * reported only through the broadcast event.
   */
  public boolean startSppService(Context ctx) {
    if (ctx == null) {
      return false;
    }
    context = ctx;
    try {
      Intent intent = new Intent(context, SppClientService.class);
      // On API 26+ a service started this way must promote itself to the foreground soon after
      // starting, as the platform requires.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Android 8.0+ 使用startForegroundService启动前台Service
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }

    } catch (Exception e) {
      LocalBroadcastHelper.sendEvent(
          new Event(12297, true));
    }
    return true;
  }

  @Override
  public boolean connectDevice(String address) {
    if (context == null || clientService == null) {
      Logger.error("SPPClientManager", "connectDevice false: mContext or mServiceHandle is null!");
      restartService();
      return false;
    } else {
      clientService.connectDevice(address.toUpperCase());
      return true;
    }
  }

  @Override
  protected void restartService() {
    if (context != null) {
      try {
        Intent intent = new Intent(context, SppClientService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Android 8.0+ 使用startForegroundService启动前台Service
          context.startForegroundService(intent);
        } else {
          context.startService(intent);
        }

      } catch (Exception e) {
        LocalBroadcastHelper.sendEvent(
            new Event(12297, true));
      }
    } else {
      Logger.error("SPPClientManager", "no Context to restart service!");
    }
  }

  @Override
  public void close() {
    if (context != null && clientService != null) {
      clientService.stopSelf();
    }
    clientService = null;
  }

  @Override
  public int getState() {
    if (context == null || clientService == null) {
      Logger.error("SPPClientManager", "getState: mContext or mServiceHandle is null!");
      return -1;
    } else {
      return clientService.getConnectionState();
    }
  }

  /**
   * Needs only clientService and not context, unlike the other delegating methods.
   */
  public String getConnectedAddress() {
    if (clientService != null) {
      return clientService.getDeviceAddress();
    }
    Logger.error("SPPClientManager", "getConnectedAddress null:mServiceHandle is null!");
    return null;
  }

  @Override
  public void disconnect() {
    if (context == null || clientService == null) {
      Logger.error("SPPClientManager", "disconnectDevice: mContext or mServiceHandle is null!");
      restartService();
    } else {
      clientService.disconnect();
    }
  }

  /**
   * Releases the proxies kept from earlier lookups, for use once device lookups are finished.
   */
  public void closeProfiles() {
    if (bluetoothAdapter != null) {
      if (headsetProfile != null) {
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
      }
      if (a2dpProfile != null) {
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
      }
    }
  }
}
