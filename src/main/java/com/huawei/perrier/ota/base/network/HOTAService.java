/*
 * Bound Android service that asks a server for newer firmware, downloads the firmware's file list
 * and archive, checks them by MD5 and extracts the firmware binary into app-private storage. A
 * check runs from checkNewVersion to parseComponents, then to downloadFileList, then to
 * parseVersionFile, which compares versions and broadcasts an Event code. downloadFirmware relies
 * on downloadUrl, firmwareFileName and firmwareSize, which only a completed check sets. The
 * isSilent flag, passed as true by the periodic task, suppresses most failure broadcasts. The
 * stored version and firmware name live in PreferenceUtil.
 */
package com.huawei.perrier.ota.base.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Xml;

import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.base.util.ServerConfig;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.ui.BaseService;
import com.huawei.perrier.ota.spp.callback.DeviceInfo;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;
import com.huawei.perrier.ota.ui.utils.NetworkUtils;
import com.huawei.perrier.ota.ui.utils.Notifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HOTAService extends BaseService {
    private static final String  TAG                 = "HOTAService";
    private final        String  FILE_LIST_NAME      = "filelist.xml";
    private final        int     checkIntervalSeconds        = 60 * 60;    // check interval second
    /**
     * Twelve hours in seconds; checkRunnable multiplies it by 1000 to get the delay in
     * milliseconds between periodic checks.
     */
    private final        int     checkRepeatSeconds  = 12 * 60 * 60; // repeat check interval
    private Handler handler = new Handler();
    /**
     * Set by cancelDownload and cleared when a download starts; while true, firmware progress and
     * success callbacks broadcast nothing.
     */
    private boolean downloadCanceled = false;                              // is manual cancel download
    /**
     * Reset to false by each checkNewVersion; when true, a response is not parsed and
     * parseVersionFile returns before saving or announcing a version.
     */
    private boolean stopCheck = false;
    /**
     * Last percentage broadcast, so progress events go out once per whole-percent change; starting
     * at -1 lets 0% be reported.
     */
    private int     lastProgress     = -1;
    private final String  DOWNLOAD_CANCELED_MSG    = "Download canceled";
    /**
     * Entries from the most recently parsed file list; both parseFileList and parseVersionFile
     * overwrite it.
     */
    private List<OtaFileEntry> fileEntries;
    /**
     * URL of the data component from the last check; downloadFirmware fetches from it.
     */
    private String  downloadUrl;
    /**
     * Source path of the .zip entry in the file list; used as the download target name and as the
     * archive that unzipFirmware opens.
     */
    private String  firmwareFileName;
    /**
     * Byte size of that zip entry; it is the denominator for download percentages and the input
     * for the size text.
     */
    private int     firmwareSize     = 0;
    private boolean deviceConfirmed = false;
    // check new version task
    private Runnable checkRunnable   = new Runnable() {
        @Override
        public void run() {
            if (isNetworkAvailable()) {
                checkNewVersion(true);
            }
            handler.postDelayed(this, checkRepeatSeconds * 1000);
        }
    };
    private        IBinder binder           = new LocalBinder();

    /**
     * Removing any pending run first keeps repeated calls from starting parallel loops; the first
     * check fires after 2 seconds.
     */
    public void startCheckNewVersion() {
        Logger.d(TAG, "startCheckNewVersion");
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, 2000);
    }

    @Override
    public void onEvent(Event event) {
        switch (event.getCode()) {
            case 0:
                int state = (int) event.getData();
                if (state == 0) {
                    deviceConfirmed = false;
                }
                break;
            case 7:
                Logger.d(TAG, "device confirmed");
                deviceConfirmed = true;
                break;
            default:
                break;
        }
    }

    private void saveVersion(String version) {
        PreferenceUtil.saveNewVersion(version);
    }

    /**
     * Routes each JSON component by fileId suffix: the file-list component starts
     * downloadFileList, and the data component's URL is kept for downloadFirmware. With
     * ServerConfig.useCotaParam the suffixes are "-config" and "-Data", otherwise "_Filelist" and
     * "_Data". A missing key or malformed JSON ends the loop and, unless silent, broadcasts 12291.
     */
    private void parseComponents(String result, final boolean isSilent) {
        try {
            JSONArray array = new JSONArray(result);
            Logger.d(TAG, "length of components:" + array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                Logger.d(TAG, "Components " + i + ": ");
                String ver = jsonObject.getString("ver");
                String signature = jsonObject.getString("signature");
                String downloadUrl = jsonObject.getString("downloadUrl");
                String fileId = jsonObject.getString("fileId");
                Logger.d(TAG, "ver:" + ver + "signature:" + signature + "fileId:" + fileId);
                Logger.d(TAG, "downloadUrl:" + downloadUrl);
                if (ServerConfig.useCotaParam) {
                    if (fileId.endsWith("-config")) {
                        downloadFileList(downloadUrl, isSilent);
                    } else if (fileId.endsWith("-Data")) {
                        this.downloadUrl = downloadUrl;
                    }
                } else {
                    if (fileId.endsWith("_Filelist")) {
                        downloadFileList(downloadUrl, isSilent);
                    } else if (fileId.endsWith("_Data")) {
                        this.downloadUrl = downloadUrl;
                    }
                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, "error: ", e);
            if (!isSilent) {
                LocalBroadcastHelper.sendEvent(new Event(12291)); // check failed
            }
        }
    }

    /**
     * Parses the stored file list XML into fileEntries. Any I/O or parse exception returns false
     * and leaves fileEntries as it was before the call.
     */
    private boolean parseFileList(File file) {
        try {
            FileListParser parser = new FileListParser();
            try (FileInputStream in = new FileInputStream(file)) {
                Xml.parse(in, Xml.Encoding.UTF_8, parser);
            }
            fileEntries = parser.getFiles();
            for (OtaFileEntry fileEntry : fileEntries) {
                Logger.d(TAG, fileEntry.getSourcePath());
                Logger.d(TAG, fileEntry.getDestPath());
                Logger.d(TAG, fileEntry.getOperation());
                Logger.d(TAG, fileEntry.getMd5());
                Logger.d(TAG, fileEntry.getSize() + "");
                Logger.d(TAG, "--------------------");
            }
        } catch (Exception e) {
            Logger.e(TAG, "error:", e);
            return false;
        }
        return true;
    }

    /**
     * Parses the downloaded file list and remembers a .zip entry's path and size as the firmware
     * to fetch. It then compares the list's version with the device's version and with the stored
     * version. It returns false only when an exception occurs, which callers turn into a failure
     * broadcast when not silent.
     */
    private boolean parseVersionFile(File file, boolean isSilent) {
        try {
            FileListParser parser = new FileListParser();
            try (FileInputStream in = new FileInputStream(file)) {
                Xml.parse(in, Xml.Encoding.UTF_8, parser);
            }
            fileEntries = parser.getFiles();
            for (OtaFileEntry fileEntry : fileEntries) {
                Logger.d(TAG, fileEntry.getDestPath() + "size:" + fileEntry.getSize() + "md5:" + fileEntry.getMd5());
                // 找zip文件
                if (fileEntry.getSourcePath().endsWith(".zip")) {
                    // If the list holds several zip entries, the last one wins.
                    firmwareFileName = fileEntry.getSourcePath();
                    Logger.d(TAG, "hotafile mUpdateCotaParaFileName==" + firmwareFileName);
                    firmwareSize = fileEntry.getSize();
                }
            }
            String newVersion = parser.getParaVersion();
            String curNewVersion = getNewVersion();
            String deviceVersion = DeviceInfo.getSoftVersion();
            Logger.d(TAG, "version check result: " + newVersion);
            Logger.d(TAG, "current new version: " + curNewVersion);
            Logger.d(TAG, "current device version: " + deviceVersion);

            // Versions are compared only for string equality, not ordered.
            if (!deviceVersion.equals(newVersion)) {
                PreferenceUtil.put("HAS_NEW_VERSION", true);
                if (newVersion.equals(curNewVersion)) {// 有新版本并且和之前一致
                    Logger.d(TAG, "find new cloud version is equals known");
                    // A silent check that finds an already known version only refreshes the flag
                    // and sends 12299; it shows no new-version notice.
                    if (isSilent) {
                        PreferenceUtil.put("HAS_NEW_VERSION", true);
                        LocalBroadcastHelper.sendEvent(new Event(12299));
                    } else if (isLocalFirmwareValid()) {
                        LocalBroadcastHelper.sendEvent(new Event(12290, getNewVersion())); // check succeeded
                    } else {
                        // Deletes non-XML files so a new download starts clean while the freshly
                        // downloaded list is kept.
                        deleteCotaLocalFiles();
                        // A stop requested during parsing skips the broadcast but still returns
                        // success.
                        if (stopCheck) return true;
                        sendFindNewVersionBroadcast(isSilent);
                    }
                } else {
                    Logger.d(TAG, "find new cloud version");
                    // Local files are deleted before the stop check, but saveVersion runs after
                    // it, so a stopped check leaves the stored version unchanged.
                    deleteCotaLocalFiles(); 
                    if (stopCheck) return true;
                    saveVersion(newVersion);
                    sendFindNewVersionBroadcast(isSilent);
                }
            } else {// 无新版本
                Logger.d(TAG, "no new cloud version");
                // Equal versions store the version and clear the flag; 12299 goes out in both
                // modes and 12296 only for interactive checks.
                saveVersion(newVersion);
                PreferenceUtil.put("HAS_NEW_VERSION", false);
                LocalBroadcastHelper.sendEvent(new Event(12299));
                if (!isSilent) {
                    LocalBroadcastHelper.sendEvent(new Event(12296)); // no new version
                }
                return true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "error:", e);
            return false;
        }
        return true;
    }

    private void saveFirmwareName(String name) {
        PreferenceUtil.put("HOTA_FIRMWARE", name);
    }

    /**
     * Downloads the file list to FILE_LIST_NAME in app storage and passes it to parseVersionFile.
     * A download or parse failure broadcasts 12291 only when not silent.
     */
    private void downloadFileList(String downloadUrl, final boolean isSilent) {
        Logger.d(TAG, "call downloadCotaFilelist");
        // Resets the cancel flag that gates broadcasts from the firmware download callbacks.
        downloadCanceled = false;
        ProgressCallback<File> progressCallback = new ProgressCallback<File>() {
            @Override
            public void onProgress(long total, long current) {
                Logger.d(TAG, "download " + FILE_LIST_NAME + " onProgress total:" + total + " current:" + current);
            }

            @Override
            public void onSuccess(File file) {
                Logger.d(TAG, "download " + FILE_LIST_NAME + " succeed." + file.getPath());
                if (!parseVersionFile(file, isSilent) && !isSilent) {
                    LocalBroadcastHelper.sendEvent(new Event(12291));
                }
            }

            @Override
            public void onError(String error) {
                Logger.d(TAG, "download " + FILE_LIST_NAME + " failed: " + error);
                if (!isSilent) {
                    LocalBroadcastHelper.sendEvent(new Event(12291));
                }
            }
        };
        // An interactive check first cancels every running download, including a firmware download
        // in progress; silent checks leave them running.
        if (!isSilent) {
            Logger.d(TAG, "cancelAllDownload");
            OkhttpUtils.getInstance().cancelAll();
        }
        OkhttpUtils.getInstance().downloadFile(getApplicationContext(), downloadUrl, FILE_LIST_NAME, progressCallback);
    }

    /**
     * An interactive check always sends 12289. A silent check sends nothing while an OTA is
     * running. Otherwise it sends 12295 when a network is connected, or 12298 when not, and shows
     * a notification as well if ConnectionManager reports state 3.
     */
    private void sendFindNewVersionBroadcast(final boolean isSilent) {
        Logger.d(TAG, "sendFindNewVersionBroadcast");
        Event event;
        if (!isSilent) {
            event = new Event(12289, getNewVersion()); // new version found
            LocalBroadcastHelper.sendEvent(event);
        } else {
            if (ProtocolAPI.getInstance().isOtaing()) {// ota进行中不提醒
                return;
            }
            if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                event = new Event(12295, getNewVersion());
            } else {
                if (ConnectionManager.getState() == 3) {
                    Notifier.showNewVersion(getNewVersion());
                }
                event = new Event(12298, getNewVersion());
            }
            LocalBroadcastHelper.sendEvent(event);
        }
    }

    /**
     * Extracts the first .bin or .dfu entry of the archive into a private file named after the
     * stored version plus ".bin", so version 1.2.3 gives 1.2.3.bin, and saves that name. It
     * returns false if the archive cannot be opened or holds no such entry. It also returns false
     * if an entry name contains "../", because the thrown exception is caught here.
     */
    private boolean unzipFirmware(String fileName) {
        boolean result = false;
        ZipInputStream zipInputStream = null;
        ZipEntry zipEntry = null;
        FileOutputStream fos = null;
        try {
            zipInputStream = new ZipInputStream(getApplicationContext().openFileInput(fileName));
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                System.out.println(entryName);
                if (entryName.contains("../")) {
                    throw new Exception("unsecurity zipfile!");
                }
                if (entryName.endsWith(".bin") || entryName.endsWith(".dfu")) {
                    // The name ends in .bin even when the entry is a .dfu file.
                    String firmwareName = getNewVersion() + ".bin";
                    Logger.d(TAG, "firmwareName: " + firmwareName);
                    fos = getApplicationContext().openFileOutput(firmwareName, Context.MODE_PRIVATE);
                    int len = -1;
                    byte[] buffer = new byte[1024];
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        fos.flush();
                    }
                    saveFirmwareName(firmwareName);
                    result = true;
                    // Stops at the first matching entry, so any later firmware entries are
                    // ignored.
                    break;
                } else {
                    Logger.d(TAG, "unzip " + entryName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads the active network's availability; no active network counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isAvailable();
        }
        return false;
    }

    /**
     * Deletes every file in the app files directory except one excluded name, including the XML
     * file list; deleteCotaLocalFiles differs by also keeping .xml files. File.delete does not
     * remove non-empty directories.
     */
    private void deleteLocalFiles() {
        Logger.d(TAG, "delete all local file.");
        File path = getApplicationContext().getFilesDir();
        if (path != null) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.getName().equals("hianalytics")) {
                        Logger.d(TAG, "delete local file: " + f.getName());
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Reparses the stored file list and requires each listed source file to exist and to match its
     * listed MD5, ignoring case. The first missing file, mismatch or hashing error returns false,
     * and an empty list passes with true.
     */
    private boolean isLocalFirmwareValid() {
        File configFile = getApplicationContext().getFileStreamPath(FILE_LIST_NAME);
        if (!configFile.exists()) {
            return false;
        }
        if (!parseFileList(configFile)) {
            return false;
        }
        if (fileEntries == null) {
            return false;
        }
        for (OtaFileEntry fileEntry : fileEntries) {
            if (!getApplicationContext().getFileStreamPath(fileEntry.getSourcePath()).exists()) {
                return false;
            } else {
                boolean result = false;
                try {
                    String md5 = FileMd5.computeMd5(getApplicationContext(), fileEntry.getSourcePath());
                    Logger.d(TAG, "getHash result of " + fileEntry.getSourcePath() + " = " + md5);
                    Logger.d(TAG, "getMd5 result of " + fileEntry.getSourcePath() + " = " + fileEntry.getMd5());
                    if (fileEntry.getMd5().equalsIgnoreCase(md5)) {
                        result = true;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "error:", e);
                    result = false;
                }
                if (!result) return false;
            }
        }
        return true;
    }

    /**
     * Builds the version query URL and fetches it with the device serial. A successful body goes
     * to parseComponents, and a non-success status clears HAS_NEW_VERSION. An empty base URL
     * broadcasts 12291 unless silent. An empty device name sends no request and no event, even for
     * interactive callers.
     */
    public void checkNewVersion(final boolean isSilent) {
        Logger.d(TAG, "call checkCotaNewVersion");
        stopCheck = false;
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d(TAG, e.toString());
                if (!isSilent) {
                    LocalBroadcastHelper.sendEvent(new Event(12291));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.d(TAG, "onResponse: " + response.toString());
                if (response.isSuccessful()) {
                    // string() reads and closes the body, while the failure branch closes the
                    // response explicitly.
                    String result = response.body().string();
                    Logger.d(TAG, "response ----->" + result);
                    Logger.d(TAG, "stopCheckNewVersion: " + stopCheck);
                    if (!stopCheck) parseComponents(result, isSilent);
                } else {
                    Logger.d(TAG, "response not success");
                    response.close();
                    PreferenceUtil.put("HAS_NEW_VERSION", false);
                    if (!isSilent) {
                        LocalBroadcastHelper.sendEvent(new Event(12296));
                    }
                }
            }
        };
        String checkVersionUrl = ServerConfig.buildParamUrl();
        if (TextUtils.isEmpty(checkVersionUrl)) {
            Logger.e(TAG, "check new version url is null");
            if (!isSilent) {
                LocalBroadcastHelper.sendEvent(new Event(12291));
            }
            return;
        }
        String deviceModel = DeviceInfo.getDeviceName();
        Logger.d(TAG, "checkNewVersion deviceModel: " + deviceModel);
        if (!TextUtils.isEmpty(deviceModel)) {
            String productId = "BTFPERRIERA";
            // The product id is the text before the first hyphen, so "ABC-L09" gives "ABC"; a name
            // without a hyphen is used whole. The default is used only when split returns an empty
            // array, as it does for "-".
            String[] splitResult = deviceModel.split("-");
            if (splitResult != null && splitResult.length > 0) {
                productId = splitResult[0];
            }
            // The id is appended directly, so the base URL from ServerConfig must end where the
            // product id value belongs.
            checkVersionUrl += productId;
            checkVersionUrl += "&ParamVersion=" + DeviceInfo.getSoftVersion();
            checkVersionUrl += "&DeviceName=CMG0-PERRIER&EMUI=9.0.110&Vendorcountry=all_cn&BaseVersion=HMA-LGRP1-CHN 9.0.0.116M";
            Logger.d(TAG, "cota version check url: " + checkVersionUrl);

            String deviceSn = DeviceInfo.getDeviceSn();
            Logger.d(TAG, "device sn: " + deviceSn);
            OkhttpUtils.getInstance().fetchWithDeviceId(checkVersionUrl, deviceSn, callback);
        }
    }

    public String getNewVersion() {
        return PreferenceUtil.getVersion();
    }

    public String getSavedFirmwareName() {
        return PreferenceUtil.get("HOTA_FIRMWARE", "");
    }

    public boolean isDownloading() {
        return OkhttpUtils.getInstance().hasRunningTasks();
    }

    /**
     * The flag is set before cancelling so that callbacks triggered by the cancel see it and send
     * no broadcasts. cancelAll also stops a file-list download that is running.
     */
    public void cancelDownload() {
        downloadCanceled = true;
        OkhttpUtils.getInstance().cancelAll();
    }

    @Override
    protected boolean registersEventReceiver() {
        return true;
    }

    /**
     * Converts bytes to megabytes with one decimal, so 3,145,728 bytes gives "3.0". German locales
     * get a space before MB.
     */
    public String getFirmwareSizeText() {
        double sizeMb = firmwareSize / 1024.00 / 1024.00;
        String text = String.format("%.1f", sizeMb);
        return "de".equals(getResources().getConfiguration().locale.getLanguage()) ? text + " MB" : text + "MB";
    }

    /**
     * Bytes received so far, updated by progress callbacks and used as the resume offset. A later
     * downloadFirmware continues from this point until resetProgress sets it to zero.
     */
    private long downloadedBytes = 0;

    public void resetProgress() {
        downloadedBytes = 0;
    }

    /**
     * Starts or resumes the download from downloadUrl into firmwareFileName. On success it checks
     * every file-list entry by MD5, unzips the archive and broadcasts 12293 with the saved name. A
     * failed check or a failed unzip deletes the local files and sends 12292 with true.
     */
    public void downloadFirmware() {
        Logger.d(TAG, "call downloadCotaFirmware");
        downloadCanceled = false;
        ProgressCallback<File> progressCallback = new ProgressCallback<File>() {
            @Override
            public void onProgress(long total, long current) {
                Logger.d(TAG, "download Cota Firmware onProgress total:" + total + " current:" + current);
                downloadedBytes = current;
                // Percentage of firmwareSize; 1,572,864 of 3,145,728 bytes gives 50.
                int downloadProgress = (int) (current * 100 / firmwareSize);
                if (lastProgress != downloadProgress) {
                    Logger.d(TAG, "download progress: " + downloadProgress);
                    if (!downloadCanceled) {
                        LocalBroadcastHelper.sendEvent(new Event(12294, downloadProgress)); // download progress
                    }
                    lastProgress = downloadProgress;
                }
            }

            @Override
            public void onSuccess(File file) {
                Logger.d(TAG, "download succeed." + file.getPath());
                if (!downloadCanceled) {
                    Event event;
                    if (isLocalFirmwareValid()) {
                        try {
                            if (!unzipFirmware(firmwareFileName)) {
                                throw new Exception("unzip firmware failed");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            deleteLocalFiles();
                            LocalBroadcastHelper.sendEvent(new Event(12292, true)); // download failed
                            return;
                        }
                        event = new Event(12293, getSavedFirmwareName()); // download succeeded
                    } else {
                        deleteLocalFiles();
                        event = new Event(12292, true);
                    }
                    LocalBroadcastHelper.sendEvent(event);
                }
            }

            @Override
            public void onError(final String error) {
                Logger.d(TAG, "download failed: " + error);
                // Waits 2 seconds on the handler before acting. A cancel message deletes the
                // partial files instead of reporting a failure, and any other error sends 12292
                // without a payload.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!error.equalsIgnoreCase(DOWNLOAD_CANCELED_MSG)) {
                            LocalBroadcastHelper.sendEvent(new Event(12292));
                        } else {
                            deleteCotaLocalFiles();
                        }
                    }
                }, 2000);
            }
        };
        Logger.d(TAG, "download url is " + downloadUrl);
        // The offset must be set before resumeDownload so that it applies to this request.
        OkhttpUtils.getInstance().setResumeOffset(downloadedBytes);
        OkhttpUtils.getInstance().resumeDownload(getApplicationContext(), downloadUrl, firmwareFileName, progressCallback);
    }

    /**
     * Deletes downloaded files but keeps .xml files, such as the file list, and one excluded name.
     * This lets a known version be checked again without fetching the list.
     */
    public void deleteCotaLocalFiles() {
        Logger.d(TAG, "delete all cota local file.");
        File path = getApplicationContext().getFilesDir();
        if (path != null) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.getName().endsWith(".xml") && !f.getName().equals("hianalytics")) {
                        Logger.d(TAG, "delete local file: " + f.getName());
                        f.delete();
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "Service onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // Stops the periodic check so the handler no longer runs checks for a destroyed service.
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Returned from onBind so that clients in the same process can call the service's public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public HOTAService getService() {
            return HOTAService.this;
        }
    }
}
