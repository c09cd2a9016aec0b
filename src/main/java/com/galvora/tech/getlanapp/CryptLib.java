package com.galvora.tech.getlanapp;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode for the chat texts: the text's UTF-8 bytes are encrypted with the key's and
 * the iv's bytes and stored as Base64.
 */
public class CryptLib {

    /**
     * One Cipher per instance, initialised again on every call. A Cipher keeps state between
     * calls, so each instance should be used on one thread only.
     */
    private final Cipher cipher;

    public CryptLib() throws Exception {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    public String encrypt(String plainText, String key, String iv) throws Exception {
        // The iv must encode to 16 bytes and the key to 16, 24 or 32 bytes, or init throws.
        // SHA256(key, 32) gives 32.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String decrypt(String encryptedText, String key, String iv) throws Exception {
        cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.decode(encryptedText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    // The first `length` hex digits of the text's SHA-256; 32 of them make a 256-bit key
    public static String SHA256(String text, int length) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // %02x keeps leading zeros, so the hex string is always 64 digits. A length above 64 makes
        // substring throw.
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.substring(0, length);
    }

    private static SecretKeySpec keySpec(String key) {
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
