/*
 * Gathers the periodic samples of one upload batch and turns them into a NormalInfo.
 * onCollectApmInfo turns the running CPU and traffic counters into per-sample figures, using
 * baselines from the previous call. genNormalUploadInfo builds all seven comma lists and sets only
 * the ones selected by the mask. The methods that read or change samples or baselines are
 * synchronized on the model.
 */
package com.zallarix.monitor.core.object;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The periodic samples of one upload interval. genNormalUploadInfo writes each figure that
 * monitor_options selects as its values in sample order, joined by ",": bit 1 memory (PSS, KB),
 * 2 CPU of the app (% of all CPU time since the previous sample), 4 fps, 8 battery power (mAh),
 * 16 traffic (bytes sent and received since the previous sample), 32 charging (1 yes, 2 no),
 * 64 battery temperature (degrees C).
 */
public class ApmUploadModel implements Serializable {
    static final long serialVersionUID = 10003003L;

    public static final int OPTION_MEMORY = 1;
    public static final int OPTION_CPU = 2;
    public static final int OPTION_FPS = 4;
    public static final int OPTION_POWER = 8;
    public static final int OPTION_NET = 16;
    public static final int OPTION_CHARGE = 32;
    public static final int OPTION_TEMPERATURE = 64;
    public static final int OPTION_ALL = 127;

    private final ArrayList<Sample> mSamples = new ArrayList<>();
    /**
     * A value of -1 means there is no previous sample, so the first sample after creation has CPU
     * 0 and traffic 0.
     */
    private long mLastCpuTotal = -1;
    private long mLastCpuApp;
    private long mLastFlow = -1;

    private static class Sample implements Serializable {
        static final long serialVersionUID = 10003004L;
        long time;
        long cpu;
        int memory;
        long flow;
        int sm;
        double power;
        double temperature;
        int charging;
    }

    public synchronized void onCollectApmInfo(long time, long cpuTotal, long cpuApp, int memory, long flowSend,
                                              long flowReceive, int sm, double power, double temperature,
                                              int charging) {
        Sample s = new Sample();
        s.time = time;
        long totalDelta = mLastCpuTotal < 0 ? 0 : cpuTotal - mLastCpuTotal;
        // Example: the previous total is 1000 and app is 200; now the total is 1400 and app is
        // 300, giving (300-200)*100/400 = 25, truncated by integer division. A total that did not
        // grow gives 0, and an app counter that fell is clamped to 0.
        s.cpu = totalDelta <= 0 ? 0 : Math.max(0, cpuApp - mLastCpuApp) * 100 / totalDelta;
        mLastCpuTotal = cpuTotal;
        mLastCpuApp = cpuApp;
        long flow = flowSend + flowReceive;
        // Example: the previous sum is 5000 bytes and now it is 5600, giving 600; a sum that fell
        // reads as 0.
        s.flow = mLastFlow < 0 ? 0 : Math.max(0, flow - mLastFlow);
        mLastFlow = flow;
        s.memory = memory;
        s.sm = sm;
        s.power = power;
        s.temperature = temperature;
        s.charging = charging;
        mSamples.add(s);
    }

    public NormalInfo genNormalUploadInfo() {
        return genNormalUploadInfo(OPTION_ALL);
    }

    public synchronized NormalInfo genNormalUploadInfo(int monitorOptions) {
        NormalInfo info = new NormalInfo();
        StringBuilder mem = new StringBuilder(), cpu = new StringBuilder(), fps = new StringBuilder(),
                power = new StringBuilder(), net = new StringBuilder(), charge = new StringBuilder(),
                temp = new StringBuilder();
        for (int i = 0; i < mSamples.size(); i++) {
            Sample s = mSamples.get(i);
            // The separator goes before every value except the first, so n samples give n values
            // and n-1 commas.
            String sep = i == 0 ? "" : ",";
            mem.append(sep).append(s.memory);
            cpu.append(sep).append(s.cpu);
            fps.append(sep).append(s.sm);
            // Power is cut to a whole number, so 1523.8 is written as 1523.
            power.append(sep).append((long) s.power);
            net.append(sep).append(s.flow);
            charge.append(sep).append(s.charging);
            // Temperature keeps its decimal form, for example 36.5.
            temp.append(sep).append(s.temperature);
        }
        // All lists are built whatever the mask; the mask only decides which fields are set. For
        // example, 5 (1|4) sets memInfo and fpsInfo, and the rest stay "".
        if ((monitorOptions & OPTION_MEMORY) != 0) info.memInfo = mem.toString();
        if ((monitorOptions & OPTION_CPU) != 0) info.cpuInfo = cpu.toString();
        if ((monitorOptions & OPTION_FPS) != 0) info.fpsInfo = fps.toString();
        if ((monitorOptions & OPTION_POWER) != 0) info.powerInfo = power.toString();
        if ((monitorOptions & OPTION_NET) != 0) info.netInfo = net.toString();
        if ((monitorOptions & OPTION_CHARGE) != 0) info.chargeInfo = charge.toString();
        if ((monitorOptions & OPTION_TEMPERATURE) != 0) info.temperatrueInfo = temp.toString();
        return info;
    }

    public synchronized int getSize() {
        return mSamples.size();
    }

    /**
     * Empties the batch; the CPU and traffic baselines stay, so the next sample still has a delta.
     */
    public synchronized void clear() {
        mSamples.clear();
    }
}
