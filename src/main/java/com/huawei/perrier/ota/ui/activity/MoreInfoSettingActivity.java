/*
 * Menu screen that routes each row tap to a destination: system Bluetooth settings, the device
 * info screen, the phone dialer, the introduction page, the about page, or a confirmation dialog
 * before opening the forum URL in an external app. onCreate registers this activity as the click
 * listener on the rows, and onResume shows or hides the device-info row and its divider from
 * ConnectionManager state each time the screen comes to the front. finish is overridden so every
 * close through it plays the same exit animation.
 */
package com.huawei.perrier.ota.ui.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.ServerConfig;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.ui.utils.StatusBarUtil;

import java.util.Locale;

public class MoreInfoSettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MoreInfoSettingActivity";
    /**
     * Number passed to dialHotline when the hotline row is tapped.
     */
    private static final String LOCAL_CALL = "5550100";

    /**
     * Kept as a field because onResume toggles its visibility together with the divider below.
     */
    private View deviceInfoView;
    private View deviceInfoDivider;

    /**
     * Confirms before leaving the app. The browser target comes from
     * ServerConfig.getForumUrl().
     */
    private void openBbsPage() {
        // The forum URL is read only when the user confirms, not when the dialog is built.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.webview_dialog_msg);
        builder.setPositiveButton(getString(R.string.ok).toUpperCase(Locale.getDefault()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here the dialog is dismissed before the browser is started; if no app
                        // handles the URL the ActivityNotFoundException is only logged.
                        dialog.dismiss();
                        try {
                            Uri uri = Uri.parse(ServerConfig.getForumUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Logger.debug(TAG, "ActivityNotFoundException");
                        }
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel).toUpperCase(Locale.getDefault()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 拨打客服电话
     */
    private void dialHotline(String hotline) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // Example: the hotline row builds the URI "tel:" followed by LOCAL_CALL.
        Uri data = Uri.parse("tel:" + hotline);
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after super.finish so the slide-out animation replaces the default one for
        // this closing.
        overridePendingTransition(R.anim.activity_no_slide, R.anim.push_activity_out);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.reback_layout:
                // Calls the overridden finish, so the back row also plays the custom exit
                // animation.
                this.finish();
                break;
            case R.id.device_manage:
                // Opens the system Bluetooth settings screen rather than a screen of this app.
                intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
                break;
            case R.id.device_info:
                intent = new Intent(this, DeviceInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.hotline:
                dialHotline(LOCAL_CALL);
                break;
            case R.id.declare:
                intent = new Intent(this, IntroductionActivity.class);
                startActivity(intent);
                break;
            case R.id.about:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.pollen_bbs:
                openBbsPage();
                break;
            case R.id.nps:
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar is coloured before the layout is set, using the roundColor resource.
        StatusBarUtil.setStatusBar(this, false, false,
                getResources().getColor(R.color.roundColor));
        setContentView(R.layout.activity_more_info_setting);

        findViewById(R.id.device_manage).setOnClickListener(this);
        findViewById(R.id.pollen_bbs).setOnClickListener(this);
        findViewById(R.id.hotline).setOnClickListener(this);
        findViewById(R.id.declare).setOnClickListener(this);
        findViewById(R.id.nps).setOnClickListener(this);

        deviceInfoView = findViewById(R.id.device_info);
        deviceInfoView.setOnClickListener(this);
        deviceInfoDivider = findViewById(R.id.device_info_diviver);

        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.reback_layout).setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // device info is only shown while connected
        if (ConnectionManager.getState() == 3) {
            deviceInfoView.setVisibility(View.VISIBLE);
            deviceInfoDivider.setVisibility(View.VISIBLE);
        } else {
            deviceInfoView.setVisibility(View.GONE);
            deviceInfoDivider.setVisibility(View.GONE);
        }
    }
}
