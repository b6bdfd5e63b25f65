/*
 * A BuglyPostDP carrying no data: getId, getTargetAddress, getTargetAddressSuffix and getContent
 * all return null.
 */
package com.zallarix.buglysdk;

import com.zallarix.uploaddata.upload.datapacker.BuglyPostDP;

import org.json.JSONObject;

public class CustomBuglyPostDP extends BuglyPostDP {

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getTargetAddress() {
        return null;
    }

    @Override
    public String getTargetAddressSuffix() {
        return null;
    }

    @Override
    public JSONObject getContent() {

        return null;
    }

}
