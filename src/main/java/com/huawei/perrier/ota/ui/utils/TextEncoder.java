package com.huawei.perrier.ota.ui.utils;

import android.util.Base64;

/**
 * The text form of bytes (Base64, no line breaks) that TextDecoder reverses.
 */
public class TextEncoder {
    /**
     * Null bytes, such as a failed encryption, give null.
     */
    public static String encode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
