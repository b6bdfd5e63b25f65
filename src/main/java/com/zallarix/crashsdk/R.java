package com.zallarix.crashsdk;

@SuppressWarnings("all")
public final class R {

    private R() {
        //no instance
    }

    public static final class string {

        private string() {
            //no instance
        }

        public static final int app_name = 2131361822;
    }
}
