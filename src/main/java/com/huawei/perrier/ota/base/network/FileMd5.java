/*
 * Streams the named file from the app's private files directory through an MD5 digest in 8 KB
 * chunks, then returns the 16-byte digest as 32 hex characters.
 */
package com.huawei.perrier.ota.base.network;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file in the app's getFilesDir(), as lower-case hex.
 */
public class FileMd5 {
    public static String computeMd5(Context context, String fileName) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // openFileInput throws FileNotFoundException, an IOException, when the file is absent. The
        // stream is closed even if a read fails.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x keeps leading zeros, so byte 0x0a becomes "0a" and not "a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
