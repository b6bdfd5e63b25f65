/*
 * Reports the outcome of an upload through onSuccess or onFailed.
 */
package com.zallarix.uploaddata.upload.datapacker;

public interface IDataCallback {
    void onSuccess();
    void onFailed();
}
