/*
 * Carries one block record from capture to text. newInstance reads the app's memory at creation.
 * The chained setters fill in the times, CPU text, stack entries, GC list and id, copying lists
 * into the record's own ArrayLists. flushString then renders all of it into content, which
 * toString returns. Changes made after flushString do not show until it runs again.
 */
package com.zallarix.monitor.core.object;

import android.os.Process;

import com.zallarix.monitor.core.APMController;
import com.zallarix.uploaddata.Utils.MemorySampler;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One block (a stretch with no frames): when, the CPU rate, the main-thread stacks and the GCs of
 * that time, and the app's memory (KB) when it was made. flushString writes it out as text.
 */
public class BlockInfo implements Serializable {
    static final long serialVersionUID = 10003002L;

    public String id;
    public long timeStart;
    public long timeEnd;
    public long timeCost;
    public String cpuRate = "";
    public ArrayList<String> threadStackEntries = new ArrayList<>();
    public ArrayList<GcInfo> gcEvents = new ArrayList<>();
    public int appMemory;
    public String content = "";

    public static BlockInfo newInstance() {
        BlockInfo info = new BlockInfo();
        // Without an application context, appMemory stays 0.
        if (APMController.getContext() != null) {
            info.appMemory = MemorySampler.getMemory_app(Process.myPid(), APMController.getContext());
        }
        return info;
    }

    public BlockInfo setMainThreadTimeCost(long realTimeStart, long realTimeEnd) {
        timeStart = realTimeStart;
        timeEnd = realTimeEnd;
        // Example: a start of 1000 and an end of 1850 give a timeCost of 850 ms.
        timeCost = realTimeEnd - realTimeStart;
        return this;
    }

    public BlockInfo setRecentCpuRate(String cpuRateInfo) {
        // Null CPU text becomes "" so the rendered text never shows "null".
        cpuRate = cpuRateInfo == null ? "" : cpuRateInfo;
        return this;
    }

    public BlockInfo setThreadStackEntries(List<String> entries) {
        // The entries are copied, so later changes to the caller's list do not reach this record.
        threadStackEntries = new ArrayList<>(entries);
        return this;
    }

    public BlockInfo setGcEvent(List<GcInfo> gcs) {
        gcEvents = gcs == null ? new ArrayList<GcInfo>() : new ArrayList<>(gcs);
        return this;
    }

    public BlockInfo setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public BlockInfo flushString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder sb = new StringBuilder();
        sb.append("id = ").append(id).append('\n');
        // The printed time is the block's end, formatted in the device's default time zone.
        sb.append("time = ").append(format.format(new Date(timeEnd))).append('\n');
        sb.append("time cost = ").append(timeCost).append(" ms\n");
        sb.append("memory = ").append(appMemory).append(" KB\n");
        sb.append("cpu = ").append(cpuRate).append('\n');
        // Each GC line is the GcInfo's own text form, one per line, before the stack section.
        for (GcInfo gc : gcEvents) {
            sb.append(gc).append('\n');
        }
        sb.append("stack =\n");
        for (String entry : threadStackEntries) {
            sb.append(entry).append('\n');
        }
        content = sb.toString();
        return this;
    }

    /**
     * This returns "" until flushString has run.
     */
    @Override
    public String toString() {
        return content;
    }
}
