/*
 * Keeps a rolling record of the main thread's stack for block reports. Every 300 ms, a runnable on
 * the shared collector thread writes the time as HH:mm:ss.SSS, followed by one "at" line per
 * frame. It stores the text under its millisecond time, keeps the latest 100 (about 30 s) and
 * re-posts itself. getThreadStackEntries reads without removing anything.
 */
package com.zallarix.monitor.core.collector;

import android.os.Looper;

import com.zallarix.monitor.core.monitor.BlockMonitor;
import com.zallarix.monitor.core.util.HandlerThreadFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * While started, takes the main thread's stack every 300 ms and keeps the last 100.
 */
public class StackSampler {
    private static final StackSampler sInstance = new StackSampler();
    private static final long INTERVAL = 300;
    private static final int MAX_ENTRIES = 100;

    /**
     * Insertion order is time order, so the first keys are the oldest and are evicted first; a
     * second sample in the same millisecond replaces the first.
     */
    private final LinkedHashMap<Long, String> mStacks = new LinkedHashMap<>();
    private boolean mStarted;

    public static StackSampler getInstance() {
        return sInstance;
    }

    /**
     * The stacks taken in the block time before endMs, oldest first, then the block's id
     * ("Block-" and endMs) as the last entry.
     */
    public LinkedList<String> getThreadStackEntries(long endMs) {
        LinkedList<String> entries = new LinkedList<>();
        synchronized (mStacks) {
            for (Map.Entry<Long, String> entry : mStacks.entrySet()) {
                // Both ends of the window [endMs - BLOCK_TIME, endMs] are inclusive, and the
                // result follows the map's oldest-first order.
                if (entry.getKey() >= endMs - BlockMonitor.BLOCK_TIME && entry.getKey() <= endMs) {
                    entries.add(entry.getValue());
                }
            }
        }
        // The id is added even when no stack falls in the window, so the list is never empty and
        // the id is always last.
        entries.add("Block-" + endMs);
        return entries;
    }

    public synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        HandlerThreadFactory.getCollectThreadHandler().post(mSampleRunnable);
    }

    public synchronized void stop() {
        mStarted = false;
        HandlerThreadFactory.getCollectThreadHandler().removeCallbacks(mSampleRunnable);
    }

    private final Runnable mSampleRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(now)));
            for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
                sb.append("\n    at ").append(element);
            }
            synchronized (mStacks) {
                mStacks.put(now, sb.toString());
                Iterator<Long> it = mStacks.keySet().iterator();
                // After the 101st put, the size is 101, so exactly the oldest entry is removed.
                while (mStacks.size() > MAX_ENTRIES && it.hasNext()) {
                    it.next();
                    it.remove();
                }
            }
            HandlerThreadFactory.getCollectThreadHandler().postDelayed(this, INTERVAL);
        }
    };
}
