package com.zallarix.zm.authsdk.modelbase;

import android.os.Bundle;

/**
 * A request to the ZM app. The bundle carries the command type, read back under
 * "_zmapi_commend_type", and the caller's transaction.
 */
public abstract class BaseReq {
    private static final String COMMAND_TYPE = "_zmapi_commend_type";
    private static final String TRANSACTION = "_zmapi_basereq_transaction";

    public String transaction;

    public BaseReq() {
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt(COMMAND_TYPE, getType());
        bundle.putString(TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        transaction = bundle.getString(TRANSACTION);
    }

    public abstract boolean checkArgs();

    public abstract int getType();
}
