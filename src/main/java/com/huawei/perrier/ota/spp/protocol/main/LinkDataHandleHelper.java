/*
 * Link layer of the glasses' protocol. Every message travels in link frames
 *   5A | len (2, big-endian) | ctrl (1) | app data | check (2, big-endian)
 * where len counts ctrl and the app data, so a frame is len + 5 bytes (DataHandleHelper cuts frames
 * that way). ctrl is 0 for a whole message; a message longer than one frame may hold is cut into
 * fragments marked 1 (first), 2 (middle) and 3 (last), sent in order. The check is CRC-16/XMODEM
 * (polynomial 0x1021, initial value 0, no reflection, no final xor) over every byte before it.
 * App data is service id | command id | TLVs.
 */
package com.huawei.perrier.ota.spp.protocol.main;

import com.huawei.perrier.ota.OtaConfig;
import com.huawei.perrier.ota.base.util.ByteUtil;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.spp.packet.PendingCommand;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinkDataHandleHelper {
    private static final String TAG = "LinkDataHandleHelper";
    /** 5A, len, ctrl and the check around the app data of a frame. */
    private static final int FRAME_OVERHEAD = 6;
    private static final LinkDataHandleHelper INSTANCE = new LinkDataHandleHelper();

    /** App data of the fragments received so far; null when no fragmented message is open. */
    private ByteArrayOutputStream fragments;

    private LinkDataHandleHelper() {
    }

    public static LinkDataHandleHelper getInstance() {
        return INSTANCE;
    }

    /**
     * A command for appData (service id = appData[0], command id = appData[1]) whose data is its
     * frames. A frame is at most OtaConfig.mfs and OtaConfig.mtu bytes long, each limit counting
     * only once the device has reported it (not 0).
     */
    public PendingCommand buildFrames(byte[] appData) {
        PendingCommand command = new PendingCommand();
        command.setServiceId(appData[0]);
        command.setCommandId(appData[1]);
        int maxFrame = Integer.MAX_VALUE;
        if (OtaConfig.mfs > FRAME_OVERHEAD) {
            maxFrame = OtaConfig.mfs;
        }
        if (OtaConfig.mtu > FRAME_OVERHEAD) {
            maxFrame = Math.min(maxFrame, OtaConfig.mtu);
        }
        int room = (int) Math.min(appData.length, (long) maxFrame - FRAME_OVERHEAD);
        List<byte[]> frames = new ArrayList<>();
        for (int start = 0; start < appData.length; start += room) {
            int end = Math.min(appData.length, start + room);
            int ctrl;
            if (start == 0) {
                ctrl = end == appData.length ? 0 : 1;
            } else {
                ctrl = end == appData.length ? 3 : 2;
            }
            frames.add(frame(ctrl, Arrays.copyOfRange(appData, start, end)));
        }
        command.setData(frames);
        return command;
    }

    private static byte[] frame(int ctrl, byte[] data) {
        byte[] frame = new byte[data.length + FRAME_OVERHEAD];
        int len = data.length + 1;
        frame[0] = 0x5A;
        frame[1] = (byte) (len >> 8);
        frame[2] = (byte) len;
        frame[3] = (byte) ctrl;
        System.arraycopy(data, 0, frame, 4, data.length);
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /** CRC-16/XMODEM of the first length bytes of data. */
    private static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /**
     * Takes one whole frame from DataHandleHelper: drops it if its check fails, otherwise hands
     * its app data, or that of the message its last fragment completes, to
     * AppParseDataHandleHelper.
     */
    public void onReceive(byte[] frame) {
        int length = frame.length;
        if (length < FRAME_OVERHEAD
                || crc16(frame, length - 2) != ByteUtil.bytesToInt(frame[length - 2], frame[length - 1])) {
            Logger.error(TAG, "bad frame dropped: " + ByteUtil.toHexString(frame));
            return;
        }
        int ctrl = frame[3];
        byte[] data = Arrays.copyOfRange(frame, 4, length - 2);
        if (ctrl == 0) {
            AppParseDataHandleHelper.getInstance().handleAppData(data);
            return;
        }
        if (ctrl == 1) {
            fragments = new ByteArrayOutputStream();
        } else if (fragments == null) {
            Logger.error(TAG, "fragment without its first part dropped");
            return;
        }
        fragments.write(data, 0, data.length);
        if (ctrl == 3) {
            byte[] appData = fragments.toByteArray();
            fragments = null;
            AppParseDataHandleHelper.getInstance().handleAppData(appData);
        }
    }
}
