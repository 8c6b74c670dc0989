/*
 * Shows details and battery levels for the connected device. onCreate fills the three info rows
 * from cached DeviceInfo values and requests the version from the device only when the cached name
 * is empty. Protocol callbacks hand results back through runOnUiThread before touching views.
 * startQueryBattery fills the left, right and box battery rows and re-arms a 30-second repeat
 * through batteryQueryRunnable and handler.
 */
package com.huawei.perrier.ota.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.spp.callback.DeviceInfo;
import com.huawei.perrier.ota.spp.callback.ProtocolCallback;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.spp.entity.BatteryInfo;
import com.huawei.perrier.ota.spp.entity.DeviceVersion;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;

/**
 * 设备信息
 */
public class DeviceInfoActivity extends BaseActivity {


    private TextView softVersion;
    private TextView hwVersion;
    private TextView snText;
    private TextView leftBattery;
    private TextView rightBattery;
    private TextView boxBattery;
    private ProgressDialog mPopWaitingDialog;
    /**
     * Message 0 dismisses the waiting dialog, and all other message codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dismissProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each run queries the battery, and that query schedules the next run, forming a 30-second
     * poll.
     */
    private Runnable batteryQueryRunnable = new Runnable() {
        @Override
        public void run() {
            startQueryBattery();
        }
    };

    /**
     * An error-code result is ignored, so the info rows keep whatever they showed.
     */
    private void startGetDeviceVersion() {
        // 3: connected
        if (ConnectionManager.getState() == 3) {

            ProtocolAPI.getInstance().getDeviceVersion(new ProtocolCallback() {
                @Override
                public void onFailed(int errorCode) {

                }

                @Override
                public void onSuccess(Object result) {
                    // The result is cast to DeviceVersion without a check. It is stored through
                    // ProtocolAPI before refreshing, so refreshSnText reads the updated DeviceInfo
                    // values.
                    DeviceVersion deviceVersion = (DeviceVersion) result;
                    ProtocolAPI.getInstance().saveDeviceVersion(deviceVersion);
                    refreshSnText();
                }
            });
        }
    }

    private void refreshSnText() {
        // View updates are posted to the main thread regardless of which thread delivered the
        // protocol callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The null checks keep the refresh from failing if it runs before onCreate has
                // bound the views.
                if (softVersion != null) {
                    softVersion.setText(DeviceInfo.getSoftVersion());
                }

                if (hwVersion != null) {
                    hwVersion.setText(DeviceInfo.getHardVersion());
                }

                if (snText != null) {
                    snText.setText(DeviceInfo.getDeviceSn());
                }
            }
        });
    }

    private void startQueryBattery() {
        ProtocolAPI.getInstance().getDeviceBattery(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                // On any error code, all three rows show the same error string.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        leftBattery.setText(getResources().getString(R.string.get_bettery_error));
                        rightBattery.setText(getResources().getString(R.string.get_bettery_error));
                        boxBattery.setText(getResources().getString(R.string.get_bettery_error));
                    }
                });
            }

            @Override
            public void onSuccess(Object result) {
                final BatteryInfo batteryInfo = (BatteryInfo) result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only 0 to 100 counts as a level. For example, 85 shows "85%", while -1
                        // or 255 shows "- -". Each of the three readings is checked on its own.
                        if (batteryInfo.getLeftLevel() <= 100 && batteryInfo.getLeftLevel() >= 0) {
                            leftBattery.setText(batteryInfo.getLeftLevel() + "%");
                        } else {
                            leftBattery.setText("- -");
                        }

                        if (batteryInfo.getRightLevel() <= 100 && batteryInfo.getRightLevel() >= 0) {
                            rightBattery.setText(batteryInfo.getRightLevel() + "%");
                        } else {
                            rightBattery.setText("- -");
                        }

                        if (batteryInfo.getBoxLevel() <= 100 && batteryInfo.getBoxLevel() >= 0) {
                            boxBattery.setText(batteryInfo.getBoxLevel() + "%");
                        } else {
                            boxBattery.setText("- -");
                        }
                    }
                });
            }
        });
        // Runs right after the request is issued, not after it completes, so the next query is due
        // 30 s after this one was sent.
        startStopQueryBatteryTimer();
    }

    /**
     * 关闭 progressDialog
     */
    private void dismissProgressDialog() {
        // Clearing the reference makes a second call a no-op.
        if (null != mPopWaitingDialog) {
            mPopWaitingDialog.dismiss();
            mPopWaitingDialog = null;
        }
    }

    private void startStopQueryBatteryTimer() {
        // Removing any pending run first keeps a single 30000 ms timer alive, however often this
        // is called.
        handler.removeCallbacks(batteryQueryRunnable);
        handler.postDelayed(batteryQueryRunnable, 1000 * 30);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        softVersion = findViewById(R.id.soft_version);
        softVersion.setText(DeviceInfo.getSoftVersion());

        hwVersion = findViewById(R.id.hw_version);
        hwVersion.setText(DeviceInfo.getHardVersion());

        snText = findViewById(R.id.sn_tx);
        snText.setText(DeviceInfo.getDeviceSn());

        leftBattery = findViewById(R.id.left_battery);
        rightBattery = findViewById(R.id.right_battery);
        boxBattery = findViewById(R.id.box_battery);
        findViewById(R.id.reback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // TextUtils.isEmpty treats both null and "" as missing, so the device is queried only when
        // no name is cached.
        if (TextUtils.isEmpty(DeviceInfo.getDeviceName())) {
            startGetDeviceVersion();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(batteryQueryRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startQueryBattery();
    }
}
