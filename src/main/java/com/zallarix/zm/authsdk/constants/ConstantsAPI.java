package com.zallarix.zm.authsdk.constants;

public final class ConstantsAPI {

    private ConstantsAPI() {
    }

    /**
     * The token every message between this SDK and the ZM app carries: the extra's name and its
     * value for a message.
     */
    public static final class Token {
        public static final String ZM_TOKEN_KEY = "_zmmessage_token";
        public static final String ZM_TOKEN_VALUE_MSG = "com.zallarix.implayer.openapi.token";

        private Token() {
        }
    }
}
