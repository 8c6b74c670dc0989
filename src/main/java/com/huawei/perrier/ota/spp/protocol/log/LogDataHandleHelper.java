/*
 * Device log messages, which travel without link frames:
 *   request (app):  8A F2 | start offset (4) | byte count (4)
 *   answer:         8A F2 | len (2) | len bytes of the device log from that offset
 *   refusal:        89 F2 | error code (4)
 * All numbers are big-endian. The answer settles the request and its bytes go to
 * ProtocolAPI.onNotify, which writes them to the log file.
 */
package com.huawei.perrier.ota.spp.protocol.log;

import com.huawei.perrier.ota.base.util.ByteUtil;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.spp.entity.LogData;
import com.huawei.perrier.ota.spp.packet.AppMessage;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;

import java.util.Arrays;

public class LogDataHandleHelper {
    private static final String TAG = "LogDataHandleHelper";

    public static byte[] buildLogCommand(byte[] start, long count) {
        return ByteUtil.concat(ByteUtil.concat(new byte[]{(byte) 0x8A, (byte) 0xF2}, start),
                ByteUtil.intToBytes((int) count));
    }

    public static void handleLogData(byte[] data) {
        if (data.length < 4) {
            Logger.error(TAG, "log message too short: " + ByteUtil.toHexString(data));
            return;
        }
        AppMessage message = new AppMessage();
        message.setMainType((byte) 0x8A);
        message.setSubType(data[1]);
        if (data[0] == (byte) 0x89) {
            message.setSuccess(false);
            message.setData(data.length < 6 ? -1 : ByteUtil.bytesToInt(data[2], data[3], data[4], data[5]));
            ProtocolAPI.getInstance().onResponse(message);
            return;
        }
        int length = Math.min(ByteUtil.bytesToInt(data[2], data[3]), data.length - 4);
        message.setSuccess(true);
        message.setData(new LogData(Arrays.copyOfRange(data, 4, 4 + length)));
        ProtocolAPI.getInstance().onResponse(message);
        ProtocolAPI.getInstance().onNotify(message);
    }
}
