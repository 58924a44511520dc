/*
 * Encrypts text with AES under a fixed key built into the class and wraps the result in URL-safe
 * Base64. decrypt reverses both steps and returns null on any failure.
 */
package com.crm.rely.backend.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密，密文为URL安全的Base64，可放入HTTP头
 */
public class AESUtil {

    private static final SecretKeySpec KEY = new SecretKeySpec(
            "crm-login-access".getBytes(StandardCharsets.UTF_8), "AES");

    /**
     * 加密
     */
    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        // The text is UTF-8 encoded and PKCS5-padded to whole 16-byte blocks before encryption.
        return Base64.getUrlEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 解密，无法解密时为null
     */
    public static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            // A null or malformed input, a wrong key or bad padding all throw inside the try, and
            // the catch turns each into null, so callers test for null instead of catching.
            return new String(cipher.doFinal(Base64.getUrlDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
