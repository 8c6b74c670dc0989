/*
 * Flashes a firmware file, whose path comes in the launching intent, onto the Bluetooth device and
 * shows the progress and the result. The update button runs startOtaUpdate. It checks the phone
 * battery and the connection state, opens the file and asks ProtocolAPI to enter update mode. On
 * success, startOtaTransfer streams the file and otaState becomes 1. Progress, finish, check and
 * connection events then arrive through onEvent, while delayed runnables on uiHandler enforce the
 * restart, reconnect and transfer timeouts. These handlers share otaState and reconnectCount, and
 * every path ends in showUpdateSuccess or showErrorState.
 */
package com.huawei.perrier.ota.ui.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.base.util.ByteUtil;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.base.util.ToastUtils;
import com.huawei.perrier.ota.spp.callback.DeviceListCallback;
import com.huawei.perrier.ota.spp.callback.ProtocolCallback;
import com.huawei.perrier.ota.spp.client.SppClientService;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.spp.connection.BaseConnectionManager;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.spp.entity.DeviceVersion;
import com.huawei.perrier.ota.spp.entity.OTASize;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;
import com.huawei.perrier.ota.ui.dialog.MessageDialog;
import com.huawei.perrier.ota.ui.dialog.UpdateFailedDialog;
import com.huawei.perrier.ota.ui.utils.MyCircleView;
import com.huawei.perrier.ota.ui.utils.NetworkUtils;
import com.huawei.perrier.ota.ui.utils.Notifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

public class ForceFlushActivity extends BaseActivity {

    private FileInputStream otaFileStream = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private SppClientService clientService;
    private String otaFilePath;

    /**
     * Holds 0 at start and after any error, 1 while the file is sent, 3 after event 8210 while the
     * device is awaited, and 2 after success. It changes only through changeOtaState, and the key,
     * cancel and event handlers all branch on it.
     */
    private int otaState = 0;
    private String newRomVersion;
    private String currentRomVersion;
    /**
     * Counts reconnects scheduled by scheduleReconnect. It resets to 0 on connection event 3 and
     * on event 4105. Once it reaches 4, the next disconnect during a transfer fails with error 9.
     */
    private int reconnectCount = 0;
    private boolean versionPending = false;
    /**
     * Set once event 4096 delivers a device version. Until then, every event 7 calls
     * requestDeviceVersion.
     */
    private boolean versionReceived = false;
    /**
     * Taken from the ProtocolAPI singleton each time connectDevice runs, so it is the live
     * connection. Only connectDevice uses it.
     */
    private BaseConnectionManager connectionManager;
    private boolean deviceReady = false;

    private LinearLayout rebackLayout;
    private ImageView backPic;
    private MyCircleView progressCircle;
    private LinearLayout progressInfo;
    private TextView progressStateText;
    private TextView progressPerText;
    private LinearLayout currentRomVersionLayout;
    private TextView currentRomVersionText;
    private TextView updateButton;
    private Button cancelUpdateButton;
    private TextView currentIsNewVersionText;
    private TextView updateResultText;
    private TextView updateDownTips;
    private TextView otaPointsText;



    /**
     * Runs before initViews, so a session left over from a device already in connection state 3 is
     * reset before any button can start a new one.
     */
    private void initData() {
        requestDeviceVersion();
        Logger.info("ForceFlushActivity", "initData");
    }
    /**
     * Compares against the connection state held globally by ConnectionManager, not a value kept
     * by this activity.
     */
    private boolean isInState(int state) {
        return state == ConnectionManager.getState();
    }

    /**
     * Binds the views and wires the back, update and cancel buttons. It must run before any event
     * handler touches the views, because they dereference these fields without null checks.
     */
    private void initViews() {

        // Title
        backPic = findViewById(R.id.backPic);
        rebackLayout = findViewById(R.id.reback_layout);
        rebackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        progressCircle = findViewById(R.id.pb_ota);
        progressInfo = findViewById(R.id.progress_info);
        progressStateText = findViewById(R.id.tv_progress_state);
        progressPerText = findViewById(R.id.tv_progress_per);
        currentRomVersionLayout = findViewById(R.id.ll_current_rom_version);
        currentRomVersionText = findViewById(R.id.current_rom_version);
        // On a fresh start currentRomVersion is still null here, so the version line is filled
        // later by event 4096.
        if (currentRomVersion != null) {
            currentRomVersionText.setVisibility(View.VISIBLE);
            currentRomVersionText.setText(getString(R.string.current_rom_version, currentRomVersion));
        }

        updateButton = findViewById(R.id.btn_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOtaUpdate();
            }
        });

        cancelUpdateButton = findViewById(R.id.btn_cancel_update);
        cancelUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onCancelUpdateClicked();
            }
        });

        currentIsNewVersionText = findViewById(R.id.tv_current_is_new_version);
        updateResultText = findViewById(R.id.ll_update_result);

        currentRomVersionLayout.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);
        updateDownTips = findViewById(R.id.update_down_tips);
        otaPointsText = findViewById(R.id.tv_ota_points0);
        // Fills the update-points text with fixed arguments; the two "20" strings match the 20
        // percent battery threshold used elsewhere.
        otaPointsText.setText(getString(R.string.ota_points, 1, "20", "20", 2));
    }

    /**
     * Stores the new state before acting on it, so the log shows the transition and anything these
     * branches trigger already sees the new value. State 0 only stores the value.
     */
    private void changeOtaState(int otaState) {
        Logger.debug("ForceFlushActivity", "OTA state change: " + this.otaState + " -> " + otaState);
        this.otaState = otaState;
        switch (otaState) {
            case 0:
                // do nothing
                break;
            case 1:
                Notifier.initNotification(2, true);
                showUpdatingView();
                // Back navigation stays disabled for the whole transfer and is enabled again only
                // by success or showErrorState.
                rebackLayout.setEnabled(false);
                cancelUpdateButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                // Removing before posting means that repeated 8210 events restart the two-minute
                // window instead of stacking timers. If the device has not come back when the
                // window ends, restartTimeoutRunnable reports error 12.
                uiHandler.removeCallbacks(restartTimeoutRunnable);
                uiHandler.postDelayed(restartTimeoutRunnable, 120000L);

                progressStateText.setText(R.string.update_wait_device);
                break;
            case 2:
                rebackLayout.setEnabled(true);
                Logger.info("ForceFlushActivity", "OTA_SUCCESS");

                progressStateText.setText("");

                // The new version is taken from the file name. A single space stands in when
                // parsing fails, so the success string still gets an argument.
                String newVersion = ByteUtil.parseVersion(otaFilePath);
                if (newVersion == null) {
                    Logger.debug("ForceFlushActivity", "version is null ");
                    newVersion = " ";
                }
                showUpdateSuccess(newVersion);
                break;
        }
    }

    /**
     * Turns an error code into user feedback. Most codes pick a message and fall through to
     * showErrorState, which ends the session on screen. Codes that return early show a dialog or a
     * toast and leave otaState and the views as they were. Codes not listed return without any
     * feedback.
     */
    private void handleOtaError(int errorCode) {
        Logger.debug("ForceFlushActivity", "onError: " + errorCode);
        int resId;
        switch (errorCode) {
            case 1:
                resId = R.string.error_ota_request_timeout;
                break;
            case 2:
                resId = R.string.error_ota_put_in_box_timeout;
                break;
            case 3:
                resId = R.string.error_ota_file_check_error;
                break;
            case 5:
                resId = R.string.error_ota_unknown;
                break;
            case 6:
                resId = R.string.error_ota_file_non_existent;
                break;
            case 7:
                resId = R.string.error_reach_max_resend;
                break;
            case 8:
                // Code 8 only shows a toast, so the screen and state stay usable.
                showStartOtaError(getString(R.string.error_get_device_version));
                return;
            case 9:
                // Code 9 also ends the protocol's update session, which the other codes leave to
                // the caller, and the notification shows the failed update.
                Notifier.changeUpdateContent(false);
                showErrorState(getString(R.string.error_ota_bluetooth_break));
                ProtocolAPI.getInstance().endOta();
                return;
            case 10:
                resId = R.string.error_ota_file_request;
                break;
            case 12:
                resId = R.string.error_ota_get_result;
                break;
            case 13:
                resId = R.string.check_new_version_failed0;
                break;
            case 109001:
                resId = R.string.error_ota_params;
                break;
            case 109002:
                // These refusals appear as a dialog only, so the update button and the version
                // views stay on screen.
                showNotUpdateDialog(getString(R.string.error_ota_device_battery_low, "20"));
                return;
            case 109003:
                showNotUpdateDialog(getString(R.string.error_ota_device_rom));
                return;
            case 109004:
                showNotUpdateDialog(getString(R.string.error_ota_flash_erase));
                return;
            case 109005:
                showNotUpdateDialog(getString(R.string.error_ota_device_refuse));
                return;
            case 109006:
                resId = R.string.error_ota_file_transfer;
                break;
            case 109007:
                resId = R.string.error_ota_bluetooth_download;
                break;
            case 109008:
                resId = R.string.error_ota_bluetooth_upgrade;
                break;
            case 109009:
                resId = R.string.error_ota_device_write;
                break;
            case 109010:
                resId = R.string.error_ota_data_verification;
                break;
            case 109011:
                resId = R.string.error_ota_data_size;
                break;
            case 109012:
                showNotUpdateDialog(getString(R.string.error_ota_ear_device_not_intobox));
                return;
            case 109013:
                resId = R.string.error_ota_box_is_open;
                break;
            case 109014:
                // The box-battery code shows the error screen with its own formatted message
                // rather than a fixed resource.
                showErrorState(getString(R.string.error_ota_box_battery_low, "20"));
                return;
            case 109015:
                resId = R.string.error_ota_master_slave_disconnect;
                break;
            case 109016:
                resId = R.string.error_ota_glasses_box_disconnect;
                break;
            // Unknown codes are ignored, so callers can pass any code through without first
            // filtering it.
            default:
                return;
        }

        showErrorState(getString(resId));
    }

    private void showStartOtaError(String message) {
        ToastUtils.showShort(message);
        Logger.error("ForceFlushActivity", "showStartOtaErrorDialog: " + message);
    }

    private void showOtaError(String message) {
        ToastUtils.showShort(message);
        Logger.error("ForceFlushActivity", "showOtaErrorDialog: " + message);
    }

    /**
     * Builds the success screen from the hidden baseline and shows the flashed version plus the
     * post-update tips.
     */
    private void showUpdateSuccess(String version) {
        Logger.info("ForceFlushActivity", "updateSuccess");
        hideAllViews();
        backPic.setVisibility(View.VISIBLE);
        updateResultText.setVisibility(View.VISIBLE);
        updateResultText.setText(R.string.update_done);
        currentIsNewVersionText.setVisibility(View.VISIBLE);
        currentIsNewVersionText.setText(getString(R.string.current_version_success, version));
        updateDownTips.setVisibility(View.VISIBLE);
    }

    /**
     * Hides everything, resets otaState to 0 and enables back again, then shows the message on
     * screen and as a toast. The update button stays hidden, and only initViews shows it again.
     */
    private void showErrorState(String message) {
        hideAllViews();
        changeOtaState(0);
        rebackLayout.setEnabled(true);
        backPic.setVisibility(View.VISIBLE);
        updateResultText.setVisibility(View.VISIBLE);
        updateResultText.setText(message);
        showOtaError(message);
    }

    /**
     * Shared baseline for the updating, success and error screens. Each caller then makes visible
     * only the views it needs.
     */
    private void hideAllViews() {
        backPic.setVisibility(View.GONE);
        progressCircle.setVisibility(View.GONE);
        progressInfo.setVisibility(View.GONE);
        currentRomVersionLayout.setVisibility(View.GONE);
        updateResultText.setVisibility(View.GONE);
        currentIsNewVersionText.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);
        cancelUpdateButton.setVisibility(View.GONE);
        updateDownTips.setVisibility(View.GONE);
    }

    /**
     * Builds a failure dialog with a fixed title and OK label. No reference is kept, and the state
     * is not changed.
     */
    private void showNotUpdateDialog(String tips){
        new UpdateFailedDialog(this, getResources().getString(R.string.not_update),
                tips, getResources().getString(R.string.ok), false);
    }

    /**
     * The prompt depends on the phase: during transfer (state 1) it offers to cancel the update,
     * and while waiting for the device (state 3) it offers to leave. In any other state the button
     * does nothing.
     */
    private void onCancelUpdateClicked() {
        if (otaState == 1) {
            showInterruptUpdateDialog();
        } else if (otaState == 3) {
            showInterruptWipeDialog();
        }
    }

    /**
     * The activity closes only when the device confirms the cancel. A failure is only logged, and
     * the screen stays as it is.
     */
    private void cancelUpdateRequest() {
        ProtocolAPI.getInstance().cancelOta(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                Logger.error("ForceFlushActivity", "cancel update fail");
            }

            @Override
            public void onSuccess(Object entity) {
                ForceFlushActivity.this.finish();
            }
        });
    }

    /**
     * Only acts when the connection is in state 3; otherwise it does nothing.
     */
    private void requestDeviceVersion() {
        if (isInState(3)) {
            ProtocolAPI.getInstance().initDeviceInfo();
        }
    }

    /**
     * Reads the device version after the restart and reports whether it matches the flashed version.
     */
    private void checkDeviceUpdateVersion() {
        Logger.debug("ForceFlushActivity", "checkDeviceUpdateVersion");
        ProtocolAPI.getInstance().getDeviceVersion(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                Logger.error("ForceFlushActivity", "checkDeviceUpdateVersion error " + errorCode);
                // A failed read is sent as event 8196 with code 12, so it comes back through
                // onEvent and reaches handleOtaError on the main thread.
                LocalBroadcastHelper.sendEvent(new Event(8196, 12));
            }

            @Override
            public void onSuccess(Object entity) {
                DeviceVersion version = (DeviceVersion) entity;
                Event event;
                // newRomVersion was set from the file name by showUpdatingView. A mismatch is
                // reported as error 109009, and a match as event 8195.
                if (version.getSoftVersion().equals(newRomVersion)) {
                    event = new Event<>(8195);
                } else {
                    Logger.error("ForceFlushActivity", "checkDeviceUpdateVersion error version newRomVersin is " + newRomVersion);
                    event = new Event<>(8196, 109009);
                }
                LocalBroadcastHelper.sendEvent(event);

                // The read version is saved whether or not it matches.
                ProtocolAPI.getInstance().saveDeviceVersion(version);
            }
        });
    }

    /**
     * get the phone current battery level
     */
    private int getBatteryLevel() {
        // Registering with a null receiver returns the last sticky battery intent without
        // subscribing to updates.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level is scaled to a percentage: level 90 with scale 200 gives 9000 / 200 = 45.
        int currentBatteryLevel = level * 100 / scale;
        Logger.debug("ForceFlushActivity", "getCurrentBatteryLevel " + currentBatteryLevel);
        return currentBatteryLevel;
    }

    private void startOtaUpdate() {
        // Below 20 percent the update does not start and the error screen is shown.
        if (getBatteryLevel() < 20) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showErrorState(getString(R.string.error_ota_phone_battery_low, "20"));
                }
            });
            return;
        }
        // The update starts only with the connection in state 3; otherwise error 13 is shown.
        if (isInState(3)) {
            if (TextUtils.isEmpty(currentRomVersion)) {
                Logger.info("ForceFlushActivity", "enterOtaMode  " + currentRomVersion);
                requestDeviceVersion();
            } else if (otaFilePath == null) {
                ToastUtils.showShort("ota file is  null ");
            } else {
                try {
                    String newVersion = ByteUtil.parseVersion(otaFilePath);
                    Logger.debug("ForceFlushActivity", "enterOtaMode get version number from file name: " + newVersion);
                    // A file name without a parsable version stops here with a toast, before any
                    // stream is opened.
                    if (TextUtils.isEmpty(newVersion)) {
                        ToastUtils.showShort("file name is wrong");
                    } else {
                        otaFileStream = new FileInputStream(new File(otaFilePath));
                        Logger.info("ForceFlushActivity", "otaFilePath : " + otaFileStream);

                        ProtocolAPI.getInstance().enterOtaModeWithVersion(otaFileStream, newVersion, new ProtocolCallback() {
                            public void onFailed(int errorCode) {
                                Logger.debug("ForceFlushActivity", "enterOtaMode onFailed: " + errorCode);
                                // The failure code is handed to uiHandler as a message, so
                                // feedback runs on the main thread. Only the codes listed in
                                // handleMessage produce any feedback.
                                Message msg = new Message();
                                msg.what = errorCode;
                                ForceFlushActivity.this.uiHandler.sendMessage(msg);
                            }

                            public void onSuccess(Object entity) {
                                Logger.debug("ForceFlushActivity", "start ota");

                                // Posted to the main thread so that startOtaTransfer and the state-1 view
                                // changes run there. startOtaTransfer comes first, then the view switch,
                                // which also sets newRomVersion.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startOtaTransfer();
                                        changeOtaState(1);
                                    }
                                });
                            }
                        });
                    }
                } catch (FileNotFoundException e) {
                    // A missing or unreadable file shows the permission dialog instead of an error
                    // screen.
                    showPermissionDialog();
                    e.printStackTrace();
                }
            }
        } else {
            handleOtaError(13);
        }
    }

    /**
     * Reconnects to the MAC saved under BOND_MAC. If Bluetooth is off it only asks to enable it,
     * and without a saved MAC it only logs. A connect is attempted only when the connection is in
     * state 0. When it is refused at once, a retry is queued in 5 seconds through
     * reconnectRunnable, which calls this method again.
     */
    private void connectDevice() {
        if (!NetworkUtils.isBluetoothEnabled()) {
            requestBluetoothEnable();
            Logger.info("ForceFlushActivity", "isBluetoothEnable");
        } else {
            Logger.info("ForceFlushActivity", "connect devices");
            String bondMac = PreferenceUtil.getString("BOND_MAC", "");
            if (!TextUtils.isEmpty(bondMac)) {
                if (isInState(0)) {
                    connectionManager = ProtocolAPI.getInstance().getConnectionManager();
                    if (!connectionManager.connectDevice(bondMac)) {
                        uiHandler.postDelayed(reconnectRunnable, 5000L);
                    }
                }
            } else {
                Logger.info("ForceFlushActivity", "Bond mac is Null!");
            }
        }
    }

    /**
     * The first retry waits 6000 ms and later ones 3000 ms. For example, four disconnects give
     * waits of 6 s, 3 s, 3 s and 3 s, and at count 4 the next disconnect fails with error 9.
     */
    private void scheduleReconnect() {
        reconnectCount++;
        int delayTimeOut = reconnectCount == 1 ? 6000 : 3000;
        uiHandler.postDelayed(reconnectRunnable, delayTimeOut);
    }

    /**
     * Opens a new stream on the file and starts the transfer through ProtocolAPI. It also runs
     * again from sendOtaStateRunnable to restart a stalled transfer. When the connection is not in
     * state 3 it tries to reconnect instead, and an unreadable file only logs a stack trace.
     */
    private void startOtaTransfer() {
        if (isInState(3)) {
            if (otaFilePath != null) {
                try {
                    otaFileStream = new FileInputStream(new File(otaFilePath));
                    Logger.info("ForceFlushActivity", "otaFilePath : " + otaFileStream);

                    String newVersion = ByteUtil.parseVersion(otaFilePath);
                    Logger.debug("ForceFlushActivity", "startOTA get version number from file name: " + newVersion);
                    ProtocolAPI.getInstance().startOtaWithVersion(otaFileStream, newVersion);

                    Logger.info("ForceFlushActivity", "update" + otaFileStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            connectDevice();
        }
    }

    /**
     * Besides switching to the progress views and resetting the ring to 0%, this sets
     * newRomVersion from the file name, which checkDeviceUpdateVersion later compares against.
     */
    private void showUpdatingView() {
        hideAllViews();
        backPic.setVisibility(View.VISIBLE);
        progressCircle.setVisibility(View.VISIBLE);
        progressInfo.setVisibility(View.VISIBLE);
        if (otaFilePath != null) {
            String newVersion = ByteUtil.parseVersion(otaFilePath);
            this.newRomVersion = newVersion;
            if (newVersion != null)
                progressStateText.setText(getString(R.string.updating, newVersion));
            else
                progressStateText.setText(getString(R.string.updating));
        } else {
            progressStateText.setText(getString(R.string.updating));
        }

        progressPerText.setText("0%");
        progressCircle.setProgress(0);
    }

    private void showPermissionDialog() {
        new UpdateFailedDialog(this, getResources().getString(R.string.force_flush_permission),
                getResources().getString(R.string.force_flush_permission_tips), getResources().getString(R.string.ok), false);

    }

    /**
     * The confirm button dismisses the dialog and asks the device to cancel through cancelUpdateRequest;
     * the other button only dismisses it.
     */
    private void showInterruptUpdateDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTips(R.string.dialog_update_interrupt_message);
        dialog.setRightButton(getString(R.string.ok).toUpperCase(Locale.getDefault()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        ForceFlushActivity.this.cancelUpdateRequest();
                    }
                });
        dialog.setLeftButton(getString(R.string.cancel).toUpperCase(Locale.getDefault()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Confirming only closes the activity and sends no cancel request to the device.
     */
    private void showInterruptWipeDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTips(R.string.dialog_wipe_interrupt_message);
        dialog.setRightButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ForceFlushActivity.this.finish();
            }
        });
        dialog.setLeftButton(getString(R.string.cancel).toUpperCase(Locale.getDefault()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    public void onEvent(Event event) {
        DeviceVersion deviceVersion;
        int eventCode = event.getCode();
        switch (eventCode) {
            case 4098:
                // Event 4098 closes the activity whatever the update state.
                finish();
                Logger.info("ForceFlushActivity", "finish");
                return;
            case 0:
                Logger.debug("ForceFlushActivity", "connect state changed " + event.getData());
                // For event 0 the data is the new connection state. Value 0 is handled as a
                // disconnect and value 3 as the device coming back.
                switch (((Integer) event.getData()).intValue()) {
                    case 0:
                        // After success, a disconnect is expected and ignored.
                        if (otaState == 2) {
                            return;
                        }
                        if (otaState == 3) {
                            // In state 3 the device is expected to drop while it restarts. The
                            // two-minute restart timer gives way to a 150-second reconnect timer.
                            uiHandler.removeCallbacks(restartTimeoutRunnable);
                            uiHandler.removeCallbacks(reconnectTimeoutRunnable);
                            uiHandler.postDelayed(reconnectTimeoutRunnable, 150000L);
                            return;
                        } else if (!ProtocolAPI.getInstance().isOtaing()) {
                            handleOtaError(13);
                            Logger.debug("ForceFlushActivity", "ERROR_OTA_BLUETOOTH_DISCONNECT");
                            return;
                        } else if (!NetworkUtils.isBluetoothEnabled() || reconnectCount >= 4) {
                            Logger.debug("ForceFlushActivity", "onEvent OTA failed because BT disconnected.");
                            handleOtaError(9);
                            return;
                        } else {
                            scheduleReconnect();
                            return;
                        }
                    case 2:
                        return;
                    case 3:
                        // A successful connection clears the retry count. In state 3, the
                        // reconnect timer is dropped and the new firmware version is checked
                        // after a 500 ms delay.
                        reconnectCount = 0;
                        if (otaState == 3) {
                            uiHandler.removeCallbacks(reconnectTimeoutRunnable);
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkDeviceUpdateVersion();
                                }
                            }, 500L);
                        }
                        return;
                    default:
                        return;
                }
            case 7:
                // Before any version has been received, each event 7 resets a stale session that
                // is in connection state 3.
                if (!versionReceived) {
                    requestDeviceVersion();
                }
                deviceReady = true;
                if (ProtocolAPI.getInstance().isOtaing()) {
                    Logger.debug("ForceFlushActivity", "CCMPPassCode isOTAing() true");
                    uiHandler.removeCallbacks(sendOtaStateRunnable);
                    // If event 8207 does not arrive within 20 seconds, sendOtaStateRunnable ends
                    // and restarts the transfer. Removing the old timer first keeps only one
                    // pending.
                    uiHandler.postDelayed(sendOtaStateRunnable, 20000L);
                    ProtocolAPI.getInstance().setEventEnabled(true);
                    return;
                }
                Logger.debug("ForceFlushActivity", "CCMPPassCode isOTAing()  false");
                return;
            case 4105:
                // restart the reconnect attempts while waiting for the device after flashing
                if (otaState != 3) {
                    return;
                }
                // The 150-second timeout is dropped and counting starts again from 0, so the next
                // retry waits 6 seconds.
                uiHandler.removeCallbacks(reconnectTimeoutRunnable);
                reconnectCount = 0;
                scheduleReconnect();
                return;
            case 8196:
                // The data of event 8196 is an Integer error code, and any code handleOtaError
                // does not list is ignored.
                int errorCode = (Integer) event.getData();
                handleOtaError(errorCode);
                return;
            case 4096:
                deviceVersion = (DeviceVersion) event.getData();
                if (deviceVersion != null) {
                    versionReceived = true;
                    currentRomVersion = deviceVersion.getSoftVersion();
                    currentRomVersionText.setVisibility(View.VISIBLE);
                    currentRomVersionText.setText(getString(R.string.current_rom_version, currentRomVersion));
                    Logger.info("ForceFlushActivity", currentRomVersion);
                    return;
                } else if (versionPending && otaState == 0) {
                    handleOtaError(8);
                    return;
                } else {
                    return;
                }
            case 8207:
                Logger.debug("ForceFlushActivity", "CCMPPassCode then fileRequestFromEar");
                // This event cancels the 20-second restart armed by event 7, so a transfer that
                // gets this event is not restarted.
                uiHandler.removeCallbacks(sendOtaStateRunnable);
                ProtocolAPI.getInstance().setEventEnabled(false);
                return;
            case 8194:
                OTASize size = (OTASize) event.getData();
                // Integer percent of bytes written, capped at 100. For example, 512 of 2048 gives
                // 51200 / 2048 = 25.
                int percentage = size.getCurrentSize() * 100 / size.getTotalSize();
                if (percentage > 100) {
                    percentage = 100;
                }
                Logger.error("进度: " + percentage + "%");
                progressCircle.setProgress(percentage);
                progressPerText.setText(percentage + "%");
                return;
            case 8195:
                Logger.debug("ForceFlushActivity", "onEvent OTAFinishCode!!!");
                // Success is posted one second later and only while the restarted device is
                // awaited (state 3).
                if (otaState == 3) {
                    uiHandler.postDelayed(otaSuccessRunnable, 1000L);
                }
                Logger.error("misCount" + event.getData());
                return;
            case 8210:
                Logger.error("OTACheckSuccess misCount" + event.getData());
                // Moves to state 3, which starts the two-minute wait for the device to restart.
                changeOtaState(3);
                return;
            default:
                return;
        }
    }

    @Override
    protected boolean registersEventReceiver() {
        return true;
    }

    /**
     * The order matters: the file path must be read before the views are built, and the views must
     * exist before events arrive.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.force_flush);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // FULL_WAKE_LOCK keeps the screen on. It is acquired in onResume and released in
            // onPause.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        }
        Intent intent = getIntent();
        otaFilePath = intent.getStringExtra("force_Flush_Para");
        Logger.info("ForceFlushActivity", "set successfully!!! otaFilePath ===" + otaFilePath);
        initData();
        initViews();

        if (clientService == null) {
            Intent serviceIntent = new Intent(this, SppClientService.class);
            // The binding fills clientService asynchronously through serviceConnection; until then
            // clientService stays null.
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            clientService = ((SppClientService.LocalBinder) iBinder).getService();
            Logger.debug("ForceFlushActivity", "SppClientService bond");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            clientService = null;
        }
    };

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacks(otaSuccessRunnable);
        uiHandler.removeCallbacks(reconnectRunnable);
        uiHandler.removeCallbacks(sendOtaStateRunnable);
        uiHandler.removeCallbacks(restartTimeoutRunnable);
        uiHandler.removeCallbacks(reconnectTimeoutRunnable);

        // onCreate always binds, so the binding is released even when the service is not connected.
        unbindService(serviceConnection);
        clientService = null;
        Logger.debug("ForceFlushActivity", "onDestroy mOTAState: " + otaState);
        if (ProtocolAPI.getInstance().isOtaing()) {
            ProtocolAPI.getInstance().cancelOtaAndReset();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the file is sent, every key, including back, is consumed so the screen cannot be
        // left mid-transfer.
        if (otaState == 1) {
            Logger.info("ForceFlushActivity", "aaa");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without reference counting, the single release in onPause undoes any number of acquires
        // from repeated onResume calls.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // These codes go through handleOtaError, which shows the error screen for each of
                // them.
                case 6:
                case 109014:
                case 109015:
                case 109016:
                    handleOtaError(msg.what);
                    return;
                case 109002:
                    showNotUpdateDialog(getString(R.string.error_ota_device_battery_low, "20"));
                    return;
                case 109003:
                    Logger.debug("ForceFlushActivity", "Device rom error");
                    showNotUpdateDialog(getString(R.string.error_ota_device_rom));
                    return;
                case 109004:
                    showNotUpdateDialog(getString(R.string.error_ota_flash_erase));
                    return;
                case 109005:
                    showNotUpdateDialog(getString(R.string.error_ota_device_refuse));
                    return;
                case 109012:
                    showNotUpdateDialog(getString(R.string.error_ota_ear_device_not_intobox));
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Queued one second after event 8195 while in state 3; it switches to the success screen.
     */
    private Runnable otaSuccessRunnable = new Runnable() {
        @Override
        public void run() {
            changeOtaState(2);
        }
    };

    /**
     * Fires two minutes after state 3 begins unless a disconnect replaces it with the reconnect
     * timer.
     */
    private Runnable restartTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.error("ForceFlushActivity", "device restart out time");
            handleOtaError(12);
        }
    };

    /**
     * Runs 150 seconds after a disconnect in state 3, unless the device connects again first, and
     * asks for the device list through bondedDeviceListener to decide whether to keep retrying.
     */
    private Runnable reconnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.error("ForceFlushActivity", "device reback connect out time");
            SPPClientManager.getInstance().getDeviceList(bondedDeviceListener);
        }
    };

    /**
     * Only the first device in the list is compared, ignoring case, with the saved BOND_MAC. A
     * match schedules another reconnect, and anything else, including an empty list, reports error
     * 12.
     */
    DeviceListCallback bondedDeviceListener = new DeviceListCallback() {
        @Override
        public void onDevicesFound(ArrayList<BluetoothDevice> devices) {
            if (devices.size() > 0
                    && devices.get(0).getAddress().equalsIgnoreCase(PreferenceUtil.getString("BOND_MAC", ""))) {
                scheduleReconnect();
                return;
            }
            handleOtaError(12);
        }
    };

    /**
     * Armed by event 7 and cleared by event 8207. If the update is still running, it ends it and
     * calls startOtaTransfer to send the file again from a new stream.
     */
    private Runnable sendOtaStateRunnable = new Runnable() {
        public void run() {
            Logger.debug("ForceFlushActivity", " runnableSendAppOTAState is running!!!");
            if (ProtocolAPI.getInstance().isOtaing()) {
                ProtocolAPI.getInstance().endOta();
                startOtaTransfer();
            }
        }
    };

    /**
     * Queued by connectDevice after a refused connect and by scheduleReconnect. It logs the
     * current retry count and tries to connect again.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.info("ForceFlushActivity", "reconnectRunnable: " + reconnectCount);
            connectDevice();
        }
    };
}
