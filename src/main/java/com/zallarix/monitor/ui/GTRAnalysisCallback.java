package com.zallarix.monitor.ui;

/**
 * Told when the real-time figures change; a screen overrides what it shows.
 */
public class GTRAnalysisCallback {

    public void refreshNormalInfo(GTRAnalysisResult result) {
    }

    public void refreshSMInfo(GTRAnalysisResult result) {
    }

    public void refreshBlockInfo(GTRAnalysisResult result) {
    }
}
