/*
 * Drives a firmware update screen: it asks a bound HOTAService for a newer cloud version,
 * downloads the firmware, then streams the saved file to a Bluetooth device through the
 * ProtocolAPI singleton and waits for the device to come back with the new version. Two fields,
 * mOTAState and mDownLoadState, record where the flow is; onEvent reads them to pick views, to
 * decide how a disconnect is handled and to choose error texts. HOTAService and SppClientService
 * are bound in onCreate and unbound in onDestroy, and mOtaService stays null until its binding
 * callback runs. Timeouts, retries and deferred checks are Runnables posted on mHandler or through
 * postDelayedTask, and each is removed before it is re-armed. Most end-of-flow dialogs broadcast
 * event 4098 on dismiss, which onEvent handles by resetting the OTA state and finishing.
 */
package com.huawei.perrier.ota.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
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
import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.network.HOTAService;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.base.util.ToastUtils;
import com.huawei.perrier.ota.base.util.UriPathResolver;
import com.huawei.perrier.ota.spp.callback.DeviceListCallback;
import com.huawei.perrier.ota.spp.callback.DeviceInfo;
import com.huawei.perrier.ota.spp.callback.ProtocolCallback;
import com.huawei.perrier.ota.spp.client.SppClientService;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.spp.connection.BaseConnectionManager;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.spp.entity.DeviceVersion;
import com.huawei.perrier.ota.spp.entity.OTASize;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;
import com.huawei.perrier.ota.ui.dialog.BluetoothTipDialog;
import com.huawei.perrier.ota.ui.dialog.MessageDialog;
import com.huawei.perrier.ota.ui.dialog.UpdateDialog;
import com.huawei.perrier.ota.ui.dialog.UpdateFailedDialog;
import com.huawei.perrier.ota.ui.utils.MyCircleView;
import com.huawei.perrier.ota.ui.utils.NetworkUtils;
import com.huawei.perrier.ota.ui.utils.Notifier;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

public class OTAActivity extends BaseActivity {
    /**
     * Delay in ms for the first reconnect attempt in scheduleReconnect, so the first try waits 6000
     * ms while every later try waits RECONNECT_DELAY (3000 ms).
     */
    private static final int FIRST_RECONNECT_DELAY = 6000;

    private static final int RECONNECT_DELAY = 3000;

    /**
     * One-second delay used for the deferred cloud version check, the cancel-download notification
     * and showing the new-version view when the screen is opened with a matching version extra.
     */
    private static final int CHANGE_STATE_DELAY = 1000;

    /**
     * Time allowed after entering OTA_WAITING_RECONNECT; when it runs out, mRestartTimeoutRunnable
     * reports error 12.
     */
    private static final int DEVICE_RESTART_TIME_OUT = 120000;

    /**
     * After a disconnect in OTA_WAITING_RECONNECT, mReconnectTimeoutRunnable runs this many
     * ms later and checks the bonded device list.
     */
    private static final int BLUETOOTH_RECONNECT_TIME_OUT = 150000;

    /**
     * Minimum phone battery percent startOtaUpdate accepts; the same figure is printed in the
     * phone, device and box low-battery messages and in the points text.
     */
    private static final int MIN_BATTERY_LEVEL = 20;

    /**
     * Pause after the device reconnects in OTA_WAITING_RECONNECT before checkDeviceUpdateVersion asks
     * it for its version.
     */
    private static final int CHECK_DEVICE_DELAY = 500;

    /**
     * Request codes matched in onActivityResult: CHOOSE_FILE_CODE for a picked firmware file,
     * REQUEST_ENABLE_BT for the Bluetooth enable prompt.
     */
    private static final int CHOOSE_FILE_CODE = 0;

    private static final int REQUEST_ENABLE_BT = 4097;

    /**
     * Values of mOTAState. changeOtaState changes views only for OTA_UPDATING, OTA_SUCCESS and
     * OTA_WAITING_RECONNECT; PRE_UPDATE and WAIT_TO_UPDATE only record the value.
     */
    private static final int PRE_UPDATE = 0;

    private static final int OTA_UPDATING = 1;

    private static final int OTA_SUCCESS = 2;

    private static final int OTA_WAITING_RECONNECT = 3;

    private static final int WAIT_TO_UPDATE = 4;

    /**
     * Values of mDownLoadState. DOWNLOAD_START lets download progress events through and makes
     * back navigation cancel the download; DOWNLOAD_FINISH_RECONNECT marks a finished download
     * waiting for the Bluetooth link.
     */
    private static final int DOWNLOAD_INITED = 0;

    private static final int DOWNLOAD_START = 1;

    private static final int DOWNLOAD_FINISH = 2;

    private static final int DOWNLOAD_CANCEL = 3;

    private static final int DOWNLOAD_STOP = 4;

    private static final int DOWNLOAD_FINISH_RECONNECT = 5;

    private static final int DOWNLOAD_READY_TO_UPDATE = 6;

    /**
     * Static switch read only in the 12289 event branch, where it adds a toast when the cloud
     * version arrives empty.
     */
    public static boolean debugMode = false;
    /**
     * Taken from the ProtocolAPI singleton each time connectDevice runs, so it is the live
     * connection; connectDevice uses it to read the state and to call its connectDevice with the
     * bonded MAC.
     */
    private BaseConnectionManager mConnectionManager;

    private ImageView mBackImage;

    private TextView mTitleView;

    private LinearLayout mRebackLayout;

    /**
     * ota状态
     */
    private int mOTAState = PRE_UPDATE;

    private TextView mOTATitleView;

    private TextView mOTATipsView;

    /**
     * 当前系统版本号
     */
    private TextView mCurrentRomVersionView;

    /**
     * 更新圆圈视图
     */
    private MyCircleView mUpdatingCircleView;

    /**
     * 进度百分比
     */
    private TextView mProgressPercentView;

    /**
     * 下载状态
     */
    private int mDownLoadState = DOWNLOAD_INITED;

    private ImageView mUpdatingImage;

    private ImageView mBackPicture;

    private ImageView mCheckImage;

    private ImageView mVersionImage;

    private ImageView mNewVersionIcon;

    private ImageView mSmallBoxImage;

    private TextView mSmallBoxTipsView;

    private LinearLayout mPointsLayout;

    private TextView mUpdateButton;

    private Button mCancelUpdateButton;

    private TextView mDownLoadButton;

    private Button mCancelDownloadButton;

    /**
     * 动画控件
     */
    private AnimationDrawable animationDrawable;

    private ImageView mAnimationImage;

    private TextView mPointsTextView;

    /**
     * 网络连接服务
     */
    private HOTAService mOtaService;

    /**
     * Set by mSppConnect and cleared in onDestroy; apart from that this class only checks it
     * against null.
     */
    private SppClientService mClientService;

    /**
     * Device software version read from DeviceInfo.getSoftVersion(); handleVersionFound
     * compares it with the cloud version to decide whether an update is offered.
     */
    private String mCurrentVersion;

    /**
     * Target cloud version: set from events 12289 and 12290 or from preferences in onCreate, shown
     * after success and compared by checkDeviceUpdateVersion with the version the device reports after
     * restarting.
     */
    private String mNewVersion;

    /**
     * Highest transfer percent shown so far in this transfer; the 8194 branch only ever raises it,
     * so a smaller report never moves the ring backwards. startOtaTransfer resets it to 0.
     */
    private int mPercent;

    /**
     * Uncapped transfer percent from the latest 8194 event; 100 means every byte was sent, and
     * error 1 at that point is treated as success. startOtaTransfer resets it to 0.
     */
    private int mLastPer;

    /**
     * Kept so onNetworkConnected can close the network prompt once event 20481 arrives.
     */
    private UpdateDialog mWifiDialog;

    /**
     * 已经收到设备版本
     */
    private boolean mReceiveDeviceVersion = false;

    /**
     * 已经收到新版本
     */
    private boolean mReceiveNewVersion = false;

    /**
     * True while the "checking update" view is shown; while set, the current version text is not
     * made visible. showReadyToUpdate clears it.
     */
    private boolean mCheckingUpdate = false;

    /**
     * Reopened from the saved firmware file by startOtaUpdate and startOtaTransfer before each
     * hand-off to ProtocolAPI; if opening throws, the stack trace is printed and the field keeps
     * its previous value.
     */
    private FileInputStream mFileInputStream = null;

    private PowerManager mPowerManager = null;

    /**
     * Full wake lock created in onCreate, acquired in onResume and released in onPause, so the
     * screen stays on only while the activity is in front.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * 文件下载进度
     */
    private int mProgress = 0;
    /**
     * Created on the UI thread during construction, so posted Runnables run on the main looper;
     * handleMessage adds nothing, and the handler serves only for post, postDelayed and
     * removeCallbacks.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * HOTA连接服务
     */
    private ServiceConnection mOtaServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to HOTAService.LocalBinder; every method that calls mOtaService
            // depends on this having run first.
            mOtaService = ((HOTAService.LocalBinder) service).getService();
            Logger.i("OTAActivity", "HOTAService bond");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mOtaService = null;
        }
    };

    /**
     * SppService连接服务
     */
    private ServiceConnection mSppConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same pattern as the HOTAService connection; onServiceDisconnected clears the field
            // so later null checks see the loss.
            mClientService = ((SppClientService.LocalBinder) service).getService();
            Logger.i("OTAActivity", "SppClientService bond");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mClientService = null;
        }
    };

    private int mReconnectCount = 0;

    /**
     * Posted 1000 ms after event 8195 while waiting for the restart; forces the ring to 100% (the
     * 8194 branch caps it at 99) and moves to OTA_SUCCESS. onDestroy removes it.
     */
    private Runnable mOtaSuccessRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.i("进度OTAFinishCode: " + 100 + "%");
            mUpdatingCircleView.setProgress(100);
            mProgressPercentView.setText(NetworkUtils.formatNumber(100)
                    + NetworkUtils.getPercentSign(OTAActivity.this));
            changeOtaState(OTA_SUCCESS);
        }
    };
    /**
     * Armed by changeOtaState(OTA_WAITING_RECONNECT); if the device has not reconnected after
     * DEVICE_RESTART_TIME_OUT it ends the flow with error 12. A disconnect in that state replaces
     * it with mReconnectTimeoutRunnable.
     */
    private Runnable mRestartTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.d("OTAActivity", "device restart out time");
            handleOtaError(12);
        }
    };

    /**
     * Runs BLUETOOTH_RECONNECT_TIME_OUT after a disconnect during OTA_WAITING_RECONNECT, unless
     * the device connects again first, and hands the bonded device list to mBondedDeviceListener.
     */
    private Runnable mReconnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.d("OTAActivity", "device reback connect out time");
            SPPClientManager.getInstance().getDeviceList(mBondedDeviceListener);
        }
    };

    /**
     * Looks only at the first device: if its address matches the stored BOND_MAC ignoring case,
     * another reconnect is scheduled; an empty list or a different first device ends with error
     * 12.
     */
    DeviceListCallback mBondedDeviceListener = new DeviceListCallback() {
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
     * Watchdog armed for 20 s by event 7 while an OTA runs; if the OTA is still marked running
     * when it fires, it ends the session and restarts the transfer from a fresh file stream. Event
     * 8207, the back controls and onDestroy remove it.
     */
    private Runnable mSendOtaStateRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.i("OTAActivity", "runnableSendAppOTAState is running!!!");
            if (ProtocolAPI.getInstance().isOtaing()) {
                ProtocolAPI.getInstance().endOta();
                startOtaTransfer();
            }
        }
    };

    /**
     * Shown when the device cannot be reconnected after a download; like the other result dialogs
     * below, its dismiss listener broadcasts event 4098, which onEvent turns into a reset and
     * finish.
     */
    private void showNotUpdateDialog() {
        new UpdateFailedDialog(OTAActivity.this,
                getResources().getString(R.string.not_update),
                getResources().getString(R.string.not_update_tips),
                getResources().getString(R.string.ok), false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LocalBroadcastHelper.sendEvent(new Event(4098, true));
                    }
                });
    }

    /**
     * Handles event 20481; dismissDialog accepts a null mWifiDialog, so this is harmless when the
     * prompt was never built.
     */
    private void onNetworkConnected() {
        Logger.w("OTAActivity", "networkIsConnected");
        dismissDialog(mWifiDialog);
    }

    /**
     * Used when a download fails for good: by event 12292 with data true, by continueDownload
     * without a network, and by the download-failed notification action.
     */
    private void showDownloadFailedDialog() {
        new UpdateDialog(OTAActivity.this,
                getResources().getString(R.string.download_failed_back_to_mainpage),
                getResources().getString(R.string.ok),
                AppConstants.TYPE_UPDATE_BUTTON_ENABLE)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LocalBroadcastHelper.sendEvent(new Event(4098, true));
                    }
                });
    }

    /**
     * Used only for the update-failed notification action in onNewIntent, after the view has been
     * reset to the stored progress.
     */
    private void showUpdateFailedDialog() {
        Logger.w("OTAActivity", "updateFailedShow 升级失败");
        new UpdateDialog(OTAActivity.this,
                getResources().getString(R.string.update_failed),
                getResources().getString(R.string.ok),
                AppConstants.TYPE_UPDATE_BUTTON_ENABLE)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LocalBroadcastHelper.sendEvent(new Event(4098, true));
                    }
                });
    }

    /**
     * Used when the version check cannot start: the device is not in connection state 3 in
     * fetchDeviceVersion, or Bluetooth is off or the state is 0 in event 12291.
     */
    private void showCheckVersionFailedDialog() {
        new UpdateFailedDialog(OTAActivity.this,
                getResources().getString(R.string.check_NewVersion_Failed),
                getResources().getString(R.string.check_new_version_failed0),
                getResources().getString(R.string.ok), false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LocalBroadcastHelper.sendEvent(new Event(4098, true));
                    }
                });
    }

    /**
     * Shown when the device answers the version request with an error result.
     */
    private void showDeviceVersionErrorDialog() {
        new UpdateFailedDialog(this,
                getResources().getString(R.string.check_NewVersion_Failed),
                getResources().getString(R.string.error_ota_get_device_version),
                getResources().getString(R.string.ok), false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LocalBroadcastHelper.sendEvent(
                                new Event(4098, true));
                    }
                });
    }

    /**
     * Shown when the cloud check fails or reports no new version and either the network type is 0
     * or the device version is known or empty.
     */
    private void showWifiStateErrorDialog() {
        new UpdateFailedDialog(this,
                getResources().getString(R.string.check_NewVersion_Failed),
                getResources().getString(R.string.wifi_state),
                getResources().getString(R.string.ok),
                false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LocalBroadcastHelper.sendEvent(
                                new Event(4098, true));
                    }
                });
    }

    /**
     * Shown for a failed cloud check when Bluetooth is up, the network type is non-zero and the
     * soft version is empty, so the text is built with an empty version.
     */
    private void showCurrentVersionSuccessDialog() {
        new UpdateDialog(OTAActivity.this,
                getResources().getString(R.string.current_version_success,
                        DeviceInfo.getSoftVersion()),
                getResources().getString(R.string.ok),
                AppConstants.TYPE_UPDATE_BUTTON_ENABLE)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LocalBroadcastHelper.sendEvent(new Event(4098, true));
                    }
                });
    }

    /**
     * Replaces the checking picture with the box picture, animation and tips; only
     * showUpdateSuccess calls it, after hideAllViews.
     */
    private void showSmallBoxLayout() {
        mCheckImage.setVisibility(View.GONE);
        mSmallBoxImage.setVisibility(View.VISIBLE);
        mAnimationImage.setVisibility(View.VISIBLE);
        mSmallBoxTipsView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示取消升级弹框
     */
    private void showInterruptUpdateDialog() {
        // OK asks the device to cancel through cancelUpdateRequest, which finishes the activity
        // only after the device reports success; Cancel just closes the dialog and the update goes
        // on.
        final MessageDialog dialog = new MessageDialog(OTAActivity.this);
        dialog.setTips(R.string.dialog_update_interrupt_message);
        dialog.setRightButton(getString(R.string.ok).toUpperCase(Locale.getDefault()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        cancelUpdateRequest();
                    }
                });
        dialog.setLeftButton(getString(R.string.cancel).toUpperCase(Locale.getDefault()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * 取消擦除
     */
    private void showInterruptWipeDialog() {
        // Offered during OTA_WAITING_RECONNECT; OK only finishes the activity and sends nothing to
        // the device.
        final MessageDialog dialog = new MessageDialog(OTAActivity.this);
        dialog.setTips(R.string.dialog_wipe_interrupt_message);
        dialog.setRightButton(getString(R.string.ok).toUpperCase(Locale.getDefault()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
        dialog.setLeftButton(getString(R.string.cancel).toUpperCase(Locale.getDefault()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Null-safe dismiss: a null dialog is logged and ignored, and a dialog not showing is left
     * alone.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog == null) {
            Logger.w("OTAActivity", "dialog is null!!!");
            return;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
            Logger.w("OTAActivity", "dialog is dismiss !");
        }
    }

    /**
     * Offers nothing new only when a non-empty device version equals the cloud version; an empty
     * or null current version never counts as a match. Example: current "1.0.2" and new "1.0.2"
     * shows the current-version view, while current "1.0.1" shows the update screen if ready is
     * true, otherwise the download offer.
     */
    private void handleVersionFound(String newVersion, boolean ready) {
        String desc;
        if (!newVersion.equals(mCurrentVersion)) {
            Logger.w("OTAActivity", mCurrentVersion + "   " + newVersion);
        }

        if (!TextUtils.isEmpty(mCurrentVersion) && newVersion.equals(mCurrentVersion)) {
            showCurrentVersion(newVersion);
            return;
        }
        if (ready) {
            showReadyToUpdate(newVersion);
            desc = "downLoadOKAndReadyToUpdate";
        } else {
            showFindNewVersion(newVersion);
            desc = "findCloudVersionAndGetDeviceVersion";
        }
        Logger.w("OTAActivity", desc);
    }

    /**
     * Compares the given value with ConnectionManager.getState(); this class checks for 0 before
     * connecting and for 3 before talking to the device.
     */
    private boolean isInState(final int state) {
        return state == ConnectionManager.getState();
    }

    /**
     * The new state is stored before any view work, so code run from the views already sees it.
     * Entering OTA_UPDATING dims and disables the back controls until success or resetAndShowError
     * restores them.
     */
    private void changeOtaState(int state) {
        Logger.i("OTAActivity", "OTA state change: " + this.mOTAState + " -> " + state);
        this.mOTAState = state;
        switch (state) {
            case OTA_UPDATING: {
                Logger.i("OTAActivity", "OTA_UPDATING");
                Notifier.initNotification(2);
                showUpdatingView();
                mRebackLayout.setEnabled(false);
                mTitleView.setAlpha(0.3F);
                mBackImage.setAlpha(0.3F);
                mCancelUpdateButton.setVisibility(View.VISIBLE);
                mCancelUpdateButton.setText(getString(R.string.update_cancel).toUpperCase(
                        Locale.getDefault()));
            }
            break;
            case OTA_SUCCESS: {
                Logger.i("OTAActivity", "OTA_SUCCESS " + mNewVersion);
                mRebackLayout.setEnabled(true);
                mTitleView.setAlpha(1.0F);
                mBackImage.setAlpha(1.0F);
                PreferenceUtil.put("HAS_NEW_VERSION", false);
                showUpdateSuccess(mNewVersion);
            }
            break;
            case OTA_WAITING_RECONNECT: {
                // Removing first keeps only one restart timeout pending if this state is entered
                // again.
                mHandler.removeCallbacks(mRestartTimeoutRunnable);
                mHandler.postDelayed(mRestartTimeoutRunnable, DEVICE_RESTART_TIME_OUT);
                mOTATitleView.setText(R.string.update_wait_device);
            }
            break;
            default:
                break;
        }
    }

    /**
     * 更新界面
     */
    private void changeDownloadState(int state) {
        // Stores the state first; only DOWNLOAD_START and DOWNLOAD_CANCEL change views or
        // notifications, and the other states just mark progress for onEvent and the back
        // handlers.
        this.mDownLoadState = state;

        switch (state) {
            case DOWNLOAD_START: {
                showDownloadingView();
                Notifier.initNotification(1);
            }
            break;
            case DOWNLOAD_CANCEL: {
                Logger.i("OTAActivity", "DOWNLOAD_CANCEL");
                // The cancel notification is posted after CHANGE_STATE_DELAY rather than at once.
                postDelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        Notifier.initNotification(0);
                    }
                }, CHANGE_STATE_DELAY);
            }
            break;
            default:
                break;
        }
    }

    /**
     * 升级完成
     */
    private void showUpdateSuccess(String newVersion) {
        // Rebuilds the screen from hideAllViews, then shows the box layout and the title and tips
        // with the new version.
        hideAllViews();
        showSmallBoxLayout();
        mOTATitleView.setVisibility(View.VISIBLE);
        mOTATipsView.setVisibility(View.VISIBLE);
        mOTATitleView.setText(getString(R.string.update_done));
        mOTATipsView.setText(getString(R.string.current_version_success, newVersion));
    }

    /**
     * 升级错误
     */
    private void handleOtaError(int errorCode) {
        // Maps an error code to a message and sends it through resetAndShowError, which returns
        // the state to PRE_UPDATE and shows the error dialog. Codes without a case, such as 4, do
        // nothing; code 1 can turn into success instead.
        String msg;
        Logger.i("OTAActivity", "ota error " + errorCode);
        switch (errorCode) {
            case 1:
                // A timeout after all data was sent counts as success: with mLastPer 100 the ring
                // is set to 100% and the state becomes OTA_SUCCESS without any dialog.
                if (mLastPer == 100) {
                    mUpdatingCircleView.setProgress(100);
                    mProgressPercentView.setText(NetworkUtils.formatNumber(100)
                            + NetworkUtils.getPercentSign(OTAActivity.this));
                    changeOtaState(OTA_SUCCESS);
                    return;
                } else {
                    msg = getString(R.string.error_ota_request_timeout);
                    this.resetAndShowError(msg);
                }
                break;
            case 2:
                msg = getString(R.string.error_ota_put_in_box_timeout);
                this.resetAndShowError(msg);
                break;
            case 3:
                Logger.w("OTAActivity", "ERROR_OTA_FILE_CHECK_ERROR");
                msg = getString(R.string.error_ota_file_check_error);
                this.resetAndShowError(msg);
                break;
            case 5:
            case 109001:
            case 109003:
            case 109004:
            case 109006:
            case 109007:
            case 109008:
            case 109009:
            case 109015:
            case 109016:
                // 设备拒绝升级
                msg = getString(R.string.device_forbidon_to_ota);
                this.resetAndShowError(msg);
                break;
            case 6:
                msg = getString(R.string.error_ota_file_non_existent);
                this.resetAndShowError(msg);
                break;
            case 7:
                msg = getString(R.string.error_reach_max_resend);
                this.resetAndShowError(msg);
                break;
            case 8:
                msg = getString(R.string.error_get_device_version);
                this.resetAndShowError(msg);
                break;
            case 9:
                // For a broken link, the notification shows the failed update and the dialog is
                // queued before the protocol session is ended.
                Logger.i("OTAActivity", "ERROR_OTA_BLUETOOTH_BREAK");
                msg = getString(R.string.error_ota_bluetooth_break);
                Notifier.changeUpdateContent(false);
                this.resetAndShowError(msg);
                ProtocolAPI.getInstance().endOta();
                break;
            case 10:
                msg = getString(R.string.error_ota_file_request);
                this.resetAndShowError(msg);
                break;
            case 11:
                msg = getString(R.string.error_ota_phone_battery_low, NetworkUtils.formatNumber(MIN_BATTERY_LEVEL)
                        + NetworkUtils.getPercentSign(OTAActivity.this));
                this.resetAndShowError(msg);
                break;
            case 12:
                // 超时错误提示
                msg = getString(R.string.error_ota_get_result);
                this.resetAndShowError(msg);
                break;
            case 13:
                msg = getString(R.string.check_new_version_failed0);
                this.resetAndShowError(msg);
                break;
            case 109002:
                // 请先充电
                msg = getString(R.string.error_ota_device_battery_low, NetworkUtils.formatNumber(MIN_BATTERY_LEVEL)
                        + NetworkUtils.getPercentSign(OTAActivity.this));
                this.resetAndShowError(msg);
                break;
            case 109005:
                Logger.w("OTAActivity", "ERROR_OTA_DEVICE_REFUSE");
                msg = getString(R.string.device_forbidon_to_ota);
                this.resetAndShowError(msg);
                break;
            case 109010:
            case 109011:
            case 109100:
                msg = getString(R.string.file_verify_failed);
                this.resetAndShowError(msg);
                break;
            case 109012:
                // The same code gets a transfer message while OTA_UPDATING and a different device
                // message in any other state.
                msg = getString(mOTAState == OTA_UPDATING ? R.string.update_package_trans_error
                        : R.string.error_ota_ear_device_not_intobox);
                this.resetAndShowError(msg);
                break;
            case 109013:
                msg = getString(R.string.error_ota_box_is_open);
                this.resetAndShowError(msg);
                break;
            case 109014:
                // 请先充电
                msg = getString(R.string.error_ota_box_battery_low, NetworkUtils.formatNumber(MIN_BATTERY_LEVEL)
                        + NetworkUtils.getPercentSign(OTAActivity.this));
                this.resetAndShowError(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the UI thread because callers include protocol callbacks, such as the enterOtaMode
     * error result, that this class does not move there itself. It undoes the dimmed back controls
     * that OTA_UPDATING set up.
     */
    private void resetAndShowError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeOtaState(PRE_UPDATE);
                mRebackLayout.setEnabled(true);
                mTitleView.setAlpha(1.0F);
                mBackImage.setAlpha(1.0F);
                showOtaErrorDialog(msg);
            }
        });
    }

    /**
     * Sets the ring and label directly without rebuilding the downloading view.
     */
    private void showDownloadProgress(int progress) {
        mUpdatingCircleView.setProgress(progress);
        mProgressPercentView.setText(NetworkUtils.formatNumber(progress)
                + NetworkUtils.getPercentSign(this));
        Logger.w("OTAActivity", "HotaDownloadProgress" + progress);
    }

    private void showOtaErrorDialog(String msg) {
        Logger.d("OTAActivity", "showOtaErrorDialog: " + msg);
        // Skips the dialog when the activity is destroyed or finishing, since a dialog cannot be
        // attached to a window that is going away.
        if (this.isDestroyed() || this.isFinishing()) {
            Logger.i("OTAActivity", "forbidToUpdateLowbatteryDialog OTAActivity not exist");
        } else {

            new UpdateFailedDialog(OTAActivity.this,
                    getResources().getString(R.string.not_update),
                    msg,
                    getResources().getString(R.string.ok), false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            LocalBroadcastHelper.sendEvent(new Event(4098, true));
                        }
                    });
        }
    }

    /**
     * 正在更新
     *
     * @param percent 百分比
     */
    private void showUpdatingProgress(int percent) {
        // Rebuilds the updating view first, which resets the ring to 0, and only then applies the
        // given percent; swapping the order would leave 0 on screen.
        showUpdatingView();
        mUpdatingCircleView.setProgress(percent);
        mProgressPercentView.setText(NetworkUtils.formatNumber(percent) + NetworkUtils.getPercentSign(this));
        Logger.w("OTAActivity", "HotaDownloadProgress" + percent);
    }

    /**
     * 准备好了升级
     *
     * @param newVersion 新版本号
     */
    private void onUpdateReady(String newVersion) {
        // Marks the new version as received, then treats it as downloaded and ready to install.
        mReceiveNewVersion = true;
        handleVersionFound(newVersion, true);
    }


    /**
     * 初始化数据
     */
    private void initData() {
        // With a cached device name and soft version the stored version is used and the cloud check
        // starts after a delay; if either is null or empty the device is asked for its version
        // first, and that callback starts the check.
        if (DeviceInfo.getDeviceName() == null || DeviceInfo.getDeviceName().equals("")
                || DeviceInfo.getSoftVersion() == null || DeviceInfo.getSoftVersion().equals("")) {
            fetchDeviceVersion();
        } else {
            loadSoftwareVersion();
            requestCheckVersionDelayed();
            showCheckingUpdate();
        }
        Logger.i("OTAActivity", "initDate");
    }

    /**
     * The size line is set only when the service has size text; otherwise the tips view is shown
     * with whatever text it already held. mOtaService must be bound before this runs.
     */
    private void showFindNewVersion(String newVersion) {
        hideAllViews();
        mNewVersionIcon.setVisibility(View.VISIBLE);
        mOTATitleView.setVisibility(View.VISIBLE);
        mOTATitleView.setText(getString(R.string.find_new_version, newVersion));
        mOTATipsView.setVisibility(View.VISIBLE);
        if (mOtaService.getFirmwareSizeText() != null) {
            mOTATipsView.setText(getString(R.string.fire_size, mOtaService.getFirmwareSizeText()));
        }

        mDownLoadButton.setVisibility(View.VISIBLE);
        mDownLoadButton.setEnabled(true);
        mDownLoadButton.setText(getString(R.string.download_version).toUpperCase(Locale.getDefault()));
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Binds every view used by the show* methods and wires the buttons; it must run before any
        // method that changes views.
        mRebackLayout = findViewById(R.id.reback_layout);
        mBackImage = findViewById(R.id.reback);
        mTitleView = findViewById(R.id.title);
        // 左上角的返回键
        mRebackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the pending retransfer watchdog and cancels a running download before
                // leaving, so neither outlives the screen.
                mHandler.removeCallbacks(mSendOtaStateRunnable);
                if (mDownLoadState == DOWNLOAD_START) {
                    mOtaService.cancelDownload();
                    changeDownloadState(DOWNLOAD_CANCEL);
                }
                finish();
            }
        });

        mOTATitleView = findViewById(R.id.ota_title);
        mOTATipsView = findViewById(R.id.ota_tips);
        mCurrentRomVersionView = findViewById(R.id.tv_current_rom_version);
        mUpdatingCircleView = findViewById(R.id.pb_ota);
        mProgressPercentView = findViewById(R.id.tv_progress_per);
        mUpdatingImage = findViewById(R.id.updating_pic);
        mCheckImage = findViewById(R.id.imageView0);
        mVersionImage = findViewById(R.id.imageView1);
        mNewVersionIcon = findViewById(R.id.imageView2);
        mSmallBoxImage = findViewById(R.id.small_box_iv);
        mSmallBoxTipsView = findViewById(R.id.update_down_tips);
        mBackPicture = findViewById(R.id.backPic);
        mPointsLayout = findViewById(R.id.ota_points_layout);

        mUpdateButton = findViewById(R.id.btn_update);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOtaUpdate();
            }
        });
        mCancelUpdateButton = findViewById(R.id.btn_cancel_update);
        mCancelUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelUpdateClicked();
            }
        });

        mDownLoadButton = findViewById(R.id.btn_download);
        mCancelDownloadButton = findViewById(R.id.btn_cancel_download);
        mAnimationImage = findViewById(R.id.animation_iv);

        mCancelDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is set before the service cancel, and the new-version view is rebuilt
                // from the version saved in preferences.
                changeDownloadState(DOWNLOAD_CANCEL);
                mOtaService.cancelDownload();
                showFindNewVersion(PreferenceUtil.getNewVersion());
            }
        });
        // 点击下载
        mDownLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block double taps; the network prompt's dismiss, event 9 with false,
                // and onResume enable it again.
                mDownLoadButton.setEnabled(false);
                startDownload();
            }
        });
        mPointsTextView = findViewById(R.id.tv_ota_points1);
        // The points text is formatted with the values 1, 20% twice and 2, using the same percent
        // formatting as elsewhere.
        mPointsTextView.setText(getString(R.string.ota_points, 1, NetworkUtils.formatNumber(
                MIN_BATTERY_LEVEL) + NetworkUtils.getPercentSign(OTAActivity.this),
                NetworkUtils.formatNumber(MIN_BATTERY_LEVEL) + NetworkUtils.getPercentSign(OTAActivity.this),
                2));
    }


    /**
     * 准备好了升级
     */
    private void showReadyToUpdate(String newVersion) {
        // Leaving the checking view clears mCheckingUpdate so later version text is shown
        // again.
        mCheckingUpdate = false;
        hideAllViews();
        mOTATitleView.setVisibility(View.VISIBLE);
        mVersionImage.setVisibility(View.VISIBLE);
        mCurrentRomVersionView.setVisibility(View.VISIBLE);
        mPointsLayout.setVisibility(View.VISIBLE);
        mUpdateButton.setVisibility(View.VISIBLE);
        mUpdateButton.setText(getString(R.string.update).toUpperCase(Locale.getDefault()));
        mOTATitleView.setText(getString(R.string.find_new_version, newVersion));
        if (mCurrentVersion != null) {
            mCurrentRomVersionView.setText(getString(R.string.currtent_version,
                    mCurrentVersion));
        }
    }

    /**
     * 取消按钮的监听事件
     */
    private void onCancelUpdateClicked() {
        // Only OTA_UPDATING and OTA_WAITING_RECONNECT react; in any other state the tap does
        // nothing.
        if (mOTAState == OTA_UPDATING) {
            showInterruptUpdateDialog();
        } else if (mOTAState == OTA_WAITING_RECONNECT) {
            showInterruptWipeDialog();
        }
    }

    private void showCurrentVersion(String currentVersion) {
        hideAllViews();
        mOTATitleView.setVisibility(View.VISIBLE);
        mVersionImage.setVisibility(View.VISIBLE);
        mOTATitleView.setText(getString(R.string.current_version_success, currentVersion));
    }

    /**
     * 取消升级
     */
    private void cancelUpdateRequest() {
        // Finishes the activity only on a success result; on an error the failure is logged and
        // the screen stays in its current state.
        ProtocolAPI.getInstance().cancelOta(new ProtocolCallback() {
            @Override
            public void onSuccess(Object object) {
                finish();
            }

            @Override
            public void onFailed(int errorCode) {
                Logger.d("OTAActivity", "cancel update fail");
            }
        });
    }

    /**
     * 隐藏所有视图
     */
    private void hideAllViews() {
        // Every show* method calls this first and then turns on only its own views, so any new
        // view must be added here or it will stay visible across screens.
        mBackPicture.setVisibility(View.GONE);
        mCheckImage.setVisibility(View.GONE);
        mVersionImage.setVisibility(View.GONE);
        mNewVersionIcon.setVisibility(View.GONE);
        mSmallBoxImage.setVisibility(View.GONE);
        mSmallBoxTipsView.setVisibility(View.GONE);
        mUpdatingImage.setVisibility(View.GONE);
        mUpdateButton.setVisibility(View.GONE);
        mCancelUpdateButton.setVisibility(View.GONE);
        mDownLoadButton.setVisibility(View.GONE);
        mCancelDownloadButton.setVisibility(View.GONE);
        mCurrentRomVersionView.setVisibility(View.GONE);
        mProgressPercentView.setVisibility(View.GONE);
        mUpdatingCircleView.setVisibility(View.GONE);
        mOTATitleView.setVisibility(View.GONE);
        mOTATipsView.setVisibility(View.GONE);
        mPointsLayout.setVisibility(View.GONE);
        mAnimationImage.setVisibility(View.GONE);
    }

    private void requestCheckVersionDelayed() {
        // 需要延迟检查版本
        postDelayedTask(new Runnable() {
            @Override
            public void run() {
                mOtaService.checkNewVersion(false);
            }
        }, CHANGE_STATE_DELAY);
    }

    /**
     * 显示检查视图
     */
    private void showCheckingUpdate() {
        // Sets mCheckingUpdate while the checking view is up, which hides the current version
        // text in loadSoftwareVersion and fetchDeviceVersion.
        mCheckingUpdate = true;
        hideAllViews();
        mOTATitleView.setVisibility(View.VISIBLE);
        mCheckImage.setVisibility(View.VISIBLE);
        mOTATitleView.setText(getString(R.string.checking_update));
    }

    /**
     * 显示正在下载
     */
    private void showDownloadingView() {
        // Resets the ring and label to 0% and titles the view with the version stored in
        // preferences.
        hideAllViews();
        mOTATitleView.setVisibility(View.VISIBLE);
        mBackPicture.setVisibility(View.VISIBLE);
        mCancelDownloadButton.setVisibility(View.VISIBLE);
        mCancelDownloadButton.setText(getString(R.string.cancel_download)
                .toUpperCase(Locale.getDefault()));
        mUpdatingCircleView.setVisibility(View.VISIBLE);
        mProgressPercentView.setVisibility(View.VISIBLE);
        mOTATitleView.setText(getString(R.string.downloading, PreferenceUtil.getNewVersion()));
        mProgressPercentView.setText(NetworkUtils.formatNumber(0) + NetworkUtils.getPercentSign(this));
        mUpdatingCircleView.setProgress(0);
    }

    /**
     * With Bluetooth off it defers to requestBluetoothEnable; with an empty BOND_MAC it only logs.
     * A connect attempt is made only in state 0, and if connectDevice returns false a toast is
     * shown and a delayed reconnect is scheduled while fewer than 5 have been made.
     */
    private void connectDevice() {
        String errorMessage = null;
        if (!NetworkUtils.isBluetoothEnabled()) {
            requestBluetoothEnable();
            errorMessage = "isBluetoothEnable";
        } else {
            Logger.w("OTAActivity", "connect devices");
            String mac = PreferenceUtil.getString("BOND_MAC", "");
            if (!TextUtils.isEmpty(mac)) {
                mConnectionManager = ProtocolAPI.getInstance().getConnectionManager();
                Logger.w("OTAActivity", "connect: " + mConnectionManager.getState());
                if (isInState(0)) {
                    if (!mConnectionManager.connectDevice(mac)) {
                        ToastUtils.showShort("wait servicez restart...");
                        if (mReconnectCount < 5) {
                            scheduleReconnect();
                        }
                    }
                }
                return;
            } else {
                errorMessage = "Bond mac is Null!";
            }
        }
        Logger.w("OTAActivity", errorMessage);
    }

    /**
     * 重连蓝牙服务
     */
    private void scheduleReconnect() {
        // The count is kept between calls; callers stop scheduling once it reaches 5, and
        // connection state 3 or event 4105 reset it. Example: the first call waits 6000 ms, the
        // second and later ones wait 3000 ms each.
        mReconnectCount++;
        int connectDelay = 0;

        if (mReconnectCount == 1) {
            connectDelay = FIRST_RECONNECT_DELAY;
        } else {
            connectDelay = RECONNECT_DELAY;
        }
        postDelayedTask(new Runnable() {
            @Override
            public void run() {
                connectDevice();
                Logger.i("OTAActivity", "reConnect   " + mReconnectCount);
            }
        }, connectDelay);
    }

    /**
     * 加载软件版本
     */
    private void loadSoftwareVersion() {
        // Reads the cached soft version as the current version; mReceiveDeviceVersion is set even
        // when the text stays hidden.
        mReceiveDeviceVersion = true;
        mCurrentVersion = DeviceInfo.getSoftVersion();
        if (!mCheckingUpdate) {
            mCurrentRomVersionView.setVisibility(View.VISIBLE);
            mCurrentRomVersionView.setText(mCurrentVersion);
        }
    }

    /**
     * Only in connection state 3 is the device asked; the result is saved to the protocol layer,
     * then the UI thread shows the version (unless checking), starts the delayed cloud check and
     * shows the checking view. Any other state gets the check-failed dialog.
     */
    private void fetchDeviceVersion() {
        if (isInState(3)) {
            Logger.i("OTAActivity", "checkDeviceVersion");
            ProtocolAPI.getInstance().getDeviceVersion(new ProtocolCallback() {
                @Override
                public void onSuccess(Object data) {
                    DeviceVersion deviceVersion = (DeviceVersion) data;
                    ProtocolAPI.getInstance().saveDeviceVersion(deviceVersion);
                    mReceiveDeviceVersion = true;
                    mCurrentVersion = DeviceInfo.getSoftVersion();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!mCheckingUpdate) {
                                mCurrentRomVersionView.setVisibility(View.VISIBLE);
                                mCurrentRomVersionView.setText(mCurrentVersion);
                            }
                            requestCheckVersionDelayed();
                            showCheckingUpdate();
                        }
                    });
                }

                @Override
                public void onFailed(int errorCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDeviceVersionErrorDialog();
                        }
                    });
                }
            });
        } else {
            showCheckVersionFailedDialog();
        }
    }

    /**
     * After a restart the device's software version is compared with mNewVersion: a match
     * broadcasts event 8195, a mismatch event 8196 with 109009, and a failed request event 8196
     * with 12. The reported version is saved after the broadcast.
     */
    private void checkDeviceUpdateVersion() {
        Logger.i("OTAActivity", "checkDeviceVersion");
        ProtocolAPI.getInstance().getDeviceVersion(new ProtocolCallback() {
            @Override
            public void onSuccess(Object data) {
                Event event;
                DeviceVersion deviceVersion = (DeviceVersion) data;
                if (deviceVersion.getSoftVersion().equals(mNewVersion)) {
                    event = new Event(8195);
                } else {
                    Logger.d("OTAActivity", "checkDeviceUpdateVersion error version new version is " + mNewVersion);
                    event = new Event(8196, 109009);
                }
                LocalBroadcastHelper.sendEvent(event);
                ProtocolAPI.getInstance().saveDeviceVersion(deviceVersion);
            }

            @Override
            public void onFailed(int errorCode) {
                Logger.d("OTAActivity", "checkDeviceUpdateVersion error " + errorCode);
                LocalBroadcastHelper.sendEvent(new Event(8196, 12));
            }
        });
    }

    /**
     * registerReceiver with a null receiver returns the last sticky battery intent without
     * registering anything. Example: level 45 and scale 100 give 45; level 9 and scale 10 give 90.
     */
    private int getBatteryLevel() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent battery = registerReceiver(null, iFilter);
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        int currentBatteryLevel = level * 100 / scale;
        Logger.i("OTAActivity", "getCurrentBatteryLevel " + currentBatteryLevel);
        return currentBatteryLevel;
    }

    private void startOtaUpdate() {
        // The phone battery check comes first, so a low battery stops the update before the device
        // or file is touched.
        if (getBatteryLevel() < MIN_BATTERY_LEVEL) {
            handleOtaError(11);
            return;
        }

        if (isInState(3)) {
            try {
                mFileInputStream = getApplication().openFileInput(mOtaService.getSavedFirmwareName());
                Logger.w("OTAActivity", mFileInputStream.toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // On success the transfer starts and the state becomes OTA_UPDATING on the UI thread;
            // an error result goes straight to handleOtaError without a thread switch, which is
            // why resetAndShowError posts to the UI thread.
            ProtocolAPI.getInstance().enterOtaMode(mFileInputStream, new ProtocolCallback() {
                @Override
                public void onSuccess(Object data) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startOtaTransfer();
                            changeOtaState(OTA_UPDATING);

                        }
                    });
                }

                @Override
                public void onFailed(int errorCode) {
                    handleOtaError(errorCode);
                }
            });
        } else {
            Logger.w("OTAActivity", "ERROR_OTA_BLUETOOTH_DISCONNECT");
            handleOtaError(13);
        }
    }

    /**
     * Opens a fresh stream to the saved firmware and resets mPercent and mLastPer so an earlier
     * transfer's progress is not shown and an earlier 100 is not mistaken for completion. Outside
     * state 3 it only tries to reconnect instead of sending.
     */
    private void startOtaTransfer() {
        if (isInState(3)) {
            try {
                mFileInputStream = getApplication().openFileInput(mOtaService.getSavedFirmwareName());
                Logger.w("OTAActivity", mFileInputStream.toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            mPercent = 0;
            mLastPer = 0;
            ProtocolAPI.getInstance().startOta(mFileInputStream);
        } else {
            Logger.w("OTAActivity", "startOTA");
            connectDevice();
        }
    }

    /**
     * 显示正在升级视图
     */
    private void showUpdatingView() {
        // Resets the ring to 0% and titles the view with the version stored in preferences;
        // showUpdatingProgress relies on this reset.
        hideAllViews();
        mOTATitleView.setVisibility(View.VISIBLE);
        mOTATipsView.setVisibility(View.VISIBLE);
        mUpdatingImage.setVisibility(View.VISIBLE);
        mUpdatingCircleView.setVisibility(View.VISIBLE);
        mProgressPercentView.setVisibility(View.VISIBLE);
        mOTATitleView.setText(getString(R.string.updating, PreferenceUtil.getNewVersion()));
        mOTATipsView.setText(getString(R.string.update_screen));
        mProgressPercentView.setText(NetworkUtils.formatNumber(0) + NetworkUtils.getPercentSign(this));
        mUpdatingCircleView.setProgress(0);
    }

    private void showNoWifiDialog() {
        // Built for the network type 1 branch, which startDownload and continueDownload log as a
        // mobile connection; this class shows no other handling of the dialog's buttons.
        new BluetoothTipDialog(OTAActivity.this,
                getResources().getString(R.string.notwifi_warning),
                getResources().getString(R.string.cancel).toUpperCase(Locale
                        .getDefault()),
                getResources().getString(R.string.download_version).toUpperCase(Locale
                        .getDefault()),
                AppConstants.TYPE_DOWNLOAD);
    }

    /**
     * 显示wifi状态对话框
     */
    private void showWifiStateDialog() {
        // Kept in mWifiDialog so event 20481 can dismiss it; its dismiss listener re-enables the
        // download button the user disabled by tapping.
        mWifiDialog = new UpdateDialog(OTAActivity.this,
                getResources().getString(R.string.wifi_state),
                getResources().getString(R.string.ok).toUpperCase(Locale
                        .getDefault()),
                AppConstants.TYPE_UPDATE_BUTTON_ENABLE);
        mWifiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDownLoadButton.setEnabled(true);
            }
        });
    }

    /**
     * In state 3 the file is ready to install at once. Otherwise the download is marked as waiting
     * for the link and a reconnect is tried while fewer than 5 have been made; the 0 and 3
     * connection branches in onEvent finish this path.
     */
    private void onDownloadFinished() {
        if (isInState(3)) {
            changeDownloadState(DOWNLOAD_READY_TO_UPDATE);
            onUpdateReady(mOtaService.getNewVersion());
        } else {
            changeDownloadState(DOWNLOAD_FINISH_RECONNECT);
            if (this.mReconnectCount < 5) {
                scheduleReconnect();
                Logger.w("OTAActivity", "reConnect   下载成功，蓝牙断开");
            }
        }
    }


    /**
     * 开始下载
     */
    public void startDownload() {
        // Network type 2 starts the download, type 1 shows the no-Wi-Fi dialog, and anything else
        // shows the network state dialog. Progress is reset on the service before the type is
        // checked.
        mOtaService.resetProgress();
        if (NetworkUtils.updateNetworkType(this) == 2) {
            mDownLoadButton.setEnabled(false);
            changeDownloadState(DOWNLOAD_START);
            mOtaService.downloadFirmware();
        } else if (NetworkUtils.updateNetworkType(this) == 1) {
            Logger.w("OTAActivity", "isMobileConnected");
            showNoWifiDialog();
        } else {
            showWifiStateDialog();
        }

    }

    @Override
    public void onEvent(Event event) {
        boolean downLoadError;
        switch (event.getCode()) {
            case 20481: {
                // 连接网络事件
                onNetworkConnected();
            }
            break;
            case 8: {
                Logger.w("OTAActivity", "TryToConnectDevice");
                connectDevice();
            }
            break;
            case 9: {
                // True starts the download directly, skipping the network type check; false only
                // re-enables the download button.
                if ((boolean) event.getData()) {
                    changeDownloadState(DOWNLOAD_START);
                    mOtaService.downloadFirmware();
                } else {
                    mDownLoadButton.setEnabled(true);
                }
            }
            break;
            case 8196: {
                // The error is handled first; then, unless it was code 1 with everything sent or
                // code 4, the state becomes WAIT_TO_UPDATE. When this runs on the UI thread the
                // reset inside resetAndShowError runs at once, so WAIT_TO_UPDATE is the value
                // left.
                int errCode = (int) event.getData();
                handleOtaError(errCode);
                if ((errCode != 1 || mLastPer != 100) && errCode != 4) {
                    changeOtaState(WAIT_TO_UPDATE);
                }
                Logger.w("OTAActivity", "OTAErrorCode");
            }
            break;
            case 8195: {
                Logger.i("OTAActivity", "onEvent OTAFinishCode!!!");
                // Only the version check after the device's restart leads to the success screen,
                // and only after a one-second pause.
                if (mOTAState == OTA_WAITING_RECONNECT) {
                    mHandler.postDelayed(mOtaSuccessRunnable, 1000);
                }
            }
            break;
            case 8194: {
                OTASize otaSize = (OTASize) event.getData();
                // Percent is sent*100/total in integer maths. Example: 512 of 2048 gives 25; 2048
                // of 2048 gives 100, stored in mLastPer, and the ring shows 99 until
                // mOtaSuccessRunnable sets 100.
                if (this.mPercent < otaSize.getCurrentSize() * 100 / otaSize.getTotalSize()) {
                    mPercent = otaSize.getCurrentSize() * 100 / otaSize.getTotalSize();
                }

                if (mPercent > 100) {
                    mPercent = 100;
                }
                mLastPer = mPercent;
                // 升级完成前最多显示99%
                if (mPercent == 100) {
                    mPercent = 99;
                }
                Logger.d("进度: " + mPercent + "%");
                mUpdatingCircleView.setProgress(mPercent);
                mProgressPercentView.setText(NetworkUtils.formatNumber(mPercent)
                        + NetworkUtils.getPercentSign(this));
            }
            break;
            case 12291: {
                Logger.w("OTAActivity", "HotaNewVersionCheckFailed");
                String softwareVersion = DeviceInfo.getSoftVersion();
                // Checks run in order: Bluetooth off or state 0 gives the check-failed dialog,
                // then network type 0 or a non-empty soft version gives the network state dialog,
                // and only an empty version with a working network reaches the success dialog.
                if (!NetworkUtils.isBluetoothEnabled() || isInState(0)) {
                    showCheckVersionFailedDialog();
                } else if (NetworkUtils.updateNetworkType(this) == 0 || !softwareVersion.equals("")) {
                    showWifiStateErrorDialog();
                } else {
                    // 当前软件版本未获取到
                    Logger.i("OTAActivity", "deviceSoftWareVersion is none");
                    showCurrentVersionSuccessDialog();
                }
                break;
            }
            case 12289:
                Logger.w("OTAActivity", "HotaFindNewVersion");
                String cloudVersion = (String) event.getData();
                // The version is saved before the empty check, so an empty cloud value still
                // overwrites the stored one.
                PreferenceUtil.saveNewVersion(cloudVersion);
                Logger.w("OTAActivity", "newCloudVersion: " + cloudVersion);
                if (TextUtils.isEmpty(cloudVersion)) {
                    if (debugMode) {
                        ToastUtils.showShort("receive cloud version is null!");
                    }
                    return;
                }
                this.mNewVersion = cloudVersion;
                // In connection state 3 the cloud version is compared with the device version;
                // otherwise the download is offered without that comparison.
                if (ConnectionManager.getState() == 3) {
                    handleVersionFound(this.mNewVersion, false);
                    Logger.w("OTAActivity", "findNewVersion");
                } else {
                    showFindNewVersion(mNewVersion);
                    Logger.w("OTAActivity", "findCloudVersionToDownLoad");
                }
                break;
            case 12290: {
                Logger.w("OTAActivity", "HotaReadyToOta");
                String newVersion = (String) event.getData();
                PreferenceUtil.saveNewVersion(newVersion);
                Logger.w("OTAActivity", newVersion);
                mNewVersion = newVersion;
                // The state is set to DOWNLOAD_FINISH, then onDownloadFinished replaces it
                // depending on the connection state.
                changeDownloadState(DOWNLOAD_FINISH);
                onDownloadFinished();
            }
            break;
            case 12294: {
                Logger.w("OTAActivity", "HotaDownloadProgress");
                // Progress is ignored unless a download was started here, so late reports after a
                // cancel or stop do not redraw the ring.
                if (mDownLoadState == DOWNLOAD_START) {
                    mProgress = (int) event.getData();
                    showDownloadProgress(mProgress);
                }
            }
            break;
            case 12293: {
                Logger.w("OTAActivity", "HotaDownloadSucceed");
                mOTATitleView.setText(getResources()
                        .getString(R.string.download_done));
                mCancelDownloadButton.setVisibility(View.GONE);
                changeDownloadState(DOWNLOAD_FINISH);
                onDownloadFinished();
            }
            break;
            case 12292: {
                Logger.w("OTAActivity", "HotaDownloadFailed");
                // Missing data counts as false: false retries through continueDownload, and only
                // true shows the failure dialog and stops.
                if (event.getData() != null) {
                    downLoadError = (boolean) event.getData();
                } else {
                    downLoadError = false;
                }
                if (downLoadError) {
                    showDownloadFailedDialog();
                    changeDownloadState(DOWNLOAD_STOP);
                } else {
                    continueDownload();
                }
            }
            break;
            case 12296: {
                Logger.i("OTAActivity", "HotaNoNewVersion");
                String softwareVersion = DeviceInfo.getSoftVersion();
                Logger.w("OTAActivity", "HotaNoNewVersion: " + softwareVersion);
                // An empty soft version is treated as a failure and gets the network state dialog
                // instead of the current-version view.
                if (softwareVersion.equals("")) {
                    Logger.i("OTAActivity", "softWareVersion is none");
                    showWifiStateErrorDialog();
                    return;
                }
                showCurrentVersion(softwareVersion);
            }
            break;
            case 12297:
                // Only matters while an OTA is running; otherwise the event is ignored.
                if (ProtocolAPI.getInstance().isOtaing()) {
                    resetAndShowError(getString(R.string.error_ota_service_killed));
                }
                break;
            case 7: {
                // While an OTA runs, the 20-second retransfer watchdog is re-armed and protocol
                // events are switched on; event 8207 below cancels the watchdog and switches them
                // off.
                if (ProtocolAPI.getInstance().isOtaing()) {
                    Logger.i("OTAActivity", "CCMPPassCode isOTAing() true");
                    mHandler.removeCallbacks(mSendOtaStateRunnable);
                    mHandler.postDelayed(mSendOtaStateRunnable, 20000);
                    ProtocolAPI.getInstance().setEventEnabled(true);
                } else {
                    Logger.i("OTAActivity", "CCMPPassCode isOTAing()  false");
                }
            }
            break;
            case 8207:
                Logger.i("OTAActivity", "master slaver switch then fileRequestFromEar");
                mHandler.removeCallbacks(mSendOtaStateRunnable);
                ProtocolAPI.getInstance().setEventEnabled(false);
                break;
            case 0: { // 蓝牙连接状态变化
                // The int payload is a connection state; only 0 and 3 are handled here.
                int state = (int) event.getData();
                if (state == 0) {
                    // Order matters: after success a drop is ignored; outside
                    // OTA_WAITING_RECONNECT a download waiting for the link or a running OTA gets
                    // up to 5 reconnects before failing, and any other drop gives error 13.
                    if (mOTAState == OTA_SUCCESS) {
                        return;
                    }
                    if (mOTAState != OTA_WAITING_RECONNECT) {
                        if (mDownLoadState == DOWNLOAD_FINISH_RECONNECT) {
                            Logger.i("OTAActivity", "DOWNLOAD_FINISH_RECONNECT");
                            if (NetworkUtils.isBluetoothEnabled() && mReconnectCount < 5) {
                                scheduleReconnect();
                                return;
                            }
                            showNotUpdateDialog();
                            Logger.i("OTAActivity", "mReconnectTimestimeOutDialog");
                            return;
                        }
                        if (ProtocolAPI.getInstance().isOtaing()) {
                            Logger.i("OTAActivity", "isOTAing");
                            if (NetworkUtils.isBluetoothEnabled() && mReconnectCount < 5) {
                                scheduleReconnect();
                                return;
                            }
                            handleOtaError(9);
                            Logger.i("OTAActivity", "ERROR_OTA_BLUETOOTH_BREAK 眼镜重连失败 ");
                            return;
                        }
                        handleOtaError(13);
                        Logger.i("OTAActivity", "ERROR_OTA_BLUETOOTH_DISCONNECT");
                        return;
                    }
                    // In OTA_WAITING_RECONNECT the drop is expected: the restart timeout is
                    // replaced by the reconnect timeout, which checks the bonded device list when
                    // it fires.
                    mHandler.removeCallbacks(mRestartTimeoutRunnable);
                    mHandler.removeCallbacks(mReconnectTimeoutRunnable);
                    mHandler.postDelayed(mReconnectTimeoutRunnable, BLUETOOTH_RECONNECT_TIME_OUT);
                } else if (state == 3) {
                    Logger.w("OTAActivity", "STATE_CONNECTED  " + mDownLoadState);
                    // A successful link resets the reconnect count, then either finishes the
                    // pending download hand-off or, after an update, drops the reconnect timeout
                    // and checks the device version after CHECK_DEVICE_DELAY ms.
                    mReconnectCount = 0;
                    if (mDownLoadState == DOWNLOAD_FINISH_RECONNECT) {
                        Logger.w("OTAActivity", "STATE_CONNECTED  5");
                        changeDownloadState(DOWNLOAD_READY_TO_UPDATE);
                        onUpdateReady(mOtaService.getNewVersion());
                        return;
                    }
                    if (mOTAState == OTA_WAITING_RECONNECT) {
                        mHandler.removeCallbacks(mReconnectTimeoutRunnable);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkDeviceUpdateVersion();
                            }
                        }, CHECK_DEVICE_DELAY);
                    }
                }
            }
            break;
            case 4105: {
                // Only during OTA_WAITING_RECONNECT: the reconnect timeout is cancelled and a new
                // reconnect series starts from a count of 0.
                if (mOTAState == OTA_WAITING_RECONNECT) {
                    mHandler.removeCallbacks(mReconnectTimeoutRunnable);
                    mReconnectCount = 0;
                    scheduleReconnect();
                }
            }
            break;
            case 8210: {
                Logger.d("OTACheckSuccess misCount" + event.getData());
                // Moves into OTA_WAITING_RECONNECT, which arms the device restart timeout and
                // changes the title.
                changeOtaState(OTA_WAITING_RECONNECT);
            }
            break;
            case 4098: {
                // The endpoint for the dismiss broadcasts of the result dialogs: the OTA state is
                // reset before the activity finishes.
                changeOtaState(PRE_UPDATE);
                finish();
            }
            break;
            default:
                break;
        }


    }


    /**
     * 下载失败后继续下载
     */
    public void continueDownload() {
        Logger.i("OTAActivity", "continueDownload");

        // Retries only on network type 2; type 1 shows a toast and the no-Wi-Fi dialog, and
        // anything else stops the download, shows the failure dialog and deletes the local
        // download files.
        if (NetworkUtils.updateNetworkType(this) == 2) {
            mOtaService.downloadFirmware();
            return;
        } else if (NetworkUtils.updateNetworkType(this) == 1) {
            Logger.w("OTAActivity", "isMobileConnected");
            ToastUtils.showShortNow(R.string.download_fail);
            showNoWifiDialog();
        } else {
            showDownloadFailedDialog();
            changeDownloadState(DOWNLOAD_STOP);
            mOtaService.deleteCotaLocalFiles();
        }
    }

    @Override
    protected boolean registersEventReceiver() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For REQUEST_ENABLE_BT, OK retries the connection and Cancel broadcasts event 11 and
        // finishes; for CHOOSE_FILE_CODE, a picked file that resolves to a path opens
        // ForceFlushActivity with the path in "force_Flush_Para".
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    Logger.w("OTAActivity", "openBlueTooth : RESULT_OK");
                    connectDevice();
                } else if (resultCode == RESULT_CANCELED) {
                    // 用户在打开蓝牙的弹出框上点击取消或者返回键
                    LocalBroadcastHelper.sendEvent(new Event(11, true));
                    Logger.w("OTAActivity", "cancel open bluetooth");
                    finish();
                }
                break;
            case CHOOSE_FILE_CODE: {
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    Logger.w("OTAActivity", "uri :  " + uri);

                    if (null != uri) {
                        UriPathResolver.isDownloadsDocument(uri);
                        UriPathResolver.isMediaDocument(uri);
                        Logger.w("OTAActivity", "uri :  " + UriPathResolver.isDownloadsDocument(uri) + "    " + UriPathResolver.isMediaDocument(uri));
                        String path = UriPathResolver.getPathFromUri(this, uri);
                        Logger.w("OTAActivity", "path: " + path);
                        // A URI that cannot be resolved to a path is logged only, and the user
                        // stays on this screen.
                        if (path != null) {
                            // 记录进入强制刷新时的file的path
                            Intent it = new Intent(OTAActivity.this, ForceFlushActivity.class);
                            it.putExtra("force_Flush_Para", path);
                            startActivity(it);
                        } else {
                            Logger.d("OTAActivity", "CHOOSE_FILE_CODE error.");
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        Logger.w("OTAActivity", "onCreate");

        // bindService returns before onServiceConnected runs, so mOtaService is still null when
        // onCreate ends; the entry paths below reach it only through delayed tasks or callbacks.
        if (mOtaService == null) {
            Intent otaIntent = new Intent(this, HOTAService.class);
            bindService(otaIntent, mOtaServiceConnect, Context.BIND_AUTO_CREATE);
        }

        if (mClientService == null) {
            Intent sppIntent = new Intent(this, SppClientService.class);
            bindService(sppIntent, mSppConnect, Context.BIND_AUTO_CREATE);
        }
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (mPowerManager != null) {
            // A null PowerManager leaves mWakeLock null, yet onResume and onPause use it without a
            // check.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        }
        initViews();
        // The extra selects the entry path: a value equal to the stored new version shows the
        // download offer after one second, "normal_Enter_OtaActivity" runs initData, and any other
        // value does nothing. Without the extra, only the notification action starts a device
        // version check.
        String entryExtra = getIntent().getStringExtra("hota_Find_New_Version");
        if (entryExtra != null) {
            mNewVersion = PreferenceUtil.getNewVersion();
            if (entryExtra.equals(mNewVersion)) {
                Logger.i("OTAActivity", "enter activity from dialog");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFindNewVersion(mNewVersion);
                    }
                }, CHANGE_STATE_DELAY);
            } else if (entryExtra.equals("normal_Enter_OtaActivity")) {
                initData();
                Logger.i("OTAActivity", "enter activity normal");
            }
        } else {
            String action = getIntent().getAction();
            if (Notifier.notificationAction.equals(action)) {
                fetchDeviceVersion();
                showCheckingUpdate();
            }
        }
        animationDrawable = new AnimationDrawable();
    }

    @Override
    protected void onDestroy() {
        // Cancels an active download before unbinding, and resets the protocol layer if an OTA is
        // still running, so nothing carries on after the screen is gone.
        if (mOtaService != null) {
            if (mOtaService.isDownloading()) {
                mOtaService.cancelDownload();
            }
            mOtaService = null;
        }
        // onCreate always binds both, so both are unbound even when a service is not connected.
        unbindService(mOtaServiceConnect);
        unbindService(mSppConnect);
        mClientService = null;
        Logger.i("OTAActivity", "onDestroy mOTAState: " + mOTAState);
        if (ProtocolAPI.getInstance().isOtaing()) {
            ProtocolAPI.getInstance().cancelOtaAndReset();
        }

        // The finish, retransfer, restart and reconnect timeout Runnables are removed here before
        // super.onDestroy.
        mHandler.removeCallbacks(mOtaSuccessRunnable);
        mHandler.removeCallbacks(mSendOtaStateRunnable);
        mHandler.removeCallbacks(mRestartTimeoutRunnable);
        mHandler.removeCallbacks(mReconnectTimeoutRunnable);
        super.onDestroy();
    }

    /**
     * 重写手机返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While updating, the back key is consumed and ignored; during a download it cancels,
        // stops and finishes without a prompt; otherwise it drops the retransfer watchdog,
        // finishes and passes the key on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.w("OTAActivity", "mDownLoadState : " + mDownLoadState);
            if (mOTAState == OTA_UPDATING) {
                Logger.w("OTAActivity", "aaa");
                return true;
            } else if (mDownLoadState == DOWNLOAD_START) {
                mOtaService.cancelDownload();
                changeDownloadState(DOWNLOAD_STOP);
                // 点击手机的返回键 不弹出提示框
                Logger.w("OTAActivity", "aaabbb    finish();");
                finish();
                return true;

            } else {
                mHandler.removeCallbacks(mSendOtaStateRunnable);
                finish();
                Logger.w("OTAActivity", "aaabbb 0    finish();");
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Notification actions arriving on an existing instance: download done shows the update
        // screen, download failed and update failed redraw the progress from
        // Notifier.progress and show a dialog, update success goes to OTA_SUCCESS, and the
        // return and decline actions do nothing.
        String action = intent.getAction();
        if (action != null) {
            Logger.w("OTAActivity", "onresume: " + action);
            if (action.equals(Notifier.updateProgressAction)) {

            } else if (action.equals(Notifier.downloadSuccessAction)) { // ota下载完成
                handleVersionFound(PreferenceUtil.getNewVersion(), true);
            } else if (action.equals(Notifier.downloadFailedAction)) {
                int progress = Notifier.progress;
                changeDownloadState(DOWNLOAD_STOP);
                showDownloadProgress(progress);
                showDownloadFailedDialog();
            } else if (action.equals(Notifier.downloadCancelAction)) {

            } else if (action.equals(Notifier.updateFailedAction)) {
                int progress = Notifier.progress;
                // WAIT_TO_UPDATE is set before the view is redrawn, then the failure dialog is
                // shown over the progress.
                changeOtaState(WAIT_TO_UPDATE);
                showUpdatingProgress(progress);
                showUpdateFailedDialog();
            } else if (action.equals(Notifier.updateSuccessAction)) {
                changeOtaState(OTA_SUCCESS);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the lock whenever the activity leaves the foreground; onResume acquires it
        // again.
        mWakeLock.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDownLoadButton.setEnabled(true);
        // Without reference counting, repeated acquire calls on each resume are undone by one
        // release in onPause.
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();
    }
}
