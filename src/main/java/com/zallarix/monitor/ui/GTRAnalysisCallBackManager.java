/*
 * Holds the registered GTRAnalysisCallback screens in one static list shared by every instance and
 * pushes the current GTRAnalysisResult to each. The three refresh methods differ only in which
 * callback method they call.
 */
package com.zallarix.monitor.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the screens to tell about new real-time figures (any thread may add, remove or refresh).
 */
public class GTRAnalysisCallBackManager {
    /**
     * Iteration runs on a snapshot, so a callback that removes itself during a refresh does not
     * break the loop.
     */
    private static final List<GTRAnalysisCallback> sCallbacks = new CopyOnWriteArrayList<>();

    public static void addCallBack(GTRAnalysisCallback callback) {
        if (callback != null) {
            sCallbacks.add(callback);
        }
    }

    public static void removeCallBack(GTRAnalysisCallback callback) {
        sCallbacks.remove(callback);
    }

    protected void refreshNormalInfo() {
        for (GTRAnalysisCallback callback : sCallbacks) {
            // The result is fetched again for each callback.
            callback.refreshNormalInfo(RealTimeClient.getGtrAnalysisResult());
        }
    }

    protected void refreshSMInfo() {
        for (GTRAnalysisCallback callback : sCallbacks) {
            callback.refreshSMInfo(RealTimeClient.getGtrAnalysisResult());
        }
    }

    protected void refreshBlockInfo() {
        for (GTRAnalysisCallback callback : sCallbacks) {
            callback.refreshBlockInfo(RealTimeClient.getGtrAnalysisResult());
        }
    }
}
