/*
 * Sets the status bar colour and icon style for an activity on Android M and later; on older
 * versions the method changes nothing.
 */
package com.huawei.perrier.ota.ui.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.perrier.R;

/**
 * 状态栏管理.
 */

public class StatusBarUtil {
    /**
     * set status bar style.
     *
     * @param activity 上下文
     * @param isBlue   true 蓝色，false 使用 color
     */
    public static void setStatusBar(final Activity activity, final boolean isBlue, boolean addIconBlack, int color) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This flag is needed for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (isBlue) {
                window.setStatusBarColor(activity.getResources().getColor(R.color.colorBlue));
            } else {
                window.setStatusBarColor(color);
            }
            // true clears every system UI flag, which also removes the light-status-bar flag, so
            // icons draw light; false sets only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which draws dark
            // icons. Either way, any other flags on the decor view are overwritten.
            if (addIconBlack) {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

}
