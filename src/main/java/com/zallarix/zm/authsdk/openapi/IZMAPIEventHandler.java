package com.zallarix.zm.authsdk.openapi;

import com.zallarix.zm.authsdk.modelbase.BaseReq;
import com.zallarix.zm.authsdk.modelbase.BaseResp;

/** Receives what IZMAPI.handleIntent reads from an Intent the ZM app sent. */
public interface IZMAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
