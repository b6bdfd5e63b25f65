package com.zallarix.uploadlog;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131361822;

        private string() {}
    }
}
