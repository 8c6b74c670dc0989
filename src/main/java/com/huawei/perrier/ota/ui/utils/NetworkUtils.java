/*
 * Static helpers for the UI: dp-to-pixel conversion, number and relative-time formatting, a custom
 * toast, Bluetooth and network state checks, foreground and version queries, a double-click guard,
 * and locale tests for right-to-left layout, Chinese and the percent sign. Two static fields are
 * shared by all callers. networkType is rewritten by every updateNetworkType call, and
 * lastClickTime is kept by isFastDoubleClick.
 */
package com.huawei.perrier.ota.ui.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.util.Logger;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {
    /**
     * Result of the most recent updateNetworkType call: 0 means none, 1 cellular, 2 Wi-Fi.
     */
    public static int networkType = 0;
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 is 4.5 + 0.5 = 5.0, which gives 5 px.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }
    public static String formatNumber(int number) {
        return String.format(Locale.getDefault(), "%d", number);
    }

    public static String formatTimeAgo(Date date, Context context) {
        // Elapsed whole seconds since date. A date that is now or in the future (time <= 0)
        // returns the locale-formatted date instead.
        int time = (int) ((new Date().getTime() - date.getTime()) / 1000);
        if (time <= 0) {
            return date.toLocaleString();
        }

        int count;
        // Units are tried from largest to smallest with fixed lengths (365-day years, 30-day
        // months, 7-day weeks), and the first nonzero whole count wins. For example, 100000
        // seconds gives 0 years, months and weeks, then 100000 / 86400 = 1 day. Anything under 60
        // seconds falls through to just_now.
        if ((count = time / 31536000) > 0) {
            return context.getResources().getQuantityString(R.plurals.year_ago, count, count);
        }

        if ((count = time / 2592000) > 0) {
            return context.getResources().getQuantityString(R.plurals.month_ago, count, count);
        }
        if ((count = time / 604800) > 0) {
            return context.getResources().getQuantityString(R.plurals.week_ago, count, count);
        }
        if ((count = time / 86400) > 0) {
            return context.getResources().getQuantityString(R.plurals.day_ago, count, count);
        }
        if ((count = time / 3600) > 0) {
            return context.getResources().getQuantityString(R.plurals.hour_ago, count, count);
        }
        if ((count = time / 60) > 0) {
            return context.getResources().getQuantityString(R.plurals.minutes, count, count);
        }
        return context.getResources().getString(R.string.just_now);
    }
    public static void showToast(Context context, String message) {
        Toast toast = new Toast(context);
        // The toast sits 20 dp above the bottom edge and uses a custom layout whose text goes into
        // tv_message_toast.
        toast.setGravity(Gravity.BOTTOM, 0, dpToPx(context, 20));
        View layout= LayoutInflater.from(context).inflate(R.layout.toast_view, null);
        TextView text = layout.findViewById(R.id.tv_message_toast);
        text.setText(message);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
    public static boolean isBluetoothEnabled() {
        // A device with no Bluetooth adapter counts as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter != null) {
            return adapter.isEnabled();
        }
        return false;
    }
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // 获取网络连接管理的对象
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        // 判断当前网络是否已经连接
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * 判断某个App是否正在前台运行
     */
    public static boolean isAppInForeground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String pkgName = context.getPackageName();
            if(am != null) {
                List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
                if (list == null) {
                    return false;
                }
                Logger.debug("BluetoothUtils", "list size:" + list.size());
                for (ActivityManager.RunningAppProcessInfo process : list) {
                    Logger.debug("BluetoothUtils", "appName:" + process.processName +
                            " appImportance:" + process.importance);
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && process.processName.equals(pkgName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getAppVersionName(Context context) {
        // Returns null when the package lookup fails.
        String versionName = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private static long lastClickTime;

    /**
     * Returns true within 2000 ms of the last accepted call and does not move the timestamp in
     * that case. For example, calls at t, t+1500 and t+2500 return false, true and false. A
     * negative gap, such as after the clock moves back, counts as accepted and resets the
     * timestamp.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (timeD >= 0 && timeD <= 2000) {
            return true;
        } else {
            lastClickTime = time;
            return false;
        }
    }

    public static int updateNetworkType(Context context) {
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final int NETWORK_NONE = 0;
        final int NETWORK_CELLULAR = 1;
        final int NETWORK_WIFI = 2;
        // networkType is reset on every call and then overwritten, so the shared field and the
        // return value always describe this call.
        networkType = NETWORK_NONE;
        // Before Lollipop only the active network is read. A type other than mobile or Wi-Fi
        // leaves the result at none.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            if (connectionManager != null) {
                NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    networkType = NETWORK_NONE;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkType = NETWORK_CELLULAR;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = NETWORK_WIFI;
                }
            }
            return networkType;
        } else {
            Network[] networks = connectionManager.getAllNetworks();

            // Every network is scanned, and the last connected cellular or Wi-Fi entry in the
            // array decides the result. When both are connected, the answer therefore depends on
            // array order.
            for (int j = 0; j < networks.length; j++) {
                //获取ConnectivityManager对象对应的NetworkInfo对象
                NetworkInfo networkInfo = connectionManager.getNetworkInfo(networks[j]);

                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        networkType = NETWORK_CELLULAR;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkType = NETWORK_WIFI;
                    }
                }
            }
            return networkType;
        }
    }
    public static boolean isRtlLayout(){
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())==View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isChineseLocale(final Context context){
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Matches any language code ending in zh, which for standard codes means Chinese of any
        // script or region.
        if(language.endsWith("zh")){
            return true;
        }
        return false;
    }


    public static boolean isTraditionalChinese(final Context context){
        Locale locale = context.getResources().getConfiguration().locale;
        Logger.debug("BluetoothUtils", "local is " + locale.toString());
        String localStr = locale.toString();
        // Locale.toString renders the language, the region, and then the script after '#', as in
        // zh_TW or zh_HK_#Hant. So a TW or HK region, or a trailing Hant script, counts as
        // Traditional, while zh_CN returns false.
        if(localStr.endsWith("TW") || localStr.endsWith("HK")) {
            return true;
        }
        if(localStr.endsWith("Hant")) {
            return true;
        }
        return false;
    }



    public static String getPercentSign(Context context){
        // Arabic gets a separate single character built from its code point, and German gets a
        // space before the sign. Every other language uses a plain '%'.
        if("ar".equals(context.getResources().getConfiguration().locale.getLanguage())){

            return String.valueOf((char)(1642));
        }

        if("de".equals(context.getResources().getConfiguration().locale.getLanguage())){

            return " %";
        }
        return "%";
    }
}
