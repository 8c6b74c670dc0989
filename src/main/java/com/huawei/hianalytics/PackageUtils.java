/*
 * Asks the Android package manager about other installed apps, using an application context taken
 * from a shared holder. Both methods catch every failure, log a short message under the tag "bi",
 * and return false or an empty string. A caller therefore cannot tell an absent package from an
 * error.
 */
package com.huawei.hianalytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.huawei.perrier.ota.base.util.AppContextHolder;

import java.util.List;

public class PackageUtils {
    private static final String TAG = "bi";

    /**
     * A null context, package manager or application list returns false. Otherwise it scans every
     * installed application (flags 0) and compares package names with equals, so the match is
     * case-sensitive and a null packageName never matches.
     */
    public static boolean isPackageInstalled(String packageName) {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return false;
        }
        try {
            List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(0);
            if (installedApplications == null) {
                return false;
            }
            for (ApplicationInfo applicationInfo : installedApplications) {
                if (applicationInfo.packageName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "exception");
        } catch (Throwable e) {
            Log.e(TAG, "throwable");
        }
        return false;
    }

    /**
     * Reads versionName from getPackageInfo. NameNotFoundException (package not installed), any
     * other exception or a null context each give an empty string.
     */
    public static String getVersionName(String packageName) {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return "";
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersion NameNotFoundException");
            return "";
        } catch (Exception e) {
            Log.e(TAG, "getVersion: " + e.getMessage());
            return "";
        } catch (Throwable e) {
            Log.e(TAG, "throwable");
            return "";
        }
    }
}
