/*
 * Settings screen for a connected earbud pair. It shows and changes the double-tap action for each
 * side, the greeting switch (respectSwitch), the wear-detection switch (perceptionSwitch) and the
 * device language label. On create it shows a non-cancellable wait dialog with a 20-second
 * timeout. It then runs a chain of ProtocolAPI queries, each started from the previous one's
 * result callback so they happen in order: double-tap actions, language, greeting, then wear
 * detection. The last step dismisses the dialog and cancels the timeout. User changes are sent as
 * protocol writes, and every view update from a callback is posted through runOnUiThread.
 */
package com.huawei.perrier.ota.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.android.bluetooth.BtTwsWearDetectionEx;
import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.base.util.ToastUtils;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.spp.callback.ClickState;
import com.huawei.perrier.ota.spp.callback.ProtocolCallback;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.spp.entity.LanguageInfo;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * class for Settings Page
 *
 */
public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * log TAG
     */
    private static final String TAG = "DeviceSettingActivity";

    private View doubleClickRightView, doubleClickLeftView, languageSettingView;
    private ImageView clickGuideView;
    private TextView languageSettingContent, doubleClickRightContent, doubleClickLeftContent;
    private Switch perceptionSwitch, respectSwitch;
    /**
     * The last value the user asked for on each switch. When a write fails, the int callback sets
     * the switch to the negation of this value, which puts it back to its prior state.
     */
    private boolean perceptionEnabled, respectEnabled;
    /**
     * Index 0 and 1 match device action codes 0 and 1. Index 2 is the label shown for action code
     * 255, so the order of this array must stay in step with those codes.
     */
    private String[] optionNames;
    /**
     * Holds the dialog while it is showing. dismissWaitDialog resets it to null, but only if it
     * was still showing.
     */
    private ProgressDialog waitDialog;
    /**
     * Rebuilt on every tap of the language row and passed to LanguageSettingActivity as the
     * "infoList" extra.
     */
    private ArrayList<String> languageList = new ArrayList<String>();
    /**
     * Maps a device language name (R.array.language) to its display text
     * (R.array.language_content) at the same index. It is refilled on every language load, and
     * repeated keys simply overwrite earlier entries.
     */
    private HashMap<String, String> languageMap = new HashMap<String, String>();

    /**
     * Message 0 is the loading timeout posted by loadSettings. If the query chain has not finished
     * within 20 seconds, it closes the wait dialog so the screen is usable again. The handler uses
     * the looper of the thread that builds the activity.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dismissWaitDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Stays null until getLanguageSetting answers. The language-row click handler checks for null
     * before it reads the supported language list.
     */
    private LanguageInfo languageInfo = null;

    /**
     * onCreate 生命周期
     * 设置界面
     *
     * @param savedInstanceState Bundle对象
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);

        languageSettingView = findViewById(R.id.language_setting);
        languageSettingView.setOnClickListener(this);
        doubleClickLeftView = findViewById(R.id.double_click_left);
        doubleClickRightView = findViewById(R.id.double_click_right);
        doubleClickLeftView.setOnClickListener(this);
        doubleClickRightView.setOnClickListener(this);
        clickGuideView = findViewById(R.id.click_guide);
        clickGuideView.setOnClickListener(this);
        doubleClickRightContent = findViewById(R.id.double_click_right_content);
        doubleClickLeftContent = findViewById(R.id.double_click_left_content);
        languageSettingContent = findViewById(R.id.language_setting_content);
        perceptionSwitch = findViewById(R.id.perception_button);
        respectSwitch = findViewById(R.id.respect_button);
        // Only a user's click writes (onClick); the setChecked of loading and of a failed write's
        // revert change the switch without writing.
        perceptionSwitch.setOnClickListener(this);
        respectSwitch.setOnClickListener(this);
        // Built before loadSettings runs, because the loading callbacks index into this array to
        // set the double-tap labels.
        optionNames = new String[]{
                getString(R.string.enable_voice_assistant),
                getString(R.string.play_pause), getString(R.string.double_click_no),};
        loadSettings();

        findViewById(R.id.reback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so it cannot act after destroy, and closes a dialog that may
        // still be on screen.
        timeoutHandler.removeMessages(0);
        dismissWaitDialog();
    }

    private AlertDialog doubleClickDialog = null;

    /**
     * The side value 1 means left. Any other value gets the right-side title, and that side value
     * is later sent to the device as it is.
     */
    private void showDoubleClickDialog(final int side) {
        String title = getString(side == 1 ? R.string.double_click_left : R.string.double_click_right);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_list_dialog, null);
        TextView titleView = dialogView.findViewById(R.id.title);
        ListView listView = dialogView.findViewById(R.id.list_content);
        titleView.setText(title);
        listView.setAdapter(new ArrayAdapter(this, R.layout.custom_list_item, R.id.list_item,
                optionNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions 0 and 1 are sent as action codes 0 and 1. Position 2 ("no
                // action") is sent as 255. The dialog closes after any pick.
                switch (position) {
                    case 0:
                    case 1:
                        setDoubleClickAction(side, position);
                        break;
                    case 2:
                        setDoubleClickAction(side, 255);
                        break;
                    default:
                        break;
                }
                if (null != doubleClickDialog) {
                    doubleClickDialog.dismiss();
                    doubleClickDialog = null;
                }
            }
        });
        // Kept in a field so the item-click listener can dismiss it and clear the reference.
        doubleClickDialog = new AlertDialog.Builder(this, R.style.TransparentDialog).
                setView(dialogView).show();

    }

    /**
     * Only the Object callback (success) updates a label, and the int callback does nothing, so a
     * failed write leaves the old label in place. For example, action 255 on side 2 sets the right
     * label to optionNames[2], while action 1 on side 1 sets the left label to optionNames[1].
     */
    private void setDoubleClickAction(final int side, final int action) {
        ProtocolAPI.getInstance().setDoubleClickAction(side, action, new ProtocolCallback() {
            @Override
            public void onFailed(final int errorCode) {
            }

            @Override
            public void onSuccess(Object object) {
                DeviceSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (action) {
                            case 0:
                            case 1:
                                if (side == 1) {
                                    doubleClickLeftContent.setText(optionNames[action]);
                                } else if (side == 2) {
                                    doubleClickRightContent.setText(optionNames[action]);
                                }
                                break;
                            case 255:
                                if (side == 1) {
                                    doubleClickLeftContent.setText(optionNames[2]);
                                } else if (side == 2) {
                                    doubleClickRightContent.setText(optionNames[2]);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Success needs no UI work because the switch already shows the new state. The int callback is
     * treated as failure: it flips the switch back and shows an error toast.
     */
    private void setRespectState(final boolean isOpen) {
        ProtocolAPI.getInstance().setGreetEnable(isOpen, new ProtocolCallback() {
            @Override
            public void onFailed(final int errorCode) {
                DeviceSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        respectSwitch.setChecked(!respectEnabled);
                        showSettingError();
                    }
                });
            }

            @Override
            public void onSuccess(Object object) {

            }
        });
    }

    /**
     * Removes any earlier timeout before posting a new one, so only one timeout is pending. 20 *
     * 1000 gives 20000 ms. Loading then starts with the double-tap query, which begins the chain.
     */
    private void loadSettings() {
        showWaitDialog();
        timeoutHandler.removeMessages(0);
        timeoutHandler.sendEmptyMessageDelayed(0, 20 * 1000);
        loadDoubleClickActions();
    }

    /**
     * Sends the new state to the platform's wear-detection setting first, then to the device over
     * the protocol. The int callback reverts the switch and shows the error toast.
     */
    private void setPerceptionState(final boolean isOpen) {
        setWearDetection(isOpen);
        ProtocolAPI.getInstance().setWearEnable(isOpen, new ProtocolCallback() {
            @Override
            public void onFailed(final int errorCode) {
                DeviceSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        perceptionSwitch.setChecked(!perceptionEnabled);
                        showSettingError();
                    }
                });
            }

            @Override
            public void onSuccess(Object object) {
            }
        });
    }

    /**
     * Appends to the shared languageList and returns that same list, not a copy.
     */
    private ArrayList<String> addLanguageItem(String item) {
        Logger.debug(TAG, "item " + item);
        languageList.add(item);
        return languageList;
    }

    /**
     * Runs only when the BtTwsWearDetectionEx class can be loaded and the connected address is not
     * empty. The state is passed as 1 for on and 0 for off. A NoSuchMethodError means the class
     * exists without this method; it is logged and the write is skipped.
     */
    private void setWearDetection(boolean isOpen) {
        boolean hasReflectClass = true;
        try {
            Class.forName("com.huawei.android.bluetooth.BtTwsWearDetectionEx");
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, "BtTwsWearDetectionEx is not found");
            hasReflectClass = false;
        }
        if (hasReflectClass) {
            String connectedAddress = SPPClientManager.getInstance().getConnectedAddress();
            if(!TextUtils.isEmpty(connectedAddress)) {
                try {
                    BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter()
                            .getRemoteDevice(connectedAddress);
                    BtTwsWearDetectionEx.setTwsWearDetectionSupport(remoteDevice, isOpen ? 1 : 0);
                } catch (NoSuchMethodError e) {
                    Logger.error(TAG, "setWearEnableToEmui error no such method");
                }
            } else {
                Logger.info(TAG, "setWearEnableToEmui address is invalid");
            }
        }
    }

    /**
     * Step two of the loading chain. It fills languageMap, then reads the device language. If
     * LANGUAGE_FOLLOW_SYSTEM is true (the default when unset), the label shows the follow-system
     * text. Otherwise it shows the mapped name, which is null, and so the label is empty, when the
     * device name is not in R.array.language.
     */
    private void loadLanguageAndRefresh() {
        String[] languageNames = getResources().getStringArray(R.array.language);
        String[] languageContents = getResources().getStringArray(R.array.language_content);
        // Walks R.array.language and reads the same index in R.array.language_content, so the
        // second array must be at least as long as the first.
        for(int i=0; i<languageNames.length; i++) {
            languageMap.put(languageNames[i], languageContents[i]);
        }
        ProtocolAPI.getInstance().getLanguageSetting(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {

            }

            @Override
            public void onSuccess(Object object) {
                languageInfo = (LanguageInfo) object;
                String languageName = languageInfo.getLanguageName();
                final String languageContent = languageMap.get(languageName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(PreferenceUtil.getBoolean("LANGUAGE_FOLLOW_SYSTEM", true)) {
                            languageSettingContent.setText(R.string.language_follow_system_content);
                        } else {
                            languageSettingContent.setText(languageContent);
                        }
                    }
                });
                // Starts the greeting query only after the language answer arrives. If this
                // callback never comes, the chain stops here and only the timeout closes the wait
                // dialog.
                loadRespectSwitch();
            }
        });
    }

    /**
     * Does the same read and label update as loadLanguageAndRefresh, but does not go on to the
     * greeting query. onEvent uses it to refresh languageInfo after a language change.
     */
    private void loadLanguage() {
        String[] languageNames = getResources().getStringArray(R.array.language);
        String[] languageContents = getResources().getStringArray(R.array.language_content);
        for(int i=0; i<languageNames.length; i++) {
            languageMap.put(languageNames[i], languageContents[i]);
        }
        ProtocolAPI.getInstance().getLanguageSetting(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {

            }

            @Override
            public void onSuccess(Object object) {
                languageInfo = (LanguageInfo) object;
                String languageName = languageInfo.getLanguageName();
                final String languageContent = languageMap.get(languageName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(PreferenceUtil.getBoolean("LANGUAGE_FOLLOW_SYSTEM", true)) {
                            languageSettingContent.setText(R.string.language_follow_system_content);
                        } else {
                            languageSettingContent.setText(languageContent);
                        }
                    }
                });
            }
        });
    }

    private void loadDoubleClickActions() {
        // Clears the protocol request queue first, so the chain starts with no earlier requests
        // waiting ahead of it.
        ProtocolAPI.getInstance().clearQueue();
        ProtocolAPI.getInstance().getDoubleClickAction(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
            }

            @Override
            public void onSuccess(Object object) {
                // In the ClickState answer, getRightAction carries the right-side action and
                // getLeftAction carries the left-side action.
                final ClickState state = (ClickState) object;
                Logger.info(TAG, "getDoubleClickAction " + state.getLeftAction() + ";" + state.getRightAction());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A negative code is treated as 255, which shows optionNames[2]. For
                        // example, right action 1 and left action -1 set the right label to
                        // optionNames[1] and the left label to optionNames[2]. Any other code, such
                        // as 5, leaves the label unchanged.
                        int right = state.getRightAction() < 0 ? 255 : state.getRightAction();
                        int left = state.getLeftAction() < 0 ? 255 : state.getLeftAction();

                        switch (right) {
                            case 0:
                            case 1:
                                doubleClickRightContent.setText(optionNames[right]);
                                break;
                            case 255:
                                doubleClickRightContent.setText(optionNames[2]);
                                break;
                            default:
                                break;
                        }
                        switch (left) {
                            case 0:
                            case 1:
                                doubleClickLeftContent.setText(optionNames[left]);
                                break;
                            case 255:
                                doubleClickLeftContent.setText(optionNames[2]);
                                break;
                            default:
                                break;
                        }
                    }
                });
                // Called on the callback thread after the UI update is posted, and continues the
                // chain with the language query.
                loadLanguageAndRefresh();
            }
        });
    }
    /**
     * Creates a new dialog on each call and replaces the field. Because it cannot be cancelled,
     * only dismissWaitDialog, called from the end of the chain, the timeout or onDestroy, closes
     * it.
     */
    private void showWaitDialog() {
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage(getString(R.string.wait_dialog_message));
        waitDialog.setCancelable(false);
        waitDialog.setIndeterminate(false);
        waitDialog.show();
    }

    private void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Posts to the UI thread so it can be called directly from protocol callbacks.
     */
    private void showSettingError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showShortNow(R.string.error_setting_msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.double_click_left:
                showDoubleClickDialog(1);
                break;
            case R.id.double_click_right:
                showDoubleClickDialog(2);
                break;
            // The list always starts with languageContents[0]. After that, entries follow the
            // order of R.array.language, not the device's order, and a name the device lists twice
            // is added twice.
            case R.id.language_setting:
                if(languageList != null) {
                    languageList.clear();
                } else {
                    languageList = new ArrayList<String>();
                }
                int position = 0;
                String[] languageNames = getResources().getStringArray(R.array.language);
                String[] languageContents = getResources().getStringArray(R.array.language_content);
                languageList.add(languageContents[0]);
                if(null != languageInfo) {
                    Logger.info(TAG, "current language: " + languageInfo.getLanguageName());
                    String currentLanguage = "";
                    // Example: names {n0,n1,n2}, the device supports {n2,n1} and its current
                    // language is n2. The list becomes [c0,c1,c2] and currentLanguage becomes c2.
                    for(int i=0; i<languageNames.length; i++) {
                        for(int j=0; j<languageInfo.getLanguages().size(); j++) {
                            Logger.debug(TAG, languageInfo.getLanguages().get(j));
                            if(languageNames[i].equals(languageInfo.getLanguages().get(j))) {

                                addLanguageItem(languageContents[i]);
                            }
                        }
                        if(languageNames[i].equals(languageInfo.getLanguageName())) {
                            currentLanguage = languageContents[i];
                        }
                    }
                    // Chooses the last index whose text equals currentLanguage, which is 2 in that
                    // example. It stays 0 when nothing matches or when languageInfo is still null.
                    for(int i=0; i<languageList.size(); i++) {
                        if(languageList.get(i).equals(currentLanguage)) {
                            Logger.debug(TAG, "position:  " + i);
                            position = i;
                        }
                    }
                }

                intent = new Intent(this, LanguageSettingActivity.class);
                intent.putStringArrayListExtra("infoList", languageList);
                // When following the system language, index 0 is passed as the selected entry.
                // Otherwise the position found above is passed.
                if(PreferenceUtil.getBoolean("LANGUAGE_FOLLOW_SYSTEM", true)) {
                    intent.putExtra("language", 0);
                } else {
                    intent.putExtra("language", position);
                }

                startActivity(intent);
                break;
            case R.id.click_guide:
                intent = new Intent(this, ClickGuideActivity.class);
                startActivity(intent);
                break;
            case R.id.respect_button:
                Logger.info(TAG, "respect_button is " + respectSwitch.isChecked());
                respectEnabled = respectSwitch.isChecked();
                setRespectState(respectEnabled);
                break;
            case R.id.perception_button:
                Logger.info(TAG, "perception_button is " + perceptionSwitch.isChecked());
                perceptionEnabled = perceptionSwitch.isChecked();
                setPerceptionState(perceptionEnabled);
                break;
        }
    }

    /**
     * Step three of the loading chain. The Object answer is an Integer: 0 turns the switch off and
     * any other value turns it on. Then it moves on to wear detection.
     */
    private void loadRespectSwitch() {
        ProtocolAPI.getInstance().getGreetSetting(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
            }

            @Override
            public void onSuccess(Object object) {
                final int value = (Integer) object;
                DeviceSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (value == 0) {
                            respectSwitch.setChecked(false);
                        } else {
                            respectSwitch.setChecked(true);
                        }
                    }
                });
                loadWearDetectionState();
            }
        });
    }

    /**
     * Step four ends the chain. When the platform class and its method exist, the state is read
     * right away: the wait dialog and timeout are cleared, and support == 1 turns the switch on.
     * If the class or the method is missing, or there is no connected address, it reads the state
     * over the protocol instead.
     */
    private void loadWearDetectionState() {
        boolean hasReflectClass = true;
        try {
            Class.forName("com.huawei.android.bluetooth.BtTwsWearDetectionEx");
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, "BtTwsWearDetectionEx is not found");
            hasReflectClass = false;
        }
        String connectedAddress = SPPClientManager.getInstance().getConnectedAddress();
        if (hasReflectClass && TextUtils.isEmpty(connectedAddress)) {
            Logger.info(TAG, "getWearDetection address is invalid");
            hasReflectClass = false;
        }
        if (hasReflectClass) {
            try {
                BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(connectedAddress);
                final int support = BtTwsWearDetectionEx.getTwsWearDetectionSupport(remoteDevice);
                Logger.info(TAG, "wear support from emui is " + support);
                dismissWaitDialog();
                timeoutHandler.removeMessages(0);
                DeviceSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        perceptionSwitch.setChecked(support == 1);
                    }
                });
            } catch (NoSuchMethodError e) {
                Logger.error(TAG, "no method getTwsWearDetectionSupport");
                hasReflectClass = false;
            }
        }
        if (!hasReflectClass) {
            loadWearDetectionFallback();
        }
    }

    /**
     * Reads wear detection from the device. The answer ends the loading chain: it clears the wait
     * dialog and timeout, then sets the switch off for 0 and on for any other value.
     */
    private void loadWearDetectionFallback() {
        ProtocolAPI.getInstance().getWearSetting(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
            }

            @Override
            public void onSuccess(Object object) {
                dismissWaitDialog();
                timeoutHandler.removeMessages(0);
                final int value = (Integer) object;
                DeviceSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (value == 0) {
                            perceptionSwitch.setChecked(false);
                        } else {
                            perceptionSwitch.setChecked(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * 注册事件
     *
     * @return 是否注册事件
     */
    @Override
    protected boolean registersEventReceiver() {
        return true;
    }

    /**
     * 事件响应
     *
     * @param event event对象
     */
    @Override
    public void onEvent(Event event) {
        // Other event codes are ignored.
        switch (event.getCode()) {
            case 16385:
                Logger.info(TAG, "event ShowToastLanguageInfo");
                // Reloads languageInfo and the name map, and meanwhile shows the event's string
                // right away. The later callback from loadLanguage may overwrite it, depending on
                // LANGUAGE_FOLLOW_SYSTEM.
                loadLanguage();
                final String languageName = (String) event.getData();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        languageSettingContent.setText(languageName);
                    }
                });
                break;
            case 0:
                int state = (Integer) event.getData();
                // Only state 0 acts: it shows a disconnect toast, then finishes the screen 2000 ms
                // later so the toast can be seen first.
                if (state == 0) {
                    ToastUtils.showShortNow(R.string.bluetooth_disconnected_try_again);
                    postDelayedTask(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                }
                break;
        }
    }
}
