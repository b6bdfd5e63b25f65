/*
 * Converts between hex strings and byte arrays and between 32-bit integers and four-byte arrays,
 * and compares strings and byte arrays byte by byte. Every method is static and keeps no state.
 * The big-endian pair intToByte4/byte4ToInt and the little-endian pair
 * intToByte4LowFront/byte4ToIntLowFront each undo each other.
 */
package com.zallarix.uploaddata.upload.misc;

import android.text.TextUtils;

public class ByteConverter {
    public ByteConverter() {
    }

    public static byte[] hexStringToByte(String hex) {
        // Null or empty input gives null, not an empty array.
        if (TextUtils.isEmpty(hex)) {
            return null;
        }
        byte[] ret;
        int len = hex.length() / 2;
        int index = 0;
        int start = 0;
        StringBuffer sb = new StringBuffer(2);
        // An odd-length string is read as if it had a leading zero: for "abc" the lone 'a' becomes
        // byte 0x0A and "bc" becomes 0xBC, giving two bytes.
        if (hex.length() % 2 != 0) {
            ret = new byte[hex.length() / 2 + 1];
            sb.insert(0, hex.charAt(0));
            ret[0] = (byte) Integer.parseInt(sb.toString(), 16);
            index = 1;
            start = 1;
            sb.delete(0, 1);
        } else {
            ret = new byte[len];
        }
        // Each pass parses two characters as one base-16 byte; a non-hex character makes
        // Integer.parseInt throw NumberFormatException.
        for (int i = index; i < hex.length(); i += 2) {
            sb.insert(0, hex.charAt(i));
            sb.insert(1, hex.charAt(i + 1));


            ret[start] = (byte) Integer.parseInt(sb.toString(), 16);

            start++;
            sb.delete(0, 2);
        }
        return ret;
    }

    public static String byteArrToHexString(byte[] arr) {
        StringBuilder ret = new StringBuilder(arr.length * 2);
        for (byte ab : arr) {
            // Masking turns a negative byte such as -1 into 255, and the zero padding keeps every
            // byte at two digits, so {10, -1} becomes "0aff".
            int t = ab & 0xff;
            if (t < 16) {
                ret.append("0");
            }
            ret.append(Integer.toHexString(t));

        }
        return ret.toString();

    }

    public static int byte4ToInt(byte[] buff) {
        int len = 4;
        int byteVal;
        int val = 0;
        for (int i = 0; i < len; i++) {
            byteVal = buff[i];
            // Reads buff[0..3] big-endian: {0x12, 0x34, 0x56, 0x78} gives 0x12345678. The compound
            // assignment narrows the sum back to int, so a first byte of 0x80 or more gives a
            // negative result.
            val += ((long) (byteVal & 0xFF)) << ((len - 1 - i) * 8);
        }
        return val;
    }

    public static int byte4ToIntLowFront(byte[] buff) {
        // Anything but exactly four bytes returns 0, the same result as decoding {0, 0, 0, 0}.
        if (buff == null || buff.length != 4) {
            return 0;
        }
        int val = 0;
        for (int i = 0; i < buff.length; i++) {
            val += (buff[i] & 0xFF) << (i * 8);
        }
        return val;
    }

    public static long byte4ToLong(byte[] buff) {
        int len = 4;
        long byteVal;
        long val = 0;
        for (int i = 0; i < len; i++) {
            byteVal = buff[i];
            // byteVal is a long, so the shift is done in 64 bits and the result stays unsigned:
            // {0xFF, 0, 0, 0} gives 4278190080.
            val |= (byteVal & 0xFF) << ((len - 1 - i) * 8);
        }
        return val;
    }

    public static byte[] intToByte4(int val) {
        byte[] ret = new byte[4];
        ret[0] = (byte) ((val >> 24) & 0xFF);
        ret[1] = (byte) ((val >> 16) & 0xFF);
        ret[2] = (byte) ((val >> 8) & 0xFF);
        ret[3] = (byte) (val & 0xFF);
        return ret;
    }

    public static byte[] intToByte4LowFront(int val) {
        byte[] ret = new byte[4];
        ret[0] = (byte) (val & 0xFF);
        ret[1] = (byte) ((val >> 8) & 0xFF);
        ret[2] = (byte) ((val >> 16) & 0xFF);
        ret[3] = (byte) ((val >> 24) & 0xFF);
        return ret;
    }

    public static byte[] reverseByteArr(byte[] arr) {
        byte[] ret = new byte[arr.length];
        for (int i = 0; i < arr.length; i++) {
            ret[i] = arr[arr.length - i - 1];
        }
        return ret;
    }

    public static int strcmp(String s1, String s2) {
        // Compares the default-charset encodings as signed bytes, so any byte of 0x80 or above
        // sorts before ASCII characters.
        byte[] b1 = s1.getBytes();
        byte[] b2 = s2.getBytes();
        int len = b1.length > b2.length ? b2.length : b1.length;
        for (int i = 0; i < len; ++i) {
            if (b1[i] > b2[i]) {
                return +1;
            } else if (b1[i] < b2[i]) {
                return -1;
            }
        }
        // When one string is a prefix of the other, the longer one is greater.
        if (b1.length > b2.length) {
            return +1;
        } else if (b1.length < b2.length) {
            return -1;
        } else {
            return 0;
        }
    }

    public static boolean byteArrCmp(byte[] lhs, byte[] rhs) {
        int i;
        int rhsLength;
        int lhsLength;
        lhsLength = lhs.length;
        rhsLength = rhs.length;
        if (lhsLength != rhsLength) {
            return false;
        } else {
            for (i = 0; i < lhsLength; i++) {
                if (lhs[i] != rhs[i]) {
                    return false;
                }
            }
            return true;
        }
    }
}
