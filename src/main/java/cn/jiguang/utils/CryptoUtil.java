/*
 * Encrypts and decrypts with AES in CBC mode, where the key is the first 16 bytes of the SHA-256
 * of the key text and the IV is the MD5 of the IV text. The string methods pass one text as both
 * key and IV to process and convert through UTF-8 and Base64 with no line breaks.
 */
package cn.jiguang.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The module's one cipher: AES/CBC with a key and an IV derived from the given texts. Strings go
 * out as Base64. Every failure gives null.
 */
public class CryptoUtil {

    public static byte[] process(byte[] data, String key, String iv, boolean encrypt) throws Exception {
        // SHA-256 gives 32 bytes and copyOf keeps the first 16, so the cipher runs as AES-128.
        byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        // MD5 gives exactly 16 bytes, the AES block size that CBC needs for its IV.
        byte[] v = MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(v));
        return cipher.doFinal(data);
    }

    public static String encrypt(String plain, String key) {
        try {
            return Base64.encodeToString(process(plain.getBytes(StandardCharsets.UTF_8), key, key, true), Base64.NO_WRAP);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String decrypt(String encrypted, String key) {
        try {
            // Bad Base64, a wrong key or broken padding all throw inside the try and give null.
            return new String(process(Base64.decode(encrypted, Base64.NO_WRAP), key, key, false), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }
}
