package com.zallarix.monitor.core.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * A monitor that MonitorManager starts and stops. A monitor with its own thread keeps it in thread
 * and handler, and threadId holds that thread's tid once it has run (else -1).
 */
public abstract class AbsMonitor {
    protected boolean started = false;
    protected Handler handler;
    protected HandlerThread thread;
    protected int threadId = -1;

    public abstract void start();

    public abstract void start(Context context);

    public abstract void stop();

    public int getWorkThreadId() {
        return threadId;
    }
}
