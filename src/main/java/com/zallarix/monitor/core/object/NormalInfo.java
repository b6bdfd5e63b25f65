package com.zallarix.monitor.core.object;

import java.io.Serializable;

/**
 * One upload of periodic samples: each figure as its values in sample order, joined by ",". A figure
 * left out by monitor_options stays "".
 */
public class NormalInfo implements Serializable {
    static final long serialVersionUID = 10003000L;

    public String memInfo = "";
    public String cpuInfo = "";
    public String fpsInfo = "";
    public String powerInfo = "";
    public String netInfo = "";
    public String chargeInfo = "";
    public String temperatrueInfo = "";
}
