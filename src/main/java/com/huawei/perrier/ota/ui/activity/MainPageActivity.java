/*
 * Runs the main screen that finds a paired Bluetooth device, opens an SPP connection to it and
 * reacts to connection, version and network events. onCreate binds HOTAService and prepares the
 * protocol layer. onResume either redraws the connected state or asks SPPClientManager for the
 * device list, whose callback connects to the first device found. From then on, onEvent drives the
 * screen by event code: connection changes go through handleConnectionState with a retry budget
 * held in errCount, and a device version event enables the controls, starts 30-second battery
 * polling, syncs the time and pushes the language. mBackgroundFlag, set in onStop and cleared in
 * onResume, stops most event reactions while the page is hidden.
 */
package com.huawei.perrier.ota.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.MyApplication;
import com.huawei.perrier.ota.base.util.AnalyticsReporter;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.base.util.ToastUtils;
import com.huawei.perrier.ota.base.util.UriPathResolver;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.network.HOTAService;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.spp.callback.DeviceInfo;
import com.huawei.perrier.ota.spp.callback.DeviceListCallback;
import com.huawei.perrier.ota.spp.callback.ProtocolCallback;
import com.huawei.perrier.ota.spp.connection.BaseConnectionManager;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.spp.entity.BatteryInfo;
import com.huawei.perrier.ota.spp.entity.DeviceVersion;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;
import com.huawei.perrier.ota.ui.dialog.BluetoothTipDialog;
import com.huawei.perrier.ota.ui.dialog.UpdateDialog;
import com.huawei.perrier.ota.ui.dialog.VersionDialog;
import com.huawei.perrier.ota.ui.utils.NetworkUtils;
import com.huawei.perrier.ota.ui.utils.Notifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles its own button clicks through onClick, switching on the view id, and receives events
 * through onEvent.
 */
public class MainPageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainPageActivity";
    private TextView mStateText;
    private ImageView mConnectStateImage;
    private WindowManager mWindowManager;
    private TextView mUpdateButton;
    private View mForceFlushInterval;
    private TextView mForceFlushButton;
    private TextView mDeviceSettingButton;
    private VersionDialog mNewVersionDialog;
    private TextView mGuid_dot;

    private ImageView mInfoImage;
    private RelativeLayout mMoreInfoLayout;

    private TextView mBatteryGlassesLeftRightTx;
    private TextView mBatteryBoxTx;
    private ImageView mBatteryBoxImg;
    private View mBatteryShow;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothTipDialog mBluetoothDialog;
    private UpdateDialog mNetDialog;
    private List<BluetoothDevice> mDeviceList;
    private String mDeviceAddress;
    private String mFoundVersion;

    private String mCurrentRomVersion;
    private String mLatestRomVersion;

    /**
     * True from onStop until the next onResume; event handlers check it so they do no UI work,
     * retries or dialogs while the page is hidden.
     */
    private boolean mBackgroundFlag = false;
    /**
     * Set to true just before ConnectionManager.connectDevice is posted, and cleared on
     * disconnect, in onStop and when the connected state arrives.
     */
    private boolean mConnectedFlag = false;
    private static final String CCMP_PASSCODE = "CCMPPassCode:";
    /**
     * Request code for the file chooser; the Bluetooth settings screen uses RESULT_FIRST_USER (1)
     * instead, so onActivityResult can tell the two returns apart.
     */
    private static final int CHOOSE_FILE_CODE = 0;

    private HOTAService mHOTAService;
    /**
     * Records that bindService was called, so onDestroy unbinds exactly once even if
     * onServiceConnected never ran.
     */
    private boolean mHOTABound = false;
    /**
     * Set when an OTA launch is requested while not connected; onActivityResult consumes it after
     * the return from Bluetooth settings, but only once the SPP state is 3.
     */
    private boolean pendingOtaLaunch = false;
    /**
     * Created in onCreate on the main thread; it runs the short connect delays and the repeating
     * battery refresh.
     */
    private Handler mHandler = null;

    /**
     * Counts connection retries in a row. On state-0 events it goes 0→1→2→3 through three retries,
     * and the fourth such event (errCount == 3) shows the timeout dialog. Reset on connect and on
     * event 8.
     */
    private int errCount = 0;
    private static long FINISH_TIME = 2592000000L;
    /**
     * 30 * 1000 = 30000 ms between battery queries.
     */
    private static final int SEND_BATTERY_DELAY_TIME = 30 * 1000;
    /**
     * Language of the resource configuration, read once in onCreate.
     */
    String language_code;
    /**
     * The binder is cast to HOTAService.LocalBinder, so this only works for the in-process
     * service. mHOTAService stays null until this callback runs, and event 7 checks for that.
     */
    private ServiceConnection mHOTAServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mHOTAService = ((HOTAService.LocalBinder) service).getService();
            Logger.info(TAG, "HOTAService bond");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mHOTAService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        // A non-root instance started by the launcher's MAIN intent closes at once. Tapping the
        // icon while the app's task already exists then returns to that task instead of stacking a
        // second main page.
        if (!isTaskRoot()) {
            Logger.info(TAG, "not root activity");
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        } else {
            Logger.info(TAG, "is root activity");
        }

        setContentView(R.layout.activity_main_page_activity);
        language_code = getResources().getConfiguration().locale.getLanguage();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        bindViews();

        // bindService is asynchronous: mHOTABound is set right away, but mHOTAService is filled in
        // later by the connection callback.
        if (mHOTAService == null) {
            Intent serviceIntent = new Intent(this, HOTAService.class);
            bindService(serviceIntent, mHOTAServiceConnection, BIND_AUTO_CREATE);
            mHOTABound = true;
        }
        // The protocol configuration is initialised before any ProtocolAPI call this page makes
        // later.
        ProtocolAPI.getInstance().initConfig();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The handler must exist before onResume, because the device-list callback and battery
        // polling post to it.
        mHandler = new Handler();

        AnalyticsReporter.init(this);

        MyApplication.getInstance().onMainPageCreate();
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "onDestroy");
        // Unbind whenever onCreate bound, even if the service has not connected yet. The field
        // is cleared so later events see no service.
        if (mHOTABound) {
            mHOTABound = false;
            unbindService(mHOTAServiceConnection);
            mHOTAService = null;
        }
        // The shared SPP connection is closed when the main page goes away, so no other screen
        // keeps it open past this point.
        MyApplication.getInstance().onMainPageDestroy();
        mBluetoothAdapter = null;
        BaseConnectionManager connection = ConnectionManager.getManager();
        if (connection != null) {
            connection.close();
        }
        super.onDestroy();
    }

    @Override
    protected boolean registersEventReceiver() {
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBackgroundFlag = false;
        Logger.info(TAG, "onResume");
        // Resets the notification to the connection state once the user is back on the main page.
        Notifier.initNotification(0);
        // The UI is redrawn from the current SPP state first, so a live connection shows as
        // connected without waiting for a new search.
        initialDeviceState();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // check connection and enable bluetooth
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                // When already connected (state 3), no device search is started. This avoids
                // reconnecting on every return to the page.
                if (!isSppState(3)) {
                    SPPClientManager.getInstance().getDeviceList(mDeviceListCallback);
                }
            } else {
                // bluetooth is off: drop the spp connection
                ConnectionManager.disconnect();
                // An empty saved BOND_MAC means no device was ever bonded. The user is sent to the
                // welcome page and the return skips the Bluetooth dialog.
                if (PreferenceUtil.get("BOND_MAC", "").equals("")) {
                    Logger.info(TAG, "Jump to WelcomePageActivity because BT not enable");
                    Intent intent = new Intent(this, WelcomePageActivity.class);
                    startActivity(intent);
                    return;
                }
                // a device was bonded before: ask to turn bluetooth on
                dismissDialog(mBluetoothDialog);
                showBluetoothDialog();
            }
        }
    }

    /**
     * State 3 enables the controls and restarts battery polling. State 2 only changes the label
     * and icon and leaves the controls as they were. States 0 and -1 disable everything. Any other
     * value changes nothing.
     */
    private void initialDeviceState() {
        Logger.info(TAG, "initialDeviceState");
        if (isSppState(3)) {
            mStateText.setText(R.string.connected);
            mConnectStateImage.setBackgroundResource(R.drawable.bt_connect);
            setControlsEnabled(true);
            startBatteryQuery();
            // This value is read but not used further here.
            String bondMac = PreferenceUtil.get("BOND_MAC", "");
            Logger.info(TAG, "init 已连接");
        } else if (isSppState(2)) {
            mStateText.setText(R.string.connecting);
            mConnectStateImage.setBackgroundResource(R.drawable.bt_unconnect);
            Logger.info(TAG, "init 连接中");
        } else if (isSppState(0) ||
                isSppState(-1)) {
            mStateText.setText(R.string.connect_none);
            mConnectStateImage.setBackgroundResource(R.drawable.bt_unconnect);
            setControlsEnabled(false);
            Logger.info(TAG, "init 未连接");
        }
    }

    /**
     * Pairs with onResume: closing the profiles and cancelling the battery refresh here means
     * polling only runs while the page is visible. initialDeviceState restarts it when still
     * connected.
     */
    @Override
    protected void onStop() {
        Logger.info(TAG, "onStop");
        super.onStop();
        mBackgroundFlag = true;
        SPPClientManager.getInstance().closeProfiles();
        mConnectedFlag = false;
        cancelBatteryRefresh();
    }

    // spp states: -1 and 0 not connected, 2 connecting, 3 connected
    private boolean isSppState(int connectState) {
        Logger.info(TAG, "spp state: " + ConnectionManager.getState());
        return connectState == ConnectionManager.getState();
    }

    /**
     * Disabling dims the controls to 0.3 alpha, hides the new-version dot and resets the battery
     * area to placeholders. Enabling restores full alpha and shows the dot again from the saved
     * HAS_NEW_VERSION flag. The settings button changes enabled state but not alpha.
     */
    private void setControlsEnabled(boolean enable) {
        if (enable) {
            mUpdateButton.setAlpha(1.0f);
            mUpdateButton.setEnabled(true);

            mForceFlushButton.setAlpha(1.0f);
            mForceFlushButton.setEnabled(true);

            mDeviceSettingButton.setEnabled(true);
            mConnectStateImage.setAlpha(1.0f);
            mStateText.setAlpha(1.0f);
            updateGuideDotVisibility();
        } else {
            mUpdateButton.setAlpha(0.3f);
            mUpdateButton.setEnabled(false);

            mForceFlushButton.setAlpha(0.3f);
            mForceFlushButton.setEnabled(false);

            mDeviceSettingButton.setEnabled(false);
            mGuid_dot.setVisibility(View.GONE);
            mConnectStateImage.setAlpha(0.3f);
            mStateText.setAlpha(0.3f);
            updateBatteryDisplay(0, 0, false);
        }
    }

    /**
     * This must run after setContentView and before any setControlsEnabled call, since that method
     * uses these fields.
     */
    private void bindViews() {
        mInfoImage = findViewById(R.id.info_imageview);

        mStateText = findViewById(R.id.state);
        mConnectStateImage = findViewById(R.id.connect_state_img);
        mUpdateButton = findViewById(R.id.update);
        mGuid_dot = findViewById(R.id.guid_dot);


        mBatteryGlassesLeftRightTx = findViewById(R.id.battery_glasses_tx);
        mBatteryBoxImg = findViewById(R.id.battery_box_img);
        mBatteryBoxTx = findViewById(R.id.battery_box_tx);
        mBatteryShow = findViewById(R.id.battery_show);

        mDeviceSettingButton = findViewById(R.id.device_setting);
        mDeviceSettingButton.setOnClickListener(this);
        mUpdateButton.setOnClickListener(this);

        mForceFlushButton = findViewById(R.id.forceflush_button);
        mForceFlushInterval = findViewById(R.id.forceflush_interval);
        // The force flush button and its divider are hidden here, but the click listener is still
        // attached, so making them visible is enough to enable the flow.
        mForceFlushButton.setVisibility(View.GONE);
        mForceFlushInterval.setVisibility(View.GONE);

        mMoreInfoLayout = findViewById(R.id.imageview_relativeLayout);
        mMoreInfoLayout.setOnClickListener(this);
        mForceFlushButton.setOnClickListener(this);
        // start disabled until a device is connected
        setControlsEnabled(false);
        updateBatteryDisplay(0, 0, false);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onEvent(final Event event) {
        // The switch uses event.getCode(); each case casts event.getData() to the type that code
        // carries.
        switch (event.getCode()) {
            case 0:
                // The payload is the integer SPP state, handled by handleConnectionState.
                handleConnectionState(event);
                break;
            case 4096:
                Logger.info(TAG, "initDeviceInfo broadcastFlag ==" + mBackgroundFlag);
                // While in the background the version payload is dropped. Controls stay as they
                // are until initialDeviceState runs on the next onResume.
                if (!mBackgroundFlag) {
                    DeviceVersion deviceVersion = (DeviceVersion) event.getData();
                    Logger.info(TAG, "initDeviceInfo deviceVersion ==" + deviceVersion);
                    if (deviceVersion != null) {
                        // The reported software version is stored as both the current and the
                        // latest version.
                        mCurrentRomVersion = deviceVersion.getSoftVersion();
                        mLatestRomVersion = deviceVersion.getSoftVersion();
                        Logger.info(TAG, "mCurrentRomVersion: " + mCurrentRomVersion);
                        deviceVersion.getDeviceSn();
                        String bondMac = PreferenceUtil.get("BOND_MAC", "");
                        // Receiving the version is what enables the controls after a fresh
                        // connection; the connected state event only updates the label.
                        setControlsEnabled(true);
                        startBatteryQuery();
                        reportVersionInfo(deviceVersion.getSoftVersion(), deviceVersion.getDeviceSn(), bondMac);
                        syncTime();
                        updateLanguageSetting();
                    } else {
                        Logger.error(TAG, "deviceVersion == null");
                    }
                }
                break;
            case 12:
                // Acts only when the page is visible and the payload equals
                // BluetoothAdapter.STATE_OFF. With no bonded MAC saved, nothing is shown.
                if (!mBackgroundFlag && (Integer) event.getData() == BluetoothAdapter.STATE_OFF) {
                    if (PreferenceUtil.get("BOND_MAC", "").equals("")) {
                        Logger.info(TAG, "Jump to WelcomePageActivity because BT not enable");
                        return;
                    } else {
                        dismissDialog(mBluetoothDialog);
                        showBluetoothDialog();
                    }
                }
                break;
            case 4105:
                // The payload is a device address. It is handled as a newly connected device only
                // while a network connection exists.
                if (NetworkUtils.isNetworkConnected(this)) {
                    handleDeviceStateChange((String) event.getData(), BluetoothAdapter.STATE_CONNECTED);
                }
                break;
            case 7:
                // Ignored while an OTA is running. Otherwise device info is requested again and
                // the bound service starts a version check; if the service is not bound yet, it is
                // only logged.
                if (!ProtocolAPI.getInstance().isOtaing()) {
                    Logger.debug(TAG, CCMP_PASSCODE);
                    ProtocolAPI.getInstance().initDeviceInfo();
                    if (mHOTAService != null) {
                        mHOTAService.startCheckNewVersion();
                    } else {
                        Logger.info(TAG, "mHOTAService is null");
                    }
                }
                break;

            case 8:
                // Resets the retry budget to 0 and makes one retry, so retryConnect raises
                // errCount to 1.
                if (!mBackgroundFlag) {
                    errCount = 0;
                    retryConnect();
                }
                break;

            case 8199:
                // If disconnected or Bluetooth is off, the Bluetooth dialog opens and
                // pendingOtaLaunch is set for the return from settings. When connecting (state 2)
                // with Bluetooth on, nothing happens.
                if (isSppState(0) || !NetworkUtils.isBluetoothEnabled()) {
                    showBluetoothDialog();
                    pendingOtaLaunch = true;
                } else if (isSppState(3)) {
                    Intent intent = new Intent(MainPageActivity.this, OTAActivity.class);
                    intent.putExtra("hota_Find_New_Version", PreferenceUtil.getHotaEntryType());
                    startActivity(intent);
                }
                break;

            // open the system bluetooth settings
            case 4099:
                // RESULT_FIRST_USER is used as the request code, so the return from Bluetooth
                // settings lands in the pending-OTA branch of onActivityResult.
                startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), RESULT_FIRST_USER);
                break;
            case 8204:
                finish();
                Logger.debug(TAG, "finish");
                break;
            case 8198:
                mGuid_dot.setVisibility(View.VISIBLE);
                Logger.debug(TAG, "mGuid_dot");
                break;

            case 12299:
                // The dot is recomputed from the saved HAS_NEW_VERSION preference instead of being
                // forced on or off.
                updateGuideDotVisibility();
                break;

            case 12289:
                Logger.info(TAG, "HotaFindNewVersion");
                mGuid_dot.setVisibility(View.VISIBLE);
                break;
            case 12295:
                Logger.debug(TAG, "HotaLoopFindNewVersion");
                // Acts only in the foreground with a bonded MAC. It stores the version string,
                // shows the dot and, when connected, the new-version dialog.
                if (!mBackgroundFlag) {
                    String bondMac = PreferenceUtil.get("BOND_MAC", "");
                    if (!bondMac.equals("")) {
                        mFoundVersion = (String) event.getData();
                        mGuid_dot.setVisibility(View.VISIBLE);
                        notifyNewVersion(mFoundVersion);
                        Logger.debug(TAG, "HotaLoopFindNewVersion  " + mFoundVersion);
                    }
                }
                break;

            case 12298:
                Logger.info(TAG, "HotaBackgroundFindNewVersion");
                break;

            case 12296:
                Logger.info(TAG, "HotaNoNewVersion");
                mGuid_dot.setVisibility(View.GONE);
                break;

            case 4106:
            case 8202:
                break;

            // Same behaviour as tapping the force flush button: the file chooser when connected,
            // otherwise an explanatory dialog.
            case 4104:

                if (isSppState(3)) {
                    chooseFile();
                } else {
                    showForceFlushDialog();
                }
                break;

            case 20481:
                onNetworkConnected();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes arrive here; results for other codes are ignored.
        switch (requestCode) {
            case CHOOSE_FILE_CODE:
                if (resultCode == RESULT_OK) {
                    // The chooser returns a content Uri, which UriPathResolver turns into a file
                    // system path.
                    Uri fileUri = data.getData();

                    Logger.debug(TAG, "uri :  " + fileUri);
                    if (fileUri != null) {
                        UriPathResolver.isDownloadsDocument(fileUri);
                        UriPathResolver.isMediaDocument(fileUri);
                        Logger.debug(TAG, "uri :  " + UriPathResolver.isDownloadsDocument(fileUri) + "    " + UriPathResolver.isMediaDocument(fileUri));
                        String path = UriPathResolver.getPathFromUri(this, fileUri);
                        Logger.debug(TAG, "path: " + path);
                        // A Uri that cannot be resolved to a path is only logged;
                        // ForceFlushActivity starts only with a non-null path under the key
                        // "force_Flush_Para".
                        if (null != path) {
                            Intent intent = new Intent(MainPageActivity.this, ForceFlushActivity.class);
                            intent.putExtra("force_Flush_Para", path);
                            startActivity(intent);
                        } else {
                            Logger.error(TAG, "CHOOSE_FILE_CODE error.");
                        }
                    }
                }
                break;
            case RESULT_FIRST_USER:
                //When spp has been bond
                if (isSppState(3)) {
                    //from Main page to OTA page
                    if (pendingOtaLaunch) {
                        Intent otaIntent = new Intent(this, OTAActivity.class);
                        otaIntent.putExtra("hota_Find_New_Version", PreferenceUtil.getHotaEntryType());
                        startActivity(otaIntent);
                        // The flag is cleared after launching, so returning from settings again
                        // does not open OTA twice.
                        pendingOtaLaunch = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_setting:
                Intent deviceSetting = new Intent(this, DeviceSettingActivity.class);
                startActivity(deviceSetting);
                break;
            case R.id.update:
                // The button is disabled at once to block repeated taps. The Wi-Fi dialog's
                // dismiss listener, the network-connected event or a later
                // setControlsEnabled(true) enables it again.
                mUpdateButton.setEnabled(false);
                if (isSppState(3)) {
                    if (!NetworkUtils.isNetworkConnected(this)) {
                        showWifiDialog();
                        Logger.debug(TAG, "网络不可用");
                    } else {
                        Logger.debug(TAG, "网络可用");
                        // With both SPP and network up, OTA opens in normal mode. The button stays
                        // disabled until onResume redraws the connected state.
                        Intent intent = new Intent(this, OTAActivity.class);
                        intent.putExtra("hota_Find_New_Version", "normal_Enter_OtaActivity");
                        startActivity(intent);
                    }
                } else {
                    // In the connecting state (2) with Bluetooth on, the tap only leaves the
                    // button disabled.
                    if (isSppState(0) || !NetworkUtils.isBluetoothEnabled()) {
                        // not connected: ask to turn bluetooth on
                        dismissDialog(mBluetoothDialog);
                        showBluetoothDialog();
                    }
                }
                break;
            case R.id.forceflush_button:
                if (isSppState(3)) {
                    chooseFile();
                } else {
                    showForceFlushDialog();
                }
                break;
            case R.id.imageview_relativeLayout:
                startActivity(new Intent(this, MoreInfoSettingActivity.class));
                // overridePendingTransition is called right after startActivity so the slide-in
                // animation applies to this transition.
                overridePendingTransition(R.anim.push_activity_in, R.anim.activity_no_slide);
                break;
            default:
                break;
        }
    }

    /**
     * Only changes the label and icon. States outside 0, 2 and 3 (such as -1 or 1) leave them
     * unchanged.
     */
    private void updateConnectState(int connectState) {
        switch (connectState) {
            case 2:
                mStateText.setText(getResources().getString(R.string.connecting));
                mConnectStateImage.setBackgroundResource(R.drawable.bt_unconnect);
                break;
            case 3:
                mStateText.setText(getResources().getString(R.string.connected));
                mConnectStateImage.setBackgroundResource(R.drawable.bt_connect);
                break;
            case 0:
                mStateText.setText(getResources().getString(R.string.connect_none));
                mConnectStateImage.setBackgroundResource(R.drawable.bt_unconnect);
                break;
            default:
                break;
        }
    }


    /**
     * When hasBox is false, there is no reading: everything is dimmed, and both texts show "- -"
     * with the box views kept visible. When it is true, each level from 0 to 100 is drawn as a
     * large bold number followed by a smaller percent sign.
     */
    private void updateBatteryDisplay(int batteryGlasses, int batteryBox, boolean hasBox) {
        if (hasBox) {
            mBatteryGlassesLeftRightTx.setAlpha(1.0f);
            mBatteryBoxTx.setAlpha(1.0f);
            mBatteryShow.setAlpha(1.0f);

            if (batteryGlasses <= 100 && batteryGlasses >= 0) {

                // For example, 85 becomes "85%": the number span covers indexes [0,2) at 50 px
                // bold and the sign covers [2,3) at 32 px. The split relies on indexOf finding the
                // localized percent sign after the formatted number.
                String levelText = (NetworkUtils.formatNumber(batteryGlasses)) + NetworkUtils.getPercentSign(this);
                SpannableStringBuilder style = new SpannableStringBuilder(levelText);

                StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
                style.setSpan(new AbsoluteSizeSpan(50), 0, levelText.indexOf(NetworkUtils.getPercentSign(this)), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                style.setSpan(bold, 0, levelText.indexOf(NetworkUtils.getPercentSign(this)), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                style.setSpan(new AbsoluteSizeSpan(32), levelText.indexOf(NetworkUtils.getPercentSign(this)), levelText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                mBatteryGlassesLeftRightTx.setText(style);
            } else {
                // A glasses level outside 0..100, such as -1, shows the placeholder but keeps the
                // area at full opacity.
                mBatteryGlassesLeftRightTx.setText("- -");
            }


            if (batteryBox <= 100 && batteryBox >= 0) {
                mBatteryBoxImg.setVisibility(View.VISIBLE);
                mBatteryBoxTx.setVisibility(View.VISIBLE);

                String levelText = (NetworkUtils.formatNumber(batteryBox)) + NetworkUtils.getPercentSign(this);
                SpannableStringBuilder style = new SpannableStringBuilder(levelText);

                StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
                style.setSpan(new AbsoluteSizeSpan(50), 0, levelText.indexOf(NetworkUtils.getPercentSign(this)), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                style.setSpan(bold, 0, levelText.indexOf(NetworkUtils.getPercentSign(this)), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                style.setSpan(new AbsoluteSizeSpan(32), levelText.indexOf(NetworkUtils.getPercentSign(this)), levelText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                mBatteryBoxTx.setText(style);
            } else {
                // A box level outside 0..100 hides both the box text and its icon, so only the
                // glasses level remains.
                mBatteryBoxTx.setText("- -");
                mBatteryBoxTx.setVisibility(View.GONE);
                mBatteryBoxImg.setVisibility(View.GONE);
            }
        } else {
            mBatteryGlassesLeftRightTx.setAlpha(0.3f);
            mBatteryBoxTx.setAlpha(0.3f);
            mBatteryShow.setAlpha(0.3f);

            mBatteryBoxImg.setVisibility(View.VISIBLE);
            mBatteryBoxTx.setVisibility(View.VISIBLE);

            String levelText = "- -";
            mBatteryGlassesLeftRightTx.setText(levelText);

            mBatteryBoxTx.setText(levelText);
        }
    }


    /**
     * Safe to call with null or with a dialog that is already closed; dismiss is called only while
     * the dialog is showing.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog == null) {
            Logger.debug(TAG, "dialog is null!!!");
            return;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
            Logger.debug(TAG, "dialog is dismiss !");
        }
    }

    /**
     * A connected state dismisses the Bluetooth dialog and starts SPP to that address. A
     * disconnected state tears down the SPP link, but only for the saved bonded MAC.
     */
    private void handleDeviceStateChange(String address, int state) {
        Logger.info(TAG, "handleDeviceStateChange state " + state);
        if (state == BluetoothAdapter.STATE_CONNECTED) {
            dismissDialog(mBluetoothDialog);
            // The 10 ms post re-checks the state when it runs, so a connection that started in the
            // meantime is not opened twice.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isSppState(0)) {
                        Logger.info(TAG, "connect spp in handleDeviceStateChange" + address);
                        mDeviceAddress = address;
                        mConnectedFlag = true;
                        ConnectionManager.connectDevice(address);
                        PreferenceUtil.saveLastAddress(address);
                    }
                }
            }, 10);

        } else if (state == BluetoothAdapter.STATE_DISCONNECTED && address.equals(PreferenceUtil.get("BOND_MAC", ""))) {
            mConnectedFlag = false;
            ConnectionManager.disconnect();
        }
    }

    /**
     * Receives the result of the device searches started by onResume and retryConnect, and decides
     * between connecting, redirecting and prompting.
     */
    private DeviceListCallback mDeviceListCallback = new DeviceListCallback() {
        @Override
        public void onDevicesFound(ArrayList<BluetoothDevice> deviceList) {
            mDeviceList = deviceList;
            if (mDeviceList.size() > 0) {
                // Until the guide is finished, a found device leads to the guide page instead of a
                // connection.
                if (PreferenceUtil.isGuideFinished()) {
                    dismissDialog(mBluetoothDialog);
                    // Only the first device in the list is used; its position depends on the order
                    // SPPClientManager returns.
                    BluetoothDevice device = mDeviceList.get(0);
                    mDeviceAddress = device.getAddress();
                    String bondMac = PreferenceUtil.get("BOND_MAC", "");
                    Logger.info(TAG, "Connect DeviceAddress: " + mDeviceAddress);
                    if (isSppState(0)) {
                        // The runnable reads mDeviceAddress when it runs, so a second callback
                        // within the 10 ms window changes which device it connects to.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info(TAG, "connect spp in onResume");
                                mConnectedFlag = true;
                                ConnectionManager.connectDevice(mDeviceAddress);
                                PreferenceUtil.saveLastAddress(mDeviceAddress);
                            }
                        }, 10);
                    } else if (isSppState(3) && mDeviceAddress.equalsIgnoreCase(bondMac)) {
                        ProtocolAPI.getInstance().initDeviceInfo();
                    }

                } else {
                    Logger.info(TAG, "Jump to WelcomePageActivity because no headset connected");
                    Intent intent = new Intent(MainPageActivity.this, GuidePageActivity.class);
                    startActivity(intent);
                }
            } else {
                Logger.info(TAG, "deviceList is 0");
                if (mGuid_dot.getVisibility() == View.VISIBLE) {
                    mGuid_dot.setVisibility(View.GONE);
                }
                mConnectedFlag = false;
                // An empty list drops any SPP link. A saved bonded MAC then leads to the
                // disconnected label and the Bluetooth prompt; without one, the user goes to the
                // welcome page.
                ConnectionManager.disconnect();
                // get default bond mac
                String bondMac = PreferenceUtil.get("BOND_MAC", "");
                if (!bondMac.equals("")) {
                    updateConnectState(0);
                    dismissDialog(mBluetoothDialog);
                    showBluetoothDialog();
                } else {
                    Logger.info(TAG, "Jump to WelcomePageActivity because no headset connected");
                    Intent intent = new Intent(MainPageActivity.this, WelcomePageActivity.class);
                    startActivity(intent);
                }
            }
        }
    };

    private void updateGuideDotVisibility() {
        mGuid_dot.setVisibility(PreferenceUtil.get("HAS_NEW_VERSION", false) ? View.VISIBLE : View.GONE);
    }

    /**
     * Only one version dialog is kept: a showing one is dismissed before the field is replaced, so
     * handleConnectionState can close the current one on disconnect.
     */
    private void showNewVersionDialog(String toVersion, String changeLog) {
        if (mNewVersionDialog != null && mNewVersionDialog.isShowing()) {
            mNewVersionDialog.dismiss();
        }
        String title = getResources().getString(R.string.find_new_version, toVersion);
        String content = getResources().getString(R.string.device_update_new_version_tips, changeLog);
        String leftButton = getResources().getString(R.string.cancel).toUpperCase(Locale.getDefault());
        String rightButton = getResources().getString(R.string.update).toUpperCase(Locale.getDefault());
        mNewVersionDialog = new VersionDialog(this, title, content, leftButton, rightButton, true);
    }

    /**
     * The dialog is offered only while connected; otherwise only the dot set by the caller shows
     * the new version.
     */
    private void notifyNewVersion(String toVersion) {
        if (isSppState(3)) {
            showNewVersionDialog(toVersion, DeviceInfo.getChangeLog());
        }
    }

    /**
     * Runs only when reporting is enabled in preferences, on a new thread so the main thread is
     * not held up. The last field is sent as an empty string.
     */
    private void reportVersionInfo(final String version, final String deviceId, final String bondMac) {
        if (PreferenceUtil.isReportEnabled()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AnalyticsReporter.reportData(MainPageActivity.this, deviceId, DeviceInfo.getDeviceName(), version, "");
                }
            }).start();
        }
    }

    private void startBatteryQuery() {

        // The protocol callbacks may run off the main thread, so each result is moved to the UI
        // thread with runOnUiThread before touching views.
        ProtocolAPI.getInstance().getDeviceBattery(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed query shows the dimmed placeholders, and polling continues with
                        // the next refresh.
                        updateBatteryDisplay(0, 0, false);
                    }
                });
            }

            @Override
            public void onSuccess(Object object) {
                final BatteryInfo batteryInfo = (BatteryInfo) object;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The glasses level is the lower of the two sides; for example, left 80
                        // and right 65 shows 65.
                        int glassesLevel = Math.min(batteryInfo.getLeftLevel(), batteryInfo.getRightLevel());
                        updateBatteryDisplay(glassesLevel, batteryInfo.getBoxLevel(), true);
                    }
                });

            }
        });

        // Each query schedules the next one 30 s later. Through mBatteryRefresher this repeats
        // until cancelBatteryRefresh runs on stop or disconnect.
        scheduleBatteryRefresh();

    }

    /**
     * Calls startBatteryQuery, which schedules this runnable again, closing the polling loop.
     */
    private Runnable mBatteryRefresher = new Runnable() {
        @Override
        public void run() {
            Logger.info(TAG, "refresh battery");
            startBatteryQuery();
        }
    };

    private void updateLanguageSetting() {
        Logger.info(TAG, "updateLanguageSetting");
        // Runs only when LANGUAGE_FOLLOW_SYSTEM is true (the default); the device then gets the
        // zh_CN or en_GB resource string according to the locale check.
        boolean languageFollowSystem = (PreferenceUtil.get("LANGUAGE_FOLLOW_SYSTEM", true));
        if (languageFollowSystem) {

            String language = NetworkUtils.isChineseLocale(this)
                    ? getString(R.string.zh_CN) : getString(R.string.en_GB);
            ProtocolAPI.getInstance().updateLanguageSetting(language);
        }
    }

    /**
     * Removing any pending refresh first means repeated calls leave exactly one refresh queued,
     * not several parallel loops.
     */
    private void scheduleBatteryRefresh() {
        mHandler.removeCallbacks(mBatteryRefresher);
        mHandler.postDelayed(mBatteryRefresher, SEND_BATTERY_DELAY_TIME);
    }

    private void cancelBatteryRefresh() {
        mHandler.removeCallbacks(mBatteryRefresher);
    }

    /**
     * The dialog is not kept in a field, so dismissDialog cannot close it later.
     */
    private void showConnectTimeoutDialog() {
        String content = getResources().getString(R.string.connect_time_out);
        String leftButton = getResources().getString(R.string.cancel).toUpperCase(Locale.getDefault());
        String rightButton = getResources().getString(R.string.retry).toUpperCase(Locale.getDefault());
        new BluetoothTipDialog(this, content, leftButton, rightButton, AppConstants.TYPE_FORCE_OPEN_BLUETOOTH);
    }

    private void showWifiDialog() {
        String content = getResources().getString(R.string.wifi_state);
        String leftButton = getResources().getString(R.string.ok);
        // Kept in mNetDialog so onNetworkConnected can dismiss it. The dismiss listener that
        // enables the update button again is attached only if the dialog is already showing after
        // construction.
        mNetDialog = new UpdateDialog(this, content, leftButton, AppConstants.TYPE_UPDATE_BUTTON_ENABLE);
        if (mNetDialog.isShowing()) {
            mNetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mUpdateButton.setEnabled(true);

                }
            });
        }
    }

    private void showForceFlushDialog() {
        String content = getResources().getString(R.string.force_flush_content);
        String leftButton = getResources().getString(R.string.ok).toUpperCase(Locale.getDefault());
        new UpdateDialog(this, content, leftButton, AppConstants.TYPE_UPDATE_BUTTON_ENABLE);
    }

    /**
     * No dialog is created while the activity is finishing. The new one replaces mBluetoothDialog,
     * so later dismissDialog calls reach only the most recent one.
     */
    private void showBluetoothDialog() {
        if (!isFinishing()) {
            String content = getResources().getString(R.string.open_system_bluetooth);
            String leftButton = getResources().getString(R.string.cancel).toUpperCase(Locale.getDefault());
            String rightButton = getResources().getString(R.string.connect).toUpperCase(Locale.getDefault());
            mBluetoothDialog = new BluetoothTipDialog(this, content, leftButton, rightButton, AppConstants.TYPE_SYSTEM_BLUETOOTH);
        }
    }

    private void chooseFile() {
        // Accepts any MIME type, limited to openable content, so the result can be read through a
        // Uri.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Choose File"), CHOOSE_FILE_CODE);
        } catch (ActivityNotFoundException ex) {
            ToastUtils.showShort("didn't have fileChooser!");
        }
    }

    private void onNetworkConnected() {
        Logger.debug(TAG, "networkIsConnected");
        // Null-guarded because the button exists only after bindViews has run.
        if (mUpdateButton != null) {
            mUpdateButton.setEnabled(true);
        }
        dismissDialog(mNetDialog);
    }

    private void retryConnect() {
        // The counter is raised before the retry is scheduled, so handleConnectionState sees the
        // new count on the next failure. The new search starts about 2000 ms later.
        errCount++;
        postDelayedTask(new Runnable() {
            @Override
            public void run() {
                SPPClientManager.getInstance().getDeviceList(mDeviceListCallback);
            }
        }, 2000);
    }

    private void syncTime() {
        // The time is pushed to the device after each version event; the result is only logged.
        ProtocolAPI.getInstance().setTime(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                Logger.info(TAG, "set time fail");
            }

            @Override
            public void onSuccess(Object object) {
                Logger.info(TAG, "set time success");
            }
        });
    }

    private void handleConnectionState(Event event) {
        Logger.info(TAG, "connect state changed " + (int) event.getData());
        // The payload is cast to int, so this event code must carry an integer SPP state.
        switch ((int) event.getData()) {
            // A disconnect clears the dot, closes the version dialog, disables the controls and
            // stops battery polling. In the foreground it then retries while errCount is under 3,
            // after which it shows the timeout dialog; in the background it only updates the
            // label.
            case 0:
                // closing Guid Dot
                if (mGuid_dot.getVisibility() == View.VISIBLE) {
                    mGuid_dot.setVisibility(View.GONE);
                }
                dismissDialog(mNewVersionDialog);
                setControlsEnabled(false);
                updateBatteryDisplay(0, 0, false);
                cancelBatteryRefresh();
                if (!mBackgroundFlag) {
                    if (errCount < 3) {
                        retryConnect();
                    } else {
                        updateConnectState(0);
                        showConnectTimeoutDialog();
                    }
                } else {
                    updateConnectState(0);
                }
                break;
            case 3:
                Logger.debug(TAG, "已连接");
                // A successful connection restores the full retry budget. Only the label changes
                // here; the controls are enabled later by the device version event.
                errCount = 0;
                mConnectedFlag = false;
                updateConnectState(3);
                break;
            // State 1 causes no UI change.
            case 1:
                break;
            case 2:
                updateConnectState(2);
                break;
            default:
                break;
        }
    }
}
