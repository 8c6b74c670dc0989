/*
 * Entry screen that routes the user depending on whether the service protocol has been agreed. If
 * it has not, it shows ServiceProtocolDialog and waits for events: the agree codes open the main
 * page, and the cancel code shows StatementDialog. If it has been agreed, it goes straight to the
 * main page and finishes.
 */
package com.huawei.perrier.ota.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.MyApplication;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.spp.callback.DeviceListCallback;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.ui.dialog.ServiceProtocolDialog;
import com.huawei.perrier.ota.ui.dialog.StatementDialog;

import java.util.ArrayList;

/**
 * Entry page: shows the service protocol dialog or enters the main page
 *
 */
public class GuidePageActivity extends BaseActivity {

    private BluetoothAdapter bluetoothAdapter;
    private ServiceProtocolDialog serviceDialog;
    private String deviceAddress;
    /**
     * Set to true or false by the connection events and device results handled below.
     */
    private boolean deviceConnected = false;

    /**
     * A non-empty result sets deviceConnected. If the protocol is also agreed, it connects to the
     * first device and saves that device's address. An empty list clears the flag.
     */
    private DeviceListCallback deviceListCallback = new DeviceListCallback() {
        @Override
        public void onDevicesFound(ArrayList<BluetoothDevice> devices) {
            if (devices.size() > 0) {
                deviceConnected = true;
                if(PreferenceUtil.isServiceProtocolAgreed()) {
                    BluetoothDevice device = devices.get(0);
                    deviceAddress = device.getAddress();
                    Logger.info("GuidePageActivity", "connect spp in onResume");
                    ConnectionManager.connectDevice(deviceAddress);
                    PreferenceUtil.saveDeviceAddress(deviceAddress);
                }
            } else {
                deviceConnected = false;
            }
        }
    };

    private void showServiceDialog() {
        serviceDialog = new ServiceProtocolDialog(this);
    }

    private void showPrivacyDialog() {
        new StatementDialog(this);
    }

    /**
     * Initializes the application before opening the main page, then finishes so Back does not
     * come back here.
     */
    private void enterMainPage() {
        Logger.info("GuidePageActivity", "animaShow......");
        MyApplication.getInstance().init();
        Intent intent = new Intent(GuidePageActivity.this, MainPageActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onEvent(Event event) {
        switch (event.getCode()) {
            // Codes 4105 and 4106 set the flag to true and false. Code 12 sets it to true only
            // when its Integer state is 10.
            case 4105:
                String address = ((String) event.getData());
                deviceConnected = true;
                break;
            case 4106:
                address = ((String) event.getData());
                deviceConnected = false;
                break;
            case 12:
                Integer state = (Integer) event.getData();
                if (state == BluetoothAdapter.STATE_OFF) {
                    deviceConnected = true;
                }
                break;
            case 8201:
                Logger.info("GuidePageActivity", "event Agree_Service_Protocol");
                enterMainPage();
                break;
            // Closes the service dialog if it was shown, then opens the main page.
            case 8208:
                if (serviceDialog != null) {
                    serviceDialog.dismiss();
                }
                enterMainPage();
                break;
            case 8202:
                Logger.debug("GuidePageActivity", "Cancel_Service_Protocol");
                showPrivacyDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean registersEventReceiver() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);
        if (!PreferenceUtil.isServiceProtocolAgreed()) {
            showServiceDialog();
        } else {
            enterMainPage();
        }
        // serviceDialog is non-null only on the not-agreed path.
        if (serviceDialog != null) {
            serviceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Once the protocol is agreed, keys fall through to the dialog's normal
                    // handling.
                    if(PreferenceUtil.isServiceProtocolAgreed()) {
                        return false;
                    }
                    int repeatCount = event.getRepeatCount();
                    // Acts only on the first Back event of a press (repeatCount 0): it closes the
                    // dialog, finishes, and broadcasts event 8204. Repeats and other keys return
                    // false.
                    if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0) {
                        serviceDialog.dismiss();
                        finish();
                        LocalBroadcastHelper.sendEvent(new Event(8204, true));
                        Logger.debug("GuidePageActivity", "showServiceDialog");
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothAdapter = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on this screen also broadcasts event 8204 before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LocalBroadcastHelper.sendEvent(new Event(8204, true));
            finish();
            Logger.debug("GuidePageActivity", "finish  .....");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * onResume 生命周期
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bluetoothAdapter = null;
        // Runs on every pause, including when enterMainPage leaves this screen.
        SPPClientManager.getInstance().closeProfiles();
    }
}
