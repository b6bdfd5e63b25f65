package com.zallarix.zm.authsdk.modelbase;

import android.os.Bundle;

/**
 * A response from the ZM app: the command type it answers, an error code (0 = OK) with its
 * text, and the transaction of the request.
 */
public abstract class BaseResp {
    private static final String COMMAND_TYPE = "_zmapi_commend_type";
    private static final String ERR_CODE = "_zmapi_baseresp_errcode";
    private static final String ERR_STR = "_zmapi_baseresp_errstr";
    private static final String TRANSACTION = "_zmapi_baseresp_transaction";

    public int errCode;
    public String errStr;
    public String transaction;

    public BaseResp() {
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt(COMMAND_TYPE, getType());
        bundle.putInt(ERR_CODE, errCode);
        bundle.putString(ERR_STR, errStr);
        bundle.putString(TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(ERR_CODE);
        errStr = bundle.getString(ERR_STR);
        transaction = bundle.getString(TRANSACTION);
    }

    public abstract boolean checkArgs();

    public abstract int getType();
}
