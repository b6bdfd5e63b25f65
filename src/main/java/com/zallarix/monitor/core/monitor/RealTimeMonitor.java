/*
 * Every 3000 ms on a background handler thread, samples total and app CPU time, per-thread CPU,
 * memory, traffic, battery power and the work-thread ids of the four monitor types, and passes
 * them to RealTimeClient. The same HandlerThread is given to RealTimeClient.init, and a floating
 * view is shown when SDKConfig.SHOW_FLOAT_UI is set. stop() cancels only the sampling task and
 * tells the client to stop refreshing.
 */
package com.zallarix.monitor.core.monitor;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.zallarix.monitor.core.APMController;
import com.zallarix.monitor.core.collector.BatterySampler;
import com.zallarix.monitor.core.collector.CpuSampler;
import com.zallarix.monitor.core.util.Log;
import com.zallarix.monitor.ui.RealTimeClient;
import com.zallarix.uploaddata.Utils.MemorySampler;
import com.zallarix.uploaddata.upload.misc.SDKConfig;

public class RealTimeMonitor extends AbsMonitor {

    private static final String TAG = "RealTimeMonitor";
    /**
     * Static, so it is shared by every instance; each start overwrites it.
     */
    private static Context applicationContext;
    /**
     * Delay in milliseconds between samples.
     */
    private static int interval = 3000;

    @Override
    public void start() {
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
        RealTimeClient.getInstance().init(thread);
        if (SDKConfig.SHOW_FLOAT_UI) {
            Log.d("show showFloatView");
            RealTimeClient.getInstance().showFloatView(APMController.getActivity());
        }
        started = true;
    }

    @Override
    public void stop() {
        if (!started) {
            return;
        }
        if (handler != null) {
            // Removes only the sampling task; other messages on this handler stay queued.
            handler.removeCallbacks(normalMonitorRunnable);
        }
        RealTimeClient.getInstance().stopRefresh();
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
            String threads = CpuSampler.getCPU_threads(Process.myPid());
            int currentMem = MemorySampler.getMemory_app(Process.myPid(), applicationContext);
            long flow_send = TrafficStats.getUidTxBytes(Process.myUid());
            long flow_receive = TrafficStats.getUidRxBytes(Process.myUid());
            double power = BatterySampler.getInstance().getRealPower();

            // This local shadows the threadId field and comes from getWorkThreadId.
            int threadId = getWorkThreadId();
            int blockThreadId = MonitorManager.getMonitor(MonitorManager.BLOCK_MONITOR).getWorkThreadId();
            // Looking a monitor up creates it if absent, so the memory monitor is built here even
            // if it was never started.
            int memoryThreadId = MonitorManager.getMonitor(MonitorManager.MEMORY_MONITOR).getWorkThreadId();
            int normalThreadId = MonitorManager.getMonitor(MonitorManager.NORMAL_MONITOR).getWorkThreadId();

            // Comma-joined in a fixed order: this monitor, block, memory, then normal.
            String subThreadIds = threadId + "," + blockThreadId + "," + memoryThreadId + "," + normalThreadId;

            RealTimeClient.getInstance().onCollectNormalInfo(time, total_cpu, cpu_time, threads, currentMem, flow_send, flow_receive, power, subThreadIds);

            // Reschedules itself until stop() removes it.
            if (handler != null) {
                handler.postDelayed(normalMonitorRunnable, interval);
            }
        }
    };

}
