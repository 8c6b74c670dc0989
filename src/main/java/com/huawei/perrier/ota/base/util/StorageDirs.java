/*
 * Builds fixed cache and SD-card directory paths under a V10044_release folder when the class
 * loads, and creates a directory only when its getter runs. Loading the class calls
 * MyApplication.getInstance(), which must already be available. getLogDir picks the SD-card folder
 * or the in-app log folder according to a stored preference.
 */
package com.huawei.perrier.ota.base.util;

import android.os.Environment;
import android.support.annotation.NonNull;

import com.huawei.perrier.ota.MyApplication;

import java.io.File;

public class StorageDirs {

    private static final String cacheRootDir = MyApplication.getInstance().getCacheDir() + File.separator
            + "V10044_release" + File.separator;
    private static final String cacheDir = cacheRootDir + "cache" + '/';
    private static final String photoDir = cacheRootDir + "photo" + '/';

    private static final String objectDir = cacheDir + "object" + '/';
    private static final String crashDir = cacheRootDir + "crash" + '/';
    private static final String logDir = cacheRootDir + "log" + '/';
    /**
     * When external storage is neither mounted nor built in, the prefix is empty and the path
     * starts at the filesystem root: /com.huawei.perrier/V10044_release/.
     */
    private static final String sdCardRootDir = getExternalStoragePath()
            + File.separator + "com.huawei.perrier" + File.separator
            + "V10044_release" + File.separator;


    /**
     * A failed mkdirs is only logged; the path is returned anyway, so callers must cope with a
     * directory that does not exist.
     */
    public static String getAppLogDir() {
        File file = new File(logDir);
        if (!file.exists() && !file.mkdirs()) {
            Logger.info("getAppLogDir", "mkdirs failed path == " + logDir);
        }
        return logDir;
    }

    /**
     * Works depth-first, deleting children before their directory, and stops at the first failure,
     * leaving the remaining entries in place. If list() returns null, the method returns true
     * without calling delete on that directory.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children == null) {
                return true;
            }
            for (int i = 0; i < children.length; i++) {
                if (!deleteRecursive(new File(fileOrDirectory, children[i]))) {
                    return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * True when the external storage state is MEDIA_MOUNTED or the primary external storage is not
     * removable.
     */
    public static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                || !Environment.isExternalStorageRemovable();
    }

    @NonNull
    public static String getExternalStoragePath() {
        return isSdCardMounted()
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "";
    }

    @NonNull
    public static String getSdCardDir() {
        File file = new File(sdCardRootDir);
        if (!file.exists() && !file.mkdirs()) {
            Logger.info("getSDCardDir", "mkdirs failed path == " + sdCardRootDir);
        }
        return sdCardRootDir;
    }


    @NonNull
    public static String getLogDir() {
        // Uses the SD-card path when the isSDLog preference has never been set.
        boolean isSDLog = PreferenceUtil.getBoolean("isSDLog", true);
        return isSDLog ? getSdCardDir() : getAppLogDir();
    }
}
