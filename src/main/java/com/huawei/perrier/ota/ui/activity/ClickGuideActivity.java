package com.huawei.perrier.ota.ui.activity;

import android.os.Bundle;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.ui.BaseActivity;

/**
 * The tap-gesture guide: a picture and its text. Opened by WelcomePageActivity once connected glasses
 * are found and by DeviceSettingActivity's guide icon; back closes it.
 */
public class ClickGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_click_guide);
    }
}
