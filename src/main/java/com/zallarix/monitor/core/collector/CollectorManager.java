package com.zallarix.monitor.core.collector;

import android.content.Context;

/**
 * Starts and stops the samplers that run beside the monitors: battery, CPU rate, GC and the
 * main-thread stacks.
 */
public class CollectorManager {
    private static final CollectorManager sInstance = new CollectorManager();
    private Context mContext;
    /** The context the battery receiver was registered with: it is unregistered with the same. */
    private Context mCollectContext;

    public static CollectorManager getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public static void startCollect() {
        Context context = sInstance.mContext;
        if (context != null && sInstance.mCollectContext == null) {
            BatterySampler.getInstance().start(context);
            sInstance.mCollectContext = context;
        }
        CpuSampler.getInstance().start();
        GcSampler.getInstance().start();
        StackSampler.getInstance().start();
    }

    public static void stopCollect() {
        Context context = sInstance.mCollectContext;
        if (context != null) {
            BatterySampler.getInstance().stop(context);
            sInstance.mCollectContext = null;
        }
        CpuSampler.getInstance().stop();
        GcSampler.getInstance().stop();
        StackSampler.getInstance().stop();
    }
}
