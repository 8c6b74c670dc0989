/*
 * Runs an app-update check through the update SDK and reports whether a newer version exists.
 * check stores the context and starts the query with the shared callback. The SDK later calls
 * onUpdateInfo, which tells the registered listener true or false and, when upgrade info is
 * present, shows the SDK's update dialog over the stored context. setListener has to run before
 * the result arrives for the result to reach a listener, and release unregisters the callback from
 * the SDK. All state is static, so each check or setListener call replaces the earlier context or
 * listener.
 */
package com.huawei.perrier.ota.ui.utils;

import android.content.Context;
import android.content.Intent;

import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.updatesdk.UpdateSdkAPI;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;

public class UpdateChecker {
    public interface UpdateListener {
        void onUpdateChecked(boolean hasNewVersion);
    }
    /**
     * Single static listener; while it is null, results are only logged.
     */
    private static UpdateListener listener = null;
    /**
     * Kept so the asynchronous callback can show the dialog; it always holds the context from the
     * latest check.
     */
    private static Context context;
    //1.释放已注册的回调实例
    public static void release() {
        UpdateSdkAPI.releaseCallBack();
    }
    //2.创建回调函数的实例
    public static CheckUpdateCallBack callback = new CheckUpdateCallBack() {
        @Override
        public void onUpdateInfo(Intent intent) {
            // A null intent leads to no listener call at all.
            if (intent != null) {
                //通过该状态码，检测版本更新请求执行结果
                int status = intent.getIntExtra("status", -99);
                Logger.info("UpdateAppUtils", "onUpdateInfo status ==" + status);
                //通过该错误码，获取更新服务返回的错误码
                int failCause = intent.getIntExtra("failcause", -99);
                Logger.info("UpdateAppUtils", "onUpdateInfo rtnCode ==" + failCause);
                //通过该错误原因，获取更新服务返回的错误原因
                String failReason = intent.getStringExtra("failreason");
                //获取新版本信息
                boolean compulsoryUpdateCancel = intent.getBooleanExtra("compulsoryUpdateCancel", false);
                Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                Logger.info("UpdateAppUtils", "onUpdateInfo info ==" + info);
                // Only an ApkUpgradeInfo counts as a new version; a missing extra or one of
                // another type reports false. The listener is told before the dialog is shown.
                if (info != null && info instanceof ApkUpgradeInfo) {
                    if(listener != null){
                        listener.onUpdateChecked(true);
                    }
                    ApkUpgradeInfo appInfo = (ApkUpgradeInfo) info;
                    //可选择是否展示更新
                    UpdateSdkAPI.showUpdateDialog(context, appInfo, false);
                    Logger.warn("UpdateAppUtils", "onUpdateInfo status: "
                            + status
                            + ",failcause: "
                            + failCause
                            + ",isExit: "
                            + compulsoryUpdateCancel
                            + ",updateInfo: "
                            + info.toString());
                } else {
                    if(listener != null){
                        listener.onUpdateChecked(false);
                    }
                }
            }
        }

        @Override
        public void onMarketInstallInfo(Intent intent) {
            if (intent != null) {
                int installState = intent.getIntExtra("installState", -99);
                int downloadStatus = intent.getIntExtra("downloadStatus", -99);
                Logger.warn("UpdateAppUtils", "onMarketInstallInfo installState: "
                        + installState
                        + ",installType: "
                        + intent.getIntExtra("installType", -99)
                        + ",downloadCode: "
                        + downloadStatus);
            }
        }

        @Override
        public void onMarketStoreError(int responseCode) {
            Logger.warn("UpdateAppUtils", "onMarketStoreError responseCode: " + responseCode);
        }

        @Override
        public void onUpdateStoreError(int responseCode) {
            Logger.warn("UpdateAppUtils", "onUpdateStoreError responseCode: " + responseCode);
        }
    };

    /**
     * Overwrites the stored context on each call, so the dialog appears over the context of the
     * most recent check.
     */
    public static void check(Context context){
        UpdateChecker.context = context;
        //3.查询更新信息。
        UpdateSdkAPI.checkAppUpdate(context, callback, false, false);
    }
    public static void setListener(UpdateListener listener){
        UpdateChecker.listener = listener;
    }
}
