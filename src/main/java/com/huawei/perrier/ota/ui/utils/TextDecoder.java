package com.huawei.perrier.ota.ui.utils;

import android.util.Base64;

/**
 * Reverses TextEncoder: the bytes of a Base64 text.
 */
public class TextDecoder {
    /**
     * Text that is not Base64 gives null, which AesCrypto's decrypt turns into a null result.
     */
    public static byte[] decode(String text) {
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
