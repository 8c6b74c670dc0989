package com.huawei.perrier.ota.base.util;

import com.huawei.perrier.ota.spp.callback.ResponseCallback;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Byte helpers for the glasses' protocol. Multi-byte numbers are unsigned and big-endian.
 */
public class ByteUtil {

    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    public static String toHexString(int value) {
        return String.format("%02X", value & 0xff);
    }

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString().trim();
    }

    /**
     * Two bytes (high, low) or four bytes, most significant first.
     */
    public static int bytesToInt(byte... bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * The 8 bits of a byte as 8 bytes of 0 or 1, lowest bit first.
     */
    public static byte[] toBitArray(byte value) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = (byte) ((value >> i) & 1);
        }
        return bits;
    }

    /**
     * Walks the TLVs (type 1 byte, length 1 byte, value) from start: one onChunk per TLV, then a
     * last onChunk with isEnd true. A TLV running past the end of data ends the walk.
     */
    public static void readChunks(int start, byte[] data, ResponseCallback callback) {
        int index = start;
        while (index + 1 < data.length) {
            int type = data[index] & 0xff;
            int length = data[index + 1] & 0xff;
            if (index + 2 + length > data.length) {
                break;
            }
            callback.onChunk(type, length, Arrays.copyOfRange(data, index + 2, index + 2 + length), false);
            index += 2 + length;
        }
        callback.onChunk(-1, 0, null, true);
    }

    /**
     * The version in a firmware file's name, e.g. "1.0.0.25" from ".../EYEWEAR_1.0.0.25.bin";
     * null when the name holds none.
     */
    public static String parseVersion(String path) {
        if (path == null) {
            return null;
        }
        Matcher matcher = VERSION.matcher(new File(path).getName());
        return matcher.find() ? matcher.group() : null;
    }
}
