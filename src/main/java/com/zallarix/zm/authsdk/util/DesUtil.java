package com.zallarix.zm.authsdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Triple DES (DESede/CBC/PKCS5Padding) of text, the way the account fields travel between the ZM
 * app and this SDK: UTF-8 in, Base64 out. The key's UTF-8 bytes fill a 24-byte DESede key, zero
 * padded when shorter; the IV is the first 8 bytes of iv.
 */
public final class DesUtil {
    private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";

    private DesUtil() {
    }

    /** Null for null data or when encryption fails. */
    public static String encryptBy3DES(String data, String key, String iv) {
        if (data == null) {
            return null;
        }
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            ZMAuthSdkLog.e("DesUtil encryptBy3DES failed:" + e);
            return null;
        }
    }

    /** Null for null data or when the text is not this key's cipher text. */
    public static String decryptBy3DES(String data, String key, String iv) {
        if (data == null) {
            return null;
        }
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            ZMAuthSdkLog.e("DesUtil decryptBy3DES failed:" + e);
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        byte[] keyBytes = new byte[24];
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(k, 0, keyBytes, 0, Math.min(k.length, keyBytes.length));
        byte[] ivBytes = new byte[8];
        byte[] v = iv.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(v, 0, ivBytes, 0, Math.min(v.length, ivBytes.length));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(keyBytes)),
                new IvParameterSpec(ivBytes));
        return cipher;
    }
}
