/*
 * Stand-in for the app store's update SDK (com.huawei.updatesdk), which no registry here serves.
 * Only the members ui/utils/UpdateChecker calls. As a store that holds no newer build of this app,
 * it answers every check later on the main thread, through the callback's onUpdateInfo, with an
 * intent that carries a status and no "updatesdk_update_info": no update is available.
 */
package com.huawei.updatesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public final class UpdateSdkAPI {
    /** Status put in the answer's "status" extra when the store has no newer build. */
    private static final int STATUS_NO_UPDATE = 3;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static CheckUpdateCallBack callBack;

    private UpdateSdkAPI() {
    }

    public static void checkAppUpdate(Context context, CheckUpdateCallBack checkCallBack,
                                      boolean showImmediate, boolean forceUpdate) {
        callBack = checkCallBack;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // A callback released meanwhile hears nothing.
                if (callBack != null) {
                    Intent answer = new Intent();
                    answer.putExtra("status", STATUS_NO_UPDATE);
                    callBack.onUpdateInfo(answer);
                }
            }
        });
    }

    /** Never reached here: this store offers no ApkUpgradeInfo, so there is nothing to show. */
    public static void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
    }

    public static void releaseCallBack() {
        callBack = null;
    }
}
