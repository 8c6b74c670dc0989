/*
 * Keeps upgrade event records grouped by storage key and queues them for upload on a background
 * executor. setUpgradeData must run first to supply the map and tag. upgradeAppData then turns a
 * package name into its storage keys and calls uploadAndRemove for each. A key with data gets an
 * UpgradeEventsTask and is dropped from the shared map. The task sends each inner record list
 * through EventSender.
 */
package com.huawei.hianalytics;

import com.huawei.perrier.ota.base.util.Logger;

import java.util.List;
import java.util.Map;

public class UpgradeDataManager {

    private static UpgradeDataManager instance;

    private Map<String, Map<String, List<EventRecord>>> upgradeData;

    private String appTag;

    /**
     * Checks outside the lock and again inside createInstance, so only calls before the instance
     * exists take the lock.
     */
    public static UpgradeDataManager getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new UpgradeDataManager();
        }
    }

    private void uploadAndRemove(String spKey) {
        Map<String, List<EventRecord>> instanceData = upgradeData.get(spKey);
        // A missing or empty key only logs, so package keys without data are skipped quietly.
        if (instanceData == null || instanceData.size() <= 0) {
            Logger.info("UpgradeDataManager",
                    "instanceData is null，not have this spKey data,or instanceData size == 0," + spKey);
            return;
        }
        // 遍历instanceData，上传数据
        TaskExecutor.execute(new UpgradeEventsTask(instanceData, spKey, appTag));
        Logger.info("UpgradeDataManager", "remove instance data , spkey: " + spKey);
        // Removal comes after queuing, and the task keeps its own reference to the inner map, so a
        // repeat call for the same key finds nothing to queue.
        upgradeData.remove(spKey);
    }

    public synchronized void upgradeAppData(String pkgName) {
        if (upgradeData == null) {
            Logger.warn("UpgradeDataManager", "upgradeData is null");
            return;
        }
        String spKey;
        // For example, "app" queues "app-oper", "app-maint" and "app-diffprivacy" in that order,
        // while the default tag is used as one key.
        if (!"_default_config_tag".equals(pkgName)) {
            spKey = pkgName + "-oper";
            uploadAndRemove(spKey);
            spKey = pkgName + "-maint";
            uploadAndRemove(spKey);
            spKey = pkgName + "-diffprivacy";
        } else {
            spKey = "_default_config_tag";
        }
        uploadAndRemove(spKey);
    }

    /**
     * Until this runs, upgradeAppData only logs a warning and returns.
     */
    public void setUpgradeData(Map<String, Map<String, List<EventRecord>>> upgradeData, String appTag) {
        this.upgradeData = upgradeData;
        Logger.info("UpgradeDataManager", "upgradeData size: " + upgradeData.size());
        this.appTag = appTag;
    }

    public static class UpgradeEventsTask implements Task {
        private Map<String, List<EventRecord>> events;

        private String spKey;

        private String tag;

        UpgradeEventsTask(Map<String, List<EventRecord>> instanceData, String spKey, String tag) {
            this.events = instanceData;
            this.spKey = spKey;
            this.tag = tag;
        }

        @Override
        public void run() {
            Logger.info("UpgradeDataManager", "UpgradeEventsTask is running");
            for (Map.Entry<String, List<EventRecord>> item : this.events.entrySet()) {
                // The array is sized to the list, so toArray fills it in place and one sender goes
                // out per inner key.
                EventRecord[] records = new EventRecord[item.getValue().size()];
                new EventSender(SdkSettingsAccessor.getAppContext(), this.spKey, item.getValue().toArray(records),
                        this.tag, "").send();
            }
        }
    }
}
