/*
 * Turns application-layer frames from the device into AppMessage objects and passes them to
 * ProtocolAPI, as replies through onResponse or as device-initiated events through onNotify.
 * handleAppData routes on byte 0 (the service) to a dispatch method, which routes on byte 1 (the
 * command) to one parser. Each parser checks the frame length, then reads fields either at fixed
 * offsets or as type-length-value entries walked with getStringValue, getNumericValue and
 * getNextIndex. Some parsers also write shared state: link values in OtaConfig and OTA transfer
 * settings on the ProtocolAPI instance, always before the message is posted. Error replies go
 * through parseErrorCode, and the parsers treat the code 100000 as success.
 */
package com.huawei.perrier.ota.spp.protocol.main;

import android.text.TextUtils;

import com.huawei.perrier.ota.OtaConfig;
import com.huawei.perrier.ota.base.util.ByteUtil;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.spp.callback.ClickState;
import com.huawei.perrier.ota.spp.callback.ResponseCallback;
import com.huawei.perrier.ota.spp.packet.AppMessage;
import com.huawei.perrier.ota.spp.entity.BatteryInfo;
import com.huawei.perrier.ota.spp.entity.DeviceVersion;
import com.huawei.perrier.ota.spp.entity.LanguageInfo;
import com.huawei.perrier.ota.spp.entity.OTAData;
import com.huawei.perrier.ota.spp.entity.OTASize;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;

import java.nio.charset.Charset;
import java.util.Arrays;

public class AppParseDataHandleHelper {
    private static final String TAG = AppParseDataHandleHelper.class.getSimpleName();

    private AppParseDataHandleHelper() {
    }

    /**
     * Returns the one helper held by the enum constant; the JVM creates an enum constant once,
     * when the enum class is initialised, so every caller shares this instance.
     */
    public static AppParseDataHandleHelper getInstance() {
        return Singleton.SINGLETON.getHelper();
    }

    public enum Singleton {
        SINGLETON;

        /**
         * Built once together with the SINGLETON constant; the private constructor is reachable
         * here because the enum is nested in the class.
         */
        private AppParseDataHandleHelper helper = new AppParseDataHandleHelper();

        public AppParseDataHandleHelper getHelper() {
            return helper;
        }
    }


    /**
     * Needs at least two bytes because every dispatcher reads appData[1] without checking again; a
     * null array throws at the length check. Frames whose service byte matches no case are dropped
     * silently.
     */
    public void handleAppData(byte[] appData) {
        //通用 0x01， OTA 0x09，语言 0x0C，电池 0x29 ，祝福和佩戴检测 0x2B

        if (appData.length < 2) {
            Logger.error(TAG, "Receive app layer data length < 2!");
            return;
        }

        // The byte is sign-extended, so service values from 0x80 upward become negative and fall
        // to default; every case label is below 0x80.
        int type = appData[0];

        switch (type) {
            case 0x01:
                dispatchGeneral(appData);
                break;
            case 0x09:
                dispatchOta(appData);
                break;
            case 0x0C:
                dispatchLanguage(appData);
                break;
            case 0x29:
                dispatchBatteryInfo(appData);
                break;
            case 0x2B:
                dispatchGreetWear(appData);
                break;
            default:
                break;
        }
    }

    /**
     * Command 0x01 is the reply to a language set, 0x02 the reply to a language query; other
     * commands are dropped.
     */
    private void dispatchLanguage(byte[] appData) {
        switch (appData[1]) {
            case 0x01:
                parseLanguageSetter(appData);
                break;
            case 0x02:
                parseLanguageGetter(appData);
                break;
            default:
                //Ignore now
                break;
        }
    }

    /**
     * Reads three TLV entries in a row from index 2: language string, a numeric value stored
     * through setPriority, and a comma-separated support list. Example: 0C 02 01 02 'e' 'n' 02 01
     * 03 03 03 'a' ',' 'b' gives "en" (length byte at 3, next index 2+2+2=6), the value 3 (length
     * 1 at 7, next 6+2+1=9) and the list "a,b", which becomes two languages.
     */
    private void parseLanguageGetter(byte[] appData) {
        Logger.info(TAG, "parseLanguageGetter: " + ByteUtil.toHexString(appData));
        if (appData.length < 4) {
            Logger.error(TAG, "parseLanguageGetter type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);

        String language = getStringValue(appData, 2);
        Logger.info(TAG, "cellphone language: " + language);
        // If a TLV length is negative or the entry runs out of bounds, this becomes -1, and every
        // later read then fails isValidData, yielding -1 for numbers and null for strings.
        int index = getNextIndex(appData, 2);

        int unitType = getNumericValue(appData, index);
        Logger.info(TAG, "cellphone unit: " + unitType);
        index = getNextIndex(appData, index);

        String supportList = getStringValue(appData, index);
        String supportLanguages = null;
        if (!TextUtils.isEmpty(supportList)) {
            // Only the text before the first NUL character is kept, so zero padding in the field
            // does not become part of the last language name.
            int end = supportList.indexOf("\0");
            supportLanguages = end >= 0 ? supportList.substring(0, end) : supportList;
            Logger.info(TAG, "support list: " + supportLanguages);
        }

        LanguageInfo languageInfo = new LanguageInfo();
        languageInfo.setLanguageName(language);
        languageInfo.setPriority(unitType);

        // Peels one name off per pass. "zh,en" adds "zh", continues with "en", finds no comma,
        // adds it and stops; a trailing comma as in "zh," stops after "zh" because the position
        // after the comma equals the length.
        while (supportLanguages != null) {
            int pos = supportLanguages.indexOf(",");
            if (pos != -1) {
                languageInfo.addLanguage(supportLanguages.substring(0, pos));
                pos++;
                if (pos < supportLanguages.length()) {
                    supportLanguages = supportLanguages.substring(pos, supportLanguages.length());
                } else {
                    break;
                }
            } else if (supportLanguages != null) {
                languageInfo.addLanguage(supportLanguages);
                break;
            }
        }

        for (String lan : languageInfo.getLanguages()) {
            Logger.info(TAG, lan);
        }

        appMessage.setSuccess(true);
        appMessage.setData(languageInfo);

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * The reply carries an error code in bytes 4 to 7; success leaves the data unset, while a
     * failure puts the code in the data.
     */
    private void parseLanguageSetter(byte[] appData) {
        Logger.info(TAG, "parseLanguageSetter: " + ByteUtil.toHexString(appData));
        if (appData.length < 4) {
            Logger.error(TAG, "parseLanguageSetter type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);

        // copyOfRange pads with zero bytes past the end, so a 4 to 7 byte frame still yields an
        // 8-byte array whose missing code bytes read as zero.
        int errorCode = parseErrorCode(Arrays.copyOfRange(appData, 0, 8));

        Logger.info(TAG, "parseLanguageSetter errorCode: " + errorCode);
        if (errorCode == 100000) {
            appMessage.setSuccess(true);
        } else {
            appMessage.setSuccess(false);
            appMessage.setData(errorCode);
        }

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Same layout and outcome rules as the language set reply: code 100000 marks success, any
     * other code goes into the data.
     */
    private void parseGreetSetter(byte[] appData) {
        if (appData.length < 4) {
            Logger.error(TAG, "parseGreetSetter type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);

        int errorCode = parseErrorCode(Arrays.copyOfRange(appData, 0, 8));

        Logger.info(TAG, "parseGreetSetter errorCode: " + errorCode);
        if (errorCode == 100000) {
            appMessage.setSuccess(true);
        } else {
            appMessage.setSuccess(false);
            appMessage.setData(errorCode);
        }

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Bytes 2 and 3 are not inspected; the single mode byte at index 4 is passed on as an Integer
     * after sign extension, so 0x80 and above arrive negative.
     */
    private void parseGreetGetter(byte[] appData) {
        if (appData.length < 5) {
            Logger.error(TAG, "parseGreetSetter type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);

        byte mode = appData[4];
        Logger.info(TAG, "parseGreetGetter mode: " + mode);

        appMessage.setSuccess(true);
        appMessage.setData((int) mode);

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Mirrors parseGreetSetter for the wear setting reply.
     */
    private void parseWearSetter(byte[] appData) {
        if (appData.length < 4) {
            Logger.error(TAG, "parseWearSetter type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);

        int errorCode = parseErrorCode(Arrays.copyOfRange(appData, 0, 8));

        Logger.info(TAG, "parseWearSetter errorCode: " + errorCode);
        if (errorCode == 100000) {
            appMessage.setSuccess(true);
        } else {
            appMessage.setSuccess(false);
            appMessage.setData(errorCode);
        }

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Mirrors parseGreetGetter: the mode byte at index 4 is reported as a sign-extended Integer.
     */
    private void parseWearGetter(byte[] appData) {
        if (appData.length < 5) {
            Logger.error(TAG, "parseWearGetter type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);

        byte mode = appData[4];
        Logger.info(TAG, "parseWearGetter mode: " + mode);

        appMessage.setSuccess(true);
        appMessage.setData((int) mode);

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Commands 0x0E and 0x0F are the greet set and query replies, 0x10 and 0x11 the wear set and
     * query replies.
     */
    private void dispatchGreetWear(byte[] appData) {
        switch (appData[1]) {
            case 0x0E:
                parseGreetSetter(appData);
                break;
            case 0x0F:
                parseGreetGetter(appData);
                break;
            case 0x10:
                parseWearSetter(appData);
                break;
            case 0x11:
                parseWearGetter(appData);
                break;
            default:
                //Ignore now
                break;
        }
    }

    /**
     * Only command 0x01 of this service is handled; any other command is dropped.
     */
    private void dispatchBatteryInfo(byte[] appData) {
        if (appData[1] != 0x01) {
            return;
        }
        parseBatteryInfo(appData);
    }

    /**
     * start points at an entry's type byte, start+1 at its length byte, and the value follows.
     * With start 2 and length 1, a 5-byte frame is read at index 4, but a 4-byte frame fails
     * because 2+1+1 is not below 4. A negative length skips the bounds check, and lengths other
     * than 1 or 2 leave both bytes zero before they go to bytesToInt.
     */
    private int getNumericValue(byte[] appData, int start) {
        if (!isValidData(appData, start)) {
            return -1;
        }

        byte highValue = 0;
        byte lowValue = 0;

        byte valueLength = appData[start + 1];
        if (valueLength > 0 && start + 1 + valueLength >= appData.length) {
            Logger.info(TAG, "getNumericValue invalid length");
            return -1;
        }
        switch (valueLength) {
            case 0x01://1byte
                lowValue = appData[start + 2];
                break;
            case 0x02://2bytes
                highValue = appData[start + 2];
                lowValue = appData[start + 3];
                break;
            default:
                break;
        }
        return ByteUtil.bytesToInt(highValue, lowValue);
    }

    /**
     * A zero length gives an empty string. A declared length past the end of the array is not
     * rejected: copyOfRange pads the value with zero bytes, which then decode as NUL characters.
     */
    private String getStringValue(byte[] appData, int start) {
        if (!isValidData(appData, start)) {
            return null;
        }

        byte valueLength = appData[start + 1];
        if (valueLength < 0) {
            Logger.info(TAG, "getStringValue invalid length");
            return null;
        }
        byte[] value = Arrays.copyOfRange(appData, start + 2, start + 2 + valueLength);
        return new String(value, Charset.forName("utf-8"));
    }

    /**
     * Returns the index of the next entry's type byte, e.g. start 2 with length 3 gives 7. The
     * result is not bounds-checked here; the next read's isValidData rejects it if it is past the
     * end.
     */
    private int getNextIndex(byte[] appData, int start) {
        if (!isValidData(appData, start)) {
            return -1;
        }
        byte valueLength = appData[start + 1];
        if (valueLength < 0) {
            return -1;
        }
        return start + 2 + valueLength;
    }

    /**
     * The length byte at start+1 must lie inside the array; the type byte itself is never checked
     * by the callers.
     */
    private boolean isValidData(byte[] appData, int start) {
        if (appData == null || appData.length < 3 || start < 0 || start + 1 >= appData.length) {
            Logger.info(TAG, "getStringValue invalid data");
            return false;
        }

        return true;
    }

    /**
     * Maps general-service command numbers to parsers. Command 17 and 29 are delivered as
     * notifications, the rest as responses; unknown commands are dropped.
     */
    private void dispatchGeneral(byte[] appData) {
        switch (appData[1]) {
            case 1:
                parseLinkParameters(appData);
                break;
            case 2:
                parseGetServiceAbility(appData);
                break;
            case 3:
                parseGetCommandAbility(appData);
                break;
            case 7:
                parseDeviceVersion(appData);
                break;
            case 8:
                parseDeviceBattery(appData);
                break;
            case 13:
                parseResetFactory(appData);
                break;
            case 17:
                parseLinkParametersNotify(appData);
                break;
            case 19:
                parseConnectionLegality(appData);
                break;
            case 29:
                parseCheckConnectionNotify(appData);
                break;
            case 31:
                parseSetDoubleClick(appData);
                break;
            case 32:
                parseGetDoubleClick(appData);
                break;
            default:
                //Ignore now
                break;
        }

    }

    /**
     * Expects four fixed-position TLV entries: type 1 with a one-byte version at index 4, then
     * types 2, 3 and 4 each with a two-byte value at 7-8, 11-12 and 15-16. An entry whose type or
     * length does not match is skipped and the earlier OtaConfig value stays; the reply reports
     * success either way.
     */
    private void parseLinkParameters(byte[] appData) {
        Logger.info(TAG, "parseLinkParameters: " + ByteUtil.toHexString(appData));
        if (appData.length < 17) {
            Logger.error(TAG, "parseLinkParameters type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);
        appMessage.setSuccess(true);
        appMessage.setData(true);

        // A differing protocol version is only logged, not rejected
        if (appData[2] == 0x01 && ((appData[3] & 0xff) == 0x01) && appData[4] != 0x02) {
            Logger.error(TAG, "Protocol version different.");
        }

        // The & 0xff masks make the length comparisons use the unsigned byte value.
        if (appData[5] == 0x02 && ((appData[6] & 0xff) == 0x02)) {
            // These OtaConfig fields are static and shared; later OTA code reading them sees the
            // values set by the last accepted frame.
            OtaConfig.mfs = ByteUtil.bytesToInt(appData[7], appData[8]);
        }

        if (appData[9] == 0x03 && ((appData[10] & 0xff) == 0x02)) {
            OtaConfig.mtu = ByteUtil.bytesToInt(appData[11], appData[12]);
        }

        if (appData[13] == 0x04 && ((appData[14] & 0xff) == 0x02)) {
            OtaConfig.interval = ByteUtil.bytesToInt(appData[15], appData[16]);
        }

        Logger.info(TAG, "parseLinkParameters: Protocol version: " + appData[4]
                + "(App version: 2) MFS: " + OtaConfig.mfs + " MTU: " + OtaConfig.mtu
                + " Interval: " + OtaConfig.interval);

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * The data is everything from index 4 to the end, so a 4-byte frame yields an empty array.
     */
    private void parseGetServiceAbility(byte[] appData) {
        Logger.info(TAG, "parseGetServiceAbility: " + ByteUtil.toHexString(appData));
        if (appData.length < 4) {
            Logger.error(TAG, "parseGetServiceAbility type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);

        appMessage.setSuccess(true);
        appMessage.setData(Arrays.copyOfRange(appData, 4, appData.length));

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Only the length is checked; no field of the payload is read and the data is always true.
     */
    private void parseGetCommandAbility(byte[] appData) {
        Logger.info(TAG, "parseGetCommandAbility: " + ByteUtil.toHexString(appData));
        if (appData.length < 4) {
            Logger.error(TAG, "parseGetCommandAbility type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);

        appMessage.setSuccess(true);
        appMessage.setData(true);

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Walks twelve TLV entries in a fixed order that must match the sender's layout. Once an entry
     * is malformed or missing, the index becomes -1 and every later field comes back null (ancId
     * as -1), so a short frame still produces a DeviceVersion with the leading fields filled.
     */
    private void parseDeviceVersion(byte[] appData) {
        Logger.info(TAG, "parseDeviceVersion: " + ByteUtil.toHexString(appData));
        if (appData.length < 4) {
            Logger.error(TAG, "parseDeviceVersion type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);

        int index = 2;

        String hardwareVersion = getStringValue(appData, index);
        index = getNextIndex(appData, index);

        int ancId = getNumericValue(appData, index);
        index = getNextIndex(appData, index);

        String ancVersion = getStringValue(appData, index);
        index = getNextIndex(appData, index);

        String bleVersion = getStringValue(appData, index);
        index = getNextIndex(appData, index);

        String deviceVersion = getStringValue(appData, index);
        index = getNextIndex(appData, index);

        String vendorName = getStringValue(appData, index);
        index = getNextIndex(appData, index);

        String deviceModel = getStringValue(appData, index);
        index = getNextIndex(appData, index);

        String modelId = getStringValue(appData, index);
        index = getNextIndex(appData, index);

        String deviceSn = getStringValue(appData, index);
        index = getNextIndex(appData, index);

        String buildNumber = getStringValue(appData, index);
        index = getNextIndex(appData, index);

        String automationLevel = getStringValue(appData, index);
        index = getNextIndex(appData, index);

        String additionalInfo = getStringValue(appData, index);

        DeviceVersion deviceVersionEntity =
                new DeviceVersion(hardwareVersion, ancId, ancVersion, bleVersion, deviceVersion, vendorName,
                        deviceModel, modelId, deviceSn, buildNumber, automationLevel, additionalInfo);

        appMessage.setSuccess(true);
        appMessage.setData(deviceVersionEntity);

        ProtocolAPI.getInstance().onResponse(appMessage);
        // Logging happens after the response is posted, so listeners run before this line.
        Logger.info(TAG, "parseDeviceVersion: " + deviceVersionEntity.toString());
    }

    /**
     * The levels are collected through ByteUtil.readChunks: chunks of type 2 carry the three
     * levels, and the message is built and posted only in the callback call flagged isEnd.
     */
    private void parseDeviceBattery(byte[] appData) {
        Logger.info(TAG, "parseDeviceBattery: " + ByteUtil.toHexString(appData));
        if (appData.length < 5) {
            Logger.error(TAG, "parseDeviceBattery type or length error!");
            return;
        }

        ByteUtil.readChunks(2, appData, new ResponseCallback() {
            // 0xff (255) is kept for any side when no type-2 chunk with at least three bytes
            // arrives before the end.
            int leftLevel = 0xff;
            int rightLevel = 0xff;
            int boxLevel = 0xff;

            @Override
            public void onChunk(int type, int length, byte[] value, boolean isEnd) {

                if (isEnd) {
                    AppMessage appMessage = new AppMessage();
                    BatteryInfo batteryInfo = new BatteryInfo(leftLevel, rightLevel, boxLevel);
                    appMessage.setMainType(appData[0]);
                    appMessage.setSubType(appData[1]);
                    appMessage.setSuccess(true);
                    appMessage.setData(batteryInfo);
                    ProtocolAPI.getInstance().onResponse(appMessage);
                    return;
                }

                switch (type) {
                    case 1:
                        break;
                    case 2: {
                        // The three levels are masked to 0..255; a type-2 value shorter than three
                        // bytes is ignored and leaves the earlier levels.
                        if (value.length > 2) {
                            leftLevel = value[0] & 0xff;
                            rightLevel = value[1] & 0xff;
                            boxLevel = value[2] & 0xff;
                        }
                        break;
                    }
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Reads three numeric TLV entries in order, left, right and box, from index 2; any entry that
     * is malformed or absent yields -1 for that side and every later one.
     */
    private void parseBatteryInfo(byte[] appData) {
        Logger.info(TAG, "parseBatteryInfo: " + ByteUtil.toHexString(appData));
        if (appData.length < 5) {
            Logger.error(TAG, "parseBatteryInfo type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);

        int index = 2;
        int left = getNumericValue(appData, index);
        index = getNextIndex(appData, index);

        int right = getNumericValue(appData, index);
        index = getNextIndex(appData, index);

        int box = getNumericValue(appData, index);

        BatteryInfo batteryInfo = new BatteryInfo(left, right, box);

        appMessage.setSuccess(true);
        appMessage.setData(batteryInfo);

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Requires exactly 8 bytes, the frame is passed whole to parseErrorCode, and the code is put
     * in the data whether or not it is 100000.
     */
    private void parseResetFactory(byte[] appData) {
        Logger.info(TAG, "parseResetFactory: " + ByteUtil.toHexString(appData));
        if (appData.length != 8) {
            Logger.error(TAG, "parseResetFactory type or length error!");
            return;
        }

        int errorCode = parseErrorCode(appData);
        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);
        if (errorCode == 100000) {
            appMessage.setSuccess(true);
        } else {
            appMessage.setSuccess(false);
        }
        appMessage.setData(errorCode);

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Requires exactly 6 bytes holding one TLV entry, type 1 length 2. If that entry does not
     * match, the current OtaConfig.interval is reported instead; OtaConfig itself is not updated
     * here.
     */
    private void parseLinkParametersNotify(byte[] appData) {
        Logger.info(TAG, "parseLinkParametersNotify: " + ByteUtil.toHexString(appData));
        if (appData.length != 6) {
            Logger.error(TAG, "parseLinkParametersNotify type or length error!");
            return;
        }

        int interval = OtaConfig.interval;
        if (appData[2] == 0x01 && ((appData[3] & 0xff) == 0x02)) {
            interval = ByteUtil.bytesToInt(appData[4], appData[5]);
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);
        appMessage.setSuccess(true);
        appMessage.setData(interval);

        ProtocolAPI.getInstance().onNotify(appMessage);
    }

    /**
     * Only the length is checked; the payload is not read and the reply always reports success.
     */
    private void parseConnectionLegality(byte[] appData) {
        Logger.info(TAG, "parseConnectionLegality: " + ByteUtil.toHexString(appData));
        if (appData.length < 5) {
            Logger.error(TAG, "parseConnectionLegality type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);
        appMessage.setSuccess(true);
        appMessage.setData(true);

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Requires exactly four bytes; the notification carries no parsed content.
     */
    private void parseCheckConnectionNotify(byte[] appData) {
        Logger.info(TAG, "parseCheckConnectionNotify: " + ByteUtil.toHexString(appData));
        if (appData.length != 4) {
            Logger.error(TAG, "parseCheckConnectionNotify type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);
        appMessage.setSuccess(true);
        appMessage.setData(true);

        ProtocolAPI.getInstance().onNotify(appMessage);
    }

    /**
     * Chunk type 1 sets the left action and type 2 the right; if a type repeats, the later chunk
     * overwrites the earlier one, and the message is posted only on the end call.
     */
    private void parseGetDoubleClick(byte[] appData) {
        if (appData.length < 5) {
            Logger.error(TAG, "parseGetDounbleClick type or length error!");
            return;
        }

        ByteUtil.readChunks(2, appData, new ResponseCallback() {
            ClickState clickState = new ClickState();

            @Override
            public void onChunk(int type, int length, byte[] value, boolean isEnd) {

                if (isEnd) {
                    AppMessage appMessage = new AppMessage();
                    appMessage.setMainType(appData[0]);
                    appMessage.setSubType(appData[1]);
                    appMessage.setSuccess(true);
                    appMessage.setData(clickState);
                    ProtocolAPI.getInstance().onResponse(appMessage);
                    return;
                }

                // Empty or missing chunk values are skipped so value[0] cannot be read out of
                // range.
                if (value == null || value.length < 1) {
                    return;
                }

                // type 1 holds the left side's action, type 2 the right side's
                switch (type) {
                    case 1:
                        clickState.setLeftAction(value[0]);
                        break;
                    case 2:
                        clickState.setRightAction(value[0]);
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * The data is the raw byte at index 4, boxed as a Byte, unlike the greet and wear getters,
     * which pass an Integer; consumers must cast accordingly.
     */
    private void parseSetDoubleClick(byte[] appData) {
        if (appData.length < 5) {
            Logger.error(TAG, "parseSetDounbleClick length error");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);
        appMessage.setSuccess(true);
        appMessage.setData(appData[4]);

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Commands 3, 5, 6, 7 and 10 are delivered as notifications (7 only on failure), while
     * commands 1, 2 and 8 are replies; others are dropped.
     */
    private void dispatchOta(byte[] appData) {
        switch (appData[1]) {
            case 1:
                parseCheckOta(appData);
                break;
            case 2:
                parseOtaParams(appData);
                break;
            case 3:
                parseOtaRequestNotify(appData);
                break;
            case 5:
                parseOtaSizeNotify(appData);
                break;
            case 6:
                parseOtaFileCheckNotify(appData);
                break;
            case 7:
                parseOtaFileCheckResult(appData);
                break;
            case 8:
                parseCancelOta(appData);
                break;
            case 10:
                parseDeviceOkNotify(appData);
                break;
            default:
                break;
        }
    }

    /**
     * Requires exactly 11 bytes. On code 100000, byte 10 is masked to 0..255, e.g. 0xC8 becomes
     * 200, stored in OtaConfig.otaCheckValue and also sent as the data; otherwise the error code
     * is sent.
     */
    private void parseCheckOta(byte[] appData) {
        Logger.info(TAG, "parseCheckOTA: " + ByteUtil.toHexString(appData));
        if (appData.length != 11) {
            Logger.error(TAG, "parseCheckOTA type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);
        int errorCode = parseErrorCode(Arrays.copyOfRange(appData, 0, 8));

        Logger.info(TAG, "parseCheckOTA errorCode: " + errorCode);
        if (errorCode == 100000) {
            OtaConfig.otaCheckValue = appData[10] & 0xff;
            appMessage.setSuccess(true);
            appMessage.setData(OtaConfig.otaCheckValue);
        } else {
            appMessage.setSuccess(false);
            appMessage.setData(errorCode);
        }

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Needs at least 21 bytes: four two-byte values at 4-5, 8-9, 12-13 and 16-17, and a mode byte
     * at 20. They are stored on the ProtocolAPI instance before the response is posted, so
     * listeners already see the new settings.
     */
    private void parseOtaParams(byte[] appData) {

        if (appData.length < 21) {
            Logger.error(TAG, "parseOTAParams type or length error!");
            return;
        }

        // The first two values are multiplied by 1000, so a decoded 30 is stored as 30000.
        ProtocolAPI.getInstance().otaDataTimeout = ByteUtil.bytesToInt(appData[4], appData[5]) * 1000;
        ProtocolAPI.getInstance().otaTimeout = ByteUtil.bytesToInt(appData[8], appData[9]) * 1000;
        ProtocolAPI.getInstance().packetSize = ByteUtil.bytesToInt(appData[12], appData[13]);
        ProtocolAPI.getInstance().otaInterval = ByteUtil.bytesToInt(appData[16], appData[17]);
        ProtocolAPI.getInstance().otaMode = appData[20];

        Logger.info(TAG, "parseOTAParams: " + " app_wait_Timeout == " + ProtocolAPI.getInstance().
                otaDataTimeout + " device_restart_Timeout == " + ProtocolAPI.getInstance().
                otaTimeout + " ota_unit_size == " + ProtocolAPI.getInstance().
                packetSize + " interval == " + ProtocolAPI.getInstance().otaInterval);
        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);
        appMessage.setSuccess(true);
        appMessage.setData(true);
        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    /**
     * Offset comes from bytes 4-7 and length from bytes 10-13. Without an extra entry whose byte
     * 14 is 3, packageData stays 8 zero bytes.
     */
    private void parseOtaRequestNotify(byte[] appData) {
        if (appData.length < 14) {
            Logger.error(TAG, "parseOTARequestNotify type or length error!");
            return;
        }

        int offset = ByteUtil.bytesToInt(appData[4], appData[5], appData[6], appData[7]);
        int length = ByteUtil.bytesToInt(appData[10], appData[11], appData[12], appData[13]);
        Logger.debug(TAG, "file_offset: " + offset + " file_length: " + length);

        byte[] packageData = new byte[8];
        if (appData.length > 16 && appData[14] == 3) {
            // Byte 15 is the count of 8-entry groups, masked to 0..255 so counts above 127 stay
            // positive.
            int packetNumber = appData[15] & 0xff;

            if (packetNumber == 1) {
                // With a count of 1, the first 8 entries of the bit array of byte 16 fill the
                // group.
                packageData = new byte[packetNumber * 8];
                Arrays.fill(packageData, (byte) 0);
                System.arraycopy(ByteUtil.toBitArray(appData[16]), 0, packageData, 0, packageData.length);
            } else if (packetNumber > 1 && appData.length > 17) {
                // With a larger count the array holds count*8 entries, but only the bits of byte
                // 17 and then byte 16 are copied in that order; e.g. a count of 3 gives 24
                // entries, of which those after the two copied arrays stay zero.
                packageData = new byte[packetNumber * 8];
                Arrays.fill(packageData, (byte) 0);
                byte[] firstBits = ByteUtil.toBitArray(appData[17]);
                byte[] secondBits = ByteUtil.toBitArray(appData[16]);
                System.arraycopy(firstBits, 0, packageData, 0, firstBits.length);
                System.arraycopy(secondBits, 0, packageData, firstBits.length, secondBits.length);
            }
        }

        // The whole raw frame is passed along with the parsed values.
        OTAData otaData = new OTAData(offset, length, packageData, appData);
        AppMessage msg = new AppMessage();
        msg.setMainType(appData[0]);
        msg.setSubType(appData[1]);
        msg.setSuccess(true);
        msg.setData(otaData);
        ProtocolAPI.getInstance().onNotify(msg);
    }

    private void parseOtaSizeNotify(byte[] appData) {
        if (appData.length < 14) {
            Logger.error(TAG, "parseOTARequestNotify type or length error!");
            return;
        }

        // Total size is read from bytes 4-7 and received size from bytes 10-13; a total of zero
        // ends processing without a notification.
        int validSize = ByteUtil.bytesToInt(appData[4], appData[5], appData[6], appData[7]);
        int receivedSize = ByteUtil.bytesToInt(appData[10], appData[11], appData[12], appData[13]);
        Logger.info(TAG, "Device received size: " + receivedSize + " total: " + validSize);

        if (validSize == 0) {
            Logger.debug(TAG, "pakage_valid_size is 0 !!!");
            return;
        }

        AppMessage msg = new AppMessage();
        msg.setMainType(appData[0]);
        msg.setSubType(appData[1]);
        msg.setSuccess(true);
        msg.setData(new OTASize(validSize, receivedSize));
        ProtocolAPI.getInstance().onNotify(msg);
    }

    /**
     * Byte 4 is reported as a sign-extended Integer; bytes 2 and 3 are not checked.
     */
    private void parseOtaFileCheckNotify(byte[] appData) {
        if (appData.length < 5) {
            Logger.error(TAG, "parseOTAFileCheckResultNotify type or length error!");
            return;
        }

        AppMessage msg = new AppMessage();
        msg.setMainType(appData[0]);
        msg.setSubType(appData[1]);
        msg.setSuccess(true);
        msg.setData((int) appData[4]);
        ProtocolAPI.getInstance().onNotify(msg);
    }

    /**
     * Code 100000 produces no message at all; only a failure code is notified, with success false.
     */
    private void parseOtaFileCheckResult(byte[] appData) {
        if (appData.length < 8) {
            Logger.error(TAG, "parseOTAFileCheckResultNotify type or length error!");
            return;
        }

        int errorCode = parseErrorCode(appData);
        if (errorCode == 100000) {
            //Ignore now
        } else {
            AppMessage msg = new AppMessage();
            msg.setMainType(appData[0]);
            msg.setSubType(appData[1]);
            msg.setSuccess(false);
            msg.setData(errorCode);
            ProtocolAPI.getInstance().onNotify(msg);
        }
    }

    /**
     * Like parseResetFactory, but accepts any length of 8 or more; the code is placed in the data
     * on both outcomes.
     */
    private void parseCancelOta(byte[] appData) {
        if (appData.length < 8) {
            Logger.error(TAG, "parseCancelOTA type or length error!");
            return;
        }

        int errorCode = parseErrorCode(appData);
        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);
        if (errorCode == 100000) {
            appMessage.setSuccess(true);
        } else {
            appMessage.setSuccess(false);
        }
        appMessage.setData(errorCode);

        ProtocolAPI.getInstance().onResponse(appMessage);
    }

    private void parseDeviceOkNotify(byte[] appData) {
        // Frames shorter than 4 bytes are rejected, and so are longer ones whose bytes 2 and 3 are
        // 1 and 0. Example: a 4-byte frame passes; 09 0A 01 00 05 is rejected; 09 0A 01 01 05
        // passes.
        if (appData.length < 4 || (appData.length != 4 && appData[2] == 1 && appData[3] == 0)) {
            Logger.error(TAG, "parseDeviceOkNotify type or length error!");
            return;
        }

        AppMessage appMessage = new AppMessage();
        appMessage.setMainType(appData[0]);
        appMessage.setSubType(appData[1]);

        appMessage.setSuccess(true);
        appMessage.setData(true);

        ProtocolAPI.getInstance().onNotify(appMessage);
    }

    //判断是否是错误码 0x7F(127)
    private int parseErrorCode(byte[] appData) {

        // -1 is returned only when all three hold: byte 2 is 127, byte 3 is not 4, and the array
        // is not 8 bytes long. Callers that pass an 8-byte copy therefore always get bytes 4 to 7
        // combined by bytesToInt, even when those bytes are zero padding.
        if (127 == appData[2]
                && 4 != appData[3]
                && appData.length != 8) {
            Logger.error(TAG, "ErrorCode parse error! appData[2](type): " + appData[2] + " appData[3](length): "
                    + appData[3] + " data length: " + appData.length);
            return -1;
        }

        return ByteUtil.bytesToInt(appData[4], appData[5], appData[6], appData[7]);
    }


}
