package com.zallarix.monitor.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The real-time figures: CPU %, memory (MB), traffic since start (bytes) and its speeds (KB/s), the
 * count of low-SM stretches, and the chart points of each figure.
 */
public class GTRAnalysisResult {
    public long nowCPU;
    public long nowMemory;
    public long nowFlow;
    public long nowFlowSpeed;
    public long nowFlowUploadSpeed;
    public long nowFlowDownloadSpeed;
    public long frontFlowUpload;
    public long frontFlowDownload;
    public int lowSMNum;
    public List<DetailPointData> allCPUChartDatas = new CopyOnWriteArrayList<>();
    public List<DetailPointData> allMemoryChartDatas = new CopyOnWriteArrayList<>();
    public List<DetailPointData> allFlowChartDatas = new CopyOnWriteArrayList<>();
    public List<DetailPointData> allSMChartDatas = new CopyOnWriteArrayList<>();
}
