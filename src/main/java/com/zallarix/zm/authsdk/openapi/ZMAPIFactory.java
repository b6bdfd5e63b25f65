/*
 * createZMAPI always returns a new ZMApiImplV1 for the given context, game id and channel id.
 */
package com.zallarix.zm.authsdk.openapi;

import android.content.Context;

public final class ZMAPIFactory {

    private ZMAPIFactory() {
    }

    public static IZMAPI createZMAPI(Context context, int gameId, int channelId) {
        return new ZMApiImplV1(context, gameId, channelId);
    }
}
