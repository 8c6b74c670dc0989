/*
 * Produces random hex salts and PBKDF2-HMAC-SHA1 password hashes, both encoded as lowercase hex.
 * hash decodes its salt argument with fromHex, so a salt string from generateSalt can be passed
 * straight back in.
 */
package com.huawei.perrier.ota.ui.utils;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordHasher {
    public static String generateSalt() throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        // A 16-byte salt becomes 32 hex characters.
        byte[] salt = new byte[16];
        sr.nextBytes(salt);
        return toHex(salt);
    }

    public static String hash(String password, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // 1000 iterations and a 64-bit key length give an 8-byte result, which is 16 hex
        // characters.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), fromHex(salt), 1000, 64);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] hash = factory.generateSecret(spec).getEncoded();
        return toHex(hash);
    }

    private static String toHex(byte[] array) {
        BigInteger bi = new BigInteger(1, array);
        String hex = bi.toString(16);
        // BigInteger drops leading zero bytes, so the string is left-padded with zeros to two
        // digits per byte. For example, {0x00, 0x1f} gives "1f", padding 2, result "001f".
        int paddingLength = (array.length * 2) - hex.length();
        if (paddingLength > 0) {
            return String.format("%0" + paddingLength + "d", 0) + hex;
        } else {
            return hex;
        }
    }

    private static byte[] fromHex(String hex) {
        try {
            // A string of odd length loses its last character, and any pair that is not hex makes
            // the method return null.
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
