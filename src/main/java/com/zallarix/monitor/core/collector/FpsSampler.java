package com.zallarix.monitor.core.collector;

import com.zallarix.monitor.core.monitor.BlockMonitor;

/**
 * Frames a second. The frames (from Unity through updateFrame, or from BlockMonitor's Choreographer
 * callback) are counted by BlockMonitor over the last second; reading the count first drops the
 * frames older than a second, so a stretch without frames reads 0 (and BlockMonitor reports a block).
 */
public class FpsSampler {
    private static final FpsSampler sInstance = new FpsSampler();

    public static FpsSampler getInstance() {
        return sInstance;
    }

    public void onCollectFrame(long timeMs) {
        BlockMonitor.getInstance().onCollectFrame(timeMs);
    }

    public int getCurSm() {
        BlockMonitor.getInstance().reFreshSm();
        return BlockMonitor.nowSM;
    }
}
