/*
 * Lets the user pick a language from the list passed in the launching intent and sends the choice
 * to the device through ProtocolAPI. onCreate maps each intent entry to a value from
 * R.array.language, building displayList in step with infoList, then shows infoList with the
 * starting row highlighted. A tap on a mapped row moves the highlight and opens a confirmation
 * dialog; onEvent handles the confirm and cancel events, where confirm sends the setting and
 * cancel or a failed request puts the highlight back. currentPosition holds the pending row and
 * savedPosition the last accepted one.
 */
package com.huawei.perrier.ota.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.spp.callback.ProtocolCallback;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;
import com.huawei.perrier.ota.ui.dialog.BluetoothTipDialog;
import com.huawei.perrier.ota.ui.utils.LanguageAdapter;
import com.huawei.perrier.ota.ui.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageSettingActivity extends BaseActivity {
    private static final String TAG = "LanguageSettingActivity";
    private LinearLayout containerLayout;
    private LanguageAdapter languageAdapter;
    private ListView languageListView;
    /**
     * Value sent to the device, taken from displayList for the tapped row; on confirm a
     * follow-system choice is replaced here by the zh_CN or en_GB string.
     */
    private String selectedLanguage;
    /**
     * Row chosen but not yet accepted, first set from the "language" intent extra and then by each
     * valid tap.
     */
    private int currentPosition;
    /**
     * The raw infoList entry of the tapped row, used to format the dialog title and the success
     * toast.
     */
    private String selectedLanguageKey;
    /**
     * Last accepted row; cancel and failure restore the highlight to it, and only onSuccess moves
     * it forward.
     */
    private int savedPosition;
    private List<String> nameList = new ArrayList<>();
    /**
     * Replaced in onCreate by the intent's "infoList" extra, which may be null; without an intent
     * it stays this empty list.
     */
    List<String> infoList = new ArrayList<>();

    /**
     * The R.array.language entry for each infoList entry, or null where that entry is not in
     * language_content, so position i lines up with infoList.
     */
    List<String> displayList = new ArrayList<>();

    /**
     * showLanguageDialog when modify language, you can click Cancel or OK
     */
    private void showLanguageDialog() {
        // The title is the language_settings string formatted with the tapped entry, so it names
        // the language being applied.
        String title = getResources().getString(R.string.language_settings, selectedLanguageKey);
        String cancelBtnTxt = getResources().getString(R.string.cancel)
                .toUpperCase(Locale.getDefault());
        String okBtnTxt = getResources().getString(R.string.ok)
                .toUpperCase(Locale.getDefault());
        // Only the dialog is created here; the confirm and cancel outcomes are handled in onEvent,
        // not returned to this method.
        new BluetoothTipDialog(this, title, cancelBtnTxt, okBtnTxt, AppConstants.TYPE_BLUETOOTH_SWITCH);

    }

    /**
     * Callers rely on the append to keep displayList aligned with infoList; the returned list is
     * the same shared field.
     */
    private List<String> addDisplayName(String info) {
        displayList.add(info);
        return displayList;
    }

    @Override
    public void onEvent(Event event) {
        switch (event.getCode()) {
            // dialog confirmed
            case 16384:
                // Example: if the tapped row maps to the language_follow_system string, the flag
                // becomes true and the value sent is zh_CN when NetworkUtils reports a Chinese
                // locale, otherwise en_GB.
                Boolean isFollowSystemLanguage = false;
                if (selectedLanguage.equals(getString(R.string.language_follow_system))) {
                    isFollowSystemLanguage = true;
                    if (NetworkUtils.isChineseLocale(this)) {
                        selectedLanguage = getString(R.string.zh_CN);
                    } else {
                        selectedLanguage = getString(R.string.en_GB);
                    }
                }
                // The follow-system flag is stored before the request is sent, so it is saved
                // whether or not the device accepts the language.
                PreferenceUtil.putBoolean("LANGUAGE_FOLLOW_SYSTEM", isFollowSystemLanguage);
                // The selection and savedPosition are committed only in onSuccess. A failure
                // puts the highlight back on the last accepted position.
                ProtocolAPI.getInstance().setLanguageSetting(selectedLanguage,
                        new ProtocolCallback() {
                            @Override
                            public void onFailed(int errorCode) {
                                Logger.info(TAG, "language setting failed. errorCoed: " + errorCode);
                                // The adapter reset is posted through runOnUiThread so it runs on
                                // the UI thread whichever thread reports the failure.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        languageAdapter.setSelectedPosition(savedPosition);
                                        languageAdapter.notifyDataSetInvalidated();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(Object object) {
                                Logger.info(TAG, "language setting succeed.");
                                // Sends event 16385 carrying the key; case 16385 below shows the
                                // toast that names it.
                                LocalBroadcastHelper.sendEvent(new Event(16385, selectedLanguageKey));
                                languageAdapter.setSelectedPosition(currentPosition);
                                savedPosition = currentPosition;
                            }
                        });
                break;
            // language setting result
            case 16385:
                // Reuses the dialog title text, formatted with the selected entry, as the
                // confirmation toast.
                NetworkUtils.showToast(this, getResources().getString(R.string.language_settings, selectedLanguageKey));
                break;
            // dialog cancelled
            case 16386:
                // Cancelling leaves savedPosition unchanged, so the highlight returns to the last
                // accepted row and nothing is sent.
                languageAdapter.setSelectedPosition(savedPosition);
                languageAdapter.notifyDataSetInvalidated();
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
        setContentView(R.layout.activity_language_setting);
        String[] contentArrays = getResources().getStringArray(R.array.language_content);
        String[] languageArrays = getResources().getStringArray(R.array.language);

        if (getIntent() != null) {
            infoList = getIntent().getStringArrayListExtra("infoList");
            if (infoList != null) {
                // Relies on language_content and language being parallel arrays: index j of one
                // matches index j of the other.
                for (int i = 0; i < infoList.size(); i++) {
                    for (int j = 0; j < contentArrays.length; j++) {
                        String item = infoList.get(i);
                        if (item.equals(contentArrays[j])) {
                            addDisplayName(languageArrays[j]);
                            Logger.debug(TAG, "earList " + i + infoList.get(i));
                            break;
                        } else {
                            continue;
                        }
                    }
                    // If the inner loop found no match, nothing was appended for row i and the
                    // size still equals i, so a null keeps position i aligned. Example: infoList
                    // ["a","b"] with only "b" at index 2 of language_content gives displayList
                    // [null, language[2]].
                    if (displayList.size() == i) {
                        addDisplayName(null);
                    }
                }
            }
            // The starting row defaults to 0; savedPosition starts equal so a cancel before any
            // success returns the highlight here.
            currentPosition = getIntent().getIntExtra("language", 0);
            savedPosition = currentPosition;
            if (infoList != null) {
                for (int i = 0; i < infoList.size(); i++) {
                    Logger.debug(TAG, infoList.get(i));
                }
            }
        }

        languageListView = findViewById(R.id.language_listview);
        containerLayout = findViewById(R.id.linearlayout);
        // The rows show the raw infoList entries; displayList is used only when a row is tapped.
        languageAdapter = new LanguageAdapter(this, infoList);
        languageListView.setAdapter(languageAdapter);
        languageAdapter.setSelectedPosition(currentPosition);
        Logger.debug(TAG, "mCurrentLanguagePosition: " + currentPosition);
        languageAdapter.notifyDataSetInvalidated();
        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Logger.debug(TAG, "onItemClick  " + position);
                // Taps past the end of displayList or on a row with a null placeholder are
                // ignored: no highlight change, no dialog.
                if (position > displayList.size() - 1 || displayList.get(position) == null) {
                    return;
                }
                selectedLanguage = displayList.get(position);
                Logger.debug(TAG, "LanguageData: " + selectedLanguage);
                // The highlight moves before the user confirms; cancel or a failed request moves
                // it back to savedPosition.
                languageAdapter.setSelectedPosition(position);
                selectedLanguageKey = infoList.get(position);
                currentPosition = position;
                showLanguageDialog();
                languageAdapter.notifyDataSetInvalidated();
            }
        });

        // Tapping the outer container closes the screen without changing the language.
        containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
