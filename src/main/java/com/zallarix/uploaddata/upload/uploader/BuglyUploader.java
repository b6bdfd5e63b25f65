/*
 * Queues crash and log packers for upload through DataUploader's single worker, and keeps each one
 * in FileLogCache until a send succeeds. upload records the packer id in mSending, saves the
 * packer, attaches a callback and calls send. On success the worker's callback deletes the cache
 * entry, and it clears the id either way. checkUnUpload, fired when the network connects, resends
 * every cached packer whose id is not in mSending. uploadFile sends a file directly, with no cache
 * entry or callback.
 */
package com.zallarix.uploaddata.upload.uploader;

import android.content.Context;
import android.text.TextUtils;

import com.zallarix.uploaddata.Utils.DyLog;
import com.zallarix.uploaddata.localCache.FileLogCache;
import com.zallarix.uploaddata.upload.datapacker.BuglyPostFileDP;
import com.zallarix.uploaddata.upload.datapacker.DataPacker;
import com.zallarix.uploaddata.upload.datapacker.IDataCallback;
import com.zallarix.uploaddata.upload.misc.NetWorkStateMgr;
import com.zallarix.uploaddata.upload.misc.NetWorkStateMgrChangeCallBack;
import com.zallarix.uploaddata.upload.misc.OkHttpUtil;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.misc.ServerType;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuglyUploader extends DataUploader implements NetWorkStateMgrChangeCallBack {
    /**
     * Created eagerly when the class loads; getInstance hands out this one object, so callers
     * share its mSending set and cache work.
     */
    private static BuglyUploader sInstance = new BuglyUploader();
    private NetWorkStateMgr mNetWorkStateMgr;
    /**
     * init compares this by identity to tell a first init from a repeat with the same application
     * context.
     */
    private Context mApp;
    /** Ids of the packers that upload has handed to the worker and whose send has not ended yet. */
    private final Set<String> mSending = new HashSet<String>();

    public static BuglyUploader getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return SDKConfig.sContext;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        SDKConfig.sContext = context;
        // Registering fires checkUnUpload, so a second init in the same app (the monitor's) would
        // send again the packers whose first send is still on its way; usetime counts from the first.
        if (mApp != context.getApplicationContext()) {
            mApp = context.getApplicationContext();
            BuglyConfig.sStartTime = System.currentTimeMillis();
            mNetWorkStateMgr = new NetWorkStateMgr(context);
            mNetWorkStateMgr.registerNetworkStateChangeCallback(this);
        }
        FileLogCache.getInstance().checkFilesLimit();
    }

    @Override
    protected String getBigDataAddressPre() {
        if (SDKConfig.sServerBaseUrl != null) {
            return SDKConfig.sServerBaseUrl;
        }
        if (ServerType.isInner()) {
            return "http://10.17.64.213:39989";
        } else if (ServerType.isOutTest()) {
            return "http://203.0.113.10:39989";
        }
        return "https://upload-stats.example";
    }

    /**
     * Runs under this instance's lock, as do checkUnUpload and both callbacks, so checkUnUpload
     * cannot see an id that is saved but not yet marked as sending.
     */
    public synchronized void upload(final DataPacker dataPacker) {
        DyLog.d("BuglyUploader, upload");
        // The packer is saved before sending so it survives a failed or interrupted send. Only a
        // successful send deletes it by id, and checkUnUpload retries whatever is left and not
        // still being sent.
        mSending.add(dataPacker.getId());
        FileLogCache.getInstance().save(dataPacker.getId(), dataPacker);
        // Both callbacks run on the pool's worker thread after the HTTP call ends. They take this
        // lock because mSending is a plain HashSet.
        dataPacker.mIDataCallback = new IDataCallback() {
            @Override
            public void onSuccess() {
                synchronized (BuglyUploader.this) {
                    FileLogCache.getInstance().delete(dataPacker.getId());
                    mSending.remove(dataPacker.getId());
                }
            }

            @Override
            public void onFailed() {
                synchronized (BuglyUploader.this) {
                    mSending.remove(dataPacker.getId());
                }
            }
        };
        // Returns once the request is queued; the outcome arrives later through the callback.
        send(dataPacker);
    }

    /**
     * Not synchronized, and keeps no cache entry or callback, so a failed file upload is neither
     * reported nor retried by checkUnUpload.
     */
    public void uploadFile(BuglyPostFileDP dataPacker) {
        File file = new File(dataPacker.getFilePath());
        if (file.exists() && file.isFile()) {
            // The data and both addresses are read here on the caller's thread; only the HTTP call
            // runs on the worker.
            final String data = dataPacker.build();
            final String targetAddressSuffix = dataPacker.getTargetAddressSuffix();
            final String targetAddress = dataPacker.getTargetAddress();
            DyLog.debug("BuglyUploader, data, data: " + data);
            sPool.execute(new Runnable() {
                @Override
                public void run() {
                    String url = null;
                    if (TextUtils.isEmpty(targetAddress)) {
                        // With no explicit address the URL is the prefix, then the suffix if there
                        // is one, then data. For example, a null suffix and data "?a=1" give the
                        // prefix followed by "?a=1".
                        url = getBigDataAddressPre() + (targetAddressSuffix == null ? "" : targetAddressSuffix) + data;
                    } else {
                        url = targetAddress + data;
                    }
                    DyLog.debug("BuglyUploader, getData, url: " + url);
                    OkHttpUtil.uploadLogFile(url, new HashMap<String, String>(), file);
                    DyLog.i("BuglyUploader, sendGet, finish");
                }
            });

        } else {
            // A missing path or a directory is only logged, and nothing is queued.
            DyLog.d("DataUploader, uploadFile no exit");
        }
    }

    public synchronized void checkUnUpload() {
        List<Object> list = FileLogCache.getInstance().getAll();
        // A null list means there is nothing to resend.
        if( list == null)
        {
            return;
        }
        for (Object obj : list) {
            // Every cached entry must be a DataPacker; otherwise the cast throws
            // ClassCastException and ends the loop.
            final DataPacker packer = (DataPacker) obj;
            // Skips packers whose first send is still queued or in flight, so the network callback
            // does not send them twice.
            if (mSending.contains(packer.getId())) {
                continue;
            }
            packer.mIDataCallback = new IDataCallback() {
                @Override
                public void onSuccess() {
                    FileLogCache.getInstance().delete(packer.getId());
                }

                @Override
                public void onFailed() {

                }
            };
            // upload saves the packer again under the same id and queues it; each retry waits
            // behind any earlier work on the single worker.
            BuglyUploader.getInstance().upload(packer);
        }
    }

    @Override
    public void onNetWorkStateMgrChange(int oldstatus, int newstatus) {
        // Only connected states resend; any other new state falls through to the log line.
        switch (newstatus) {
            case NetWorkStateMgr.WIFI:
            case NetWorkStateMgr.MOBILE:
            case NetWorkStateMgr.ETH: {// resend cached logs when the network state changes to one of these
                checkUnUpload();
                break;
            }
            default:
                break;
        }
        DyLog.d("archive onNetWorkStateMgrChange _oldState ="+oldstatus+",_newState="+newstatus+",Thread.currentThread().getId()="+ android.os.Process.myTid());
    }
}
