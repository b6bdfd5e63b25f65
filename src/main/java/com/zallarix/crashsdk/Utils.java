package com.zallarix.crashsdk;

import com.zallarix.uploaddata.upload.misc.cipher.CCMD5;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /** Lower-case hex MD5 of the text (the same digest as CCMD5). */
    public static String md5(String text) {
        return CCMD5.md5(text);
    }

    /** The time formatted with the pattern, e.g. "yyyy.MM.dd.HH.mm.ss". */
    public static String getTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
