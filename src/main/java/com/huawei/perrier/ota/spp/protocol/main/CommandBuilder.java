/*
 * App data of the commands the phone sends to the glasses: service id | command id | TLVs (type 1
 * byte, length 1 byte, value). A query carries no TLVs; the glasses answer with the same two ids,
 * as AppParseDataHandleHelper reads them. A setting is confirmed by a 7F TLV holding the error
 * code, 100000 meaning success.
 */
package com.huawei.perrier.ota.spp.protocol.main;

import com.huawei.perrier.ota.base.util.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

public class CommandBuilder {

    private static byte[] command(int serviceId, int commandId, byte... tlvs) {
        return ByteUtil.concat(new byte[]{(byte) serviceId, (byte) commandId}, tlvs);
    }

    private static byte[] tlv(int type, byte... value) {
        return ByteUtil.concat(new byte[]{(byte) type, (byte) value.length}, value);
    }

    /** Device version query, 01 07. */
    public static byte[] buildVersionQuery() {
        return command(0x01, 0x07);
    }

    /** Battery query, 01 08. */
    public static byte[] buildBatteryQuery() {
        return command(0x01, 0x08);
    }

    /** Double-tap query, 01 20. */
    public static byte[] buildDoubleClickQuery() {
        return command(0x01, 0x20);
    }

    /** Double-tap setting, 01 1F: TLV type is the side (1 left, 2 right), value the action. */
    public static byte[] buildDoubleClickSetting(int side, int action) {
        return command(0x01, 0x1F, tlv(side, (byte) action));
    }

    /** Greeting query, 2B 0F. */
    public static byte[] buildGreetQuery() {
        return command(0x2B, 0x0F);
    }

    /** Greeting setting, 2B 0E. */
    public static byte[] buildGreetSetting(boolean enable) {
        return command(0x2B, 0x0E, tlv(1, (byte) (enable ? 1 : 0)));
    }

    /** Wear-detection query, 2B 11. */
    public static byte[] buildWearQuery() {
        return command(0x2B, 0x11);
    }

    /** Wear-detection setting, 2B 10. */
    public static byte[] buildWearSetting(boolean enable) {
        return command(0x2B, 0x10, tlv(1, (byte) (enable ? 1 : 0)));
    }

    /** Language query, 0C 02. */
    public static byte[] buildLanguageQuery() {
        return command(0x0C, 0x02);
    }

    /** Language setting, 0C 01, e.g. "zh_CN". */
    public static byte[] buildLanguageSetting(String language) {
        return command(0x0C, 0x01, tlv(1, language.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Time setting, 01 05: seconds since 1970 (UTC, 4 bytes) and the phone's offset from UTC in
     * minutes (2 bytes, signed). The glasses do not answer it.
     */
    public static byte[] buildTimeSync() {
        long now = System.currentTimeMillis();
        int offsetMinutes = TimeZone.getDefault().getOffset(now) / 60000;
        return command(0x01, 0x05, ByteUtil.concat(tlv(1, ByteUtil.intToBytes((int) (now / 1000))),
                tlv(2, (byte) (offsetMinutes >> 8), (byte) offsetMinutes)));
    }

    /** Acknowledges the glasses' connection check notification 01 1D. */
    public static byte[] buildNotifyAck() {
        return command(0x01, 0x1D, tlv(0x7F, ByteUtil.intToBytes(100000)));
    }

    /** OTA check, 09 01: may the glasses take an update now. */
    public static byte[] buildOtaCheck() {
        return command(0x09, 0x01);
    }

    /** OTA check, 09 01, naming the version about to be installed. */
    public static byte[] buildOtaCheck(String softVersion) {
        return command(0x09, 0x01, tlv(1, softVersion.getBytes(StandardCharsets.UTF_8)));
    }

    /** OTA parameter query, 09 02. */
    public static byte[] buildOtaParamsQuery() {
        return command(0x09, 0x02);
    }

    /** Starts (or stops) the transfer, 09 09: the glasses then ask for the file with 09 03. */
    public static byte[] buildTransferSwitch(boolean start) {
        return command(0x09, 0x09, tlv(1, (byte) (start ? 1 : 0)));
    }

    /**
     * One OTA data packet, 09 04 | packet index in the asked window | file bytes: with the link
     * frame around it, a packet is 9 bytes longer than its file bytes.
     */
    public static byte[] buildOtaPacket(byte[] data, int index) {
        return command(0x09, 0x04, ByteUtil.concat(new byte[]{(byte) index}, data));
    }

    /** Cancels the OTA, 09 08. */
    public static byte[] buildCancelOta() {
        return command(0x09, 0x08);
    }
}
