/*
 * Counts main-thread Choreographer frames over a sliding one-second window and publishes the count
 * as nowSM. When the window is empty, a block event covering the last second is posted to the
 * log-writing handler thread. There sBlockListener collects the CPU rate, stack entries and GC
 * events into a BlockInfo and uploads it. When APMController.isFpsGpu is set, no frame callback is
 * registered, so the window changes only through public calls to onCollectFrame or reFreshSm.
 * canUpload keeps a per-day upload count in shared preferences.
 */
package com.zallarix.monitor.core.monitor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.zallarix.monitor.core.APMController;
import com.zallarix.monitor.core.collector.CpuSampler;
import com.zallarix.monitor.core.collector.GcSampler;
import com.zallarix.monitor.core.collector.StackSampler;
import com.zallarix.monitor.core.object.BlockInfo;
import com.zallarix.monitor.core.object.GcInfo;
import com.zallarix.monitor.core.util.HandlerThreadFactory;
import com.zallarix.monitor.core.util.Log;
import com.zallarix.monitor.core.util.SharedPreferenceHelper;
import com.zallarix.monitor.uploadlog.UploadLogMgr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class BlockMonitor extends AbsMonitor {
    private static final String TAG = "BlockMonitor";

    //单例
    private static BlockMonitor sInstance = new BlockMonitor();
    //每天上传最大数量
    private static final int UPLOAD_LIMIT = 2000;
    /**
     * Length in milliseconds given to every reported block, which always spans the second before
     * the event ran.
     */
    public static final long BLOCK_TIME = 1 * 1000;

    /**
     * Volatile because it is written by whichever thread calls onCollectFrame and read from
     * others.
     */
    public static volatile int nowSM;

    private long lastTime = 0;
    private long thisTime = 0;

    public interface BlockListener {
        public void onBlockEvent(long realTimeStart, long realTimeEnd);
    }

    /**
     * MonitorManager's block key also maps to this same instance.
     */
    public static BlockMonitor getInstance() {
        return sInstance;
    }

    public static BlockListener sBlockListener = new BlockListener() {
        @Override
        public void onBlockEvent(long realTimeStart, long realTimeEnd) {
            String cpuRate = CpuSampler.getInstance().getCpuRateInfo();
            LinkedList<String> stack = StackSampler.getInstance().getThreadStackEntries(realTimeEnd);
            // The last stack entry is taken as the id and removed, so at least two entries are
            // needed; otherwise nothing is uploaded. This path calls UploadLogMgr directly, so the
            // daily count in canUpload is not applied.
            if (stack.size() > 1) {
                String fileName = stack.getLast();
                stack.removeLast();
                List<GcInfo> gcs = GcSampler.getInstance().popGcInfoBetween(realTimeEnd);
                BlockInfo info = BlockInfo.newInstance()
                        .setMainThreadTimeCost(realTimeStart, realTimeEnd)
                        .setRecentCpuRate(cpuRate)
                        .setThreadStackEntries(stack)
                        .setGcEvent(gcs)
                        .setId(fileName)
                        .flushString();
                UploadLogMgr.getInstance().upload(info);
            } else {
                Log.e("stack id is null !!");
            }
        }
    };

    @Override
    public void start() {
        start(null);
    }

    @Override
    public void start(Context context) {
        if (started) {
            return;
        }

        // Returns without setting started, so a later start() checks the GPU flag again.
        if (APMController.isFpsGpu) {
            Log.d("calcute fps in gpu, no start choreographer");
            return;
        } else {
            stop();
            //延迟1s启动choreographer
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Choreographer.getInstance().postFrameCallback(frameCallback);
                }
            }, 1000);
        }

        Log.d(TAG, "monitor started");
        started = true;
    }

    @Override
    public void stop() {
        if (!started) {
            return;
        }

        if (!APMController.isFpsGpu) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }

        Log.d(TAG, "monitor stopped");

        started = false;
    }

    private BlockMonitor() {
    }


    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void doFrame(long frameTimeNanos) {

            onCollectFrame(System.currentTimeMillis());

            // A frame callback fires only once, so it is re-posted every frame to keep counting.
            Choreographer.getInstance().postFrameCallback(frameCallback);

        }
    };

    private ArrayList<Long> framesInOneSecond = new ArrayList<>();

    /**
     * Synchronized because frame callbacks on the main thread and reFreshSm calls from other
     * threads share framesInOneSecond.
     */
    public synchronized void onCollectFrame(long time) {
        // A positive time is a real frame and is added; zero or less only prunes against the
        // current time.
        if (time > 0) {
            framesInOneSecond.add(time);
        } else {
            time = System.currentTimeMillis();
        }
        for (int i = 0; i < framesInOneSecond.size(); i++) {
            // Drops frames more than 1000 ms old, e.g. at time 2100 with frames 1000, 1500 and
            // 2100, the 1000 entry goes and nowSM becomes 2.
            if (framesInOneSecond.get(i) < (time - 1000)) {
                framesInOneSecond.remove(i);
                // Steps back so the element shifted into index i is also checked.
                i--;
            }
        }

        nowSM = framesInOneSecond.size();
        // A real frame adds its own time, which is never pruned, so the count reaches zero only on
        // the reFreshSm path, after a full second with no frame.
        if (nowSM <= 0) {
            // The block report runs on the log-writing thread rather than in the caller.
            HandlerThreadFactory.getWriteLogThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    long timeEnd = System.currentTimeMillis();
                    sBlockListener.onBlockEvent(timeEnd - BLOCK_TIME, timeEnd);
                }
            });
        }
    }

    public void reFreshSm(){
        onCollectFrame(0L);
    }

    private static void upload(BlockInfo info) {
        if (canUpload()) {
            UploadLogMgr.getInstance().upload(info);
        } else {
            Log.d("can not upload for limit");
        }
    }

    /**
     * The first call on a new day resets the count to 1; after that each call adds one while below
     * UPLOAD_LIMIT, e.g. a stored 1999 is allowed and becomes 2000, and the next call returns
     * false.
     */
    private static boolean canUpload() {

        SharedPreferenceHelper helper = SharedPreferenceHelper.getInstance(APMController.getContext());
        long lastTime = helper.getLong("last_upload_time");
        Log.d("canUpload lastTime " + lastTime);
        if (isBeforeToday(lastTime)) {
            helper.putLong("last_upload_time", System.currentTimeMillis());
            helper.putInt("upload_num", 1);
            return true;
        }

        int uploadCount = helper.getInt("upload_num");
        Log.d("canUpload uploadTime " + uploadCount);
        if (uploadCount < UPLOAD_LIMIT) {
            helper.putInt("upload_num", uploadCount + 1);
            return true;
        }

        return false;
    }

    /**
     * Setting AM_PM, HOUR and the smaller fields to 0 gives local midnight today, so a time of
     * 23:59 yesterday returns true.
     */
    public static boolean isBeforeToday(long lastTime) {
        Calendar currentTime = Calendar.getInstance();
        currentTime.set(Calendar.AM_PM, 0);
        currentTime.set(Calendar.HOUR, 0);
        currentTime.set(Calendar.MINUTE, 0);
        currentTime.set(Calendar.SECOND, 0);
        currentTime.set(Calendar.MILLISECOND, 0);
        if (lastTime < currentTime.getTimeInMillis()) {
            return true;
        }
        return false;
    }


}
