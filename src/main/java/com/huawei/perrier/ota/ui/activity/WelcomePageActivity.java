/*
 * Shows a single-page welcome pager and checks the SPP client manager's device list each time the
 * activity resumes, so it can move on once a device is available. initViews builds the pager from
 * a list that holds only the second-page fragment. onResume starts the lookup. When the callback
 * receives a non-empty list, it opens ClickGuideActivity and finishes this activity. The back key
 * is consumed and turned into a local broadcast event instead of closing the screen.
 */
package com.huawei.perrier.ota.ui.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.base.ui.BaseFragment;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.spp.callback.DeviceListCallback;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.ui.fragment.WelcomePageTheSecondFragment;
import com.huawei.perrier.ota.ui.utils.FragmentListPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WelcomePageActivity extends BaseActivity {
    private static final String TAG = "WelcomePageActivity";

    private ViewPager viewPager;
    private FrameLayout backgroundLayout;
    /**
     * Pages for the pager adapter, in page order. Only secondFragment is added, so the pager has
     * exactly one page.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    private WelcomePageTheSecondFragment secondFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onResume....oncreate");
        setContentView(R.layout.activity_welcome_page);
        initViews();
    }

    @Override
    protected boolean registersEventReceiver() {
        return true;
    }

    private void initViews() {
        backgroundLayout = findViewById(R.id.background);
        viewPager = findViewById(R.id.viewpager);
        secondFragment = new WelcomePageTheSecondFragment();
        fragments.add(secondFragment);
        // The list is filled before the adapter is built, so page 0 exists when setCurrentItem(0)
        // runs.
        viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragments));
        // Every callback of this listener is empty, so page changes trigger nothing. It is removed
        // again in onDestroy.
        viewPager.addOnPageChangeListener(new NoOpPageChangeListener());
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onEvent(Event event) {
        // Code 4105 is only logged and the activity stays open. Every other code is ignored.
        switch (event.getCode()) {
            case 4105:
                Logger.info(TAG, "finish");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // viewPager is assigned in onCreate, so it is non-null by the time the activity is
        // destroyed.
        viewPager.clearOnPageChangeListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the return from the Bluetooth settings screen that
        // the second page opens, so the device list is checked again after the user leaves that
        // screen.
        SPPClientManager.getInstance().getDeviceList(deviceCallback);
    }

    /**
     * Any non-empty list means a device is already available, so the welcome flow is skipped.
     * finish() after startActivity keeps back navigation from returning here. An empty list leaves
     * this page showing.
     */
    DeviceListCallback deviceCallback = new DeviceListCallback() {
        @Override
        public void onDevicesFound(ArrayList<BluetoothDevice> devices) {
            if (devices.size() > 0) {
                Logger.debug(TAG, "device has bound finish page");
                Intent intent = new Intent(WelcomePageActivity.this, ClickGuideActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed by returning true, so the default handling that would finish
                // the activity never runs. Instead, event 8202 with true is broadcast locally.
                // Other keys fall through to the superclass.
                LocalBroadcastHelper.sendEvent(new Event(8202, true));
                Logger.info(TAG, "finish");
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class NoOpPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
