package com.zallarix.monitor.core.object;

import java.io.Serializable;

/**
 * Garbage collections seen between two samples: when, how many and how long they took.
 */
public class GcInfo implements Serializable {
    static final long serialVersionUID = 10003001L;

    public long time;
    public long count;
    public long costMs;

    public GcInfo(long time, long count, long costMs) {
        this.time = time;
        this.count = count;
        this.costMs = costMs;
    }

    @Override
    public String toString() {
        return "gc at " + time + ": " + count + " in " + costMs + " ms";
    }
}
