package com.zallarix.unity.googleplay;

public final class R {

    private R() {}

    public static final class string {

        /**
         * This is the application's name.
         */
        public static final int app_name=0x7f0a001e;

        private string() {}
    }
}
