/*
 * Link check with the glasses over 7F messages: 7F | type (1) | len (2, big-endian) | value.
 * Once the link is up the glasses send a pass code (type 1, 4 bytes); the app sends it back
 * (type 2) and the glasses confirm (type 3, one byte, 0 = accepted). On acceptance the app
 * broadcasts event 7 ("device confirmed"), after which the screens ask for the version.
 */
package com.huawei.perrier.ota.spp.protocol.ccmp;

import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.ByteUtil;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.spp.protocol.DataHandleHelper;

import java.util.Arrays;

public class CcmpDataHandleHelper {
    private static final String TAG = "CcmpDataHandleHelper";

    public static void handleData(byte[] data) {
        if (data.length < 4 || data.length < 4 + ByteUtil.bytesToInt(data[2], data[3])) {
            Logger.error(TAG, "bad CCMP message: " + ByteUtil.toHexString(data));
            return;
        }
        byte[] value = Arrays.copyOfRange(data, 4, 4 + ByteUtil.bytesToInt(data[2], data[3]));
        switch (data[1]) {
            case 1:
                byte[] reply = ByteUtil.concat(new byte[]{0x7F, 0x02,
                        (byte) (value.length >> 8), (byte) value.length}, value);
                DataHandleHelper.getInstance().writeData(reply);
                break;
            case 3:
                if (value.length > 0 && value[0] == 0) {
                    Logger.info(TAG, "CCMPPassCode accepted");
                    LocalBroadcastHelper.sendEvent(new Event(7));
                } else {
                    Logger.error(TAG, "CCMPPassCode refused");
                }
                break;
            default:
                break;
        }
    }
}
