// Replacement of the maker's utility library, which cannot be had: AES encryption of short secrets as Base64 text.
package com.velvera.jutility.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretUtility {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String aESEncrypt(byte[] key, String plainText) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] cipherBytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(cipherBytes);
    }

    public static String aESDecrypt(byte[] key, String cipherText) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] plainBytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(cipherText.trim()));
        return new String(plainBytes, StandardCharsets.UTF_8);
    }

    // The key is the first 128 bits of SHA-256 of the given bytes, the IV the last 128 bits: fixed per key.
    private static Cipher cipher(int mode, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
        return cipher;
    }
}
