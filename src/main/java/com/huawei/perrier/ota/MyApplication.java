/*
 * This is the process entry point. onCreate records the instance for the static getters, calls
 * AppContextHolder.init with false, and loads the update, forum and analytics server URLs from
 * string resources into ServerConfig. init later calls AppContextHolder.init again with true. The
 * main-page hooks only log.
 */
package com.huawei.perrier.ota;

import android.app.Application;
import android.content.Context;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.util.AppContextHolder;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.ServerConfig;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the calls below, so any of them that reach getInstance or getAppContext
        // get this object.
        instance = this;
        AppContextHolder.init(this, false);
        ServerConfig.setBaseUrl(getString(R.string.update_server_url));
        ServerConfig.setForumUrl(getString(R.string.forum_url));
        ServerConfig.setAnalyticsUrl(getString(R.string.analytics_url));
    }

    /**
     * Runs once the user has answered the service protocol.
     */
    public void init() {
        AppContextHolder.init(this, true);
    }

    public void onMainPageCreate() {
        Logger.info(TAG, "main page created");
    }

    public void onMainPageDestroy() {
        Logger.info(TAG, "main page destroyed");
    }
}
