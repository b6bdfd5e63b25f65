/*
 * Base uploader that turns a DataPacker into one HTTP GET or POST and runs it on a shared
 * single-thread pool. send rejects a null packer. sendBigData then builds the payload and
 * addresses on the caller's thread and queues a task that picks the URL, sends, and reports the
 * boolean result to the packer's callback. Subclasses change only the address prefix, by
 * overriding getBigDataAddressPre.
 */
package com.zallarix.uploaddata.upload.uploader;

import android.content.Context;
import android.text.TextUtils;

import com.zallarix.uploaddata.Utils.DyLog;
import com.zallarix.uploaddata.upload.datapacker.DataPacker;
import com.zallarix.uploaddata.upload.misc.OkHttpUtil;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.misc.ServerType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataUploader {
    /**
     * Static, so every uploader subclass shares this one thread. Tasks run one at a time in
     * submission order, and the unbounded deque never rejects a task.
     */
    protected static ExecutorService sPool =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());

    public void init(Context context) {
        OkHttpUtil.init(context);
    }

    /**
     * The built-in prefixes end with a slash so a suffix can be appended directly; a configured
     * sServerBaseUrl is used exactly as given.
     */
    protected String getBigDataAddressPre() {
        if (SDKConfig.sServerBaseUrl != null) {
            return SDKConfig.sServerBaseUrl;
        }
        if (ServerType.isInner()) {
            return "http://10.17.64.213:39989/";
        } else if (ServerType.isOutTest()) {
            return "http://203.0.113.10:39989/";

        }
        return "https://upload-stats.example/";
    }

    void send(DataPacker packer) {
        if (packer == null) {
            DyLog.w("DataUploader: cannot send empty packer.");
            return;
        }

        sendBigData(packer);
    }

    /*
     * || 大数据上报: 支持Get / Post
     */
    private synchronized void sendBigData(final DataPacker packer) {
        // build and the address getters run before queuing, so the task sends the packer's state
        // as it was at this call.
        final String data = packer.build();
        final String targetAddressSuffix = packer.getTargetAddressSuffix();
        final String targetAddress = packer.getTargetAddress();
        final int method = packer.getMethod();
        DyLog.debug("DataUploader, data, data: " + data);
        sPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean isSendSuccess = false;
                String url = targetAddress;
                // An explicit target address wins; otherwise the URL is prefix plus suffix, and
                // with no suffix it is the prefix alone.
                if (TextUtils.isEmpty(targetAddress)) {
                    url = getBigDataAddressPre() + (targetAddressSuffix == null ? "" : targetAddressSuffix);
                }
                switch (method) {
                    case DataPacker.GET: {
                        // GET carries the built data in the URL, appended with no separator added
                        // here.
                        url += data;
                        DyLog.debug("DataUploader, getData, url: " + url);
                        isSendSuccess = OkHttpUtil.get(url);
                        DyLog.i("DataUploader, sendGet, result: " + isSendSuccess);
                        break;
                    }
                    case DataPacker.POST: {
                        DyLog.debug("DataUploader, post, url: " + url);
                        // POST sends the built data as a JSON body and does not append it to the
                        // URL.
                        isSendSuccess = OkHttpUtil.postJson(url, data);
                        DyLog.i("DataUploader, sendPost, result: " + isSendSuccess);
                        break;
                    }
                    default:
                        // An unknown method sends nothing and leaves isSendSuccess false, so the
                        // callback gets onFailed.
                        DyLog.w("bigData: packer not supported to send.");
                }

                // The callback runs on the pool thread; for a packer without one, the result is
                // only logged.
                if (packer.mIDataCallback != null) {
                    if (isSendSuccess) {
                        packer.mIDataCallback.onSuccess();
                    } else {
                        packer.mIDataCallback.onFailed();
                    }
                }
            }
        });

    }

}
