package com.zallarix.zm.authsdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** The checksum a message between this SDK and the ZM app carries. */
public final class Md5Util {

    private Md5Util() {
    }

    /** MD5 over the content (none when null), the sender's SDK version and the sender's package. */
    public static byte[] makeCheckSum(String content, int sdkVersion, String pkgName) {
        StringBuilder sb = new StringBuilder();
        if (content != null) {
            sb.append(content);
        }
        sb.append(sdkVersion).append(pkgName);
        try {
            return MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** False when either is null; otherwise whether they hold the same bytes. */
    public static boolean checkSumConsistent(byte[] checkSum1, byte[] checkSum2) {
        if (checkSum1 == null || checkSum2 == null) {
            return false;
        }
        return Arrays.equals(checkSum1, checkSum2);
    }
}
