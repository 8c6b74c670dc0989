/*
 * Shows the splash layout for one second, then opens the main page if the guide has been finished
 * and the guide page otherwise. Each route finishes the splash, so back from the next screen does
 * not return to it, and onDestroy clears any routing still pending.
 */
package com.huawei.perrier.ota.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.PreferenceUtil;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Created with the activity on the main thread, so the delayed routing runs on the UI thread.
     */
    private Handler handler = new Handler();

    private void startMainPage() {
        startActivity(new Intent(this, MainPageActivity.class));
        // Finishing after starting the next screen removes the splash from the back stack.
        finish();
    }

    private void startGuidePage() {
        startActivity(new Intent(this, GuidePageActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Logger.info(TAG, "onCreate");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The guide flag is read when the delay ends, not when onCreate runs.
                if (PreferenceUtil.isGuideFinished()) {
                    startMainPage();
                } else {
                    startGuidePage();
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving within the delay drops the pending routing.
        handler.removeCallbacksAndMessages(null);
    }
}
