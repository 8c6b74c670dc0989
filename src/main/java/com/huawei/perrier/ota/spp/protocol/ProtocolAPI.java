/*
 * Drives a request/response protocol with a connected device and runs its firmware update and log
 * download. Commands that expect an answer go through sendQueue one at a time: the head is written
 * and retried on a timer, and it is removed when onResponse matches it or its retries run out,
 * which then starts the next one. sendBytes writes without queuing. During an update, startOta
 * loads the file, queries OTA state and parameters, and switches transfer on; it then serves each
 * data request that onNotify passes to handleOtaData, and an inactivity timer ends the update if
 * the device goes quiet. Log download chains 512-byte requests from handleLogData into a file, and
 * results reach callers through ProtocolCallback and local broadcast events.
 */
package com.huawei.perrier.ota.spp.protocol;

import android.text.TextUtils;

import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.AppContextHolder;
import com.huawei.perrier.ota.base.util.ByteUtil;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.StorageDirs;
import com.huawei.perrier.ota.base.util.ToastUtils;
import com.huawei.perrier.ota.spp.packet.AppMessage;
import com.huawei.perrier.ota.spp.packet.PendingCommand;
import com.huawei.perrier.ota.spp.callback.DeviceInfo;
import com.huawei.perrier.ota.spp.callback.ProtocolCallback;
import com.huawei.perrier.ota.spp.connection.BaseConnectionManager;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.spp.entity.DeviceVersion;
import com.huawei.perrier.ota.spp.entity.LogData;
import com.huawei.perrier.ota.spp.entity.OTAData;
import com.huawei.perrier.ota.spp.entity.OTASize;
import com.huawei.perrier.ota.spp.protocol.log.LogDataHandleHelper;
import com.huawei.perrier.ota.spp.protocol.main.CommandBuilder;
import com.huawei.perrier.ota.spp.protocol.main.LinkDataHandleHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used as one shared instance from getInstance, with queue, OTA and log state kept in its fields;
 * caller threads and both timer threads enter it, and sendQueue and sending are changed under the
 * sendQueue monitor.
 */
public class ProtocolAPI {

    /**
     * When true, a missing OTA file in startOta also shows a toast.
     */
    public static boolean debugEnabled;
    /**
     * Commands awaiting an answer, in send order; index 0 is the one written and waiting, and the
     * list's own monitor guards it.
     */
    private List<PendingCommand> sendQueue = new ArrayList<>();
    /**
     * Timer thread that runs the per-command retry tasks.
     */
    private Timer timer = new Timer();
    /**
     * Retry task of the head command; cancelled when a matching response arrives or the queue is
     * cleared.
     */
    private TimerTask resendTask;
    /**
     * True while the head command is in flight; sendNextCommand starts nothing while it is set.
     */
    private boolean sending = false;
    /**
     * Attempts for the head command minus one: sendNextCommand sets it to -1, so the first
     * resendCommand call makes it 0.
     */
    private int resendCount = 0;
    /**
     * Device offset of the log chunk most recently requested, advanced by 512 per chunk.
     */
    private int logOffset;
    /**
     * Total log bytes received in this transfer; the transfer stops at 2076672.
     */
    private int logBytesWritten;
    /**
     * Log bytes received since the last chunk request; reaching 512 triggers the next request.
     */
    private int chunkBytes;
    /**
     * True from the first getLogContent call until endLogTransfer; while set, further
     * getLogContent calls only queue requests.
     */
    private boolean logging = false;
    private FileOutputStream logStream;
    /**
     * Caller of the log transfer; it is told once and then set to null, so neither success nor
     * failure is reported twice.
     */
    private ProtocolCallback callback;
    /**
     * Whole update image in memory, filled by loadOtaFile and dropped by endOta; handleOtaData
     * slices packets from it.
     */
    private byte[] otaFileBytes;
    /**
     * Milliseconds the device may stay silent between data requests before the update ends with
     * code 1; endOta restores 30000.
     */
    public int otaDataTimeout = 30000;
    public int otaTimeout = 60 * 3 * 1000;
    /**
     * Pending inactivity task on timeoutTimer, null when none is armed.
     */
    private TimerTask timeoutTask;
    /**
     * Full packet size; each OTA packet carries packetSize - 9 bytes of file data, so it has to
     * exceed 9 before data requests arrive. endOta resets it to 0.
     */
    public int packetSize = 0;
    public int otaInterval = 0;
    /**
     * When 1, handleOtaData sends each request's package data back to the device before serving
     * it.
     */
    public int otaMode = 0;
    private int commandTimeout = 60 * 1000;
    /**
     * True from startOta or startOtaWithVersion until endOta; it refuses a second start and
     * decides whether device data requests are served or cancelled.
     */
    private boolean isOtaing = false;
    /**
     * Number of data requests in this update that repeated the previous request's offset; reported
     * with result 4.
     */
    private int misCount;
    /**
     * When set, each served data request also broadcasts event 8207.
     */
    private boolean eventEnabled = false;
    /**
     * Separate timer thread for the OTA inactivity task.
     */
    private Timer timeoutTimer = new Timer();
    /**
     * File offset of the previous data request; -1 before the first one, so any offset counts as
     * new.
     */
    private int lastAddress = -1;

    /**
     * Private, so the enum's single instance is the only one created.
     */
    private ProtocolAPI() {
    }

    /**
     * Holds the one instance; the enum constant, and with it the instance, is created once when
     * the enum is first used.
     */
    public enum Singleton {
        SINGLETON;

        private ProtocolAPI instance = new ProtocolAPI();

        public ProtocolAPI getInstance() {
            return instance;
        }
    }

    /**
     * Same instance on every call, so all callers share one queue and one OTA state.
     */
    public static ProtocolAPI getInstance() {
        return Singleton.SINGLETON.getInstance();
    }

    public void initConfig() {
        ConnectionManager.init(AppContextHolder.getContext());
    }

    public void initDeviceInfo() {
        Logger.info("ProtocolAPI", "initDeviceInfo");
        // Clearing first drops any queued or in-flight command without calling its callback, so
        // the version query is written at once.
        clearQueue();
        getDeviceVersion(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                Logger.info("ProtocolAPI", "initDeviceInfo onFailed errorCode ==" + errorCode);
                // Failure and success both broadcast event 4096; only success attaches the
                // DeviceVersion, which is also saved to DeviceInfo first.
                LocalBroadcastHelper.sendEvent(new Event(4096));
            }

            @Override
            public void onSuccess(Object result) {
                Logger.info("ProtocolAPI", "initDeviceInfo onSuccess");
                DeviceVersion deviceVersion = (DeviceVersion) result;
                Logger.info("ProtocolAPI", "device soft version " + deviceVersion.getSoftVersion());
                saveDeviceVersion(deviceVersion);
                LocalBroadcastHelper.sendEvent(new Event(4096, deviceVersion));
            }
        });
    }

    /**
     * With a 3000 ms timeout per write and at most three writes, the callback gets code 7 about 9
     * s after the first write if the device never answers.
     */
    public void getDeviceVersion(ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "getDeviceVersion");
        byte[] data = CommandBuilder.buildVersionQuery();
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(3 * 1000);
        enqueueCommand(sendCommand);
    }

    /**
     * Queries OTA state with the given software version; its 1000 ms timeout gives up after
     * roughly 3 s of silence.
     */
    public void checkDeviceOtaState(String softVersion, ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "checkDeviceOTAState");
        byte[] data = CommandBuilder.buildOtaCheck(softVersion);
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(1 * 1000);
        enqueueCommand(sendCommand);
    }

    /**
     * Same query without a version, used by startOta and enterOtaMode.
     */
    public void queryOtaState(ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "checkDeviceOTAState");
        byte[] data = CommandBuilder.buildOtaCheck();
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(1 * 1000);
        enqueueCommand(sendCommand);
    }

    /**
     * Appends the command and tries to start it at once; if another command is in flight, it waits
     * until onResponse or the retry limit removes the head. The monitor is reentrant, so
     * sendNextCommand taking it again does not block.
     */
    private void enqueueCommand(PendingCommand sendCommand) {
        synchronized (sendQueue) {
            sendQueue.add(sendCommand);
            Logger.debug("ProtocolAPI", "SendQueue add command current size:  " + sendQueue.size());
            sendNextCommand();
        }
    }

    private void sendNextCommand() {
        synchronized (sendQueue) {
            if (!sendQueue.isEmpty() && !sending) {
                sending = true;
                // Starting at -1 lets the first resendCommand call count as attempt 0.
                resendCount = -1;
                resendCommand(sendQueue.get(0));
            }
        }
    }

    /**
     * Writes the head command and arms a retry timer for its timeout. resendCount starts at -1, so
     * a command is written at most three times (counts 0, 1 and 2). On the fourth call the command
     * is removed, fails with code 7, and the next queued command starts. A retry for a command
     * that is no longer at the head (answered or cleared meanwhile) does nothing.
     */
    private void resendCommand(final PendingCommand command) {
        synchronized (sendQueue) {
            if (sendQueue.isEmpty() || sendQueue.get(0) != command) {
                return;
            }
            resendCount++;
            if (resendCount > 2) {
                Logger.error("ProtocolAPI", "Resend time over 2 times, clear send queue.");
                sending = false;
                if (!sendQueue.isEmpty()) {
                    sendQueue.remove(0).getCallback().onFailed(7);
                    sendNextCommand();
                }
                return;
            }
        }
        // The write happens outside the lock, so onResponse and enqueueCommand are not held up by
        // it.
        boolean write = DataHandleHelper.getInstance().writeDataList(command.getData());
        if (write) {
            // Each successful write arms a retry after the command's own timeout; if the answer
            // comes first, onResponse cancels it.
            resendTask = new TimerTask() {
                @Override
                public void run() {
                    resendCommand(command);
                }
            };
            timer.schedule(resendTask, command.getTimeout());
        } else {
            // A failed write counts as an attempt and is retried at once, so three failed writes
            // in a row fail the command with code 7 without any wait.
            resendCommand(command);
        }
    }


    /**
     * Handles unsolicited messages by main type and sub type; answers to queued commands come
     * through onResponse instead. Unknown types are ignored.
     */
    public void onNotify(AppMessage appMessage) {
        Logger.info("ProtocolAPI", "receiveNotify: ServiceID:" + ByteUtil.toHexString(appMessage.getMainType())
                + " CommandID: " + ByteUtil.toHexString(appMessage.getSubType()));
        switch (appMessage.getMainType()) {
            // -118/-14 carries a log chunk, which is used only while a transfer runs.
            case -118:
                switch (appMessage.getSubType()) {
                    case -14:
                        handleLogData((LogData) appMessage.getData());
                        break;
                }
                break;
            case 9:
                switch (appMessage.getSubType()) {
                    // 3 is a device data request; one that arrives when no update is running makes
                    // the app send a cancel instead.
                    case 3:
                        Logger.info("ProtocolAPI", "COMMAND_ID_OTA_REQUEST_NOTIFY isOTAing ==" + isOtaing);
                        if (isOtaing) {
                            OTAData otaData = (OTAData) appMessage.getData();
                            handleOtaData(otaData);
                            if (eventEnabled) {
                                LocalBroadcastHelper.sendEvent(new Event(8207));
                            }
                        } else {
                            cancelOtaAndReset();
                        }
                        break;
                    case 6:
                        // 6 is the final result, and the inactivity timer is stopped first so it
                        // cannot end the update again with code 1. The result is acknowledged with
                        // 0x09 0x06 and then mapped: 0 to 3, 1 to 4 and anything else to 5. For
                        // example, result 1 goes through handleErrorCode(4) and broadcasts event
                        // 8210 with misCount.
                        cancelOtaTimeout();
                        int result = (int) appMessage.getData();
                        int errorCode = 0;
                        sendBytes(new byte[]{0x09, 0x06});
                        if (result == 0) {
                            Logger.error("ProtocolAPI", "ota result is 0, ota file error!");
                            errorCode = 3;
                        } else if (result == 1) {
                            Logger.info("ProtocolAPI", "ota result is 1, ota file pass!");
                            errorCode = 4;
                        } else {
                            Logger.error("ProtocolAPI", "ota result is : " + appMessage);
                            errorCode = 5;
                        }
                        handleErrorCode(errorCode);
                        break;
                    case 5:
                        // 5 forwards the OTASize in event 8194.
                        OTASize otaSize = (OTASize) appMessage.getData();
                        LocalBroadcastHelper.sendEvent(new Event(8194, otaSize));
                        break;
                    case 7:
                        // 7 carries an error code from the device, which is handled directly.
                        handleErrorCode((int) appMessage.getData());
                        break;
                }
                break;
            case 10:
                appMessage.getSubType();
                break;
            case 1:
                switch (appMessage.getSubType()) {
                    case 29:
                        // 29 is answered with buildNotifyAck and nothing else.
                        sendBytes(CommandBuilder.buildNotifyAck());
                        break;
                    case 17:
                        int battery = (int) appMessage.getData();

                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every branch broadcasts and then calls endOta, so any code passed here ends the update.
     * Codes 1, 3, 5, 6, 7, 10 and 109001 to 109012 go out as event 8196 with the code itself, and
     * 4 goes out as event 8210 carrying misCount. Any other code is reported as 5; for example, 42
     * becomes event 8196 with 5. This method also runs on the timeoutTimer thread when the
     * inactivity task fires.
     */
    private void handleErrorCode(int errorCode) {
        Logger.error("ProtocolAPI", "OTA Error: " + errorCode);
        switch (errorCode) {
            case 3:
            case 5:
            case 6:
            case 7:
            case 10:
            case 1:
                LocalBroadcastHelper.sendEvent(new Event(8196, errorCode));
                endOta();
                break;
            case 4:
                LocalBroadcastHelper.sendEvent(new Event(8210, misCount));
                endOta();
                break;
            case 109001:
            case 109002:
            case 109003:
            case 109004:
            case 109005:
            case 109006:
            case 109007:
            case 109008:
            case 109009:
            case 109010:
            case 109011:
            case 109012:
                LocalBroadcastHelper.sendEvent(new Event(8196, errorCode));
                endOta();
                break;
            default:
                LocalBroadcastHelper.sendEvent(new Event(8196, 5));
                endOta();
                break;
        }
    }

    /**
     * Serves one device data request of fileLength bytes from fileOffset: it slices otaFileBytes
     * into packets, sends those the device marks missing, then rearms the inactivity timer.
     * Requires packetSize above 9 and a loaded file.
     */
    private void handleOtaData(OTAData otaData) {
        Logger.debug("ProtocolAPI", "sendOtaData receive value:" + otaData.toString());
        // Stopping the timer first means the device's silence is measured from its latest request.
        cancelOtaTimeout();
        if (otaMode == 1) {
            sendBytes(otaData.getPkgData());
        }
        int fileLength = otaData.getFileLength();
        int fileOffset = otaData.getFileOffset();
        byte[] pkgBits = otaData.getPkgBit();
        // A range beyond the loaded file ends the update with code 10 and tells the device to
        // cancel.
        if (fileOffset + fileLength > otaFileBytes.length) {
            Logger.error("ProtocolAPI", "Device request data > OTA file size, stop OTA.");
            handleErrorCode(10);
            cancelOtaAndReset();
            return;
        }
        // A request for the same offset as the previous one counts as a miss.
        if (fileOffset == lastAddress) {
            misCount++;
            Logger.error("ProtocolAPI", "misCount++");
        } else {
            lastAddress = fileOffset;
        }
        // each packet carries at most (packetSize - 9) bytes of file data
        int pkgCount = (int) Math.ceil(fileLength * 1.0f / (packetSize - 9));
        Logger.debug("ProtocolAPI", "EVENT_OTA_DATA OTA_DATA_PKG_COUNT == " + pkgCount);

        // pkgBits needs one entry per packet; fewer entries end the update with code 10.
        if (pkgCount > pkgBits.length) {
            Logger.error("ProtocolAPI", "Device request data pkg count > pkg bit size, stop OTA.");
            handleErrorCode(10);
            cancelOtaAndReset();
            return;
        }

        for (int i = 0; i < pkgCount; i++) {
            int otaDataLength;
            // Full packets carry packetSize - 9 bytes and the last one carries the rest: for 500
            // bytes at 200 per packet, i = 0 and 1 give 200 and i = 2 gives 100.
            if (fileLength - (packetSize - 9) * i >= packetSize - 9) {
                otaDataLength = packetSize - 9;
            } else {
                otaDataLength = fileLength - (packetSize - 9) * i;
            }
            // a zero bit marks a packet the device still needs
            if (pkgBits[i] == 0) {
                Logger.debug("ProtocolAPI", "EVENT_OTA_DATA index:" + i);
                // The packet index i is sent along with the data. Packets whose bit is non-zero
                // are skipped, though the offset still advances past them.
                sendBytes(CommandBuilder.buildOtaPacket(getOtaData(fileOffset, otaDataLength), i));
            }
            // A short packet is always the last one, so the loop stops there.
            if (otaDataLength < packetSize - 9) {
                break;
            }
            fileOffset += otaDataLength;
        }
        // The device now has otaDataTimeout ms to send its next request or its result.
        scheduleOtaTimeout(otaDataTimeout, 1);
    }

    /**
     * Arms a one-shot task that ends the update with errorCode after delay ms; cancelOtaTimeout or
     * endOta disarms it.
     */
    private void scheduleOtaTimeout(int delay, final int errorCode) {
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                handleErrorCode(errorCode);
            }
        };
        timeoutTimer.schedule(timeoutTask, delay);
    }

    private void cancelOtaTimeout() {
        // Does nothing when no task is armed.
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * Queued with a 3000 ms timeout; the battery value reaches the callback as the response data
     * through onResponse.
     */
    public void getDeviceBattery(ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "getDeviceBattery");
        byte[] data = CommandBuilder.buildBatteryQuery();
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(3 * 1000);
        enqueueCommand(sendCommand);
    }

    public void saveDeviceVersion(DeviceVersion deviceVersion) {
        // Copies the four fields into DeviceInfo's static setters; the device model is stored as
        // the device name.
        DeviceInfo.setSoftVersion(deviceVersion.getSoftVersion());
        DeviceInfo.setDeviceName(deviceVersion.getDeviceModel());
        DeviceInfo.setHardVersion(deviceVersion.getHardVersion());
        DeviceInfo.setDeviceSn(deviceVersion.getDeviceSn());
    }

    /**
     * The settings writes and reads below share one pattern: build the payload, split it with
     * buildFrames, attach the callback and a 3000 ms timeout, and queue it so it is answered
     * through onResponse.
     */
    public void setWearEnable(boolean enable, ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "setWearEnable");
        byte[] data = CommandBuilder.buildWearSetting(enable);
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(3 * 1000);
        enqueueCommand(sendCommand);
    }

    public void setGreetEnable(boolean enable, ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "setGreetEnable");
        byte[] data = CommandBuilder.buildGreetSetting(enable);
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(3 * 1000);
        enqueueCommand(sendCommand);
    }

    public void setDoubleClickAction(int left, int right, ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "setDoubleClickAction " + left + ";" + right);
        byte[] data = CommandBuilder.buildDoubleClickSetting(left, right);
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(3 * 1000);
        enqueueCommand(sendCommand);
    }

    public void setLanguageSetting(String language, ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "setLanguageSetting " + language);
        // An empty language returns without queuing and without calling the callback.
        if (TextUtils.isEmpty(language)) {
            return;
        }
        byte[] data = CommandBuilder.buildLanguageSetting(language);
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(3 * 1000);
        enqueueCommand(sendCommand);
    }

    /**
     * Writes the same payload as setLanguageSetting directly, with no queue, retry or callback.
     */
    public void updateLanguageSetting(String language) {
        Logger.info("ProtocolAPI", "updateLanguageSetting " + language);
        if (TextUtils.isEmpty(language)) {
            return;
        }
        sendBytes(CommandBuilder.buildLanguageSetting(language));
    }

    public void getGreetSetting(ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "getGreetSetting");
        byte[] data = CommandBuilder.buildGreetQuery();
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(3 * 1000);
        enqueueCommand(sendCommand);
    }

    public void getWearSetting(ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "getWearSetting");
        byte[] data = CommandBuilder.buildWearQuery();
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(3 * 1000);
        enqueueCommand(sendCommand);
    }

    public void getDoubleClickAction(ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "getDoubleClickAction");
        byte[] data = CommandBuilder.buildDoubleClickQuery();
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(3 * 1000);
        enqueueCommand(sendCommand);
    }

    public void getLanguageSetting(ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "getLanguageSetting");
        byte[] data = CommandBuilder.buildLanguageQuery();
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(3 * 1000);
        enqueueCommand(sendCommand);
    }

    public void setTime(ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "setTime");
        sendBytes(CommandBuilder.buildTimeSync());
        // The glasses do not answer the time, so the caller hears as soon as it is sent.
        callback.onSuccess(null);
    }

    /**
     * Requests count bytes of device log from offset start. The first call opens the transfer,
     * while later calls, made from handleLogData, only queue the next request.
     */
    public void getLogContent(byte[] start, long count, ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "getLogContent");
        if (!logging) {
            // A new transfer from offset start: the log is written to device.log in the log folder,
            // and the caller hears once, when the whole log is in or a request fails.
            try {
                // If the file cannot be opened, the transfer still runs, but received data is only
                // counted and not written.
                logStream = new FileOutputStream(new File(StorageDirs.getLogDir(), "device.log"));
            } catch (IOException e) {
                Logger.exception("ProtocolAPI", "error: ", e);
            }
            logging = true;
            // start is read as an int through ByteUtil.bytesToInt and becomes the base for the
            // later 512-byte steps.
            logOffset = ByteUtil.bytesToInt(start);
            logBytesWritten = 0;
            chunkBytes = 0;
            this.callback = callback;
            // The caller's callback is kept in the field and logChunkCallback answers each
            // request, so the caller hears only at the end.
            callback = logChunkCallback;
        }
        byte[] data = LogDataHandleHelper.buildLogCommand(start, count);
        // Built directly as one frame instead of through buildFrames; the service and command ids
        // come from the payload's first two bytes.
        PendingCommand command = new PendingCommand();
        command.setServiceId(data[0]);
        command.setCommandId(data[1]);
        command.setData(Collections.singletonList(data));
        command.setCallback(callback);
        command.setTimeout(3 * 1000);
        enqueueCommand(command);
    }

    /**
     * Callback of each log request: a failure ends the transfer.
     */
    private final ProtocolCallback logChunkCallback = new ProtocolCallback() {
        // Success is ignored here because progress is driven by the log data notifications in
        // handleLogData, not by these responses.
        @Override
        public void onSuccess(Object object) {

        }

        @Override
        public void onFailed(int errorCode) {
            if (callback != null) {
                callback.onFailed(errorCode);
                callback = null;
            }
            endLogTransfer();
        }
    };

    /** Closes the log file, if open, and ends the transfer. */
    private void endLogTransfer() {
        if (logStream != null) {
            try {
                logStream.close();
            } catch (IOException e) {
                Logger.exception("ProtocolAPI", "error: ", e);
            }
            logStream = null;
        }
        // Clearing logging makes handleLogData drop further chunks and lets the next getLogContent
        // start a new transfer.
        logging = false;
    }

    /**
     * Appends each received chunk, then either finishes the transfer or requests the next 512
     * bytes.
     */
    private void handleLogData(LogData logData) {
        if (logging) {
            byte[] logInfo = logData.getData();
            if (logStream != null) {
                try {
                    logStream.write(logInfo, 0, logInfo.length);
                } catch (IOException e) {
                    Logger.exception("ProtocolAPI", "error: ", e);
                }
            }
            logBytesWritten += logInfo.length;
            chunkBytes += logInfo.length;
            // 2076672 bytes is exactly 4056 chunks of 512; on reaching it, the caller gets the
            // last LogData and the file is closed.
            if (logBytesWritten >= 2076672) {
                if (callback != null) {
                    callback.onSuccess(logData);
                    callback = null;
                }
                endLogTransfer();
            } else if (chunkBytes >= 512) {
                chunkBytes = 0;
                logOffset += 512;
                Logger.info("ProtocolAPI", "current start point: " + logOffset);
                getLogContent(ByteUtil.intToBytes(logOffset),
                        512L, logChunkCallback);
            }
        }
    }

    /**
     * Starts a full update. isOtaing is set before loading, so a second start is refused, and a
     * bad file ends the update at once through handleErrorCode(6), which clears the flag again.
     * The state query, the parameter query and the transfer switch then follow as each answer
     * arrives.
     */
    public boolean startOta(FileInputStream file) {
        Logger.info("ProtocolAPI", "startOTA FileInputStream");
        if (isOtaing) {
            return false;
        }
        isOtaing = true;
        if (!loadOtaFile(file)) {
            handleErrorCode(6);
            if (debugEnabled) {
                ToastUtils.showLongNow("OTA FILE DOES NOT EXIST");
            }
            return false;
        }
        queryOtaState(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                handleErrorCode(errorCode);
            }

            @Override
            public void onSuccess(Object object) {
                // Miss counting restarts for this update before the parameters are requested.
                misCount = 0;
                lastAddress = -1;
                requestOtaParams();
            }
        });
        return true;
    }

    /**
     * Only loads the file and queries OTA state, reporting to the caller; it does not set
     * isOtaing, so it starts no update and does not stop a later startOta.
     */
    public boolean enterOtaMode(FileInputStream file, ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "enterOtaMode FileInputStream");
        if (isOtaing) {
            return false;
        }
        if (!loadOtaFile(file)) {
            callback.onFailed(6);
            Logger.error("ProtocolAPI", "ota file not exit");
            return false;
        }
        queryOtaState(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                Logger.info("ProtocolAPI", "enterOtaMode1 onFailed: " + errorCode);
                callback.onFailed(errorCode);
            }

            @Override
            public void onSuccess(Object object) {
                callback.onSuccess(object);
            }
        });
        return true;
    }

    /**
     * Same sequence as startOta, but the state check sends softVersion.
     */
    public boolean startOtaWithVersion(FileInputStream file, String softVersion) {
        Logger.info("ProtocolAPI", "startOTA FileInputStream version");
        if (isOtaing) {
            return false;
        }
        isOtaing = true;
        if (!loadOtaFile(file)) {
            handleErrorCode(6);
            return false;
        }
        checkDeviceOtaState(softVersion, new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                Logger.info("ProtocolAPI", "startOTA1 onFailed: " + errorCode);
                handleErrorCode(errorCode);
            }

            @Override
            public void onSuccess(Object object) {
                misCount = 0;
                lastAddress = -1;
                requestOtaParams();
            }
        });
        return true;
    }

    /**
     * Version-checking variant of enterOtaMode, with the same reporting to the caller.
     */
    public boolean enterOtaModeWithVersion(FileInputStream file, String softVersion,
            ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "enterOtaMode FileInputStream");
        if (isOtaing) {
            return false;
        }
        if (!loadOtaFile(file)) {
            callback.onFailed(6);
            return false;
        }
        checkDeviceOtaState(softVersion, new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                Logger.info("ProtocolAPI", "enterOtaMode2 onFailed: " + errorCode);
                callback.onFailed(errorCode);
            }

            @Override
            public void onSuccess(Object object) {
                callback.onSuccess(object);
            }
        });
        return true;
    }

    /**
     * Reads the whole stream into otaFileBytes with one read call sized by available(). A size of
     * 0 or above 100000000 bytes, a short read or any exception returns false. The stream is
     * closed in every case except null.
     */
    private boolean loadOtaFile(FileInputStream file) {
        if (file == null) {
            Logger.error("ProtocolAPI", "file is null");
            return false;
        }
        Logger.info("ProtocolAPI", "setFile" + file.toString());
        int length;
        try {
            int lengthBegin = file.available();
            Logger.info("ProtocolAPI", "length: " + lengthBegin);
            if (lengthBegin > 0
                    && lengthBegin <= 100000000) {
                length = lengthBegin;
            } else {
                Logger.error("ProtocolAPI", "error length: " + lengthBegin);
                return false;
            }
            otaFileBytes = new byte[length];
            int readLength = file.read(otaFileBytes, 0, length);
            if (readLength != length) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the bytes at offsets 5 and 4 of the loaded file, in that order, with the first one
     * increased by one; it needs a loaded file of at least 6 bytes.
     */
    public byte[] getOtaVersion() {
        byte[] versionBytes = new byte[]{otaFileBytes[5], otaFileBytes[4]};
        versionBytes[0]++;
        return versionBytes;
    }

    /**
     * The second argument is a byte count, not an end offset: it copies length bytes starting at
     * start.
     */
    public byte[] getOtaData(int start, int length) {
        Logger.info("ProtocolAPI", "getOtaData " + start + " " + length);
        byte[] otaData = new byte[length];
        // Throws if start + length runs past otaFileBytes; handleOtaData checks the range before
        // calling.
        System.arraycopy(otaFileBytes, start, otaData, 0, length);
        return otaData;
    }

    /**
     * Queued with a 1000 ms timeout, so it waits behind any command already in flight.
     */
    public void cancelOta(ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "cancelOTA");
        byte[] data = CommandBuilder.buildCancelOta();
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(1 * 1000);
        enqueueCommand(sendCommand);
    }

    /**
     * Ends the update locally at once, without waiting for the device to answer the cancel; that
     * answer is only logged.
     */
    public void cancelOtaAndReset() {
        Logger.info("ProtocolAPI", "cancel OTA!");
        cancelOta(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                Logger.error("ProtocolAPI", "cancel OTA failed.");
            }

            @Override
            public void onSuccess(Object object) {
                Logger.debug("ProtocolAPI", "cancel OTA success.");
            }
        });
        endOta();
    }

    /**
     * Restores the OTA tunables to their defaults, drops the file and stops the inactivity timer;
     * queued commands and the log transfer are left as they are.
     */
    public void endOta() {
        Logger.info("ProtocolAPI", "endOTA");
        otaDataTimeout = 30000;
        otaTimeout = 60 * 3 * 1000;
        packetSize = 0;
        otaInterval = 0;
        otaMode = 0;
        otaFileBytes = null;
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        isOtaing = false;
    }

    public boolean isOtaing() {
        return isOtaing;
    }

    public void getOtaParams(ProtocolCallback callback) {
        Logger.info("ProtocolAPI", "getOTAParams");
        byte[] data = CommandBuilder.buildOtaParamsQuery();
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        sendCommand.setCallback(callback);
        sendCommand.setTimeout(1 * 1000);
        enqueueCommand(sendCommand);
    }

    /**
     * Drops all queued commands without calling their callbacks and stops the pending retry, so
     * the next enqueue writes immediately.
     */
    public void clearQueue() {
        synchronized (sendQueue) {
            sendQueue.clear();
            if (resendTask != null) {
                resendTask.cancel();
                resendTask = null;
            }
            sending = false;
        }
    }

    public BaseConnectionManager getConnectionManager() {
        return ConnectionManager.getManager();
    }

    /**
     * Once the parameters are acknowledged, the transfer switch is sent directly and the
     * inactivity timer is armed; from then on the device drives the update through data requests
     * in onNotify.
     */
    private void requestOtaParams() {
        Logger.info("ProtocolAPI", "getOTAParams");
        getOtaParams(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                handleErrorCode(errorCode);
            }

            @Override
            public void onSuccess(Object object) {
                sendBytes(CommandBuilder.buildTransferSwitch(true));
                scheduleOtaTimeout(otaDataTimeout, 1);
            }
        });
    }

    /**
     * Only a response that matches the head command is used; anything else is ignored. On a
     * failure response the data is taken as the int error code. For example, a version query
     * answered successfully hands its data to onSuccess, its retry is stopped, and the next queued
     * command is written at once.
     */
    public void onResponse(AppMessage appMessage) {
        synchronized (sendQueue) {
            if (!sendQueue.isEmpty() && sendQueue.get(0).matches(appMessage)) {
                Logger.info("ProtocolAPI", "receiveResponse: " + appMessage.isSuccess());
                if (resendTask != null) {
                    resendTask.cancel();
                    resendTask = null;
                }
                sending = false;
                PendingCommand command = sendQueue.remove(0);
                if (appMessage.isSuccess()) {
                    command.getCallback().onSuccess(appMessage.getData());
                } else {
                    command.getCallback().onFailed((int) appMessage.getData());
                }
                sendNextCommand();
            }
        }
    }

    /**
     * Fire-and-forget: frames the bytes and writes them now, outside the queue, with no retry or
     * response matching; null is ignored.
     */
    public void sendBytes(byte[] data) {
        if (data == null) {
            return;
        }
        PendingCommand sendCommand = LinkDataHandleHelper.getInstance().buildFrames(data);
        DataHandleHelper.getInstance().writeDataList(sendCommand.getData());
    }

    /**
     * Controls whether each served data request also broadcasts event 8207.
     */
    public void setEventEnabled(boolean enabled) {
        eventEnabled = enabled;
    }
}
