/*
 * Parses a JSON plan into sampling settings, then runs two repeating tasks on one background
 * handler thread. One task samples CPU, memory, traffic, frame rate and battery into the shared
 * mApmModel every monitor interval; the other hands the model's upload info to UploadLogMgr and
 * clears it every upload interval. A third delayed task calls stop() once the monitoring time
 * ends. Because all three run on the same looper, a sample is never added while an upload is being
 * built. start(String) must run first for the plan's values to apply; the plain start() uses
 * whatever the fields already hold.
 */
package com.zallarix.monitor.core.monitor;

import android.content.Context;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.zallarix.monitor.core.APMController;
import com.zallarix.monitor.core.collector.BatterySampler;
import com.zallarix.monitor.core.collector.CpuSampler;
import com.zallarix.monitor.core.collector.FpsSampler;
import com.zallarix.monitor.core.object.ApmUploadModel;
import com.zallarix.monitor.core.util.Log;
import com.zallarix.monitor.uploadlog.UploadLogMgr;
import com.zallarix.uploaddata.Utils.MemorySampler;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ApmUploadMonitor extends AbsMonitor {

    private static final String TAG = "ApmUploadMonitor";
    private static Context applicationContext;
    /**
     * Seconds the monitor runs before stopping itself; stays -1 until a plan is parsed.
     */
    private int mMonitorTimes = -1;//监控时间s
    /**
     * Seconds between uploads; stays 0 until a plan is parsed.
     */
    private int mUploadInterval = 0;//上传间隔

    /**
     * Written by the sampling task and read then cleared by the upload task, both on the handler
     * thread.
     */
    private ApmUploadModel mApmModel = new ApmUploadModel();

    public void start(String apmUploadPlan) {
        try {
            JSONObject jsonObject = new JSONObject(apmUploadPlan);
            // optInt yields 0 for a missing or non-numeric key, so a plan without options returns
            // here before the other fields are read and before anything starts.
            BuglyConfig.mMonitorOptions = jsonObject.optInt("monitor_options");
            if (BuglyConfig.mMonitorOptions == 0) {
                Log.e("no monitor options");
                return;
            }
            mMonitorTimes = jsonObject.optInt("monitor_times");
            if (mMonitorTimes == 0) {
                mMonitorTimes = 60 * 60;//默认1小时
            }
            // Clamps the duration, e.g. 100000 s becomes 86400 s.
            if (mMonitorTimes > 24 * 60 * 60) {
                mMonitorTimes = 24 * 60 * 60;//最多1天
            }

            BuglyConfig.mInterval = jsonObject.optInt("monitor_interval");
            if (BuglyConfig.mInterval == 0) {
                BuglyConfig.mInterval = 1;//默认1s
            }
            mUploadInterval = jsonObject.optInt("upload_interval");
            if (mUploadInterval == 0) {
                mUploadInterval = 30 * 60;//默认半小时
            }
            // Outside DEBUG builds a short interval is raised, e.g. 60 s becomes 300 s.
            if (!SDKConfig.DEBUG && mUploadInterval < 5 * 60) {
                mUploadInterval = 5 * 60;//最短5分钟
            }
            // Caps each upload at 400 samples: with a 1 s interval, 1800 s becomes 400 s; with a 5
            // s interval the cap is 2000 s, so 1800 s stays.
            if (mUploadInterval > BuglyConfig.mInterval * 400) {
                mUploadInterval = BuglyConfig.mInterval * 400;//每次上传最多400个采样
            }

        } catch (JSONException e) {
            // On a parse error, fields set before the failing key keep their values and monitoring
            // still starts below.
            e.printStackTrace();
        }
        Log.d("real monitor_interval=" + BuglyConfig.mInterval + ";upload_interval=" + mUploadInterval);
        Log.d("real monitor_time=" + mMonitorTimes);
        start();
    }

    @Override
    public void start() {
        Log.d("ApmUploadMonitor start ");
        start(APMController.getContext());
    }

    @Override
    public void start(Context context) {
        if (started) {
            return;
        }
        // The thread and handler are made once and reused by later restarts.
        if (handler == null) {
            thread = new HandlerThread("NormalMonitorThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        stop();
        applicationContext = context;
        handler.postDelayed(normalMonitorRunnable, 0);
        // Interval fields are seconds, so they are scaled to milliseconds; the largest allowed
        // value, 86400 s, gives 86,400,000 ms, which fits in an int.
        handler.postDelayed(normalUploadRunnable, mUploadInterval * 1000);

        //监控时间结束后停止
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, mMonitorTimes * 1000);

        started = true;
    }

    @Override
    public void stop() {
        if (!started) {
            return;
        }

        if (handler != null) {
            // Also drops the monitor_times timer, so it cannot end a later run early.
            handler.removeCallbacksAndMessages(null);
        }

        started = false;
    }

    private Runnable normalMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            // Records the handler thread's id on the first sample.
            if (threadId == -1) {
                threadId = Process.myTid();
            }
            long time = System.currentTimeMillis();
            long total_cpu = CpuSampler.getCPU_total();
            long cpu_time = CpuSampler.getCPU_app(Process.myPid());
            int currentMem = MemorySampler.getMemory_app(Process.myPid(), applicationContext);
            long flow_send = TrafficStats.getUidTxBytes(Process.myUid());
            long flow_receive = TrafficStats.getUidRxBytes(Process.myUid());

            int sm = FpsSampler.getInstance().getCurSm();
            double power = BatterySampler.getInstance().getRealPower();
            double temp = BatterySampler.getInstance().mLastTemperature;
            // Stored as 1 only for the charging status; every other status, full included, maps to
            // 2.
            int isCharging = BatterySampler.getInstance().mLastStatus == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 2;

            mApmModel.onCollectApmInfo(time, total_cpu, cpu_time, currentMem, flow_send, flow_receive, sm, power, temp, isCharging);


            // Reschedules itself, so sampling continues until stop() clears the handler's queue.
            if (handler != null) {
                handler.postDelayed(normalMonitorRunnable, BuglyConfig.mInterval * 1000);
            }
        }
    };

    private Runnable normalUploadRunnable = new Runnable() {
        @Override
        public void run() {
            // The upload is built before clear(), and both run on the sampling thread, so no
            // sample falls between them.
            UploadLogMgr.getInstance().upload(mApmModel.genNormalUploadInfo(BuglyConfig.mMonitorOptions));
            mApmModel.clear();
            if (handler != null) {
                handler.postDelayed(normalUploadRunnable, mUploadInterval * 1000);
            }
        }
    };
}
