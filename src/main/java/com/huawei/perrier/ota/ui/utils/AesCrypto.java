/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding. The key comes from hashing a
 * password with a salt, and both the salt and the IV persist across runs through CryptoPrefs. The
 * constructor loads or creates the 16-character salt and IV, each stored as two 8-character
 * halves, hashes the password through PasswordHasher, and builds the key and IV specs that
 * encryptBytes and decryptString reuse on every call. getInstance lazily creates one shared
 * instance. Ciphertext becomes text through TextEncoder and is turned back into bytes through
 * TextDecoder.
 */
package com.huawei.perrier.ota.ui.utils;

import android.os.Build;
import android.text.TextUtils;

import com.huawei.perrier.ota.MyApplication;
import com.huawei.perrier.ota.base.util.Logger;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <b>AesCrypto is a class to provide encryption/decryption using AES.</b>
 */
public class AesCrypto {
    private static String ivString = "";
    /**
     * Password input for key derivation, taken from the device serial. The constructor replaces an
     * empty value with buildPassword.
     */
    String password = Build.SERIAL;
    private final String transformation = "AES/CBC/PKCS5Padding";
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AesCrypto instance;
    private SecretKeySpec secretKey = null;
    private IvParameterSpec ivSpec;
    private byte[] ivBytes;

    public AesCrypto() {
        // Generate the first hashed password value.
        String saltStr = "";
        // Firstly, load the saltStr from file.
        String saltFirstHalfStr = CryptoPrefs.getSaltFirstHalf(MyApplication.getAppContext());
        String saltSecondHalfStr = CryptoPrefs.getSaltSecondHalf(MyApplication.getAppContext());

        // Stored halves are reused only when both are present and each is exactly 8 characters.
        // Anything else regenerates the whole salt, which changes the derived key, so text
        // encrypted earlier will no longer decrypt.
        if ((saltFirstHalfStr != null) && (8 == saltFirstHalfStr.length())
                && (saltSecondHalfStr != null) && (8 == saltSecondHalfStr.length())) {
                saltStr = saltFirstHalfStr + saltSecondHalfStr;
        } else {
            Logger.debug("AES", "AES\u3000test can not get saltStr from SP");
            // If can not get saltStr value from file, generate and store.
            try {
                // The salt is split at offsets 8 and 16, so generateSalt must return at least 16
                // characters or substring throws.
                saltStr = PasswordHasher.generateSalt();
                Logger.debug("AES", "AES\u3000test saltStr ==" + saltStr);

                // Store saltStr.
                CryptoPrefs.setSaltFirstHalf(MyApplication.getAppContext(), saltStr.substring(0, 8));
                CryptoPrefs.setSaltSecondHalf(MyApplication.getAppContext(), saltStr.substring(8, 16));
                // Hash with the stored 16 characters, as later instances do, so they derive this key.
                saltStr = saltStr.substring(0, 16);
            } catch (NoSuchAlgorithmException  e) {
                e.printStackTrace();
            }
        }
        Logger.debug("AES", "password read");
        // TextUtils.isEmpty is true for both null and an empty serial, so either case falls back
        // to buildPassword.
        if (TextUtils.isEmpty(password)) {
            password = buildPassword();
        }

        String hashedPassword = "";
        try {
            hashedPassword = PasswordHasher.hash(password, saltStr);
            Logger.debug("AES", "AES\u3000test encryptedStr generated");
        } catch (NoSuchAlgorithmException  e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        // Generate the aes secret.
        byte [] skBytes = null;
        try {
            skBytes = hashedPassword.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.log("AES", "AES\u3000test UnsupportedEncodingException " + e.toString());
        }

        // The ASCII bytes of the hash string are used directly as the raw key, so the hash's
        // length sets the key size. AES accepts only 16, 24 or 32 bytes. A key of any other length
        // makes Cipher.init throw, and encrypt and decrypt then return null.
        secretKey = new SecretKeySpec(skBytes, "AES");
        Logger.debug("AES", "AES\u3000test skforAES ==" + secretKey);

        String ivParameterFirstHalfStr = CryptoPrefs.getIvFirstHalf(MyApplication.getAppContext());
        String ivParameterSecondHalfStr = CryptoPrefs.getIvSecondHalf(MyApplication.getAppContext());

        // Same rule as the salt: both halves must be present and 8 characters long. Otherwise a
        // new 16-character random IV replaces whatever partial value was stored, and data
        // encrypted under the old IV no longer decrypts.
        if ((ivParameterFirstHalfStr != null) && (8 == ivParameterFirstHalfStr.length())
                &&(ivParameterSecondHalfStr != null) && (8 == ivParameterSecondHalfStr.length())) {
            ivString = ivParameterFirstHalfStr + ivParameterSecondHalfStr;
        } else {
            ivString = generateRandomString(16);
            Logger.debug("AES", "AES generate ivParameter ==" + ivString);

            // Store the ivParameter.
            CryptoPrefs.setIvFirstHalf(MyApplication.getAppContext(), ivString.substring(0, 8));
            CryptoPrefs.setIvSecondHalf(MyApplication.getAppContext(), ivString.substring(8, 16));
        }

        // The IV alphabet contains only ASCII letters and digits, so 16 characters give exactly
        // the 16 bytes that AES-CBC requires.
        ivBytes = ivString.getBytes();
        ivSpec = new IvParameterSpec(ivBytes);
    }

    /**
     * The first call runs the constructor, which reads and writes preferences through
     * MyApplication.getAppContext. The application context must therefore exist before this is
     * first called.
     */
    public static  AesCrypto getInstance() {
        if (instance == null) {
            instance = new AesCrypto();
        }
        return instance;
    }

    /**
     * A new Cipher is created on each call. Any exception, such as a bad key size or a bad IV, is
     * swallowed and reported as a null return.
     */
    private byte[] encrypt(String transformation, SecretKey key, IvParameterSpec initVector, byte[] plaintext) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, initVector);
            return cipher.doFinal(plaintext);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Mirrors encrypt in decrypt mode. Input that fails the padding check, or any other cipher
     * error, yields null.
     */
    private byte[] decrypt(String transformation, SecretKey key, IvParameterSpec initVector, byte[] ciphertext) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, initVector);
            return cipher.doFinal(ciphertext);
        } catch (Exception e) {
        }
        return null;
    }

    private String buildPassword() {
        String buildPassword = buildFirstPasswordPart() + buildSecondPasswordPart();
        return buildPassword;
    }

    private String buildFirstPasswordPart() {
        String firstHalf = "";
        firstHalf += Integer.valueOf("06", 16);
        firstHalf += Integer.valueOf("05", 16);
        firstHalf += Integer.valueOf("04", 16);
        return firstHalf;
    }

    private String buildSecondPasswordPart() {
        String secondHalf = "";
        secondHalf += Integer.valueOf("03", 16);
        secondHalf += Integer.valueOf("02", 16);
        secondHalf += Integer.valueOf("01", 16);
        return secondHalf;
    }

    /**
     * If encrypt fails, the null it returns is passed on to TextEncoder.encode.
     */
    public String encryptBytes(byte[] plaintext) {
        Logger.debug("AES", "plaint test is " + plaintext);
        byte[] encryptedBytes = encrypt(transformation, secretKey, ivSpec, plaintext);
        Logger.log("AES", "AES\u3000test ciphertext ==" + Arrays.toString(encryptedBytes));
        return TextEncoder.encode(encryptedBytes);
    }

    /**
     * Returns null for null input and for any decryption failure. The plaintext bytes are decoded
     * with the platform default charset.
     */
    public String decryptString(String ciphertext) {
        if(ciphertext == null) {
            return null;
        }
        byte[] cipherBytes = TextDecoder.decode(ciphertext);
        byte[] decryptBytes = decrypt(transformation, secretKey, ivSpec, cipherBytes);
        if(decryptBytes == null) {
            return null;
        }
        return new String(decryptBytes);
    }

    /**
     * Builds a string of the requested length. SecureRandom picks each character uniformly from 26
     * lowercase letters and 10 digits (nextInt(36)). A length of 0 gives an empty string.
     */
    public static String generateRandomString(int length){
        SecureRandom random = new SecureRandom();
        StringBuffer buff = new StringBuffer();

        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";

        for (int i = 0; i < length; i++){
            buff.append(chars.charAt(random.nextInt(chars.length())));
        }
        return buff.toString();
    }

}
