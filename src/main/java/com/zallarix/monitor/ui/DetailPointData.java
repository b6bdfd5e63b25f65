package com.zallarix.monitor.ui;

/**
 * One chart point: x in seconds since the start, y the figure's value.
 */
public class DetailPointData {
    public final long x;
    public final long y;

    public DetailPointData(long x, long y) {
        this.x = x;
        this.y = y;
    }
}
