package com.zallarix.zm.authsdk.constants;

public class ConstantsAPIUtil {
    public static class ZMApp{
        /**
         * The ZM app's signing certificate, as Signature.toCharsString() gives it. None is built
         * in: the game sets it, and until then no installed ZM app passes the signature check.
         */
        public static String zmAppSignature;

        /**
         * Unknown channel ids fall back to channel 1's package.
         */
        public static String getZmAppPackageName(int channelId){
            switch (channelId){
                case 1:
                    return "com.zallarix.implayer";
                case 2:
                    return "com.zallarix.implayer.tw";
                default:
                    return "com.zallarix.implayer";
            }
        }

        /**
         * Normalises to 1 or 2: any id other than 2 maps to 1.
         */
        public static int processChannelId(int channelId){
            switch (channelId){
                case 1:
                    return 1;
                case 2:
                    return 2;
                default:
                    return 1;
            }
        }
    }
}
