/*
 * Collects garbage-collection activity for block reports. Once started, a runnable on the shared
 * collector thread reads the ART counters art.gc.gc-count and art.gc.gc-time each second. When the
 * count has risen since the last read, it appends a GcInfo holding the wall time and the rise in
 * count and time, keeping at most 50 entries. popGcInfoBetween removes the entries it returns, so
 * each entry is handed out once.
 */
package com.zallarix.monitor.core.collector;

import android.os.Debug;

import com.zallarix.monitor.core.object.GcInfo;
import com.zallarix.monitor.core.util.HandlerThreadFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * While started, reads the runtime's GC count and time once a second and keeps a GcInfo for each
 * second in which collections ran (the last 50).
 */
public class GcSampler {
    private static final GcSampler sInstance = new GcSampler();
    private static final long INTERVAL = 1000;
    private static final int MAX_ENTRIES = 50;

    private final LinkedList<GcInfo> mGcInfos = new LinkedList<>();
    /**
     * -1 means there is no baseline yet, so the first read after start only sets the baseline and
     * nothing is recorded for collections made earlier.
     */
    private long mLastCount = -1;
    private long mLastTime;
    private boolean mStarted;

    public static GcSampler getInstance() {
        return sInstance;
    }

    /** Takes out and returns the collections recorded up to endMs. */
    public List<GcInfo> popGcInfoBetween(long endMs) {
        List<GcInfo> out = new ArrayList<>();
        // The list has its own lock because the collector thread adds to it while callers on other
        // threads take entries out.
        synchronized (mGcInfos) {
            Iterator<GcInfo> it = mGcInfos.iterator();
            while (it.hasNext()) {
                GcInfo info = it.next();
                // Entries later than endMs stay for a later call; for example, with endMs 5000,
                // entries at 4200 and 5000 are returned and one at 5100 is kept.
                if (info.time <= endMs) {
                    out.add(info);
                    it.remove();
                }
            }
        }
        return out;
    }

    public synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        // Restarting after stop resets the baseline, so the gap while stopped is not reported as
        // one burst.
        mLastCount = -1;
        HandlerThreadFactory.getCollectThreadHandler().post(mSampleRunnable);
    }

    public synchronized void stop() {
        mStarted = false;
        HandlerThreadFactory.getCollectThreadHandler().removeCallbacks(mSampleRunnable);
    }

    private final Runnable mSampleRunnable = new Runnable() {
        @Override
        public void run() {
            long count = readStat("art.gc.gc-count");
            long time = readStat("art.gc.gc-time");
            if (mLastCount >= 0 && count > mLastCount) {
                synchronized (mGcInfos) {
                    mGcInfos.add(new GcInfo(System.currentTimeMillis(), count - mLastCount, time - mLastTime));
                    // Drops the oldest entries first; adding the 51st removes the first.
                    while (mGcInfos.size() > MAX_ENTRIES) {
                        mGcInfos.removeFirst();
                    }
                }
            }
            mLastCount = count;
            mLastTime = time;
            // The runnable re-posts itself; the removeCallbacks call in stop cancels the pending
            // run.
            HandlerThreadFactory.getCollectThreadHandler().postDelayed(this, INTERVAL);
        }
    };

    private static long readStat(String name) {
        try {
            String value = Debug.getRuntimeStat(name);
            // A missing stat or a value that is not a number reads as 0.
            return value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
