/*
 * Keeps lastMemory current with this process's memory as read by MemorySampler. start creates the
 * HandlerThread once, posts the sampling runnable and marks the monitor started. Each run records
 * its tid in threadId on the first pass, takes a reading and re-posts itself after 3000 ms. stop
 * only removes the pending run.
 */
package com.zallarix.monitor.core.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.zallarix.monitor.core.APMController;
import com.zallarix.uploaddata.Utils.MemorySampler;

/**
 * Samples the app's memory (PSS, KB) every 3 s on its own thread while started.
 */
public class MemoryMonitor extends AbsMonitor {
    private static final int INTERVAL = 3000;
    private Context applicationContext;
    /**
     * This field is volatile because it is written on the monitor thread and read from other
     * threads.
     */
    public volatile int lastMemory;

    @Override
    public void start() {
        start(APMController.getContext());
    }

    @Override
    public void start(Context context) {
        if (started) {
            return;
        }
        // The thread outlives stop, so a restart reuses the same thread and tid.
        if (handler == null) {
            thread = new HandlerThread("MemoryMonitorThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        applicationContext = context;
        handler.post(memoryRunnable);
        started = true;
    }

    @Override
    public void stop() {
        if (!started) {
            return;
        }
        handler.removeCallbacks(memoryRunnable);
        started = false;
    }

    private final Runnable memoryRunnable = new Runnable() {
        @Override
        public void run() {
            if (threadId == -1) {
                threadId = Process.myTid();
            }
            lastMemory = MemorySampler.getMemory_app(Process.myPid(), applicationContext);
            handler.postDelayed(memoryRunnable, INTERVAL);
        }
    };
}
