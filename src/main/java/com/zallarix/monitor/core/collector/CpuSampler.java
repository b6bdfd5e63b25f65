/*
 * Reads CPU figures from /proc and /sys and, while started, keeps a rolling record of device and
 * app CPU rate. start posts mSampleRunnable on the collect thread's handler. Each run reads total
 * jiffies, idle plus iowait, and this process's utime plus stime, and turns their growth since the
 * previous run into a line "HH:mm:ss cpu:x% app:y%". It then posts itself again one second later.
 * getCpuRateInfo copies the lines out under the list's lock from any thread.
 */
package com.zallarix.monitor.core.collector;

import android.os.Process;

import com.zallarix.monitor.core.util.HandlerThreadFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * CPU figures from /proc (jiffies) and /sys. A file that cannot be read gives 0 (or "" / -1).
 * While started, it also keeps the CPU rate of the last seconds for the block records.
 */
public class CpuSampler {
    private static final CpuSampler sInstance = new CpuSampler();
    private static final long INTERVAL = 1000;
    /**
     * At most 10 rate lines are kept, the oldest dropped first, so at one line a second they cover
     * about the last ten seconds.
     */
    private static final int MAX_ENTRIES = 10;

    private final LinkedList<String> mRates = new LinkedList<>();
    /**
     * -1 means no baseline yet: the next run only stores its readings and adds no rate line, which
     * is why start resets it.
     */
    private long mLastTotal = -1;
    private long mLastApp;
    private long mLastIdle;
    private boolean mStarted;

    public static CpuSampler getInstance() {
        return sInstance;
    }

    /** Sum of the first line of /proc/stat: all CPU time of the device. */
    public static long getCPU_total() {
        String line = readLine("/proc/stat");
        if (line == null || !line.startsWith("cpu")) {
            return 0;
        }
        long sum = 0;
        // parts[0] is the "cpu" label and is skipped; e.g. "cpu 100 5 50 800 10 0 2" sums to 967.
        String[] parts = line.trim().split("\\s+");
        for (int i = 1; i < parts.length; i++) {
            sum += parseLong(parts[i]);
        }
        return sum;
    }

    /** utime + stime of a process. */
    public static long getCPU_app(int pid) {
        return readStatTime("/proc/" + pid + "/stat");
    }

    /** "tid:jiffies,tid:jiffies,..." for each thread of a process. */
    public static String getCPU_threads(int pid) {
        File[] tasks = new File("/proc/" + pid + "/task").listFiles();
        if (tasks == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (File task : tasks) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(task.getName()).append(':').append(readStatTime(task.getPath() + "/stat"));
        }
        return sb.toString();
    }

    /** utime (field 14) + stime (field 15) of a stat file; the name in brackets may hold spaces. */
    private static long readStatTime(String path) {
        String line = readLine(path);
        if (line == null || line.lastIndexOf(')') < 0) {
            return 0;
        }
        // Cutting after the last ')' plus the following space makes split start at the state
        // field, even when the name in brackets holds spaces or ')'.
        String[] parts = line.substring(line.lastIndexOf(')') + 2).split("\\s+");
        // parts[0] is field 3 (state), so utime and stime are parts[11] and parts[12].
        if (parts.length < 13) {
            return 0;
        }
        return parseLong(parts[11]) + parseLong(parts[12]);
    }

    public int getNumberOfCPUCores() {
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles();
        int count = 0;
        if (cpus != null) {
            for (File cpu : cpus) {
                if (cpu.getName().matches("cpu[0-9]+")) {
                    count++;
                }
            }
        }
        // Only entries named cpu followed by digits count, so cpufreq or other entries in the
        // folder are not cores; if none match, the runtime's processor count is used.
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    /** The highest cpuinfo_max_freq of the cores, or -1. */
    public int getCPUMaxFreqKHz() {
        int max = -1;
        // A core whose max-frequency file cannot be read is skipped rather than lowering the
        // result.
        for (int i = 0; i < getNumberOfCPUCores(); i++) {
            String line = readLine("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (line != null) {
                max = Math.max(max, (int) parseLong(line.trim()));
            }
        }
        return max;
    }

    /** The CPU rates of the last seconds, one "time cpu:x% app:y%" a line. */
    public String getCpuRateInfo() {
        StringBuilder sb = new StringBuilder();
        synchronized (mRates) {
            for (String rate : mRates) {
                sb.append(rate).append('\n');
            }
        }
        return sb.toString();
    }

    public synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mLastTotal = -1;
        HandlerThreadFactory.getCollectThreadHandler().post(mSampleRunnable);
    }

    public synchronized void stop() {
        mStarted = false;
        HandlerThreadFactory.getCollectThreadHandler().removeCallbacks(mSampleRunnable);
    }

    private final Runnable mSampleRunnable = new Runnable() {
        @Override
        public void run() {
            long total = getCPU_total();
            long idle = readIdle();
            long app = getCPU_app(Process.myPid());
            // Requiring total to have grown keeps delta above zero for the divisions. E.g. delta
            // 200 with idle grown by 150 gives cpu:(200-150)*100/200 = 25%, and app grown by 20
            // gives app:10%; Math.max turns a shrinking counter into 0.
            if (mLastTotal >= 0 && total > mLastTotal) {
                long delta = total - mLastTotal;
                String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
                synchronized (mRates) {
                    mRates.add(time + " cpu:" + (delta - Math.max(0, idle - mLastIdle)) * 100 / delta
                            + "% app:" + Math.max(0, app - mLastApp) * 100 / delta + "%");
                    while (mRates.size() > MAX_ENTRIES) {
                        mRates.removeFirst();
                    }
                }
            }
            mLastTotal = total;
            mLastIdle = idle;
            mLastApp = app;
            // The loop continues only through this repost; stop removes the pending post.
            HandlerThreadFactory.getCollectThreadHandler().postDelayed(this, INTERVAL);
        }
    };

    /** idle + iowait of /proc/stat. */
    private static long readIdle() {
        String line = readLine("/proc/stat");
        if (line == null) {
            return 0;
        }
        String[] parts = line.trim().split("\\s+");
        // After the label come user, nice, system, idle, iowait, so parts[4] and parts[5] are idle
        // and iowait.
        return parts.length > 5 ? parseLong(parts[4]) + parseLong(parts[5]) : 0;
    }

    private static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            // Only the first line of the file is read; a file that cannot be opened or read gives
            // null.
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    private static long parseLong(String s) {
        // Text that is not a number gives 0 instead of an exception, so one bad field only zeroes
        // that field.
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
