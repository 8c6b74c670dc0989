/*
 * Stand-in for the app store's update SDK callback (com.huawei.updatesdk), which no registry here
 * serves: the four answers ui/utils/UpdateChecker implements.
 */
package com.huawei.updatesdk.service.otaupdate;

import android.content.Intent;

public interface CheckUpdateCallBack {
    void onUpdateInfo(Intent intent);

    void onMarketInstallInfo(Intent intent);

    void onMarketStoreError(int responseCode);

    void onUpdateStoreError(int responseCode);
}
